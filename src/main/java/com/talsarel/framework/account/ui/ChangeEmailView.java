/*
 * Shows a form for changing the signed-in user's email address. It loads the stored user to fill a
 * read-only current-email field, checks the new email and password on submit, and then calls
 * AccountWebService.ChangeEmail in an AsyncTask under a busy dialog. On success it writes the new
 * email back to the local database, shows a message, and notifies the ChangeEmailListener once
 * that message's button is pressed. mProgress is shared by the click handler and the task
 * callbacks, and it stops a second submit while a request is running.
 */
package com.talsarel.framework.account.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talsarel.framework.R;
import com.talsarel.framework.account.AccountWebService;
import com.talsarel.framework.account.User;
import com.talsarel.framework.db.MpwDatabaseHelper;
import com.talsarel.framework.utils.MpwDialogs;
import com.talsarel.framework.utils.MpwUtils;

public class ChangeEmailView extends FrameLayout {

	/**
	 * Hosts receive onChanged after a successful change is acknowledged, and onForgotPassword when
	 * the forgot-password text is tapped.
	 */
	public interface ChangeEmailListener {
		void onChanged(View view);
		void onForgotPassword(View view);
	}

	private int mLayout;
	private View mContent = null; 
	private EditText mOldEmail = null;
	private EditText mPassword = null;
	private EditText mNewEmail = null;
	private TextView mForgotPassword = null;
	private Button mSubmit = null;
	
	/**
	 * Set just before the task starts and cleared in onPostExecute or onCancelled, so a non-null
	 * value means a request is in flight.
	 */
	private ProgressDialog mProgress = null;
	
	private ChangeEmailListener changeEmailListener = null; 
	
	public ChangeEmailView(Context context) {
		super(context);
		init(context, null);
	}

	public ChangeEmailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public ChangeEmailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	
	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChangeEmailView);
		try {
			// Index 0 of the ChangeEmailView styleable can name another layout; without attrs or
			// that attribute, the default layout is used.
			mLayout = a.getResourceId(0, R.layout.account_ui_change_email);
		} finally {
			a.recycle();
		}

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated root becomes this frame's only child, so the findViewById calls below
		// search inside it.
		mContent = inflater.inflate(mLayout, null);
		addView(mContent);
		
		mOldEmail = (EditText)this.findViewById(R.id.account_change_email_old_email);
		mPassword = (EditText)this.findViewById(R.id.account_change_email_password);
		mNewEmail = (EditText)this.findViewById(R.id.account_change_email_new_email);
		mForgotPassword = (TextView)this.findViewById(R.id.account_change_email_forgot_password);
		mSubmit = (Button)this.findViewById(R.id.account_change_email_submit);
		

		// Retrieve user
		User user = User.fromDatabase(1, MpwDatabaseHelper.getInstance(this.getContext()));
        
        // Prepopulate the current email
        if (user != null) {
            mOldEmail.setText(user.Email);
        }
        // The old email is for display only: the request sends the email of the freshly loaded
        // stored user, not this field's text.
        mOldEmail.setEnabled(false);
		
		// Submit button
		mSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Prevent more than 1 progress bar from showing
				if (mProgress != null) return;
				
				// Ends up holding the last field that failed, so all errors are shown but focus
				// goes to one field.
				View focusView = null;
				
				if (mNewEmail.getText().toString().equals("")) {
					mNewEmail.setError(getContext().getText(R.string.general_error_field_required));
					focusView = mNewEmail;
				} else if (!Patterns.EMAIL_ADDRESS.matcher(mNewEmail.getText()).matches()) {
					mNewEmail.setError(getContext().getString(R.string.account_invalid_email_error));
					focusView = mNewEmail;
				}

				// This check runs after the email checks, so if both fields fail, focus lands on
				// the password.
				if (mPassword.getText().toString().equals("")) {
					mPassword.setError(getContext().getText(R.string.general_error_field_required));
					focusView = mPassword;
				}

				if (focusView != null) {
					focusView.requestFocus();
					return;
				}
				
				mProgress = MpwDialogs.Busy(getContext(), R.string.account_change_email_progress, false);
				
		        new AsyncTask<Void, Void, Integer>() {		
		    		@Override
		    		protected Integer doInBackground(Void... unused) {
		    			
		    			long started = System.currentTimeMillis();
		    			
		    			// 0 means success, 1 a credentials error, and any other value (including
		    			// 999 for no logged-in user or a thrown exception) a generic failure.
		    			int result = 999;
		    			
		    			try {
		    			
		    				// Get current user details
		    				User user = User.fromDatabase(1, MpwDatabaseHelper.getInstance(getContext()));
		    				if (user == null || !user.LoggedIn) {
		    					result = 999;
		    				} else {
		    					String newEmail = mNewEmail.getText().toString().trim();
		    					String password = mPassword.getText().toString().trim();
		    				
		    					// The local record is updated only when the server returns 0, so a
		    					// failed request leaves the stored email unchanged.
		    					result = AccountWebService.ChangeEmail(getContext(), user.Email, newEmail, password); 
		    					if (result == 0) { 
		    		    			// Save the details
		    		    			user.Email = newEmail;
		    		    			user.save(MpwDatabaseHelper.getInstance(getContext()));
		    					}
		    				}
		    			
		    			} catch (Exception e) {
		    				result = 999;
		    			}

		    			// This runs after the try block, so it runs on success, on a failure code
		    			// and after a caught exception alike.
		    			MpwUtils.threadSleepIfNecessary(started, 2000);

		    			return result;
		    		}
		    		
		    		@Override
		    		protected void onPostExecute(Integer result) {
		            	if (mProgress != null) { 
		            		mProgress.dismiss();
		            		mProgress = null;
		            	}
	
		            	// Example: the service returns 1, so the credentials error is shown; 999
		            	// falls to default and shows the generic error.
		            	switch (result) {
		            		case 0:
		    					MpwUtils.hideKeyboard(ChangeEmailView.this);
		    					MpwDialogs.Message(getContext(), R.string.account_change_email_success_message, 
		    							R.string.account_change_email_success_title,
	    								new DialogInterface.OnClickListener() {
		    								@Override
		    								public void onClick(DialogInterface dialog, int which) {
		    									// The listener fires from the message's button
		    									// callback, not directly on success.
		    									if (changeEmailListener != null) {
		    										changeEmailListener.onChanged(ChangeEmailView.this);
		    									}
		    								}
	    								});
		            			break;
		            		case 1:
		            			MpwDialogs.Error(getContext(), R.string.account_change_email_credentials_error);
		            			break;
		            		default:
		            			MpwDialogs.Error(getContext(), R.string.account_change_email_error);
		            			break;
		            	}
		    		}
	
		    		@Override
		    		protected void onCancelled() {
		            	if (mProgress != null) { 
		            		mProgress.dismiss();
		            		mProgress = null;
		            	}
		    		}
	
		    	}.execute();
				
			}
		});
		

		// Forgot password 
		mForgotPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing when no listener has been set.
				if (changeEmailListener != null) {
					changeEmailListener.onForgotPassword(ChangeEmailView.this);
				}
			}
		});
	}
	
	
	public void setChangeEmailListener(ChangeEmailListener changeEmailListener) {
		this.changeEmailListener = changeEmailListener;
	}

}
