/*
 * A FrameLayout that inflates a configurable list layout and fills its ListView with store
 * products read from the database, filtered by XML flags for available and acquired products. init
 * reads the styled attributes, inflates and attaches the content, then calls refresh. refresh can
 * be called again to rebuild the adapter from the database and record whether any product is
 * shown. Row clicks are relayed to this view's own listener, and with auto height the content is
 * resized to fit all rows.
 */
package com.talsarel.framework.iap.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.talsarel.framework.R;
import com.talsarel.framework.db.MpwDatabaseHelper;
import com.talsarel.framework.iap.Product;
import com.talsarel.framework.iap.ProductList;
import com.talsarel.framework.utils.MpwUtils;

public class ProductListView extends FrameLayout
{
	private int mLayout;
	private int mItemLayout;
	private int mAcquiredItemLayout;
	/**
	 * Row height in dp, used only for auto height.
	 */
	private int mItemHeight;
	private View mContent;
	private ProductClickListener productClickListener;
	private boolean mAutoHeight = false;
	private boolean mShowAvailableProducts = true;
	private boolean mShowAcquiredProducts = true;
	private boolean mHasProducts = false;

	public ProductListView(Context context)
	{
		super(context);
		init(context, null);
	}

	public ProductListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

    public ProductListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
		init(context, attrs);
    }
	
	private void init(Context context, AttributeSet attrs)
    {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ProductListView);
        try
        {
        	// Attributes are read by index 0 to 6 in the styleable's order; an unset one takes the
        	// default given, e.g. item height 40.
        	mAutoHeight = typedArray.getBoolean(0, false);
        	mShowAvailableProducts = typedArray.getBoolean(1, true);
        	mShowAcquiredProducts = typedArray.getBoolean(2, true);
        	mLayout = typedArray.getResourceId(3, R.layout.iap_ui_productlist);
        	mItemLayout = typedArray.getResourceId(4, R.layout.iap_ui_productlist_item);
        	mItemHeight = typedArray.getInt(5, 40);
        	mAcquiredItemLayout = typedArray.getResourceId(6, R.layout.iap_ui_productlist_item_acquired);
        }
        finally
        {
        	// Recycled in finally so the typed array is returned even if a getter throws.
        	typedArray.recycle();
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContent = inflater.inflate(mLayout, null);
        // The inflated content becomes this frame's child; refresh looks up the ListView inside
        // it.
        addView(mContent);
        refresh();
    }

	public void refresh()
	{
		ListView listview = (ListView) mContent.findViewById(R.id.productlist_listview);
		ProductList products = ProductList.fromDatabase(MpwDatabaseHelper.getInstance(getContext()), 
				ProductList.Show.STORE, mShowAvailableProducts, mShowAcquiredProducts, false);
		// Recomputed on each refresh, so getHasProducts reflects the latest query.
		mHasProducts = products.size() > 0;

		// A new adapter is built on every refresh, using the item layouts from the attributes.
		ProductListAdapter adapter = new ProductListAdapter(getContext(), products, mItemLayout, mAcquiredItemLayout);
		// The wrapper reads productClickListener on each click, so a listener set after refresh
		// still gets the clicks.
		adapter.setProductClickListener(new ProductClickListener()
		{
			@Override
			public void onClick(View view, Product product)
			{
				if (productClickListener != null)
					productClickListener.onClick(view, product);
			}
		});
		listview.setAdapter(adapter);
		
		// Resize content
		if (mAutoHeight)
		{
			// These params exist because mContent was attached with addView in init.
			ViewGroup.LayoutParams params = mContent.getLayoutParams();
			// Height is rows times item height in dp, converted to pixels, plus one divider
			// between each pair of rows, e.g. 3 rows of 40 dp with 2 px dividers give dpToPx(120)
			// + 4.
			params.height = MpwUtils.dpToPx(getContext(), adapter.getCount() * mItemHeight);
			// With zero rows the divider term is skipped, so it never goes negative.
			if (adapter.getCount() > 0)
				params.height += (adapter.getCount() - 1) * listview.getDividerHeight();
			mContent.setLayoutParams(params);
			// Needed so the new height takes effect in the next layout pass.
			mContent.requestLayout();
		}
	}

	public void setProductClickListener(ProductClickListener productClickListener)
	{
		this.productClickListener = productClickListener;
	}

	
	/**
	 * Return <code>true</code> if the list shows any products;
	 * <code>false</code> otherwise.
	 * */
	public boolean getHasProducts()
	{
		return mHasProducts;
	}
}
