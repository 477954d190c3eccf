/*
 * Robolectric tests that drive an installed app through an alert dialog, a web page, the logout
 * password prompt, a speech result, the signature screen and the settings screen. install wraps
 * the given action between Main and two holds, Done and No. A test can then tell which way the
 * flow went by comparing the runner's action pointer through at(). dialog() fetches the latest
 * alert dialog. Each test triggers a button or hands back a started activity's result, then checks
 * the pointer, a variable or a view.
 */
package com.lannelix.lannelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    /**
     * The exit section holds "secret", the password logoutAsksForTheExitPassword types second. The
     * action under test runs right after Main and reaches Done by falling through unless it jumps.
     */
    private static MainActivity install(String action) throws Exception {
        return AppHost.install("exit begin\n0\nsecret\nexit end\nvariables begin\nT|\nvariables end\n"
                + "actions begin\nMain|Screen\n" + action + "\nDone|Hold\nNo|Hold\nactions end\n");
    }

    /**
     * Compares the main runner's current position with the index findActionIndex gives for the
     * named action.
     */
    private static boolean at(MainActivity a, String action) {
        return a.mainPanel.mainRunner.actionPointer == a.mainPanel.findActionIndex(action);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void questionAnsweredNoGoesToFalse() throws Exception {
        MainActivity a = install("Q|Dialog|$02572|$0046Print now?|$0055Done|$0056No");
        assertEquals("Print now?", shadowOf(dialog()).getMessage().toString());
        assertEquals("No", dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The neutral button carries the No answer, so the flow must end at the No hold rather
        // than Done.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Polls until the runner stands on No.
        AppHost.waitFor(() -> at(a, "No"));
    }

    @Test
    public void webPageClosedResumesAtGoToTrue() throws Exception {
        AppHost.newServer();
        MainActivity a = install("W|Dialog|$02576|$0046" + AppHost.url() + "/help.html|$0055Done");
        ShadowActivity.IntentForResult page = shadowOf(a).getNextStartedActivityForResult();
        // The intent the app started is fed into a real WebViewActivity, so the URL it loaded can
        // be checked.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page.intent).setup().get();
        assertEquals(AppHost.url() + "/help.html", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        web.onBackPressed();
        // Closing the page comes back as RESULT_CANCELED with no data, yet the flow still resumes
        // at Done.
        shadowOf(a).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        assertTrue(at(a, "Done"));
    }

    @Test
    public void logoutAsksForTheExitPassword() throws Exception {
        MainActivity a = install("H|Hold");
        // Two passes: after "wrong" the login panel must still be hidden when the next pass
        // begins; after "secret" it must show.
        for (String password : Arrays.asList("wrong", "secret")) {
            assertEquals(View.GONE, a.findViewById(R.id.pLogin).getVisibility());
            shadowOf(a).clickMenuItem(R.id.menu_logout);
            ((EditText) dialog().findViewById(R.id.editExitPassword)).setText(password);
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Waits for the password dialog to close before the next pass opens a new one.
            AppHost.waitFor(() -> !dialog().isShowing());
        }
        AppHost.waitFor(() -> a.findViewById(R.id.pLogin).getVisibility() == View.VISIBLE);
    }

    @Test
    public void voiceResultGoesToItsAction() throws Exception {
        MainActivity a = install("V|Operation|$026913|$0029T");
        Intent listen = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.getAction());
        // digits with spaces are one number
        shadowOf(a).receiveResult(listen, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("12 34"))));
        assertEquals("1234", a.mainPanel.getActionValue("T"));
        // Once the recognised text is stored in T, the flow moves on to Done.
        assertTrue(at(a, "Done"));
    }

    @Test
    public void signatureThatCannotBeSavedShowsItsButtonsAgain() throws Exception {
        // The test creates no "missing" folder under the files directory, so the signature cannot
        // be written there.
        Intent sign = new Intent().putExtra("ImageName", new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing/sign.jpg").getPath());
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, sign).setup().get();
        signature.SaveClick(null);
        // A failed save keeps the activity open instead of finishing it.
        assertFalse(signature.isFinishing());
        assertEquals(View.VISIBLE, signature.findViewById(R.id.pButtons).getVisibility());
    }

    @Test
    public void savedScanModeIsReadWhenTheAppRuns() throws Exception {
        MainActivity a = AppHost.start();
        a.SettingsClick(null);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // Turning on hardware scan clears camera scan, as the next assert checks.
        settings.findViewById(R.id.cbHardwareScan).performClick();
        assertFalse(((CheckBox) settings.findViewById(R.id.cbCameraScan)).isChecked());
        settings.SaveClick(null);
        // the app process starts again, then the app installs and runs
        LannelixUtils.scanType = 0;
        install("H|Hold");
        // scanType was forced to 0 above, so getting 1 back means installing read the saved
        // setting.
        assertEquals(1, LannelixUtils.scanType);
    }
}
