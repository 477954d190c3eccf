/*
 * Robolectric tests of MainActivity as a whole. Each test builds the activity through AppHost,
 * either bare or on an app definition written as begin/end sections of pipe-separated lines. The
 * tests then drive it through menu clicks, activity results, reflection and shadowed system
 * services. They check its views, the local database or static fields in LannelixUtils. That state
 * is static and outlives a test, so some tests end by putting it back, for example by deleting the
 * forms they put on the server or by waiting for a login to finish.
 */
package com.lannelix.lannelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsLoginScreenWithVersion() {
        // Without an app, start shows the login panel. The version label is compared as exact
        // text, so a change to the app's version string fails this test.
        MainActivity activity = AppHost.start();
        assertEquals("7.0.144", ((TextView) activity.findViewById(R.id.lblVersion)).getText().toString());
        assertTrue(activity.findViewById(R.id.ePassword).isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pLogin).getVisibility());
    }

    @Test
    public void menuShowsTheLogKeptInLogTxt() throws Exception {
        // a log.txt in the root folder makes the app keep its log there
        File root = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(""), "Lannelix");
        root.mkdirs();
        new File(root, "log.txt").createNewFile();
        // The app is only a screen and a hold, so its run stops at once. The assertion only needs
        // some text in the log to contain " HTTP {".
        MainActivity activity = AppHost.install("actions begin\nS|Screen\nH|Hold\nactions end\n");
        // The menu item starts LogActivity by intent, and Robolectric does not run it. The test
        // therefore builds LogActivity from the same intent the app started.
        shadowOf(activity).clickMenuItem(R.id.menu_log);
        LogActivity log = Robolectric.buildActivity(LogActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) log.findViewById(R.id.lblLog)).getText().toString().contains(" HTTP {"));
    }

    @Test
    public void pendingIntentsDeclareTheirMutability() throws Exception {
        // NFC is reported present before the install so the app's Nfc trigger has a device to use.
        // The private nfcPendingIntent field is then read by reflection.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        MainActivity a = AppHost.install("actions begin\nS1|Screen\nGo|Synce|$0001T;1;0;0\nH|Hold\nactions end\n"
                + "triggers begin\nT|Nfc|$0002S1\ntriggers end\n");
        // the system adds the tag to the NFC intent, so it must stay mutable
        assertFalse(shadowOf((PendingIntent) ReflectionHelpers.getField(a, "nfcPendingIntent")).isImmutable());
        a.sendNotification("Done");
        Notification n = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The notification's tap intent, unlike the NFC one, must be immutable.
        assertTrue(shadowOf(n.contentIntent).isImmutable());
    }

    @Test
    public void appFormSentAfterAnotherIsTheOnlyAppRecord() throws Exception {
        // A fresh server is given two forms, app.rap and then Form.rap.
        AppHost.newServer();
        AppHost.file("forms/app.rap", "actions begin\nMain|Screen\nH|Hold\nactions end\n".getBytes("UTF-8"));
        AppHost.file("forms/Form.rap", "actions begin\nOther|Screen\nH|Hold\nactions end\n".getBytes("UTF-8"));
        MainActivity a = AppHost.start();
        // The activation text has the form key#serverUrl.
        AppHost.login(a, "key#" + AppHost.url());
        AppHost.waitFor(() -> a.mainPanel != null);
        // Rows with rectype 'A' are app records. Exactly one may remain, and it must name app.rap
        // rather than the form sent after it.
        Cursor c = LannelixUtils.db.database.rawQuery("SELECT keyfield FROM LanneLixSystemTable WHERE rectype = 'A'", null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("app.rap", c.getString(0));
        } finally {
            c.close();
            // the next install serves only its own App.rap
            new File(AppHost.data, "apps/Test/forms/app.rap").delete();
            new File(AppHost.data, "apps/Test/forms/Form.rap").delete();
        }
    }

    @Test
    public void activationCodeKeepsUserAndPassword() throws Exception {
        AppHost.newServer();
        MainActivity a = AppHost.start();
        // The key is followed by a user and a password, each after a semicolon, before the # and
        // the URL. The test expects them in activationUser and activationPass.
        AppHost.login(a, "key;anna;secret#" + AppHost.url());
        AppHost.waitFor(() -> a.findViewById(R.id.pLoginFields).getVisibility() == View.GONE); // the login ends here, not in the next test
        assertEquals("anna", LannelixUtils.activationUser);
        assertEquals("secret", LannelixUtils.activationPass);
    }

    @Test
    public void activationScanAfterAnAppsCameraScanAndLogoutLogsIn() throws Exception {
        // The Operation starts a camera scan as soon as the app runs. The test answers that scan
        // with a SCAN_RESULT extra, which must land in variable V.
        MainActivity a = AppHost.install("variables begin\nV|\nvariables end\nactions begin\nS1|Screen\nCamOp|Operation|$02561|$0029V\nactions end\n");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "QR-PAYLOAD-7"));
        assertEquals("QR-PAYLOAD-7", a.mainPanel.getActionValue("V"));
        shadowOf(a).clickMenuItem(R.id.menu_logout);
        AppHost.waitFor(() -> a.findViewById(R.id.ePassword).isShown());
        // After logout, ActivationClick starts a second scan, for an activation code. Its answer
        // makes login fail with an error message, yet the key part "nokey" must still fill the
        // password field.
        a.ActivationClick(null);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "nokey#http://127.0.0.1:1"));
        AppHost.waitFor(() -> AppHost.message().startsWith("Error at login."));
        assertEquals("nokey", ((TextView) a.findViewById(R.id.ePassword)).getText().toString());
    }

    @Test
    public void pickedImageThatCannotBeWrittenMovesOn() throws Exception {
        MainActivity a = AppHost.install("variables begin\nF|x\nvariables end\nactions begin\nMain|Screen\n"
                + "Img|Image|$0304pic|$0306jpg|$0308F|$03111\nDone|Hold\nactions end\n");
        // Installing the app starts the image picker at once. Its intent is kept so the result can
        // be delivered back to it.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        // a folder in the way: the picked image cannot be written
        new File(LannelixUtils.getFolder("Capture") + "pic.jpg").mkdirs();
        // The picked photo.png cannot be written because pic.jpg is a folder. The flow must still
        // move on to Done, and F must be emptied from its start value x.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(AppHost.data, "photo.png"))));
        assertEquals(a.mainPanel.findActionIndex("Done"), a.mainPanel.mainRunner.actionPointer);
        assertEquals("", a.mainPanel.getActionValue("F"));
    }
}
