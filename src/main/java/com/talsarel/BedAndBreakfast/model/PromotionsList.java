package com.talsarel.BedAndBreakfast.model;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.talsarel.BedAndBreakfast.db.ContentDatabaseHelper;
import com.talsarel.BedAndBreakfast.db.SettingsDatabaseHelper;
import com.talsarel.BedAndBreakfast.model.promotions.Promotion;
import com.talsarel.BedAndBreakfast.service.AnwbService;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.framework.misc.MpwEventListener;
import com.talsarel.framework.utils.MpwDBUtils;
import com.talsarel.framework.utils.MpwServerUtils;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/**
 * The main ArrayList for Promotions, which contains all the Promotion objects.<br>These objects are
 * returned by the AnwbService
 */
public class PromotionsList extends ArrayList<Promotion> {
	
	/** the serial version uid of this object (for serialisation) */
	private static final long serialVersionUID = -772543225749551448L;
	/** the log tag identifying this class */
	private static final String LOG_TAG = PromotionsList.class.toString();
	/** the name of the table holding the promtions */
	private static final String TABLE_NAME = "Promotions";
	
	/** a reference for the singleton PromotionsList object */
	private static PromotionsList mPromotionsListSingleton = null;
	/** a quick list containing only the ids of the promotions */
	public static Set<Integer> promotionIdList;
	/** the promotions VALUES_TABLE name for the content database to make poi's promotions*/
	private static final String VALUES_TABLE_NAME = "POIValues";
	
	/**
	 * Retrieves an instance of the Promotions list
	 * @param context The android context needed
	 * @param eventListener The callback
	 */
	public static void getInstance(Context context, MpwEventListener eventListener) {
		// get the promotions
		getPromotions(context, eventListener);
	}
		
	/**
	 * Get the promotions items
	 * @param context The android context used to retrieve the promotions
	 * @param eventListener The listener that is called when results are received
	 */
	private static void getPromotions(Context context, MpwEventListener eventListener) {
		// if singleton object is not initialized
		if (mPromotionsListSingleton == null) {
			// refresh list
			refreshList(context, eventListener);
		} else {
		// else singleton has been initialized
			// simply push this already retrieved list through the eventlistener
			eventListener.onEvent(mPromotionsListSingleton);
		}
	}
	
	/**
	 * Retrieve the list from the database
	 * @param context The android context to retrieve the list from
	 * @return The list from the database
	 */
	public static PromotionsList getPromotionsFromDb(Context context) {
		// try to get the promotions from db
		mPromotionsListSingleton = fromDatabase(SettingsDatabaseHelper
				.getInstance(context));
		
		// get the promotionIdList
		promotionIdList = getPromotionIdList(mPromotionsListSingleton);
		
		// finally return the list
		return mPromotionsListSingleton;
	}

	/**
	 * Fills the promotions list with information gotten from the server,
	 * or from the database when the server can't be reached.
	 * @param context The context for where the call is made (in our case the promotions activity)
	 * @param eventListener The listener for when the list has been refreshed, this will get null
	 */
	public static void refreshList(final Context context, final MpwEventListener eventListener) {

		// Check connection
		if (MpwServerUtils.isInternetConnected(context)) { // get the promotions from the server
			// Exceptions from the server call or from either database write are only printed. The
			// listener below still fires, and mPromotionsListSingleton keeps whatever was last
			// assigned to it.
			try {
				// try to get the promotion items from the server
				mPromotionsListSingleton = AnwbService
						.getPromotionItems(context);

				// if there are promotion items retrieved from the server
				if (mPromotionsListSingleton != null) {
					// save these items to the database also
					// for later use
					final SQLiteDatabase settingsDb = SettingsDatabaseHelper
							.getInstance(context);
					// toDatabase walks the static singleton rather than its receiver, so the
					// singleton must be assigned before this call. It also refills
					// promotionIdList.
					mPromotionsListSingleton.toDatabase(settingsDb);

                    // get the contentdb
                    final SQLiteDatabase contentDb = ContentDatabaseHelper.getInstance(context);
                    // remove the previously stored promotion poi values
                    removeFromContentDatabase(contentDb);
                    // assign promotions to poi values
                    mPromotionsListSingleton.toDatabasePoiValues(contentDb);

					// get the promotions id list
					promotionIdList = getPromotionIdList(mPromotionsListSingleton);
				} else {
				// else the retrieval from anwb failed for some reason
					// get the last saved promotions from the db
					mPromotionsListSingleton = fromDatabase(SettingsDatabaseHelper
							.getInstance(context));
					// get the promotions id list
					promotionIdList = getPromotionIdList(mPromotionsListSingleton);
				}
			} catch (Exception e) {
				// Nothing is rethrown. Callers learn of completion only through onEvent(null)
				// below and must read the static fields for the data.
				e.printStackTrace();
			}
		// else there is no internet connection present
		} else {
			// get the last saved promtions items from the db
			mPromotionsListSingleton = fromDatabase(SettingsDatabaseHelper
					.getInstance(context));

			// get the promotions id list
			promotionIdList = getPromotionIdList(mPromotionsListSingleton);
		}

		// a new single promotion item list is retrieved 
		// we can call the listener eventlistener response
		eventListener.onEvent(null);
	}
	
