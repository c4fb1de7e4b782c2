package com.talsarel.BedAndBreakfast.ui;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.db.ContentDatabaseHelper;
import com.talsarel.BedAndBreakfast.db.DBM;
import com.talsarel.BedAndBreakfast.db.model.MpwQuery;
import com.talsarel.BedAndBreakfast.model.CountryList;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.model.Settings;
import com.talsarel.BedAndBreakfast.uiparts.CampingsMenuFragmentActivity;
import com.talsarel.BedAndBreakfast.uiparts.ClearableEditText;
import com.talsarel.BedAndBreakfast.uiparts.ClearableEditTextListener;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.framework.list.MPWListview;
import com.talsarel.framework.maps.OfflineMap;
import com.talsarel.framework.maps.listener.model.MpwMapStatus;
import com.talsarel.framework.maps.model.OnClickEvent;
import com.talsarel.framework.maps.ui.MpwMapGv2Osm;
import com.talsarel.framework.misc.MpwEventListener;
import com.talsarel.framework.mpwmaps.listener.MpwMapListener;
import com.talsarel.framework.mpwmaps.ui.MpwMap;
import com.talsarel.framework.utils.MpwDialogs;
import com.talsarel.framework.utils.MpwStringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class AnwbList extends CampingsMenuFragmentActivity implements ClearableEditTextListener {
	private TextView campingZoekenTitle;
	private View middle_topbar_filter_layout;
	private LinearLayout layoutAutosuggestList;
	private FrameLayout layoutContentList;
	private MpwMap mapMpw;
	public MPWListview listView;
	
	private Button switchViewButton;
	private Drawable geenFotoListDrawable;
	
	Typeface antsanor = null;

	public int currentViewType = 0; // at the beginning we use 0 = list
	
	protected LinearLayout listViewLayout;
	
	public static boolean initOfflineMap;
	public static boolean isPromotionsList;
	public static int currentMapDisplayStatus;
	private ClearableEditText searchBar;

	protected static final String LOG_TAG = AnwbList.class.toString();
	
	private TextView offlineAreaText;

	long start;
	
	public void clearFilters(View view) {
		cancelLongTasks();
		
		FlurryAgent.logEvent("campingszoeken_verwijder_filters");

		// All filter state is reset and the list reloaded while holding filterLijstLock, so other
		// holders of the lock never see a half-cleared filter.
		synchronized (DBM.filterLijstLock) {
			if(DBM.selectedRegions != null) {
				ArrayList<String> regions;
				Iterator<String> iterator = DBM.selectedRegions.keySet().iterator();
				String countryName;
				while(iterator.hasNext()) {
					countryName = iterator.next();
					regions = DBM.selectedRegions.get(countryName);
					// Region lists are emptied in place, so the country keys stay in
					// selectedRegions.
					if(regions != null) {regions.clear();}
				}
			}
			// The main filter result now refers to the same list object as poiListAll.
			DBM.filteredResultListMainFilter = DBM.poiListAll;
			DBM.filteredResult = false;
			DBM.filterClearedInList = true;
			DBM.zoomToBoundsOnMap = false;
			currentPoi = null;

			FilterActivity.resetFilters();
			DBM.resetFilters(this);

			clearData();
			listView.clearList(ContentDatabaseHelper.getInstance(this));
			Log.e(LOG_TAG, "#### clearFilters; CLEARED LISTVIEW");

			// currentViewType 1 is the map, which only needs new overlays; any other value reloads
			// the list.
			if(currentViewType == 1) {
				refreshMapOverlays(mapMpw);
			} else {
				showListViewAndGetListContent();
			}

			showFilterSelection();
		}
	}
	
	public static StringBuilder topSelectedBuilder;
	protected Poi clickedPoi;
	
	/**
	 * Shows the whole list of campsites (or filtered list) as result from DB query
	 */
	public void showListAllCampings() {

		showListLoadingProgress();
		
		SQLiteDatabase db = AnwbList.getPoiDb(this);
		
		// The list view is built and attached only once; later calls clear and reuse it.
		if(listView == null) {
			listView = new MPWListview(this);
			
			if(listViewLayout == null) {
				listViewLayout = (LinearLayout)findViewById(R.id.listView);
			}
			listViewLayout.addView(listView);
			
			listView.setOnItemClickListener(listViewItemListener);
			
			listView.setDivider(new ColorDrawable(getResources().getColor(R.color.color_light_grey)));
			listView.setDividerHeight(1);

		} else {
			listView.clearList(db);
			Log.e(LOG_TAG, "#### showListAllCampings; CLEARED LISTVIEW");
		}
		
		if(geenFotoListDrawable == null) {
			geenFotoListDrawable = getResources().getDrawable(R.drawable.list_no_image);
		}
		
		StringBuilder query = new StringBuilder();
		query.append("SELECT ID,prefix,name,description,photoUrl,maxPhotos,videoUrl,lat,lon,poispread,");
		query.append("address,city,region,normalizedRegion,normalizedSearchString,normalizedDestSearchString,country,countryCode");
		query.append(",priceInEuro,valuta ");
		query.append("FROM POIs ");
		
		// The same filter clause feeds both the list query and the count query, so the shown total
		// matches the rows. Only the list query is sorted.
		MpwQuery queryProps = DBM.addFilterQuery(this, false, isPromotionsList);
		query.append(queryProps.query.toString());

		DBM.addQueryListSort(this, query);
		
		hideAroundSearchAroundCityItem();

		listView.setListProperties(this, db, query.toString(),
				50, poiBuilder, queryResultListener(), null);
		listView.setOnItemClickListener(listViewItemListener);

		query = new StringBuilder();
		query.append("SELECT COUNT(POIs.ID) FROM POIs ");
		query.append(queryProps.query.toString());
		Log.e(LOG_TAG, "#### COUNT showListAllCampings: " + query);
		
		getListCampingTotalCount(db, query.toString());
		
		if(layoutContentList == null) {
			layoutContentList = (FrameLayout)findViewById(R.id.layoutContentList);
		}
		layoutContentList.setVisibility(View.VISIBLE);
	}

	public static Poi currentPoi;
	
	/**
	 * Initializes the map and its online / offline listeners
	 */
	private final void initMap() {
		if(mapMpw == null) {
			if(mapMpw == null) {
				mapMpw = (MpwMap)findViewById(R.id.map_mpw);
			}
			
			mapMpw.setOnDefaultPositionListener(new MpwMapListener() {
				@Override
				public boolean statusChangeAllowed(int goingToConnectionStatus) {
					return !FilterActivity.hasSelectedFilters();
				}

				@Override
				public MpwMapStatus getMapStatus() {
					return null;
				}
			});

			// INITIALIZE MAPS ONLINE / OFFLINE
			if(mapMpw.onlineInitialized == false) {
				mapMpw.setOnlineInitializer(new MpwEventListener() {
					@Override
					public void onEvent(Object src) {
						initOnlineMap();
					}
				});
			} else {
				// The ONLINE map is initialized when there is internet connection
				if(Utils.isInternetConnected(this)) {
					initOnlineMap();
				}
			}
			
			mapMpw.setOfflineInitializer(new MpwEventListener() {
				@Override
				public void onEvent(Object src) {
					initOfflineMap();
				}
			});
			
			mapMpw.setGoingToONLINEMapListener(new MpwEventListener() {
				@Override
				public void onEvent(Object src) {
					setMapToOnlineAction();
				}
			});

			mapMpw.setGoingToOFFLINEMapListener(new MpwEventListener() {
				@Override
				public void onEvent(Object src) {
					setMapToOfflineAction(src);
				}
			});
			
			mapMpw.setOnlineCriterium(new MpwMapListener() {
				
				@Override
				public boolean statusChangeAllowed(int goingToConnectionStatus) {
					Log.e(AnwbList.LOG_TAG, "#### statusChangeAllowed: goingToConnectionStatus: " + goingToConnectionStatus);
					if(goingToConnectionStatus == 2) {
						return offlineMapAllowed();
					} else if(goingToConnectionStatus == 1) {
						Log.e(AnwbList.LOG_TAG, "#### statusChangeAllowed: Utils.isMapInternetTrafficAllowed(AnwbList.this): " + Utils.isMapInternetTrafficAllowed(AnwbList.this));
						if(Utils.isMapInternetTrafficAllowed(AnwbList.this)) {
							Log.e(AnwbList.LOG_TAG, "#### ONLINE ALLOWED");
							return true;
						} else {
							Log.e(AnwbList.LOG_TAG, "#### ONLINE NOT ALLOWED");
							return false;
						}
					}
					
					return false;
				}

				@Override
				public MpwMapStatus getMapStatus() {
					// Switches the map online or offline as a side effect; the returned status is
					// always null.
					if(Utils.isMapInternetTrafficAllowed(AnwbList.this)) {
						setOnline();
					} else {
						setOffline();
					}
					
					return null;
				}
			});
			
			mapMpw.showMapSatButton(true);
			
			// OFFLINE MAP
			mapMpw.showOfflineMapPickerButton(true);

			mapMpw.setOnShowOfflineMapPicker(new MpwEventListener() {
				@Override
				public void onEvent(Object src) {
					hideMapPanel(null);
				}
			});

			// Sets the action to be executed if cancel picking a map
			mapMpw.setOnCancelOfflineMapPicker(new MpwEventListener() {
				@Override
				public void onEvent(Object src) {
					// nothing to do when an offline map has been selected
					if(mapMpw == null || mapMpw.getSelectedOfflineMap() != null) {
						return;
					}

					// switch back to the list view
					switchKaartOrLijst(null);
					
					// The list is restored at least 700 ms after the switch, on a background
					// thread; the views are touched only through runOnUiThread. An interrupt just
					// cuts the wait short.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(700);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									hideListLoadingProgress();
									
									// show list
									showListView();
									
									showTopbarSearchAndFilter();
									showTopInfoText();
								}
							});
						}
					}).start();
				}
			});
			
			mapMpw.setOnOfflineMapPicked(new MpwEventListener() {
				@Override
				public void onEvent(Object src) {
					OfflineMap offlineMap = null;
					if(src != null) {
						offlineMap = (OfflineMap)src;
					}
					
					// A null map or one without a name changes no filters; it shows a message and
					// goes back to the list.
					if(offlineMap == null || MpwStringUtils.isNullOrEmpty(offlineMap.MapName)) {
						Log.e(AnwbList.LOG_TAG, "#### NO OFFLINEMAPS setOnOfflineMapPicked");
						MpwDialogs.Message(AnwbList.this, R.string.offlinemap_selected_country_no_map_message, R.string.offlinemap_selected_country_no_map_title, null);

						showListViewAndGetListContent();
						return;
					}
					
					// Clears the searchbar
					resetLocationStateLocks();
					
					// Change listeners are off while the text is cleared, so clearing does not
					// start a search; they are turned back on right after.
					searchBar.changeListenersDisabled = true;
					searchBar.edit_text.setText("");
					
					if(searchBar.btn_clear == null) {
						searchBar.btn_clear = (ImageView)findViewById(R.id.clearable_button_clear);
					}
					searchBar.btn_clear.setVisibility(View.GONE);
					searchBar.changeListenersDisabled = false;
					
	    			offlineAreaText = (TextView)findViewById(R.id.offline_area_text);
	    			offlineAreaText.setVisibility(View.GONE);
					
					if(campingZoekenTitle == null) {
						campingZoekenTitle = (TextView)findViewById(R.id.campingZoekenTitle);
					}
					campingZoekenTitle.setVisibility(View.VISIBLE);
	    			searchBar.setVisibility(View.VISIBLE);
					
					HashMap<String, String> params = new HashMap<String, String>();
				    params.put("land", offlineMap.MapName);
				    FlurryAgent.logEvent("offlinekaart_selecteren_land", params);

				    FilterActivity.resetFilters();
			    
				    Log.e(LOG_TAG, "#### offlineMap: " + offlineMap);
				    // CountryCodes is comma separated. Every country is selected with an empty
				    // region list, and ", " goes before every entry except the first. For example,
				    // codes "A,B" append "'A', 'B'" to selectedOfflineCountries, added after
				    // whatever it already holds.
				    final String[] splittedCountryCodes = offlineMap.CountryCodes.split(",");
				    boolean first = true;
					final ArrayList<String> countriesArray = new ArrayList<String>();
					for(String countryCode : splittedCountryCodes) {
						final String countryName = CountryList.getInstance(AnwbList.this).countryByCode(countryCode);
				    	FilterActivity.selectedAndItems.put(countryName, true);
				    	ArrayList<String> selectedCountry = new ArrayList<String>();
				    	selectedCountry.add(countryName);
				    	
				    	if(FilterActivity.selectedTextMapping == null) { 
				    		FilterActivity.selectedTextMapping = new HashMap<>();
				    	}
				    	FilterActivity.selectedTextMapping.put(countryName, selectedCountry);
				    	
				    	if(FilterActivity.selectedCountryRegionMapping == null) {
				    		FilterActivity.selectedCountryRegionMapping = new HashMap<>();
				    	}
				    	FilterActivity.selectedCountryRegionMapping.put(countryName, new ArrayList<String>());
				    	
						if(!first) {
							if(topSelectedBuilder == null) {
								topSelectedBuilder = new StringBuilder();
							}
							topSelectedBuilder.append(", ");
							DBM.selectedOfflineCountries += ", ";
						}

						topSelectedBuilder.append(countryName);
						
						countriesArray.add(countryName);
						
						DBM.selectedOfflineCountries += "'" + countryCode + "'";
						
						first = false;
					}
					
					// When the connection state is 2, keys "200000" through "200019" (20 keys)
					// each get the all-regions label.
					if ( MpwMapGv2Osm.currentConnectionState == 2) {
				    	//init selected provinces
						int curId = 200000;
						
						for ( int x=0; x < 20; ++x ) {
							if ( FilterActivity.label_select_all_provinces == null)
								FilterActivity.label_select_all_provinces = getResources().getString(R.string.label_allregions);
							ArrayList<String> alist = new ArrayList<String>();
							alist.add(FilterActivity.label_select_all_provinces);
							FilterActivity.selectedTextMapping.put(String.valueOf(curId++), alist);
						}
				    }
					// Key "10" receives every country picked from this offline map.
					FilterActivity.selectedTextMapping.put("10", countriesArray);
					
					AnwbList.this.showFilterSelection();
					refreshMapOverlays(mapMpw);
				}
			});
			
			if(campingZoekenTitle == null) {
				campingZoekenTitle = (TextView)findViewById(R.id.campingZoekenTitle);
			}
			// The title starts hidden when the map is first set up.
			campingZoekenTitle.setVisibility(View.GONE);
			
			mapMpw.setOnMarkerClickListener(new OnClickEvent() {
				@Override
				public void clicked(String poiId, int type,	Object poiPointer) {
					Log.e(LOG_TAG, "###### OnClickEvent; id: " + poiId + ", type: " + type);

					Poi poi;
					
					// Only type 2 markers, which carry a Poi, open the panel; other types are
					// ignored.
					switch (type) {
					case 2:
						poi = (Poi)poiPointer; 
						if(poi != null) {
							clickedPoi = poi;
							Log.e(AnwbList.LOG_TAG, "#### OFFLINE CLICKED currentMapDisplayStatus: " + AnwbList.currentMapDisplayStatus + ", clickedPoi: " + clickedPoi.name);
							if (poi != null) {
								showMapPanelForPoi(poi);
							}
						}
						break;

					default:
						break;
					}
				}
			});
		    
		    // The starting mode follows the map internet traffic setting.
		    if(Utils.isMapInternetTrafficAllowed(AnwbList.this)) {
		    	setOnline();
		    } else {
		    	setOffline();
		    }
		    
		    Log.e(LOG_TAG, "#### mapMpw: " + mapMpw + ", mapMpw.mapOnline: " + mapMpw.mapOnline + ", mapMpw.mapOffline: " + mapMpw.mapOffline);
		}
	}

	/**************************************************************************/
	/********************************* OFFLINE MAP ****************************/
	/**************************************************************************/

	public void showOfflineMapPicker(View view) {
		mapMpw.showOfflineMapPicker(this);
	}

	/**
	 * Check if the conditions for the offline map are OK
	 */
	private boolean offlineMapAllowed() {

		Log.e(LOG_TAG, "Settings.getShowOfflineMapAt3G(AnwbList.this): " + Settings.getShowOfflineMapAt3G(AnwbList.this) +
				", MpwMap.hasDownloadedMaps(AnwbList.this): " + MpwMap.hasDownloadedMaps(AnwbList.this) + ", isOffline3GAllowed(): " + isOffline3GAllowed());
		// Offline is allowed only when a map has been downloaded and either there is no internet
		// or the setting allows the offline map on a mobile connection. For example, on wifi with
		// a downloaded map this returns false.
		if((!Utils.isInternetConnected(AnwbList.this) || isOffline3GAllowed()) && MpwMap.hasDownloadedMaps(AnwbList.this)) {
			Log.e(LOG_TAG, "#### OFFLINE ALLOWED");
		} else {

			Log.e(LOG_TAG, "#### currentViewType: " + currentViewType);
			// On a mobile connection with the setting off, the refusal is silent; the dialog below
			// is shown only in map view (currentViewType 1).
			if(Utils.isInternetConnected(AnwbList.this) && !Utils.isWifiConnected(AnwbList.this) && !Settings.getShowOfflineMapAt3G(AnwbList.this)) {
				Log.e(LOG_TAG, "#### OFFLINE NOT ALLOWED 1");
			} else {
				if(currentViewType == 1) {
					// tell the user that no offline map is available
					MpwDialogs.Message(this,
							R.string.offlinemap_selected_country_no_map_message, R.string.offlinemap_selected_country_no_map_title,
							R.string.offlinemap_selected_country_no_map_ok, null);
				}
				Log.e(LOG_TAG, "#### OFFLINE NOT ALLOWED 2");
				Log.e(LOG_TAG, "#### OFFLINE NOT ALLOWED");
			}

			return false;
		}

		return true;
	}

	/**
	 * Returns <b>true</b> when the offline map may be shown on a mobile (non-wifi) connection, <b>false</b> otherwise.
	 */
	private boolean isOffline3GAllowed() {
		// True only with a connection that is not wifi and the 3G setting on.
		if(Utils.isInternetConnected(AnwbList.this) && !Utils.isWifiConnected(AnwbList.this)) {
			if(Settings.getShowOfflineMapAt3G(AnwbList.this)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Sets the mapMpw to online
	 */
	private void setMapToOnlineAction() {
		
		showTopbarSearchAndFilter();
		
		showCurrentLocationOnlineButton();
		
		if(mapMpw != null) {
			doFilterAction();
			
			// The picked offline map is reset only after filtering again, and only when the map
			// exists.
			mapMpw.resetPickedOfflineMap();
		}
	}

    private void showTopbarSearchAndFilter() {
    	Log.e(LOG_TAG, "#### showTopbarSearchAndFilter");

		if(campingZoekenTitle == null) {
			campingZoekenTitle = (TextView)findViewById(R.id.campingZoekenTitle);
		}
		// In map view the title text is emptied but the title stays visible.
		if(currentViewType == 1) {
			campingZoekenTitle.setText("");
		}
		campingZoekenTitle.setVisibility(View.VISIBLE);

    	// Assumes offlineAreaText, searchBar, middle_topbar_filter_layout and switchViewButton
    	// have already been assigned.
    	offlineAreaText.setVisibility(View.GONE);

		searchBar.edit_text.setHint(R.string.home_map_search_field_placeholder);
		searchBar.setVisibility(View.VISIBLE);

		middle_topbar_filter_layout.setVisibility(View.VISIBLE);
    	switchViewButton.setVisibility(View.VISIBLE);
    }

	/**
	 * Sets the mapMpw to offline
	 */
	private void setMapToOfflineAction(Object src) {

		Log.e(LOG_TAG, "#### setMapToOfflineAction():");

		if(campingZoekenTitle == null) {
			campingZoekenTitle = (TextView)findViewById(R.id.campingZoekenTitle);
		}
		campingZoekenTitle.setVisibility(View.GONE);
		offlineAreaText.setTypeface(antsanor);
		offlineAreaText.setVisibility(View.VISIBLE);

		searchBar.setVisibility(View.GONE);

		middle_topbar_filter_layout.setVisibility(View.GONE);

		campingZoekenTitle.setVisibility(View.GONE);

		if(layoutAutosuggestList == null) {
			layoutAutosuggestList = (LinearLayout)findViewById(R.id.layoutAutosuggestList);
		}
		layoutAutosuggestList.setVisibility(View.GONE);

		showTopInfoText();

		showMapOfflineSettingsButton();
	}

	/**
	 * Go to application settings screen
	 */
	public void toOfflineMapSettings(View view) {
		Log.e(LOG_TAG, "toSettings");
		Intent i = new Intent(AnwbList.this, AnwbInstellingen.class);
		startActivity(i);
	}
}
