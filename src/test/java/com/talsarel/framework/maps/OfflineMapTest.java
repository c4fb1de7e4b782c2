package com.talsarel.framework.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {

    /** A map from GetOfflineMapsInfo is stored in mpw.db's OfflineMap table and read back by index. */
    @Test
    public void serverMapIsStoredAndReadBack() throws Exception {
        OfflineMap map = OfflineMap.fromJson(new JSONObject("{Id:3, SortId:2, MapName:'Nederland', "
                + "MapFile:'http://x.example/maps/nl.zip', MapFileSize:'2 MB', MapCenterLat:52.1, MapCenterLon:5.2, "
                + "MaxZoomLevel:12, Countries:[{CountryCode:'NL'},{CountryCode:'BE'}]}"));
        assertEquals("NL,BE", map.CountryCodes);
        assertNull(map.MinZoomLevel);

        SQLiteDatabase db = SQLiteDatabase.create(null);
        OfflineMap.createTable(db);
        assertTrue(map.insert(db));
        Cursor c = db.rawQuery("SELECT * FROM OfflineMap", null);
        c.moveToFirst();
        OfflineMap stored = OfflineMap.fromCursor(c);
        c.close();
        assertEquals("nl.zip", stored.MapFile.substring(stored.MapFile.lastIndexOf('/') + 1));
        assertEquals("NL,BE", stored.CountryCodes);
        assertEquals(12, stored.MaxZoomLevel.intValue());
        assertEquals(52.1, stored.MapCenterLat, 1e-9);
    }
}
