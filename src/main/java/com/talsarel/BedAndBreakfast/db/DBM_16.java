/*
 * Runs the autosuggest search over the POIs table and turns the matches into a sectioned list for
 * display. searchByNameCancellable cancels any unfinished autosuggest task and its signal, then
 * calls searchByName with the showAroundCityButton flag set to the inverse of forceShow.
 * searchByName lowercases the text and strips character variations, queries the content database,
 * logs an event, and hands the matches to createSearchResultsList. That method builds region, city
 * and POI sections, each with a header and with duplicates removed by value, plus an optional
 * around-city entry. Searches hold DBM.autosuggestListLock and then the database object, so they
 * run one at a time.
 */
package com.talsarel.BedAndBreakfast.db;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.model.SearchResultItem;
import com.talsarel.framework.maps.LocationHelper;
import com.talsarel.framework.utils.MpwDBUtils;
import com.talsarel.framework.utils.MpwServerUtils;
import com.talsarel.framework.utils.MpwStringUtils;
import com.talsarel.pims.EventLogger;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Search helpers that use cancellable queries (API level 16).
 */
@SuppressLint("NewApi")
public class DBM_16 {

    /**
     * Used as the tag of every Log.e call in this class.
     */
    private static final String LOG_TAG = null;


    /**
     * Created lazily from the first context passed to getAroundCityResultsListItem, then reused.
     */
    private static LayoutInflater inflater;

    /**
     * A single item reused by every search; each call overwrites its name and search string, so
     * lists built earlier also show the latest text.
     */
    private static SearchResultItem searchItemAroundCity;

    private static AsyncTask currentAsyncTaskGetAutosuggestData;

    /**
     * Handed to searchByName; after a cancel it is replaced, because a CancellationSignal stays
     * cancelled once cancel is called.
     */
    private static CancellationSignal cancellationSignalGetAutoSuggestData;


	/*
	 *
	 * SEARCH
	 *
	 */

    public static LinkedList<SearchResultItem> searchByNameCancellable(Activity context, boolean forceShow, String... searchString) {

        // 1. Cancel operations
        if (currentAsyncTaskGetAutosuggestData != null && currentAsyncTaskGetAutosuggestData.getStatus() != AsyncTask.Status.FINISHED) {

            // Cancelling the old signal makes a running cancellable rawQuery throw
            // OperationCanceledException, so that search returns null.
            if (cancellationSignalGetAutoSuggestData != null)
                cancellationSignalGetAutoSuggestData.cancel();
            cancellationSignalGetAutoSuggestData = new CancellationSignal();

            // cancel(true) also interrupts the task's thread if it is running.
            currentAsyncTaskGetAutosuggestData.cancel(true);
        }

        // 2. Execute search and return results
        return searchByName(context, searchString[0], cancellationSignalGetAutoSuggestData, !forceShow);
    }

    /**
     * Search the POI database for the provided searchString.
     *
     * @param context
     * @param searchString
     * @param cancellationSignal
     * @param showAroundCityButton
     * @return List with SearchResultItem objects
     */
    public final static LinkedList<SearchResultItem> searchByName(Activity context, String searchString, CancellationSignal cancellationSignal, boolean showAroundCityButton) {

        // A null search string skips the lock and the query entirely and returns null, not an
        // empty list.
        if (searchString == null)
            return null;

        if (DBM.autosuggestListLock == null)
            DBM.autosuggestListLock = new Object();
        // The lock is held through both the query and the list building, so concurrent searches
        // that use this lock object finish one after another.
        synchronized (DBM.autosuggestListLock) {

            // Removes all acute characters to make search with and without accute characters character insensitive
            String searchStringLower = MpwStringUtils.removeCharExtensionVariations(searchString).toLowerCase();

            if (LocationHelper.locationHelper == null)
                LocationHelper.locationHelper = new LocationHelper(context);


            // Get search results
            ArrayList<SearchResultItem> searchMatches = getResultItemsOnSearchStringForRegionCityAndPoi(context, ContentDatabaseHelper.getInstance(context), searchStringLower, cancellationSignal);

            // Create the listing structure in the list

            EventLogger.logEvent(context, "search.query");

            // Passes the text as typed, not the normalized form, so the around-city entry shows
            // the user's own wording.
            return createSearchResultsList(context, searchString, showAroundCityButton, searchMatches);
        }
    }







