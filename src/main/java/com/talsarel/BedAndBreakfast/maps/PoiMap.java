/*
 * Loads the POIs to show on the map. getPoiOverlaysForProjection either takes a caller-supplied
 * SQL builder or builds a SELECT on POIs. That SELECT is narrowed by the first active AnwbList
 * mode (bounds, region, city or one camping), then by the DBM filter, and is ordered by poispread.
 * The rows and the query text are kept in two public static fields. A later call with equal text
 * gets the stored list back when it is non-empty. The work holds a lock on the database object,
 * and map progress is shown and hidden on the UI thread.
 */
package com.talsarel.BedAndBreakfast.maps;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talsarel.BedAndBreakfast.db.DBM;
import com.talsarel.BedAndBreakfast.db.model.MpwQuery;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.ui.AnwbList;
import com.talsarel.framework.mpwmaps.ui.MpwMap;
import com.talsarel.framework.utils.MpwDBUtils;

import java.util.ArrayList;

public class PoiMap {
	private static final String LOG_TAG = PoiMap.class.toString();
	private static final String LOG_DB_ERROR = "DATABASE";

	/**
	 * Previous query used in function {@link #getPoiOverlaysForProjection}
	 */
	public static StringBuilder previousQueryStringGetOverlaysForProject;

	/**
	 * List of currently loaded overlays near project
	 */
	public static ArrayList<Poi> getPoiOverlaysForProjectionPoiList;

	/**
	 * Load the Pois for the bounds
	 */
	public static final ArrayList<Poi> getDataForProjection(MpwMap mapMpw, Context context, SQLiteDatabase db, double northeastLatitude,
			double northeastLongitude, double southwestLatitude, double southwestLongitude, StringBuilder queryString,
			boolean useFilteredPoiSet) {
		// Passes every argument on unchanged, so it has the same caching and locking behaviour.
		return getPoiOverlaysForProjection(mapMpw, context, db, northeastLatitude, northeastLongitude, southwestLatitude,
				southwestLongitude, queryString, useFilteredPoiSet);
	}

