package com.lannelix.lannelix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import appserver.AppServer;

/**
 * Starts the app in Robolectric as a device would, with the permissions granted, and the app
 * server stand-in on this machine with one app, "Test", in a new data folder.
 */
public class AppHost {
    public static AppServer server;
    public static File data;
    private static boolean prepared;

    /**
     * A new data folder for the server; write the app's files with file() before install().
     */
    public static void newServer() throws Exception {
        if (server != null)
            server.stop();
        data = Files.createTempDirectory("appserver").toFile();
        server = new AppServer(data, 0);
        server.start();
        prepared = true;
    }

    /**
     * A new data folder that is a copy of the sample data folder (stubs/appserver/sample), served.
     */
    public static void newSampleServer() throws Exception {
        if (server != null)
            server.stop();
        data = Files.createTempDirectory("appserver").toFile();
        Path sample = Paths.get("stubs/appserver/sample");
        try (Stream<Path> paths = Files.walk(sample)) {
            for (Path path : (Iterable<Path>) paths::iterator)
                Files.copy(path, data.toPath().resolve(sample.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        server = new AppServer(data, 0);
        server.start();
    }

    public static String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /**
     * Writes a file of the app "Test" (e.g. "forms/App.rap", "Images/logo.png") in the data folder.
     */
    public static File file(String path, byte[] content) throws Exception {
        File f = new File(data, "apps/Test/" + path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        return f;
    }

    public static MainActivity start() {
        // the app keeps its state in statics; a new test is a new device
        LannelixUtils.applicationContext = null;
        LannelixUtils.rootFolder = "";
        LannelixUtils.dbLocation = "";
        LannelixUtils.scanObject = null;
        LannelixUtils.syncRunning = false;
        LannelixUtils.exitPassword = "";
        // FileProvider keeps the files root of the test before: each test has a new one
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * A new user enters the key with the server's address and logs in; the only app installs and
     * runs. A server that newServer() made for this test (with its files) is kept.
     */
    public static MainActivity install(String appRap) throws Exception {
        if (!prepared)
            newServer();
        prepared = false;
        file("forms/App.rap", appRap.getBytes("UTF-8"));
        final MainActivity activity = start();
        login(activity, "key#" + url());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.mainPanel != null;
            }
        });
        return activity;
    }

    public static void login(MainActivity activity, String key) {
        ((android.widget.EditText) activity.findViewById(R.id.ePassword)).setText(key);
        activity.LoginClick(null);
    }

    /**
     * The message of the dialog shown last, or "" before any.
     */
    public static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Runs the main looper until the condition holds; background tasks finish meanwhile.
     */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("timed out");
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
