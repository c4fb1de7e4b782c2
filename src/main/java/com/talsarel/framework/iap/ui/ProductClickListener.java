/*
 * Callback that receives the clicked view and the Product it shows.
 */
package com.talsarel.framework.iap.ui;

import android.view.View;

import com.talsarel.framework.iap.Product;

public  interface ProductClickListener {
	public void onClick(View view,Product product);
}
