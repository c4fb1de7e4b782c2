/*
 * Array adapter whose rows are inflated and filled by an ItemBuilder, and which starts loading the
 * next page when a set row is drawn. Callers register the loader runnable, page size and first
 * boundary with setOnNextPageBoundaryReachedAction, then move the boundary with
 * updateBoundaryPosition as pages arrive. getView asks the builder for each item's layout, lets
 * the builder bind the row and then checks the boundary.
 */
package com.talsarel.framework.list.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;
import java.util.WeakHashMap;

public class MPWPagedAdapter extends ArrayAdapter<Object> {

    private static final String LOG_TAG = MPWPagedAdapter.class.toString();

    public Runnable nextBoundaryRunnable;
    public int pageSize;
    public int boundaryPosition; // When the boundary (listview-selected-index = boundaryPosition) is reached, then a request is executed to fetch next page.

    public ItemBuilder builder;
    public Activity activity;

    /**
     * Only this constructor sets builder and activity, which getView needs; resource 0 is passed
     * because rows come from the builder's layouts.
     */
    public MPWPagedAdapter(Activity a, ItemBuilder pbuilder) {
        super(a, 0);
        activity = a;
        builder = pbuilder;


    }

    public MPWPagedAdapter(Context context, int resource, int textViewResourceId, List<Object> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public MPWPagedAdapter(Context context, int resource, int textViewResourceId, Object[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public MPWPagedAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public MPWPagedAdapter(Context context, int resource, List<Object> objects) {
        super(context, resource, objects);
    }

    public MPWPagedAdapter(Context context, int resource, Object[] objects) {
        super(context, resource, objects);
    }

    public void setOnNextPageBoundaryReachedAction(Runnable onNextBoundaryRunnable, int pageItemCount, int nextPageBoundaryPosition)
    {
        nextBoundaryRunnable = onNextBoundaryRunnable;
        pageSize = pageItemCount;
        boundaryPosition = nextPageBoundaryPosition;
    }

    public boolean atNextBoundary(int position)
    {
        return position == boundaryPosition;
    }

    /**
     * Puts the boundary half a page before the end of the loaded items: with pageSize 20, page 0
     * and page 1 both give 10, page 2 gives 30 and page 3 gives 50.
     */
    public void updateBoundaryPosition (int currentPageNr)
    {
        if (currentPageNr == 0)
            boundaryPosition = pageSize / 2;
        else
            boundaryPosition = (pageSize * currentPageNr) - (pageSize / 2);

        Log.e(LOG_TAG, "increasePageNumber; boundaryPosition: " + boundaryPosition);
    }


    private LayoutInflater vi;
    /**
     * Remembers the layout each inflated row came from; weak keys let rows the list drops be
     * collected.
     */
    private final WeakHashMap<View, Integer> rowLayouts = new WeakHashMap<View, Integer>();

    public View getView(int position, View convertView, ViewGroup parent) {
        Object i = getItem(position);
        Integer rowLayout = builder.getItemResource(i);
        if( convertView == null || !rowLayout.equals(rowLayouts.get(convertView)) ) {
            if( vi == null )
                vi = LayoutInflater.from(activity);
            // A recycled view is reused only when it was inflated from the same row layout.
            convertView = vi.inflate(rowLayout, null);
            rowLayouts.put(convertView, rowLayout);
        }
        builder.Build(position, i, convertView, activity);
        // This fires each time the boundary row is built, including when scrolling back, until
        // updateBoundaryPosition moves it; the runnable runs on a new thread, not the UI thread.
        if (atNextBoundary(position)) {
            // Fetch next page
            new Thread(nextBoundaryRunnable).start();
        }
        return convertView;
    }
}
