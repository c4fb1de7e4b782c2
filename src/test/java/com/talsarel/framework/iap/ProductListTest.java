package com.talsarel.framework.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talsarel.framework.db.MpwDatabaseHelper;
import com.talsarel.framework.utils.MpwUtils;
import com.talsarel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ProductListTest {

    /** The server's products land in mpw.db with their null fields kept; a later read updates the same rows. */
    @Test
    public void serverProductsAreMergedIntoMpwDb() throws Exception {
        Host.startServer();
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = MpwDatabaseHelper.getInstance(context);
        MpwUtils.UpdateUnlockedProducts(context);
        Product map = Product.fromDatabase(10101, db);
        assertEquals(10100, map.ParentProductId);
        assertEquals(1.99, map.Price, 1e-9);
        assertEquals(52.2, map.Lat, 1e-9);
        assertFalse(map.IsBought);
        Product trial = Product.fromDatabase(10199, db);
        assertFalse(trial.PriceSpecified || trial.LatSpecified || trial.ExpirationDateSpecified);
        assertTrue(trial.IsTrial && trial.IsVirtual);

        ReplacementServer.markBought(10101);
        IAPWebService.ExpireTrialProductPurchase(context);
        long now = System.currentTimeMillis() / 1000;
        MpwUtils.UpdateUnlockedProducts(context);
        assertEquals(3, MpwDatabaseHelper.getCount(db, "Product"));
        assertTrue(Product.getIsAcquired(db, 10101));
        trial = Product.fromDatabase(10199, db);
        assertTrue(trial.IsExpired);
        assertTrue(Math.abs(trial.ExpirationDate - now) < 60);
    }
}
