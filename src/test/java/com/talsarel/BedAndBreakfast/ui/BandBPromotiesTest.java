package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.db.SettingsDatabaseHelper;
import com.talsarel.BedAndBreakfast.model.Favorite;
import com.talsarel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BandBPromoties: nothing in the app starts it, so it is started by its Intent. */
@RunWith(RobolectricTestRunner.class)
public class BandBPromotiesTest {

	/** It lists the favourites newest first; a row opens the detail with caller "Promotions". */
	@Test
	public void listsTheFavouritesAndOpensTheDetail() {
		Host.startServer();
		Host.network(false, true);
		Context app = RuntimeEnvironment.getApplication();
		for (int id : new int[] { 103, 106 }) {
			Favorite favorite = new Favorite();
			favorite.id = id;
			favorite.added = id * 1000L;
			favorite.save(SettingsDatabaseHelper.getInstance(app));
		}
		BandBPromoties promoties = Robolectric.buildActivity(BandBPromoties.class, new Intent(app, BandBPromoties.class)).setup().get();
		Host.settle();
		ListView list = (ListView) promoties.findViewById(R.id.listView);
		assertEquals("106 103", AnwbFavorietenTest.rows(list));
		list.performItemClick(list.getChildAt(0), 0, 0);
		AnwbDetail detail = (AnwbDetail) Host.follow(promoties);
		assertEquals("Gastenkamers Het Begijnhof", detail.getTitle().toString());
		assertEquals("Promotions", AnwbDetail.getCaller_2());
	}
}
