/*
 * Shows the user's favorite POIs in a paged list, newest first. The list comes from a query that
 * joins the content database's POIs table with the Favorite table of the settings database. When a
 * query returns, the listener sets each row's distance from the current location. updateUI then
 * switches between the list and an empty-state image and refreshes the menu. The menu's remove
 * action flips removeMode and redraws the rows, so each row gets a delete handler that removes the
 * favorite from the settings database and from the list. Tapping a non-filler row hands the POI to
 * AnwbDetail.
 */
package com.talsarel.BedAndBreakfast.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.maps.MapsInitializer;
import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.adapter.viewHolder.BBPoiListViewHolder;
import com.talsarel.BedAndBreakfast.applicationActivity.AbstractActionBarActivity;
import com.talsarel.BedAndBreakfast.db.ContentDatabaseHelper;
import com.talsarel.BedAndBreakfast.db.SettingsDatabaseHelper;
import com.talsarel.BedAndBreakfast.list.PoiListUtils;
import com.talsarel.BedAndBreakfast.model.Favorite;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.model.RemoteCallbackClass;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.framework.db.model.QueryResultListener;
import com.talsarel.framework.list.MPWListview;
import com.talsarel.framework.list.adapter.ItemBuilder;
import com.talsarel.framework.maps.LocationHelper;
import com.talsarel.framework.maps.model.SerializableLocation;
import com.talsarel.framework.misc.MpwEventListener;

import java.util.ArrayList;

public class AnwbFavorieten extends AbstractActionBarActivity implements RemoteCallbackClass{

	private MPWListview listView;
	/**
	 * Filled on the first query result and fetched again only while null, so later result pages
	 * reuse the first location.
	 */
	protected SerializableLocation currentLocation;
	protected boolean onInit = true;	
	/**
	 * Read only when a row is built, so after changing it the rows must be redrawn before delete
	 * handlers appear or disappear.
	 */
	private boolean removeMode;

	private AdapterView.OnItemClickListener listViewItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
			// Items are the Poi objects made by poiBuilder.cursorToItem.
			Poi poi = (Poi)listView.getItemAtPosition(position);
			// POI to detail
			if (!poi.isFiller){
				// The POI reaches the detail screen through the static AnwbList.currentPoi, not
				// through intent extras, so it is set before startActivity.
				AnwbList.currentPoi = poi;
				AnwbDetail.setCaller("Favorites");
				Intent intent = new Intent(AnwbFavorieten.this, AnwbDetail.class);
				startActivity(intent);
			}
		}
	};	
	
	private ItemBuilder poiBuilder = new ItemBuilder()
	{
		@Override
		public int getItemResource(Object item)
		{
			return R.layout.listing_row;
		}

		@Override
		public Object cursorToItem(Context context, Cursor cursor)
		{
			return Poi.fromCursor(cursor);
		}

		@Override
		public void Build(int position, Object item, View view, Activity activity)
		{
			final Poi poi = (Poi)item;
			// Copied into a final local so the delete handler below can look up the favorite long
			// after this row was bound.
			final int id = poi.id;

			// A recycled view keeps its holder in the tag; a fresh view gets a new holder stored
			// there for later reuse.
			BBPoiListViewHolder viewHolder = (BBPoiListViewHolder)view.getTag();
			if (viewHolder == null)
			{
				viewHolder = PoiListUtils.creatViewHolder(view);
				view.setTag(viewHolder);
			}

			// Outside remove mode this stays null, so the row is built without a delete handler.
			MpwEventListener deleteListener = null;
			if (removeMode) {
				deleteListener = new MpwEventListener() {
					@Override
					public void onEvent(Object sender) {
						// Favorites are stored in the settings database, keyed by the POI's id,
						// not in the content database that feeds the list.
						SQLiteDatabase db = SettingsDatabaseHelper.getInstance(AnwbFavorieten.this);
						Favorite favorite = Favorite.fromDatabase(db, id);
						// If no favorite row exists for this id, the list and the UI are left
						// unchanged.
						if (favorite!=null) {
							favorite.delete(db);
							listView.delete(position, true);
							// Called after the row is removed, so deleting the last favorite
							// switches to the empty image and disables the remove action.
							updateUI();
						}
					}
				};
			}
			PoiListUtils.builtPoiListItem(AnwbFavorieten.this, poi, view, viewHolder, deleteListener);
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.campings_favorieten);
		
		try
		{
			// Any exception is swallowed, so the list is still set up when map initialisation
			// fails.
			MapsInitializer.initialize(getApplicationContext());                
		}
		catch (Exception ex)
		{
		}	
		
    	initList();
	}
    
    private void initList() {
		listView = (MPWListview) findViewById(R.id.listView);
		
		SQLiteDatabase db = ContentDatabaseHelper.getInstance(this);
		
		// The SQL names SettingsDb.Favorite, so the content database connection must have the
		// settings database attached under the name SettingsDb.
		listView.setListProperties(	this, 
				db, 
				"SELECT * FROM POIs INNER JOIN SettingsDb.Favorite ON SettingsDb.Favorite.id = POIs.id " +
						"ORDER BY SettingsDb.Favorite.added DESC", 
				50, 
				this.poiBuilder, 
				this.queryResultListener(),null);
		
		listView.setOnItemClickListener(listViewItemListener);
		registerForContextMenu(listView);
    }	
    
    private QueryResultListener queryResultListener(){
    	return new QueryResultListener(){
			@Override
			public void onResult(ArrayList<Object> results) {
				if(currentLocation == null){
					// Looked up lazily on the first result instead of in onCreate.
					currentLocation = LocationHelper.getCurrentLocation2(AnwbFavorieten.this);
				}
				
				// Distances are only set when there are results and a location is known; otherwise
				// rows keep whatever distance they had.
				if(results != null && results.size() > 0 && currentLocation != null){
					Utils.setPoiDistancesFromListItem(currentLocation.latitude, 
													  currentLocation.longitude, 
													  results);
				}
			}

			@Override
			public void onAfterQuery(int resultSize) {
								
				// Runs after each query, so the empty state and the menu follow the current row
				// count.
				updateUI();
			}
    	};
	}	
    
    /**
     * Refreshes the options menu and shows either the list or the empty-state image.
     */
    private void updateUI(){
    	// Makes the system call onCreateOptionsMenu again, which re-evaluates whether the remove
    	// action is enabled.
    	supportInvalidateOptionsMenu();
    	
    	if(listView.hasItems()){
    		findViewById(R.id.noFavoritesImage).setVisibility(View.GONE);
    		findViewById(R.id.listView).setVisibility(View.VISIBLE);
    	}
    	else{
    		findViewById(R.id.listView).setVisibility(View.GONE);	
    		findViewById(R.id.noFavoritesImage).setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Toggles the remove mode and redraws the list items.
     */
    private void removeFavorites(){
    	removeMode = !removeMode; 
    	// Forces every visible row back through poiBuilder.Build, which reads the new removeMode.
    	listView.invalidateViews();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.campings_favorites_actionbars_menu, menu);
        MenuItem removeFavoritesAction = menu.findItem(R.id.action_remove_favorites);
        // With no favorites the remove action is disabled, so remove mode cannot be entered on an
        // empty list.
        removeFavoritesAction.setEnabled(listView.hasItems());
       
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	
        switch (item.getItemId()) {
        case R.id.action_remove_favorites:
        	removeFavorites();
        	break;
        default:
        	// Any item other than remove is passed to the base activity.
        	result = super.onOptionsItemSelected(item);
        	break;
        }
        
        return result;
    }
    
	@Override
	public void handleCallback(int returnId, Poi poi) {
	}
}
