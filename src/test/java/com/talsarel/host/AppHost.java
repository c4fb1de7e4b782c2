package com.talsarel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsarel.BedAndBreakfast.ui.AnwbSplash;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would: under Robolectric, with the replacement server up, it launches the
 * launcher AnwbSplash, lets the start-up chain run, follows the activities it starts (prints one that
 * leaves the app, e.g. the browser), and prints what the screen shows and saves a PNG of it (target/screen.png).
 * System properties: start.network = wifi | mobile (default) | none (offline: no server); start.answers = the answers to the
 * dialogs that come up, in order, e.g. "yes,no" (none given: the chain stops at the first dialog).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String network = System.getProperty("start.network", "mobile");
        if (!network.equals("none")) Host.startServer(); // offline, no call gets through
        Host.network(network.equals("wifi"), network.equals("mobile"));
        Deque<String> answers = new ArrayDeque<>();
        for (String a : System.getProperty("start.answers", "").split(",")) {
            if (!a.isBlank()) answers.add(a.trim());
        }

        Activity screen = Robolectric.buildActivity(AnwbSplash.class).setup().get();
        Host.settle();
        while (true) {
            Dialog dialog = Host.dialog();
            if (dialog instanceof AlertDialog && !answers.isEmpty()) {
                String answer = answers.poll();
                System.out.println("Dialog answered " + answer + ": " + texts(dialog.getWindow().getDecorView()));
                Host.answer(answer.equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
                continue;
            }
            Intent started = dialog == null ? shadowOf(screen).peekNextStartedActivity() : null;
            if (started != null && started.getComponent() == null) {
                System.out.println("Opens: " + started.getAction() + " " + started.getDataString());
            }
            Activity next = started != null ? Host.follow(screen) : null;
            if (next == null) break;
            screen = next;
        }

        System.out.println("Screen: " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (closed)" : ""));
        System.out.println("Title: " + screen.getTitle());
        View root = screen.getWindow().getDecorView();
        System.out.println("Shows: " + texts(root));
        View menuEntry = screen.findViewById(com.talsarel.BedAndBreakfast.R.id.searchCampingsMenuButton);
        if (menuEntry != null) {
            System.out.println("Side menu (closed): " + texts((View) menuEntry.getParent()));
        }
        if (Host.dialog() != null) {
            System.out.println("Dialog: " + texts(Host.dialog().getWindow().getDecorView()));
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    /** The texts of the visible views under {@code view}, in layout order, one per line. */
    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append("\n  ").append(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
        }
    }
}
