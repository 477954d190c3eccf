/*
 * Tests each trigger type. app() wraps a flow and one trigger T into app text, and AppHost.install
 * starts that text. Each test then supplies the event the trigger waits for, such as a key, an NFC
 * intent, a location fix, a server or a file. It checks that the flow reached S2 or that values
 * were set. Some tests read or wait on static state in LannelixUtils (db, syncRunning, syncInfo,
 * getLastError), and startupJson must run before install, because the app reads the file when it
 * starts.
 */
package com.lannelix.lannelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * Each app starts on S1, where Go (a Synce) activates trigger T; the trigger's job leads on to S2.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerTest {
    /**
     * Tests add their own actions after this flow. For example, the NFC test appends an Id input
     * after the H line.
     */
    static final String GO = "Go|Synce|$0001T;1;0;0\nH|Hold";

    /**
     * The trigger text is prefixed with "T|". For example, app(GO, "ClearScreen") ends with
     * "triggers begin\nT|ClearScreen\ntriggers end\n".
     */
    static String app(String flow, String trigger) {
        return "actions begin\nS1|Screen\n" + flow + "\nS2|Screen\nactions end\ntriggers begin\nT|" + trigger + "\ntriggers end\n";
    }

    static void waitForS2(MainActivity a) {
        // Compares object identity, because findAction returns the action itself. mainPanel must
        // already be set.
        AppHost.waitFor(() -> a.mainPanel.activeScreen == a.mainPanel.findAction("S2"));
    }

    // startup.json in the app's external files folder, before the app starts: the app copies it into its folder
    static void startupJson(String json) throws Exception {
        Files.write(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(""), "startup.json").toPath(), json.getBytes("UTF-8"));
    }

    @Test
    public void timerRunsItsAction() throws Exception {
        // Unlike the key press below, the timer fires only as the looper runs, so the test waits
        // instead of asserting at once.
        MainActivity a = AppHost.install(app(GO, "Timer|$0002S2|$0003100"));
        waitForS2(a);
    }

    @Test
    public void keyPressRunsItsAction() throws Exception {
        MainActivity a = AppHost.install(app(GO, "KeyPress|$0002k;F1;S2;112"));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
        // The key press is handled inside dispatchKeyEvent, so S2 is active straight after it.
        assertEquals(a.mainPanel.findAction("S2"), a.mainPanel.activeScreen);
    }

    @Test
    public void nfcTagIdGoesToItsAction() throws Exception {
        // Turned on before install, so the app finds NFC present when it starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        MainActivity a = AppHost.install(app(GO + "\nId|Input|$001220", "Nfc|$0002Id"));
        a.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag())
                .putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, (byte) 0xA1, 0x2B}));
        // Each byte becomes two uppercase hex digits with the leading zero kept: 0x04, 0xA1, 0x2B
        // give "04A12B".
        assertEquals("04A12B", a.mainPanel.getActionValue("Id"));
        assertEquals(a.mainPanel.findAction("S2"), a.mainPanel.activeScreen);
    }

    @Test
    public void gpsFixGoesToVariables() throws Exception {
        // lat and lng are declared as variables so that the trigger has somewhere to write the
        // fix.
        MainActivity a = AppHost.install("variables begin\nlat\nlng\nvariables end\n" + app(GO, "Gps|$0002S2|$0306lat|$0307lng"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.5);
        fix.setLongitude(18.25);
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitForS2(a);
        // The doubles arrive as their plain decimal text, with no padding.
        assertEquals("59.5", a.mainPanel.getActionValue("lat"));
        assertEquals("18.25", a.mainPanel.getActionValue("lng"));
    }

    @Test
    public void networkRunsItsActionWhenServerAnswers() throws Exception {
        AppHost.newServer();
        // newServer must run first, because url() names the address of that server.
        MainActivity a = AppHost.install("global begin\n" + AppHost.url() + "\nglobal end\n" + app(GO, "Network|$0002S2"));
        waitForS2(a);
    }

    @Test
    public void netMessageSetsServerMessage() throws Exception {
        MainActivity a = AppHost.install("variables begin\nmsg|Hello server\nvariables end\n" + app(GO, "NetMessage|$0002msg"));
        // Checked with no waiting, so the value is in place once install returns.
        assertEquals("Hello server", a.mainPanel.serverMessage);
    }

    @Test
    public void infoReadsStartupJson() throws Exception {
        startupJson("{\"site\":\"North\"}");
        MainActivity a = AppHost.install(app("Go|Synce|$0001T;1;0;0\nOut|Output|$0020T\nH|Hold", "Info|$0002Info Registry|$0003site"));
        // The Out line sits between Go and H, so the text it shows comes from the "site" key in
        // startup.json.
        assertEquals("North", ((TextView) a.mainPanel.findAction("Out")).getText().toString());
    }

    @Test
    public void checkVersionAsksServer() throws Exception {
        MainActivity a = AppHost.install("app begin\nVersion=3\napp end\n" + app(GO, "CheckVersion"));
        // the working dialog shows first; the server's answer replaces it
        AppHost.waitFor(() -> AppHost.message().equals("You have the latest version. Reload anyway?"));
    }

    @Test
    public void clearScreenClearsInputs() throws Exception {
        MainActivity a = AppHost.install(app("In|Input|$001220\n" + GO, "ClearScreen"));
        // Assumes the In field holds focus once the app starts; otherwise the cast fails.
        EditText edit = (EditText) a.getWindow().getDecorView().findFocus();
        edit.setText("abc");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Clearing empties both the panel's value and the text on screen.
        assertEquals("", a.mainPanel.getActionValue("In"));
        assertEquals("", edit.getText().toString());
    }

    @Test
    public void startBackgroundSyncRunsSyncScreen() throws Exception {
        MainActivity a = AppHost.install("app begin\nSyncScreen=Sync\napp end\nvariables begin\nv\nvariables end\n"
                + app(GO + "\nSync|Screen|$04001\nSet|Operation|$00371|$0029v|$0031done", "StartBackgroundSync"));
        AppHost.waitFor(() -> !LannelixUtils.syncRunning);
        assertEquals("done", a.mainPanel.getActionValue("v"));
        // syncInfo is a static field, so it reflects the sync this test ran.
        assertTrue(LannelixUtils.syncInfo.startsWith("Synced at"));
    }

    @Test
    public void usbSyncHandsDatabaseToCommunicator() throws Exception {
        startupJson("{\"dblocation\":\"1\"}");
        MainActivity a = AppHost.install("variables begin\nv|7\nvariables end\n" + app("Go|Synce|$0001T;1;0;0", "UsbSync"));
        File cfg = new File(LannelixUtils.getFolder("") + "usb.cfg");
        // The file's contents include this app's id.
        assertTrue(new String(Files.readAllBytes(cfg.toPath())).contains(LannelixUtils.appID));
        // While usb.cfg still holds data, the flow stays on S1.
        assertEquals(a.mainPanel.findAction("S1"), a.mainPanel.activeScreen);
        new FileOutputStream(cfg).close(); // the communicator is done and empties usb.cfg
        waitForS2(a);
        // The 'V' row keeps variables as name=value lines: variable v with value 7 gives "v=7\n".
        Cursor c = LannelixUtils.db.systemSelectSQL("SELECT datafield FROM LanneLixSystemTable WHERE rectype = 'V'");
        c.moveToFirst();
        assertEquals("v=7\n", c.getString(0));
        c.close();
    }

    @Test
    public void syncInTheBackgroundGoesOnToTheNextAction() throws Exception {
        AppHost.newServer();
        MainActivity a = AppHost.install("Json begin\n" + AppHost.url() + "\nJson end\napp begin\nSyncScreen=Sync\napp end\nvariables begin\nv\nvariables end\n"
                + app(GO + "\nSync|Screen|$04001\nGo2|Synce|$0001Y;1;0;0\nSet|Operation|$00371|$0029v|$0031done", "StartBackgroundSync\nY|Sync|$0156Json server"));
        AppHost.waitFor(() -> !LannelixUtils.syncRunning);
        assertEquals("done", a.mainPanel.getActionValue("v"));
    }

    @Test
    public void databaseSyncThatCannotReachTheServerReopensTheDatabase() throws Exception {
        int port;
        // Binding to port 0 gets a free port, and closing the socket right away leaves nothing
        // listening there.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        AppHost.install("global begin\nhttp://127.0.0.1:" + port + "\nglobal end\n" + app(GO, "Sync|$02621"));
        AppHost.waitFor(() -> LannelixUtils.getLastError().contains("Error in trigger T"));
        // The failed sync leaves the database open, so later reads still work.
        assertTrue(LannelixUtils.db.database.isOpen());
    }
}
