/*
 * Shows a paged, self-rotating strip of featured POIs with indicator dots and a close button, and
 * hides or re-shows itself on timers. init inflates the container, wires the close button and
 * calls refresh, which builds the dots, installs the page listener and gives the item list to
 * CampsitePagerAdapter. Each page selection updates the dots and schedules a RotateRunnable that
 * advances the pager after that item's TimeOut, so selection and rotation drive each other. A
 * second handler runs checkOpen every minute and calls refresh once the view is hidden and the
 * close time in Settings is twelve hours old.
 */
package com.talsarel.BedAndBreakfast.uiparts;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.adapter.viewHolder.BBPoiListViewHolder;
import com.talsarel.BedAndBreakfast.db.ContentDatabaseHelper;
import com.talsarel.BedAndBreakfast.list.PoiListUtils;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.model.Settings;
import com.talsarel.framework.maps.LocationHelper;
import com.talsarel.pims.Services;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CampsiteOfTheDayView extends LinearLayout
{
    private View mContent = null;
    private int mLayout;
    private int mItemLayout;
    private ViewPager mPager = null;
    /**
     * Rotation and polling use separate handlers so that removeCallbacksAndMessages(null) on one
     * never cancels the other's pending work.
     */
    private Handler mRotateHandler = new Handler();
    private Handler mCheckHandler = new Handler();
    /**
     * Delay between checkOpen runs, in milliseconds, used by every postDelayed call on
     * mCheckHandler.
     */
    private static int CHECK_REPEAT_RATE_MS = 60000; 					// check every minute if it can be reopened
    private static int REOPEN_REPEAT_RATE_HOURS	= 12; 					// reopen every twelve hours
    /**
     * Each map must hold "ItemId" and "TimeOut" as Integer values and "Text" as a String; the
     * unboxing casts in the adapter and pageSelected throw if a key is missing or has another
     * type.
     */
    private ArrayList<HashMap<String, Object>> mPois = null;		// Poi items to show
    /**
     * Receives clicks on individual pages, not on this view as a whole.
     */
    private CampsiteOfTheDayClickListener clickListener; 				// Campsite of the day on click listener

    /**
     * Builds one page per map in the list, creating each page view only when the ViewPager asks
     * for it.
     */
    private class CampsitePagerAdapter extends PagerAdapter
    {
        /**
         * Shadows the outer mPois and keeps the list passed at construction; RotateRunnable reads
         * it to find the page count.
         */
        private ArrayList<HashMap<String, Object>> mPois = null;
        // Construct
        public CampsitePagerAdapter(ArrayList<HashMap<String, Object>> pois)
        {
            this.mPois = pois;
        }

        @Override
        public int getCount()
        {
            // A null list counts as zero pages, so the pager shows nothing instead of failing.
            if(mPois != null)
                return mPois.size();
            else return 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // instantiateItem returns the page view itself as the key object, so an identity check
            // is enough to match them.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The POI is loaded from the content database by its id on each instantiation, so a
            // page recreated after a swipe reads fresh data.
            int poiId = (int) mPois.get(position).get("ItemId");
            final String text = (String) mPois.get(position).get("Text");
            SQLiteDatabase db = ContentDatabaseHelper.getInstance(getContext());
            final Poi poi = Poi.fromDatabase(db, poiId);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View item = inflater.inflate(mItemLayout, null);
            // The listener receives the POI loaded for this page and the item's "Text" value, both
            // captured as finals when the page is built.
            item.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(clickListener != null)
                        clickListener.OnClick(poi, text);
                }
            });
            BBPoiListViewHolder viewHolder = PoiListUtils.creatViewHolder(item);
            // The host context must be an Activity; any other context type makes this cast throw
            // ClassCastException.
            Activity activity = (Activity) getContext();
            poi.distanceFromCurrentPosition = LocationHelper.getPoiDistanceFromCurrentLocation(poi.lat, poi.lon, activity);
            PoiListUtils.builtPoiListItem(activity, poi, item, viewHolder, null);
            // The item layout's own close panel is hidden because the strip has a single close
            // button for all pages.
            item.findViewById(R.id.panel_close).setVisibility(View.GONE);
            container.addView(item);
            return item;
        }

        /**
         * Removes the same view that instantiateItem added, since that view is also the key
         * object.
         */
        @Override
        public void destroyItem(View container, int position, Object object)
        {
            ( (ViewPager) container ).removeView((View) object);
        }
    }

    public CampsiteOfTheDayView(Context context)
    {
        super(context);
        // With null attributes, init falls back to the default container and item layouts.
        init(context, null);
    }

    public CampsiteOfTheDayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        // In the layout editor the view returns before inflating, touching the database or
        // scheduling timers.
        if(isInEditMode())
            return;
        // Load attributes
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CampsiteOfTheDayView);
        try
        {
            // Indexes 0 and 1 of the styleable array select the container and page layouts;
            // missing attributes fall back to the defaults given here.
            mLayout = typedArray.getResourceId(0, R.layout.campsite_of_the_day_view);
            mItemLayout = typedArray.getResourceId(1, R.layout.map_panel_2);
        }
        finally
        {
            // Recycling in finally releases the TypedArray even if a lookup throws.
            typedArray.recycle();
        }
        // inflate layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContent = inflater.inflate(mLayout, null);
        // add layout
        addView(mContent);
        mPager = (ViewPager) mContent.findViewById(R.id.itemPager);
        // Add On click close listener
        ImageButton closeButton = (ImageButton) mContent.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Storing the close time first gives checkOpen the moment from which it counts the
                // twelve hours.
                Settings.setCampsiteOfTheDayClosed(getContext());
                // slideDown sets the view GONE only when its 250 ms animation ends, well before
                // the first check a minute later.
                slideDown();
                // check every 60 seconds if item can be reopen
                // new re on open time is ¨reopen repeat rate¨ hours after closing time
                mCheckHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        checkOpen();
                    }
                }, CHECK_REPEAT_RATE_MS);
            }
        });
        refresh();
    }


    // check if this item can be open. When closed until more then duration  of ¨REOPEN REPEAT RATE HOURS¨ than open item.
    private void checkOpen()
    {
        // show only when visibility is set to GONE
        if(getVisibility() == View.GONE)
        {
            Calendar closedDate = Settings.getCampsiteOfTheDayClosed(getContext());
            // Example: closed at 08:30, the threshold becomes 20:30, and the first check after
            // that calls refresh.
            closedDate.add(Calendar.HOUR_OF_DAY, REOPEN_REPEAT_RATE_HOURS);
            Calendar now = Calendar.getInstance();
            // after() is strict, so a check at exactly the threshold waits one more minute.
            if(now.after(closedDate))
                refresh();
            else
                // check every 60 seconds if item can be reopen
                mCheckHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        checkOpen();
                    }
                }, CHECK_REPEAT_RATE_MS);
        }
        else
            // check every 60 seconds if item can be reopen
            mCheckHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    checkOpen();
                }
            }, CHECK_REPEAT_RATE_MS);
    }

    private void refresh()
    {
        mPois = null;

        // When there are no items set visibility to gone
        int poiCount = 0;
        if(mPois != null)
            poiCount = mPois.size();
        // A null or empty list hides the view and schedules the next check; otherwise the view is
        // made visible.
        if (poiCount == 0)
        {
            setVisibility(View.GONE);
            // check every 60 seconds if item can be reopen
            mCheckHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    checkOpen();
                }
            }, CHECK_REPEAT_RATE_MS);
        }
        else
        {
            setVisibility(View.VISIBLE);
        }
        // --------------------------------------------------
        // Dots creation
        // --------------------------------------------------
        LinearLayout dotsLayout = (LinearLayout)mContent.findViewById(R.id.sliderDotsLayout);
        // Old dots are removed first so repeated refreshes do not pile up; one dot is added per
        // item and gets its drawable in pageSelected.
        dotsLayout.removeAllViews();
        for (int i = 0; i < poiCount; i++)
        {
            ImageView buttonDot = new ImageView(getContext());
            dotsLayout.addView(buttonDot);
        }

        // --------------------------------------------------
        // At page selection
        // --------------------------------------------------
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i, float v, int i1)
            {
            }

            // This fires for both user swipes and RotateRunnable's setCurrentItem, so every change
            // of page restarts the rotation timer.
            @Override
            public void onPageSelected(int i)
            {
                // At selecting page: reset rotator

                pageSelected(i);
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {
            }
        });
        // pageSelected returns without effect while mPois is null.
        pageSelected(0);

        // --------------------------------------------------
        // Create and set the ViewPager adapter
        // --------------------------------------------------
        CampsitePagerAdapter adapter = new CampsitePagerAdapter(mPois);
        // Setting a new adapter replaces every page built from the previous list.
        mPager.setAdapter(adapter);
    }

    private void pageSelected(int index)
    {
        // The null check keeps dot updates, rotation and the shown notice from running when there
        // is no list.
        if(mPois != null)
        {
            // Move scroll indicator dot to the correct location (match with selected page)
            LinearLayout dotsLayout = (LinearLayout) mContent.findViewById(R.id.sliderDotsLayout);
            for (int i = 0; i < dotsLayout.getChildCount(); i++)
            {
                ImageView buttonDot = (ImageView) dotsLayout.getChildAt(i);

                // Exactly the dot at the selected index gets the highlighted drawable; all others
                // get the plain one.
                if (i == index)
                    buttonDot.setImageResource(R.drawable.slider_dot_selected);
                else
                    buttonDot.setImageResource(R.drawable.slider_dot);
            }

            // New page: restart/create rotator to slide to the next page after the correct delay
            mRotateHandler.removeCallbacksAndMessages(null);
            HashMap<String, Object> item = mPois.get(index);
            int timeout = (int) item.get("TimeOut"); // Sec
            // The previous rotation was cancelled just above, so at most one RotateRunnable is
            // pending at a time.
            RotateRunnable runnable = new RotateRunnable(mPager);
            // TimeOut is in seconds; for example, 8 becomes a delay of 8000 ms.
            mRotateHandler.postDelayed(runnable, timeout * 1000); // mSec

            // Notify server about feature is shown
            int poiId = (int) item.get("ItemId");
            // Runs on every selection, including automatic rotation, so a POI is reported each
            // time its page comes round again.
            Services.markFeatureForPOIAsShown(getContext(), "Camping van de dag", poiId);
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if(isInEditMode())
            return;
        // Polling runs only while attached to a window
        mCheckHandler.removeCallbacksAndMessages(null);
        // Pending checks are cleared first so repeated attaches leave one poller from this path.
        mCheckHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                checkOpen();
            }
        }, CHECK_REPEAT_RATE_MS);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Removing the pending checks before detaching stops the polling loop, because each
        // checkOpen run schedules the next one.
        mCheckHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    // Rotate page (occurs when timer passed)
    private class RotateRunnable implements Runnable
    {
        /**
         * Keeps its own reference to the pager whose adapter and current page it reads when it
         * runs.
         */
        private ViewPager mPager = null;

        public RotateRunnable(ViewPager pager)
        {
            mPager = pager;
        }

        @Override
        public void run()
        {
            // Select next, go back to 0 when at the end
            CampsitePagerAdapter adapter = (CampsitePagerAdapter)mPager.getAdapter();
            // Relies on refresh having set a CampsitePagerAdapter on the pager before this runs.
            ArrayList<HashMap<String, Object>> items = adapter.mPois;
            int item = mPager.getCurrentItem();
            item++;
            // Example: with 3 items on page 2, the index becomes 3, which is not below 3, so the
            // pager wraps to page 0.
            if(item >= items.size())
                item = 0;
            // The smooth move fires onPageSelected, and pageSelected then schedules the next
            // rotation, which keeps the cycle going.
            mPager.setCurrentItem(item, true);
        }
    }
    /**
     * Plays the slide-out animation; the view becomes GONE only when the animation finishes.
     */
    public void slideDown()
    {
        Animation toDown = setLayoutAnim_slidedown();
        startAnimation(toDown);
    }

    // set hide and show animation
    public Animation setLayoutAnim_slidedown()
    {
        AnimationSet set = new AnimationSet(true);
        // Moves along Y from 0 to 1.0 of the view's own height, so it slides down by its full
        // height.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        animation.setDuration(250);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // GONE is the state that checkOpen waits for before it may reopen the strip.
                setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });
        set.addAnimation(animation);
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
        return animation;
    }

    /**
     * This overload is chosen by parameter type, so it sets the per-page listener and leaves
     * View's own click listener untouched.
     */
    public void setOnClickListener(CampsiteOfTheDayClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    public interface CampsiteOfTheDayClickListener
    {
        /**
         * Called with the page's POI and the item's "Text" string.
         */
        public void OnClick(Poi poi, String campSitelocationDate);
    }
}