	/**
	 * Synchronous lookup of poiId in promotionIdList, which holds BedrijfsObjectId values. When
	 * the set is null it is first filled from the settings database. Integer == int unboxes, so
	 * values are compared, not references.
	 */
	public static boolean isPromotion(final Context context, int poiId) {
		
		// check if promotionIdList initialised
		if(promotionIdList == null) // if not, init
			getPromotionIdList(context);
		// else, if list not empty
		if(promotionIdList.size() > 0) {
			// iterate through set 
			for(Integer promId : promotionIdList) {
				// if not null
				if(promId != null) {
					// if equal to poiId
					if(promId == poiId) {
						// return true
						return true;
					}
				} // end if
			} // end for loop
		} // end if
		
		// return false at the end of method
		return false;		
	}

	/**
	 * Retrieve the whole promotions list from the database
	 * This will return a TreeSet with the promotions id's (those who have promotions)
	 * @param context The android context to retrieve the promotionslist with
	 * @return - A Treeset with promotions id's, in ascending order.
	 */
	private static Set<Integer> getPromotionIdList(Context context) {
		// get the promotions list
		PromotionsList list = fromDatabase(SettingsDatabaseHelper
				.getInstance(context));
		
		// get the promotionlist and return it. 
		return getPromotionIdList(list);
	}
	
	/**
	 * Returns a list containing all/the id's that have promotions.
	 * @param - promotionList: A promotionlist to generate the list of id's from.
	 * @return - A Treeset with promotions id's, in ascending order.
	 */
	private static Set<Integer> getPromotionIdList(PromotionsList promotionList) {

		// init the list
		if (promotionIdList == null) { // if list was null, init also
			// A TreeSet keeps ids unique and ascending, so two promotions for one poi yield a
			// single id.
			promotionIdList = new TreeSet<Integer>();
		} else { // if not null, then clear it
			// Clearing keeps the same set object, so a reference to promotionIdList held elsewhere
			// sees the rebuilt contents.
			promotionIdList.clear();
		}

		// nothing to add when the list could not be read
		if (promotionList == null)
			return promotionIdList;

		// iterate over promotions list
		for (Promotion promotion : promotionList) {
			// if an item is not null
			if (promotion != null) {
				// get the id
				int BedrijfObjectId = promotion.BedrijfsObjectId;

				// add to idList
				promotionIdList.add(BedrijfObjectId);
			}
		}

		// return idList
		return promotionIdList;
	}
	
