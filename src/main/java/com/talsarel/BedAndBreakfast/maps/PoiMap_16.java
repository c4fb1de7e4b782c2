/*
 * Builds an SQL query for the points of interest shown on a map, runs it on the given database and
 * turns each row into a Poi. The query comes either from the caller or from AnwbList's static
 * filter flags plus DBM's filter clause. The last query text and its result list are kept in two
 * static fields, so a repeat call with the same text reuses the earlier list. Around a real query,
 * the map's progress indicator is shown and then hidden again on the Activity's UI thread.
 */
package com.talsarel.BedAndBreakfast.maps;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.util.Log;

import com.talsarel.BedAndBreakfast.db.DBM;
import com.talsarel.BedAndBreakfast.db.model.MpwQuery;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.ui.AnwbList;
import com.talsarel.framework.mpwmaps.ui.MpwMap;
import com.talsarel.framework.utils.MpwDBUtils;

import java.util.ArrayList;

public class PoiMap_16 {

	private static final String LOG_TAG = PoiMap_16.class.toString();
	private static final String LOG_DB_ERROR = "DATABASE";

	/**
	 * Result of the last completed query, handed out as the same instance to every caller while
	 * the query text stays unchanged.
	 */
	public static ArrayList<Poi> getPoiOverlaysForProjectionPoiList;
	/**
	 * Query text behind the cached list, compared by content before the database is queried.
	 */
	public static StringBuilder previousQueryStringGetOverlaysForProject;

	/**
	 * Passes every argument on unchanged, so it returns null too when the query is cancelled.
	 */
	public static final ArrayList< Poi> getDataForProjection(
			final MpwMap map,
			final Context context,
			final SQLiteDatabase database, 
			final double neLatitude, 
			final double neLongitude,
			final double swLatitude, 
			final double swLongitude,
			final CancellationSignal cancellationSignal,
			final StringBuilder queryStringExt,
			final boolean showPromotionsOnly) {

		return getPoiOverlaysForProjection(map, context, database, neLatitude, neLongitude, swLatitude, swLongitude, cancellationSignal, queryStringExt, showPromotionsOnly);
	}

