/*
 * Represents one in-app product and converts it between a server JSON object, a row of the local
 * Product table and plain fields. ExpirationDate, ParentProductId, Price, Lat and Lon each pair
 * with a Specified flag, so a JSON null or SQL NULL is carried as unset rather than zero and is
 * written back as NULL. save updates the row by ProductId and inserts only when no row was
 * updated. createTable must have run before any row method, and fromCursor depends on the column
 * order it declares.
 */
package com.talsarel.framework.iap;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talsarel.framework.utils.MpwUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class Product implements Serializable {
	private static final long serialVersionUID = 4149326647599638027L;
	
	public int ProductId;
	public int ParentProductId;
	public boolean ParentProductIdSpecified = false;
	public String ProductName;
	public String Description;
	public String ProductImage;
	/**
	 * Seconds since the Unix epoch; getNotifyExpiration multiplies this by 1000 to get
	 * milliseconds.
	 */
	public int ExpirationDate;
	public boolean ExpirationDateSpecified = false;
	public boolean IsExpired;
	public boolean IsBought;
	public boolean IsUnlocked;
	public boolean IsVirtual;
	public boolean IsAlwaysAvailable;
	public boolean IsVisibleOnMap;
	public boolean IsVisibleInStore;
	public double Price;
	public boolean PriceSpecified = false;
	public double Lat;
	public boolean LatSpecified = false;
	public double Lon;
	public boolean LonSpecified = false;
	public int SortId;
	/**
	 * Not part of the server JSON, so fromJson leaves it false; only the local table round-trips
	 * it.
	 */
	public boolean ExpirationNotified = false;
	public boolean IsTrial;
	
	public static Product fromJson(JSONObject json) throws Exception {
		Product result = new Product();

		// JSONObject.get throws JSONException when a key is missing, so every key read here must
		// exist in the reply; only an explicit null clears a Specified flag.
		result.ExpirationDateSpecified = json.get("ExpirationDate") != JSONObject.NULL;
		if (result.ExpirationDateSpecified) {
			String jsonDateValue = json.getString("ExpirationDate");
			// Takes the digits from the seventh character up to the first closing bracket, e.g.
			// /Date(1500000000000)/ gives 1500000000000 ms, stored as 1500000000 s.
			String dateValue = jsonDateValue.substring(6, jsonDateValue.indexOf(")"));
			result.ExpirationDate = (int) (Long.parseLong(dateValue) / 1000);
		}
		result.IsExpired = json.getBoolean("IsExpired");
		result.IsUnlocked = json.getBoolean("IsUnlocked");
		result.IsBought = json.getBoolean("IsBought");
		result.Description = json.getString("Description");
		result.ProductId = json.getInt("ProductId");
		result.ProductName = json.getString("ProductName");
		result.ProductImage = json.getString("ProductImage");
		result.ParentProductIdSpecified = json.get("ParentProductId") != JSONObject.NULL;
		if (result.ParentProductIdSpecified)
			result.ParentProductId = json.getInt("ParentProductId");
		result.IsVirtual = json.getBoolean("IsVirtual");
		result.IsAlwaysAvailable = json.getBoolean("IsAlwaysAvailable");
		result.IsVisibleOnMap = json.getBoolean("IsVisibleOnMap");
		result.IsVisibleInStore = json.getBoolean("IsVisibleInStore");
		result.PriceSpecified = json.get("Price") != JSONObject.NULL;
		if (result.PriceSpecified)
			result.Price = json.getDouble("Price");
		result.LatSpecified = json.get("Lat") != JSONObject.NULL;
		if (result.LatSpecified)
			result.Lat = json.getDouble("Lat");
		result.LonSpecified = json.get("Lon") != JSONObject.NULL;
		if (result.LonSpecified)
			result.Lon = json.getDouble("Lon");
		result.SortId = json.getInt("SortId");
		result.IsTrial = json.getBoolean("IsTrial");
		
		return result;
	}
	
	public static void createTable(SQLiteDatabase db) {
		// fromCursor reads columns by position, so this order must match its indices 0 to 18.
		// Booleans are kept as INTEGER 0 or 1, and ProductId is the primary key.
		db.execSQL("CREATE TABLE Product (ProductId INTEGER, "  + "ParentProductId INTEGER, " + "ProductName TEXT, "
				+ "Description TEXT, " + "ProductImage TEXT, " + "ExpirationDate INTEGER, " + "IsExpired INTEGER, "
				+ "IsBought INTEGER, " + "IsUnlocked INTEGER, " + "IsVirtual INTEGER, " + "IsAlwaysAvailable INTEGER, " + "IsVisibleOnMap INTEGER, "
				+ "IsVisibleInStore INTEGER, " + "Price REAL, " + "Lat REAL, " + "Lon REAL, " + "SortId INTEGER, " + "ExpirationNotified INTEGER, " 
				+ "IsTrial INTEGER, " + "PRIMARY KEY(ProductId) )");
	}

	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any schema older than version 23 gets a freshly created table, and all stored product
		// rows are discarded.
		if (oldVersion < 23) {
			dropTable(db);
			createTable(db);
		}
	}

	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS Product");
	}
	
	public boolean insert(SQLiteDatabase db) {
		long rowId = db.insert("Product", null, this.toValues());
		// insert returns the new row id, or -1 on failure
		boolean result = rowId != -1;
		
		return result;
	}
	
	public boolean update(SQLiteDatabase db) {
		// ProductId is the primary key, so at most one row matches; 0 means the product is not
		// stored yet.
		int rowsUpdated = db.update("Product", toValues(), "ProductId=?", new String[] { Integer.toString(this.ProductId) });
		boolean result = rowsUpdated == 1;
		
		return result;
	}
	
	public boolean save(SQLiteDatabase db) {
		// Tries update first and inserts only when no row changed, which makes save an upsert
		// keyed by ProductId.
		boolean result = update(db);
		if (!result) result = insert(db);
		
		return result;
	}
	
	public boolean getIsAcquired() {
		// Unlike the static overload, IsAlwaysAvailable does not count here, and a bought but
		// expired product gives false.
		boolean result = (IsBought || IsUnlocked) && !IsExpired;
		
		return result;
	}
	
	public static boolean getIsAcquired(SQLiteDatabase db, int productId) {
		boolean result;
		
		// Here an always-available product counts as acquired. The result is true when this id's
		// row passes the filter, and the cursor is closed either way.
		Cursor c = db.query("Product",
				null,
				"(IsAlwaysAvailable = 1 OR IsBought = 1 OR IsUnlocked = 1) AND IsExpired = 0 AND ProductId=?",
				new String[] { Integer.toString(productId) },
				null, null, null);
		try {
			result = c.moveToFirst();
		} finally {
			c.close();
		}
		
		return result;
	}
	
	public boolean getNotifyExpiration() {
		boolean result = false;
		
		// Trial products, products already notified and products without an expiration date never
		// trigger the reminder.
		if (this.ExpirationDateSpecified && !this.ExpirationNotified && !this.IsTrial) {
			// ExpirationDate is stored in seconds
			Calendar expirationDateMinus1Month = IAPWebService.getServerCalendarInstance();
			expirationDateMinus1Month.setTimeInMillis((long)this.ExpirationDate * 1000L);
			// Calendar clamps the day, so an expiry on 31 March in GMT opens the window on 28 or
			// 29 February.
			expirationDateMinus1Month.add(Calendar.MONTH, -1);
			
			Calendar expirationDate = IAPWebService.getServerCalendarInstance();
			expirationDate.setTimeInMillis((long)this.ExpirationDate * 1000L);
			Calendar currentDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			
			// True only strictly inside the last month; exactly at either bound, or once expired,
			// the result is false.
			if (currentDate.after(expirationDateMinus1Month) && currentDate.before(expirationDate))
				result = true;
		}
		
		return result;
	}
	
	public static Product fromCursor(Cursor c) {
		Product result = new Product();

		// A null projection returns columns in table order, so these indices follow createTable.
		result.ProductId = c.getInt(0);
		result.ParentProductId = c.getInt(1);
		result.ProductName = c.getString(2);
		result.Description = c.getString(3);
		result.ProductImage = c.getString(4);
		result.ExpirationDateSpecified = !c.isNull(5);
		if (result.ExpirationDateSpecified)
			result.ExpirationDate = c.getInt(5);
		result.IsExpired = c.getInt(6) == 1;
		result.IsBought = c.getInt(7) == 1;
		result.IsUnlocked = c.getInt(8) == 1;
		result.IsVirtual = c.getInt(9) == 1;
		result.IsAlwaysAvailable = c.getInt(10) == 1;
		result.IsVisibleOnMap = c.getInt(11) == 1;
		result.IsVisibleInStore = c.getInt(12) == 1;
		result.PriceSpecified = !c.isNull(13);
		result.Price = c.getDouble(13);
		result.LatSpecified = !c.isNull(14);
		if (result.LatSpecified)
			result.Lat = c.getDouble(14);
		result.LonSpecified = !c.isNull(15);
		if (result.LonSpecified)
			result.Lon = c.getDouble(15);
		result.SortId = c.getInt(16);
		result.ExpirationNotified = c.getInt(17) == 1;
		result.IsTrial = c.getInt(18) == 1;

		return result;
	}
	
	public static Product fromDatabase(int productId, SQLiteDatabase db) {
		Product result = null;
		
		// Returns null when no row has this id; the cursor is closed even if fromCursor throws.
		Cursor c = db.query("Product",
				null,
				"ProductId=?",
				new String[] { Integer.toString(productId) },
				null, null, null);
		try {
			c.moveToFirst();
			if (!c.isAfterLast())
				result = Product.fromCursor(c);
		} finally {
			c.close();
		}
		
		return result;
	}

	private ContentValues toValues() {
		ContentValues values = new ContentValues();

		values.put("ProductId", ProductId);
		// Casting both branches keeps the expression an Integer; with a bare int branch, the null
		// branch would be unboxed and throw NullPointerException.
		values.put("ParentProductId", ParentProductIdSpecified ? (Integer)ParentProductId : (Integer)null);
		values.put("ProductName", ProductName);
		values.put("Description", Description);
		values.put("ProductImage", ProductImage);
		values.put("ExpirationDate", ExpirationDateSpecified ? (Integer)ExpirationDate : (Integer)null);
		// Boolean values are stored as 1 or 0, which fromCursor and the SQL filters compare
		// against.
		values.put("IsExpired", IsExpired);
		values.put("IsBought", IsBought);
		values.put("IsUnlocked", IsUnlocked);
		values.put("IsVirtual", IsVirtual);
		values.put("IsAlwaysAvailable", IsAlwaysAvailable);
		values.put("IsVisibleOnMap", IsVisibleOnMap);
		values.put("IsVisibleInStore", IsVisibleInStore);
		values.put("Price", PriceSpecified ? (Double)Price : (Double)null);
		values.put("Lat", LatSpecified ? (Double)Lat : (Double)null);
		values.put("Lon", LonSpecified ? (Double)Lon : (Double)null);
		values.put("SortId", SortId);
		values.put("ExpirationNotified", ExpirationNotified);
		values.put("IsTrial", IsTrial);

		return values;
	}
	
	@Override
	public String toString() {
		return MpwUtils.objectToString(this);
	}
}
