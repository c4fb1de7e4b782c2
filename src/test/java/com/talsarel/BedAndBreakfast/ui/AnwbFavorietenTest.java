package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.db.SettingsDatabaseHelper;
import com.talsarel.BedAndBreakfast.model.Favorite;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Favourites: saved from the detail, listed by the menu's favourites screen (AnwbFavorieten). */
@RunWith(RobolectricTestRunner.class)
public class AnwbFavorietenTest {

	static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			sb.append(((Poi) list.getItemAtPosition(i)).id).append(' ');
		}
		return sb.toString().trim();
	}

	private static int favouriteIcon(AnwbDetail detail) {
		return shadowOf(((ImageView) detail.findViewById(R.id.iv_favorites_button)).getDrawable()).getCreatedFromResId();
	}

	private static Favorite stored(int id) {
		return Favorite.fromDatabase(SettingsDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()), id);
	}

	/**
	 * Favourites saved on the detail are listed newest first; a row opens its detail; remove mode deletes a row;
	 * a second tap on the detail's button removes the favourite and an empty list shows its empty image.
	 */
	@Test
	public void favouritesNewestFirstOpenAndRemove() throws Exception {
		Host.network(false, true);
		AnwbDetail first = AnwbDetailTest.fromList(101);
		assertEquals(R.drawable.ic_icon_bewaar, favouriteIcon(first));
		first.doAddFavorieten(null);
		assertEquals(R.drawable.ic_icon_bewaard, favouriteIcon(first));
		assertEquals("Toegevoegd aan favorieten", ShadowToast.getTextOfLatestToast());
		Thread.sleep(5);
		AnwbDetail second = AnwbDetailTest.fromList(105);
		second.doAddFavorieten(null);
		assertNotNull(stored(105));

		AnwbFavorieten favourites = (AnwbFavorieten) Host.fromMenu(R.id.favorietenMenuButton);
		ListView list = (ListView) favourites.findViewById(R.id.listView);
		assertEquals("105 101", rows(list));
		list.performItemClick(list.getChildAt(0), 0, 0);
		AnwbDetail opened = (AnwbDetail) Host.follow(favourites);
		assertEquals("Café-Château Lüdenhof", opened.getTitle().toString());
		assertEquals("Favorites", AnwbDetail.getCaller_2());
		assertEquals(R.drawable.ic_icon_bewaard, favouriteIcon(opened));

		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.deleteButton).getVisibility());
		shadowOf(favourites).clickMenuItem(R.id.action_remove_favorites);
		Host.settle();
		list.getChildAt(0).findViewById(R.id.deleteButton).performClick();
		Host.settle();
		assertEquals("101", rows(list));
		assertNull(stored(105));

		AnwbDetail again = AnwbDetailTest.fromList(101);
		assertEquals(R.drawable.ic_icon_bewaard, favouriteIcon(again));
		again.doAddFavorieten(null);
		assertNull(stored(101));
		assertEquals(R.drawable.ic_icon_bewaar, favouriteIcon(again));
		assertEquals("Verwijderd uit favorieten", ShadowToast.getTextOfLatestToast());
		AnwbFavorieten empty = (AnwbFavorieten) Host.fromMenu(R.id.favorietenMenuButton);
		assertEquals(View.VISIBLE, empty.findViewById(R.id.noFavoritesImage).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.listView).getVisibility());
	}
}
