package com.talsarel.BedAndBreakfast.ui;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.adapter.viewHolder.BBPoiListViewHolder;
import com.talsarel.BedAndBreakfast.db.DBM;
import com.talsarel.BedAndBreakfast.db.model.MpwQuery;
import com.talsarel.BedAndBreakfast.list.PoiListUtils;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.uiparts.CampingsMenuFragmentActivity;
import com.talsarel.BedAndBreakfast.uiparts.ClearableEditText;
import com.talsarel.BedAndBreakfast.uiparts.ClearableEditTextListener;
import com.talsarel.framework.iap.Product;
import com.talsarel.framework.list.MPWListview;
import com.talsarel.framework.maps.LocationHelper;
import com.talsarel.framework.maps.model.MPWBounds;
import com.talsarel.framework.maps.model.SerializableLocation;
import com.talsarel.framework.misc.MpwEventListener;
import com.talsarel.framework.mpwmaps.model.MapProjection;
import com.talsarel.framework.mpwmaps.ui.MpwMap;
import com.talsarel.framework.utils.MpwUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map and list screen for POIs. The static in* flags pick which result set is shown, and the
 * static currentPoi passes the chosen POI to AnwbDetail.
 */
public final class AnwbList extends CampingsMenuFragmentActivity implements ClearableEditTextListener {
	 protected static final String LOG_TAG = AnwbList.class.toString();
	 public static int currentMapDisplayStatus = 0;
	 private HashMap<String, Poi> mapPois = new HashMap<String, Poi>();
	 protected BitmapDescriptor poiIconCamping;
	 protected BitmapDescriptor poiIconCampingSelected;
	 protected Bitmap poiBitmapCamping;
	 protected Bitmap poiBitmapCampingSelected;
	 protected static SerializableLocation currentLocation;
	 private Marker currentlySelectedMarker;
	 public static Poi currentPoi;
	 public int currentViewType = 0;
	 private MpwMap mapMpw;
	 private AsyncTask<MapProjection, Void, ArrayList<Poi>> currentAsyncTaskAddVisiblePois;
	 public static MPWBounds boundsForResultsAroundLocation;
	 protected View mapPanel;
	 private Button button_map_sat;
	 protected int offlineMapZoomLevel;
	 private BitmapDrawable selectedDrawable;
	 private BitmapDrawable deselectedDrawable;
	 public static boolean inAroundLocation;
	 public static boolean inCity;
	 public static String inCityString;
	 public static boolean inCamping;
	 public static SerializableLocation inCampingLocation;
	 public static boolean inRegion;
	 public static String inRegionString;
	 public static boolean isPromotionsList;
	 private TextView campingZoekenTitle;
	 private CancellationSignal cancellationSignal;
	 protected Poi clickedPoi;
	 private Dialog dialog;
	 public MPWListview listView;
	 private ClearableEditText searchBar;

	 public static boolean initOfflineMap;

