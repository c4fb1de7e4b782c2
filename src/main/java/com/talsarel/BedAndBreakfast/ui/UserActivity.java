/*
 * Hosts a UserView and closes with RESULT_OK once the view reports the user was saved. Leaving any
 * other way gives the caller the default RESULT_CANCELED.
 */
package com.talsarel.BedAndBreakfast.ui;

import android.os.Bundle;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.applicationActivity.AbstractActionBarActivity;
import com.talsarel.framework.account.ui.UserView;
import com.talsarel.framework.misc.MpwEventListener;

public class UserActivity extends AbstractActionBarActivity {
	
	private UserView mUserView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		
		mUserView = (UserView)findViewById(R.id.user_view);
		mUserView.setUserSavedListener(userSavedListener());
	}
	
	/**
	 * The listener finishes the activity, so the result is set only once per save.
	 */
	private MpwEventListener userSavedListener() {
		return new MpwEventListener() {			
			@Override
			public void onEvent(Object sender) {
				setResult(RESULT_OK);
				finish();			
			}
		};
	}
}
