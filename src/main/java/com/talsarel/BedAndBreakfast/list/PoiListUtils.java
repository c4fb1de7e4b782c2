/*
 * These static helpers fill POI list rows. creatViewHolder looks up a row's child views once and
 * applies a font loaded from assets. builtPoiListItem then fills those views from a Poi: thumbnail
 * or placeholder, price, location line, formatted distance and an optional delete button.
 * getPoiCKEList reads the poiID values with varID 402 from POIValues and keeps them in a static
 * list for later calls. The font, placeholder drawable, distance builder and id list are static
 * and shared by every caller; each is created on first use and reused afterwards.
 */
package com.talsarel.BedAndBreakfast.list;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.adapter.viewHolder.BBPoiListViewHolder;
import com.talsarel.BedAndBreakfast.db.ContentDatabaseHelper;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.model.PromotionsList;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.framework.misc.MpwEventListener;
import com.talsarel.framework.utils.MpwDBUtils;

import java.io.File;
import java.util.ArrayList;

public class PoiListUtils {
	/**
	 * Set to the holder built by the most recent creatViewHolder call; each call overwrites it.
	 */
	private static BBPoiListViewHolder viewHolder;
	/**
	 * Builder reused for distance text; it is cleared with setLength(0) rather than reallocated.
	 */
	private static StringBuilder sb;
	private static Typeface antsanor;
	private static final String LOG_TAG = PoiListUtils.class.toString();
	private static final String LOG_DB_ERROR = "DB Error";

	private static final String SPACE_PIPE_SPACE = " | ";
	private static final String JPG = ".jpg";
	private static final String PRICEPREFIX = "\u20ac ";
	private static final double _1000D = 1000d;
	private static final double _100000D = 100000d;

	public static final int SORT_DISTANCE = 1;
	public static final int SORT_STARS = 2;
	public static final int SORT_PRIJS = 3;

	/**
	 * Current sort mode, one of SORT_DISTANCE, SORT_STARS or SORT_PRIJS; it starts as
	 * SORT_DISTANCE.
	 */
	public static int sort = SORT_DISTANCE;

	/** Drawable for no photo */
	private static Drawable geenFotoListDrawable;

	/** List of POI ids that have been checked by CKE */
	private static ArrayList<Integer> ckeIds;

