/*
 * Hosts the forgot-password view and closes itself as soon as that view reports a password reset
 * through its listener.
 */
package com.talsarel.BedAndBreakfast.ui;

import android.os.Bundle;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.applicationActivity.AbstractActionBarActivity;
import com.talsarel.framework.account.ui.ForgotPasswordView;
import com.talsarel.framework.misc.MpwEventListener;

public class ForgotPasswordActivity extends AbstractActionBarActivity
{
	private ForgotPasswordView mForgotPasswordView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		
		mForgotPasswordView = (ForgotPasswordView)findViewById(R.id.forgot_password_view);
		// The event object is ignored; any reset event finishes the activity.
		mForgotPasswordView.setPasswordResetListener(new MpwEventListener()
		{	
			@Override
			public void onEvent(Object evt)
			{
				finish();
			}
		});
	}

}