	/**
	 * Load the Pois for the bounds
	 */
	public static final ArrayList<Poi> getPoiOverlaysForProjection(final MpwMap mapMpw, Context context, SQLiteDatabase db,
			double northeastLatitude, double northeastLongitude, double southwestLatitude, double southwestLongitude,
			StringBuilder queryStringExt, boolean useFilteredPoiSet) {

		Log.e(LOG_TAG, "#### START getPoiOverlaysForProjection: queryStringExt: " + queryStringExt);

		/** Main query */
		StringBuilder queryString;

		/**
		 * Use or re-use the current list
		 */
		synchronized (db) {
			// whereClauseUsed records whether a WHERE has been written, so that later conditions
			// are joined with AND.
			Cursor c = null;
			boolean whereClauseUsed = false;
			try {
				Log.e(LOG_TAG, "getPoiOverlaysForProjection: queryStringExt: " + queryStringExt);
				// A supplied builder is used as the whole query; no location condition, filter or
				// ordering is added to it.
				if (queryStringExt != null) {
					queryString = queryStringExt;
				} else {
					queryString = new StringBuilder(
							"SELECT ID,prefix,name,description,photoUrl,maxPhotos,videoUrl,lat,lon,poispread,address,city,region,normalizedRegion,normalizedSearchString,normalizedDestSearchString,country,countryCode,priceInEuro,valuta FROM POIs ");

					/***********************************************************************************************************************
					 * Restrict to location, region, city or camping
					 **********************************************************************************************************************/
					if (AnwbList.inAroundLocation && AnwbList.boundsForResultsAroundLocation != null) {
						// This mode narrows to the bounds passed as arguments;
						// boundsForResultsAroundLocation is only checked for null here.
						DBM.addRegionToQueryBuilder(queryString, northeastLatitude, northeastLongitude, southwestLatitude,
								southwestLongitude, false);
						whereClauseUsed = true;
					} else if (AnwbList.inRegion && AnwbList.inRegionString != null) {
						if (!whereClauseUsed) {
							// Single quotes in the region are doubled so they stay inside the SQL
							// literal (l'Isle becomes l''Isle). Region and country code are both
							// matched as substrings with LIKE.
							queryString.append(" WHERE POIs.normalizedRegion LIKE '%")
									.append(String.valueOf(AnwbList.inRegionString).replace("'", "''"))
									.append("%' AND POIs.countryCode LIKE '%").append(AnwbList.inRegionCountryCode).append("%' ");
						} else {
							queryString.append(" AND POIs.normalizedRegion LIKE '%")
									.append(String.valueOf(AnwbList.inRegionString).replace("'", "''"))
									.append("%' AND POIs.countryCode LIKE '%").append(AnwbList.inRegionCountryCode).append("%' ");
						}
						whereClauseUsed = true;
					} else if (AnwbList.inCity && AnwbList.inCityString != null) {
						if (!whereClauseUsed) {
							// City mode matches normalizedDestSearchString in place of
							// normalizedRegion, with the same quoting and country code match.
							queryString.append(" WHERE POIs.normalizedDestSearchString LIKE '%")
									.append(String.valueOf(AnwbList.inCityString).replace("'", "''"))
									.append("%' AND POIs.countryCode LIKE '%").append(AnwbList.inCityCountryCode).append("%' ");
						} else {
							queryString.append(" AND POIs.normalizedDestSearchString LIKE '%")
									.append(String.valueOf(AnwbList.inCityString).replace("'", "''"))
									.append("%' AND POIs.countryCode LIKE '%").append(AnwbList.inCityCountryCode).append("%' ");
						}
						whereClauseUsed = true;
					} else if (AnwbList.inCamping && AnwbList.inCampingLocation != null) {
						if (!whereClauseUsed) {
							// Camping mode selects a single row by ID; the condition tests
							// inCampingLocation, but the value written is inCampingId.
							queryString.append(" WHERE POIs.ID = ").append(AnwbList.inCampingId).append(" ");
						} else {
							queryString.append(" AND POIs.ID = ").append(AnwbList.inCampingId).append(" ");
						}
						whereClauseUsed = true;
					}

					/** Add filter query */
					MpwQuery filterQueryObject = DBM.addFilterQuery(context, whereClauseUsed, useFilteredPoiSet);
					// The text returned by DBM.addFilterQuery, which is given whereClauseUsed and
					// useFilteredPoiSet, goes before ORDER BY POIs.poispread.
					queryString.append(filterQueryObject.query.toString()).append(" ORDER BY POIs.poispread");
				}

				/**
				 * Re-use previous list?
				 */
				if (previousQueryStringGetOverlaysForProject != null && getPoiOverlaysForProjectionPoiList != null
						&& getPoiOverlaysForProjectionPoiList.size() > 0
						&& queryString.toString().equals(previousQueryStringGetOverlaysForProject.toString())) {
					// Reuse needs equal query text and a non-empty stored list, so a query that
					// found no rows runs again on every call.
					return getPoiOverlaysForProjectionPoiList;
				}
				// The static list is replaced before querying, so after a failed query the result
				// is empty or only partly filled.
				getPoiOverlaysForProjectionPoiList = new ArrayList<Poi>();
				ArrayList<Poi> newList = getPoiOverlaysForProjectionPoiList;

				/** Show loading progress */
				((Activity) context).runOnUiThread(new Runnable() {
					// The cast requires context to be an Activity, and runOnUiThread puts the
					// progress change on the UI thread; a null map skips it.
					public void run() {
						if (mapMpw != null) {
							mapMpw.showProgress();
						}
					}
				});

				/**
				 * Query the database
				 */
				c = db.rawQuery(queryString.toString(), null);

				/**
				 * Add the results to the pois list
				 */
				if (MpwDBUtils.doesCursorHaveResults(c)) {
					do {
						// Each row becomes a Poi through Poi.fromCursor; the do/while relies on
						// the check leaving the cursor on its first row.
						Poi poi = Poi.fromCursor(c);
						newList.add(poi);
					} while (c.moveToNext());
				}

				/** Remember the query for re-use */
				previousQueryStringGetOverlaysForProject = queryString;

				/** Hide loading progress */
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (mapMpw != null) {
							mapMpw.hideProgress();
						}
					}
				});
			} catch (SQLException e) {
				// After a database error the stored query text is left unchanged, and the progress
				// indicator is still hidden so it does not stay on screen.
				Log.e(LOG_DB_ERROR, e.toString());
				/** Hide loading progress */
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (mapMpw != null) {
							mapMpw.hideProgress();
						}
					}
				});
			} finally {
				/** Close the cursor so it is ready for next query */
				if (c != null && !c.isClosed()) {
					// The finally block also runs on the early cached return, where c is still
					// null.
					c.close();
				}
			}
		}
		Log.e(LOG_TAG, "#### DONE getPoiOverlaysForProjection: queryStringExt: " + queryStringExt);
		// The static field itself is returned, so callers share this list with every later call
		// that reuses it.
		return getPoiOverlaysForProjectionPoiList;
	}

}
