/*
 * Registers an e-mail address for the newsletter and shows the address already stored for local
 * user id 1. When that user has an e-mail, the field starts disabled. The first button press
 * re-enables it for editing; a later press validates the address and sends it in the background.
 * Only an "OK" reply from sendPersonaliaForNewsletter stores the address on user 1, after which
 * setViewIfContent locks the field again.
 */
package com.talsarel.BedAndBreakfast.ui;

import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.applicationActivity.AbstractActionBarActivity;
import com.talsarel.BedAndBreakfast.service.AnwbService;
import com.talsarel.framework.account.User;
import com.talsarel.framework.db.MpwDatabaseHelper;
import com.talsarel.framework.redloyalty.utils.RL_Utils;
import com.talsarel.framework.utils.MpwDialogs;

public class RegisterNewsLetter extends AbstractActionBarActivity {

	private static final String LOG_TAG = RegisterNewsLetter.class.toString();
	
	private EditText editTextEmail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_newsletter);
		
		setViewIfContent();
	}

	
	/**
	 * setViewIfContent()
	 * Set view acording existing content
	 */
	private void setViewIfContent() {

		// User id 1 is the only user this screen reads or writes.
		SQLiteDatabase mpwDb = MpwDatabaseHelper.getInstance(this);
		User user = User.fromDatabase(1, mpwDb);
		
		// With no user or no e-mail, the field stays enabled and the button keeps its layout text.
		if (user != null && user.Email != null) {
			// The lookup is lazy and shared with doRegisterEmailAddress, so whichever method runs
			// first finds the view.
			if (editTextEmail == null) editTextEmail = (EditText) findViewById(R.id.edittext_email);
			editTextEmail.setText(user.Email);
			editTextEmail.setEnabled(false);
			((Button) findViewById(R.id.button_email)).setText(R.string.registernewsletter_button_emailChange);
		}
	}	
	

	/**
	 * doRegisterEmailAddress()
	 * Callback for button press
	 * @param v
	 */
	public void doRegisterEmailAddress(View v) {

		if (editTextEmail == null) editTextEmail = (EditText) findViewById(R.id.edittext_email);
		
		// The field's enabled state works as the mode. When it is disabled it is showing the
		// stored address, so this press only switches to edit mode and sends nothing.
		if (!editTextEmail.isEnabled()) {
			((Button) findViewById(R.id.button_email)).setText(R.string.registernewsletter_button_emailRegister);
			editTextEmail.setEnabled(true);
			editTextEmail.requestFocus();
		}
		else {
			
			// Check values
			String errorText = null;
			
			// An empty field gets the empty-address error. Non-empty text is checked with
			// RL_Utils.isAcceptedEmailAddress and is sent only if accepted.
			String emailAddressString = editTextEmail.getText().toString();
			if (emailAddressString == null || emailAddressString.length() == 0) {
				Log.e(LOG_TAG, "#### check empty email");
				errorText = getString(R.string.registernewsletter_dialog_email_empty_message);
			}
			else {
				if (emailAddressString == null || emailAddressString.length() <= 0) {
					// nothing
				}
				else {
					
					if (!RL_Utils.isAcceptedEmailAddress(emailAddressString)) {
						Log.e(LOG_TAG, "#### check rejected email");
						errorText = getString(R.string.registernewsletter_dialog_email_not_valid_message);
					}
					else {
						sendEmailAndSave(emailAddressString);
					}	
				}
			}

			// At most one error dialog is shown. A sent address leaves errorText null.
			if (errorText != null && errorText.length() > 0) {
				MpwDialogs.Error(this, errorText);
			}	
		}
	}
	
	/**
	 * sendEmailAndSave()
	 * Sends the e-mail address for the newsletter and saves it with the local User.
	 * @param emailAddressString
	 */
	private void sendEmailAndSave(final String emailAddressString) {
		
		final ProgressDialog busy = MpwDialogs.Busy(this, null, false);
		
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... searchString) {
				
				// This runs on the background thread. The returned string picks the dialog in
				// onPostExecute.
				return AnwbService.sendPersonaliaForNewsletter(RegisterNewsLetter.this, emailAddressString, null);
			}
			
			@Override
		    protected void onPostExecute(String message) {
                
				Log.e(LOG_TAG, "DONE sendPersonaliaForNewsletter; message: " + message);
				
				// A null reply shows no dialog. "ERROR" and any other string apart from "OK" both
				// show the server-error message.
				if (message != null) {
					if (message.equals("ERROR")) {
						MpwDialogs.Message(
							RegisterNewsLetter.this, getString(R.string.registernewsletter_warning_errorServerMessage), 
							getString(R.string.registernewsletter_warning_errorServerTitle), 
							getString(R.string.registernewsletter_warning_errorServerOK), null);
					}
					else if (message.equals("OK")) {
						MpwDialogs.Message(
							RegisterNewsLetter.this, 
							getString(R.string.registernewsletter_warning_successMessage), 
							getString(R.string.registernewsletter_warning_successTitle), 
							getString(R.string.registernewsletter_warning_successOK), null);
						
						// Register new User
						
						SQLiteDatabase mpwDb = MpwDatabaseHelper.getInstance(RegisterNewsLetter.this);
						// Saving runs only after an "OK" reply.
						User user = User.fromDatabase(1, mpwDb);
						
						// A first registration creates the user. An existing user keeps its other
						// fields, but Name, Email and Newsletter are overwritten below.
						if (user == null) user = new User(); 
						
						user.UserId = 1;
						user.Name = "Voorbeeld App gebruiker";
						user.Email = emailAddressString; 
						user.Newsletter = true;
						
						user.save(mpwDb);
						
						// Reloads user 1, saved above, which locks the field again with the new
						// address.
						setViewIfContent();
					}
					else {
						MpwDialogs.Message(
								RegisterNewsLetter.this, getString(R.string.registernewsletter_warning_errorServerMessage), 
								getString(R.string.registernewsletter_warning_errorServerTitle), 
								getString(R.string.registernewsletter_warning_errorServerOK), null);
					}
				}
				
				// This runs for every reply, null included, so the busy dialog never outlives the
				// request.
				if (busy != null && busy.isShowing()) busy.dismiss(); 
		    }	
		}.execute();
	}	
}
