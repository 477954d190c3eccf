/*
 * Robolectric tests of the app's work with its server, most of them on the sample app that
 * AppHost.newSampleServer serves. They cover the login and app list, installing an app with its
 * files and imports, syncing tables and images both ways, and changing the server in settings.
 * They also cover the info and version checks, logout, the licence check on restart, error reports
 * and table dumps. installSample gives most tests an activity that has logged in and shown its
 * first screen. The other helpers click actions, type into inputs, count rows and find files in
 * the server's data folder.
 */
package com.lannelix.lannelix;

import static com.lannelix.lannelix.AppHost.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The jobs the app does with its server, mostly on the sample app (stubs/appserver/sample).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Logs in with key#url and returns once mainPanel exists, so callers can look up actions at
     * once.
     */
    private static MainActivity installSample() throws Exception {
        AppHost.newSampleServer();
        final MainActivity activity = AppHost.start();
        AppHost.login(activity, "key#" + AppHost.url());
        AppHost.waitFor(() -> activity.mainPanel != null);
        return activity;
    }

    private static void click(MainActivity activity, String action) {
        ((View) activity.mainPanel.findAction(action)).performClick();
    }

    /**
     * An input's first child is taken to be its EditText.
     */
    private static void type(MainActivity activity, String input, String text) {
        ((EditText) ((ViewGroup) activity.mainPanel.findAction(input)).getChildAt(0)).setText(text);
    }

    /**
     * Returns the first column of the first row, so the SQL must yield a single number, such as
     * COUNT(*).
     */
    private static int count(String sql) {
        try (Cursor cursor = LannelixUtils.db.database.rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    private static File server(String path) {
        return new File(AppHost.data, path);
    }

    @Test
    public void loginListsTheAppsAndRefusesAnEmptyKey() throws Exception {
        AppHost.newSampleServer();
        server("apps/Other").mkdirs();
        MainActivity activity = AppHost.start();
        // The key before # is empty, so login stops with "Missing activation key".
        AppHost.login(activity, "#" + AppHost.url());
        AppHost.waitFor(() -> message().contains("Missing activation key"));

        // Entered again without a URL, the key lists the server's two apps, Other first and then
        // Sample. No app is opened yet, so mainPanel stays null.
        AppHost.login(activity, "key");
        ListView list = activity.findViewById(R.id.listApps);
        AppHost.waitFor(() -> list.isShown());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Other", ((Map<?, ?>) list.getAdapter().getItem(0)).get("Name"));
        assertEquals("Sample", ((Map<?, ?>) list.getAdapter().getItem(1)).get("Name"));
        assertNull(activity.mainPanel);
    }

    @Test
    public void installStoresFormsFilesAndImportsAndShowsTheFirstScreen() throws Exception {
        MainActivity activity = installSample();
        // The install keeps one app record for App.rap and takes the server URL from the
        // activation text.
        assertEquals(1, count("SELECT COUNT(*) FROM LanneLixSystemTable WHERE rectype = 'A' AND keyfield = 'App.rap'"));
        assertEquals(AppHost.url(), LannelixUtils.CdsApiServer);
        for (String file : new String[]{"Images/logo.png", "Sounds/beep.wav", "Labels/item.prn"})
            assertTrue(file, new File(LannelixUtils.getFolder("") + file).isFile());
        // The sample's Items import must give three rows with a price above 0.
        assertEquals(3, count("SELECT COUNT(*) FROM Items WHERE price > 0"));
        assertEquals("Main", activity.mainPanel.activeScreen.getName());
        assertTrue(((View) activity.mainPanel.findAction("mainTitle")).isShown());
    }

    @Test
    public void syncSendsTablesAndImagesAndReceivesTheServerTables() throws Exception {
        MainActivity activity = installSample();
        // Counting item 1001 with quantity 3 stores a row that the sync must send as Counts.csv.
        click(activity, "btnCount");
        type(activity, "inCode", "1001");
        type(activity, "inQty", "3");
        click(activity, "btnSave");
        click(activity, "btnCountBack");
        // A copy of the logo is placed in Capture as photo.jpg. The sync must upload it to
        // data/received and delete the local file.
        File photo = new File(LannelixUtils.getFolder("Capture") + "photo.jpg");
        Files.copy(new File(LannelixUtils.getFolder("Images") + "logo.png").toPath(), photo.toPath());
        // A new Items import on the server adds Dates, which the sync must bring into the local
        // table.
        Files.write(server("apps/Sample/Imports/Items").toPath(), "code;name;price\r\n1004;Dates;6\r\n".getBytes());

        click(activity, "btnSync");
        AppHost.waitFor(() -> "Synchronized".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1001;3\r\n", new String(Files.readAllBytes(server("data/received/Counts.csv").toPath()), StandardCharsets.UTF_8));
        assertTrue(server("data/received/photo.jpg").isFile());
        assertFalse(photo.exists());
        assertEquals(1, count("SELECT COUNT(*) FROM Items WHERE name = 'Dates'"));
    }

    @Test
    public void settingsChangeTheServerThatTheAppReadsAtStart() throws Exception {
        AppHost.newSampleServer();
        MainActivity activity = AppHost.start();
        activity.SettingsClick(null);
        // SettingsActivity is built from the intent that SettingsClick started. SaveClick stores
        // the server and finishes the activity.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ((EditText) settings.findViewById(R.id.eServer)).setText(AppHost.url());
        settings.SaveClick(null);
        assertTrue(settings.isFinishing());

        // A new MainActivity must read the saved server at start, so login then works with the key
        // alone.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(AppHost.url(), LannelixUtils.appServer);
        AppHost.login(restarted, "key");
        AppHost.waitFor(() -> restarted.mainPanel != null);
    }

    @Test
    public void infoReportsTheServers() throws Exception {
        MainActivity activity = installSample();
        shadowOf(activity).clickMenuItem(R.id.menu_info);
        // The message lists the servers. Splitting on "url: 404" counts its occurrences: three
        // give four parts, hence the minus one.
        AppHost.waitFor(() -> message().contains("Servers:"));
        // the app server, the JSON API and the integration server answer a plain GET
        assertEquals(3, message().split(AppHost.url() + ": 404", -1).length - 1);
    }

    @Test
    public void checkVersionAsksTheServerForTheAppVersion() throws Exception {
        MainActivity activity = installSample();
        // With the server still at 1.0, the app offers a reload. Raising Version in the served
        // App.rap to 1.1 turns the btnVersion check into an upgrade offer.
        shadowOf(activity).clickMenuItem(R.id.menu_check_version);
        AppHost.waitFor(() -> message().equals("You have the latest version. Reload anyway?"));

        File rap = server("apps/Sample/forms/App.rap");
        Files.write(rap.toPath(), new String(Files.readAllBytes(rap.toPath()), StandardCharsets.UTF_8).replace("Version=1.0", "Version=1.1").getBytes(StandardCharsets.UTF_8));
        click(activity, "btnVersion");
        AppHost.waitFor(() -> message().equals("Upgrade app to version 1.1?"));
    }

    @Test
    public void dailyVersionCheckStartsWithTheAppAndAsksToUpgrade() throws Exception {
        AppHost.newSampleServer();
        File rap = server("apps/Sample/forms/App.rap");
        // AutoCheckApp=1 and AskToUpdate=1 are added after the Version line of the served App.rap.
        String app = new String(Files.readAllBytes(rap.toPath()), StandardCharsets.UTF_8)
                .replace("Version=1.0", "Version=1.0\nAutoCheckApp=1\nAskToUpdate=1");
        Files.write(rap.toPath(), app.getBytes(StandardCharsets.UTF_8));
        MainActivity activity = AppHost.start();
        AppHost.login(activity, "key#" + AppHost.url());
        // version 1.1 comes out after the device has downloaded 1.0, before the app starts
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Main-looper tasks are run one at a time until the app list shows, then the test waits
        // for the app record. The served version is raised only after 1.0 has been stored.
        while (!activity.findViewById(R.id.listApps).isShown())
            if (looper.isIdle()) Thread.sleep(10); else looper.runOneTask();
        while (count("SELECT COUNT(*) FROM LanneLixSystemTable WHERE rectype = 'A'") == 0)
            Thread.sleep(10);
        Files.write(rap.toPath(), app.replace("Version=1.0", "Version=1.1").getBytes(StandardCharsets.UTF_8));
        AppHost.waitFor(() -> message().equals("Upgrade app to version 1.1?"));
        // Cancelling checkAppTimer stops the daily check so it cannot fire in later tests.
        activity.checkAppTimer.cancel();
    }

    @Test
    public void logoutReleasesTheDeviceAndShowsTheLoginScreen() throws Exception {
        MainActivity activity = installSample();
        shadowOf(activity).clickMenuItem(R.id.menu_logout);
        AppHost.waitFor(() -> activity.findViewById(R.id.ePassword).isShown());
        // After logout no app or form records, rectype A or F, remain.
        assertEquals(0, count("SELECT COUNT(*) FROM LanneLixSystemTable WHERE rectype IN ('A', 'F')"));
        assertFalse(activity.mainPanel.isShown());
    }

    @Test
    public void restartAfterInstallMeetsTheLicenceCheck() throws Exception {
        installSample();
        // A new activity that gains window focus must stop at the licence check with "Expired
        // license" and open no app.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        AppHost.waitFor(() -> message().equals("Expired license"));
        assertNull(restarted.mainPanel);
    }

    @Test
    public void errorReportGoesToTheAppServer() throws Exception {
        installSample();
        BlockingQueue<String> received = new ArrayBlockingQueue<>(10);
        // A local HttpServer on a free port takes the app server's place and queues each request
        // body.
        HttpServer appServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        appServer.createContext("/", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        appServer.start();
        try {
            LannelixUtils.appServer = "http://127.0.0.1:" + appServer.getAddress().getPort();
            LannelixUtils.addError("Title", "Details");
            String report;
            // Bodies without "Details" are skipped. If 20 seconds pass with nothing received,
            // report is null and the assertion fails with "null" as its message.
            do
                report = received.poll(20, TimeUnit.SECONDS);
            while (report != null && !report.contains("\"Details\""));
            assertTrue(String.valueOf(report), report != null && report.contains("\"report_error\""));
        } finally {
            appServer.stop(0);
        }
    }

    @Test
    public void dumpWritesEachValueUnderItsColumn() throws Exception {
        MainActivity activity = installSample();
        File dump = new File(LannelixUtils.getFolder("") + "Items.dump");
        // The dump must begin with the header and the first Items row, separated by semicolons and
        // ended by CRLF, with each value under its own column.
        LannelixUtils.dumpLocalTable(activity.mainPanel, activity.mainPanel.findTableByName("Items"), dump.getPath());
        assertTrue(new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8).startsWith("code;name;price\r\n1001;Apples;2.5\r\n"));
    }
}
