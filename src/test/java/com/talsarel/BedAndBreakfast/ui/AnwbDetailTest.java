package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.model.PromotionsList;
import com.talsarel.BedAndBreakfast.model.Settings;
import com.talsarel.framework.db.MpwDatabaseHelper;
import com.talsarel.framework.maps.MapsWebService;
import com.talsarel.framework.maps.OfflineMap;
import com.talsarel.framework.mpwmaps.ui.MpwMap;
import com.talsarel.framework.mpwmaps.ui.offline.OfflineMapView;
import com.talsarel.framework.utils.MpwFileUtils;
import com.talsarel.host.Host;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The detail of a B&B (AnwbDetail), opened from the search screen or by an Intent with extra "id". */
@RunWith(RobolectricTestRunner.class)
public class AnwbDetailTest {

	/** The search screen as AnwbSplash opens it (not the first start), its row of B&B {@code id} tapped: the detail. */
	static AnwbDetail fromList(int id) {
		Host.startServer();
		Context app = RuntimeEnvironment.getApplication();
		Settings.setShownLocationMessage(app, true);
		AnwbList list = Robolectric.buildActivity(AnwbList.class, new Intent(app, AnwbList.class)).setup().get();
		Host.settle();
		for (int i = 0; i < list.listView.getCount(); i++) {
			Object item = list.listView.getItemAtPosition(i);
			if (item instanceof Poi && ((Poi) item).id == id) {
				list.listView.performItemClick(list.listView.getAdapter().getView(i, null, list.listView), i, i);
				return (AnwbDetail) Host.follow(list);
			}
		}
		throw new AssertionError("no row " + id);
	}

	/** The detail as a notification (FencingReceiver) opens it: an Intent with extra "id". */
	static AnwbDetail byId(int id) {
		Host.startServer();
		AnwbList.currentPoi = null;
		AnwbDetail detail = Robolectric.buildActivity(AnwbDetail.class,
				new Intent(RuntimeEnvironment.getApplication(), AnwbDetail.class).putExtra("id", id)).setup().get();
		Host.settle();
		return detail;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static boolean shown(View root, int id) {
		return root.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Name, place, description, prices, icons and promotion of a B&B tapped in the list; more/less text. */
	@Test
	public void detailFromTheListShowsTheBandB() {
		Host.network(false, true);
		Host.startServer();
		PromotionsList.refreshList(RuntimeEnvironment.getApplication(), sender -> { });
		AnwbDetail detail = fromList(101);
		View root = detail.getWindow().getDecorView();
		assertEquals("De Duinhoeve", detail.getTitle().toString());
		assertEquals("Duinhoeve", text(root, R.id.route_title));
		assertEquals("Duinweg 12, ", text(root, R.id.address));
		assertEquals("1861 AB Bergen", text(root, R.id.address_zip_city));
		assertEquals("Nederland", text(root, R.id.country));
		assertEquals("1 persoon: € 70,00 - 80,00\n2 personen: € 85,00 - 99,50", text(root, R.id.price));
		assertTrue(text(root, R.id.description).startsWith("Sfeervolle boerderij achter de duinen"));
		assertEquals("Meer informatie", text(root, R.id.descriptionArrowRight));

		detail.toggleDescription(root.findViewById(R.id.descriptionArrowRight));
		assertTrue(shown(root, R.id.description_long));
		assertTrue(text(root, R.id.description_long).contains("Parkeren op eigen terrein"));
		assertEquals("Minder informatie", text(root, R.id.descriptionArrowRight));
		detail.toggleDescription(root.findViewById(R.id.descriptionArrowRight));
		assertTrue(shown(root, R.id.description));
		assertEquals("Meer informatie", text(root, R.id.descriptionArrowRight));

		assertTrue(shown(root, R.id.action_corner));
		detail.toggleActie(root.findViewById(R.id.actie_button));
		assertTrue(shown(root, R.id.promotions_list_layout));
		assertEquals("Aanbieding", text(root, R.id.promotion_type));
		assertEquals("Derde nacht gratis", text(root, R.id.promotion_title));
	}

	private static void swipeLeft(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 80, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 80, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 80, 0));
		Host.settle();
	}

