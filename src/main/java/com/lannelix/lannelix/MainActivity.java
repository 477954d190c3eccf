/*
 * Runs a field-data client that logs in to an app server, downloads an app definition with its
 * media and tables into a local database, and runs it in an AppPanel inside pMain. Startup goes
 * from onCreate through permission handling to afterPermissions, which loads an installed app or
 * reads startup settings; onWindowFocusChanged then checks the license and calls runApp. Login,
 * download, license, logout and version checks run as AsyncTask subclasses whose onPostExecute
 * carries the UI flow on, with one shared workingDialog shown while they run. Barcode, NFC, voice,
 * camera and file results arrive through a broadcast receiver, onNewIntent and onActivityResult,
 * and are routed to the action named in LannelixUtils.activeAction. Most shared state lives in
 * static LannelixUtils fields and in the default SharedPreferences.
 */
package com.lannelix.lannelix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.RecognizerIntent;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galrero.android.skaleutils.SkaleHelper;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lannelix.expr.RPNEnvironment;
import com.lannelix.expr.RPNExpr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Besides the login and app-list screens, the activity is the hub that running panels call back
 * into to scale design coordinates, show dialogs, start scanners, NFC and the scale device, and
 * import records.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Client version sent as "ver" with every server command, and shown on the login screen and in
     * the info dialog.
     */
    public final static String VER = "7.0.144";

    //Activity numbers
    public final static int ACTIVITY_CAMERA = 1;
    /**
     * Together with ACTIVITY_CAMERA above, these are request codes for startActivityForResult;
     * onActivityResult branches on them, so each must stay distinct and must not equal 1111, which
     * reruns afterPermissions.
     */
    public final static int ACTIVITY_SIGNATURE = 2;
    public final static int ACTIVITY_BLUETOOTH = 3;
    public final static int ACTIVITY_VOICE = 4;
    public final static int ACTIVITY_PICK_IMAGE=5;
    public final static int ACTIVITY_OCR = 6;
    public final static int ACTIVITY_RECORD = 7;
    public final static int ACTIVITY_USB = 8;
    public final static int ACTIVITY_WEBVIEW = 9;
    public final static int ACTIVITY_OPEN_FILE = 10;

    //Common properties
    public final static String PROP_X = "$0001";
    /**
     * Together with PROP_X above, these are keys looked up in a control's property list through
     * LannelixUtils helpers; getLayoutParams reads the four position and size keys.
     */
    public final static String PROP_Y = "$0002";
    public final static String PROP_HEIGHT = "$0003";
    public final static String PROP_WIDTH = "$0004";
    public final static String PROP_BACKGROUND = "$0005";
    public final static String PROP_TEXT_SIZE = "$0006";
    public final static String PROP_BOLD = "$0007";
    public final static String PROP_TEXT_COLOR = "$0008";
    public final static String PROP_ALIGNMENT = "$0080";
    public final static String PROP_TRANSPARENT = "$0127";
    public final static String PROP_CAPTION = "$0018";

    /**
     * Holds the handler that was the default before this activity's own; exceptionHandler forwards
     * to it after logging, so the platform still receives the crash.
     */
    public static Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Coordinates of the last ACTION_DOWN and ACTION_UP seen by onTouchEvent, compared there to
     * detect a downward swipe.
     */
    private float x1,x2;
    private float y1, y2;

    /**
     * activePanel receives key presses, scans, NFC ids and activity results; mainPanel is the root
     * panel built in runApp. cleanUp removes activePanel and every panel reachable through its
     * previousScreen chain.
     */
    public AppPanel activePanel;
    public AppPanel mainPanel;

    public RelativeLayout pMain;
    private RelativeLayout pLogin, pLoginFields;
    private EditText ePassword;
    private ListView listApps;

    /**
     * Rows for listApps, one map per app with the single key "Name"; loginTask fills it on its
     * worker thread and its onPostExecute binds it to a SimpleAdapter on the main thread.
     */
    private List<HashMap<String, String>> apps = new java.util.ArrayList<HashMap<String, String>>();

    /**
     * One progress dialog shared by all tasks; while it is non-null getBarcode ignores scans, and
     * showWorkingDialog shows nothing new.
     */
    private ProgressDialog workingDialog = null;
    private downloadAppTask download;
    private loginTask login;
    private MenuItem mnuBackupData;
    private MenuItem mnuCheckVersion;
    private MenuItem mnuInfo;
    /**
     * Set when exactly one app record exists or an App.rap is imported from a folder;
     * onWindowFocusChanged consumes it once to start the app after the window is visible.
     */
    private boolean loadApp;

    /**
     * Drive the delayed dialog of showWorkingDialog2: the flag marks a running request and
     * requestTime counts elapsed milliseconds in steps of 200.
     */
    private boolean requestInProgress = false;
    private int requestTime = 0;

    /**
     * Text taken from the Browser_URL element by parseXMLAndStoreIt; when non-empty it replaces
     * the startup message passed on to the server.
     */
    private String xmlMsg = "";

    /**
     * Pixel size of the area the app is drawn in, set by initScreen from either the real display
     * or pMain.
     */
    public float displayWidth;
    public float displayHeight;

    /**
     * Design size from the app's Screen section, 240 by 320 when the section is absent; ratioX and
     * ratioY scale by display size divided by these.
     */
    public float screenWidth;
    public float screenHeight;

    //Communicator
    public RPNEnvironment environment = new RPNEnvironment();
    public boolean comEnabled = false;
    public String comGoto = "";
    public String comExpr = "";
    public String comBackground = "";

    //NFC
    private NfcAdapter nfcAdapter;
    /**
     * nfcAdapter is looked up in startNfc; onResume and onPause enable and disable foreground
     * dispatch only once it is set. nfcTrigger gets tag ids until stopNfc clears it.
     */
    private PendingIntent nfcPendingIntent;
    public TriggerNfc nfcTrigger = null;

    //Check app
    Timer checkAppTimer;
    /**
     * CheckAppTask runs on the Timer thread; when it finds a newer version it stores it in newVer
     * and posts checkAppRunnable to this handler, which is created on the main thread, because
     * dialogs and the download task must start there.
     */
    private Handler checkAppHandler = new Handler();
    private String newVer;
    final Runnable checkAppRunnable = new Runnable() {
        @Override
        public void run() {
            // askToUpdate chooses between asking the user first and reloading straight away.
            if(LannelixUtils.askToUpdate)
                askToReloadApp("Upgrade app to version " +newVer+"?");
            else
                reloadApp();
        }
    };

    //Broadcast receiver for scan
    private BroadcastReceiver scanReceiver;
    //Broadcast receiver for USB events
    private BroadcastReceiver usbReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Capture the previous default handler only once, before exceptionHandler replaces it, so
        // a recreated activity never captures its own handler and forwards to itself.
        if(MainActivity.defaultHandler == null)
            MainActivity.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Keeps the application context rather than the activity, so static helpers do not hold on
        // to an activity instance.
        if (LannelixUtils.applicationContext == null)
            LannelixUtils.applicationContext = getApplicationContext();

        // Installs the logging crash handler once per process: each uncaught exception is logged,
        // written to error.txt by logError, then passed to the captured default handler.
        if(exceptionHandler==null) {
            exceptionHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    Log.e("Uncaught Exception", String.valueOf(e.getMessage()));
                    LannelixUtils.addToLog("EXCEPTION " +e.getLocalizedMessage());
                    logError(e);
                    defaultHandler.uncaughtException(thread, e);
                }
            };

            Thread.setDefaultUncaughtExceptionHandler( exceptionHandler );
        }

        setContentView(R.layout.activity_main);
        // Lifts the StrictMode thread limits so the file and database work this class does on the
        // main thread, as in afterPermissions and tableExists, is not flagged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        //Hide keyboard when you click outside of an EditText or inside a TextView
        findViewById(android.R.id.content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

        // The action bar stays hidden; it is shown only for the app list after login, after a
        // failed download, and for two seconds after a downward swipe.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().hide();

        TextView lblVersion=findViewById(R.id.lblVersion);
        lblVersion.setText(MainActivity.VER);

        pMain = findViewById(R.id.pMain);
        pLogin = findViewById(R.id.pLogin);
        pLoginFields = findViewById(R.id.pLoginFields);
        ePassword = findViewById(R.id.ePassword);
        listApps = findViewById(R.id.listApps);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // On displays narrower than 480 pixels the login fields get 5-pixel margins instead of the
        // layout's own.
        if(size.x<480) {
            RelativeLayout.LayoutParams newLayoutParams = (RelativeLayout.LayoutParams)pLoginFields.getLayoutParams();
            newLayoutParams.setMargins(5,5,5,0);
            pLoginFields.setLayoutParams(newLayoutParams);
        }

        // Picking an app saves its name to preference "app", because downloadAppTask reads the app
        // name from there, marks tables for rechecking and starts the download behind a cancelable
        // dialog.
        listApps.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    SimpleAdapter adapter = (SimpleAdapter) parent.getAdapter();
                    HashMap<String,String> entry = (HashMap<String,String>)adapter.getItem(position);
                    workingDialog=ProgressDialog.show(MainActivity.this, "", "Installing app...");
                    workingDialog.setCancelable(true);
                    workingDialog.setOnCancelListener(cancelDownload);
                    LannelixUtils.app = entry.get("Name");
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    SharedPreferences.Editor editPrefs;
                    editPrefs = preferences.edit();
                    editPrefs.putString("app",LannelixUtils.app);
                    editPrefs.commit();
                    getSupportActionBar().hide();
                    LannelixUtils.recheckTables =true;
                    download = new downloadAppTask();
                    download.execute();
                }
            }
        );

        // Loads saved settings; without stored values the server falls back to a built-in address
        // and the key to "demo".
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        LannelixUtils.appID = preferences.getString("appid", "");
        LannelixUtils.deviceName = preferences.getString("devicename", "");
        LannelixUtils.appServer = preferences.getString("server", "https://server3.appcloud.example");
        LannelixUtils.password = preferences.getString("password", "demo");
        LannelixUtils.app = preferences.getString("app", "");
        ePassword.setText(LannelixUtils.password);
        // On first start a random UUID becomes the device's appID and is saved together with
        // server and key, so every later request sends the same id.
        if (LannelixUtils.appID.equals("")) {
            if (LannelixUtils.appID.equals("") || LannelixUtils.appID.equals("unknown"))
                LannelixUtils.appID = UUID.randomUUID().toString();
            SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putString("appid", LannelixUtils.appID);
            prefEditor.putString("server", LannelixUtils.appServer);
            prefEditor.putString("password", LannelixUtils.password);
            prefEditor.commit();
        }
        // Registers the expression functions that communicator expressions in getBarcode are
        // evaluated with.
        environment.RegisterFunctions();

        //Clean before premissions have been granted
        File logFile = new File(LannelixUtils.getFolder("") + "log.txt");
        // An existing log.txt switches logging on for this run, and the old file is deleted so the
        // new log starts empty.
        LannelixUtils.writeLog = logFile.exists();
        if (LannelixUtils.writeLog)
            logFile.delete();
        //Main initialization is called in afterPermissions
        if(checkAndRequestPermissions())    //afterPermissions runs from onRequestPermissionsResult
            return;
        if(needsExternalStoragePermission())
            return;

        //Now we have the permissions
        afterPermissions();
    }

    private boolean needsExternalStoragePermission() {
        return false;
    }

    /**
     * Runs once permissions are settled, from onCreate or onRequestPermissionsResult. It reads
     * startup settings, opens the database, applies a USB expiry record, and then either prepares
     * the installed app for onWindowFocusChanged or, with no app, uses startup data to log in.
     */
    private void afterPermissions() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        String db_dir = LannelixUtils.getFolder("");
        LannelixUtils.getFolder("Images");

        readStartupJson();

        openDB();
        LannelixUtils.deleteUsbSync();
        checkUsbExpiryDate();
        // An app counts as installed only when exactly one 'A' row exists; zero rows leave loadApp
        // false.
        Cursor cursor = LannelixUtils.db.systemSelectSQL("SELECT * FROM LanneLixSystemTable WHERE rectype = 'A'");
        try {
            cursor.moveToFirst();
            loadApp = (cursor.getCount()==1);
        } finally {
            cursor.close();
        }

        // With no app installed and offline mode on, the app is rebuilt from files kept in /App;
        // /Upgrade is always checked and its files are deleted after import, so an upgrade placed
        // there is applied once.
        if(!loadApp)
            if (preferences.getString("offline", "").equals("1"))
                this.checkAppFolder("/App",false,preferences);
        checkAppFolder("/Upgrade",true,preferences);

        if(loadApp) {
            // Restores the orientation saved by runApp before the app is drawn.
            int orientation = preferences.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (this.getRequestedOrientation() != orientation)
                this.setRequestedOrientation(orientation);
            // For each app and form record, a file named keyfield plus "xxx" in the app folder
            // replaces the stored text and is then deleted; for example record App.rap is
            // overwritten from App.rapxxx. Lines are joined with '\n'. A read error leaves both
            // record and file unchanged.
            cursor=LannelixUtils.db.systemSelectSQL("SELECT * FROM LanneLixSystemTable WHERE rectype = 'A' OR rectype = 'F'");
            try {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    String fileName = cursor.getString(cursor.getColumnIndex("keyfield"));
                    String sql = "keyfield='" + cursor.getString(cursor.getColumnIndex("keyfield")) + "' AND rectype = '" + cursor.getString(cursor.getColumnIndex("rectype")) + "'";
                    File file = new File(db_dir + fileName+"xxx");
                    if (file.exists()) {
                        StringBuilder fileContents = new StringBuilder();
                        try {
                            BufferedReader br = new BufferedReader(new FileReader(file));
                            String line;
                            while ((line = br.readLine()) != null) {
                                fileContents.append(line);
                                fileContents.append('\n');
                            }
                            br.close();
                            ContentValues args = new ContentValues();
                            args.put("datafield", fileContents.toString());
                            LannelixUtils.db.update("LanneLixSystemTable", args, sql);
                            file.delete();
                        } catch (IOException e) {
                        }
                    }
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                // Any other error is reported and the method returns with the login panel still
                // visible.
                reportError(e.getLocalizedMessage(), "");
                return;
            } finally {
                cursor.close();
            }
            pLogin.setVisibility(View.GONE);
        } else {
            // With no app installed, startup data may supply server settings, directly or, when
            // "xml" is 1, through AppSettings.xml in the external Download folder, whose
            // Browser_URL text becomes the message stored for the app request.
            try {
                JSONObject json = LannelixUtils.getStartupData(this);
                if (json != null) {
                    String msg = "";
                    if(json.has("msg"))
                        msg = json.getString("msg");
                    if (json.has("xml") && json.getInt("xml")==1) {
                        String path = LannelixUtils.getExternalFolder("Download");

                        File xmlSettings = new File(path + "AppSettings.xml");
                        if(xmlSettings.exists()) {
                            FileInputStream xmlInput = new FileInputStream(xmlSettings);
                            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                            XmlPullParser parser = factory.newPullParser();
                            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                            parser.setInput(xmlInput, null);
                            parseXMLAndStoreIt(parser);
                            xmlInput.close();
                            if (!xmlMsg.equals("")) {
                                msg = xmlMsg;
                                Toast.makeText(this, "XML msg: " + msg, Toast.LENGTH_SHORT).show();
                            }
                        } else
                            Toast.makeText(this, "XML file does not exist", Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(this, "JSON msg: " + msg, Toast.LENGTH_SHORT).show();

                    // Only logs in when the data has a "server" entry; errors in the data or the
                    // XML show a toast.
                    this.loadAppFromStartup(json,msg);
                }

            } catch (Exception e) {
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stores server, activation key as password, message and optional scan type in preferences,
     * puts the key in the password field, then calls LoginClick, which reads those preferences
     * back. Data without "server" does nothing; JSON errors show a toast.
     */
    private void loadAppFromStartup(JSONObject json,String msg) {
        try {
            if (json.has("server")) {
                if(json.has("disablelogout"))
                    LannelixUtils.disableLogout = json.getBoolean("disablelogout");
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                LannelixUtils.appServer = json.getString("server");
                LannelixUtils.password = json.getString("activation");
                SharedPreferences.Editor prefEditor = preferences.edit();
                prefEditor.putString("server", LannelixUtils.appServer);
                prefEditor.putString("password", LannelixUtils.password);
                prefEditor.putString("msg", msg);
                if (json.has("scantype"))
                    prefEditor.putInt("scantype", json.getInt("scantype"));
                prefEditor.commit();
                ePassword.setText(LannelixUtils.password);
                LoginClick(null);
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the RFID reader connection when the activity is destroyed.
        if (LannelixUtils.rfid != null)
            LannelixUtils.rfid.disconnect();
        super.onDestroy();
    }

    /**
     * Called when the permission dialog closes; afterPermissions runs whether or not each
     * permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(needsExternalStoragePermission())
            return;
        afterPermissions();
    }

    /**
     * On API 23 and later, collects every listed permission not yet granted and requests them
     * together with request code 1; returns true only when a request was issued, so onCreate
     * leaves afterPermissions to the result callback. Below API 23 it returns false, since those
     * versions grant manifest permissions at install.
     */
    private boolean checkAndRequestPermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int cameraPermission = checkSelfPermission(android.Manifest.permission.CAMERA);
            int storagePermission = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int storageReadPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int internetPermission = checkSelfPermission(Manifest.permission.INTERNET);
            int audioPermission = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO);
            int locationCoarsePermission = checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            int locationFinePermission = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
            int blueToothPermission = checkSelfPermission(android.Manifest.permission.BLUETOOTH);
            int blueToothAdmin = checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADMIN);
            int callPhone = checkSelfPermission(Manifest.permission.CALL_PHONE);
            int phoneState = checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE);

            List<String> listPermissionsNeeded = new ArrayList<>();
            if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.CAMERA);
            }
            if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (storageReadPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (internetPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.INTERNET);
            }
            if (audioPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
            }
            if (locationCoarsePermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (locationFinePermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (blueToothPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.BLUETOOTH);
            }
            if (blueToothAdmin != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.BLUETOOTH_ADMIN);
            }
            if (callPhone != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
            }
            if (phoneState != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.READ_PHONE_STATE);
            }

            if (phoneState != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.READ_PHONE_STATE);
            }
            if (!listPermissionsNeeded.isEmpty()) {
                requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),1);
                return true;
            }
        }
        return false;
    }

    /**
     * Applies optional startup flags for logout lock, hardware keyboard and keyboard scan checks;
     * for dblocation only the key's presence matters and the location becomes the app folder. A
     * devicename is also saved to preferences. Errors show a toast and keep earlier values.
     */
    private void readStartupJson() {
        try {
            JSONObject json = LannelixUtils.getStartupData(this);
            if(json!=null) {
                if (json.has("disablelogout"))
                    LannelixUtils.disableLogout = json.getBoolean("disablelogout");
                if (json.has("keyboard"))
                    LannelixUtils.hardwareKeyboard = json.getBoolean("keyboard");
                if (json.has("checkkeyboardscan"))
                    LannelixUtils.checkKeyboardScan = json.getBoolean("checkkeyboardscan");
                if (json.has("dblocation")) {
                    LannelixUtils.dbLocation = LannelixUtils.getFolder("");
                }
                if (json.has("devicename")) {
                    LannelixUtils.deviceName = json.getString("devicename");
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor prefEditor;
                    prefEditor = preferences.edit();
                    prefEditor.putString("devicename", LannelixUtils.deviceName);
                    prefEditor.commit();
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Error reading startup.json. "+e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Imports an app placed in a subfolder of the app folder. The Labels subfolder is copied to
     * the app folder root and Images to the Images folder; each .rap file is read with lines
     * joined by "\n\r", the separator downloadAppTask splits forms on, and stored in
     * LanneLixSystemTable. With deleteFiles each source is removed after use.
     */
    private void checkAppFolder(String subfolder,boolean deleteFiles,SharedPreferences preferences) {
        String db_dir = LannelixUtils.getFolder("");
        File folder = new File(db_dir + subfolder);
        if (folder.exists()) {
            if (folder.isDirectory()) {
                String[] files = folder.list();
                for (int i=0;i<files.length; i++) {
                    File file = new File(folder,files[i]);
                    if (file.isDirectory() && files[i].equals("Labels")) {
                        String[] labels = file.list();
                        for (int j=0;j<labels.length; j++) {
                            File labelFile = new File(file, labels[j]);
                            try {
                                // A failed copy skips that file only, so one bad label or image
                                // does not stop the rest of the import.
                                LannelixUtils.copyFile(labelFile, new File(LannelixUtils.getFolder("") + labels[j]));
                                if(deleteFiles)
                                    labelFile.delete();
                            } catch (Exception e) {
                            }
                        }
                    } else if (file.isDirectory() && files[i].equals("Images")) {
                        String[] images = file.list();
                        for (int j=0;j<images.length; j++) {
                            File imageFile = new File(file, images[j]);
                            try {
                                LannelixUtils.copyFile(imageFile, new File(LannelixUtils.getFolder("Images") + images[j]));
                                if(deleteFiles)
                                    imageFile.delete();
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        if (LannelixUtils.getFileExt(files[i]).equals("rap")) {
                            StringBuilder fileContents = new StringBuilder();
                            try {
                                BufferedReader br = new BufferedReader(new FileReader(file));
                                String line;
                                while ((line = br.readLine()) != null) {
                                    fileContents.append(line);
                                    fileContents.append("\n\r");
                                }
                                br.close();
                            } catch (IOException e) {
                            }
                            if(deleteFiles)
                                file.delete();

                            String fileName = files[i];
                            String recType;
                            // App.rap becomes the app record 'A' and sets loadApp and
                            // recheckTables; it also reloads server and activation key from
                            // startup data so later server calls use them. Every other .rap
                            // becomes a form record 'F'.
                            if (fileName.equals("App.rap")) {
                                fileName = "App.rap";
                                recType = "A";
                                LannelixUtils.recheckTables = true;
                                loadApp = true;
                                try {
                                    JSONObject json = LannelixUtils.getStartupData(this);
                                    if (json != null) {
                                        if (json.has("server")) {
                                            if(json.has("disablelogout"))
                                                LannelixUtils.disableLogout = json.getBoolean("disablelogout");
                                            LannelixUtils.appServer = json.getString("server");
                                            LannelixUtils.password = json.getString("activation");
                                            SharedPreferences.Editor prefEditor = preferences.edit();
                                            prefEditor.putString("server", LannelixUtils.appServer);
                                            prefEditor.putString("password", LannelixUtils.password);
                                            if (json.has("scantype"))
                                                prefEditor.putInt("scantype", json.getInt("scantype"));
                                            prefEditor.commit();
                                            ePassword.setText(LannelixUtils.password);
                                        }
                                    }
                                } catch (Exception e) {
                                }

                            } else {
                                recType = "F";
                            }
                            // Deleting before inserting keeps exactly one row per rectype and file
                            // name when the same app is imported again.
                            LannelixUtils.db.executeSQL("delete from LanneLixSystemTable where rectype = '" + recType + "' and keyfield = '" + fileName + "'");

                            ContentValues initialValues = new ContentValues();
                            initialValues.put("keyfield", fileName);
                            initialValues.put("datafield", fileContents.toString());
                            initialValues.put("rectype", recType);
                            LannelixUtils.db.insert("LanneLixSystemTable", initialValues);
                        }
                    }
                }
            }
        }

    }

    /**
     * Creates a new adapter as LannelixUtils.db and opens it; the backup handler closes the
     * database and calls this again to reopen it.
     */
    public void openDB() {
        LannelixUtils.db = new RTDBAdapter(this);
        LannelixUtils.db.parent = this;
        LannelixUtils.db.open();
    }

    /**
     * Collects barcode text, type and raw bytes from scanner broadcast extras, whose key names
     * differ between devices, then routes the text. Scans are ignored while a working dialog shows
     * and rejected with an error sound while a dialog is on screen. Keys are matched by substring
     * or exact name; when several keys match, the one visited last in the bundle wins.
     */
    private void getBarcode(Bundle extras){
        if(workingDialogVisible())
            return;

        if (LannelixUtils.dialogOnScreen) {
            ActionSound.playSound(this, R.raw.exception);
            return;
        }

        // Reset first so the empty-text check below catches a broadcast without any usable text
        // key.
        LannelixUtils.lastScan.setBarcode("");
        Set<String> keys = extras.keySet();
        for(String key:keys) {
            try {
                if (key.contains("data_string")) {
                    LannelixUtils.lastScan.setBarcode(extras.getString(key));
                } else if (key.contains("label_type")) {
                    LannelixUtils.lastScan.setBarcodeType(extras.getString(key));
                } else if (key.contains("SCAN_BARCODE_TYPE_NAME")) {
                    LannelixUtils.lastScan.setBarcodeType(extras.getString(key));
                } else if (key.contains("SCAN_BARCODE1")) {
                    LannelixUtils.lastScan.setBarcode(extras.getString(key));
                } else if (key.contains("barcode_string")) {
                    LannelixUtils.lastScan.setBarcode(extras.getString(key));
                } else if (key.contains("barcode_type")) {
                    LannelixUtils.lastScan.setBarcodeType(extras.getString(key));
                } else if (key.equals("data")) {
                    LannelixUtils.lastScan.setBarcode(extras.getString(key));
                } else if (key.equals("codeId")) {
                    LannelixUtils.lastScan.setBarcodeType(extras.getString(key));
                } else if (key.contains("bcr_data")) {
                    LannelixUtils.lastScan.setBarcode(extras.getString(key));
                } else if (key.contains("decode_data")) {
                    // decode_data holds a list of byte arrays; its bytes are stored only when the
                    // list has exactly one entry.
                    Object barcode = extras.get(key);
                    List<byte[]> decodeData = (List<byte[]>) barcode;
                    if (decodeData.size() == 1)
                        LannelixUtils.lastScan.setBytes(decodeData.get(0));
                } else if (key.contains("barcode_data")) {
                    Object barcode = extras.get(key);
                    LannelixUtils.lastScan.setBytes((byte[]) barcode);
                } else if (key.contains("scan_result_one_bytes")) {
                    Object barcode = extras.get(key);
                    LannelixUtils.lastScan.setBytes((byte[]) barcode);
                } else if (key.equals("dataBytes")) {
                    byte[] rawBytes = extras.getByteArray(key);
                    LannelixUtils.lastScan.setBytes(rawBytes);
                }
            } catch (Exception e) {
                reportError("Scan error",e.getLocalizedMessage());
            }
        }

        // Routing order: a registered scanObject, then a focused input field, then the
        // communicator, then the login screen. For an input field hidden characters are removed,
        // the text is upper-cased when the field asks for it, and focus moves on once the field's
        // scanCheck passes.
        if(!LannelixUtils.lastScan.getBarcode().equals("")) {
            View view = MainActivity.this.getCurrentFocus();
            if(LannelixUtils.scanObject!=null) {
                LannelixUtils.scanObject.onScanned(LannelixUtils.lastScan.getBarcode());
            } else if(view!=null && view instanceof ActionInput.InternalEditText) {
                String value = LannelixUtils.removeHiddenChars(LannelixUtils.lastScan.getBarcode());
                ActionInput.InternalEditText edit = (ActionInput.InternalEditText)view;
                edit.setText(edit.parentAction.upperCase?value.toUpperCase():value);
                if(edit.parentAction.scanCheck())
                    edit.parentAction.goToNext();
            } else if(comEnabled) {
                try {
                    // Every %result% in comExpr is replaced by the scanned text before parsing;
                    // the expression's value is written into the action named comGoto.
                    RPNExpr expr = new RPNExpr(this,this.comExpr.replace("%result%",LannelixUtils.lastScan.getBarcode()));
                    expr.Environment = this.environment;
                    expr.Prepare();
                    String ret = expr.GetValue().toString();
                    Action action = this.activePanel.findAction(this.comGoto);
                    action.setValue("",ret);
                    if(action instanceof ActionOperation) {
                        // In the background case the runner starts at the action after comGoto,
                        // and an unknown name (index -1) runs nothing; otherwise the main runner
                        // moves to comGoto, steps past it and resumes.
                        if(comBackground.equals("1")) {
                            Runner runner = new Runner(this.activePanel,true);
                            runner.actionPointer = this.activePanel.findActionIndex(action.getName());
                            if(runner.actionPointer!=-1) {
                                runner.actionPointer++;
                                this.activePanel.executeInBackground(runner);
                            }
                        }else {
                            this.activePanel.mainRunner.goToAction(this.comGoto);
                            this.activePanel.mainRunner.goToNextAction();
                            this.activePanel.run();
                        }
                    }
                } catch (Exception e) {
                    LannelixUtils.addError("GetBarcode",e.getLocalizedMessage());
                }
            } else if(this.pLogin.getVisibility() == View.VISIBLE &&
                    (!isScannedBarcodeJson(LannelixUtils.lastScan.getBarcode().trim()))
            ) {
                this.ePassword.setText(LannelixUtils.lastScan.getBarcode());
            }
        } else {
            // Without barcode text, every extra is written to barcode.txt, replacing the last
            // file, so the keys a scanner sends can be inspected; values that cannot be read as
            // strings are written as "?".
            try {
                String msg = "";
                for(String key:keys) {
                    try {
                        msg += "\n" + key + "=" + extras.getString(key);
                    } catch (Exception e) {
                        msg += "\n" + key + "=?";
                    }
                }
                String logPath = LannelixUtils.getFolder("") + "barcode.txt";
                File logfile = new File(logPath);
                if (logfile.exists())
                    logfile.delete();
                FileOutputStream fos = new FileOutputStream(logPath, true);
                try {
                    fos.write(msg.getBytes());
                } finally {
                    fos.close();
                }
                Toast.makeText(this, "Unable to read barcode", Toast.LENGTH_SHORT).show();
            }catch (IOException ex) {
                Toast.makeText(this, "Unable to read barcode (with errors)", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Text in braces that parses as JSON is saved as startup.json in the app folder and applied
     * with loadAppFromStartup; the result is then true even if saving fails. Text not in braces,
     * or not valid JSON, gives false and is treated as a key by the callers.
     */
    private boolean isScannedBarcodeJson(String barcode) {
        boolean ret = false;
        if(barcode.startsWith("{") && barcode.endsWith("}")) {
            try {
                JSONObject startupInfo = new JSONObject(barcode);
                File startupFile = new File(LannelixUtils.getFolder("") + "startup.json");
                //Valid JSON counts as handled even if saving fails
                ret = true;
                try {
                    FileOutputStream fos = new FileOutputStream(startupFile);
                    try {
                        fos.write(LannelixUtils.lastScan.getBarcode().getBytes());
                    } finally {
                        fos.close();
                    }
                    Toast.makeText(this, "startup.json saved", Toast.LENGTH_SHORT).show();
                    this.loadAppFromStartup(startupInfo, "");
                } catch (Exception e) {
                    Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        return ret;
    }

    /**
     * Reapplies full screen, then registers a new scan receiver for "com.lannelix.SCAN" on every
     * resume; onPause unregisters it, so the two calls must stay paired. On API 34 and later a
     * context receiver must state its export mode; exporting it lets broadcasts from other apps
     * reach it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(LannelixUtils.fullScreen)
            this.fullScreen();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lannelix.SCAN");
        intentFilter.addCategory("");

        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                getBarcode(extras);
            }
        };

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                registerReceiver(scanReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(scanReceiver, intentFilter);
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getLocalizedMessage() , Toast.LENGTH_SHORT).show();
        }

        // Foreground dispatch sends tag intents to this activity through nfcPendingIntent while it
        // is in front; it requires the adapter found by startNfc.
        if(nfcAdapter!=null) {
            IntentFilter[] filters = new IntentFilter[0];
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, filters, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(scanReceiver);
        if(nfcAdapter!=null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    private String bytesToHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte byteChar : bytes)
            stringBuilder.append(String.format("%02X", byteChar));
        return stringBuilder.toString();
    }

    /**
     * Turns the tag id into uppercase hex with two digits per byte; for example bytes 0x0A and
     * 0xFF give "0AFF". Masking with 0xff stops negative bytes from being printed as "ffffff.."
     * values.
     */
    private String getTagId(byte[] tagId) {
        String ret = "";
        for (int i = 0; i < tagId.length; i++) {
            String hex = Integer.toHexString(tagId[i] & 0xff);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex;
        }
        return ret.toUpperCase();
    }

    /**
     * Receives the single-top relaunch made by the NFC pending intent and scan intents. A plain
     * tag passes its id to nfcTrigger; an NDEF tag does so only when it has no NDEF support or a
     * cached message. Any intent with action com.lannelix.SCAN and extras goes to getBarcode, as
     * the broadcast receiver does.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if(intent != null) {
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()) && this.nfcTrigger!=null) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                if (tag != null) {
                    byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                    String nfcValue = getTagId(id);
                    this.nfcTrigger.onNfc(nfcValue);
                }
            } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()) && this.nfcTrigger!=null) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                if(tag != null) {
                    byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                    String nfcValue = getTagId(id);
                    Ndef ndef = Ndef.get(tag);
                    if(ndef==null || ndef.getCachedNdefMessage() != null) {
                        this.nfcTrigger.onNfc(nfcValue);
                    }
                }
            }

            Bundle extras = intent.getExtras();
            if (extras != null && (intent.getAction().equals("com.lannelix.SCAN")))
                getBarcode(extras);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //Here we got an event for a key
        //Triggers are called from the active panel only

        if(this.activePanel!=null) {
            // The first active TriggerKeyPress whose checkKey accepts the code consumes the key;
            // otherwise default key handling runs.
            for(int i=0;i<this.activePanel.triggers.size();i++) {
                if(this.activePanel.triggers.get(i) instanceof TriggerKeyPress) {
                    if(((TriggerKeyPress)this.activePanel.triggers.get(i)).active) {
                        if(((TriggerKeyPress)this.activePanel.triggers.get(i)).checkKey(keyCode)) {
                            return true;
                        }
                    }
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Walks the pull parser to the end of the document, keeping the text of the latest TEXT event;
     * at each Browser_URL end tag xmlMsg becomes that text without its first 7 characters. A parse
     * error prints its trace, ends the walk and keeps xmlMsg as it was.
     */
    public void parseXMLAndStoreIt(XmlPullParser myParser) {
        int event;
        String text=null;
        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name=myParser.getName();
                switch (event){
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        text = myParser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equals("Browser_URL")) {
                            xmlMsg = text.substring(7);
                        }
                        break;
                }
                event = myParser.next();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the requesting action and starts the platform speech recognizer in free-form mode
     * with the default locale; onActivityResult passes the first match to that action. Without a
     * recognizer only a toast is shown.
     */
    public void startVoiceRecognition(String actionName) {
        LannelixUtils.activeAction = actionName;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Listening");
        try {
            startActivityForResult(intent, ACTIVITY_VOICE);
        } catch (ActivityNotFoundException a) {
            Toast t = Toast.makeText(getApplicationContext(),"Voice recognition not supported",Toast.LENGTH_SHORT);
            t.show();
        }
    }

    /**
     * Stores the requesting action and opens OcrActivity; its "OcrText" result goes to that
     * action's onOcr.
     */
    public void startOcr(String actionName) {
        LannelixUtils.activeAction = actionName;
        Intent intent = new Intent(this, OcrActivity.class);
        startActivityForResult(intent, ACTIVITY_OCR);
    }

    /**
     * Starts the installed app once the window has focus, consuming loadApp so later focus changes
     * do nothing. Unless offline mode is on, the license is checked on the server once today
     * passes 15 days before the saved expiry: with 10 days left checkLicenseTask runs, with 20
     * days left runApp runs at once. With no saved expiry the default lies far in the past, so the
     * check runs.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(loadApp) {
            loadApp=false;
            try {
                Calendar cal = Calendar.getInstance();
                Date current = cal.getTime();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                String expiry = preferences.getString("expiry", "1900-01-01");
                String offline = preferences.getString("offline", "");
                if (!preferences.getString("offline", "").equals("1")) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    cal.setTime(format.parse(expiry));
                    cal.add(Calendar.DATE, -15);
                    if (current.after(cal.getTime())) {
                        workingDialog = ProgressDialog.show(this, "", "Checking license...");
                        workingDialog.setCancelable(false);
                        workingDialog.setCanceledOnTouchOutside(false);
                        new checkLicenseTask().execute();
                    } else {
                        // recheckTables is consumed by the first run and then reset, so only a
                        // fresh install or import rechecks tables.
                        runApp(LannelixUtils.recheckTables);
                        LannelixUtils.recheckTables = false;
                    }
                } else {
                    runApp(LannelixUtils.recheckTables);
                    LannelixUtils.recheckTables = false;
                }
            } catch (Exception e) {
                reportError("Error at loading app.", e.getLocalizedMessage());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main,menu);
        // Keeps three menu items so login, download and swipe handling can show or hide them
        // later.
        this.mnuBackupData = menu.findItem(R.id.menu_backup);
        this.mnuCheckVersion = menu.findItem(R.id.menu_check_version);
        this.mnuInfo = menu.findItem(R.id.menu_info);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_logout) {
            // When startup data set disablelogout, logout is refused with a message.
            if(LannelixUtils.disableLogout) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Info")
                        .setMessage("Logout disabled.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else
                logout();
            return true;
        }


        if(id==R.id.menu_backup) {
            // Backup is refused while a sync runs, because the backup closes the database.
            if(LannelixUtils.syncRunning) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Info")
                        .setMessage("Sync running.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Question");
                alert.setMessage("Backup data?");
                alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    // Closes the database, copies the RTDatabase file from the app's databases
                    // directory to RTDatabase.sqlite in the app folder, then reopens it with
                    // openDB. Copy errors are ignored; openDB runs in every case.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        LannelixUtils.db.close();
                        String path = LannelixUtils.getFolder("");
                        File exportDir = new File(path);
                        File dbDir = Environment.getDataDirectory();
                        String dbFile = "//data//" + MainActivity.this.getPackageName() + "//databases//RTDatabase";
                        File database = new File(dbDir, dbFile);
                        File exportFile = new File(exportDir, "RTDatabase.sqlite");
                        if (database.exists()) {
                            try {
                                FileChannel src = new FileInputStream(database).getChannel();
                                FileChannel dst = new FileOutputStream(exportFile).getChannel();
                                dst.transferFrom(src, 0, src.size());
                                src.close();
                                dst.close();
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle("Info")
                                        .setMessage("Saved to RTDatabase.sqlite in " + path)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            } catch (Exception ex) {
                            }
                        }
                        openDB();
                    }
                });

                alert.setNeutralButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                alert.setIcon(android.R.drawable.ic_dialog_alert);
                alert.show();
            }
        } else if(id==R.id.menu_check_version) {
            this.checkForNewVersion();
        } else if(id == R.id.menu_info) {
            // Server checks for the info dialog run in a background task behind the working
            // dialog.
            showWorkingDialog("Working...");
            showInfo info = new showInfo();
            info.main = this;
            info.execute();
            return true;
        } else if(id == R.id.menu_log) {
            // Reads all of log.txt into memory; when the file is missing or unreadable the log
            // viewer gets an empty string.
            String log = "";
            try {
                File logFile = new File(LannelixUtils.getFolder("") + "log.txt");
                byte[] buffer = new byte[(int) logFile.length()];
                FileInputStream fis = new FileInputStream(logFile);
                fis.read(buffer);
                fis.close();
                log = new String(buffer);
            } catch (IOException e) {
            }
            startActivity(new Intent(this, LogActivity.class).putExtra("log", log));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the working dialog and asks the server for the app's latest version;
     * checkForNewVersionTask decides what to offer.
     */
    public void checkForNewVersion() {
        showWorkingDialog("Check for new version...");
        new checkForNewVersionTask().execute();
    }

    /**
     * Stops the panel timer and RFID reader, then logs out on the server when an app is installed
     * and the server URL starts with "http"; otherwise it deletes app and form records, removes
     * panels and shows the start screen at once.
     */
    private void doLogout() {
        if(this.activePanel!=null) {
            if(this.activePanel.timer!=null)
                this.activePanel.timer.cancel();
        }

        if (LannelixUtils.rfid != null)
            LannelixUtils.rfid.disconnect();
        Cursor cursor = LannelixUtils.db.systemSelectSQL("SELECT * FROM LanneLixSystemTable WHERE rectype = 'A'");
        boolean appInstalled;
        try {
            cursor.moveToFirst();
            appInstalled = (cursor.getCount()==1);
        } finally {
            cursor.close();
        }

        if (appInstalled && LannelixUtils.appServerUrl().startsWith("http")) {
            showWorkingDialog("Logout...");
            // stopSync is set before logoutTask starts, and the task waits until syncRunning
            // clears before releasing the device.
            LannelixUtils.stopSync = true;
            new logoutTask().execute();
        } else {
            LannelixUtils.db.systemExecuteSQL("DELETE FROM LanneLixSystemTable WHERE rectype = 'F' OR rectype = 'A'");
            this.cleanUp();
            showStartScreen();
        }
    }

    /**
     * Cancels the update timer and drops it, since a cancelled Timer cannot be scheduled again and
     * scheduleCheckAppTime creates a new one. Removes the active panel and each previous panel
     * from pMain, and clears exit settings and activeAction.
     */
    private void cleanUp() {
        if(this.checkAppTimer!=null) {
            this.checkAppTimer.cancel();
            this.checkAppTimer = null;
        }
        //If have a app we delete it
        if(this.activePanel!=null) {
            pMain.removeView(this.activePanel);
            AppPanel prevPanel = this.activePanel.previousScreen;
            while(prevPanel!=null) {
                pMain.removeView(prevPanel);
                prevPanel = prevPanel.previousScreen;
            }
        }
        LannelixUtils.exitToOS = false;
        LannelixUtils.exitPassword = "";
        LannelixUtils.activeAction = "";
    }

    /**
     * In offline mode the activity is finished; the remaining lines still run and reset the login
     * view, app list hidden and scanning re-enabled.
     */
    private void showStartScreen() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        if(preferences.getString("offline", "").equals("1")) {
            finish();
        }
        pLoginFields.setVisibility(View.VISIBLE);
        listApps.setVisibility(View.GONE);
        pLogin.setVisibility(View.VISIBLE);
        getSupportActionBar().hide();
        LannelixUtils.enableScan(this);
    }

    /**
     * Each branch finds the action named by activeAction in activePanel; most store a file name or
     * "" and resume the main runner at the next action. Request code 1111 reruns afterPermissions,
     * and codes without a branch go to the IntentIntegrator parser.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode==1111)
            afterPermissions();

        // The photo in image.fileName is resized to image.width when it is above 0, then turned by
        // its EXIF orientation, e.g. ROTATE_90 rotates it 90 degrees. Missing or unreadable EXIF
        // leaves orientation 0 and no rotation. A cancelled capture stores "" in fileNameTo.
        if (requestCode == ACTIVITY_CAMERA) {
            ActionImage image = (ActionImage)this.activePanel.findAction(LannelixUtils.activeAction);
            if (resultCode == RESULT_OK) {
                if (image.width > 0)
                    LannelixUtils.resizeImage(image.fileName, image.width);
                int orientation = 0;
                try {
                    String file = LannelixUtils.findImage(image.fileName);
                    ExifInterface exif = new ExifInterface(file);
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                } catch (Exception e) {
                }
                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        LannelixUtils.rotateImage(image.fileName, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        LannelixUtils.rotateImage(image.fileName, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        LannelixUtils.rotateImage(image.fileName, 270);
                        break;
                }
                this.activePanel.setActionValue(image.fileNameTo, image.fileName, false);
            } else
                this.activePanel.setActionValue(image.fileNameTo, "", false);
            this.activePanel.mainRunner.goToNextAction();
            this.activePanel.run();
        } else if (requestCode == ACTIVITY_OPEN_FILE) {
            ActionOperation operation = (ActionOperation) this.activePanel.findAction(LannelixUtils.activeAction);
            if (resultCode == RESULT_OK) {
                Uri returnUri;
                if (data != null) {
                    returnUri = data.getData();
                    getContentResolver().takePersistableUriPermission(returnUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    String fileName = fileNameFromUri(returnUri);
                    operation.upload(fileName,returnUri,getContentResolver());
                }
            } else {
                this.activePanel.mainRunner.goToNextAction();
                this.activePanel.run();
            }
        } else if(requestCode == ACTIVITY_PICK_IMAGE) {
            // A missing uri counts as a cancelled picker. With keepExtension, image.fileName takes
            // the picked file's extension, e.g. photo.png with a picked scan.jpg becomes
            // photo.jpg. The bitmap is re-encoded as PNG at quality 100 into Capture and resized
            // when width is above 0.
            ActionImage image = (ActionImage)this.activePanel.findAction(LannelixUtils.activeAction);
            Uri uri = data != null ? data.getData() : null;
            if(uri == null) { //Picker cancelled
                this.activePanel.setActionValue(image.fileNameTo, "", false);
                this.activePanel.mainRunner.goToNextAction();
                this.activePanel.run();
                return;
            }
            if(image.keepExtension) {
                String fn = fileNameFromUri(uri);
                if(!LannelixUtils.getFileExtension(fn).toLowerCase().equals(LannelixUtils.getFileExtension(image.fileName).toLowerCase())) {
                    image.fileName = image.fileName.replace(LannelixUtils.getFileExtension(image.fileName), LannelixUtils.getFileExtension(fn));
                }
            }
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                String fileName=LannelixUtils.getFolder("Capture") + image.fileName;
                FileOutputStream out = new FileOutputStream(fileName);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                if(image.width>0)
                    LannelixUtils.resizeImage(image.fileName, image.width);
                if (resultCode == RESULT_OK)
                    this.activePanel.setActionValue(image.fileNameTo, image.fileName, false);
                else
                    this.activePanel.setActionValue(image.fileNameTo, "", false);
                this.activePanel.mainRunner.goToNextAction();
                this.activePanel.run();
            } catch (IOException e) {
                e.printStackTrace();
                this.activePanel.setActionValue(image.fileNameTo, "", false);
                this.activePanel.mainRunner.goToNextAction();
                this.activePanel.run();
            }
        } else if(requestCode == ACTIVITY_RECORD) {
            // Recording stores the sound file name on success and "" otherwise before resuming.
            ActionSound sound = (ActionSound)this.activePanel.findAction(LannelixUtils.activeAction);
            if (resultCode == RESULT_OK) {
                this.activePanel.setActionValue(sound.fileNameTo, sound.fileName, false);
            } else
                this.activePanel.setActionValue(sound.fileNameTo, "", false);
            this.activePanel.mainRunner.goToNextAction();
            this.activePanel.run();
        } else if (requestCode == ACTIVITY_SIGNATURE) {
            // The signature file name is stored on success and "" otherwise before resuming.
            ActionImage image = (ActionImage)this.activePanel.findAction(LannelixUtils.activeAction);
            if (resultCode == RESULT_OK) {
                this.activePanel.setActionValue(image.fileNameTo, image.fileName, false);
            } else
                this.activePanel.setActionValue(image.fileNameTo, "", false);
            this.activePanel.mainRunner.goToNextAction();
            this.activePanel.run();
            //Get the filename and store it in the fileNameTo value.
        } else if (requestCode == ACTIVITY_WEBVIEW) {
            // Whatever the result, the runner jumps to the dialog's goToTrue action.
            ActionDialog dialog = (ActionDialog)this.activePanel.findAction(LannelixUtils.activeAction);
            this.activePanel.mainRunner.goToAction(dialog.goToTrue);
            this.activePanel.run();
        } else if(requestCode == ACTIVITY_OCR) {
            // Recognized text goes to the operation's onOcr; a cancelled OCR passes nothing and
            // the runner is not resumed here.
            if (resultCode == RESULT_OK && data != null) {
                String ocrText = data.getStringExtra("OcrText");
                ActionOperation operation = (ActionOperation)this.activePanel.findAction(LannelixUtils.activeAction);
                operation.onOcr(ocrText);
            }
        } else if (requestCode == ACTIVITY_VOICE) {
            //If Voice recognition is successful
            if (resultCode == RESULT_OK && null != data) {

                //Get the Text result
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // A result of digits and spaces only has its spaces removed: "12 34" becomes
                // "1234", while "room 12" stays as it is.
                Action theAction = this.activePanel.findAction(LannelixUtils.activeAction);
                if(theAction!=null) {
                    boolean isOnlyDigitsAndSpaces = true;
                    String result =matches.get(0);
                    for(char c : result.toCharArray()){
                        if(!Character.isDigit(c) && c!=' '){
                            isOnlyDigitsAndSpaces = false;
                            break;
                        }
                    }

                    if(isOnlyDigitsAndSpaces)
                        result = result.replace(" ","");
                    ((ActionOperation)theAction).onVoiceRecognition(result);
                }
            }
        } else {
            // With no pending action the scan is an activation key: it fills the password field
            // and logs in, unless it is JSON. Otherwise raw bytes from index 2 up to length minus
            // 3 become ASCII digit pairs, e.g. 7 gives "07" and 42 gives "42"; values above 99 are
            // dropped except 102, which adds byte 29.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null) {
                // the Operation that asked for this camera scan has its result; no later scan goes to it
                if (LannelixUtils.scanObject instanceof ActionOperation)
                    LannelixUtils.scanObject = null;
                String contents = scanResult.getContents();
                LannelixUtils.lastScan.setBarcode(contents);
                LannelixUtils.lastScan.setBarcodeType(scanResult.getFormatName());
                if(LannelixUtils.lastScan.getBarcode()!=null) {
                    if (LannelixUtils.activeAction.equals("")) {
                        if(pLogin.getVisibility()==View.VISIBLE &&
                                (!isScannedBarcodeJson(LannelixUtils.lastScan.getBarcode().trim()))
                        ) {
                            this.ePassword.setText(LannelixUtils.lastScan.getBarcode());
                            this.LoginClick(null);
                        }
                    } else {
                        byte[] rawBytes = scanResult.getRawBytes();
                        if (rawBytes != null) {
                            List<Byte> bytes = new ArrayList<Byte>();
                            for (int i = 2; i < rawBytes.length - 2; i++) {
                                byte b = rawBytes[i];
                                if (b > 99) {
                                    if (b == 102)
                                        bytes.add((byte) 29);
                                } else if (rawBytes[i] < 10) {
                                    bytes.add((byte) 48);
                                    bytes.add((byte) (rawBytes[i] + 48));
                                } else {
                                    byte first = (byte) (rawBytes[i] / 10);
                                    byte second = (byte) (rawBytes[i] % 10);
                                    bytes.add((byte) (first + 48));
                                    bytes.add((byte) (second + 48));
                                }
                            }
                            byte[] barcodeBytes = new byte[bytes.size()];
                            for (int i = 0; i < bytes.size(); i++)
                                barcodeBytes[i] = bytes.get(i);
                            LannelixUtils.lastScan.setBytes(barcodeBytes);
                        }
                        // The cleaned scan text is stored in the waiting action and the runner
                        // resumes after it.
                        Action a = this.activePanel.findAction(LannelixUtils.activeAction);
                        if (a != null) {
                            a.setValue("SCAN", LannelixUtils.removeHiddenChars(LannelixUtils.lastScan.getBarcode()));
                            this.activePanel.mainRunner.goToAction(a.getName());
                            this.activePanel.mainRunner.goToNextAction();
                            this.activePanel.run();
                        }
                    }
                }
            }
        }
    }

    /**
     * When the app defines an exit password, logout needs it typed in a dialog; a wrong entry
     * closes the dialog without logging out.
     */
    public void logout() {
        //If have a exit password
        if(LannelixUtils.exitPassword.equals("")) {
            this.doLogout();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = this.getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.layout_exit_password, null);
            builder.setTitle("Enter password");
            final EditText inputEdit = dialogView.findViewById(R.id.editExitPassword);
            builder.setView(dialogView);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String password = inputEdit.getText().toString();
                    if(LannelixUtils.exitPassword.equals(password))
                        doLogout();
                }
            });
            builder.setNegativeButton("Cancel", null);
            builder.show();
        }
    }

    /**
     * For content uris, reads the DISPLAY_NAME column; for other uris, or when no name is found,
     * uses the text after the last '/' of the path, e.g. "/a/b/report.pdf" gives "report.pdf".
     */
    @SuppressLint("Range")
    private String fileNameFromUri(Uri returnUri) {
        String result = null;
        if (returnUri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(returnUri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (columnIndex >= 0)
                        result = cursor.getString(columnIndex);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        if (result == null) {
            result = returnUri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * A single 'E' record carries an expiry date in its second column; it is copied to preferences
     * with a fixed password marker, and the record is deleted so it is applied only once.
     */
    private void checkUsbExpiryDate() {
        Cursor cursor = LannelixUtils.db.systemSelectSQL("SELECT * FROM LanneLixSystemTable WHERE rectype = 'E'");
        cursor.moveToFirst();
        if (cursor.getCount() == 1) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putString("expiry", cursor.getString(1));
            prefEditor.putString("password","Usb communicator");
            prefEditor.commit();
            cursor.close();
            LannelixUtils.db.executeSQL("delete from LanneLixSystemTable where rectype = 'E'");
        } else {
            cursor.close();
        }
    }

    /**
     * A release lower than its press, while pLogin is hidden and so an app is running, shows the
     * action bar with all three menu items for 2 seconds. Returning false leaves the event to
     * other handlers.
     */
    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {
        switch (touchEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                x1 = touchEvent.getX();
                y1 = touchEvent.getY();
                break;
            case MotionEvent.ACTION_UP:
                x2 = touchEvent.getX();
                y2 = touchEvent.getY();
                if(y2>y1) { //Flip down
                    if(pLogin.getVisibility()==View.GONE) {
                        mnuBackupData.setVisible(true);
                        mnuInfo.setVisible(true);
                        mnuCheckVersion.setVisible(true);
                        getSupportActionBar().show();
                        pLogin.postDelayed(new Runnable() {
                            public void run() {
                                getSupportActionBar().hide();
                            }
                        }, 2000);
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Posts a notification that opens MainActivity when tapped. On API 26 and later a channel must
     * exist before notifying, so it is created there each time. The fixed id 0 replaces any
     * earlier notification.
     */
    public void sendNotification(String msg) {
        Intent openIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent intent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE);

        String NOTIFICATION_CHANNEL_ID = "Lannelix"+"_channel";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Field App")
                .setContentText(msg)
                .setAutoCancel(true)
                .setContentIntent(intent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Channel Name", NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
        }

        mNotificationManager.notify(0, builder.build());
    }

    /**
     * Shows a non-cancelable dialog only when none exists, so nested callers share it and one
     * hideWorkingDialog call closes it.
     */
    public void showWorkingDialog(String message) {
        if(workingDialog==null) {
            workingDialog = ProgressDialog.show(this, "", "Working...");
            workingDialog.setCancelable(false);
            workingDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * While a delayed request from showWorkingDialog2 is pending, only the flag is cleared; the
     * polling runnable then dismisses any dialog on its next 200 ms tick.
     */
    public void hideWorkingDialog() {
        if(this.requestInProgress) {
            this.requestInProgress = false;
        } else {
            if (workingDialog != null) {
                workingDialog.dismiss();
                workingDialog = null;
            }
        }
    }

    //Here we change to delayed 1000ms
    public void showWorkingDialog2(String message) {
        // Example: a request finished within 500 ms never shows a dialog; one lasting 1.5 s shows
        // it on the sixth tick at 1200 ms, and it is dismissed on the first tick after
        // hideWorkingDialog.
        this.requestInProgress=true;
        this.requestTime = 0;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestTime+=200;
                if(requestInProgress) {
                    if(requestTime>1000) {
                        if(workingDialog==null) {
                            workingDialog = ProgressDialog.show(MainActivity.this, "", "Working...");
                            workingDialog.setCancelable(false);
                            workingDialog.setCanceledOnTouchOutside(false);
                        }
                    }
                    handler.postDelayed(this, 200);
                } else if(workingDialog != null) {
                    workingDialog.dismiss();
                    workingDialog = null;
                }
            }
        }, 200);
    }

    /**
     * Hides the soft keyboard for the active panel's window; without a panel nothing happens and
     * errors are ignored.
     */
    public void hideKeyboard() {
        try {
            if(this.activePanel!=null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.activePanel.getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }

    public boolean workingDialogVisible() {
        return workingDialog != null;
    }

    /**
     * The key field may carry extras: "#n" picks the server, 1 to 3 choosing built-in servers and
     * other text used as the server itself, and ";user;pass" sets activation credentials. Example
     * "abc;u1;p1#2": server 2 is saved, the field becomes "abc;u1;p1", then "abc" with user "u1"
     * and password "p1". The remaining key is saved and loginTask started.
     */
    public void LoginClick(View view) {
        try {
            //Clean log
            if (LannelixUtils.writeLog) {
                String logPath = LannelixUtils.getFolder("") + "log.txt";
                File logfile = new File(logPath);
                if (logfile.exists())
                    logfile.delete();
            }

            getSupportActionBar().hide();

            // The dialog is cancelable; cancelLogin marks the task so its result is ignored.
            workingDialog = ProgressDialog.show(MainActivity.this, "", "Login...");
            workingDialog.setCancelable(true);
            workingDialog.setOnCancelListener(cancelLogin);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor prefEditor = preferences.edit();

            //Check for server selected
            String password = ePassword.getText().toString();
            int pos = password.indexOf("#");
            if (pos > -1) {
                String server = password.substring(pos + 1);
                if (server.equals("1"))
                    server = "http://server1.appcloud.example";
                else if (server.equals("2"))
                    server = "http://server2.appcloud.example";
                else if (server.equals("3"))
                    server = "https://server3.appcloud.example";
                prefEditor.putString("server", server);
                ePassword.setText(password.substring(0, pos));
            }

            String password2 = ePassword.getText().toString();
            pos = password2.indexOf(";");
            if (pos > -1) {
                ePassword.setText(password2.substring(0, pos));
                password2 = password2.substring(pos + 1);
                pos = password2.indexOf(";");
                if (pos > -1) {
                    LannelixUtils.activationUser = password2.substring(0, pos);
                    LannelixUtils.activationPass = password2.substring(pos + 1);
                }
            }

            prefEditor.putString("password", ePassword.getText().toString());
            prefEditor.commit();
            login = new loginTask();
            login.execute();
        } catch (Exception e) {
            TextView lblVersion = findViewById(R.id.lblVersion);
            lblVersion.setText(e.getMessage());
        }
    }

    /**
     * Selects the built-in server and the "demo" key and logs in through LoginClick.
     */
    public void DemoClick(View v) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putString("server", "https://server3.appcloud.example");
        prefEditor.commit();
        ePassword.setText("demo");
        LoginClick(null);
    }

    public void SettingsClick(View v) {
        Intent intent = new Intent(this,SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Starts a camera scan; with no pending action, onActivityResult's default branch uses the
     * result as activation key or startup JSON.
     */
    public void ActivationClick(View v) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
    }

    /**
     * Shows a short toast near the top; the red background is applied only when the platform still
     * returns a toast view, which newer versions may not.
     */
    public void showToast(String text) {
        Toast myToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        View view = myToast.getView();
        if(view!=null)
            view.setBackgroundColor(Color.RED);
        myToast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP,0,50);
        myToast.show();
    }

    /**
     * Closes any working dialog and shows msg in an info dialog with a single OK button.
     */
    public void info(String msg) {
        this.hideWorkingDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.show();
    }

    /**
     * Logs the message when logging is on and closes the working dialog. A detail text over 300
     * characters is first shown cut to 299 characters with a prompt to open a second dialog
     * holding the full text; shorter detail follows msg on a new line, or is left out when empty.
     */
    public void reportError(String msg,String msg2) {
        if(LannelixUtils.writeLog)
            LannelixUtils.addToLog("ERROR "+msg);

        //Remember to hide dialog
        this.hideWorkingDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        final Context context = this;

        if (msg2.length() > 300) {
            builder.setMessage(msg + "\n" + msg2.substring(0, 299) + "...\nShow whole message?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                    builder2.setTitle("Error").setMessage(msg+"\n"+msg2)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            });
            builder.setNeutralButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

        } else {
            if(msg2.equals(""))
                builder.setMessage(msg);
            else
                builder.setMessage(msg + "\n" + msg2);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        }
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();
    }

    /**
     * Same dialog layout as reportError, but nothing is written to the log.
     */
    public void warning(String msg,String msg2) {
        //Remember to hide dialog
        this.hideWorkingDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        final Context context = this;

        if (msg2.length() > 300) {
            builder.setMessage(msg + "\n" + msg2.substring(0, 299) + "...\nShow whole message?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                    builder2.setTitle("Error").setMessage(msg+"\n"+msg2)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            });
            builder.setNeutralButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

        } else {
            if(msg2.equals(""))
                builder.setMessage(msg);
            else
                builder.setMessage(msg + "\n" + msg2);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        }
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();
    }

    /**
     * Scales a design x value to pixels; e.g. a display 720 wide with screenWidth 240 gives a
     * factor of 3, so x 10 becomes 30.
     */
    public float ratioX(float x) {
        return (this.displayWidth / this.screenWidth) * x;
    }

    public float ratioY(float y) {
        return (this.displayHeight / this.screenHeight) * y;
    }

    /**
     * With newFontSize the smaller of the two scale factors is used, so text fits both ways; e.g.
     * factors 3 and 2.5 turn size 10 into 25. Otherwise only the vertical factor applies.
     */
    public float ratioFont(float f) {
        if(LannelixUtils.newFontSize) {
            if(ratioY(f)>ratioX(f))
                return ratioX(f);
            else
                return ratioY(f);
        } else {
            return (this.displayHeight / this.screenHeight) * f;
        }
    }

    /**
     * Counts tables of that name in sqlite_master; a name in backticks is stripped first, so
     * "`Orders`" checks "Orders".
     */
    public boolean tableExists(String tableName)
    {
        String sql;
        if(tableName.startsWith("`"))
            sql = "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = '" + tableName.substring(1,tableName.length()-1) + "'";
        else
            sql = "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = '" + tableName + "'";
        Cursor cursor = LannelixUtils.db.systemSelectSQL(sql);
        try {
            if(cursor.moveToFirst())
                return cursor.getInt(0)>0;
            else
                return false;
        } finally {
            cursor.close();
        }
    }

    //Common read properties
    public RelativeLayout.LayoutParams getLayoutParams(List<String> list) {
        int x = LannelixUtils.asInteger(MainActivity.PROP_X,list);
        int y = LannelixUtils.asInteger(MainActivity.PROP_Y,list);
        int width = LannelixUtils.asInteger(MainActivity.PROP_WIDTH,list);
        int height = LannelixUtils.asInteger(MainActivity.PROP_HEIGHT,list);
        float x2 = ratioX(x);
        float y2 = ratioY(y);
        float width2 = this.ratioX(width);
        float height2 = this.ratioY(height);
        RelativeLayout.LayoutParams newLayoutParams = new RelativeLayout.LayoutParams(Math.round(width2), Math.round(height2));
        newLayoutParams.setMargins(Math.round(x2), Math.round(y2), 0, 0);
        return newLayoutParams;
    }

    /**
     * Fits a box with the design aspect ratio inside the scaled area. Example: design 100 by 50
     * scaled to 200 by 150 gives ratio 2 and height 100, which fits; aspect 0 centers it
     * vertically, adding 25 to the top. When the height does not fit the width shrinks, and aspect
     * picks left, center or right.
     */
    public RelativeLayout.LayoutParams getLayoutParams(List<String> list, int aspect) {
        int x = LannelixUtils.asInteger(MainActivity.PROP_X,list);
        int y = LannelixUtils.asInteger(MainActivity.PROP_Y,list);
        int width = LannelixUtils.asInteger(MainActivity.PROP_WIDTH,list);
        int height = LannelixUtils.asInteger(MainActivity.PROP_HEIGHT,list);
        float aspectRatio = (float) width;
        aspectRatio /= (float) height;
        float x2 = this.ratioX(x);
        float y2 = this.ratioY(y);
        float width2 = this.ratioX(width);
        float height2 = this.ratioY(height);
        float x3 = x2;
        float y3 = y2;

        float width3 = width2;
        float height3 = width2/aspectRatio;
        if(height3<=height2) {
            if(aspect==0 || aspect==2 || aspect==7) //Middle
                y3 = (y2 + height2/2) - height3/2;
            else if(aspect==3 || aspect==5 || aspect==8)  //Bottom
                y3 = y2+height2-height3;
            //Otherwise top
        } else {
            width3 = aspectRatio * height2;
            height3 = height2;
            if(aspect==0 || aspect==4 || aspect==5)  //Center
                x3 = (x2 + width2/2) - width3/2;
            else if(aspect==6 || aspect==7 || aspect==8)  //Right
                x3 = x2+width2-width3;
            //Otherwise left
        }
        RelativeLayout.LayoutParams newLayoutParams = new RelativeLayout.LayoutParams(Math.round(width3), Math.round(height3));
        newLayoutParams.setMargins(Math.round(x3), Math.round(y3), 0, 0);
        return newLayoutParams;
    }

    /**
     * Shows the install dialog, removes the current panels and timer through cleanUp, and
     * downloads the app again.
     */
    private void reloadApp() {
        workingDialog=ProgressDialog.show(MainActivity.this, "", "Installing app...");
        workingDialog.setCancelable(true);
        workingDialog.setOnCancelListener(cancelDownload);
        this.cleanUp();
        download = new downloadAppTask();
        download.execute();
    }

    /**
     * Static so it survives recreation and is installed only once per process by onCreate.
     */
    public static Thread.UncaughtExceptionHandler exceptionHandler;

    /**
     * Asks a yes/no question; only Yes triggers reloadApp.
     */
    private void askToReloadApp(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message);
        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                reloadApp();
            }
        });
        alert.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        alert.show();
    }

    /**
     * Runs CheckAppTask at once and then every 1800000 ms, i.e. every 30 minutes, on a timer
     * created when none exists.
     */
    public void scheduleCheckAppTime() {
        if(this.checkAppTimer==null)
            this.checkAppTimer = new Timer();
        this.checkAppTimer.scheduleAtFixedRate(new CheckAppTask(),0,1800000);
    }

    /**
     * Takes the drawing area from the real display in full-screen mode, or from pMain otherwise;
     * pMain reports 0 until laid out, which is why runApp waits for window focus. The Screen
     * section gives the design size.
     */
    public void initScreen(List<String> props) {
        if(LannelixUtils.fullScreen) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(dm); //getRealMetrics shows real screen
            this.displayWidth = dm.widthPixels;
            this.displayHeight = dm.heightPixels;
        } else {
            this.displayWidth = this.pMain.getWidth();
            this.displayHeight = this.pMain.getHeight();
        }

        List<String> width = LannelixUtils.getSection(props,"Screen begin","Screen end");
        if(width.size() > 0) {
            this.screenWidth = Integer.parseInt(width.get(0));
            this.screenHeight = Integer.parseInt(width.get(1));
        } else {
            this.screenWidth = 240f;    //Don't change
            this.screenHeight = 320f;   //Don't change
        }
    }

    /**
     * Each section's first value sets a server address; a missing section keeps the earlier value.
     * The exit section gives the exit flag ("1" means on) and exit password, the CDS section
     * server, user and password.
     */
    public void initCDS(List<String> props) {
        List<String> values = LannelixUtils.getSection(props,"bridge begin","bridge end");
        if(values.size() > 0)
            LannelixUtils.SOAPServer = values.get(0);
        values = LannelixUtils.getSection(props,"Json begin","Json end");
        if(values.size() > 0)
            LannelixUtils.CdsApiServer = values.get(0);
        values = LannelixUtils.getSection(props,"Integration begin","Integration end");
        if(values.size() > 0)
            LannelixUtils.IntegrationServer = values.get(0);
        values = LannelixUtils.getSection(props,"global begin","global end");
        if(values.size() > 0)
            LannelixUtils.NetServer = values.get(0);

        values = LannelixUtils.getSection(props,"exit begin","exit end");
        if(values.size()>=1)
            LannelixUtils.exitToOS = values.get(0).equals("1");
        if(values.size()>=2)
            LannelixUtils.exitPassword = values.get(1);


        values = LannelixUtils.getSection(props,"CDS begin","CDS end");
        if(values.size()>=1)
            LannelixUtils.CdsServer = values.get(0);
        if(values.size()>=2)
            LannelixUtils.CdsUserName = values.get(1);
        if(values.size()>=3)
            LannelixUtils.CdsPassword = values.get(2);

        LannelixUtils.replacements = LannelixUtils.getSection(props,"replacements begin","replacements end");
    }

    /**
     * Builds a table description from import properties; when it resolves to a table name, the
     * local table is created and its data downloaded.
     */
    private void createImportTable(String serverUrl, String importProps) {
        RapTable table = LannelixUtils.createImportTable(importProps);
        if(!LannelixUtils.getTableName(table,null).equals("")) {
            LannelixUtils.createLocalTable(this, null, table, "");
            LannelixUtils.downloadTable(this, null, serverUrl, table);
        }
    }

    /**
     * Inserts delimited lines from beginIndex on in one transaction while holding the db lock;
     * empty lines are skipped and missing trailing values become "". Example: fields a, b, c,
     * delimiter ';' and line "1;2" give a=1, b=2, c="". Any error rolls the whole batch back and
     * is rethrown.
     */
    public void importRecords(RapTable table, List<String> recList,int beginIndex) {
        try {
            synchronized (LannelixUtils.db) {
                LannelixUtils.db.database.beginTransaction();
                try {
                    for (int i = beginIndex; i < recList.size(); i++) {
                        if (!recList.get(i).equals("")) {
                            List<String> recValues = LannelixUtils.getList2(recList.get(i), table.delimiter);
                            ContentValues args = new ContentValues();
                            for (int j = 0; j < table.fields.size(); j++) {
                                if (recValues.size() <= j)
                                    args.put(table.fields.get(j).localName, "");
                                else
                                    args.put(table.fields.get(j).localName, recValues.get(j));
                            }
                            LannelixUtils.db.insertNoSync(table.tableName, args);
                        }
                    }
                    LannelixUtils.db.database.setTransactionSuccessful();
                } finally {
                    LannelixUtils.db.database.endTransaction();
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Asks the JSON API server named in the script for the table's structure and builds a column
     * list starting with ", " to append to CREATE TABLE; columns 0 and 1 of the reply are skipped,
     * and TEXT columns get case-insensitive collation.
     */
    private String getStruct(List<String> sync,String tableName) {
        String columns = "";
        try {
            List<String> serverInfo = LannelixUtils.getSection(sync,"Json begin","Json end");
            String cdsApiServer = serverInfo.get(0);

            serverInfo = LannelixUtils.getSection(sync,"CDS begin","CDS end");
            String CdsServer = serverInfo.get(0);
            String CdsUserName = serverInfo.get(1);
            String CdsPassword = serverInfo.get(2);

            final JSONObject jsonObjectSend = new JSONObject();
            jsonObjectSend.put("cmd", "Struct");
            jsonObjectSend.put("dbname",CdsServer);
            jsonObjectSend.put("user",CdsUserName);
            jsonObjectSend.put("pass",CdsPassword);
            jsonObjectSend.put("table", tableName);

            JSONObject jsonObjectReceive = new JSONObject(LannelixUtils.httpRequest(cdsApiServer,jsonObjectSend));
            if(LannelixUtils.writeLog)
                LannelixUtils.addToLog("Struct for "+tableName+" is "+jsonObjectReceive.toString());

            // A non-empty "error" in the reply is thrown and so ends up as the returned text.
            if(!jsonObjectReceive.getString("error").equals(""))
                throw new RuntimeException(jsonObjectReceive.getString("error"));
            JSONArray jsonArrayStruct = jsonObjectReceive.getJSONArray("Lines");
            JSONArray jsonArrayColumns = jsonArrayStruct.getJSONObject(0).getJSONArray("columns");
            for(int i=2;i<jsonArrayColumns.length();i++) {
                String dataType = jsonArrayColumns.getJSONObject(i).getString("DataType");
                if(dataType.equals("TEXT"))
                    dataType = dataType + " collate nocase";
                columns = columns+", `"+ jsonArrayColumns.getJSONObject(i).getString("FieldName") + "` " + dataType ;
            }
        } catch (Exception e) {
            columns = e.getLocalizedMessage();
        }
        return columns;
    }

    /**
     * Runs only when property $0152 is true: DeletedRecords and the sync table are dropped and
     * created again, the sync table with bookkeeping columns plus the server's columns. Drop
     * errors are ignored because the tables may not exist yet.
     */
    private void createSyncTable(List<String> sync, List<String> props,String syncTable) {
        if(LannelixUtils.asBoolean("$0152",props)) {
            String sql = "";
            try {
                sql = "DROP TABLE DeletedRecords";
                LannelixUtils.db.executeSQL(sql);
            } catch (Exception e) {
            }
            sql = "CREATE TABLE DeletedRecords (ItemNom integer primary key,tableName VARCHAR(50), recId integer)";
            LannelixUtils.db.executeSQL(sql);

            try {
                sql = "DROP TABLE `" + syncTable+"`";
                LannelixUtils.db.executeSQL(sql);
            } catch (Exception e) {
            }

            sql = "CREATE TABLE `"+ syncTable+"`(ItemNom integer primary key,last_changed DATETIME,cds_add VARCHAR(1),cds_update VARCHAR(1)"+this.getStruct(sync,syncTable)+")";
            LannelixUtils.db.executeSQL(sql);
            if(LannelixUtils.writeLog)
                LannelixUtils.addToLog("Created table "+sql);
        }
    }

    /**
     * Creates the scale helper and its listener once; weights go to LannelixUtils.skaleObject, and
     * each status text change asks the active panel to refresh. The connection is resumed only
     * when Bluetooth is on and permission is granted.
     */
    public void activateSkale() {
        LannelixUtils.skaleInfo = "Connecting...";
        if(this.activePanel!=null)
            this.activePanel.notify(Action.NOTIFY_UPDATE,"",this.activePanel.activeScreen);
        if(this.mSkaleHelper==null) {
            mSkaleHelper = new SkaleHelper(this);
            mSkaleHelper.setListener(new SkaleHelper.Listener() {

                @Override
                public void onWeightUpdate(float weight) {
                    if(LannelixUtils.skaleObject!=null)
                        LannelixUtils.skaleObject.onWeight(weight);
                }

                @Override
                public void onBatteryLevelUpdate(int batteryLevel) {
                }

                @Override
                public void onBindRequest() {
                }

                @Override
                public void onBond() {
                }

                @Override
                public void onButtonClicked(int index) {
                }

                @Override
                public void onConnectResult(boolean connected) {
                    if (connected) {
                        LannelixUtils.skaleInfo = "Connected";
                        if(activePanel!=null)
                            activePanel.notify(Action.NOTIFY_UPDATE,"",activePanel.activeScreen);
                    }
                }

                @Override
                public void onDisconnected() {
                    LannelixUtils.skaleInfo = "Disconnected";
                    if(activePanel!=null)
                        activePanel.notify(Action.NOTIFY_UPDATE,"",activePanel.activeScreen);
                }
            });
        }

        if(mSkaleHelper.isBluetoothEnable()) {
            if (SkaleHelper.hasPermission(this))
                mSkaleHelper.resume();
            else {
                LannelixUtils.skaleInfo = "No permission";
                if(this.activePanel!=null)
                    this.activePanel.notify(Action.NOTIFY_UPDATE,"",this.activePanel.activeScreen);
            }
        } else {
            LannelixUtils.skaleInfo = "Bluetooth not enabled";
            if(this.activePanel!=null)
                this.activePanel.notify(Action.NOTIFY_UPDATE,"",this.activePanel.activeScreen);
        }

    }

    /**
     * Shows the disconnecting status and pauses the helper when one exists; the helper object is
     * kept for later activation.
     */
    public void deactivateSkale() {
        LannelixUtils.skaleInfo = "Disconnecting...";
        if(this.activePanel!=null)
            this.activePanel.notify(Action.NOTIFY_UPDATE,"",this.activePanel.activeScreen);
        if(this.mSkaleHelper!=null)
            this.mSkaleHelper.pause();
    }

    private SkaleHelper mSkaleHelper;

    /**
     * Gets the default adapter on first use and reports an error when the device has none. The
     * pending intent relaunches this activity single-top so tags reach onNewIntent; it is mutable
     * because the system adds tag extras to it.
     */
    public void startNfc(TriggerNfc nfcTrigger) {
        if (this.nfcAdapter == null)
            this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (this.nfcAdapter == null) {
            this.reportError("NFC not accessible", "");
        } else {
            this.nfcTrigger = nfcTrigger;
            int flag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            this.nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flag);
        }
    }

    /**
     * Only clears the trigger, so later tags are ignored.
     */
    public void stopNfc() {
        this.nfcTrigger = null;
    }

    /**
     * Scan type 0, read from preferences in runApp, uses the camera scanner, with camera id 1 for
     * the front camera; type 1 broadcasts a soft-trigger intent to a scanner service; any other
     * value reports an error.
     */
    public void scan(String actionName,String text,boolean frontCamera) {
        LannelixUtils.activeAction = actionName;
        if(LannelixUtils.scanType == 0) {
            IntentIntegrator integrator = new IntentIntegrator(this);
            if (frontCamera)
                integrator.setCameraId(1);
            integrator.initiateScan();
        } else if(LannelixUtils.scanType == 1) {
            Intent dataWedgeIntent = new Intent();
            dataWedgeIntent.setAction("com.motorolasolutions.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER");
            dataWedgeIntent.putExtra("com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER", "START_SCANNING");
            sendBroadcast(dataWedgeIntent);
        } else {
            this.reportError("Unknown scan type","");
        }
    }

    /**
     * Hides navigation and status bars; whenever the navigation bar appears again it is hidden
     * after 1 second.
     */
    public void fullScreen() {
        try {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) { // navigation bar shown
                        // hide navigation bar again
                        new android.os.Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                                    }
                                },
                                1000); //1 sek

                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * The back key is ignored, so the app can only be left through logout or exit actions.
     */
    @Override
    public void onBackPressed() {
        //Do nothing
    }

    /**
     * Sends a "ping" command to the app server synchronously; true only when the reply's "ok" is
     * "1", and any error gives false.
     */
    public boolean internet() {
        boolean ok = false;
        try {
            final JSONObject jsonObjectSend = new JSONObject();
            jsonObjectSend.put("cmd", "ping");
            JSONObject jsonObjectReceive = new JSONObject(LannelixUtils.httpRequest(LannelixUtils.appServerUrl(), jsonObjectSend));
            if(jsonObjectReceive.getString("ok").equals("1"))
                ok = true;
        } catch (Exception e) {
        }
        return ok;
    }

    /**
     * Reads scan settings, builds the main panel and adds it to pMain, then saves and applies
     * orientation from the design size, e.g. 240 by 320 gives portrait, and reports the check-in
     * in the background.
     */
    private void runApp(boolean freshInstall) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        LannelixUtils.scanType = preferences.getInt("scantype", 0);
        LannelixUtils.enterOnPaste = preferences.getBoolean("enteronpaste", false);
        pLogin.setVisibility(View.GONE);
        this.mainPanel = new AppPanel(this);
        this.activePanel = this.mainPanel;
        this.mainPanel.init("",freshInstall);
        pMain.addView(this.mainPanel);

        SharedPreferences.Editor prefEditor;
        prefEditor = preferences.edit();
        if(this.screenWidth<this.screenHeight)
            prefEditor.putInt("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            prefEditor.putInt("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        prefEditor.commit();
        if(this.screenWidth<this.screenHeight) {
            if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        new checkInTask().execute();

    }

    /**
     * Resolves name inside folder and throws when the canonical path leaves it; e.g. "../x"
     * throws, "a/b.png" stays inside. An empty folder is compared against the working directory.
     */
    private static File fileInFolder(String folder, String name) throws IOException {
        File file = new File(folder + name);
        String base = new File(folder.isEmpty() ? "." : folder).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix))
            throw new IOException("Invalid file name " + name);
        return file;
    }

    /**
     * Appends the message, device details and stack trace to error.txt in the app folder, adding
     * up to five nested causes. Any failure while writing is swallowed, since it is called from
     * the crash handler.
     */
    public static void logError(Throwable e) {
        try {
            String stacktrace = "";
            for(int i = 0; i < e.getStackTrace().length;i++)
                stacktrace = stacktrace + e.getStackTrace()[i].toString()+"\n";
            int depth=0;
            Throwable cause = e;
            while((cause=cause.getCause())!=null && depth<5) {
                depth++;
                stacktrace = stacktrace + "Coused by:\n";
                for(int i = 0; i < cause.getStackTrace().length;i++)
                    stacktrace = stacktrace + cause.getStackTrace()[i].toString()+"\n";
            }

            String deviceInfo = "";
            deviceInfo += "OS version: "+System.getProperty("os.version") + "\n";
            deviceInfo += "API level: "+Build.VERSION.SDK_INT+"\n";   //API Level
            deviceInfo += "Manufacturer: "+ Build.MANUFACTURER +"\n"; //Samsung
            deviceInfo += "Device: "+Build.DEVICE +"\n"; //trlte
            deviceInfo += "Model: "+Build.MODEL +"\n"; //SM-N910F
            deviceInfo += "Product: "+Build.PRODUCT +"\n"; //trlteduos

            String logFile = LannelixUtils.getFolder("") + "error.txt";
            FileOutputStream fos = new FileOutputStream(logFile, true);
            try {
                fos.write("Error message".getBytes());
                fos.write(String.valueOf(e.getMessage()).getBytes());
                fos.write("Device info".getBytes());
                fos.write(deviceInfo.getBytes());
                fos.write("Stack trace".getBytes());
                fos.write(stacktrace.getBytes());
                fos.write("--------------------------------------".getBytes());
                fos.write("\n".getBytes());
            } finally {
                fos.close();
            }
        }catch (Exception ex) {
        }
    }

    /**
     * Sends the login command with device id and key, fills apps from the reply's "apps" array and
     * returns "" or an error text. On success the app list is shown; when exactly one app is
     * offered it is installed at once.
     */
    private class loginTask extends AsyncTask<Void,Void,String> {
        public boolean canceled = false;

        @Override
        protected String doInBackground(Void...m) {
            try {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                LannelixUtils.appServer = preferences.getString("server", "https://server3.appcloud.example");
                LannelixUtils.password = preferences.getString("password", "demo");

                final JSONObject jsonObjectSend = new JSONObject();
                jsonObjectSend.put("cmd", "login");
                jsonObjectSend.put("appid",LannelixUtils.appID);
                jsonObjectSend.put("client","android");
                jsonObjectSend.put("ver",MainActivity.VER);
                jsonObjectSend.put("srv","4");
                jsonObjectSend.put("key", LannelixUtils.password);

                JSONObject jsonObjectReceive = new JSONObject(LannelixUtils.httpRequest(LannelixUtils.appServerUrl(),jsonObjectSend));
                if(jsonObjectReceive.has("error") && !jsonObjectReceive.getString("error").equals(""))
                    return jsonObjectReceive.getString("error");
                JSONArray jsonArray = jsonObjectReceive.getJSONArray("apps");
                apps.clear();
                for(int i=0;i<jsonArray.length();i++) {
                    HashMap<String,String> app = new HashMap<String,String>();
                    app.put("Name",jsonArray.getJSONObject(i).getString("name"));
                    apps.add(app);
                }
                return "";
            } catch (Exception e) {
                return e.getLocalizedMessage();
            }
        }

        @Override
        protected void onPostExecute(String msg) {
            hideWorkingDialog();
            // A cancelled login still closes the dialog but shows neither list nor error.
            if(this.canceled)
                return;
            if (msg.isEmpty()) {
                try {
                    mnuBackupData.setVisible(false);
                    mnuInfo.setVisible(false);
                    mnuCheckVersion.setVisible(false);
                    getSupportActionBar().show();
                    hideKeyboard();
                    pLoginFields.setVisibility(View.GONE);
                    listApps.setVisibility(View.VISIBLE);
                    String [] from = {"Name"};
                    int [] to = {R.id.lblAppName};
                    SimpleAdapter adapter = new SimpleAdapter(MainActivity.this,apps,R.layout.app_row,from,to);
                    listApps.setAdapter(adapter);
                    if(apps.size()==1) {
                        HashMap<String, String> entry = apps.get(0);
                        workingDialog = ProgressDialog.show(MainActivity.this, "", "Installing app...");
                        workingDialog.setCancelable(true);
                        workingDialog.setOnCancelListener(cancelDownload);
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor editPrefs;
                        editPrefs = preferences.edit();
                        editPrefs.putString("app", entry.get("Name"));
                        editPrefs.commit();
                        getSupportActionBar().hide();
                        download = new downloadAppTask();
                        download.execute();
                    }
                } catch (Exception e) {
                    reportError("Error at login.", e.getLocalizedMessage());
                }
            }  else {
                warning("Error at login.", msg);
            }
        }
    }

    /**
     * Asks the server for the license and saves the returned expiry; onPostExecute then compares
     * the saved expiry, new or old, with today and either reports an expired license or runs the
     * app.
     */
    private class checkLicenseTask extends AsyncTask<Void,Void,String> {
        @Override
        protected String doInBackground(Void...m) {
            try {
                final JSONObject jsonObjectSend = new JSONObject();
                jsonObjectSend.put("cmd", "lic");
                jsonObjectSend.put("appid",LannelixUtils.appID);
                jsonObjectSend.put("client","android");
                jsonObjectSend.put("ver",MainActivity.VER);
                jsonObjectSend.put("srv","4");
                jsonObjectSend.put("key", LannelixUtils.password);

                JSONObject jsonObjectReceive = new JSONObject(LannelixUtils.httpRequest(LannelixUtils.appServerUrl(),jsonObjectSend));
                if(jsonObjectReceive.has("error") && !jsonObjectReceive.getString("error").equals(""))
                    return jsonObjectReceive.getString("error");

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

                SharedPreferences.Editor prefEditor;
                prefEditor = preferences.edit();
                prefEditor.putString("expiry", jsonObjectReceive.getString("expiry"));
                prefEditor.commit();
                return "";
            } catch (Exception e) {
                return e.getLocalizedMessage();
            }
        }

        @Override
        protected void onPostExecute(String msg) {
            hideWorkingDialog();
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                Date expiry = format.parse(PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("expiry", "1900-01-01"));
                Calendar cal = Calendar.getInstance();
                Date current = cal.getTime();
                if(current.after(expiry))
                    reportError("Expired license", "");
                else {
                    runApp(LannelixUtils.recheckTables);
                    LannelixUtils.recheckTables = false;
                }

            } catch (ParseException e) {
                reportError("Error at checking license.",e.getLocalizedMessage());
            }
        }
    }

    /**
     * Waits until no sync runs, polling every 100 ms, then sends "release". On success offline
     * mode is cleared and logout completes; on error the user may log out anyway.
     */
    private class logoutTask extends AsyncTask<Void,Void,String> {
        public boolean canceled = false;
        private JSONObject jsonObjectReceive;

        @Override
        protected String doInBackground(Void...m) {
            try {
                while(LannelixUtils.syncRunning)
                    SystemClock.sleep(100);

                final JSONObject jsonObjectSend = new JSONObject();
                jsonObjectSend.put("cmd", "release");
                jsonObjectSend.put("appid",LannelixUtils.appID);
                jsonObjectSend.put("client","android");
                jsonObjectSend.put("ver",MainActivity.VER);
                jsonObjectSend.put("srv","4");
                jsonObjectSend.put("key", LannelixUtils.password);

                this.jsonObjectReceive = new JSONObject(LannelixUtils.httpRequest(LannelixUtils.appServerUrl(),jsonObjectSend));
                if(this.jsonObjectReceive.has("error") && !this.jsonObjectReceive.getString("error").equals(""))
                    return this.jsonObjectReceive.getString("error");
                return "";
            } catch (Exception e) {
                return  e.getLocalizedMessage();
            }
        }

        @Override
        protected void onPostExecute(String msg) {
            hideWorkingDialog();
            if(this.canceled)
                return;
            if (msg.isEmpty()) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editPrefs;
                editPrefs = preferences.edit();
                editPrefs.putString("offline", "");
                editPrefs.commit();
                this.executeLogout();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                alert.setTitle("Error").setMessage(msg+"\nLogout anyway?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                executeLogout();
                            }
                        })
                        .setNegativeButton("No", null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }

        /**
         * Deletes app and form records, clears panels and shows the start screen; errors are
         * reported.
         */
        private void executeLogout() {
            try {
                LannelixUtils.db.systemExecuteSQL("DELETE FROM LanneLixSystemTable WHERE rectype = 'F' OR rectype = 'A'");
                cleanUp();
                showStartScreen();
            } catch (Exception e) {
                reportError("Error at logout.", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Downloads the chosen app: clears old media folders, fetches images, videos and sounds,
     * stores forms in LanneLixSystemTable, then creates import, sync and settings tables and
     * fetches label files. Returns "" or the error text; on success runApp(true) starts the app.
     */
    private class downloadAppTask extends AsyncTask<Void,Void,String> {
        public boolean canceled = false;
        String msg;

        private void DownloadFiles(JSONArray files,String cmd, String folder) {
            String db_dir = LannelixUtils.getFolder(folder);
            for(int i=0;i<files.length();i++) {
                try {
                    String fname = fileInFolder(db_dir, files.getJSONObject(i).getString("filename")).getPath();
                    final JSONObject jsonObjectSend = new JSONObject();
                    jsonObjectSend.put("cmd", cmd);
                    jsonObjectSend.put("appid", LannelixUtils.appID);
                    jsonObjectSend.put("client", "android");
                    jsonObjectSend.put("ver", MainActivity.VER);
                    jsonObjectSend.put("srv", "4");
                    jsonObjectSend.put("key", LannelixUtils.password);
                    jsonObjectSend.put("app", LannelixUtils.app);
                    jsonObjectSend.put("filename", files.getJSONObject(i).getString("filename"));

                    String httpResp = LannelixUtils.httpRequest(LannelixUtils.appServerUrl(),jsonObjectSend);
                    JSONObject jsonObjectReceive = new JSONObject(httpResp);
                    byte[] data = Base64.decode((jsonObjectReceive.getString("data").getBytes()), Base64.DEFAULT);
                    FileOutputStream buf = new FileOutputStream(fname);
                    buf.write(data);
                    buf.close();
                } catch (Exception e) {
                }
            }
        }

        /**
         * Streams each file with a GET request whose parameters travel as headers, writing it into
         * folder and, when copyTo is set, copying it there too. A file is saved only when the
         * "status" header is "ok"; each failure skips that file and the loop goes on.
         */
        private void DownloadFiles2(JSONArray files,String folder, String fileFolder,String copyTo) {
            String db_dir = LannelixUtils.getFolder(folder);
            for(int i=0;i<files.length();i++) {
                try {
                    String fname = fileInFolder(db_dir, files.getJSONObject(i).getString("filename")).getPath();
                    URL url = new URL(LannelixUtils.appServerUrl());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/octet-stream");
                    connection.setRequestProperty("cmd","get_file");
                    connection.setRequestProperty("appid", LannelixUtils.appID);
                    connection.setRequestProperty("client", "android");
                    connection.setRequestProperty("ver", MainActivity.VER);
                    connection.setRequestProperty("srv", "4");
                    connection.setRequestProperty("key", LannelixUtils.password);
                    connection.setRequestProperty("app", LannelixUtils.app);
                    // The server is asked for fileFolder, a backslash and the file name, e.g.
                    // "Images\logo.png".
                    connection.setRequestProperty("filename", fileFolder + "\\" + files.getJSONObject(i).getString("filename"));
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(LannelixUtils.httpTimeout);

                    connection.connect();
                    InputStream input = connection.getInputStream();

                    String status = "";
                    if (connection.getHeaderField("status") != null)
                        status = connection.getHeaderField("status");
                    if (status.equals("ok")) {
                        //Get filename
                        String fileName = files.getJSONObject(i).getString("filename");
                        FileOutputStream fos = new FileOutputStream(fname);
                        int size = 0;
                        byte[] buffer = new byte[4096];

                        while ((size = input.read(buffer)) != -1) {
                            fos.write(buffer, 0, size);
                        }
                        fos.close();
                        input.close();

                        if(!copyTo.equals("")) {
                            LannelixUtils.copyFile(fname, fileInFolder(LannelixUtils.getFolder(copyTo), fileName).getPath());
                        }

                    } else
                        throw new RuntimeException("Download file status " + status);

                } catch (Exception e) {
                }
            }
        }

        @Override
        protected String doInBackground(Void...m) {
            try {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                // App name and message come from preferences, written by the picker or the startup
                // data before this task starts.
                LannelixUtils.app = preferences.getString("app", "");
                this.msg = preferences.getString("msg", "");

                LannelixUtils.resetLastError();
                final JSONObject jsonObjectSend = new JSONObject();
                jsonObjectSend.put("cmd", "getapp");
                jsonObjectSend.put("appid", LannelixUtils.appID);
                jsonObjectSend.put("devicename", LannelixUtils.deviceName);
                jsonObjectSend.put("client", "android");
                jsonObjectSend.put("ver", MainActivity.VER);
                jsonObjectSend.put("srv", "4");
                jsonObjectSend.put("key", LannelixUtils.password);
                jsonObjectSend.put("msg", this.msg);
                jsonObjectSend.put("app", LannelixUtils.app);

                JSONObject jsonObjectReceive = new JSONObject(LannelixUtils.httpRequest(LannelixUtils.appServerUrl(),jsonObjectSend));
                if(jsonObjectReceive.has("error") && !jsonObjectReceive.getString("error").equals(""))
                    return jsonObjectReceive.getString("error");

                SharedPreferences.Editor prefEditor;
                prefEditor = preferences.edit();
                prefEditor.putString("expiry", jsonObjectReceive.getString("expiry"));
                boolean offline=false;
                // The reply's "offline" flag is saved, and devicename is taken from the reply only
                // when none is set yet.
                if(jsonObjectReceive.has("offline"))
                    offline = (jsonObjectReceive.getString("offline").equals("1"));
                if(offline)
                    prefEditor.putString("offline", "1");
                else
                    prefEditor.putString("offline", "");

                if(LannelixUtils.deviceName.equals("")) {
                    if(jsonObjectReceive.has("devicename")) {
                        LannelixUtils.deviceName = jsonObjectReceive.getString("devicename");
                        prefEditor.putString("devicename", LannelixUtils.deviceName);
                    }
                }
                prefEditor.commit();

                LannelixUtils.getFolder("");
                if(jsonObjectReceive.has("delimgs")) {
                    if(jsonObjectReceive.getString("delimgs").equals("1")) {
                        LannelixUtils.deleteFolder("Capture");
                    }
                }
                // Media folders are cleared before downloading so files from an earlier app do not
                // remain; Capture only when the server sends delimgs "1".
                LannelixUtils.deleteFolder("Images");
                LannelixUtils.deleteFolder("Videos");
                LannelixUtils.deleteFolder("Sounds");
                LannelixUtils.deleteFolder("Cache");
                LannelixUtils.deleteFolder("Export");
                LannelixUtils.deleteFolder("Downloads");


                LannelixUtils.deleteFolder("App/Images");
                LannelixUtils.deleteFolder("App/Labels");
                LannelixUtils.deleteFolder("App");

                //Images
                JSONArray jsonArrayImages = jsonObjectReceive.getJSONArray("images");
                // In offline mode images are also copied to App/Images, so checkAppFolder can
                // rebuild the app without a server.
                if(offline)
                    DownloadFiles2(jsonArrayImages,"Images","Images","App/Images");
                else
                    DownloadFiles2(jsonArrayImages,"Images","Images","");
                //Videos
                if(jsonObjectReceive.has("videos")) {
                    JSONArray jsonArrayVideos = jsonObjectReceive.getJSONArray("videos");
                    DownloadFiles2(jsonArrayVideos,"Videos","Videos","");
                }
                //Sounds
                if(jsonObjectReceive.has("sounds")) {
                    JSONArray jsonArraySounds = jsonObjectReceive.getJSONArray("sounds");
                    DownloadFiles2(jsonArraySounds,"Sounds","Sounds","");
                }

                //Forms
                String filename;
                JSONArray jsonArrayForms = jsonObjectReceive.getJSONArray("forms");
                List<String> syncTables = new ArrayList<String>();
                List<String> labels = new ArrayList<String>();
                List<String> tables = new ArrayList<String>();

                // Old app and form records are removed before the new forms are inserted.
                LannelixUtils.db.systemExecuteSQL("DELETE FROM LanneLixSystemTable WHERE rectype = 'F' OR rectype = 'A'");

                // The first form becomes the app record 'A' unless a form named app.rap in any
                // case follows, which demotes the current 'A' row to 'F' and takes 'A' itself.
                for(int i=0;i<jsonArrayForms.length();i++) {
                    String recType;
                    if(i==0)
                        recType = "A";
                    else
                        recType = "F";
                    JSONObject form = jsonArrayForms.getJSONObject(i);
                    if(form.getString("name").toLowerCase().equals("app.rap")) {
                        LannelixUtils.db.systemExecuteSQL("UPDATE LanneLixSystemTable SET rectype = 'F' WHERE rectype = 'A'");
                        recType = "A";
                    }
                    ContentValues initialValues = new ContentValues();
                    initialValues.put("keyfield",form.getString("name"));
                    initialValues.put("datafield",form.getString("data"));
                    initialValues.put("rectype",recType);
                    LannelixUtils.db.insert("LanneLixSystemTable",initialValues);

                    // Offline mode also writes each form to the App folder, the first one as
                    // App.rap; write errors are ignored.
                    if(offline) {
                        try {
                            filename = form.getString("name");
                            if(i==0)
                                filename = "App.rap";
                            FileOutputStream fos = new FileOutputStream(fileInFolder(LannelixUtils.getFolder("App"), filename));
                            fos.write(form.getString("data").getBytes());
                            fos.close();
                        } catch (IOException e) {}
                    }

                    List<String> script = LannelixUtils.getList(form.getString("data"), "\n\r");
                    List<String> importSection = LannelixUtils.getSection(script, "import begin", "import end");
                    List<String> section = LannelixUtils.getSection(script,"app begin","app end");

                    // With LoadData=1, each import table is created once across all forms; an
                    // import whose checksum is empty is skipped.
                    if(LannelixUtils.readProp(section,"LoadData=").equals("1")) {
                        for (int y = 0; y < importSection.size(); y++) {
                            List<String> importProp = LannelixUtils.getProperties(importSection.get(y));
                            if (tables.indexOf(importProp.get(0)) == -1) {
                                tables.add(importProp.get(0));
                                JSONObject imp = LannelixUtils.findElementByName("filename", importProp.get(0), form.getJSONArray("imports"));
                                if (imp != null) {
                                    if (imp.getString("checksum").equals(""))
                                        continue;
                                    createImportTable(LannelixUtils.appServerUrl(), importSection.get(y));
                                }
                            }
                        }
                    }

                    // LannelixSettingsTable is dropped unless KeepSavedValues=1, then created
                    // again when missing.
                    if(!LannelixUtils.readProp(section,"KeepSavedValues=").equals("1"))
                        LannelixUtils.db.systemExecuteSQL("DROP TABLE IF EXISTS LannelixSettingsTable");
                    LannelixUtils.db.systemExecuteSQL("CREATE TABLE IF NOT EXISTS LannelixSettingsTable (keyfield varchar(100) PRIMARY KEY, datafield text)");

                    // Tables named by property $0126 in the Toserver and Fromserver sections are
                    // created once each, even when several forms list them.
                    List<String> sync = LannelixUtils.getSection(script,"Toserver begin","Toserver end");
                    for(int y=0;y<sync.size();y++) {
                        List<String> prop = LannelixUtils.getProperties(sync.get(y));
                        String name = LannelixUtils.asString("$0126", prop);
                        if(syncTables.indexOf(name)==-1) {
                            syncTables.add(name);
                            createSyncTable(script,prop,name);
                        }
                    }

                    sync = LannelixUtils.getSection(script,"Fromserver begin","Fromserver end");
                    for(int y=0;y<sync.size();y++) {
                        List<String> prop = LannelixUtils.getProperties(sync.get(y));
                        String name = LannelixUtils.asString("$0126", prop);
                        if(syncTables.indexOf(name)==-1) {
                            syncTables.add(name);
                            createSyncTable(script,prop,name);
                        }
                    }

                    // Each label is downloaded once, base64-decoded and written to the Labels
                    // folder; a server error ends the whole download with that text.
                    List<String> labelFiles = LannelixUtils.getSection(script,"Printlabel begin","Printlabel end");
                    for(int y=0;y<labelFiles.size();y++) {
                        List<String> prop = LannelixUtils.getProperties(labelFiles.get(y));
                        if(labels.indexOf(prop.get(0))==-1) {    //Do not download same label multiple times
                            labels.add(prop.get(0));
                            JSONObject label = LannelixUtils.findElementByName("filename",prop.get(0),form.getJSONArray("prints"));
                            if(label != null) {
                                if(label.getString("checksum").equals(""))
                                    continue;
                                filename = label.getString("filename");
                                final JSONObject jsonObjectSend2 = new JSONObject();
                                jsonObjectSend2.put("cmd", "getfile");
                                jsonObjectSend2.put("appid", LannelixUtils.appID);
                                jsonObjectSend2.put("client", "android");
                                jsonObjectSend2.put("ver", MainActivity.VER);
                                jsonObjectSend2.put("srv", "4");
                                jsonObjectSend2.put("key", LannelixUtils.password);
                                jsonObjectSend2.put("app", LannelixUtils.app);
                                jsonObjectSend2.put("filename", filename);

                                String httpResp = LannelixUtils.httpRequest(LannelixUtils.appServerUrl(),jsonObjectSend2);
                                JSONObject jsonObjectReceive2 = new JSONObject(httpResp);
                                if(jsonObjectReceive2.has("error") && !jsonObjectReceive2.getString("error").equals(""))
                                    return jsonObjectReceive2.getString("error");

                                String fname = fileInFolder(LannelixUtils.getFolder("Labels"), labels.get(labels.size() - 1)).getPath();
                                byte[] data = Base64.decode((jsonObjectReceive2.getString("data").getBytes()), Base64.DEFAULT);
                                FileOutputStream buf = new FileOutputStream(fname);
                                buf.write(data);
                                buf.close();
                            }
                        }
                    }
                }
                return "";
            } catch (Exception e) {
                return e.getLocalizedMessage();
            }
        }

        @Override
        protected void onPostExecute(String msg) {
            hideWorkingDialog();
            if(this.canceled)
                return;
            // On failure the menu is shown so the user can retry or back up, and partly stored app
            // and form records are deleted before the error is shown.
            if (msg.isEmpty()) {
                try {
                    runApp(true);
                } catch (Exception e) {
                    reportError("Error at downloading the app.", e.getLocalizedMessage());
                }
            } else {
                //Enable menu items and show menu
                mnuBackupData.setVisible(true);
                mnuInfo.setVisible(true);
                mnuCheckVersion.setVisible(true);
                getSupportActionBar().show();
                LannelixUtils.db.systemExecuteSQL("DELETE FROM LanneLixSystemTable WHERE rectype = 'F' OR rectype = 'A'");

                reportError("Error at downloading the app.",msg);
            }
        }
    }

    /**
     * Reports device, app version and build to the server; the reply and any error are ignored.
     */
    private class checkInTask extends AsyncTask<Void,Void,String> {
        @Override
        protected String doInBackground(Void...m) {
            try {
                final JSONObject jsonObjectSend = new JSONObject();
                jsonObjectSend.put("cmd", "checkin");
                jsonObjectSend.put("appid", LannelixUtils.appID);
                jsonObjectSend.put("devicename", LannelixUtils.deviceName);
                jsonObjectSend.put("client", "android");
                jsonObjectSend.put("ver", MainActivity.VER);
                jsonObjectSend.put("srv", "4");
                jsonObjectSend.put("key", LannelixUtils.password);
                jsonObjectSend.put("app", LannelixUtils.app);
                jsonObjectSend.put("appver", LannelixUtils.appVersion);
                jsonObjectSend.put("build",LannelixUtils.buildNumber);
                LannelixUtils.httpRequest(LannelixUtils.appServerUrl(), jsonObjectSend);
            } catch (Exception e) {
            }
            return "";
        }

        @Override
        protected void onPostExecute(String msg) {
        }
    }

    private class checkForNewVersionTask extends AsyncTask<Void,Void,String> {
        @Override
        protected String doInBackground(Void...m) {
            return LannelixUtils.checkForNewVersion(MainActivity.this);
        }

        /**
         * "" means the app has no version number; text starting "Error:" loses its first 7
         * characters, so "Error: timeout" shows "timeout"; a different version offers the upgrade,
         * an equal one a reload.
         */
        @Override
        protected void onPostExecute(String msg) {
            hideWorkingDialog();
            if(msg.equals("")) {
                askToReloadApp("The app does not have a version number. Reload anyway? ");
            } else if(msg.startsWith("Error:")) {
                reportError("Error getting version", msg.substring(7));
            } else if(!LannelixUtils.appVersion.equals(msg)) {
                askToReloadApp("Upgrade app to version " +msg+"?");
            } else {
                askToReloadApp("You have the latest version. Reload anyway?");
            }
        }
    }

    /**
     * Collects client, app and device details and the HTTP status of each configured server for
     * the info dialog; main must be set before execute.
     */
    private class showInfo extends AsyncTask<Void,Void,String> {
        MainActivity main;

        /**
         * Returns "url: code" for the server's GET response, or "url: message" on error, with a
         * 1000 ms read timeout.
         */
        private String serverInfo(String url) {
            String result = "";
            try {
                URL url2 = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) url2.openConnection();
                connection.setRequestMethod("GET");
                connection.setReadTimeout(1000);
                int code = connection.getResponseCode();
                result = url+": " + Integer.toString(code);
            } catch (Exception e) {
                result = url+": " + e.getLocalizedMessage();
            }
            return result;
        }

        @Override
        protected String doInBackground(Void... params) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(main);
            String servers = this.serverInfo(LannelixUtils.appServerUrl());
            if(!LannelixUtils.CdsApiServer.equals(""))
                servers = servers+"\n"+this.serverInfo(LannelixUtils.CdsApiServer);
            if(!LannelixUtils.IntegrationServer.equals(""))
                servers = servers+"\n"+this.serverInfo(LannelixUtils.IntegrationServer);
            if(!LannelixUtils.SOAPServer.equals(""))
                servers = servers+"\n"+this.serverInfo(LannelixUtils.SOAPServer);

            String info = "Client version: "+MainActivity.VER+"\n";
            info = info+"App version: "+LannelixUtils.appVersion+" (build "+ Integer.toString(LannelixUtils.buildNumber)+")\n";
            info = info+"Device name: "+preferences.getString("devicename","")+"\n";
            info = info+"Expires:"+preferences.getString("expiry","1900-01-01")+"\n";
            info = info+"Device id:\n"+preferences.getString("appid","")+"\n\nServers:\n";
            info = info+servers;

            if (LannelixUtils.rfid!=null)
                info = info+"\nRFID power: "+LannelixUtils.rfid.readPower();
            return info;
        }

        @Override
        protected void onPostExecute(String input) {
            main.hideWorkingDialog();
            main.info(input);
        }
    }

    /**
     * Marks the running login as cancelled so onPostExecute ignores its result, and interrupts its
     * worker thread.
     */
    DialogInterface.OnCancelListener cancelLogin = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            login.canceled = true;
            login.cancel(true);
        }
    };

    /**
     * Marks the running download as cancelled so onPostExecute ignores its result, and interrupts
     * its worker thread.
     */
    DialogInterface.OnCancelListener cancelDownload = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            download.canceled = true;
            download.cancel(true);
        }
    };

    /**
     * Checks for a new version at most once a day, once the hour reaches checkHour. Example with
     * checkHour 2: a run at 01:30 does nothing, a run at 02:00 checks and sets lastCheck to today,
     * and later runs that day skip because today is not after lastCheck.
     */
    class CheckAppTask extends TimerTask {
        @Override
        public void run() {
            Calendar rightNow = Calendar.getInstance();
            rightNow.setTime(new Date());
            int hour = rightNow.get(Calendar.HOUR_OF_DAY);
            rightNow.set(Calendar.HOUR_OF_DAY,0);
            rightNow.set(Calendar.MINUTE,0);
            rightNow.set(Calendar.SECOND,0);
            rightNow.set(Calendar.MILLISECOND,0);
            Date today = rightNow.getTime();
            if(LannelixUtils.lastCheck==null) {
                // Starting lastCheck 7 days before today's midnight makes the first run eligible.
                rightNow.add(Calendar.DAY_OF_MONTH,-7);
                LannelixUtils.lastCheck = rightNow.getTime();
            }
            if(today.after(LannelixUtils.lastCheck)) {
                //Only check daily
                if(hour>=LannelixUtils.checkHour) {
                    LannelixUtils.lastCheck = today;
                    newVer = LannelixUtils.checkForNewVersion(MainActivity.this);
                    // Only a valid, different version posts checkAppRunnable to the main thread;
                    // errors and an empty version are ignored until the next day.
                    if (!newVer.equals("") && !newVer.startsWith("Error:") && !LannelixUtils.appVersion.equals(newVer))
                        MainActivity.this.checkAppHandler.post(checkAppRunnable);
                }
            }
        }
    }
}
