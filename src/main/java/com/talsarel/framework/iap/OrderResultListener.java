package com.talsarel.framework.iap;

/**
 * onResult takes a boxed Boolean, so implementers may receive null.
 */
public interface OrderResultListener {
	public void onResult(Boolean result);
    public void onCancel();
}
