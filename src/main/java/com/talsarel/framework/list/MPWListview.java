package com.talsarel.framework.list;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.talsarel.framework.db.MpwSQLiteOpenHelper;
import com.talsarel.framework.db.exceptions.DatabaseNotInitializedException;
import com.talsarel.framework.db.exceptions.DatabaseNotOpenException;
import com.talsarel.framework.db.model.QueryObject;
import com.talsarel.framework.db.model.QueryResult;
import com.talsarel.framework.db.model.QueryResultListener;
import com.talsarel.framework.list.adapter.ItemBuilder;
import com.talsarel.framework.list.adapter.MPWPagedAdapter;
import com.talsarel.framework.list.model.ListItem;
import com.talsarel.framework.list.view.MpwListViewConstructor;

import java.util.ArrayList;

/**
 * ListView that loads rows of an SQLite query one page at a time. Each page runs in an AsyncTask,
 * and its items are appended to an MPWPagedAdapter wrapped in a HeaderViewListAdapter.
 */
public class MPWListview extends ListView
{
	private static final String LOG_TAG = MPWListview.class.toString();
	private Context context;
	private SQLiteDatabase db;
	private String queryString;
	private int pageSize;
	private int currentPageNr;
	private int highestPageLoaded;
	private ArrayList<View> footerItems;
	private ItemBuilder itemBuilder;
	public ArrayList<Object> currentPageResults;
	private HeaderViewListAdapter adapter;
	protected boolean loadingInProgress;
	protected ArrayList<? extends ListItem> listItems;
	private int listGeneration;

	public MPWListview(Context context)
	{
		super(context);
		this.context = context;
		init(context);
	}

	public MPWListview(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		init(context);
	}

	public MPWListview(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		init(context);
	}

	/**
	 * Transparent cache color hint so the list background shows through while scrolling.
	 */
	private void init(Context context)
	{
		// Transparent cache color hint
		setCacheColorHint(Color.TRANSPARENT);
	}

	public void setQuery(String queryString, String[] selectionArgs)
	{
		
	}
	
	/**
	 * Set the database to query; can be <code>null</code> if no database is needed.
	 * @param db The database to query.
	 */
	public void setDatabase(SQLiteDatabase db)
	{
		this.db = db;
	}
	
	public void setItemLayout(int itemLayoutResource)
	{
		
	}
	
	public void setViewConstructor(MpwListViewConstructor viewConstructor)
	{
		
	}
	
	/**
	 * Set the number of items to query the database with for each of the future queries.
	 * @param prefetchItemCount Number of items to query the database with.
	 */
	public void setPrefetchItemCount(int prefetchItemCount)
	{
		pageSize = prefetchItemCount;
	}

