/*
 * A form where a user enters an activation code to unlock a product. Clicking unlock reloads
 * stored user 1. If that user is logged in, the code is checked to be non-empty and registered
 * with the account web service in the background; otherwise the host is asked to log in through
 * the login listener and later calls afterLogin to resume. Result code 0 refreshes the unlocked
 * products before showing success and notifying the success listener. Codes 1 and 2 and any other
 * value each show their own error.
 */
package com.talsarel.framework.iap.ui;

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
import com.talsarel.framework.account.User;
import com.talsarel.framework.db.MpwDatabaseHelper;
import com.talsarel.framework.misc.MpwEventListener;
import com.talsarel.framework.utils.MpwDialogs;
import com.talsarel.framework.utils.MpwUtils;

public class ProductActivateView extends FrameLayout {

	private int mLayout;
	private View mContent = null;
	private EditText mCodeEdit;
	private Button mUnlockButton;
	/**
	 * Non-null while a registration is in progress; InitiateUnlock does nothing while it is set.
	 */
	private ProgressDialog mProgress = null;

	public ProductActivateView(Context context) {
		super(context);
		init(context, null);
	}

	public ProductActivateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ProductActivateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ProductActivateView);

		try {
			mLayout = a.getResourceId(
					0,
					R.layout.iap_ui_productactivate);

		} finally {
			a.recycle();
		}

		// inflate custom layout as content for this control
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContent = inflater.inflate(mLayout, null);
		addView(mContent);
		
		
		View mainLayout = mContent.findViewById(R.id.productactivate_mainlayout);
		// Moves focus off the code field at start, because gaining focus there is what shows the
		// unlock button.
		mainLayout.requestFocus();

		mCodeEdit = (EditText) mContent.findViewById(R.id.productactivate_code);
		mCodeEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				// mUnlockButton is assigned just below, and the listener only runs after init has
				// finished. Any focus change, gain or loss, shows the button; only reset hides it
				// again.
				mUnlockButton.setVisibility(VISIBLE);

			}
		});
		mUnlockButton = (Button) mContent
				.findViewById(R.id.productactivate_unlock);
		mUnlockButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				

				User user = User.fromDatabase(1, MpwDatabaseHelper.getInstance(getContext()));
				if(user !=null && user.LoggedIn){
					InitiateUnlock(user);
				}
				else{
					if(loginRequestListener != null)
						loginRequestListener.onRequest(ProductActivateView.this);
				}



			}

		});
	}

	/**
	 * An empty code marks the field with an error and moves focus to it without contacting the
	 * server.
	 */
	private void InitiateUnlock(final User u) {
		if (mProgress == null) {

			View focusView = null;

			String codeValue = mCodeEdit.getText().toString();

			if (codeValue.equals("")) {
				mCodeEdit
						.setError(getContext().getText(
								R.string.general_error_field_required));
				focusView = mCodeEdit;
			}

			if (focusView == null) {
				mProgress = MpwDialogs.Busy(getContext(),
						R.string.store_activate_progress, false);

				final long starttime = System.currentTimeMillis();
				new AsyncTask<Void, Void, Integer>() {
					@Override
					protected Integer doInBackground(Void... params) {

						int result = AccountWebService.RegisterProduct(
								getContext(), codeValue.trim(), u.Email);

						return result;

					}

					@Override
					protected void onPostExecute(Integer result) {
						// 0 means registered, 1 an invalid code, 2 too many devices; any other
						// value is a general error.
						switch (result) {
						case 0:
							// Unlocked products are refreshed on a second background task. The
							// busy dialog stays up until that finishes, and an exception there
							// shows the general error instead of success.
							new AsyncTask<Void, Void, Boolean>() {

								@Override
								protected Boolean doInBackground(Void... params) {
									try {
										MpwUtils.UpdateUnlockedProducts(getContext());
									}
									catch(Exception ex){
										return false;
									}
									MpwUtils.threadSleepIfNecessary(starttime, 2000);
									
									return true;
								}

								@Override
								protected void onPostExecute(Boolean result) {
									if (mProgress != null) {
										mProgress.dismiss();
										mProgress = null;
									}

									if (result) {
										MpwDialogs
												.Message(
														getContext(),
														R.string.store_activate_success,
														R.string.store_activate_success_title,
														new DialogInterface.OnClickListener() {

															public void onClick(
																	DialogInterface dialog,
																	int which) {
																if(successListener != null)
																	successListener.onEvent(ProductActivateView.this);

															}
														});
									} else {
										MpwDialogs.Error(getContext(),
												R.string.store_activate_error);
									}
								}
							}.execute();
							break;
						case 1:
							MpwDialogs
									.Error(getContext(),
											R.string.store_activate_invalid_code_error);
							if (mProgress != null) {
								mProgress.dismiss();
								mProgress = null;
							}
							break;
						case 2:
							MpwDialogs.Error(getContext(),
									R.string.store_activate_too_many_devices_error);
							if (mProgress != null) {
								mProgress.dismiss();
								mProgress = null;
							}
							break;
						default:
							MpwDialogs.Error(getContext(),
									R.string.store_activate_error);
							if (mProgress != null) {
								mProgress.dismiss();
								mProgress = null;
							}
							break;
						}
					}

					// Clears the guard so a cancelled registration does not block later attempts.
					@Override
					protected void onCancelled(){
						if (mProgress != null) {
							mProgress.dismiss();
							mProgress = null;
						}
					}
				}.execute();
			} else {
				focusView.requestFocus();
			}
		}
	}
	/**
	 * Returns the form to its starting state: focus away from the field, empty code, unlock button
	 * hidden.
	 */
	public void reset(){
		
		View mainLayout = mContent.findViewById(R.id.productactivate_mainlayout);
		mainLayout.requestFocus();
		
		mCodeEdit.setText("");
		mUnlockButton.setVisibility(GONE);

	}

	
	public  interface RequestListener {
		public void onRequest(View v);
	}
	public  interface OrderRequestListener {
		public void onRequest(View v,String couponcode);
	}

	private RequestListener loginRequestListener = null;

	public void setLoginRequestListener(RequestListener l) {
		loginRequestListener = l;
	}
	/**
	 * Meant for the host to call after a login it requested; if user 1 is still not logged in,
	 * nothing happens.
	 */
	public void afterLogin() {
		

		User user = User.fromDatabase(1, MpwDatabaseHelper.getInstance(getContext()));
		if(user !=null && user.LoggedIn){
			InitiateUnlock(user);
		}
		

	}
	private MpwEventListener successListener;
	public void setSuccessListener(MpwEventListener l){
		successListener = l;
	}
}