	/**
	 * Fill up the fields of the given POI to the view for a list view item.
	 * 
	 */
	public static final void builtPoiListItem(final Activity activity, Poi poi, View view, BBPoiListViewHolder viewHolder,
			final MpwEventListener deleteClickListener) {

		/** Handle thumbnail image */
		File tmbFile = new File(Utils.getThumbImagesDir(activity), poi.id + JPG);
		// The thumbnail is looked up as <poi id>.jpg in the thumb images directory, so POI 42 uses
		// 42.jpg.
		if (tmbFile.exists()) {
			viewHolder.imageView.setImageBitmap(Utils.decodeFile(tmbFile, 100));
		} else {
			/**
			 * Show default image if no thumbnail file exists
			 */
			if (geenFotoListDrawable == null) {
				// The placeholder is loaded from the first activity's resources, then shared by
				// all rows.
				geenFotoListDrawable = activity.getResources().getDrawable(R.drawable.list_no_image);
			}
			viewHolder.imageView.setImageDrawable(geenFotoListDrawable);
		}

		/** Handle promotion corner */
		if (PromotionsList.isPromotion(activity, poi.id)) {
			// Both branches set the visibility, so a row view filled earlier for a promoted POI
			// does not keep its corner.
			viewHolder.promotionCorner.setVisibility(View.VISIBLE);
		} else {
			viewHolder.promotionCorner.setVisibility(View.GONE);
		}

		/** Handle price, 999999 means no price known */
		if (poi.priceEuro != 999999.0) {
			viewHolder.pricetext.setVisibility(View.VISIBLE);
			// Two decimals follow the euro sign, so 12.5 becomes € 12.50; the decimal mark follows
			// the default locale used by String.format.
			viewHolder.pricetext.setText(PRICEPREFIX + String.format("%.2f", poi.priceEuro));
		} else {
			// INVISIBLE rather than GONE keeps the price view's space in the layout.
			viewHolder.pricetext.setVisibility(View.INVISIBLE);
		}

		/** Handle name */
		viewHolder.toptext.setText(poi.name);

		/** Handle country,region,city */
		if (viewHolder.citytext != null) {
			viewHolder.citytext.setText(poi.countryCode + SPACE_PIPE_SPACE + poi.region + SPACE_PIPE_SPACE + poi.city);
		}

		/** Handle distance */
		if (poi.distanceFromCurrentPosition != Integer.MAX_VALUE) {
			// Integer.MAX_VALUE marks an unknown distance, which leaves distanceString empty.
			if (sb == null) {
				sb = new StringBuilder();
			} else {
				sb.setLength(0);
			}
			// Below 1000 the value is printed unchanged with an m unit, inside parentheses.
			if (poi.distanceFromCurrentPosition < _1000D) {
				poi.distanceString = sb.append("(").append(String.valueOf(poi.distanceFromCurrentPosition)).append(" m").append(")")
						.toString();
			} else if (poi.distanceFromCurrentPosition < _100000D) {
				// From 1000 up to 100000 the value is cut to one decimal of a kilometre with a
				// comma: 12345 / 100.0 = 123.45, cast to 123, / 10 = 12.3, shown as (12,3 km).
				poi.distanceString = sb.append("(")
						.append(String.valueOf((int) (poi.distanceFromCurrentPosition / 100.0) / 10d).replace(".", ",")).append(" km")
						.append(")").toString();
			} else {
				// From 100000 up the kilometres are rounded to whole numbers: 250400 / 1000 =
				// 250.4 gives (250 km).
				poi.distanceString = sb.append("(").append(Math.round(poi.distanceFromCurrentPosition / _1000D)).append(" km")
						.append(")").toString();
			}
		} else {
			poi.distanceString = "";
		}
		if (viewHolder.distancetext != null) {
			// distanceString is stored on the poi even when there is no distance view to show it.
			viewHolder.distancetext.setText(poi.distanceString);
		}

		/** Handle 'description' */
		viewHolder.description.setText(poi.descriptionList);

		/*
		 * Set the delete button and its click handler
		 */
		if (viewHolder.deleteButton != null) {
			// A null listener hides the button. Otherwise a new click handler, which forwards the
			// clicked view, replaces any handler left from an earlier fill.
			if (deleteClickListener != null) {
				viewHolder.deleteButton.setVisibility(View.VISIBLE);
				viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteClickListener.onEvent(v);
					}
				});
			} else {
				viewHolder.deleteButton.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * @return view holder for the given row view
	 */
	public static final BBPoiListViewHolder creatViewHolder(View v) {
		/** Initialize typeface */
		if (antsanor == null) {
			antsanor = Typeface.createFromAsset(v.getContext().getAssets(), "fonts/antsanor.ttf");
		}

		viewHolder = new BBPoiListViewHolder();
		viewHolder.fillerText = (TextView) v.findViewById(R.id.fillerText);
		viewHolder.imageView = (ImageView) v.findViewById(R.id.listingRowImage);
		viewHolder.promotionCorner = (ImageView) v.findViewById(R.id.promotion_corner);
		viewHolder.rowLayout = (LinearLayout) v.findViewById(R.id.row_layout);
		viewHolder.toptext = (TextView) v.findViewById(R.id.toptext);
		viewHolder.toptext.setTypeface(antsanor);
		viewHolder.pricetext = (TextView) v.findViewById(R.id.pricetext);
		viewHolder.pricetext.setTypeface(antsanor);
		viewHolder.citytext = (TextView) v.findViewById(R.id.citytext);
		viewHolder.citytext.setTypeface(antsanor);
		viewHolder.distancetext = (TextView) v.findViewById(R.id.distancetext);
		viewHolder.distancetext.setTypeface(antsanor);
		viewHolder.description = (TextView) v.findViewById(R.id.description);
		viewHolder.description.setTypeface(antsanor);
		viewHolder.deleteButton = (ImageView) v.findViewById(R.id.deleteButton);
		return viewHolder;
	}

	/**
	 * @return List with POI ids that have been checked by CKE
	 * 
	 */
	public static final ArrayList<Integer> getPoiCKEList(Context context) {
		// The cache is returned only when it is non-empty, so an empty result is read from the
		// database again on the next call.
		if (ckeIds != null && ckeIds.size() > 0) {
			return ckeIds;
		} else {
			ckeIds = new ArrayList<Integer>();
			Cursor c = null;
			SQLiteDatabase poiDb = ContentDatabaseHelper.getInstance(context);
			// The read holds the database object's monitor, so it runs one at a time with other
			// code that synchronizes on the same instance.
			synchronized (poiDb) {
				try {
					String query = "SELECT poiID FROM POIValues WHERE POIValues.varID=402;";
					c = poiDb.rawQuery(query, null);
					if (MpwDBUtils.doesCursorHaveResults(c)) {
						// The do/while reads the current row before moving on, so it relies on the
						// check leaving the cursor on the first row.
						do {
							ckeIds.add(c.getInt(0));
						} while (c.moveToNext());
					}
				} catch (SQLException e) {
					// After a database error the ids added before the failure stay in the list,
					// and that list is still returned.
					Log.e(LOG_DB_ERROR, e.toString());
					e.printStackTrace();
				} finally {
					if (c != null && !c.isClosed()) {
						c.close();
					}
				}
				// The shared static list itself is returned, so any change a caller makes to it
				// also shows in later calls.
				return ckeIds;
			}
		}
	}

}