    /**
     * Example: matches A (region north, city x), B (region north, city y, name b). The region
     * section gets the header, then north once; the city section gets x and y; the POI section
     * gets b only, because A's name did not match. Each section with nothing added gets a
     * no-results item.
     */
    private final static LinkedList<SearchResultItem> createSearchResultsList(Activity context, String searchString, boolean showAroundCityButton, ArrayList<SearchResultItem> searchMatches) {

        LinkedList<SearchResultItem> viewedListStructure = new LinkedList<SearchResultItem>();

        // Region results - START

        viewedListStructure.add(new SearchResultItem(true,context.getString(R.string.search_section_region)));

        // Counts only this section's entries, so the no-results item depends on region matches
        // alone.
        int regionItemsAdded = 0;

        if (searchMatches != null && searchMatches.size() > 0) {

            for (SearchResultItem i : searchMatches) {

                if (i.inRegion && i.region != null) {

                    // At this point the list holds only the region header and region entries, so
                    // scanning the whole list checks just this section.
                    if (!containsRegionEntry(viewedListStructure, i.region)) {

                        // Works on a copy so the match keeps its flags for the city and POI
                        // passes; the type codes are 1 region, 2 city, 0 POI, 10 no results.
                        SearchResultItem searchResultItem = new SearchResultItem(i);
                        searchResultItem.inRegion = true;
                        searchResultItem.searchResultType = 1; // region
                        searchResultItem.searchTerm = searchResultItem.normalizedRegion;

                        viewedListStructure.add(searchResultItem);

                        regionItemsAdded++;
                    }
                }
            }
        }

        if (regionItemsAdded == 0)
            viewedListStructure.add(getNoResultsSearchItem(context));

        // Region results - END

        // City results - START

        int cityItemsAdded = 0;

        viewedListStructure.add(new SearchResultItem(true,context.getString(R.string.search_section_city)));
        // Index just after the city header; duplicate checks start here, so earlier region entries
        // and headers never count as an existing city.
        int citySectionStart = viewedListStructure.size();

        if (searchMatches != null && searchMatches.size() > 0) {

            for (SearchResultItem i : searchMatches) {

                if (i.inCity && i.city != null) {

                    // The sublist is copied into a new LinkedList because the helper takes that
                    // type; at most 100 matches keep this scan small.
                    if (!containsCityEntry(new LinkedList<SearchResultItem>(viewedListStructure.subList(citySectionStart, viewedListStructure.size())), i.city)) {

                        SearchResultItem searchResultItem = new SearchResultItem(i);
                        searchResultItem.inCity = true;
                        searchResultItem.searchResultType = 2; // city
                        searchResultItem.searchTerm = searchResultItem.normalizedDestSearchString;

                        viewedListStructure.add(searchResultItem);

                        cityItemsAdded++;
                    }
                }
            }
        }

        if (cityItemsAdded == 0)
            viewedListStructure.add(getNoResultsSearchItem(context));

        // City results - END

        // 'Nearby...' button - START

        if (showAroundCityButton && MpwServerUtils.isInternetConnected(context)){

            // Added only when the flag is set and the device is online, between the city section
            // and the POI header.
            viewedListStructure.add(getAroundCityResultsSearchItem(context, searchString));
        }

        // 'Nearby...' button - END

        // POI results - START

        int poiItemsAdded = 0;

        viewedListStructure.add(new SearchResultItem(true,context.getString(R.string.search_section_campings)));
        // Duplicate names are checked only from here on, within the POI section.
        int poiSectionStart = viewedListStructure.size();

        if (searchMatches != null && searchMatches.size() > 0) {

            for (SearchResultItem i : searchMatches) {

                if (i.inName && i.name != null) {

                    if (!containsNameEntry(new LinkedList<SearchResultItem>(viewedListStructure.subList(poiSectionStart, viewedListStructure.size())), i.name)) {

                        SearchResultItem searchResultItem = new SearchResultItem(i);
                        searchResultItem.inName = true;
                        searchResultItem.searchResultType = 0; // POI
                        searchResultItem.searchTerm = searchResultItem.normalizedSearchString;

                        viewedListStructure.add(searchResultItem);

                        poiItemsAdded++;
                    }
                }
            }
        }

        if (poiItemsAdded == 0)
            viewedListStructure.add(getNoResultsSearchItem(context));

        // POI results - END

        return viewedListStructure;
    }


    /**
     * A new item is built on each call, since up to three sections can need one in the same list.
     */
    private final static SearchResultItem getNoResultsSearchItem(Context context) {

        SearchResultItem searchItemNoResults = new SearchResultItem();
        searchItemNoResults.name = context.getString(R.string.search_cell_no_result_title);
        searchItemNoResults.searchResultType = 10; // "no results" label
        return searchItemNoResults;
    }


    /**
     * Creates the shared item on first use; later calls only refresh its label and search string.
     */
    private final static SearchResultItem getAroundCityResultsSearchItem(Context context, String searchString) {

        if (searchItemAroundCity == null) {
            searchItemAroundCity = new SearchResultItem();
            searchItemAroundCity.isSearchAroundCity = true;
        }
        searchItemAroundCity.name = context.getString(R.string.search_cell_city_no_result_line1) + " " + searchString;
        searchItemAroundCity.searchAroundCityString = searchString;

        return searchItemAroundCity;
    }


    private final static View getAroundCityResultsListItem(Context context) {

        if (inflater == null)
            inflater = LayoutInflater.from(context);

        // Inflates the row with no parent view, so it carries no parent layout parameters.
        return inflater.inflate(R.layout.listing_row_with_button, null);
    }


    // In Region Search

