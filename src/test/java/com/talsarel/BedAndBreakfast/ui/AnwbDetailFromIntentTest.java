package com.talsarel.BedAndBreakfast.ui;

import static com.talsarel.BedAndBreakfast.ui.AnwbDetailTest.byId;
import static com.talsarel.BedAndBreakfast.ui.AnwbDetailTest.shown;
import static com.talsarel.BedAndBreakfast.ui.AnwbDetailTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.host.Host;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The detail of a B&B opened by an Intent with extra "id", as a notification opens it: here the detail is the first
 * screen of the run (no search screen before it).
 */
@RunWith(RobolectricTestRunner.class)
public class AnwbDetailFromIntentTest {

	/** By Intent (as a notification opens it): the B&B of extra "id", and the promotion text of extra "PromoText". */
	@Test
	public void detailFromAnIntentWithId() {
		Host.network(false, true);
		Host.startServer();
		AnwbList.currentPoi = null;
		AnwbDetail detail = Robolectric.buildActivity(AnwbDetail.class, new Intent(RuntimeEnvironment.getApplication(), AnwbDetail.class)
				.putExtra("id", 104).putExtra("PromoText", "Nu met korting")).setup().get();
		Host.settle();
		View root = detail.getWindow().getDecorView();
		assertEquals("Boerderij De Linde", detail.getTitle().toString());
		assertEquals("7101 NB Winterswijk", text(root, R.id.address_zip_city));
		assertEquals("Nu met korting", text(root, R.id.promoText));
		assertTrue(shown(root, R.id.promoText));
		assertEquals(View.GONE, root.findViewById(R.id.action_corner).getVisibility());
	}

	/** Without data traffic: the downloaded image of the B&B, else its thumbnail, else the no-photo image. */
	@Test
	public void photosOfflineFromTheDownloadedImagesOrThumbs() throws Exception {
		Host.network(false, true);
		Context app = RuntimeEnvironment.getApplication();
		writeJpeg(new File(Utils.getDownloadedImagesDir(app), "101.jpg"), 300);
		writeJpeg(new File(Utils.getThumbImagesDir(app), "102.jpg"), 100);
		assertEquals(300, iconWidth(byId(101)));
		assertEquals(100, iconWidth(byId(102)));
		ImageView none = (ImageView) byId(103).findViewById(R.id.content_icon);
		assertEquals(R.drawable.detail_no_photo, shadowOf(none.getDrawable()).getCreatedFromResId());
	}

	private static void writeJpeg(File file, int width) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private static int iconWidth(AnwbDetail detail) {
		assertEquals(View.GONE, detail.findViewById(R.id.current_image_indicator_layout).getVisibility());
		return ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.content_icon)).getDrawable()).getBitmap().getWidth();
	}

	/** The icons show for value "1" only; the prices show as range, single price, or not at all. */
	@Test
	public void iconsAndPricesFollowTheValues() {
		Host.network(false, true);
		View root = byId(101).getWindow().getDecorView();
		assertTrue(shown(root, R.id.icon_cycling) && shown(root, R.id.icon_walking) && shown(root, R.id.icon_kids)
				&& shown(root, R.id.icon_no_dogs) && shown(root, R.id.icon_no_smoking));
		assertEquals(View.GONE, root.findViewById(R.id.icon_no_kids).getVisibility()); // "0"
		assertEquals(View.GONE, root.findViewById(R.id.icon_wheelchair).getVisibility()); // no value

		root = byId(102).getWindow().getDecorView();
		assertEquals("1 persoon: € 60,00\n2 personen: € 72,50", text(root, R.id.price));
		root = byId(104).getWindow().getDecorView();
		assertEquals("1 persoon: € 55,00\n2 personen: € 65,00 - 75,00", text(root, R.id.price));
		assertTrue(shown(root, R.id.icon_wheelchair));
		assertEquals(View.GONE, root.findViewById(R.id.icon_no_dogs).getVisibility()); // "0"
		root = byId(103).getWindow().getDecorView();
		assertEquals(View.GONE, root.findViewById(R.id.price).getVisibility());
	}
}