	private static int imageWidth(View item) {
		return ((BitmapDrawable) ((ImageView) item.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth();
	}

	/** On Wi-Fi: the B&B's photos from the server, swiped, and the full-screen viewer opened by a tap and closed by back. */
	@Test
	public void photosFromTheServerSwipeAndFullScreen() {
		Host.network(true, false);
		AnwbDetail detail = fromList(101);
		View root = detail.getWindow().getDecorView();
		ViewFlipper flipper = (ViewFlipper) root.findViewById(R.id.image_flipper);
		assertEquals(2, flipper.getChildCount());
		assertEquals(2, ((ViewGroup) root.findViewById(R.id.current_image_indicator_layout)).getChildCount());
		assertEquals(480, imageWidth(flipper.getChildAt(0)));
		assertTrue(new File(detail.getCacheDir(), Integer.toHexString("http://www.photos.example/Photos/101-1.jpg".hashCode()) + ".JPEG").exists());

		swipeLeft(flipper);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(480, imageWidth(flipper.getChildAt(1)));

		SearchScreen.tap(flipper, 100, 80);
		assertTrue(shown(root, R.id.fullscreen_imageviewer));
		assertEquals(1, ((ViewFlipper) root.findViewById(R.id.image_flipper_fullscreen)).getDisplayedChild());
		detail.onBackPressed();
		assertEquals(View.GONE, root.findViewById(R.id.fullscreen_imageviewer).getVisibility());
		assertFalse(detail.isFinishing());
	}

	private static void drawFrame(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		Host.settle();
	}

	/** The map view that {@code activity} put into its R.id.map_detail. */
	static MpwMap map(Activity activity) {
		return (MpwMap) ((ViewGroup) activity.findViewById(R.id.map_detail)).getChildAt(0);
	}

	/**
	 * Online: the small map on the B&B at zoom 11; a tap opens the full-screen map on it, whose menu item shows
	 * the B&B and my location together, whose button switches to satellite, and which goes offline and online with
	 * the network.
	 */
	@Test
	public void smallMapOpensTheFullScreenMapOnline() {
		Host.network(false, true);
		Context app = RuntimeEnvironment.getApplication();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.37);
		here.setLongitude(4.89);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		AnwbDetail detail = fromList(101);
		assertEquals(View.GONE, detail.findViewById(R.id.noMapImage).getVisibility());
		CameraPosition camera = map(detail).mapOnline.getCameraPosition();
		assertEquals(52.6637, camera.target.latitude, 1e-6);
		assertEquals(4.6992, camera.target.longitude, 1e-6);
		assertEquals(11f, camera.zoom, 0f);

		SearchScreen.tap(map(detail).onlineMapFragment.getView(), 10, 10);
		AnwbDetailFullscreenMap full = (AnwbDetailFullscreenMap) Host.follow(detail);
		GoogleMap fullMap = map(full).mapOnline;
		assertEquals(52.6637, fullMap.getCameraPosition().target.latitude, 1e-6);
		assertEquals(11f, fullMap.getCameraPosition().zoom, 0f);

		shadowOf(full).clickMenuItem(R.id.action_current_location);
		Host.settle();
		LatLngBounds shown = fullMap.getProjection().getVisibleRegion().latLngBounds;
		assertTrue(shown.contains(new LatLng(52.6637, 4.6992)) && shown.contains(new LatLng(52.37, 4.89)));
		assertTrue(fullMap.getCameraPosition().zoom < 11f);

		Button mapSat = (Button) full.findViewById(R.id.button_map_sat);
		assertTrue(mapSat.isShown());
		mapSat.performClick();
		assertEquals(full.getString(R.string.map_button_change_tiles_terrain), mapSat.getText().toString());

		View online = map(full).onlineMapFragment.getView();
		Host.network(false, false);
		full.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		Host.settle();
		assertEquals(View.INVISIBLE, online.getVisibility());
		Host.network(false, true);
		full.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				((ConnectivityManager) full.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()));
		Host.settle();
		assertEquals(View.VISIBLE, online.getVisibility());
	}