    protected final static boolean containsRegionEntry(LinkedList<SearchResultItem> viewedListStructure, String region) {

        // Matching is exact, case-sensitive string equality; a null region never matches.
        if (viewedListStructure != null && viewedListStructure.size() > 0) {

            for (SearchResultItem i : viewedListStructure) {

                if (i.region != null && i.region.equals(region)) {
                    return true;
                }
            }
        }

        return false;
    }


    // In City Search

    protected final static boolean containsCityEntry(LinkedList<SearchResultItem> viewedListStructure, String city) {

        // Same scan as containsRegionEntry, but on the city field.
        if (viewedListStructure != null && viewedListStructure.size() > 0) {

            for (SearchResultItem i : viewedListStructure) {

                if (i.city != null && i.city.equals(city)) {
                    return true;
                }
            }
        }

        return false;
    }


    // In Name Search

    protected final static boolean containsNameEntry(LinkedList<SearchResultItem> viewedListStructure, String name) {

        // Same scan as containsRegionEntry, but on the name field.
        if (viewedListStructure != null && viewedListStructure.size() > 0) {

            for (SearchResultItem i : viewedListStructure) {

                if (i.name != null && i.name.equals(name)) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     *
     * Get all POI database entries with the query that is based on the search string
     *
     * @param poiDb
     * @param searchString
     * @return List of matching SearchResultItem objects, or null if the query was cancelled
     */
    public static ArrayList<SearchResultItem> getResultItemsOnSearchStringForRegionCityAndPoi(Context context, SQLiteDatabase poiDb, String searchString, CancellationSignal cancellationSignal) {

        // Stays empty when there are no rows or an SQLException occurs; only a cancelled query
        // yields null.
        ArrayList<SearchResultItem> searchResults = new ArrayList<SearchResultItem>();
        // A single prototype whose getListItemFromCursor builds one item per cursor row.
        SearchResultItem searchResult = new SearchResultItem();

        // Locks on the shared database object, so concurrent searches on this handle run one at a
        // time.
        synchronized (poiDb) {

            Cursor cursor = null;

            try {
                // Each flag column uses replace(): a column differs from itself with the search
                // text removed only if it contains that text. For example, "camping sol" with
                // "sol" becomes "camping ", so the flag is '1'. A NULL column gives a NULL
                // comparison, which yields '0'.
                StringBuilder queryString = new StringBuilder("SELECT DISTINCT ID,prefix,name,lat,lon,city,region,country,countryCode,normalizedSearchString,normalizedDestSearchString,normalizedRegion, ");

                // inName
                queryString.append(" case when replace(normalizedSearchString, ?, \"\") != normalizedSearchString then '1' else '0' end as 'inName', ");
                // inCity
                queryString.append(" case when replace(normalizedDestSearchString, ?, \"\") != normalizedDestSearchString then '1' else '0' end as 'inCity', ");
                // inRegion
                queryString.append(" case when replace(normalizedRegion, ?, \"\") != normalizedRegion then '1' else '0' end as 'inRegion'  ");

                // The WHERE clause keeps rows where any of the three normalized columns contains
                // the text; LIKE treats % and _ in the search text as wildcards.
                queryString.append("FROM POIs ");

                // WHERE
                queryString.append(" WHERE (POIs.normalizedSearchString LIKE '%' || ? || '%' OR POIs.normalizedDestSearchString LIKE '%' || ? || '%' OR POIs.normalizedRegion LIKE '%' || ? || '%') ");

                // LIMIT the amount of results
                queryString.append(" LIMIT 100");

                // The search string is bound to every placeholder above
                String[] queryArgs = new String[] { searchString, searchString, searchString, searchString, searchString, searchString };

                // Logs only the SQL text, not the bound arguments.
                Log.e(LOG_TAG, "#### getResultItemsOnSearchStringForRegionCityAndPoi; query: " + queryString);

                // The rawQuery overload that takes a CancellationSignal exists from API 16 onward;
                // older devices run the query without cancellation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    try {
                        cursor = poiDb.rawQuery(queryString.toString(), queryArgs, cancellationSignal);
                    } catch (OperationCanceledException e) {
                        // searchByName then passes null on, so the list shows only headers and
                        // no-results items.
                        return null;
                    }

                } else
                    cursor = poiDb.rawQuery(queryString.toString(), queryArgs);


                // The loop has no moveToFirst, so it relies on the cursor already being on the
                // first row after this check.
                if (MpwDBUtils.doesCursorHaveResults(cursor)) {

                    while (!cursor.isAfterLast()) {

                        // The first six placeholders are bound in order: three to the flag
                        // columns, three to the WHERE clause.
                        searchResults.add((SearchResultItem) searchResult.getListItemFromCursor(context, cursor));
                        cursor.moveToNext();
                    }
                }

            } catch (SQLException e) {
                Log.e(LOG_TAG, e.toString());
            } finally {
                // Runs on every exit path, including the early null return, where the cursor is
                // still null.
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }

            return searchResults;
        }
    }

}