	 private void initOnlineMap() {
		 mapMpw.mapOnline = mapMpw.onlineMapFragment.getMap();
		 // The modes are checked in this order, and each needs its value to be non-null. The same
		 // order is repeated in refreshMapOverlays and showPoisForVisibleMapBounds and must stay
		 // in step.
		 if (inAroundLocation && boundsForResultsAroundLocation != null) {
			 showResultsAroundLocation(boundsForResultsAroundLocation, false);
		 } else if (inRegion && inRegionString != null) {
			 showResultsForRegion(false);
		 } else if (inCity && inCityString != null) {
			 showResultsForCity(false);
		 } else if (inCamping && inCampingLocation != null) {
			 showResultsForCamping(false);
		 } else {
			// Toon alle campings wanneer de lijst geopend wordt
			 mapMpw.mapOnline.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.6908333333, 9.14055555556), 4));
			 new AsyncTask<MpwMap, Void, MpwMap>() {
				 @Override
				protected MpwMap doInBackground(final MpwMap... params) {
					final MpwMap mapMpw = params[0];
					try {

						// The list and map queries share this select and filter part.
						final StringBuilder listBuilder = new StringBuilder("SELECT ID,prefix,name,description,photoUrl,maxPhotos,videoUrl,lat,lon,poispread,address,city,region,normalizedRegion,normalizedSearchString,normalizedDestSearchString,country,countryCode,priceInEuro,valuta FROM POIs ");
						final MpwQuery query =	DBM.addFilterQuery(AnwbList.this, false, isPromotionsList);

						listBuilder.append(query.query.toString());
						// Copied before the list sort is appended, so the map query gets only the
						// poispread ordering added below.
						final StringBuilder mapBuilder = new StringBuilder(listBuilder.toString());
						DBM.addQueryListSort(AnwbList.this,listBuilder);
						if (currentViewType == 0) {
							createListIfNull();
							if (listView!=null) {
								final SQLiteDatabase db = getPoiDb(AnwbList.this);
								listView.clearList(db);
								hideAroundSearchAroundCityItem();
								listView.setListProperties(AnwbList.this,db, listBuilder.toString(), 50, poiBuilder, queryResultListener(), null);
								listView.setOnItemClickListener(listViewItemListener);
							} else {
								Log.e(LOG_TAG, "LISTVIEW IS NULL");
							}
						} else {
							runQueryAndZoomToResultsOnMap(mapMpw, mapBuilder.append(" ORDER BY POIs.poispread").toString(), false, null, true);
						}
					} catch (final Exception e) {
						// A failure yields null, which makes setInitialMapStateOnline skip all
						// online map setup.
						return null;
					}
					return mapMpw;
				}
				@Override
				protected void onPostExecute(final MpwMap mapMpw) {
					setInitialMapStateOnline(mapMpw);
				}
			}.execute(mapMpw);

		 }
		 if (button_map_sat==null) {
			 button_map_sat = (Button)findViewById(R.id.button_map_sat);
		 }
		 if (button_map_sat != null) {
			 button_map_sat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					toggleMapSat(v);
				}
			 });
		 }
	 }

	 /**
	  * The initial offline state is set before the map picker button is wired.
	  */
	 private void initOfflineMap() {
		 Log.e(LOG_TAG, "#### initOfflineMap: " + mapMpw);
		 setOfflineInitialState(mapMpw);
		 ((Button)findViewById(R.id.button_offline_map_picker)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showOfflineMapPicker(v);
		    }
		 });
	 }

	 private void setOfflineInitialState(final MpwMap mapMpw2) {
		Log.e(LOG_TAG, "#### setOfflineInitialState");
		if (mapMpw2 == null || mapMpw2.mapOffline == null) {
			initMap();
		}
		if (mapMpw2.mapOffline != null) {
			mapMpw2.mapOffline.setVisibility(View.VISIBLE);
			mapMpw2.mapOffline.setBuiltInZoomControls(true);
			mapMpw2.mapOffline.setMultiTouchControls(true);
			mapMpw2.mapOffline.setClickable(false);

			if (mapMpw2.getSelectedOfflineMap()!=null) {
				showTopbarSearchAndFilter();
			}

			currentLocation = LocationHelper.getCurrentLocation(AnwbList.this);

			if (currentLocation != null) {
				// A location of exactly 0,0 is treated as no fix and falls back to the default
				// centre at zoom 8. A null location falls back to the centre without changing the
				// zoom.
				if (currentLocation.latitude == 0 && currentLocation.longitude == 0) {
					mapMpw2.setCenter(50.58, 8.796);
					mapMpw2.setZoom(8.0F);
				} else {
					mapMpw2.setCenter(currentLocation.latitude, currentLocation.longitude);
				}
			} else {
				mapMpw2.setCenter(50.58, 8.796);
			}
			mapMpw2.showMyLocation(AnwbList.this);
			mapMpw2.setOnRefreshMapContentListener(new MpwEventListener() {
				@Override
				public void onEvent(final Object evt) {
					// A null event keeps the previous zoom level.
					if (evt != null) {
						offlineMapZoomLevel = (Integer)evt;
					}
					Log.e("#### OFFLINE ZOOM", evt.toString() + ", offlineMapZoomLevel: " + offlineMapZoomLevel);
					// Change listeners on the search bar are muted only while the overlays
					// refresh, so the refresh's own changes do not trigger a search.
					if (searchBar != null) {
						searchBar.changeListenersDisabled = true;
					}
					refreshMapOverlays(mapMpw2);
					if (searchBar != null) {
						searchBar.changeListenersDisabled = false;
					}
				}
			});
			if (campingZoekenTitle == null) {
				campingZoekenTitle = (TextView) findViewById(R.id.campingZoekenTitle);
			}
			campingZoekenTitle.setVisibility(View.GONE);
		}
	}

	 private void refreshMapOverlays(final MpwMap mapMpw2) {
		Log.e(LOG_TAG, "#### refreshMapOverlays: inAroundLocation: " + inAroundLocation + ", inRegion: " + inRegion + ", inCity: " + inCity + ", inCamping: " + inCamping);
		// While the auto-suggest list is visible, only that list is shown and the map overlays are
		// not refreshed.
		if (isAutoSuggestVisible()) {
			showAutoSuggestList();
		} else {
			initMap();

			showTopbarSearchAndFilter();
			showTopInfoText();
			if (mapMpw.mapOffline!=null) {
				Log.e(LOG_TAG, "####### mapOffline.getMinZoomLevel(): " + mapMpw.mapOffline.getMinZoomLevel() + ", mapOffline.getMaxZoomLevel(): " + mapMpw.mapOffline.getMaxZoomLevel());
			}
			Log.e(LOG_TAG, "#### refreshMapOverlays: boundsForResultsAroundLocation: " + boundsForResultsAroundLocation);
			if (inAroundLocation && boundsForResultsAroundLocation != null) {

				showResultsAroundLocation(boundsForResultsAroundLocation, false);

			} else if (inRegion && inRegionString != null) {

				showResultsForRegion(false);

			} else if (inCity && inCityString != null) {

				showResultsForCity(false);

			} else if (inCamping && inCampingLocation != null) {

				showResultsForCamping(false);

			} else {
				showPoisForVisibleMapBounds(mapMpw2);
			}

			// In map view, connection state 1 gets the online location button; any other state
			// gets the offline map settings and the map view.
			if (currentViewType == 1) {
				if (MpwMap.currentConnectionState == 1) {
					showCurrentLocationOnlineButton();
				} else {
					showMapOfflineSettingsButton();
					showMapView();
				}
			}
		}
	}

	 /**
	  * Only runs its setup when the background query in initOnlineMap finished without an
	  * exception; otherwise it receives null and the online map gets none of these settings or
	  * listeners.
	  */
	 private void setInitialMapStateOnline(final MpwMap mapMpw2) {
		 Log.e(LOG_TAG, "#### setInitialMapStateOnline; mapMpw2: " + mapMpw2);
		 if (mapMpw2 != null && mapMpw2.mapOnline!=null) {
			 // Disable the Google Maps my-location button
			 mapMpw2.mapOnline.getUiSettings().setMyLocationButtonEnabled(false);
			 mapMpw2.mapOnline.getUiSettings().setZoomControlsEnabled(false);
			 mapMpw2.mapOnline.getUiSettings().setRotateGesturesEnabled(false);
			 mapMpw2.mapOnline.getUiSettings().setCompassEnabled(false);
			 mapMpw2.mapOnline.getUiSettings().setTiltGesturesEnabled(false);
			 mapMpw2.mapOnline.getUiSettings().setZoomGesturesEnabled(true);
			 // The 90 dp top padding keeps map controls and the camera centre out from under the
			 // top of the screen.
			 mapMpw2.mapOnline.setPadding(0, MpwUtils.dpToPx(this, 90), 0, 0);
			 mapMpw2.mapOnline.setMyLocationEnabled(true);

			 // Tapping the map hides the info panel
			 mapMpw2.mapOnline.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(final LatLng arg0) {
					hideMapPanel(null);
				}
			 });
			 mapMpw2.mapOnline.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(final CameraPosition position) {
					// Camera changes are ignored while the list is shown. A status of 3 swallows
					// two camera changes (3 to 4, then 4 to 2) before changes refresh the overlays
					// again.
					Log.e("onCameraChange", "#### onCameraChange: " + position.target + ", currentMapDisplayStatus: " + currentMapDisplayStatus + ", Zoom: " + position.zoom);
					if (currentViewType != 1) {
						Log.e("onCameraChange", "#### SUPPRESSED onCameraChange because listview is being shown.");
					} else if (currentMapDisplayStatus == 4) {
						currentMapDisplayStatus = 2;
					} else if (currentMapDisplayStatus == 3){
						currentMapDisplayStatus = 4;
					} else {
						 refreshMapOverlays(mapMpw2);
					}
				}
			 });

			Log.e(LOG_TAG, "#### mapMpw2.mapOnline.setOnMarkerClickListener");
			 mapMpw2.mapOnline.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick (final Marker marker) {
					// mapPois is keyed by marker id, so every marker swap below must remove the
					// old id and register the new one, or later clicks will not find their Poi.
					final String clickedMarkerId = marker.getId();
					final Poi poi = mapPois.get(clickedMarkerId);
					// A marker that is not in mapPois is treated as stale, so the visible bounds
					// are queried again instead of opening a panel.
					if (poi == null) {
						showPoisForVisibleMapBounds(mapMpw2);
					} else {
						clickedPoi = poi;

						 // The previously selected marker is swapped back to the plain icon before
						 // the clicked one is replaced.
						 if (currentlySelectedMarker!=null) {
							 createDeselectPoiMarkerByMarkerId(mapMpw2.mapOnline, currentlySelectedMarker);
						 }
						 if (marker!=null) {
							 mapPois.remove(marker.getId());
							 marker.remove();
						 }

						 // Add the selected marker from a posted runnable instead of directly
						 new Handler().postDelayed(new Runnable() {
							 // currentlySelectedMarker only points at the new marker once this
							 // runs; until then it still holds the old value.
							 @Override public void run() {
								 currentlySelectedMarker = createSelectedPoiMarkerOnline(mapMpw2.mapOnline, poi);
							 }
						 }, 0);

						 // Toon infopaneel
						 if (poi != null) {
							 showMapPanelForPoi(poi);
						 }
					}
					// Returning false leaves the map's default marker click handling in place.
					return false;
				}
			 });

			 // The default position is only applied when no filter is selected.
			 if (!FilterActivity.hasSelectedFilters()) {
				 mapMpw.setDefaultPosition();
			 }
		 }
	}

	private void showMapPanelForPoi(final Poi poi) {
		if (mapPanel == null) {
			mapPanel = findViewById(R.id.map_panel);
		}
		final BBPoiListViewHolder viewHolder = PoiListUtils.creatViewHolder(mapPanel);

		// The distance is recalculated every time the panel opens, so it follows the current
		// location.
		poi.distanceFromCurrentPosition = LocationHelper.getPoiDistanceFromCurrentLocation(poi.lat, poi.lon, this);
		PoiListUtils.builtPoiListItem(this, poi, mapPanel, viewHolder, null);

		mapPanel.setVisibility(View.VISIBLE);
		mapPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mapPanelClickedAction(poi);
			}
		});

		if (mapMpw != null) {
			mapMpw.hideLowerMapControls();
		}
		// Keeps the panel drawn above the map.
		mapPanel.bringToFront();
	}

	public void hideMapPanel(final View v) {
		// The deselect call returns null without changes when the marker is no longer in mapPois,
		// so hiding the panel again is harmless.
		if (currentlySelectedMarker!=null) {
			createDeselectPoiMarkerByMarkerId(mapMpw.mapOnline, currentlySelectedMarker);
		}
		if (mapPanel == null) {
			mapPanel = findViewById(R.id.map_panel);
		}
		mapPanel.setVisibility(View.GONE);

		if (mapMpw != null) {
			mapMpw.showLowerMapControls();
		}
	}

	protected void showProductAvailableForSale(final Product product) {}

	private final void mapPanelClickedAction(final Poi tappedLocation) {
		// Running tasks are cancelled before the detail screen starts.
		cancelLongTasks();
		// The detail screen reads the tapped Poi from this static field.
		currentPoi = tappedLocation;
		AnwbDetail.setCaller("Map");
		startActivity(new Intent(AnwbList.this, AnwbDetail.class));
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		DBM.zoekenKaartFromDetailed = true;
	}

	public final Marker createSelectedPoiMarkerOnline(final GoogleMap mapOnline, final Poi poi) {
		initPoiCampingSelectedMarker();
		// The marker is registered under its id so that clicks can map it back to its Poi.
		if (mapPois==null) {
			mapPois = new HashMap<String, Poi>();
		}
		// Create Marker
    	Marker marker = mapOnline.addMarker(new MarkerOptions()
 			.position(new LatLng(poi.lat, poi.lon))
 			.icon(poiIconCampingSelected));

        // Add Camping + Marker to the HashMap
        mapPois.put(marker.getId(), poi);
     	return marker;
	}

	private final void createDeselectedMarkerFromPoiOnline(final GoogleMap mapOnline, final Poi poi, final LatLngBounds latLngBounds) {
		if (mapPois==null) {
			mapPois = new HashMap<String, Poi>();
		}

		initCampingPoiMarker();
		// Create Marker
    	Marker marker = mapOnline.addMarker(new MarkerOptions()
 			.position(new LatLng(poi.lat, poi.lon))
 			.icon(poiIconCamping));
        // Add Camping + Marker to the HashMap
        mapPois.put(marker.getId(), poi);
	}

	private final Poi createDeselectPoiMarkerByMarkerId(final GoogleMap mapOnline, final Marker selectedMarker) {
		initCampingPoiMarker();
		final Poi bbPoi;
		if (mapPois==null) {
			mapPois = new HashMap<String, Poi>();
		}

		// Only a marker still in mapPois is replaced. The old id is removed before the new
		// marker's id is added, so each Poi stays under one live marker.
		final Poi poi = mapPois.get(selectedMarker.getId());
		if (poi==null) {
			bbPoi = null;
		} else {
			bbPoi = poi;
			mapPois.remove(selectedMarker.getId());
			selectedMarker.remove();
    		// Create Marker
        	Marker marker = mapOnline.addMarker(new MarkerOptions()
    			.position(new LatLng(poi.lat, poi.lon))
    			.icon(poiIconCamping));

            // Add Camping + Marker to the HashMap
            mapPois.put(marker.getId(), poi);
		}
		return bbPoi;
	}

	public void createSelectedPoiMarkerOffline(final MpwMap mapMpw2, final Poi poi, final int markerTypePoi) {
		initPoiCampingSelectedMarker();
		// Create Marker
        mapMpw2.addMarkerOffline(selectedDrawable, poi.id, poi.lat, poi.lon, markerTypePoi, poi);
	}

	private final void createDeselectedMarkerFromPoiOffline(final MpwMap mapMpw2, final Poi poi, final int markerTypePoi) {
		initCampingPoiMarker();
		// Create Marker
		mapMpw2.addMarkerOffline(deselectedDrawable, poi.id, poi.lat, poi.lon, markerTypePoi, poi);
	}

	/**
	 * The bitmap is decoded before the drawable is built, because the drawable wraps it. Each
	 * resource is loaded at most once.
	 */
	private final void initCampingPoiMarker() {
		if (poiBitmapCamping==null) {
			poiBitmapCamping = BitmapFactory.decodeResource(getResources(), R.drawable.icoon_32);
		}

		if (poiIconCamping==null) {
			poiIconCamping = BitmapDescriptorFactory.fromResource(R.drawable.icoon_32);
		}

		if (deselectedDrawable==null) {
			deselectedDrawable = new BitmapDrawable(getResources(), poiBitmapCamping);
		}
	 }

	/**
	 * Same lazy order as initCampingPoiMarker, for the selected icon.
	 */
	private final void initPoiCampingSelectedMarker() {
		if (poiBitmapCampingSelected==null) {
			poiBitmapCampingSelected = BitmapFactory.decodeResource(getResources(), R.drawable.icoon_32_selected);
		}
		if (poiIconCampingSelected == null) {
			poiIconCampingSelected = BitmapDescriptorFactory.fromResource(R.drawable.icoon_32_selected);
		}

		if (selectedDrawable==null) {
			selectedDrawable = new BitmapDrawable(getResources(), poiBitmapCampingSelected);
		}
	}

	private final void showPoisForVisibleMapBounds(final MpwMap mapMpw2) {
		Log.e(LOG_TAG, "###### START showPoisForVisibleMapBounds: inAroundLocation: " + inAroundLocation + ", inRegion: " + inRegion + ", inCity: " + inCity + ", inCamping: " + inCamping);
		if (inAroundLocation && boundsForResultsAroundLocation != null) {

			showResultsAroundLocation(boundsForResultsAroundLocation, false);

		} else if (inRegion && inRegionString != null) {

			showResultsForRegion(false);

		} else if (inCity && inCityString != null) {

			showResultsForCity(false);

		} else if (inCamping && inCampingLocation != null) {

			showResultsForCamping(false);

		} else {

			final StringBuilder queryString = new StringBuilder("SELECT * FROM POIs ");
			final MpwQuery query =	DBM.addFilterQuery(this, false, isPromotionsList);
			queryString.append(query.query.toString()).append(" ORDER BY POIs.poispread");
			// Without a map or a projection there are no bounds to query, so nothing is added.
			if (mapMpw2 == null) {
				Log.e(LOG_TAG, "#### ERROR getPoiOverlaysForProjection: mapMpw2 == NULL");
				return;
			}
			final MapProjection mapProjection;

			mapProjection = mapMpw2.getMapProjection();

			if (mapProjection == null) {
				Log.e(LOG_TAG, "#### ERROR getPoiOverlaysForProjection: mapProjection == NULL");
				return;
			}

			// The task is only kept when queries can be cancelled, together with
			// cancellationSignal. Otherwise it is started and not kept.
			if (isQueryCancellationSupported()) {
				currentAsyncTaskAddVisiblePois = addVisiblePois(mapMpw2,
						mapProjection.southwestLatitude,
						mapProjection.southwestLongitude,
						mapProjection.northeastLatitude,
						mapProjection.northeastLongitude,
						cancellationSignal);
			} else {
				addVisiblePois(mapMpw2,
						mapProjection.southwestLatitude,
						mapProjection.southwestLongitude,
						mapProjection.northeastLatitude,
						mapProjection.northeastLongitude);
			}

		}
	}
}