	//Escapes single quotes so the value can be used inside an SQL string literal
	private static String escapeSqlLiteral(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	//Posts hideProgress for the map on the UI thread
	private static void postHideProgress(final Context context, final MpwMap map) {
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {
				if ( map != null ) {
					map.hideProgress();
				}
			}
		});
	}

	//cancellationSignal works from API 16 and above. 
	public static final ArrayList< Poi> getPoiOverlaysForProjection(
			final MpwMap map,
			final Context context,
			final SQLiteDatabase database, 
			final double neLatitude, 
			final double neLongitude,
			final double swLatitude, 
			final double swLongitude,
			final CancellationSignal cancellationSignal,
			final StringBuilder queryStringExt,
			final boolean showPromotionsOnly) {

		boolean withFilters = false;
		boolean openCursor = false;
		boolean progressShown = false;
		Cursor cursor = null;
		Log.e(LOG_TAG, "#### START getPoiOverlaysForProjection: queryStringExt: " + queryStringExt);

		// Locking on the database object makes callers that share it run one at a time, which also
		// keeps the two static cache fields in step for them.
		synchronized (database) {

			try {
				Log.e(LOG_TAG, "getPoiOverlaysForProjection: queryStringExt: " + queryStringExt);
				StringBuilder queryString;
				// With no caller query, the WHERE clause comes from AnwbList's flags; only the
				// first true flag, checked in the order location, region, city, camping, adds a
				// clause.
				if ( queryStringExt == null ) {
					queryString = new StringBuilder(Poi.QUERY_BASIC_LIST_SELECT);
					//Filters in where clause
					if ( AnwbList.inAroundLocation  && AnwbList.boundsForResultsAroundLocation != null) {
						//Region filter
						DBM.addRegionToQueryBuilder(queryString, neLatitude, neLongitude, swLatitude, swLongitude, false);
						withFilters = true;
					}
					else if ( AnwbList.inRegion  && AnwbList.inRegionString != null) {
						if ( !withFilters ) {
							queryString.append(" WHERE POIs.normalizedRegion LIKE '%").append(escapeSqlLiteral(AnwbList.inRegionString)).append("%' AND POIs.countryCode LIKE '%").append(escapeSqlLiteral(AnwbList.inRegionCountryCode)).append("%' ");
						}
						else {
							queryString.append(" AND POIs.normalizedRegion LIKE '%").append(escapeSqlLiteral(AnwbList.inRegionString)).append("%' AND POIs.countryCode LIKE '%").append(escapeSqlLiteral(AnwbList.inRegionCountryCode)).append("%' ");	
						}
						withFilters = true;
					}
					else if ( AnwbList.inCity  && AnwbList.inCityString != null) {
						//City filter
						if ( !withFilters ) {
							queryString.append(" WHERE POIs.normalizedDestSearchString LIKE '%").append(escapeSqlLiteral(AnwbList.inCityString)).append("%' AND POIs.countryCode LIKE '%").append(escapeSqlLiteral(AnwbList.inCityCountryCode)).append("%' ");
						}
						else {
							queryString.append(" AND POIs.normalizedDestSearchString LIKE '%").append(escapeSqlLiteral(AnwbList.inCityString)).append("%' AND POIs.countryCode LIKE '%").append(escapeSqlLiteral(AnwbList.inCityCountryCode)).append("%' ");
						}
						withFilters = true;
					}
					else if ( AnwbList.inCamping && AnwbList.inCampingLocation != null) {
						if ( !withFilters ) {
							queryString.append(" WHERE POIs.ID = ").append(AnwbList.inCampingId).append(" ");
						}
						else {
							queryString.append(" AND POIs.ID = ").append(AnwbList.inCampingId).append(" ");	
						}
						withFilters = true;
					}
					//Set filters
					MpwQuery queryResult = DBM.addFilterQuery(context, withFilters, showPromotionsOnly);
					// withFilters tells DBM whether a WHERE clause already exists; ordering by
					// poispread fixes the row order of the result list.
					queryString.append(queryResult.query.toString()).append(" ORDER BY POIs.poispread");
				}
				else {
					// A caller-built query is used as is, and on success that same builder object
					// becomes the cached query text.
					queryString = queryStringExt;
				}

				//We only need to get the data from the database, when the querystring is fundamentally changed. If it is just a map move then we can
				//reuse the og data
				if ( previousQueryStringGetOverlaysForProject != null && getPoiOverlaysForProjectionPoiList != null && getPoiOverlaysForProjectionPoiList.size() > 0 && queryString.toString().equals(previousQueryStringGetOverlaysForProject.toString())) {
					// Cache hit: for example, a map pan with only the city filter set produces the
					// same text, because the bounds are not part of that query, so the earlier
					// list is returned. An empty earlier result never counts as a hit.
					return getPoiOverlaysForProjectionPoiList;
				}
				else {
					//Return a list of map items in the current bounds
					getPoiOverlaysForProjectionPoiList = new ArrayList<Poi>();
					((Activity)context).runOnUiThread(new Runnable() {
						public void run() {
							if ( map != null ) {
								map.showProgress();
							}
						}
					});
					progressShown = true;
					
					// The rawQuery overload that takes a CancellationSignal needs API 16; older
					// devices run the query without cancel support.
					if (Build.VERSION.SDK_INT >= 16) {
						try {
							cursor = database.rawQuery(queryString.toString(), null, cancellationSignal);
							openCursor = true;
						}
						catch (OperationCanceledException e) {
							//When an Operation is canceled, the body of the try statement aborts abruptly, and the finally block is executed
							if ( openCursor && !cursor.isClosed()) {
								cursor.close();
							}
							postHideProgress(context, map);
							// null tells the caller the query was cancelled, unlike an empty list,
							// which means no rows matched.
							return null;
						}
					}
					else {
						cursor = database.rawQuery(queryString.toString(), null);
						openCursor = true;
					}
					// Make an item for each row, and add it to the list.
					if (MpwDBUtils.doesCursorHaveResults(cursor)) {
						do {
							getPoiOverlaysForProjectionPoiList.add(Poi.fromCursor(cursor));
						}  while (cursor.moveToNext());
					}
					// Stored only after all rows are read, so a failed or cancelled query never
					// becomes the cache key.
					previousQueryStringGetOverlaysForProject = queryString;
					postHideProgress(context, map);
				}
			}
			catch ( SQLException error ) {
				Log.e(LOG_DB_ERROR, error.toString() );
				if ( progressShown ) {
					postHideProgress(context, map);
				}
			}
			finally {
				//Close the cursor
				if ( openCursor && cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		Log.e(LOG_TAG, "#### DONE getPoiOverlaysForProjection: queryStringExt: " + queryStringExt);
		// After an SQLException, this is the list as far as it was filled, which may be empty.
		return getPoiOverlaysForProjectionPoiList;
	}

}
