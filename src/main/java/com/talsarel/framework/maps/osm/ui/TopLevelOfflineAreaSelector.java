/*
 * Shows a stack of asset images as one picture and works out which layer a touch lands on.
 * initLayers draws every layer into a fixed 320x568 display bitmap. Each layer after the first is
 * also drawn into a hidden detection bitmap, filled solidly with the colour Color.BLACK plus its
 * list index. On a touch down, detectSelectedDrawable maps the view coordinate back onto that
 * bitmap and reads the pixel. It subtracts Color.BLACK to get the index and hands the matching
 * layer string, or null, to the registered listener. initLayers must run before touches can
 * resolve to anything.
 */
package com.talsarel.framework.maps.osm.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talsarel.framework.R;
import com.talsarel.framework.draw.MpwDrawingUtils;
import com.talsarel.framework.misc.MpwEventListener;

import java.io.IOException;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TopLevelOfflineAreaSelector extends LinearLayout {
    // ===========================================================
    // Constants
    // ===========================================================
    protected static final String LOG_TAG = TopLevelOfflineAreaSelector.class.toString();
    // ===========================================================
    // Fields
    // ===========================================================
    private View mContent = null;
    private ImageView layerListImageView;
    /**
     * This is the hidden hit-test image, the same size as the displayed one. It stays null until
     * initLayers builds it, and while it is null every touch resolves to null.
     */
    private Bitmap detectBitmap;
    private MpwEventListener onDrawableAreaClickedListener;
    /**
     * A private copy of the last layer list. It is used to skip rebuilding for an equal list and
     * to turn a hit colour back into its layer string.
     */
    private ArrayList<String> mLayerResourceDrawableStrings = null;

    // ===========================================================
    // Constructors
    // ===========================================================
    public TopLevelOfflineAreaSelector(Context context) {
        super(context);
        init(context, null);
    }

    public TopLevelOfflineAreaSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TopLevelOfflineAreaSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then added as this layout's child; the layer_list image
        // view is looked up later inside it.
        mContent = inflater.inflate(R.layout.offline_top_level, null);
        addView(mContent);
    }

    public void setOnAreaClickedDetectedCallback(MpwEventListener onDrawableAreaClickedListener) {
        this.onDrawableAreaClickedListener = onDrawableAreaClickedListener;
    }

    // ===========================================================
    // Methods
    // ===========================================================
    protected String detectSelectedDrawable(int x, int y, int imageViewWidth, int imageViewHeight, Context context) {
        String drawableResource = null;
        if (detectBitmap != null) {
            // Undoes the FIT_CENTER mapping. For example, with a 640x1200 view and a 320x568
            // bitmap, scale = min(2, 2.11) = 2 and the vertical margin is (1200 - 1136) / 2 = 32,
            // so a touch at (100, 132) maps to pixel (50, 50).
            double scale = Math.min((double) imageViewWidth / detectBitmap.getWidth(), (double) imageViewHeight / detectBitmap.getHeight());
            int realImageX = (int) Math.floor((x - (imageViewWidth - detectBitmap.getWidth() * scale) / 2) / scale);
            int realImageY = (int) Math.floor((y - (imageViewHeight - detectBitmap.getHeight() * scale) / 2) / scale);
            Log.e(LOG_TAG, "x: " + x + ", y: " + y + ", realImageX: " + realImageX + ", realImageY: " + realImageY);

            // Touches in the empty margin bands map outside the bitmap and are treated as
            // transparent, so getPixel is never called out of range.
            int colorVal = (realImageX >= 0 && realImageX < detectBitmap.getWidth() && realImageY >= 0 && realImageY < detectBitmap.getHeight()) ? detectBitmap.getPixel(realImageX, realImageY) : Color.TRANSPARENT;
            // first color is transparent, every further layer is encoded as black + layer index
            if (colorVal != Color.TRANSPARENT) {
                // A pixel written for layer 2 is 0xFF000002, and subtracting 0xFF000000 gives 2. A
                // semi-transparent edge pixel has alpha below 0xFF, so the result is negative and
                // the range check below rejects it. No layer paints plain black, so index 0 is
                // never returned.
                colorVal = colorVal - Color.BLACK;
                if (colorVal >= 0 && colorVal < mLayerResourceDrawableStrings.size()) {
                    drawableResource = mLayerResourceDrawableStrings.get(colorVal);
                }
            }
        }
        return drawableResource;
    }

    public void initLayers(final Context context, ArrayList<String> layerResourceDrawableStrings) {
        // properly handle non initialized layers
        if (layerResourceDrawableStrings != null || mLayerResourceDrawableStrings != null) {
            // compare ArrayLists
            if (layerResourceDrawableStrings == null || mLayerResourceDrawableStrings == null || !layerResourceDrawableStrings.equals(mLayerResourceDrawableStrings)) {
                if (layerResourceDrawableStrings != null) {
                    // Copied so that later changes to the caller's list cannot affect the next
                    // equality check.
                    mLayerResourceDrawableStrings = new ArrayList<String>(layerResourceDrawableStrings);
                } else {
                    mLayerResourceDrawableStrings = null;
                }
                if (layerListImageView == null) {
                    layerListImageView = (ImageView) findViewById(R.id.layer_list);
                }

                layerListImageView.setImageDrawable(null);
                ArrayList<Drawable> layerDrawables = new ArrayList<Drawable>();

                System.gc();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Both bitmaps have the same size, so a pixel position in one refers to the same
                // spot in the other.
                final Bitmap[] realImageBitmap = {Bitmap.createBitmap(320, 568, Bitmap.Config.ARGB_8888)};
                Canvas canvas = new Canvas(realImageBitmap[0]);
                detectBitmap = Bitmap.createBitmap(320, 568, Bitmap.Config.ARGB_8888);
                Canvas detectCanvas = new Canvas(detectBitmap);

                // i is the layer's index in the list, and it is the colour index written into
                // the detection bitmap.
                int i = 0;
                if (layerResourceDrawableStrings != null) {
                    for (String dr: layerResourceDrawableStrings) {
                        Log.e(LOG_TAG, "initLayers; dr: "+dr);
                        Drawable drawable = null;
                        try {
                            Bitmap bitmap = MpwDrawingUtils.getAssetBitmap(context, dr);
                            // Layers are drawn unscaled from the top-left corner, so any part
                            // larger than 320x568 is cut off. Later layers are drawn over earlier
                            // ones, so the topmost layer wins a touch where layers overlap.
                            canvas.drawBitmap(bitmap, 0, 0, null);
                            // the first layer is not painted into the detection bitmap
                            if (i > 0) {
                                Paint paint = new Paint();
                                // SRC_IN keeps each pixel's alpha from the asset and replaces its
                                // colour with the filter colour, so the layer's opaque shape
                                // becomes one exact index colour.
                                ColorFilter filter = new PorterDuffColorFilter(Color.BLACK + i, PorterDuff.Mode.SRC_IN);
                                paint.setColorFilter(filter);
                                detectCanvas.drawBitmap(bitmap, 0, 0, paint);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Incremented even when loading fails, so every later layer keeps the
                        // colour index that matches its list position.
                        i++;
                        Log.e(LOG_TAG, "initLayers; ADD drawable: "+drawable);
                        layerDrawables.add(drawable);
                    }
                }

                if (layerListImageView == null) {
                    layerListImageView = (ImageView) findViewById(R.id.layer_list);
                }
                // detectSelectedDrawable assumes exactly this FIT_CENTER layout; a different scale
                // type would make touches map to the wrong pixels.
                layerListImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                layerListImageView.setImageBitmap(realImageBitmap[0]);

                layerListImageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only the down event reports a hit. Returning true consumes every event
                        // on the image.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            int xPos = (int) event.getX();
                            int yPos = (int) event.getY();

                            if (layerListImageView == null) {
                                layerListImageView = (ImageView) findViewById(R.id.layer_list);
                            }
                            String selectedDrawable = detectSelectedDrawable(xPos, yPos, layerListImageView.getWidth(), layerListImageView.getHeight(), context);
                            if (onDrawableAreaClickedListener != null) {
                                // The listener receives null when the touch hits no layer.
                                onDrawableAreaClickedListener.onEvent(selectedDrawable);
                            }
                        }
                        return true;
                    }
                });
            }
        }
    }
}
