/*
 * Runs an in-app order for one product inside an OrderProcessView and reports how it ended to the
 * launching activity through the result code. The product id comes from the intent extras. The
 * view's timeout, finish and cancel callbacks each close the activity, and back presses go to the
 * view first.
 */
package com.talsarel.BedAndBreakfast.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.framework.iap.OrderResultListener;
import com.talsarel.framework.iap.ui.OrderProcessView;
import com.talsarel.framework.misc.MpwEventListener;

public class OnlineOrderActivity extends Activity {

	/**
	 * Callers compare these with the result code in onActivityResult. They sit apart from
	 * RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	public static int RESULTCODE_TIMEOUT 	= 1000;
	public static int RESULTCODE_SUCCESS 	= 1001;
	public static int RESULTCODE_FAILED 	= 1002;
	
	private OrderProcessView orderProcessView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_order);
		
		Intent i = getIntent();
		// The launcher must pass extras. With no extras at all, getExtras() returns null and this
		// line throws; a missing "productId" key gives 0.
		int productId = i.getExtras().getInt("productId");
		
		orderProcessView = (OrderProcessView) findViewById(R.id.order_process_view);
		
		orderProcessView.setTimeOutListener(new MpwEventListener() {
			@Override
			public void onEvent(Object sender) {
				setResult(RESULTCODE_TIMEOUT);
				finish();
			}
		});
		
		orderProcessView.setFinishListener(new OrderResultListener() {
			@Override
			public void onResult(Boolean success) {
				if (success)
					setResult(RESULTCODE_SUCCESS);
				else
					setResult(RESULTCODE_FAILED);
			
				finish();
			}

			@Override
			public void onCancel() {
				// No setResult here, so the caller receives the default RESULT_CANCELED.
				finish();				
			}
		});
		
		orderProcessView.setProductId(productId);
	}

	/**
	 * Handle backbutton pressed while payment process views are shown
	 */
	@Override
	public void onBackPressed() {
		
		// The activity leaves only when the view returns true; otherwise the press stays with the
		// order flow.
		if (orderProcessView.backButtonPressed()) super.onBackPressed();
	}	
}
