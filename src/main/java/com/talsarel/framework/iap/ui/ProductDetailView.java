/*
 * Shows one product from the local database: title, image fetched from its URL, price with the
 * configured currency symbol, and description. An acquired product shows its expiry date in place
 * of the buy button. Buying goes to the order listener when stored user 1 is logged in, otherwise
 * to the login listener. Setting the product id triggers the refresh.
 */
package com.talsarel.framework.iap.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.talsarel.framework.R;
import com.talsarel.framework.account.User;
import com.talsarel.framework.db.MpwDatabaseHelper;
import com.talsarel.framework.iap.Product;
import com.talsarel.framework.settings.MpwSettings;
import com.talsarel.framework.utils.MpwStringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ProductDetailView extends FrameLayout{

	private TextView mValidityDate;
	private Button mBuyButton;
	private int mLayout;
	private View mContent = null;


	public ProductDetailView(Context context) {
		super(context);
		init(context, null);
	}

	public ProductDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ProductDetailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ProductDetailView);

		try {
			mLayout = a.getResourceId(
					0,
					R.layout.iap_ui_productdetail);

		} finally {
			a.recycle();
		}

		// inflate custom layout as content for this control
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContent = inflater.inflate(mLayout, null);
		addView(mContent);
		
		mBuyButton = (Button) mContent.findViewById(R.id.productdetail_buy);
		mValidityDate = (TextView) mContent.findViewById(R.id.productdetail_validity_date);


	}
	public  interface RequestListener {
		
		
		public void onRequest(View v);
	}

	public  interface OrderRequestListener {
		public void onRequest(View v,int productId);
	}
	
	
	
	/**
	 * Reloads the product and rebinds every field on each call, replacing the buy button's click
	 * listener as well.
	 */
	public void refresh(){
		Product p = Product.fromDatabase(productId, MpwDatabaseHelper.getInstance(getContext()));
		TextView title = (TextView) mContent.findViewById(R.id.productdetail_title);
		title.setText(p.ProductName);
		ImageView image = (ImageView) mContent.findViewById(R.id.productdetail_image);
		// A null or empty image URL hides the image view instead of leaving a stale picture.
		if(!MpwStringUtils.isNullOrEmpty(p.ProductImage)){
			image.setVisibility(VISIBLE);
			UrlImageViewHelper.setUrlDrawable(image, p.ProductImage);
		}
		else{
			image.setVisibility(GONE);
		}
		

		TextView price = (TextView) mContent.findViewById(R.id.productdetail_price);
		price.setText(MpwSettings.currencySymbol + " " + p.Price);
		
		TextView desc = (TextView) mContent.findViewById(R.id.productdetail_description);
		desc.setText(p.Description);
		
		// The listener reads the productId field at click time and checks login then, not when
		// refresh ran.
		mBuyButton.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {

				User user = User.fromDatabase(1, MpwDatabaseHelper.getInstance(getContext()));
				if(user !=null && user.LoggedIn){
					if(orderRequestListener != null)
						orderRequestListener.onRequest(ProductDetailView.this, productId);
				}
				else{
					if(loginRequestListener != null)
						loginRequestListener.onRequest(ProductDetailView.this);
				}
		
			}
			
		});
		
		
		if(p.getIsAcquired()){
			mValidityDate.setVisibility(VISIBLE);
			mBuyButton.setVisibility(GONE);
			
			Calendar mydate = Calendar.getInstance();
			// ExpirationDate is in seconds and is multiplied to milliseconds; for example 86400
			// becomes 86,400,000 ms, one day after the epoch. It is formatted in the device's
			// default date style.
			mydate.setTimeInMillis(p.ExpirationDate*1000L);
			String datestring = SimpleDateFormat.getDateInstance().format(mydate.getTime());
			
			mValidityDate.setText(
					getContext().getText(R.string.store_detail_validity_prefix) + " " + datestring
					);
		}
		else{
			mValidityDate.setVisibility(GONE);
			mBuyButton.setVisibility(VISIBLE);
		}	
	}
	private RequestListener loginRequestListener = null;
	public void setLoginRequestListener(RequestListener l){
		loginRequestListener = l;
	}
	
	private OrderRequestListener orderRequestListener = null;
	public void setOrderRequestListener(OrderRequestListener l){
		orderRequestListener = l;
	}
	private int productId = 0;
	public int getProductId() {
		return productId;
	}

	/**
	 * Refreshes right away, so a product with this id must already be in the database.
	 */
	public void setProductId(int productId) {
		this.productId = productId;
		refresh();
	}
}
