/*
 * A list of Product objects plus static helpers over the local Product table. fromDatabase builds
 * a WHERE clause from a view (map, store or all) and three flags, and returns matching rows
 * ordered by SortId. The acquired-id helpers turn such a result into a comma-separated string.
 * merge writes each in-memory product with Product.save, and clear empties the table without
 * touching any list.
 */
package com.talsarel.framework.iap;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talsarel.framework.db.MpwDatabaseHelper;

import java.util.ArrayList;

public class ProductList extends ArrayList<Product> {
	private static final long serialVersionUID = 7097567330788529857L;

	public static void clear(SQLiteDatabase db) {
		db.execSQL("DELETE FROM Product");
	}
	
	public void merge(SQLiteDatabase db) {
		for (Product p : this) {
			p.save(db);
		}
	}

	public static String getAcquiredProductIds(SQLiteDatabase db) {
		// Acquired means bought or unlocked and not expired, or always available; products 3 and 7
		// give "3,7", and none gives an empty string.
		ProductList p = fromDatabase(db, Show.ALL, false, true, true);
		
		String result = "";
		for (Product s : p) {
			if (!result.equals(""))
				result = result + ",";
			
			result = result + s.ProductId;
		}
		
		return result;
	}
	
	public static String getAcquiredProductIdsMap(SQLiteDatabase db) {
		ProductList p = fromDatabase(db, Show.MAP, false, true, true);
		
		String result = "";
		for (Product s : p) {
			if (!result.equals(""))
				result = result + ",";
			
			result = result + s.ProductId;
		}
		
		return result;
	}
	
	public Product getByProductId(int productId) {
		Product result = null;
		
		for (Product p : this) {
			if (p.ProductId == productId) {
				result = p;
				break;
			}
		}
		
		return result;
	}
	
	public enum Show {
		MAP, STORE, ALL
	}
	
	/**
	 * AND binds tighter than OR in SQL, so with both flags set the two parts combine as
	 * (not-acquired part) OR (acquired part). With neither flag the selection stays empty and
	 * every row is returned.
	 */
	public static ProductList fromDatabase(SQLiteDatabase db, Show show, boolean onlyNonExpiredNonBoughtNonUnlocked, boolean onlyBought, boolean alwaysAvailable) {
		ProductList result = new ProductList();
		
		String selection = "";
		
		String alwaysAvailableClause = "";
		if (alwaysAvailable)
			alwaysAvailableClause = "IsAlwaysAvailable = 1 OR ";
		
		if (show == Show.MAP) {
			if (onlyNonExpiredNonBoughtNonUnlocked) {
				selection += "IsVisibleOnMap = 1 AND NOT ((" + alwaysAvailableClause + " IsBought = 1 OR IsUnlocked = 1) AND IsExpired = 0) ";
			}
			
			if (onlyBought) {
				if (!selection.equals(""))
					selection += "OR ";
				
				selection += "IsVisibleOnMap = 1 AND ((" + alwaysAvailableClause + " IsBought = 1 OR IsUnlocked = 1) AND IsExpired = 0) ";
			}
		} else {
			if (onlyNonExpiredNonBoughtNonUnlocked) {
				selection += "IsVisibleInStore = 1 AND NOT ((" + alwaysAvailableClause + " IsBought = 1 OR IsUnlocked = 1) AND IsExpired = 0) ";
				
				// The store view also hides products whose parent is itself bought or unlocked and
				// not expired; the subquery ignores IsAlwaysAvailable.
				if (show == Show.STORE)
					selection += " AND (ParentProductId IS NULL OR ParentProductId NOT IN (SELECT ProductId FROM Product WHERE (IsBought = 1 OR IsUnlocked = 1) AND IsExpired = 0))";
			}
			
			if (onlyBought) {
				if (!selection.equals(""))
					selection += "OR ";
				
				// Outside the map view, acquired products are not filtered by IsVisibleInStore.
				selection += "((" + alwaysAvailableClause + " IsBought = 1 OR IsUnlocked = 1) AND IsExpired = 0) ";
				
				if (show == Show.STORE)
					selection += " AND (ParentProductId IS NULL OR ParentProductId NOT IN (SELECT ProductId FROM Product WHERE (IsBought = 1 OR IsUnlocked = 1) AND IsExpired = 0))";
			}
		}
		
		Cursor c = db.query("Product",
				null,
				selection,
				null,
				null, null, "SortId");
		try {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Product p = Product.fromCursor(c);
				result.add(p);
				
				c.moveToNext();
			}
		} finally {
			c.close();
		}
		
		return result;
	}
	
	public static boolean hasProducts(SQLiteDatabase db) {
		int c = MpwDatabaseHelper.getCount(db, "Product");
		boolean result = (c > 0);
		
		return result;
	}
	
	/**
	 * First trial product in list order, or null when none.
	 */
	public Product getFirstTrialProduct() {
		Product result = null;
		
		for (Product p : this) {
			if (p.IsTrial) {
				result = p;
				break;
			}
		}
		
		return result;
	}
}
