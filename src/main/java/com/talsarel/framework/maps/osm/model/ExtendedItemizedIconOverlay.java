/*
 * Extends osmdroid's icon overlay so that, once a marker click listener is set, a tapped item is
 * shown with a "selected" drawable and the item tapped before it goes back to a "deselected"
 * drawable. onTap records the tapped item in clickedItem, swaps the markers, calls the listener
 * and gives the item focus. onSingleTapConfirmed clears clickedItem before the superclass handles
 * the tap. If an item was picked during that call, it focuses the item again and repopulates the
 * overlay. The two fields clickedItem and previousClickedItem carry selection state from one tap
 * to the next.
 */
package com.talsarel.framework.maps.osm.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;

import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * ItemizedIconOverlay extended for following additional features:<br>
 * - add another constructor with additional parameters: selectedMarkerDrawable (Drawable for OverlayItem when selected), deSelectedMarkerDrawable (Drawable for OverlayItem when not selected)<br>
 * - add onMarkerClickListener (see setOnMarkerClickListener)<br>
 *
 * @param <Item> type of the overlay items
 */
public class ExtendedItemizedIconOverlay<Item extends OverlayItem> extends ItemizedIconOverlay<Item> {
    // ===========================================================
    // Constants
    // ===========================================================
    private static final String LOG_TAG = ExtendedItemizedIconOverlay.class.toString();

    // ===========================================================
    // Fields
    // ===========================================================
    private OnMarkerClickListener markerClickListener;
    private Item clickedItem, previousClickedItem;
    private Drawable markerSelected, markerDeselected;

    // ===========================================================
    // Constructors
    // ===========================================================

    public ExtendedItemizedIconOverlay(final Context pContext, final List<Item> pList, final OnItemGestureListener<Item> pOnItemGestureListener, Drawable selectedMarkerDrawable, Drawable deSelectedMarkerDrawable) {
        super(pContext, pList, pOnItemGestureListener);

        markerSelected = selectedMarkerDrawable;
        markerDeselected = deSelectedMarkerDrawable;
    }

    public ExtendedItemizedIconOverlay(final Context pContext, final List<Item> pList, final OnItemGestureListener<Item> pOnItemGestureListener, Drawable selectedMarkerDrawable, Drawable deSelectedMarkerDrawable, ResourceProxy pResourceProxy) {
        // The deselected drawable is also the overlay's default marker, so items that were never
        // tapped look the same as items that were deselected.
        super(pList, deSelectedMarkerDrawable, pOnItemGestureListener, pResourceProxy);

        markerSelected = selectedMarkerDrawable;
        markerDeselected = deSelectedMarkerDrawable;
    }

    /**
     * This constructor leaves both drawables null, so onTap still calls the listener and focuses
     * the item but never changes a marker.
     */
    public ExtendedItemizedIconOverlay(final Context pContext, final List<Item> pList, final OnItemGestureListener<Item> pOnItemGestureListener) {
        super(pContext, pList, pOnItemGestureListener);
    }

    public ExtendedItemizedIconOverlay(final List<Item> pList, Drawable pDefaultMarker, final OnItemGestureListener<Item> pOnItemGestureListener, final ResourceProxy pResourceProxy) {
        super(pList, pDefaultMarker, pOnItemGestureListener, pResourceProxy);
    }

    public ExtendedItemizedIconOverlay(final List<Item> pList, final OnItemGestureListener<Item> pOnItemGestureListener, final ResourceProxy pResourceProxy) {
        super(pList, pOnItemGestureListener, pResourceProxy);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener markerClickListener) {
        this.markerClickListener = markerClickListener;
    }

    // ===========================================================
    // Methods from SuperClass/Interfaces
    // ===========================================================

    @Override
    protected boolean onTap(int index) {
        Log.e(LOG_TAG, "onTap; index: " + index);
        // Cleared on every tap. When no listener is set it stays null, and onSingleTapConfirmed
        // then has nothing to refocus.
        clickedItem = null;

        if (markerClickListener != null) {
            clickedItem = getItem(index);

            Log.e(LOG_TAG, "onTap; item: " + clickedItem);
            if (clickedItem != null) {
                // The previous item is restored first. If the same item is tapped twice, it is
                // deselected and then selected again at once, so it ends up selected.
                if (previousClickedItem != null && markerDeselected != null) {
                    previousClickedItem.setMarker(markerDeselected);
                }

                if (markerSelected != null) {
                    clickedItem.setMarker(markerSelected);
                    // previousClickedItem only moves forward when a selected drawable exists. With
                    // only a deselected drawable, no item is ever restored.
                    previousClickedItem = clickedItem;
                }

                markerClickListener.onMarkerClicked(clickedItem);
                setFocus(clickedItem);
            }
        }
        // Always reports the tap as unhandled, whether or not an item was hit.
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        Log.e(LOG_TAG, "onSingleTapConfirmed; clickedItem: " + clickedItem);
        clickedItem = null;
        boolean handled = super.onSingleTapConfirmed(event, mapView);

        // clickedItem is set only in onTap while a listener was present; null means this tap
        // reached no item.
        if (clickedItem != null) {
            setFocus(clickedItem);
            // populate() makes the overlay reload its items after their markers were swapped.
            populate();
        }
        return handled;
    }
}
