package com.talsarel.BedAndBreakfast.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.model.SearchResultItem;
import com.talsarel.BedAndBreakfast.model.Settings;
import com.talsarel.BedAndBreakfast.model.filter.FilterItem;
import com.talsarel.BedAndBreakfast.uiparts.ClearableEditText;
import com.talsarel.host.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Steps on the search screen AnwbList and its filter screen that the search tests share. */
final class SearchScreen {
    private SearchScreen() {
    }

    /**
     * The search screen as AnwbSplash opens it (the location notice already seen), on the mobile
     * network, the device at lat/lon.
     */
    static ActivityController<AnwbList> open(double lat, double lon) {
        Host.startServer();
        Host.network(false, true);
        Context app = RuntimeEnvironment.getApplication();
        Settings.setShownLocationMessage(app, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ActivityController<AnwbList> screen = Robolectric.buildActivity(AnwbList.class, new Intent(app, AnwbList.class)).setup();
        Host.settle();
        return screen;
    }

    /** The ids of the B&Bs listed, in order. */
    static String rows(AnwbList list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.listView.getAdapter().getCount(); i++) {
            Object item = list.listView.getAdapter().getItem(i);
            if (item instanceof Poi) sb.append(sb.length() > 0 ? " " : "").append(((Poi) item).id);
        }
        return sb.toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The count above the list or map, "" while hidden. */
    static String count(AnwbList list) {
        return visible(list, R.id.campingZoekenTitle) ? text(list, R.id.campingZoekenTitle) : "";
    }

    static void type(AnwbList list, String text) {
        ((ClearableEditText) list.findViewById(R.id.searchBar)).edit_text.setText(text);
        Host.settle();
    }

    private static String shown(SearchResultItem item) {
        return item.isTitle ? "[" + item.name + "]" : item.searchResultType == 1 ? item.region : item.searchResultType == 2 ? item.city : item.name;
    }

    /** The suggestion rows as shown, section titles in brackets. */
    static String suggestions(AnwbList list) {
        ListView lv = (ListView) list.findViewById(R.id.listview_autosuggest);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            sb.append(i > 0 ? "|" : "").append(shown((SearchResultItem) lv.getAdapter().getItem(i)));
        }
        return sb.toString();
    }

    /** Taps the suggestion row that shows {@code name}. */
    static void pick(AnwbList list, String name) {
        ListView lv = (ListView) list.findViewById(R.id.listview_autosuggest);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (name.equals(shown((SearchResultItem) lv.getAdapter().getItem(i)))) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                Host.settle();
                return;
            }
        }
        throw new AssertionError(name + " not in " + suggestions(list));
    }

    static boolean visible(AnwbList list, int id) {
        return list.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A finger tap at x, y of the view. */
    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.settle();
    }

    /** The rows of the filter screen's list, checked ones marked [x]. */
    static String filterRows(FilterActivity filter) {
        ListView lv = (ListView) filter.findViewById(R.id.filter_list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof FilterItem) sb.append(sb.length() > 0 ? "|" : "").append(((FilterItem) o).name).append(((FilterItem) o).checked ? "[x]" : "");
        }
        return sb.toString();
    }

    /** Taps the row {@code name} of the filter screen's list. */
    static void tapFilter(FilterActivity filter, String name) {
        ListView lv = (ListView) filter.findViewById(R.id.filter_list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof FilterItem && name.equals(((FilterItem) o).name)) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                Host.settle();
                return;
            }
        }
        throw new AssertionError(name + " not in " + filterRows(filter));
    }

    /** Opens the filter screen from the list's "Filters" label (the list pauses under it). */
    static FilterActivity openFilters(ActivityController<AnwbList> screen) {
        screen.get().findViewById(R.id.filter_label).performClick();
        screen.pause().stop();
        return (FilterActivity) Host.follow(screen.get());
    }

    /** Back on the list after the filter screen closed. */
    static void backFromFilters(ActivityController<AnwbList> screen) {
        screen.restart().start().resume();
        Host.settle();
    }
}
