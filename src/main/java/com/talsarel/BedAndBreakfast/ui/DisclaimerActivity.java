package com.talsarel.BedAndBreakfast.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.applicationActivity.AbstractActionBarActivity;

/**
 * Shows the disclaimer text.
 */
public class DisclaimerActivity extends AbstractActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_disclaimer);

		setTitle(R.string.disclaimer_title);

		((TextView) findViewById(R.id.disclaimer_text)).setText(R.string.disclaimer_text);
	}
}
