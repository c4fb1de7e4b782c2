package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.db.ContentDatabaseHelper;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.host.Host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class CreatePhotoOfflineTest {

    /**
     * Offline, a picture picked from the gallery for B&B 101 is added as the pending image
     * "101-<millis>.jpg" and nothing is sent; the user is told it goes out later.
     */
    @Test
    public void aPickedPictureStaysPendingWithoutData() throws Exception {
        Host.startServer();
        Host.network(false, false);
        Context context = RuntimeEnvironment.getApplication();
        AnwbList.currentPoi = Poi.fromDatabase(ContentDatabaseHelper.getInstance(context), 101);
        CreatePhoto screen = Robolectric.buildActivity(CreatePhoto.class, new Intent(context, CreatePhoto.class)).setup().get();
        View add = screen.findViewById(R.id.buttonOpslaan);

        screen.toAddImageDialog(add);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        byte[] jpeg = Files.readAllBytes(Paths.get("stubs/server/data/photos/102.jpg"));
        File picked = new File(context.getCacheDir(), "gallery.jpg");
        Files.write(picked.toPath(), jpeg);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        add.performClick();
        Host.settle();

        assertEquals("Verzenden niet mogelijk", shadowOf((AlertDialog) Host.dialog()).getTitle().toString());
        Host.answer(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(screen.isFinishing());
        File[] pending = new File(Utils.getPendingImagesDir(context)).listFiles();
        assertEquals(1, pending.length);
        assertTrue(pending[0].getName(), pending[0].getName().matches("101-\\d+\\.jpg"));
        assertArrayEquals(jpeg, Files.readAllBytes(pending[0].toPath()));
        assertTrue(ReplacementServer.uploadedImages().isEmpty());
    }
}
