package com.talsarel.framework.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductTest {

    /** Acquired = bought or unlocked and not expired (in the table also always available); the store lists by it. */
    @Test
    public void acquiredIsBoughtOrUnlockedAndNotExpired() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        Product.createTable(db);
        Product plain = product(db, 1, false, false, false, false);
        Product bought = product(db, 2, true, false, false, false);
        Product unlocked = product(db, 3, false, true, false, false);
        Product expired = product(db, 4, true, true, true, false);
        product(db, 5, false, false, false, true);

        assertFalse(plain.getIsAcquired());
        assertTrue(bought.getIsAcquired());
        assertTrue(unlocked.getIsAcquired());
        assertFalse(expired.getIsAcquired());
        assertFalse(Product.getIsAcquired(db, 1));
        assertTrue(Product.getIsAcquired(db, 3));
        assertFalse(Product.getIsAcquired(db, 4));
        assertTrue(Product.getIsAcquired(db, 5));
        assertFalse(Product.getIsAcquired(db, 6));

        assertEquals("[1, 4, 5]", ids(ProductList.fromDatabase(db, ProductList.Show.STORE, true, false, false)));
        assertEquals("[2, 3]", ids(ProductList.fromDatabase(db, ProductList.Show.STORE, false, true, false)));
        assertEquals("2,3,5", ProductList.getAcquiredProductIds(db));
    }

    private static Product product(SQLiteDatabase db, int id, boolean bought, boolean unlocked, boolean expired, boolean always) {
        Product p = new Product();
        p.ProductId = id;
        p.SortId = id;
        p.ProductName = "Product " + id;
        p.IsBought = bought;
        p.IsUnlocked = unlocked;
        p.IsExpired = expired;
        p.IsAlwaysAvailable = always;
        p.IsVisibleInStore = true;
        assertTrue(p.save(db));
        return p;
    }

    private static String ids(ProductList products) {
        StringBuilder ids = new StringBuilder("[");
        for (Product p : products) {
            ids.append(ids.length() > 1 ? ", " : "").append(p.ProductId);
        }
        return ids.append("]").toString();
    }
}
