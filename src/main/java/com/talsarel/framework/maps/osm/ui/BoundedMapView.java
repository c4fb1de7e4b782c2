package com.talsarel.framework.maps.osm.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Scroller;

import microsoft.mappoint.TileSystem;

import org.osmdroid.ResourceProxy;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;

/**
 * MapView that keeps scrolling inside an optional bounding box and wraps horizontally around the
 * world.
 */
public class BoundedMapView extends MapView {
    // ===========================================================
    // Fields
    // ===========================================================
    protected BoundingBoxE6 box;
    protected Rect mScrollableAreaLimit;

    // ===========================================================
    // Constructors
    // ===========================================================
    public BoundedMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BoundedMapView(Context context, int tileSizePixels, ResourceProxy resourceProxy, MapTileProviderBase aTileProvider, Handler tileRequestCompleteHandler, AttributeSet attrs) {
        super(context, tileSizePixels, resourceProxy, aTileProvider, tileRequestCompleteHandler, attrs);
        init();
    }

    public BoundedMapView(Context context, int tileSizePixels, ResourceProxy resourceProxy, MapTileProviderBase aTileProvider, Handler tileRequestCompleteHandler) {
        super(context,tileSizePixels, resourceProxy, aTileProvider, tileRequestCompleteHandler);
        init();
    }

    public BoundedMapView(Context context, int tileSizePixels, ResourceProxy resourceProxy, MapTileProviderBase aTileProvider) {
        super(context, tileSizePixels, resourceProxy, aTileProvider);
        init();
    }

    public BoundedMapView(Context context, int tileSizePixels, ResourceProxy resourceProxy) {
        super(context, tileSizePixels, resourceProxy);
        init();
    }

    public BoundedMapView(Context context, int tileSizePixels)    {
        super(context, tileSizePixels);
        init();
    }

    public BoundedMapView(Context context, ResourceProxy resourceProxy, MapTileProviderBase provider) {
        super(context, provider.getTileSource().getTileSizePixels(), resourceProxy, provider);
        init();
    }

    private void init() {
        // Tiles come only from local providers; nothing is downloaded.
        this.setUseDataConnection(false);
        this.setBuiltInZoomControls(true);
        this.setMultiTouchControls(true);
        this.setLongClickable(false);
    }

    /**
     * Stores the limit in zoom-22 pixels, shifted so that the map centre is the origin, which
     * matches the scroll coordinates clamped in scrollTo. With 256-pixel tiles, MapSize(22) is
     * 1,073,741,824, so the shift is 536,870,912 and still fits in an int. A null box removes the
     * limit.
     */
    @Override
    public void setScrollableAreaLimit(BoundingBoxE6 box) {
        // calculate the offset
        int worldSize_2 = TileSystem.MapSize(22) / 2;

        if (box == null) mScrollableAreaLimit = null;
        else {
            Point upperLeft = TileSystem.LatLongToPixelXY(
                    box.getLatNorthE6() / 1E6,
                    box.getLonWestE6() / 1E6,
                    22, null);
            // Shift from the top-left origin of TileSystem to the centred scroll origin.
            upperLeft.offset(-worldSize_2, -worldSize_2);
            Point lowerRight = TileSystem.LatLongToPixelXY(
                    box.getLatSouthE6() / 1E6,
                    box.getLonEastE6() / 1E6,
                    22, null);
            lowerRight.offset(-worldSize_2, -worldSize_2);

            mScrollableAreaLimit = new Rect(
                    upperLeft.x,
                    upperLeft.y,
                    lowerRight.x,
                    lowerRight.y);
        }
    }

    /**
     * Overloads the actual scrollTo function of the MapView. It scales the scrollable area limit
     * to the current zoom level, clamps the position to it and then calls the super
     * scrollTo method.
     */
    @Override
    public void scrollTo(int x, int y) {
        // caluclate worldSize
        int worldSize_2 = TileSystem.MapSize(getZoomLevel(true)) / 2;

        // Allow unlimited horizontal scrolling
        while (x<-worldSize_2) {
            // x wraps by a full world width, so scrolling past one edge re-enters at the other; y
            // is clamped instead.
            x += worldSize_2*2;
        }
        while (x>worldSize_2) {
            x -= worldSize_2*2;
        }
        if (y<-worldSize_2) {
            y=-worldSize_2;
        }
        if (y>worldSize_2) {
            y=worldSize_2;
        }

        if (mScrollableAreaLimit != null) {
            // mScrollableAreaLimit is always calculated for zoom level 22,
            // so we need to recalculate it for the current zoom level
            int zoomDiff = 22 - getZoomLevel();
            // The arithmetic shift scales from zoom 22 down to the current zoom and keeps the
            // sign; for example, a left of -4096 at zoom 20 gives -1024.
            int minX = mScrollableAreaLimit.left >> zoomDiff;
            int minY = mScrollableAreaLimit.top >> zoomDiff;
            int maxX = mScrollableAreaLimit.right >> zoomDiff;
            int maxY = mScrollableAreaLimit.bottom >> zoomDiff;

            // check of this is < than minimum and set to minimum then
            if (x < minX)  x = minX;
                // check of this is > than maximum and set to maximum then
            else if (x > maxX) x = maxX;

            // Same thing on the y-axis
            if (y < minY) y = minY;
            else if (y > maxY) y = maxY;
        }

        // The clamped position, not the requested one, is applied and sent to the scroll listener.
        super.scrollTo(x, y);
        if (mListener != null) {
            ScrollEvent event = new ScrollEvent(this, x, y);
            mListener.onScroll(event);
        }
    }

    /**
     * (non-Javadoc)
     * @see android.view.View#computeScroll()
     */
    @Override
    public void computeScroll() {
        // The zoom level is read before the scroller advances; a fling moves the map only while
        // the zoom is unchanged, and when the scroller finishes the zoom is set back to this
        // level.
        final Scroller mScroller = getScroller();
        int mZoomLevel = getZoomLevel(false);
        if (mScroller.computeScrollOffset()) {
            // This is called at drawing time by ViewGroup.  We use the
            // scroller to determine the current scroll position, and
            // pass that on to the MapView so it can render at the
            // desired location.
            if(!mScroller.isFinished()){
                final int targetZoomLevel = getZoomLevel();
                if(targetZoomLevel == mZoomLevel) {
                    scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
                }
            } else {
                getController().setZoom(mZoomLevel);
            }
            // Another frame is requested after every scroller step, so computeScroll runs again
            // until the scroller stops.
            postInvalidate();  // Keep on drawing until the animation has
            // finished.
        }
    }
}
