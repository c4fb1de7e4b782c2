/*
 * Runs a web checkout for one product inside an embedded WebView. Setting a product id starts a
 * background request that builds an order from the stored user and product, then loads the
 * returned purchase URL. A 30-second timer reports a time-out if the page is still on that URL.
 * When the page loads a resource whose URL contains "/ShowSuccessPage" or "/ShowBackPage", a
 * background check asks the web service about the saved order number and passes a true/false
 * result to the finish listener. Page alerts and confirms become native dialogs, and
 * backButtonPressed tells the host whether to handle back itself.
 */
package com.talsarel.framework.iap.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.talsarel.framework.R;
import com.talsarel.framework.account.User;
import com.talsarel.framework.db.MpwDatabaseHelper;
import com.talsarel.framework.iap.IAPWebService;
import com.talsarel.framework.iap.InitializeOrderResult;
import com.talsarel.framework.iap.Order;
import com.talsarel.framework.iap.OrderResultListener;
import com.talsarel.framework.iap.Product;
import com.talsarel.framework.misc.MpwEventListener;
import com.talsarel.framework.utils.MpwDialogs;
import com.talsarel.framework.utils.MpwUtils;

public class OrderProcessView extends FrameLayout {
	private String DEBUG_TAG = OrderProcessView.class.getName();
	private int mLayout;
	private View content = null;
	private WebView mWebView = null;
	private WebViewClient mClient = null;
	private  ProgressDialog mInitiateOrderProgress;
	private  ProgressDialog mProgress;
	/**
	 * Both are set only after a successful order start: the URL is compared by the time-out
	 * runnable and the number is sent by CheckOrderTask.
	 */
	private String mOrderUrl;
	private String mOrderNr;
	/**
	 * Created with the view, so the time-out runnable is posted to the looper of the thread that
	 * constructed the view.
	 */
	private Handler mTimeOutHandler = new Handler();
	/**
	 * Keeps all navigation inside this WebView and watches resource loads for the pages that end
	 * the checkout.
	 */
	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(url.startsWith("http://") || url.startsWith("https://")) {
				Log.d(DEBUG_TAG, "shouldOverrideUrlLoading url: " + url);
			}
			// Every URL, including non-http schemes, is loaded in this same WebView; returning
			// true stops the system from opening it elsewhere. The scheme test only controls
			// logging.
			mWebView.loadUrl(url);
			return true;

		}

		@Override
		public void onLoadResource(WebView view, String url) {
			if(url.startsWith("http://") || url.startsWith("https://")) {
				Log.d(DEBUG_TAG, "onLoadResource url: " + url);		
			}

			// Without a finish listener nobody would receive a check result, so the end pages are
			// ignored and default handling runs instead.
			if(finishListener != null) {
				if(url.contains("/ShowSuccessPage") || url.contains("/ShowBackPage")) {

					// A non-null dialog marks a check as already started, so further matching
					// resource loads do not start another one.
					if(mProgress == null) {
						mProgress = MpwDialogs.Busy(getContext(), R.string.store_order_checking_progress,false);
						new CheckOrderTask().execute();
					}
				}
			}
			else {
				super.onLoadResource(view, url);
			}
		}

	}
	/**
	 * Returning true from both handlers tells the WebView the page dialog is handled here; the
	 * JsResult is settled only when the user taps a button.
	 */
	public class MyWebChromeClient extends WebChromeClient{
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result){

			MpwDialogs.Error(getContext(), message, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}});
			return true;
		}
		
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result){
			MpwDialogs.YesNo(getContext(), message, getContext().getText(R.string.general_confirm_title), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button confirms, so any other button makes the page's
					// confirm() return false.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						result.confirm();
					} else {
						result.cancel();
					}
				}});
			return true;
		}
	}
	/**
	 * Returns the initial zoom as a percentage of a 420-pixel-wide page. For example, a 1080-pixel
	 * display gives 1080/420 = 2.571, times 100 = 257.1, truncated to 257.
	 */
	private int getScale(){
		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = MpwUtils.getDisplayWidth(display);

		//420 = expected webview width
		Double val = (double) width/420;
		val = val * 100d;
		return val.intValue();
	}
	/**
	 * Reads the layout from styled attribute index 0, falling back to the default order layout,
	 * inflates it and wires up the WebView. It must finish before any other method touches
	 * mWebView.
	 */
	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.OrderProcessView);

		try {
			mLayout = a.getResourceId(0,
					R.layout.iap_ui_order_process);
		} finally {
			a.recycle();
		}

		// inflate custom layout as content for this control
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		content = inflater.inflate(mLayout, null);
		addView(content);

		mClient = new MyWebViewClient();
		mWebView = (WebView)content.findViewById(R.id.order_webview);

		// Page scripts need JavaScript, and their alert and confirm calls then reach
		// MyWebChromeClient.
		mWebView.getSettings().setJavaScriptEnabled(true);	
		mWebView.setWebViewClient(mClient);
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setPadding(0, 0, 0, 0);
		mWebView.setInitialScale(getScale());

	}

	public OrderProcessView(Context context) {
		super(context);
		init(context, null);
	}

	public OrderProcessView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public OrderProcessView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	
	
	/**
	 * A non-null mInitiateOrderProgress means a request is in flight; further calls do nothing
	 * until onPostExecute clears it.
	 */
	protected  void InitiateOrder(final int productId){
		if(mInitiateOrderProgress == null){
			mInitiateOrderProgress = MpwDialogs.Busy(getContext(),R.string.store_order_initialize_progress,false);
			mInitiateOrderProgress.show();

			new AsyncTask<java.lang.Void, java.lang.Void, InitializeOrderResult>(){

				@Override
				protected InitializeOrderResult doInBackground(java.lang.Void... params) {

					SQLiteDatabase db = MpwDatabaseHelper.getInstance(getContext());
					User u = User.fromDatabase(1, db);
					Product p = Product.fromDatabase(productId, db);
					Order order = new Order();
					// The order's user id is the device's ANDROID_ID, while the name and email
					// come from stored user 1.
					order.UserId =  Settings.Secure.getString(
							getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
					order.ProductId = productId;
					order.Price = p.Price;
					order.Currency = "EUR";
					order.Language = "nl_NL";
					order.CustomerName = u.Name;
					order.Email = u.Email;
					InitializeOrderResult result = null;
					try {
						long starttime = System.currentTimeMillis();
						result = IAPWebService.InitializeOrder(getContext(), order);
						MpwUtils.threadSleepIfNecessary(starttime, 1000);					
					} catch (Exception e) {
						e.printStackTrace();
					}

					return result;
				}

				@Override
				protected void onPostExecute(
						InitializeOrderResult result) {

					// Status code 0 is success; null or any other code shows an error, and the
					// finish listener's onCancel runs once the user dismisses it.
					if(result != null && result.StatusCode == 0){
						mOrderUrl = result.OrderPurchaseUrl; 
						mOrderNr = result.OrderNr;
						Log.d(DEBUG_TAG, "Navigating to orderurl: " + mOrderUrl);
						mWebView.loadUrl(result.OrderPurchaseUrl);
						
						mTimeOutHandler.postDelayed(new Runnable(){
							public void run(){
								//the time out is only reported when the webview is still on the order url at the 30 seconds mark
								if(mOrderUrl != null && mOrderUrl.equals(mWebView.getUrl()))
									if(timeOutListener != null)
										timeOutListener.onEvent(OrderProcessView.this);
									
								
							}
						}, 30000);
						
					}
					else{
						MpwDialogs.Error(getContext(), getContext().getText(R.string.store_order_initialize_error), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if(finishListener!=null)
									finishListener.onCancel();
							}});
					}
					// Cleared in both branches so a later InitiateOrder call can run again.
					if(mInitiateOrderProgress != null){
						mInitiateOrderProgress.dismiss();
						mInitiateOrderProgress = null;
					}
				}
			}.execute();
		}
	}
	private int productId = 0;

	public int getProductId() {
		return productId;
	}

	/**
	 * Starts the order at once. The listeners are read only when events arrive, so they only need
	 * to be set before those events.
	 */
	public void setProductId(int productId) {
		this.productId = productId;
		InitiateOrder(productId);
	}
	
	private MpwEventListener timeOutListener = null;
	public void setTimeOutListener(MpwEventListener l){
		timeOutListener = l;
	}
	private OrderResultListener finishListener = null;
	
	public void setFinishListener(OrderResultListener l){
		finishListener = l;
	}
	/**
	 * Returns true only when the host should handle the back press itself. On the agreement page
	 * back is swallowed, and otherwise the WebView steps back through its own history first.
	 */
	public boolean backButtonPressed(){
		boolean result = false;

		if(mWebView.getUrl() != null && mWebView.getUrl().endsWith("/order_Agree.asp")){
			Log.d(DEBUG_TAG, "blocked back button");
		}
		else if(mWebView.canGoBack()){
			mWebView.goBack();
		}
		else{
			//pass on the buck
			result = true;
		}
		return result;
	}
	
	
	/**
	 * Waits one second, then checks the order. A Pending answer gets a single retry after ten more
	 * seconds. Only Ok counts as valid, so Pending then Ok gives true, while Pending then Pending
	 * gives false.
	 */
	private class CheckOrderTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean validPurchase = null;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			IAPWebService.CheckOrderStatusEnum checkstatus = IAPWebService.CheckStatusForOrder(OrderProcessView.this.getContext(), mOrderNr);
			if(checkstatus == IAPWebService.CheckOrderStatusEnum.Pending){
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				checkstatus = IAPWebService.CheckStatusForOrder(OrderProcessView.this.getContext(), mOrderNr);
				if(checkstatus != IAPWebService.CheckOrderStatusEnum.Ok){
					validPurchase = false;
				}
				else{
					validPurchase = true;
				}
				
			}
			else{
				if(checkstatus == IAPWebService.CheckOrderStatusEnum.Ok){
					validPurchase = true;
				}
				else{
					validPurchase = false;
				}
			}
			return validPurchase;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Runs on the UI thread. The task is started only when a finish listener was set.
			finishListener.onResult(result);
			mProgress.dismiss();
		}
	}
	
}
