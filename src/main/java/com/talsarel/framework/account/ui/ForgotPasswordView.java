/*
 * Shows a single-field form that asks the server to reset the password for an email address. On
 * submit it checks that the field is not empty, shows a busy dialog, and calls
 * AccountWebService.ResetPassword in an AsyncTask. The task hands back the caught exception, or
 * null on success, and onPostExecute picks the dialog from that value. mProgress guards against
 * overlapping requests the same way as in the change-email form.
 */
package com.talsarel.framework.account.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.talsarel.framework.R;
import com.talsarel.framework.account.AccountWebService;
import com.talsarel.framework.account.EMpwUnknownEmail;
import com.talsarel.framework.misc.MpwEventListener;
import com.talsarel.framework.utils.MpwDialogs;
import com.talsarel.framework.utils.MpwUtils;

public class ForgotPasswordView extends FrameLayout {

	private int mLayout;

	private View content = null; 
	private EditText mEmail = null;
	private Button mSubmit = null;
	
	private ProgressDialog mProgress = null;
	
	/**
	 * Called with this view when the user presses the button on the success message. It stays null
	 * until setPasswordResetListener is called.
	 */
	private MpwEventListener passwordResetListener = null; 
	
	public ForgotPasswordView(Context context) {
		super(context);
		init(context, null);
	}

	public ForgotPasswordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public ForgotPasswordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	
	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ForgotPasswordView);
		try {
			// Index 0 of the ForgotPasswordView styleable can replace the layout; otherwise the
			// default forgot-password layout is used.
			mLayout = a.getResourceId(0, R.layout.account_ui_forgot_password);
		} finally {
			a.recycle();
		}

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		content = inflater.inflate(mLayout, null);
		addView(content);
		
		mEmail = (EditText)this.findViewById(R.id.forgot_password_email);
		mSubmit = (Button)this.findViewById(R.id.forgot_password_submit);
		

		// Submit button
		mSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Prevent more than 1 progress bar from showing
				if (mProgress != null) return;
				
				View focusView = null;
				
				// Only emptiness is checked here; the address format is not validated before
				// sending.
				if (mEmail.getText().toString().equals("")) {
					mEmail.setError(getContext().getText(R.string.general_error_field_required));
					focusView = mEmail;
				}

				if (focusView != null) {
					focusView.requestFocus();
					return;
				}

				
				mProgress = MpwDialogs.Busy(getContext(), R.string.account_forgot_password_progress, false);
				
		        // The task's result type is Exception, so a failure carries its cause to the UI
		        // thread instead of being reduced to a code.
		        new AsyncTask<Void, Void, Exception>() {		
		    		@Override
		    		protected Exception doInBackground(Void... unused) {
		    			
		    			long started = System.currentTimeMillis();
		    			
		    			// Make the call to the server
		    			String email = null;
		    			try {
		    				email = mEmail.getText().toString().trim();
			    			AccountWebService.ResetPassword(getContext(), email);
		    			} catch (Exception e) {
		    				// Returning early skips the sleep below, so failures are reported
		    				// without that wait.
		    				return e;
		    			}
		    					
		    			// Only reached when ResetPassword returned without throwing.
		    			MpwUtils.threadSleepIfNecessary(started, 2000);

		    			return null;
		    		}
		    		
		    		@Override
		    		protected void onPostExecute(Exception result) {
		            	if (mProgress != null) { 
		            		mProgress.dismiss();
		            		mProgress = null;
		            	}
	
		            	if (result != null) {
		            		
		            		// EMpwUnknownEmail gets its own message; every other exception shows
		            		// the generic reset error.
		            		if (result instanceof EMpwUnknownEmail) {
		                		MpwDialogs.Error(getContext(), R.string.account_forgot_password_unknown_email);
		            		} else {
		            			MpwDialogs.Error(getContext(), R.string.account_forgot_password_error);
		            		} 		            		
		            	} else {
		                	MpwUtils.hideKeyboard(ForgotPasswordView.this);
		                	MpwDialogs.Message(getContext(), R.string.account_forgot_password_success, R.string.account_forgot_password_success_title, new DialogInterface.OnClickListener() {
		    					@Override
		    					public void onClick(DialogInterface dialog, int which) {
		    						// Without a listener, dismissing the success message only
		    						// closes the dialog.
		    						if (passwordResetListener != null) {
		    							passwordResetListener.onEvent(ForgotPasswordView.this);
		    						}
		    					}
		                	});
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
	}
	
	
	public void setPasswordResetListener(MpwEventListener listener) {
		this.passwordResetListener = listener;
	}

}
