package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.db.ContentDatabaseHelper;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.host.Host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class CreatePhotoTest {

    /**
     * CreatePhoto for B&B 101 (nothing starts it yet: its own Intent, with the B&B in
     * AnwbList.currentPoi as the detail screen has it): a picture taken with the camera is added on
     * Wi-Fi, uploaded as "101-<millis>.jpg" and its pending copy deleted.
     */
    @Test
    public void aTakenPictureIsUploadedAndItsPendingCopyDeleted() throws Exception {
        Host.startServer();
        Host.network(true, false);
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        AnwbList.currentPoi = Poi.fromDatabase(ContentDatabaseHelper.getInstance(context), 101);
        CreatePhoto screen = Robolectric.buildActivity(CreatePhoto.class, new Intent(context, CreatePhoto.class)).setup().get();
        View add = screen.findViewById(R.id.buttonOpslaan);
        assertFalse(add.isEnabled());

        screen.toTakePicture(add);
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString(), output.getLastPathSegment().matches("ImageFileNameTemp\\d+\\.jpg"));
        byte[] jpeg = Files.readAllBytes(Paths.get("stubs/server/data/photos/101.jpg"));
        Files.write(Paths.get(output.getPath()), jpeg);
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(add.isEnabled());

        add.performClick();
        Host.settle();
        assertEquals("Foto verzonden", shadowOf((AlertDialog) Host.dialog()).getTitle().toString());
        List<Map<String, Object>> uploads = ReplacementServer.uploadedImages();
        assertEquals(1, uploads.size());
        assertEquals(101, uploads.get(0).get("poiId"));
        assertTrue(((String) uploads.get(0).get("fileName")).matches("101-\\d+\\.jpg"));
        assertArrayEquals(jpeg, (byte[]) uploads.get(0).get("image"));
        assertEquals(0, new File(Utils.getPendingImagesDir(context)).list().length);
    }

    /**
     * The device's media store, as far as the platform asks it when a file:// camera output of an
     * app targeting API 22 is handed over (MediaStore.scanFile): it answers with the file's own URI.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
