/*
 * Turns each Product of a ProductList into a list row, picking one of two row layouts by whether
 * the product is acquired. Acquired rows show the name and a formatted expiry date, the others
 * show the name, a currency symbol and a two-decimal price. Row clicks go to a
 * ProductClickListener that can be set at any time, because each click reads the current field.
 */
package com.talsarel.framework.iap.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talsarel.framework.R;
import com.talsarel.framework.iap.Product;
import com.talsarel.framework.iap.ProductList;
import com.talsarel.framework.settings.MpwSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ProductListAdapter extends ArrayAdapter<Product>
{
	private Context context;
	/**
	 * Default row layouts, replaced by the values given to the four-argument constructor.
	 */
	private int itemLayoutResource = R.layout.iap_ui_productlist_item;
	private int itemLayoutResourceAcquired = R.layout.iap_ui_productlist_item_acquired;
	private ProductList products;
	private ProductClickListener productClickListener;

	public ProductListAdapter(Context context, ProductList products)
	{
		// Resource id 0 is passed because getView builds every row itself and never relies on the
		// base class to inflate one.
		super(context, 0, products);
		this.context = context;
		this.products = products;
	}
	
	public ProductListAdapter(Context context, ProductList products, int itemLayoutResource, int itemLayoutResourceAcquired)
	{
		super(context, 0, products);
		this.context = context;
		this.itemLayoutResource = itemLayoutResource;
		this.itemLayoutResourceAcquired = itemLayoutResourceAcquired;
		this.products = products;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Reads from the same list handed to the base class, so positions match getCount and
		// getItem.
		final Product product = products.get(position);
		View item = null;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The acquired flag decides both the layout here and which fields are filled in further
		// down.
		if (product.getIsAcquired())
		{
			item = inflater.inflate(itemLayoutResourceAcquired, null);
			item.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The listener is read when the click happens, so one set after the rows were
					// built still receives clicks; while it is null, clicks are ignored.
					if (productClickListener != null)
						productClickListener.onClick(v, product);
				}
	        });
		}
		else
		{
			item = inflater.inflate(itemLayoutResource, null);
			item.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (productClickListener != null)
						productClickListener.onClick(v, product);
				}
	        });
		}
		
		if (product != null)
		{
			TextView text = (TextView) item.findViewById(R.id.productlist_item_name);
			text.setText(product.ProductName);
			
			if (product.getIsAcquired())
			{
				// Validity
				if (product.ExpirationDateSpecified)
				{
					TextView text1 = (TextView) item.findViewById(R.id.productlist_item_validity);
					Calendar mydate = Calendar.getInstance();
					// ExpirationDate is treated as seconds and is cast to long before the
					// multiplication, so the product is computed in long arithmetic, e.g.
					// 1,700,000,000 s becomes 1,700,000,000,000 ms.
					mydate.setTimeInMillis((long)product.ExpirationDate * 1000);
					// Formats with the default locale's default date style.
					String datestring = SimpleDateFormat.getDateInstance().format(mydate.getTime());
					text1.setText(datestring);
				}
			}
			else
			{
				// Price
				if (product.PriceSpecified)
				{
					TextView text1 = (TextView) item.findViewById(R.id.productlist_item_currency);
					// The symbol comes from the shared settings, not from the product.
					text1.setText(MpwSettings.currencySymbol);
					TextView text2 = (TextView) item.findViewById(R.id.productlist_item_price);
					// Uses the default locale, so 4.5 becomes "4.50", or "4,50" where the decimal
					// separator is a comma.
					text2.setText(String.format("%.2f", product.Price));
				}
			}
		}
		return item;
	}

	public void setProductClickListener(ProductClickListener productClickListener)
	{
		this.productClickListener = productClickListener;
	}
}
