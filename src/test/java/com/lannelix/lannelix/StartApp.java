/*
 * Drives MainActivity under Robolectric through what a new user does: it serves the sample data,
 * enters a key, clicks Login, waits for the app list and then for the app's main panel, and
 * dismisses the warning dialog. After each step, show() lays out and draws the activity window,
 * then draws each showing dialog centred over it. It writes that picture as a numbered PNG and
 * prints every visible text. waitFor() moves the main looper one task at a time, so the state
 * between steps stays visible. The step counter is the only state shared across calls, and it
 * numbers the output files.
 */
package com.lannelix.lannelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The start command, not a test: serves a copy of the sample data folder with the app server
 * stand-in, starts the app and does what a new user does. After each step it writes
 * target/start/step-N.png and prints the texts on the screen.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private MainActivity activity;
    /**
     * Incremented before use, so the first picture is step-1.png.
     */
    private int step;

    @Test
    public void start() throws Exception {
        // Set up before the app starts, so the key typed below can carry AppHost.url().
        AppHost.newSampleServer();
        activity = AppHost.start();
        show("The app starts on the login screen");
        ((EditText) activity.findViewById(R.id.ePassword)).setText("key#" + AppHost.url());
        show("A new user enters the key with the server's address");
        // Matches the whole text exactly; if no view reads "Login", find returns null and the
        // click throws.
        find(activity.getWindow().getDecorView(), "Login").performClick();
        waitFor(() -> activity.findViewById(R.id.listApps).isShown());
        show("Logged in: the server lists its one app, which installs");
        waitFor(() -> activity.mainPanel != null);
        show("The sample app shows its first screen (and warns that it has no USB sync set up)");
        // The warning is the latest alert dialog. Its positive button closes it, and idling then
        // runs the work the click posted, so the next picture shows the closed state.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        show("The user has read the warning");
    }

    /**
     * Runs the main looper one task at a time until the condition holds, so each step is seen.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 20-second deadline is wall-clock time and is checked only between tasks, so one long
        // task can run past it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // When the looper has nothing to run, a short sleep lets other threads post work;
            // otherwise exactly one task runs before the condition is checked again.
            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.sleep(10);
            else
                shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private void show(String title) throws Exception {
        View window = activity.getWindow().getDecorView();
        // laid out now: running the looper for it could also run the next step
        layout(window, View.MeasureSpec.EXACTLY, window.getWidth(), window.getHeight());
        // createBitmap rejects a zero width or height, so the window must already have a size.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        StringBuilder texts = new StringBuilder();
        texts(window, texts);
        // dialogs are windows of their own: drawn centred on top
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View view = dialog.getWindow().getDecorView();
                // AT_MOST lets the dialog wrap its content, but never beyond the window's size.
                layout(view, View.MeasureSpec.AT_MOST, window.getWidth(), window.getHeight());
                canvas.save();
                // For a 480-wide window and a 300-wide dialog, the dialog is drawn from x = (480 -
                // 300) / 2 = 90.
                canvas.translate((window.getWidth() - view.getWidth()) / 2f, (window.getHeight() - view.getHeight()) / 2f);
                view.draw(canvas);
                // Restoring undoes the translation, so the next dialog is centred from the origin
                // again.
                canvas.restore();
                texts(view, texts);
            }
        }
        File file = new File("target/start/step-" + ++step + ".png");
        // Creates target/start when it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Step " + step + ": " + title + " (" + file + ")\n" + texts);
    }

    private static void layout(View view, int mode, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, mode), View.MeasureSpec.makeMeasureSpec(height, mode));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Collects texts depth-first in child order, each on its own line with a two-space indent. A
     * hidden view is skipped together with everything under it, and empty texts are left out.
     */
    private static void texts(View view, StringBuilder texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), texts);
    }

    /**
     * Searches depth-first and returns the first view whose whole text equals the given text, or
     * null when none does.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