	/**
	 * Offline: without a downloaded map the no-map image; with the downloaded map of the B&B's country that map,
	 * whose tap opens the full-screen map offline on the B&B (a B&B in another country keeps the no-map image).
	 */
	@Test
	public void smallMapOfflineShowsTheDownloadedMapOfTheCountry() throws Exception {
		Host.network(false, false);
		assertTrue(shown(byId(101).getWindow().getDecorView(), R.id.noMapImage));

		// The Netherlands' map downloaded, as the offline maps screen leaves it.
		Host.network(false, true);
		Context app = RuntimeEnvironment.getApplication();
		OfflineMap nl = MapsWebService.GetOfflineMapsInfo(app).get(0);
		nl.insert(MpwDatabaseHelper.getInstance(app));
		try (InputStream in = new URL(nl.MapFile).openStream()) {
			Files.copy(in, new File(MpwFileUtils.getAppFilesDir(app), "nederland.zip").toPath());
		}
		Host.network(false, false);

		assertTrue(shown(byId(106).getWindow().getDecorView(), R.id.noMapImage));
		AnwbDetail detail = byId(101);
		assertEquals(View.GONE, detail.findViewById(R.id.noMapImage).getVisibility());
		OfflineMapView small = map(detail).mapOffline;
		assertTrue(small.isShown());
		SearchScreen.tap(small, 10, 10);
		AnwbDetailFullscreenMap full = (AnwbDetailFullscreenMap) Host.follow(detail);
		OfflineMapView fullMap = map(full).mapOffline;
		assertTrue(fullMap.isShown());
		drawFrame(full); // the host draws nothing by itself: the map's move to the B&B ends in a drawn frame
		assertEquals((int) nl.MaxZoomLevel, fullMap.getZoomLevel()); // zoom 11, as far as this map goes
		assertEquals(52.6637, fullMap.getMapCenter().getLatitude(), 0.01);
		assertEquals(4.6992, fullMap.getMapCenter().getLongitude(), 0.01);
	}

	static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** The Intent {@code activity} started last; for a chooser the Intent it offers. */
	static Intent started(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return Intent.ACTION_CHOOSER.equals(next.getAction()) ? (Intent) next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
	}

	/** Book (offline message without data traffic), website, call, e-mail and share end in their Intents. */
	@Test
	public void detailButtonsEndInTheirIntents() {
		Host.network(false, true);
		AnwbDetail detail = fromList(101);
		detail.doBook(null);
		assertEquals("Hiervoor is een internetverbinding nodig.", message(Host.dialog()));
		Host.dialog().dismiss();
		assertEquals(null, shadowOf(detail).getNextStartedActivity());

		Host.network(true, false);
		detail.doBook(null);
		assertEquals("http://www.booking-site.example/101", started(detail).getDataString());
		detail.doWebsite(detail.findViewById(R.id.website_button));
		assertEquals("http://www.duinhoeve.example", started(detail).getDataString());
		detail.doBel(detail.findViewById(R.id.belLayout));
		assertEquals("072-5812345", message(Host.dialog()));
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		Intent call = started(detail);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:072-5812345", call.getDataString());
		detail.doEmail(detail.findViewById(R.id.emailLayout));
		assertEquals("info@duinhoeve.example", started(detail).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		detail.doDelen(detail.findViewById(R.id.delenText));
		Intent share = started(detail);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Bekijk De Duinhoeve in Bergen in de " + detail.getString(R.string.app_long_name)
				+ " app: http://www.booking-site.example/101", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The facilities, contact (call, website, e-mail) and route (navigation) screens of the detail. */
	@Test
	public void facilitiesContactAndRouteScreens() {
		Host.network(true, false);
		AnwbDetail detail = fromList(101);
		detail.doFacilities(detail.findViewById(R.id.facilitiesText));
		Activity facilities = Host.follow(detail);
		assertTrue(text(facilities.getWindow().getDecorView(), R.id.description).contains("Fietsenstalling"));

		detail.doContactGegevens(null);
		ContactGegevens contact = (ContactGegevens) Host.follow(detail);
		contact.doBel(contact.findViewById(R.id.belLayout));
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("tel:072-5812345", started(contact).getDataString());
		contact.doWebsite(null);
		assertEquals("http://www.duinhoeve.example", started(contact).getDataString());
		contact.doEmail(contact.findViewById(R.id.emailLayout));
		Intent mail = started(contact);
		assertEquals("info@duinhoeve.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Informatie aanvraag uit de " + contact.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));

		detail.doPlanRoute(null);
		RouteDescription route = (RouteDescription) Host.follow(detail);
		View root = route.getWindow().getDecorView();
		assertEquals("De Duinhoeve", text(root, R.id.title));
		assertEquals("1861 AB Bergen", text(root, R.id.address_zip_city));
		route.doPlanRoute(null);
		assertEquals("google.navigation:q=52.6637,4.6992", started(route).getDataString());
	}
}