	/**
	 * Set the properties for this list and start loading its first page.
	 */
	public void setListProperties(final Activity activity, final SQLiteDatabase db, String queryString, int pageSize, 
				ItemBuilder itemBuilder, final QueryResultListener queryResultListener, View footerItem)
	{
		// Footers of a previous setup are removed before the new ones are added.
		removeAllFooterItems();
		final HeaderViewListAdapter pagedAdapter = new HeaderViewListAdapter(new ArrayList<ListView.FixedViewInfo>(), new ArrayList<ListView.FixedViewInfo>(), 
									new MPWPagedAdapter(activity, itemBuilder));
		if (footerItem != null)
			addFooterItem(footerItem);
		this.db = db;
		this.queryString = queryString;
		this.pageSize = pageSize;
		this.itemBuilder = itemBuilder;
		currentPageNr = 0;
		highestPageLoaded = -1;
		adapter = pagedAdapter;
		if (adapter != null)
		{
			// The wrapped adapter runs the callback to load the next page. It receives pageSize
			// and half of it, e.g. 20 and 10.
			setAdapter(pagedAdapter);
			((MPWPagedAdapter) pagedAdapter.getWrappedAdapter()).setOnNextPageBoundaryReachedAction(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (db != null ? db : MPWListview.this)
					{
						// Reads the field, not the parameter, so later pages follow a query string
						// set by a later addNextPageData call.
						addNextPageData(activity, MPWListview.this.queryString, queryResultListener);
					}
				}
			}, pageSize, pageSize / 2);
			synchronized (db != null ? db : this)
			{
				// The first page loads right away, starting from the page number reset above.
				addNextPageData(activity, this.queryString, queryResultListener);
			}
		}
	}
	
	/**
	 * Appends a fixed view to the list. 
	 * @param v
	 */
	public void addFooterItem(View v)
	{
		if (footerItems == null)
			footerItems = new ArrayList<View>();
		footerItems.add(v);
		addFooterView(v);
	}
	
	/**
	 * Removes all fixed views from the list. 
	 */
	private void removeAllFooterItems()
	{
		if (footerItems != null && footerItems.size() > 0)
		{
			for (View v : footerItems)
			{
				removeFooterView(v);
			}
			footerItems.clear();
		}
	}
	
	/**
	 * Clears all items in the list, but doesn't unset
	 * the adapter.
	 * @param lockObject Optional database lock to prevent 
	 * threads from messing up the list 
	 */
	public void clearList(Object lockObject)
	{
		if (adapter != null)
		{
			Object l;
			if (lockObject != null)
				l = lockObject;
			else
				l = new Object();
			
			synchronized (l)
			{
				MPWPagedAdapter pagedAdapter = (MPWPagedAdapter) adapter.getWrappedAdapter();
				pagedAdapter.clear();
				currentPageNr = 0;
				// Set to -1 so page 0 passes the currentPageNr < highestPageLoaded check on the
				// next load.
				highestPageLoaded = -1;
				// A page load still running belongs to the cleared list: it is dropped when it
				// returns, and the next load may start now.
				listGeneration++;
				loadingInProgress = false;
				// Same boundary as the one passed in setListProperties.
				pagedAdapter.boundaryPosition = pageSize / 2;
				removeAllFooterItems();
				pagedAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Deletes an item from the list.
	 * @param position Position of the item to be deleted.
	 */
	public void delete(int position, boolean notifyChanges)
	{
		if (adapter != null)
		{
			MPWPagedAdapter pagedAdapter = (MPWPagedAdapter) adapter.getWrappedAdapter();
			// position indexes the header wrapper. It has no header views, so this matches the
			// wrapped adapter's position.
			pagedAdapter.remove(adapter.getItem(position));
			if (notifyChanges)
				pagedAdapter.notifyDataSetChanged();
		}
	}
	
	public boolean hasItems()
	{
		boolean toReturn = false;;
		
		if (adapter != null)
		{
			MPWPagedAdapter pagedAdapter = (MPWPagedAdapter) adapter.getWrappedAdapter();
			// Counts data rows only, not footers.
			toReturn = pagedAdapter.getCount() > 0;
		}
		
		return toReturn;
	}

	/**
	 * Only one page load runs at a time. While loadingInProgress is true the call is dropped, and
	 * onPostExecute, or clearList, clears the flag.
	 */
	public void addNextPageData(final Activity activity, String queryString, QueryResultListener queryResultListener)
	{
		// Stored even when the load is dropped, so the next load uses it.
		this.queryString = queryString;
	
		if (loadingInProgress)
			Log.e(LOG_TAG, "###### STOP addNextPageData; loadingInProgress: " + loadingInProgress);
		else
		{
			loadingInProgress = true;
			
			// Skip if this page has already been retrieved
			if (currentPageNr < highestPageLoaded)
			{
				Log.e(LOG_TAG, "###### STOP addNextPageData; currentPageNr < highestPageLoaded: " + (currentPageNr < highestPageLoaded));
				loadingInProgress = false;
			}
			else
			{
				// Get page data
				QueryObject queryObject = new QueryObject(context, db, this.queryString, currentPageNr, pageSize);
				queryObject.queryResultListener = queryResultListener;
				// Falls back to the list's database when the QueryObject holds none.
				if (queryObject.db == null)
					queryObject.db = db;
				new RunQueryAndReturnDataTask().execute(queryObject);
			}
		}
	}
	
	public void refreshList()
	{
		if (adapter != null)
		{
			MPWPagedAdapter pagedAdapter = (MPWPagedAdapter) adapter.getWrappedAdapter();
			pagedAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Queries and converts one page off the UI thread. Adapter changes happen in onPostExecute on
	 * the UI thread.
	 */
	private class RunQueryAndReturnDataTask extends AsyncTask<QueryObject, Void, QueryResult>
	{
	     private final int generation = listGeneration;
	     private int loadedPageNr;
	     private boolean queryFailed;

	     @Override
	     protected QueryResult doInBackground(QueryObject... qos)
	     {
	    	 QueryObject qo = qos[0];
	    	 QueryResult qr = null;
	    	 Cursor c = null;
	    	 loadedPageNr = qo.currentPageNr;
	    	 currentPageResults = new ArrayList<Object>();
	    	 
	    	 try
			{
				// On either database exception the cursor stays null, and the page is not
				// counted as loaded.
				c = MpwSQLiteOpenHelper.doQueryOnDB(qo.context, qo.db, qo.queryString, qo.currentPageNr, qo.pageSize);
			}
			catch (DatabaseNotInitializedException e)
			{
				e.printStackTrace();
				queryFailed = true;
			}
			catch (DatabaseNotOpenException e)
			{
				e.printStackTrace();
				queryFailed = true;
			}
	    	 // The page number advances in onPostExecute only when the query succeeded, e.g. from
	    	 // 0 to 1, and the adapter boundary moves with it.
	    	 qo.currentPageNr++;
	    	 if (c != null)
	    	 {
	    		 try
	    		 {
		    		 c.moveToFirst();
		    		 while (!c.isAfterLast())
		    		 {
		    			// Items are built here because the cursor is closed right after this loop.
		    			currentPageResults.add(itemBuilder.cursorToItem(qo.context, c));
		    			c.moveToNext();
		    		 }
	    		 }
	    		 finally
	    		 {
	    			 c.close();
	    		 }
	    	 }
	    	 qr = new QueryResult(qo.context, c, currentPageResults, qo.queryResultListener);
	    	 return qr;
	     }

	     @Override
	     protected void onPostExecute(QueryResult qr)
	     {
	    	 if (generation != listGeneration)
	    		 return;
	    	 if (!queryFailed)
	    	 {
	    		 highestPageLoaded = loadedPageNr;
	    		 currentPageNr = loadedPageNr + 1;
	    		 ((MPWPagedAdapter) adapter.getWrappedAdapter()).updateBoundaryPosition(currentPageNr);
	    	 }
	    	 // onResult gets the page before its items are added, and onAfterQuery gets the total
	    	 // afterwards.
	    	 if (qr.queryResultListener != null)
	    		 qr.queryResultListener.onResult(qr.currentPageResults);

	    	 if (qr.currentPageResults != null && qr.currentPageResults.size() > 0)
	    	 {
		    	 MPWPagedAdapter pagedAdapter = (MPWPagedAdapter) adapter.getWrappedAdapter();
		    	 for (Object item : qr.currentPageResults)
		    	 {
	    			 pagedAdapter.add(item);
		    	 }
		    	 pagedAdapter.notifyDataSetChanged();
	    	 }
	    	 else
	    		 Log.e(LOG_TAG, "###### DONE populateList; ddp.currentPageResults EMPTY!!!!!!!!!!!!!");
	    	 
	    	 if (qr.queryResultListener != null)
	    	 {
	    		 if (adapter != null)
	    			 qr.queryResultListener.onAfterQuery(adapter.getCount());
	    		 else
	    			 qr.queryResultListener.onAfterQuery(0);
	    	 }

	    	 // Cleared only here, so the next page can start only after this one has been
	    	 // delivered.
	    	 loadingInProgress = false;
	     }
	}
}
