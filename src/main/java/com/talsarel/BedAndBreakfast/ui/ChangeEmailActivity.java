/*
 * Hosts a ChangeEmailView and reacts to its two callbacks. A forgot-password request opens
 * ForgotPasswordActivity on top of this screen, and a completed change closes this activity. The
 * view is looked up only after setContentView, because findViewById needs the inflated layout, and
 * it must exist before the listener is set.
 */
package com.talsarel.BedAndBreakfast.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.applicationActivity.AbstractActionBarActivity;
import com.talsarel.framework.account.ui.ChangeEmailView;

public class ChangeEmailActivity extends AbstractActionBarActivity
{
  private ChangeEmailView mChangeEmailView;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_change_email);

    this.mChangeEmailView = ((ChangeEmailView)findViewById(R.id.change_email_view));

    this.mChangeEmailView.setChangeEmailListener(new ChangeEmailView.ChangeEmailListener()
    {
      public void onForgotPassword(View v)
      {
    	  Intent intent = new Intent(ChangeEmailActivity.this,
		                  ForgotPasswordActivity.class);
    	  startActivity(intent);
      }

      public void onChanged(View v)
      {
        finish();
      }
    });
  }
}
