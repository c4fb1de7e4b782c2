/*
 * Shows the user's favourite POIs in a list and lets them open one, or delete it while removeMode
 * is set. initList gives the list view a query that joins POIs with the Favorite table and sorts
 * newest first, and poiBuilder, which turns each cursor row into a Poi and binds it to a row view.
 * When results arrive, the query listener fills in distances from the current location, then calls
 * updateUI to switch between the list and the empty-state view. Tapping a real row stores the Poi
 * in AnwbList.currentPoi before starting AnwbDetail.
 */
package com.talsarel.BedAndBreakfast.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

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

public class BandBPromoties  extends AbstractActionBarActivity implements RemoteCallbackClass{
	
	private MPWListview listView;
	/**
	 * Cached location: fetched on the first query result that finds it null, then reused for later
	 * result batches.
	 */
	protected SerializableLocation currentLocation;
	protected boolean onInit=true;

	/**
	 * When true, Build attaches a delete listener to each row; when false it passes null to the
	 * row builder.
	 */
	private boolean removeMode; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		        
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.campings_favorieten);
		
		initList();
	    
	    
	}//onCreate
	
	 private void initList(){
		 
		 listView=(MPWListview)findViewById(R.id.listView);
		 SQLiteDatabase db=ContentDatabaseHelper.getInstance(BandBPromoties.this);
		 
		 // The SettingsDb prefix refers to a second schema on the content database connection; the
		 // inner join keeps only POIs that have a Favorite row, and ordering by added DESC puts
		 // the most recently added favourite first.
		 listView.setListProperties(this, db, 
				 					"SELECT * FROM POIs INNER JOIN SettingsDb.Favorite"
				 					+" ON SettingsDb.Favorite.id = POIs.id"
				 					+" ORDER BY SettingsDb.Favorite.added DESC",
				 					50,
				 					poiBuilder,
				 					queryResultListener(), null);
		 
		 listView.setOnItemClickListener(listViewItemListener);
	     
	     registerForContextMenu(listView);
	 }
	 

	@Override
	public void handleCallback(int id, Poi poi) {
		
		
	}
	
	private AdapterView.OnItemClickListener listViewItemListener= new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, final View v, int position, long rowid) {

        	Poi poi = (Poi) parent.getItemAtPosition(position); 
    		// Items flagged isFiller open nothing; only real POIs are passed on.
    		if (!poi.isFiller){
    		
    			// The chosen POI is handed over through a static field, so it must be set before
    			// the detail activity starts.
    			AnwbList.currentPoi=poi;
    			AnwbDetail.setCaller("Promotions");
    			
    			BandBPromoties.this.startActivity(new Intent(BandBPromoties.this, AnwbDetail.class));
    			
    		}
        }

    };
	
	
	
	private ItemBuilder poiBuilder=new ItemBuilder() {

		@Override
		public int getItemResource(Object o) {
			return R.layout.listing_row;
		}

		@Override
		public Object cursorToItem(final Context context, final Cursor cursor) {

			return Poi.fromCursor(cursor);
		}

		@Override
		public void Build(final int position, final Object item, final View view, Activity activity) {

			final Poi poi=(Poi)item;
			// Copied into a final local so the delete listener created below can use it after
			// Build returns.
			final int id=poi.id;
			 // Recycled row views keep their holder in the tag; only a fresh view gets a new
			 // holder, which is then stored for reuse.
			 BBPoiListViewHolder poiListViewHolder = (BBPoiListViewHolder) view.getTag();
			 if (poiListViewHolder == null) {
				 poiListViewHolder = PoiListUtils.creatViewHolder(view);
				 view.setTag(poiListViewHolder);
			 }
			 
			 MpwEventListener deleteFromFavoritesListener=null;
		    	
			if(removeMode){
				
			    	// Looks up the Favorite by the row's POI id in the settings database. If it
			    	// exists, it is deleted, the row at the bound position is removed from the
			    	// list, and updateUI shows the empty view if that was the last item. If no
			    	// Favorite is found, nothing happens.
			    	deleteFromFavoritesListener=new MpwEventListener() {
		    		@Override
		    		public void onEvent(Object sender) {
		    			
		    			SQLiteDatabase db=SettingsDatabaseHelper.getInstance(BandBPromoties.this);
		    			Favorite favorite=Favorite.fromDatabase(db, id);
		    			
		    			if(favorite!=null){
							favorite.delete(db);
						    
							listView.delete(position,true);
						    updateUI();
		    			}
		    			
		    		}
		    	};
				
			}
			 
		  	PoiListUtils.builtPoiListItem(BandBPromoties.this, poi, view, poiListViewHolder,deleteFromFavoritesListener);
	
		}//build
	};
	
	private QueryResultListener queryResultListener(){
		
		return new QueryResultListener(){
			  
	        	@Override
	        	public void onResult(ArrayList<Object> objectList) {
	        		
	        		
	        		// Location is fetched only once and then kept, so later pages do not query it
	        		// again.
	        		if (currentLocation == null){
	            		currentLocation =LocationHelper.getCurrentLocation2(BandBPromoties.this);
	            	}
	        		
	        		// Distances are set only when there are items and a location is known;
	        		// otherwise the items are left unchanged.
	        		if(objectList!=null&&objectList.size()>0)
	        		if (BandBPromoties.this.currentLocation != null){
	        	   
	        			Utils.setPoiDistancesFromListItem(BandBPromoties.this.currentLocation.latitude, BandBPromoties.this.currentLocation.longitude, objectList);
	        			
	        		}
	        	}
          
            
	        	@Override
	        	public void onAfterQuery(int rowCount) {
	        		
	        		// Runs after each query so the menu and the list/empty toggle match the new
	        		// row count.
	        		updateUI();
	
	        	}
	        };
	
	}
	
	private void updateUI(){
		
		// Asks the support action bar to rebuild the options menu so it reflects the current list
		// state.
		supportInvalidateOptionsMenu();

		// The list and the empty-state view are mutually exclusive: exactly one is VISIBLE and the
		// other is GONE.
		if(listView.hasItems()){
			
			findViewById(R.id.noFavoritesImage).setVisibility(View.GONE);
			findViewById(R.id.listView).setVisibility(View.VISIBLE);
	
		}
		else{
			
			findViewById(R.id.listView).setVisibility(View.GONE);
			
			TextView noItemsView=(TextView) findViewById(R.id.noFavoritesImage);
	
			noItemsView.setVisibility(View.VISIBLE);
		}	
	}
}