	/**
	 * This method calles the isPromotion(int) method, on the UI thread when the list isn't there yet
	 * @param context
	 * @param poiId
	 * @param onResultCallback
	 */
    public static void isPromotion(final Activity context, final int poiId, final MpwEventListener onResultCallback) {
        // if the promotionidslist has already been retrieved
		if (promotionIdList != null && promotionIdList.size() > 0) {
			// look for the poiId in the set
			for (Integer promId : promotionIdList) {
				// promId unboxes against the int, so values are compared. The callback is called
				// only on a match, never with false from this branch.
				if (promId == poiId && onResultCallback != null) {
					onResultCallback.onEvent(true);
					return;
				}
			}
		} else { // if not retrieved yet, still null or empty
			// init new set
			promotionIdList = new TreeSet<Integer>();

			// keep the loaded promotions to refill the new list from
			final PromotionsList loaded = mPromotionsListSingleton;
			// init new list
			mPromotionsListSingleton = new PromotionsList();
			// iterate through the values and put them in the set
			boolean trueResultInsert = false;
			if (loaded != null) for(Promotion promotion : loaded) {
				// if promotion not null
				if(promotion != null) {
					// add id to list
					promotionIdList.add(promotion.BedrijfsObjectId);
					// add to array list
					mPromotionsListSingleton.add(promotion);

					if(promotion != null  && promotion.BedrijfsObjectId == poiId) {
						trueResultInsert = true;
					}
				}
			} // end for loop

			if(trueResultInsert) {
				if(onResultCallback != null) 
					onResultCallback.onEvent(true);
				return;
			}
		}
        
        // A null list defers the lookup: a background thread posts it to the UI thread, so the
        // callback runs there later. Otherwise the lookup runs at once on the caller's thread.
        if(mPromotionsListSingleton == null) {
        	new Thread(new Runnable() {
				@Override
				public void run() {
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Runs on the UI thread, using the captured final poiId and
							// onResultCallback.
							isPromotion(poiId, onResultCallback);
						}
					});
				}
			}).start();
        } else {
        	isPromotion(poiId, onResultCallback);
        }
    }
	
	/**
	 * Checks whether a poi has a promotion or not.
	 * @param id - the id of the poi to check for promotions.
	 * @param onResultCallback - the event that will be fired with whether the poi has a promotion or not.
	 */
	private static void isPromotion(final int id, final MpwEventListener onResultCallback) {
		// if singleton has not yet been initialized
		if ((mPromotionsListSingleton == null || mPromotionsListSingleton.size() == 0) && onResultCallback != null) {
			// A missing or empty list is reported as false.
			onResultCallback.onEvent(false);
			return;
		}

		// Created here so the loop below can add ids to it.
		if (promotionIdList == null) {
			// init new set
			promotionIdList = new TreeSet<Integer>();
		} else if (promotionIdList.contains(id) && onResultCallback != null) { // if list contains the poiId
			// call callback method
			onResultCallback.onEvent(true);
			return;
		}
		
        // if promotionsList is not null
        boolean trueResult = false;
        if (mPromotionsListSingleton != null && mPromotionsListSingleton.size() > 0) {
            for (Promotion p : mPromotionsListSingleton) {
                if(p != null) {
                    // Without braces only the trueResult assignment depends on the match. Every
                    // non-null promotion's id is added to the set, so the scan also refills it.
                    if (p.BedrijfsObjectId == id)
                        trueResult = true;
                    promotionIdList.add(p.BedrijfsObjectId);
                }

            }
        }
        // This result comes from the list scan alone, not from the set check above.
        if (onResultCallback != null)
            onResultCallback.onEvent(trueResult);
	}
	
	
	/**
	 * Gets the PromotionItems for a certain bedrijdsobject id
	 * @param - context: the context to run the methods on, in this case the main UI thread, 
	 * where for instance some DB actions need to be performed
	 * @param - id: the POI id for which the items need to be returned
	 * @param - onResult: the result from the request, returning an array list <br> of PromotionItems (or null)    
	 */
	public static void getPromotionsForId(final Activity context, final int id, final MpwEventListener onResult) {
		// if singleton has not yet been initialized
		if (mPromotionsListSingleton == null ) {
			// The overload delivers its result to onResult.
			getPromotionsForId(id, onResult);
		} else { // singleton not null
			getPromotionsForId(id, onResult);
		}	
	}
	
	/**
	 * Gets the PromotionItems for a certain bedrijdsobject id
	 * @param - id
	 * @param - onResult: the result from the request, returning an array list of PromotionItems (or null)
	 */
	private static void getPromotionsForId(int id, MpwEventListener onResult) {
		// if singleton has not yet been initialized, 
		// or size is zero
		if ((mPromotionsListSingleton == null || mPromotionsListSingleton.size() == 0) && onResult != null) {
			// A missing or empty list is reported as null.
			onResult.onEvent(null);
		}
		// nothing to look through
		if (mPromotionsListSingleton == null || mPromotionsListSingleton.size() == 0)
			return;
		
		// init list of promotions
		ArrayList<Promotion> promotionListForId = new ArrayList<Promotion>();
		// init list for storing the promotion ids.
		ArrayList<Integer> promotionIds = new ArrayList<Integer>();
		
		// loop over promotions
		for(Promotion p : mPromotionsListSingleton) {
			// Duplicates by promotion Id are dropped, keeping the first occurrence and the list
			// order. Example: Ids 5, 7, 5 for this poi give two entries, 5 then 7.
			if(p != null) {
				// if the id matches
				if(p.BedrijfsObjectId == id) {
				// check that it isn't doubled up in the array list
					// if not already in list
					if(!promotionIds.contains(p.Id)) {
						// add the promotion
						promotionListForId.add(p);	
						// add to id list
						promotionIds.add(p.Id);
					}
				}
			}
		}
		
		// The delivered list is never null here; no match gives an empty list.
		if(onResult != null) 
			onResult.onEvent(promotionListForId);
	}
		
	/**
	 * This method returns the poi ids that have a promotion attached to them
	 * @param database
	 * @return - the ids of the pois with a promotion, or null when an error occurs
	 */
	public ArrayList<Integer> fromDatabasePoiValues(SQLiteDatabase database) {
		// return list
		ArrayList<Integer> arrayList = new ArrayList<Integer>();
		// exec try
		try {
			// select query
			final Cursor cursor = database.rawQuery("SELECT poiID FROM POIValues WHERE varID=90102", null);

			// One row per stored poi id with varID 90102, so a poi stored twice appears twice. Any
			// query error returns null instead of a partial list.
			while (cursor.moveToNext()) {
				arrayList.add(cursor.getInt(0));
			}
			// close the cursor
			cursor.close();
		} catch (Exception e) {
			// if error, then return null
			arrayList = null;
		}

		// return the list
		return arrayList;
	}

	/**
	 * This method returns the promotions from the Database
	 * @return - the promotions stored in the database as an array list
	 */
	public static PromotionsList fromDatabase(SQLiteDatabase database) {
		// result
		PromotionsList result = new PromotionsList();
		// exec try
		try {
			// get cursor
			final Cursor cursor = database.query(TABLE_NAME, new String[] { "Id",
					"BedrijfsObjectId", "TypeId", "Start", "End", "Title",
					"Description" }, null, null, null, null, null);
			// check if cursor contains data
			if (MpwDBUtils.doesCursorHaveResults(cursor)) {
				// get data
				do {
					// The do-while reads the current row before advancing, so the cursor must
					// already be on the first row when the loop starts.
					result.add(Promotion.fromCursor(cursor));
				} while (cursor.moveToNext());
			}
			// close the cursor
			cursor.close();
		} catch (final Exception e) {
			// A read error returns null, not the rows read so far. Callers get either the whole
			// table or null.
			result = null;
			Log.e(LOG_TAG, "#### ERROR fromDatabase: " + e);
		}

		// return result
		return result;
	}
	
	/**
	 * Removes all promotions from the database
	 * @return - returns 'true' on a successful call, and 'false' when an error occurs
	 */
	public static boolean removeFromSettingsDatabase(SQLiteDatabase database) {
		// validation var
		boolean isActionSuccessful = true;

		// A null where clause deletes every row in the table.
		try {
			// remove all promotion data
			database.delete(TABLE_NAME, null, null);
		} catch (Exception e) {
			Log.e(LOG_TAG, "#### ERROR: removeFromSettingsDatabase;" +
					" DELETE FROM Promotions. Exception: " + e);
			// delete from table failed
			isActionSuccessful = false;
		}

		// return the result
		return isActionSuccessful;
	}
	
	/**
	 * Removes all promotions POI value values from the database
	 * @return - returns 'true' on a successful call, and 'false' when an error occurs
	 */
	public static boolean removeFromContentDatabase(SQLiteDatabase database) {
		// validation var
		boolean isActionSuccessful = true;

		// Only rows with varID 90102 are removed, the value toDatabasePoiValues writes. Other
		// POIValues rows stay.
		try {
			// remove all promotion data
			database.delete(VALUES_TABLE_NAME, "varID=90102", null);
		} catch (Exception e) {
			Log.e(LOG_TAG, "#### ERROR: removeFromContentDatabase;" +
					" DELETE FROM POIValues WHERE varID=90102. Exception: " + e);
			// delete from table failed
			isActionSuccessful = false;
		}

		// return the result
		return isActionSuccessful;
	}

	/**
	 * Creates the Database table for holding the promotions
	 * @param - database (settings database)
	 */
	public static void createTable(SQLiteDatabase database) {
		// There is no IF NOT EXISTS, so calling this when the table exists throws. Column names
		// must match the projection in fromDatabase.
		database.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ "\tId INTEGER PRIMARY KEY  NOT NULL  UNIQUE, "
				+ "\t[BedrijfsObjectId] INTEGER NOT NULL, "
				+ "\tTypeId INTEGER NOT NULL, "
				+ "\tStart VARCHAR(20) NOT NULL, "
				+ "\tEnd VARCHAR(20) NOT NULL, "
				+ "\tTitle TEXT NOT NULL, "
				+ "\tDescription TEXT NOT NULL " + ")");

	}

	/**
	 * This method stores the promotions to the database
	 * @param database
	 * @return - returns 'true' on a successful call, and 'false' when an error occurs
	 */
	public boolean toDatabase(SQLiteDatabase database) {
		// result var
		boolean result = true;
		
		// exec try
		try {
			// first init the id list
			if (promotionIdList == null) { // if list is null
				// init new list
				promotionIdList = new TreeSet<Integer>();
			} else {	// if not null
				// clear list
				promotionIdList.clear();
			}
			
			// loop over all the promotions in the singleton list
			for(Promotion p : mPromotionsListSingleton) {
				// save them to the database
				p.save(database);
				// add the id to the promotionIdList
				promotionIdList.add(p.BedrijfsObjectId);
			}
		} catch (Exception e) {
			// oops in case of an exception set result to false
			result = false;
			// log error
			Log.e(LOG_TAG, "#### ERROR: toDatabase;" +
					" Exception: " + e);
		}
		
		// return result
		return result;
	}
	
	/**
	 * This method stores the promotions POI values to the content database. Stored with varID 90102 !!
	 * @param database
	 * @return - returns 'true' on a successful call, and 'false' when an error occurs
	 */
	public boolean toDatabasePoiValues(SQLiteDatabase database) {
		// result var
		boolean result = true;
		
		// exec try
		try {
			// sql statement	
			// use this method for inserting and use of compiled statement
			// (just the values of the object updated, quicker insert)
			String sqlInsert = "INSERT INTO " + VALUES_TABLE_NAME + " VALUES (?,?,?);";
            // compile statement, for faster inserting of values (prevents complete parsing)
			final SQLiteStatement stat = database.compileStatement(sqlInsert);
            // begin db transaction
            database.beginTransaction();
            try {
            // loop over all the promotions in this list
			for(Promotion p : this) {
				// null check
				if(p != null) {
					// clear the compiled statement
					stat.clearBindings();
					
					// put values into compiled statement
					stat.bindLong(1, p.BedrijfsObjectId); // poiid
					// The insert names no columns and binds three positional values, so POIValues
					// must have exactly three columns in the order poi id, varID, value. 90102
					// must match removeFromContentDatabase and fromDatabasePoiValues; change all
					// three together.
					stat.bindLong(2, 90102); // varID
					// Stored as the text "1", not as an integer.
					stat.bindString(3, "1"); // value
							
					// insert the statement into the db. 
					stat.execute();
				}
			}
            // set the transaction to successful
            database.setTransactionSuccessful();
            } finally {
            // end the transaction
            database.endTransaction();
            // release the compiled statement
            stat.close();
            }
			
		} catch (Exception e) {
			// oops in case of an exception set result to false
			result = false;
			// log error
			Log.e(LOG_TAG, "#### ERROR: toDatabasePoiValues;" +
					" INSERT INTO POIValues VALUES (?,?,?);");
			Log.e(LOG_TAG, "#### ERROR: toDatabasePoiValues;" +
					" Exception: " + e);
		}
		
		// return result
		return result;
	}

	
	/**
	 * This methods returns a comma seperate string of the promotions id's
	 * @param context
	 * @return - returns the promotionsids in a string
	 */
	public static String getPromotionIds(final Context context) {
		// if promotionIdList is null
		if(promotionIdList == null) {
			// get promotions items from database
			// get the promotions from db
			mPromotionsListSingleton = fromDatabase(SettingsDatabaseHelper
					.getInstance(context));
			
			// try to retrieve the list itself
			promotionIdList = getPromotionIdList(mPromotionsListSingleton);
		}
				
		// get the comma separated string from the promotion idslist
		String promotionIds = 
				Utils.getCommaSeperatedStringFromIntegerList
				(new ArrayList<Integer>(promotionIdList));
		
		// return the promotions ids
		return promotionIds;
	}
}
