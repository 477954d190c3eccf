/*
 * Static toolkit for the app. It keeps global settings in public static fields: the app, the
 * server, scanning, printing and popup screens. It also provides helpers for folders under one
 * root, for local SQLite tables built from pipe-separated table properties, for JSON POST
 * requests, for image loading and for reading prefix-coded settings. Table definitions come from
 * createServerTable, createImportTable or createExportTable. getTableName then gives the SQL name
 * used by createLocalTable, downloadTable, the export and dump helpers and the structure checks.
 * The database helpers read the shared db field and getFolder reads applicationContext on Android
 * 10 and later, so both must be set first. Server calls go through httpRequest, which returns
 * error JSON instead of throwing, and errors are logged locally and reported to the server in the
 * background.
 */
package com.lannelix.lannelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all callers in the process share the same state.
 */
public class LannelixUtils {
	final public static String DEFAULT_SERVER = "https://server3.appserver.example";
	/**
	 * Sent as the "srv" field of every request built here: the error report, the version check,
	 * the csv download and the crc confirmation.
	 */
	final public static String REQUIRED_SERVER_VERSION = "4";
	
	// app vars
	public static String appID = "";
	/**
	 * Sent as the "key" field of each server request built here.
	 */
	public static String password;
	/**
	 * Sent as the "app" field of each server request built here.
	 */
	public static String app;
	public static String deviceName = "";
	/**
	 * Base server address; appServerUrl may append a path to it before requests go out.
	 */
	public static String appServer;
	public static RFIDClass rfid;

	// download vars	
	public static boolean syncRunning;
	public static boolean stopSync;
	public static Date lastCheck;

	// root folder for app files
	public static String rootFolder = "";
	
	// macro vars
	public static String []globals = {"", "", "", "", "", "", "", "", ""};
	public static List<Variable> globalVariables = new ArrayList<Variable>();
	/**
	 * Actions currently running; addError writes every entry, in list order, into the "callstack"
	 * array of the error report.
	 */
	public static List<Action> callStack = new ArrayList<Action>();
	
	public static List<String> replacements;
	
	/**
	 * Read by getFolder on Android 10 and later to locate the app's external files folder, by
	 * getStartupData, and by httpRequest when it checks connectivity after a failure.
	 */
	public static Context applicationContext;
	
	// db
	public static RTDBAdapter db;
	
	// app settings
	public static String NetServer = "";
	public static String IntegrationServer = "";
	public static String SOAPServer = "";
	public static String CdsApiServer = "";
	public static String CdsServer = "";
	public static String CdsUserName = "";
	public static String CdsPassword = "";	
	public static String Language = "";
	public static boolean newApi = false;
	public static boolean imagesAsStream = false;
	public static boolean newFontSize = false;
	public static boolean newScanButtons = false;
	public static boolean fullScreen = false;
	public static boolean exitToOS = false;
	public static String exitPassword = "";
	public static String appVersion = "";
	public static int buildNumber = 0;
	public static int isDev = 0;
	public static boolean autoCheckApp = false;
	public static int checkHour = 0;
	public static boolean askToUpdate = false;

	// errors
	public static int httpTimeout = 60000;
	/**
	 * Set by addError to "time: title - details" and cleared by resetLastError.
	 */
	public static String lastError = "";
	public static String lastStop = "";
	public static boolean scrollBars = false;
	public static String syncScreen = "";
	public static String syncInfo = "";
	public static int syncInterval = 0;
	/**
	 * When true, httpRequest appends each successful server reply to log.txt through addToLog.
	 */
	public static boolean writeLog = false;

	// bluetooth printer
	public static ActionPrint currentPrintAction = null;
	public static long selectedBluetoothConnectType = 0;
	public static String selectedBluetoothDevice = "";
	public static UUID selectedBluetoothUUID = null;
	
	public static String activationUser = "";
	public static String activationPass = "";
	public static String selectedPrinter = "";	
	public static String activeAction="";
	public static DropDownEdit dropDownEditor = null;
	public static ScanInterface scanObject = null;
	public static SkaleInterface skaleObject = null;	
	public static int defaultColor = Color.BLACK;
	public static String skaleInfo = "";
	/**
	 * enableScan and disableScan send their broadcasts only when this is 1.
	 */
	public static int scanType = 0;
	public static boolean dialogOnScreen = false;
	public static boolean checkKeyboardScan = false;
	public static boolean enterOnPaste = false;
	public static ScannedBarcode lastScan = new ScannedBarcode();
	public static ActionTable.GridCellInput gridCellInputWithFocus = null;
	public static String dbLocation = "";
	public static boolean disableLogout = false;
	public static boolean recheckTables = false;
	public static boolean hardwareKeyboard = false;
	/**
	 * Set on the first checkUsb call, so the startup.json warning appears at most once per
	 * process.
	 */
	public static boolean usbChecked = false;	
	public static boolean enableAndDisableScan = false;
	/**
	 * Stack of open popup screens with the last element on top; hidePopups pops the entries above
	 * a given screen.
	 */
	public static List<ActionScreen> popupScreens = new ArrayList<ActionScreen>();
	public static ActionScreen autoCompleteScreen = null;	
	
	// for multiple screen
	public static void hidePopups(ActionScreen currentScreen) {
		// we gonna hide screens with bigger z index
		for (int i = popupScreens.size()-1; i >= 0; i--) {
			// Walks from the top of the stack down. Each screen above currentScreen is hidden and
			// removed, while currentScreen and those below it stay. If currentScreen is not in the
			// list, every popup is hidden and the list ends up empty.
			if (popupScreens.get(i) == currentScreen) {
				// we have reach current screen
				return;
			} else {
				popupScreens.get(i).setVisibility(View.GONE);
				popupScreens.remove(i);
			}
		}
	}
	
	public static void closeAutoComplete() {
		// Other screen types held in autoCompleteScreen stay visible and stay referenced.
		if (autoCompleteScreen != null && autoCompleteScreen.screenType == ActionScreen.SCREEN_DROPDOWN) {
			autoCompleteScreen.setVisibility(View.GONE);
			autoCompleteScreen = null;
		}
	}
	
	/**
	 * Records an error in three places: lastError, a row in LannelixErrorsTable, and a report sent
	 * to the server in the background. The insert runs outside the try, so db must be set. Any
	 * failure while building or starting the report is swallowed.
	 */
	static public void addError(String title, String details) {
		String time = "";

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		time = sdf.format(Calendar.getInstance().getTime());

		lastError = time + ": " + title + " - " + details;
		
		ContentValues initialValues = new ContentValues();
		initialValues.put("timefield", time);
		initialValues.put("error", title + " - " + details);
		db.insert("LannelixErrorsTable", initialValues);		
		
		try {
			sendErrorTask sendError = new sendErrorTask();
			// init replaces request with a fresh object holding the fixed fields, so it must run
			// before the error-specific fields are added.
			sendError.init();

			sendError.request.put("errormsg", title);
			sendError.request.put("errordetails", details);

			JSONArray jsonArray = new JSONArray();

			// Each entry starts with the action name, and addCallStack may add more keys to the
			// same object.
			for (int i = 0; i < callStack.size(); i++) {
				JSONObject stackEntry = new JSONObject();
				stackEntry.put("name", callStack.get(i).getName());
				callStack.get(i).addCallStack(stackEntry);
				jsonArray.put(stackEntry);
			}

			sendError.request.put("callstack", jsonArray);
			// execute runs doInBackground on a worker thread, so addError returns before the
			// report is sent.
			sendError.execute();
		} catch (Exception ex) {
			;
		}
	}
	
	static public void resetLastError() {
		lastError = "";
	}

	static public String getLastError() {
		return lastError;
	}
	
	static public String appServerUrl() {
		// if use http:// but did not have port we will use it with apps/appserver.dll
		String url = appServer;
		// An address that starts with http and has no numeric port after its last colon gets the
		// server path appended. For example, an http address ending in the host name gains
		// /Apps/AppServer.dll, while one ending in :8080 is left as is. Addresses that do not
		// start with http are returned unchanged.
		if (url.toLowerCase().startsWith("http") && !LannelixUtils.hasPort(appServer))
			url += "/Apps/AppServer.dll";
		return url;
	}
	
	// if there is file name with such name on avaliable location we will return its full name
	public static String findImage(String fileName) {		
		// Folders are searched in the order Images, Downloads, Capture, and the first one holding
		// the name wins. Each getFolder call also creates the folder and its .nomedia marker if
		// they are missing.
		if (fileExists(getFolder("Images") + fileName))
			return getFolder("Images") + fileName;
		else if (fileExists(getFolder("Downloads") + fileName))
			return getFolder("Downloads") + fileName;
		else if (fileExists(getFolder("Capture") + fileName))
			return getFolder("Capture") + fileName;
		else 
			return "";
	}
	
	public static int getAutoColor(int pos) {
		String [] colors = {"#11BE62", "#016BB7", "#6C3998", "#FE0000", "#F68020", "#FFFC0F", "#02A2BA", "#29378F", "#CD1984", "#FDB018", "#49557B"};
		// Positions 0 to 10 get a fixed palette entry, so the first eleven series keep stable
		// colours. Position 11 and above get a new random colour on every call. A negative pos
		// throws from the array access.
		if (pos < colors.length)
			return LannelixUtils.htmlToColor(colors[pos]);
		else
			return LannelixUtils.randomColor();
	}
	
	public static int randomColor() {
		Random rnd = new Random();
		// Alpha is fixed at 255, so the colour is always opaque.
		return Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
	}

	public static String getDateFormat(MainActivity mainActivity) {
		// The cast relies on the locale formatter being a SimpleDateFormat; any other DateFormat
		// subclass would throw ClassCastException.
		SimpleDateFormat sdfShort = (SimpleDateFormat) DateFormat.getDateFormat(mainActivity);

		String sFormat = sdfShort.toPattern();

		// Only the first pattern letter decides the result. A pattern starting with d gives DMY,
		// one starting with M gives MDY, and anything else, such as y, gives YMD.
		if (sFormat.substring(0, 1).equals("d"))
			return "DMY";
		else if (sFormat.substring(0, 1).equals("M"))
			return "MDY";
		else
			return "YMD";
	}
	
	public static String getRightNumberFormat(String value) {
		// Both '.' and ',' become the locale's decimal separator. In a locale with a comma
		// separator "3.5" becomes "3,5"; in a locale with a dot separator "3,5" becomes "3.5".
		return value.replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator()).replace(',', DecimalFormatSymbols.getInstance().getDecimalSeparator());
	}
	
	public static Date today() {
		Calendar currentTime = Calendar.getInstance();
		currentTime.setTime(new Date());
		// Clearing the hour, minute, second and millisecond fields gives local midnight at the
		// start of the current day.
		currentTime.set(Calendar.HOUR_OF_DAY, 0);
		currentTime.set(Calendar.MINUTE, 0);
		currentTime.set(Calendar.SECOND, 0);
		currentTime.set(Calendar.MILLISECOND, 0);

		return currentTime.getTime();
	}
	
	/**
	 * Rewrites a Capture image in place. It decodes the file, rotates it by the given degrees,
	 * re-encodes it as JPEG at quality 70 and replaces the file. Any failure is reported through
	 * addError, including a missing file whose decode gives null.
	 */
	public static void rotateImage(String fileName, int rotateDegree) {
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(LannelixUtils.getFolder("Capture") + fileName);

			Matrix matrix = new Matrix();
			matrix.postRotate(rotateDegree);

			// Passing the matrix with filtering on produces a new bitmap sized to the rotated
			// bounds, so width and height swap for 90 or 270 degrees.
			Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			ByteArrayOutputStream outstr = new ByteArrayOutputStream();
			// The JPEG bytes are built in memory before the old file is deleted, so a failure
			// during compression leaves the original file untouched.
			bmRotated.compress(Bitmap.CompressFormat.JPEG, 70, outstr);

			File myFile = new File(LannelixUtils.getFolder("Capture") + fileName);
			myFile.delete();

			myFile.createNewFile();

			FileOutputStream fos = new FileOutputStream(myFile);

			fos.write(outstr.toByteArray());

			fos.close();
		} catch (Exception ex) {
			LannelixUtils.addError("Rotate image", ex.getLocalizedMessage());
		}
	}

	/**
	 * Scales a Capture image so its longer side equals size, keeps the aspect ratio, and rewrites
	 * it as JPEG at quality 70; errors go to addError. Images smaller than size are scaled up.
	 */
	public static void resizeImage(String fileName, int size) {
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(LannelixUtils.getFolder("Capture") + fileName);

			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int newWidth = size;
			int newHeight = size;

			// Example: 4000x3000 with size 1000 gives ratio 0.75 and a 1000x750 result, and a
			// 3000x4000 portrait gives 750x1000. A square image takes the else branch and becomes
			// size x size.
			if (width > height) {
				float ratio = (float) height / (float) width;
				newHeight = Math.round(newWidth * ratio);
			} else {
				float ratio = (float) width / (float) height;
				newWidth = Math.round(newHeight * ratio);
			}

			// Filtering false means nearest-neighbour scaling.
			bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);

			ByteArrayOutputStream outstr = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outstr);

			File myFile = new File(LannelixUtils.getFolder("Capture") + fileName);
			myFile.delete();

			myFile.createNewFile();

			FileOutputStream fos = new FileOutputStream(myFile);

			fos.write(outstr.toByteArray());

			fos.close();
		} catch (Exception ex) {
			LannelixUtils.addError("Resize image", ex.getLocalizedMessage());
		}
	}	
	
	/**
	 * Background sender for error reports. addError calls init, adds the error fields and the call
	 * stack to request, then calls execute.
	 */
	private static class sendErrorTask extends AsyncTask<Void, Void, String> {
		public JSONObject request;		
		
		/**
		 * Builds a fresh request with the identity and version fields that each server command
		 * here carries, plus the app version and build number.
		 */
		public void init() throws JSONException {
			request = new JSONObject();
			request.put("cmd", "report_error");
			request.put("appid", LannelixUtils.appID);
			request.put("devicename", LannelixUtils.deviceName);
			request.put("client", "android");
			request.put("ver", MainActivity.VER);
			request.put("srv", REQUIRED_SERVER_VERSION);
			request.put("key", LannelixUtils.password);
			request.put("app", LannelixUtils.app);
			request.put("appver", LannelixUtils.appVersion);
			request.put("build", LannelixUtils.buildNumber);			
		}
		
		@Override
		protected String doInBackground(Void... p) {
			// Makes up to five attempts, sleeping 10 seconds after each attempt that throws. The
			// reply text is not examined.
			for (int i = 0; i < 5; i++) {
				try {
					LannelixUtils.httpRequest(LannelixUtils.appServerUrl(), request);
					return "";
				} catch (Exception ex) {
					try {
						Thread.sleep(10000);
					} catch (Exception ex1) {
					}
				}
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
		}		
		
	}
		
	/**
	 * Linear search by exact, case-sensitive name; returns the first match or null.
	 */
	public static RapTable findTable(String name, List<RapTable> tables) {
		for (int i = 0; i < tables.size(); i++)
			if (tables.get(i).name.equals(name))
				return tables.get(i);
		return null;
	}
	
	/**
	 * Returns "0" for the row-number column ItemNom, and otherwise the cdsId of the table field
	 * whose displayName matches. A missing column is reported to the activity and yields an empty
	 * string.
	 */
	public static String getCdsFieldId(MainActivity activity, String actionName, RapTable table, RapField field) {
		if (field.localName.equals("ItemNom"))
			return "0";
		else if (table.findFieldByDisplayName(field.displayName) == null) {
			activity.reportError("Error in action " + actionName + "\nCan not find column " + field.displayName + " in table " + table.name, "");
			return "";
		} else
			return table.findFieldByDisplayName(field.displayName).cdsId;
	}
	
	/**
	 * True only when the text after the last colon parses as an int. "host:8080" gives true. An
	 * http address without a port gives false because the text after its scheme colon does not
	 * parse. A trailing colon also gives false.
	 */
	static public boolean hasPort(String url) {
		int lastIndex = url.lastIndexOf(':');
		if (lastIndex != -1) {
			try {
				Integer.parseInt(url.substring(lastIndex + 1));
				return true;
			} catch (Exception ex) {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Returns the lowercase extension without its dot. A dot at position 0, as in ".nomedia", or
	 * no dot at all gives an empty string. getFileExtension instead keeps the dot and the original
	 * case.
	 */
	static public String getFileExt(String filename) {
		String ext = "";
		int dot = filename.lastIndexOf(".");
		if (dot > 0) {
			ext = filename.substring(dot + 1).toLowerCase();
		}
		return ext;
	}
	
	/**
	 * Streams src into dst in 1 KB chunks, overwriting dst. The nested finally blocks close both
	 * streams even when a read or write throws, and the exception still propagates to the caller.
	 */
	static public void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream, which ends the loop.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}	

	public static void copyFile(String srcPath, String dstPath) throws IOException {
		File src = new File(srcPath);
		File dst = new File(dstPath);
		copyFile(src, dst);		
	}	
	
	/**
	 * A missing key defaults to "TEXT".
	 */
	public static String getCdsDataType(JSONObject field, String key) throws JSONException {
		if (field.has(key))
			return field.getString(key);
		else
			return "TEXT";
	}
	
	/**
	 * Gives the SQL name used by the table helpers here. With useAction set, the name is the
	 * panel's action value, or empty when there is no panel. An offline server table uses its
	 * cdsId in backticks so SQLite accepts it as an identifier. Any other table uses tableName.
	 * Callers such as createLocalTable and tableExistsWithData skip their work on an empty name.
	 */
	public static String getTableName(RapTable table, AppPanel panel) {
		if (table.useAction)
			if (panel != null)
				return panel.getActionValue(table.actionValue);
			else
				return "";
		else if (table.tableType == RapTable.TABLE_TYPE_SERVER && table.offline) {
			return "`" + table.cdsId + "`";
		} else
			return table.tableName;
	}

	/**
	 * Follows the same action-value rule as getTableName, but returns the raw cdsId with no
	 * quoting.
	 */
	public static String getCdsId(RapTable table, AppPanel panel) {
		if (table.useAction)
			if (panel != null)
				return panel.getActionValue(table.actionValue);
			else
				return "";
		else
			return table.cdsId;
	}
	
	/**
	 * Opening usb.cfg without append truncates it to zero bytes, creating it if needed, instead of
	 * removing the file. IO errors are ignored.
	 */
	public static void deleteUsbSync() {
		File usbFile = new File(getFolder("") + "usb.cfg");
		try {
			FileOutputStream fs = new FileOutputStream(usbFile, false);
			fs.close();
		} catch (IOException ex) {
		}
	}	
	
	/**
	 * Asks the server for the current version with the checkver command. It returns the version
	 * text, an empty string when the reply has no ver, or text starting with "Error: " for a
	 * server error or any exception, so callers must check for that prefix.
	 */
	public static String checkForNewVersion(MainActivity activity) {
		try {
			JSONObject request = new JSONObject();
			request.put("cmd", "checkver");
			request.put("appid", appID);
			request.put("devicename", deviceName);
			request.put("client", "android");
			request.put("ver", MainActivity.VER);
			request.put("srv", REQUIRED_SERVER_VERSION);
			request.put("key", password);
			request.put("app", app);

			JSONObject reply = new JSONObject(httpRequest(appServerUrl(), request));

			// optString yields "" when the key is absent, so only a non-empty error counts.
			if (!reply.optString("error").equals(""))
				return "Error: " + reply.getString("error");
			if (reply.has("ver"))
				return reply.getString("ver");
			else
				return "";
		} catch (Exception ex) {
			return "Error: " + ex.getLocalizedMessage();
		}
	}	
	
	/**
	 * True only when the table resolves to a name, the count query succeeds and the count is above
	 * zero. A failing query is swallowed and gives false.
	 */
	static public boolean tableExistsWithData(MainActivity activity, RapTable table, AppPanel panel) {
		boolean ok = false;
		// table exists
		String tableName = getTableName(table, panel);
		if (!tableName.equals("")) {
			try {
				Cursor dbCursor = db.selectSQL("SELECT COUNT(*) AS MyCount FROM " + tableName);
				try {
					dbCursor.moveToFirst();
					// COUNT(*) with no grouping yields one row; the getCount guard still keeps
					// getInt off an empty cursor.
					if (dbCursor.getCount() > 0)
						ok = dbCursor.getInt(0) > 0;
				} finally {
					dbCursor.close();
					dbCursor = null;
				}
			} catch (Exception ex) {
			}
		}
		return ok;
	}	
	
	static public boolean tableStructOk(MainActivity activity, RapTable table, AppPanel panel) {
		String tableName = getTableName(table, panel);
		
		Cursor dbCursor = db.selectSQL("PRAGMA TABLE_INFO('" + tableName + "')");
		
		try {
			dbCursor.moveToFirst();
			if (table.fields.size() + 2 != dbCursor.getCount()) {
				return false;
			}

			for (int i = 0; i < dbCursor.getCount(); i++) {
				if (i == 0) {
					if (dbCursor.getString(dbCursor.getColumnIndex("name")).equals("ItemNom"))
						dbCursor.moveToNext();
					else
						return false;
				} else if (i == 1) {
					if (dbCursor.getString(dbCursor.getColumnIndex("name")).equals(tableName))
						dbCursor.moveToNext();
					else
						return false;
				} else if (i - 2 > table.fields.size() - 1)
					return false;
				else {
					String localName = table.fields.get(i - 2).localName.toUpperCase();
					String dataType = table.fields.get(i - 2).dataType.toUpperCase();
					// Fields declared as Number are created as REAL, so NUMBER is mapped to REAL
					// before the comparison; other types must equal their declared names apart
					// from case.
					if (dataType.equals("NUMBER"))
						dataType = "REAL";

					if (dbCursor.getString(dbCursor.getColumnIndex("name")).toUpperCase().equals(localName) && dbCursor.getString(dbCursor.getColumnIndex("type")).toUpperCase().equals(dataType))
						dbCursor.moveToNext();
					else
						return false;
				}
			}
			return true;
		} finally {
			dbCursor.close();
		}
	}
	
	/**
	 * Writes the whole table to fileName as delimited text, overwriting the file. It writes a
	 * header of column names, then one line per row, each ended by CRLF. Columns 0 and 1 are
	 * skipped. Every exception is swallowed, so a failure can leave a partial or empty file with
	 * no report.
	 */
	static public void dumpLocalTable(AppPanel panel, RapTable table, String fileName) {
		FileOutputStream filestream;
		
		try {
			filestream = new FileOutputStream(fileName, false);
			try {
				String tableName = getTableName(table, panel);
				Cursor dbCursor = db.selectSQL("SELECT * FROM " + tableName);
				try {
					dbCursor.moveToFirst();
					String line = "";
					String delimiter = "";
					for (int i = 2; i < dbCursor.getColumnCount(); i++) {
						line += delimiter + dbCursor.getColumnName(i);
						// The delimiter is assigned after the first column, so it only appears
						// between values and never at the start of a line.
						delimiter = table.delimiter;
					}
					line += "\r\n";
					filestream.write(line.getBytes());
					for (int i = 0; i < dbCursor.getCount(); i++) {
						line = "";
						delimiter = "";
						for (int j = 2; j < dbCursor.getColumnCount(); j++) {
							line += delimiter + dbCursor.getString(dbCursor.getColumnIndex(dbCursor.getColumnName(j)));
							delimiter = table.delimiter;
						}
						line += "\r\n";
						filestream.write(line.getBytes());
						dbCursor.moveToNext();
					}
				} finally {
					dbCursor.close();
					dbCursor = null;
				}
			} finally {
				try {
					filestream.close();
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex1) {
		}
	}	
	
	/**
	 * Appends the table's fields, in definition order, to fileName as delimited CRLF lines.
	 * overwriteFile deletes an existing file first. The header of display names is written only
	 * when the file did not exist, so repeated appends keep a single header. With moveToArchive, a
	 * copy goes to the next numbered archive file. All exceptions are swallowed.
	 */
	static public void exportLocalTable(AppPanel panel, RapTable table, String fileName, boolean addFieldNames, boolean overwriteFile, boolean moveToArchive) {
		FileOutputStream filestream;
		try {
			File myFile = new File(fileName);
			if (myFile.exists() && overwriteFile)
				myFile.delete();
			// checked before the stream creates the file
			boolean fileExisted = myFile.exists();
			filestream = new FileOutputStream(fileName, true);
			try {
				String tableName = getTableName(table, panel);
				if (!fileExisted && addFieldNames) {
					String line = "";
					String delimiter = "";
					for (int i = 0; i < table.fields.size(); i++) {
						line += delimiter + table.fields.get(i).displayName;
						delimiter = table.delimiter;
					}
					line += "\r\n";
					filestream.write(line.getBytes());
				}

				Cursor dbCursor = db.selectSQL("SELECT * FROM " + tableName);
				try {
					dbCursor.moveToFirst();
					for (int i = 0; i < dbCursor.getCount(); i++) {
						String line = "";
						String delimiter = "";
						for (int j = 0; j < table.fields.size(); j++) {
							// Values are looked up by each field's localName, so any table column
							// not in the definition is left out.
							line += delimiter + dbCursor.getString(dbCursor.getColumnIndex(table.fields.get(j).localName));
							delimiter = table.delimiter;
						}
						line += "\r\n";
						filestream.write(line.getBytes());

						dbCursor.moveToNext();
					}
				} finally {
					dbCursor.close();
					dbCursor = null;
				}
			} finally {
				try {
					filestream.close();
				} catch (Exception ex) {
				}
			}
			
			// make copy to archive folder
			if (moveToArchive) {
				LannelixUtils.copyFile(fileName, getUniqueArchiveFileName());
			}
		} catch (Exception ex1) {
		}
	}	
	
	public static String getUniqueArchiveFileName() {
		// The archive folder is requested without a .nomedia marker, so this call adds no marker
		// file to the count below.
		String archiveFolder = getFolder("Export/Archive", false);

		File f = new File(archiveFolder);

		int unique = 1;

		if (f.isDirectory()) {
			String[] filesArray = f.list();

			// The number is one more than the count of entries already in the folder: with 3 files
			// present the next name is archive00004.txt.
			unique += filesArray.length;
		}

		// Numbers are zero-padded to five digits; values above 99999 just grow wider.
		DecimalFormat formatter = new DecimalFormat("00000");
		formatter.setNegativePrefix("-");

		return archiveFolder + "archive" + formatter.format(unique) + ".txt";
	}
	
	/**
	 * Rebuilds the table from scratch. It optionally dumps the current rows to dumpFile, drops the
	 * table, then creates it with ItemNom as integer primary key, a VARCHAR(1) column named after
	 * tableName and one column per field. It then adds a unique index on primaryKey when that is
	 * set and a plain index for each field flagged isIndex. A failing SQL statement silently skips
	 * the remaining steps.
	 */
	public static void createLocalTable(MainActivity activity, AppPanel panel, RapTable table, String dumpFile) {
		String tableName = getTableName(table, panel);

		// drop table
		if (!tableName.equals("")) {
			if (!dumpFile.equals(""))
				dumpLocalTable(panel, table, dumpFile);

			try {
				// Drop errors, for example when the table does not exist yet, are ignored so that
				// creation still proceeds.
				db.executeSQL("DROP TABLE " + tableName);
			} catch (Exception ex) {
			}

			try {
				String sql = "CREATE TABLE " + tableName + " (ItemNom integer primary key," + table.tableName + " VARCHAR(1)";
				for (int i = 0; i < table.fields.size(); i++) {
					String type = table.fields.get(i).dataType;
					// Number maps to REAL, Text gets nocase collation when the table is
					// case-insensitive, and any other type is used verbatim. These are exact-case
					// comparisons.
					if (type.equals("Number"))
						type = "REAL";
					else if (type.equals("Text") && table.caseInsensitive)
						type = type + " collate nocase";
					sql += ", " + table.fields.get(i).localName + " " + type;
				}

				sql += ")";

				db.executeSQL(sql);

				// primary keys
				if (!table.primaryKey.equals("")) {
					// primaryKey is inserted as given, so a comma-separated list of columns forms
					// a composite unique key.
					sql = "CREATE UNIQUE INDEX idx_" + tableName + "_1 ON " + tableName + " (" + table.primaryKey + ")";
					db.executeSQL(sql);
				}

				// indexes
				for (int i = 0; i < table.fields.size(); i++)
					if (table.fields.get(i).isIndex) {
						sql = "CREATE INDEX idx_" + tableName + "_" + table.fields.get(i).localName + " ON " + tableName + " (" + table.fields.get(i).localName + ")";
						db.executeSQL(sql);
					}
			} catch (Exception ex) {
			}
		}
	}	
	
	// get subfolder of the root folder, created if missing
	static public String getFolder(String folder) {
		return getFolder(folder, true);
	}
	
	/**
	 * Fixes rootFolder on the first call. On Android 10 and later it is the app's external files
	 * directory, before that shared external storage, each with a Lannelix subfolder. Returns
	 * root/folder/ with a trailing slash. mkdir creates only the last level, so a nested name such
	 * as Export/Archive needs its parent to exist already.
	 */
	static public String getFolder(String folder, boolean createNoMedia) {
		if (rootFolder.equals("")) {
			// rootFolder is cached after this, so applicationContext must be set before the first
			// call on Android 10 and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				rootFolder = applicationContext.getExternalFilesDir("").getAbsolutePath() + "/Lannelix";
			else
				rootFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Lannelix";
		}
		
		String ret = rootFolder;

		// create folder
		if (!folder.equals(""))
			ret += "/" + folder;

		File f = new File(ret);

		if (!f.exists())
			f.mkdir();

		// create no media or not
		if (createNoMedia) {
			// A .nomedia file keeps the media scanner from indexing the folder; creation errors
			// are only printed.
			File nomedia = new File(ret, "/.nomedia");
			if (!nomedia.exists())
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		
		return ret + "/";
	}	
	
	/**
	 * Deletes the plain files inside the folder but keeps the folder itself. Non-empty subfolders
	 * survive because File.delete fails on them. getFolder recreates .nomedia just before the
	 * listing, so that file is deleted as well.
	 */
	public static void deleteFolder(String folderName) {
		String folderPath = getFolder(folderName);
		File folder = new File(folderPath);
		if (folder.isDirectory()) {
			String[] files = folder.list();
			for (int j = 0; j < files.length; j++) {
				new File(folder, files[j]).delete();
			}
		}
	}
	
	static public void rescanFolder(MainActivity activity, String folderName) {
		String folderPath = getFolder(folderName);
		File folder = new File(folderPath);
		
		if (folder.isDirectory()) {
			String[] files = folder.list();
			for (int j = 0; j < files.length; j++) {
				// Each entry is scanned with its own request and no completion callback.
				MediaScannerConnection.scanFile(activity, new String[] { folderPath + files[j] }, null, null);
			}
		}
	}

	/**
	 * Returns the MD5 digest as 32 lowercase hex characters, two per byte with the high nibble
	 * first. The input is encoded with the platform default charset. Returns null if MD5 is not
	 * available.
	 */
	static public String md5Str(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(s.getBytes());
			byte[] a = digest.digest();

			int len = a.length;
			StringBuilder sb = new StringBuilder(len << 1);
			for (int i = 0; i < len; i++) {
				// Masking with 0xf0 before the shift removes the sign extension of negative bytes;
				// for example, byte 0xAB gives 'a' then 'b'.
				sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
				sb.append(Character.forDigit(a[i] & 0x0f, 16));
			}

			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the first object in the array whose propertyName string equals propertyValue, or
	 * null. Entries without the key are skipped, and getJSONObject throws if an entry is not an
	 * object.
	 */
	public static JSONObject findElementByName(String propertyName, String propertyValue, JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).has(propertyName)) {
				if (array.getJSONObject(i).getString(propertyName).equals(propertyValue))
					return array.getJSONObject(i);
			}
		}
		return null;
	}

	public static void checkUsb(MainActivity mainActivity) {
		if (!usbChecked) {
			usbChecked = true;
			// check for usb access
			String message = "";

			try {
				// getStartupData catches errors while reading the file, shows a toast and returns
				// null, which leads to the not-found message. Only the exceptions it throws reach
				// the catch below.
				JSONObject startupData = LannelixUtils.getStartupData(mainActivity);
				if (startupData != null) {
					if (!startupData.has("dblocation"))
						message = "App includes usb sync so dblocation should be set to 1 in startup.json.";
				} else {
					message = "App includes usb sync but startup.json not found.";
				}
			} catch (Exception ex) {
				message = "Searching for startup.json produces exception: " + ex.getLocalizedMessage();
			}

			if (!message.equals("")) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity);
				alertDialog.setTitle("Warning");
				alertDialog.setMessage(message);
				// The OK button only dismisses the dialog.
				alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
				alertDialog.show();
			}
		}
	}
	
	/**
	 * Loads startup.json as a JSON object, looking in the root folder first. On Android 10 and
	 * later, a copy in the external files directory is first copied into the root folder through
	 * the FileProvider when the root has none. If the root still has none, the public Downloads
	 * folder is tried. Returns null when no file is found. Read or parse errors show a toast and
	 * also return null, while errors during the copy are thrown.
	 */
	static public JSONObject getStartupData(MainActivity mainActivity) throws Exception {		
		// try the root folder first
		String rootFolder = getFolder("");
		File f = new File(rootFolder + "startup.json");

		// for android 10 we have to use fileprovider and inputStram
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// check if there is file to copy to the root folder
			File externalf = new File(applicationContext.getExternalFilesDir("") + "/startup.json");
			// copy
			if (externalf.exists() && !f.exists()) {
					
				Uri uri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".fileprovider", externalf);

				InputStream in = mainActivity.getContentResolver().openInputStream(uri);

				try {
					// Create destination file for writing
					OutputStream out = new FileOutputStream(f.getAbsolutePath());						

					try {
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
					} finally {
						out.close();					
					}
				} finally {
					in.close();
				}
			} 
		}
		
		try {
			if (f.exists()) {
				// The file is read into a buffer of its length and decoded as US-ASCII, so
				// non-ASCII characters do not survive.
				int size = (int) f.length();
				byte[] bytes = new byte[size];
				BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
				buf.read(bytes, 0, bytes.length);
				buf.close();
				String json = new String(bytes, "US-ASCII");
				return new JSONObject(json);
			} else {
				// otherwise try the Downloads folder
				File fDownload = new File(getDownloadsFolder() + "startup.json");
				if (fDownload.exists()) {
					
					// Both branches read the Downloads copy in the same way.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						int size = (int) fDownload.length();
						byte[] bytes = new byte[size];
						BufferedInputStream buf = new BufferedInputStream(new FileInputStream(fDownload));
						buf.read(bytes, 0, bytes.length);
						buf.close();
						String json = new String(bytes, "US-ASCII");
						return new JSONObject(json);
					} else {
						// return JSON
						int size = (int) fDownload.length();
						byte[] bytes = new byte[size];
						BufferedInputStream buf = new BufferedInputStream(new FileInputStream(fDownload));
						buf.read(bytes, 0, bytes.length);
						buf.close();
						String json = new String(bytes, "US-ASCII");
						return new JSONObject(json);
					}
				}
				return null;
			}
		} catch (Exception ex) {
			Toast.makeText(mainActivity, "Error reading startup.json. " + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			return null;
		}
	}
	
	/**
	 * Always the shared-storage path, unlike getFolder, which switches to the app directory on
	 * Android 10 and later; this method neither caches nor creates anything.
	 */
	static public String getRootFolder() {
		String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Lannelix";

		return root + "/";
	}
	
	static public String getExternalFolder(String subFolderName) {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + subFolderName + "/";
	}
		
	static public String getDownloadsFolder() {
		// The public Downloads directory, with a trailing slash.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/";
	}

	/**
	 * Checks whether the setting at index 1 starts with controlName; lists with fewer than two
	 * entries give false.
	 */
	static public boolean controlType(List<String> settings, String controlName) {
		if (settings.size() > 1)
			return settings.get(1).length() >= controlName.length() && settings.get(1).substring(0, controlName.length()).equals(controlName);
		return false;
	}
	
	/**
	 * False for null, empty, decimal or out-of-range text.
	 */
	static public boolean isInt(String val) {
		try {
			Integer.parseInt(val);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}	
		
	/**
	 * Returns the lines strictly between the two marker lines. When a marker occurs more than
	 * once, its last occurrence wins. A missing marker, or an end marker before the start marker,
	 * gives an empty list.
	 */
	static public List<String> getSection(List<String> sList, String startSection, String endSection) {
		List<String> actionList = new ArrayList<String>();
		int startLine = -1;
		int endLine = -1;

		for (int i = 0; i < sList.size(); i++) {
			if (sList.get(i).equals(startSection))
				startLine = i;
			else if (sList.get(i).equals(endSection))
				endLine = i;
		}

		if (startLine != -1 && endLine != -1) {
			for (int j = startLine + 1; j < endLine; j++)
				actionList.add(sList.get(j));
		}

		return actionList;
	}
	
	static public String getListItem(List<String>sList, int idx, String defaultValue) {
		// A negative idx passes this test and makes get throw.
		if (sList.size() > idx)
			return sList.get(idx);
		else
			return defaultValue;
	}	
	
	/**
	 * StringTokenizer treats each character of limiter as a separator and drops empty tokens, so
	 * "a;;b" gives [a, b]. getList2 keeps empty fields, and getList3 drops them but matches
	 * limiter as one whole string.
	 */
	static public List<String> getList(String line, String limiter) {
		List<String> sList = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(line, limiter);
		while (st.hasMoreElements()) {
			sList.add(st.nextToken());
		}
		return sList;
	}
	
	/**
	 * Splits on the whole limiter string and keeps empty fields. "a;;b" with ";" gives [a, "", b],
	 * a trailing limiter adds a final "", and an empty line gives [""].
	 */
	static public List<String> getList2(String line, String limiter) {
		List<String> sList = new ArrayList<String>();
		int divPos = 0;
		int lineStartPos = 0;

		for (int i = 0; i < line.length() - limiter.length() + 1; i++) {
			if (line.substring(i, i + limiter.length()).equals(limiter)) {
				divPos = i;
				if (divPos > lineStartPos)
					sList.add(line.substring(lineStartPos, divPos));
				else
					sList.add("");

				lineStartPos = i + limiter.length();
			}
		}

		if (line.length() > lineStartPos)
			sList.add(line.substring(lineStartPos, line.length()));
		else
			sList.add("");

		return sList;
	}	
	
	/**
	 * Same split as getList2, but empty fields are dropped. "a\r\n\r\nb" split on CRLF gives [a,
	 * b], and an empty line gives []. downloadTable compares the size of this list with the
	 * server's row count.
	 */
	static public List<String> getList3(String line, String limiter) {
		List<String> sList = new ArrayList<String>();
		int divPos = 0;
		int lineStartPos = 0;

		for (int i = 0; i < line.length() - limiter.length() + 1; i++) {
			if (line.substring(i, i + limiter.length()).equals(limiter)) {
				divPos = i;
				if (divPos > lineStartPos)
					sList.add(line.substring(lineStartPos, divPos));

				lineStartPos = i + limiter.length();
			}
		}

		if (line.length() > lineStartPos)
			sList.add(line.substring(lineStartPos, line.length()));

		return sList;
	}	
	
	/**
	 * The name is everything before the first "=", so "a=b=c" gives "a". Without any "=", indexOf
	 * gives -1 and substring throws.
	 */
	static public String extractParameterName(String param) {
		int pos = param.indexOf("=");
		return param.substring(0, pos);
	}

	/**
	 * Everything after the first "=", so "a=b=c" gives "b=c". Without any "=", the whole string is
	 * returned because pos + 1 is 0.
	 */
	static public String extractParameterValue(String param) {
		int pos = param.indexOf("=");
		return param.substring(pos + 1);
	}	
	
	/**
	 * Settings are prefix-coded strings: the first entry starting with controlName supplies its
	 * remaining text, so the prefix "key" in "key42" gives "42". A missing key gives "".
	 */
	static public String asString(String controlName, List<String> settings) {
		for (int i = 0; i < settings.size(); i++)
			if (settings.get(i).length() >= controlName.length() && settings.get(i).substring(0, controlName.length()).equals(controlName))
				return settings.get(i).substring(controlName.length());
		return "";
	}
	
	/**
	 * Uses the same prefix lookup. The remaining text must parse as an int, or
	 * NumberFormatException is thrown. A missing key gives 0.
	 */
	static public int asInteger(String controlName, List<String> settings) {
		for (int i = 0; i < settings.size(); i++)
			if (settings.get(i).length() >= controlName.length() && settings.get(i).substring(0, controlName.length()).equals(controlName))
				return Integer.parseInt(settings.get(i).substring(controlName.length()));
		return 0;
	}

	/**
	 * Same lookup, with a caller-chosen value for a missing key.
	 */
	static public int asInteger(String controlName, List<String> settings, int defaultValue) {
		for (int i = 0; i < settings.size(); i++)
			if (settings.get(i).length() >= controlName.length() && settings.get(i).substring(0, controlName.length()).equals(controlName))
				return Integer.parseInt(settings.get(i).substring(controlName.length()));
		return defaultValue;
	}	
	
	static public boolean asBoolean(String controlName, List<String> settings) {
		return asBoolean(controlName, settings, false);
	}

	/**
	 * True only when the remaining text parses to exactly 1. Other numbers give false and
	 * non-numeric text throws. The default applies only when no entry matches.
	 */
	static public boolean asBoolean(String controlName, List<String> settings, boolean defaultValue) {
		for (int i = 0; i < settings.size(); i++) {
			if (settings.get(i).length() >= controlName.length() && settings.get(i).substring(0, controlName.length()).equals(controlName)) {
				return Integer.parseInt(settings.get(i).substring(controlName.length())) == 1;
			}
		}
		return defaultValue;
	}	
	
	/**
	 * Parses "#RRGGBB" into an opaque ARGB int. Characters after position 7 are ignored, and a
	 * shorter string throws. For example, "#102030" gives red 16, green 32 and blue 48 with alpha
	 * 255.
	 */
	public static int htmlToColor(String html) {
		int alpha = 0xFF;
		int red = Integer.parseInt(html.substring(1, 3), 16);
		int green = Integer.parseInt(html.substring(3, 5), 16);
		int blue = Integer.parseInt(html.substring(5, 7), 16);
		// The masks keep each channel in its own byte. Alpha 0xFF shifted left by 24 sets the sign
		// bit, so opaque colours are negative ints.
		return ((alpha << 24) & 0xff000000) | ((red << 16) & 0x00ff0000) | ((green << 8) & 0x0000ff00) | ((blue << 0) & 0x000000ff);
	}
	
	/**
	 * Colours are stored as decimal int text and returned unchanged; a missing key gives -1.
	 */
	static public int asColor(String controlName, List<String> settings) {
		for (int i = 0; i < settings.size(); i++) {
			if (settings.get(i).length() >= controlName.length() && settings.get(i).substring(0, controlName.length()).equals(controlName)) {
				int color = Integer.parseInt(settings.get(i).substring(controlName.length()));
				if (color == -1)
					return -1;
				else
					return color;
			}
		}
		return -1;
	}
	
	/**
	 * Same lookup, with a caller-chosen value for a missing key.
	 */
	static public int asColor(String controlName, List<String> settings, int defaultValue) {
		for (int i = 0; i < settings.size(); i++) {
			if (settings.get(i).length() >= controlName.length() && settings.get(i).substring(0, controlName.length()).equals(controlName)) {
				int color = Integer.parseInt(settings.get(i).substring(controlName.length()));
				if (color == -1)
					return -1;
				else
					return color;
			}
		}
		return defaultValue;
	}
	
	/**
	 * Splits a table definition on '|' and drops empty sections. The first element is the table
	 * name, and the rest are prefix-coded settings read with asString and the related helpers.
	 */
	static public List<String> getProperties(String line) {
		List<String> sList = new ArrayList<String>();
		String limiter = "|";
		StringTokenizer st = new StringTokenizer(line, limiter);
		while (st.hasMoreElements()) {
			sList.add(st.nextToken());
		}
		return sList;
	}
	
	/**
	 * Builds a server table definition from pipe-separated properties. Fields come in groups of
	 * four semicolon-separated values: local name, display name and server column id, with the
	 * fourth value unused here. Offline tables take the server id as the local name and read their
	 * data types from the existing SQLite table of that id.
	 */
	public static RapTable createServerTable(String tableProperties) {
		List<String> properties = getProperties(tableProperties);
		RapTable newTable = new RapTable();
		newTable.name = properties.get(0);
		newTable.tableName = toTableName(newTable.name);
		newTable.cdsId = asString("$0126", properties);		
		newTable.useAction = asBoolean("$0002", properties);
		newTable.actionValue = asString("$0004", properties);	
		newTable.useIntegrationServer = asBoolean("$0131", properties);
		newTable.offline = asBoolean("$0152", properties);

		// from fields property
		List<String> fields = getList(asString("$0027", properties), ";");

		// Integer division drops a partial group, so 10 values make 2 fields.
		int noFields = fields.size() / 4;
		for (int j = 0; j < noFields; j++) {
			RapField newField = new RapField();
			if (newTable.offline) {
				// we record saved in local db we don't have dataType but we have to have it
				newField.localName = fields.get(j * 4 + 2);
			} else
				newField.localName = fields.get(j * 4 + 0);
			newField.displayName = fields.get(j * 4 + 1);
			newField.cdsId = fields.get(j * 4 + 2);
			newTable.fields.add(newField);
		}

		if (newTable.offline) {
			Cursor dbCursor = db.selectSQL("pragma table_info('" + newTable.cdsId + "')");
			try {
				dbCursor.moveToFirst();
				int nameColumn = dbCursor.getColumnIndex("name");
				int typeColumn = dbCursor.getColumnIndex("type");

				for (int i = 0; i < dbCursor.getCount(); i++) {
					for (int j = 0; j < newTable.fields.size(); j++) {
						if (newTable.fields.get(j).cdsId.equals(dbCursor.getString(nameColumn))) {
							String dataType = dbCursor.getString(typeColumn).toUpperCase();
							// SQLite INTEGER and REAL map to Number, DATETIME maps to DateTime,
							// and any other type maps to Text.
							if (dataType.equals("INTEGER") || dataType.equals("REAL"))
								newTable.fields.get(j).dataType = "Number";
							else if (dataType.equals("DATETIME"))
								newTable.fields.get(j).dataType = "DateTime";
							else
								newTable.fields.get(j).dataType = "Text";
							// The break stops at the first field with this cdsId, so later fields
							// with the same id keep their default type.
							break;
						}
					}
					dbCursor.moveToNext();
				}
			} finally {
				dbCursor.close();
				dbCursor = null;
			}
		}

		return newTable;
	}
	
	/**
	 * Spaces become underscores and dots are removed, so "My Data.csv" gives "My_Datacsv".
	 */
	static public String toTableName(String name) {
		return name.replace(" ", "_").replace(".", "");
	}
	
	/**
	 * Import tables use all four field values: local name, display name, data type and an integer
	 * size that must parse.
	 */
	public static RapTable createImportTable(String tableProperties) {
		List<String> properties = getProperties(tableProperties);
		RapTable newTable = new RapTable();
		newTable.tableType = RapTable.TABLE_TYPE_IMPORT_FILE;
		newTable.name = properties.get(0);
		newTable.tableName = toTableName(newTable.name);
		newTable.hasHeader = asBoolean("$0083", properties);
		// The delimiter is stored here as literal text, whereas createExportTable reads it as a
		// character code.
		newTable.delimiter = asString("$0026", properties);
		newTable.primaryKey = asString("$0163", properties);
		newTable.caseInsensitive = asBoolean("$0285", properties);
		
		// One flag character per field, where "1" marks an index. For example, "010" indexes only
		// the second field, and fields beyond the string's length get no index.
		String indexes = asString("$0119", properties);

		// from fields property
		List<String> fields = getList(asString("$0027", properties), ";");

		int noFields = fields.size() / 4;
		for (int j = 0; j < noFields; j++) {
			RapField newField = new RapField();
			newField.localName = fields.get(j * 4 + 0);
			newField.displayName = fields.get(j * 4 + 1);
			newField.dataType = fields.get(j * 4 + 2);
			newField.size = Integer.parseInt(fields.get(j * 4 + 3));
			if (indexes.length() > j)
				newField.isIndex = indexes.substring(j, j + 1).equals("1");
			newTable.fields.add(newField);
		}

		return newTable;
	}
	
	/**
	 * Uses the same four-value field layout as import tables, without index flags. The export
	 * options are copied as read.
	 */
	public static RapTable createExportTable(String tableProperties) {
		List<String> properties = getProperties(tableProperties);
		RapTable newTable = new RapTable();
		newTable.tableType = RapTable.TABLE_TYPE_EXPORT_FILE;
		newTable.name = properties.get(0);
		newTable.tableName = toTableName(newTable.name);		
		newTable.useAction = LannelixUtils.asBoolean("$0022", properties);
		newTable.tableNameNoExt = LannelixUtils.asString("$0023", properties);
		newTable.actionValue = LannelixUtils.asString("$0024", properties);
		newTable.ext = LannelixUtils.asString("$0025", properties);		
		// The setting holds a character code: 59 becomes ";" and 9 becomes a tab. A missing key
		// gives code 0, the NUL character.
		newTable.delimiter = String.valueOf((char) LannelixUtils.asInteger("$0026", properties));
		newTable.delimiterUseVar = LannelixUtils.asBoolean("$0327", properties);
		newTable.delimiterVar = LannelixUtils.asString("$0328", properties);		
		newTable.primaryKey = LannelixUtils.asString("$0163", properties);
		newTable.customFileName = LannelixUtils.asString("$0111", properties);
		newTable.rewrite = LannelixUtils.asBoolean("$0246", properties);
		newTable.caseInsensitive = LannelixUtils.asBoolean("$0285", properties);

		// from fields property
		List<String> fields = getList(LannelixUtils.asString("$0027", properties), ";");

		int noFields = fields.size() / 4;
		for (int j = 0; j < noFields; j++) {
			RapField newField = new RapField();
			newField.localName = fields.get(j * 4 + 0);
			newField.displayName = fields.get(j * 4 + 1);
			newField.dataType = fields.get(j * 4 + 2);
			newField.size = Integer.parseInt(fields.get(j * 4 + 3));
			newTable.fields.add(newField);
		}

		return newTable;
	}
	
	
	/**
	 * Same as asString but uses startsWith; returns "" when nothing matches.
	 */
	public static String readProp(List<String> propertiesList, String propertyName) {
		for (int i = 0; i < propertiesList.size(); i++)
			if (propertiesList.get(i).startsWith(propertyName))
				return propertiesList.get(i).substring(propertyName.length());

		return "";
	}	
	
	/**
	 * Converts the rows from the cursor's current position onward into a JSON array of objects
	 * keyed by column name, with values as strings. The cursor must already sit on the first row
	 * to export, because the loop only moves forward after each row. NULL columns are left out of
	 * the object.
	 */
	public static JSONArray dataToLines(Cursor cur) throws Exception {
		JSONArray jsLines = new JSONArray();

		// loop for every line
		for (int i = 0; i < cur.getCount(); i++) {
			JSONObject jsLine = new JSONObject();

			// loop for every column
			for (int j = 0; j < cur.getColumnCount(); j++) {
				if (cur.isNull(j) == false)
					jsLine.put(cur.getColumnName(j), cur.getString(j));
			}

			jsLines.put(jsLine);

			cur.moveToNext();
		}

		return jsLines;
	}

	/**
	 * Reads the file into a buffer of its length and returns it as Base64; Base64.DEFAULT inserts
	 * a line break every 76 characters.
	 */
	public static String fileToBase64(File file) throws Exception {
		FileInputStream fis = new FileInputStream(file);

		int size = (int) file.length();
		byte[] buffer = new byte[size];
		fis.read(buffer, 0, buffer.length);

		fis.close();

		return Base64.encodeToString(buffer, Base64.DEFAULT);
	}

	/**
	 * Appends a timestamped line to log.txt in the root folder; IO errors are ignored.
	 */
	static public void addToLog(String text) {
		try {
			String logLocation = getFolder("") + "log.txt";
			FileOutputStream stream = new FileOutputStream(logLocation, true);
			try {
	        	// Time of day only, on a 12-hour clock with milliseconds and no date.
	        	SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss:SSS");
	        	String sfTime = sdf.format(Calendar.getInstance().getTime());
				
				stream.write((sfTime + " " + text + "\n").getBytes());
			} finally {
				stream.close();
			}
		} catch (IOException e1) {
			;
		}	
	}
	
	/**
	 * Reads the entity stream to its end in 4 KB chunks and decodes each chunk with the platform
	 * default charset; the stream is not closed here.
	 */
	protected static String getASCIIContentFromEntity(HttpEntity entity) throws IllegalStateException, IOException {
		InputStream in = entity.getContent();
		StringBuffer out = new StringBuffer();
		int n = 1;
		while (n > 0) {
			byte[] b = new byte[4096];
			n = in.read(b);
			if (n > 0)
				out.append(new String(b, 0, n));
		}
		return out.toString();
	}
	
	/**
	 * Never throws. Any failure returns JSON text with an "error" key, reading "Not connected to
	 * the internet" when no active network is found. A successful reply is returned exactly as the
	 * server sent it. The timeout (httpTimeout unless given) applies to connect and to read separately.
	 */
	public static String httpRequest(String uri, JSONObject httpMessageBody) {
		return httpRequest(uri, httpMessageBody, httpTimeout);
	}

	public static String httpRequest(String uri, JSONObject httpMessageBody, int timeout) {
		try {
			URL url = new URL(uri);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			// setDoOutput together with POST sends the JSON body. Request properties and timeouts
			// must be set before connect, because a connected HttpURLConnection rejects them.
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.setRequestMethod("POST");
			urlConnection.setConnectTimeout(timeout);
			urlConnection.setReadTimeout(timeout);
			urlConnection.connect();

			OutputStream outputStream = urlConnection.getOutputStream();
			// The body is written as UTF-8, and closing the writer completes the request before
			// the response is read.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
			writer.write(httpMessageBody.toString());
			writer.close();
			outputStream.close();

			StringBuffer sb = new StringBuffer();
			// getInputStream throws for HTTP status 400 and above, which leads to the catch block
			// and becomes error JSON.
			InputStream inputStream = urlConnection.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

			char[] buffer = new char[1024];
			int n;

			// The loop ends when read returns -1 at end of stream.
			while ((n = rd.read(buffer)) >= 0) {
				sb.append(String.copyValueOf(buffer, 0, n));
			}

			String response = sb.toString();

			if (writeLog)
				addToLog("HTTP " + response);

			return response;

		} catch (Exception e) {
			// Connectivity decides the message: with no active network a fixed error is returned,
			// otherwise the exception's text. If the check itself fails, for example because
			// applicationContext is unset, the original error is reported.
			boolean isConnected = false;
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) LannelixUtils.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
				isConnected = (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
			} catch (Exception ex) {
				// connection state unknown, report the original error
				isConnected = true;
			}

			// we are not connected to the internet
			if (!isConnected) {
				return "{\"error\":\"Not connected to the internet\"}";
			} else {
				// quote escapes the message so the error JSON stays valid; a null message becomes
				// the text "null".
				return "{\"error\":" + JSONObject.quote(String.valueOf(e.getLocalizedMessage())) + "}";
			}
		}
	}	
	
	/**
	 * A match on localName anywhere in the list takes priority over a match on displayName.
	 * Returns -1 when neither matches.
	 */
	static public int findFieldIndex(String fieldName, List<RapField> table) {
		for (int i = 0; i < table.size(); i++)
			if (table.get(i).localName.equals(fieldName))
				return i;

		for (int i = 0; i < table.size(); i++)
			if (table.get(i).displayName.equals(fieldName))
				return i;

		return -1;
	}
	
	/**
	 * Formats a cursor column as text. Floats are written without exponent notation and with the
	 * locale's decimal separator, integers without exponent notation, and other types as getString
	 * returns them.
	 */
	public static String fieldToString(Cursor dbCursor, int i) {
		int type = dbCursor.getType(i);

		if (type == Cursor.FIELD_TYPE_FLOAT) {
			String tmp = dbCursor.getString(i);
			// When the text form uses exponent notation, the value is rebuilt through
			// BigDecimal.toPlainString, so 1.5E-7 becomes a plain decimal beginning 0.00000015.
			if (tmp.contains("E") || tmp.contains("e")) {
				BigDecimal bd = new BigDecimal(dbCursor.getDouble(i));
				tmp = bd.toPlainString();
			}

			return getRightNumberFormat(tmp);
		} else if (type == Cursor.FIELD_TYPE_INTEGER) {
			String tmp = dbCursor.getString(i);
			if (tmp.contains("E") || tmp.contains("e")) {
				BigDecimal bd = new BigDecimal(dbCursor.getInt(i));
				tmp = bd.toPlainString();
			}
			return tmp;
		} else {
			return dbCursor.getString(i);
		}
	}	
	
	// transform new notation for nested field to old one
	// in sql we can have [@1234][@4545]
	// server need converted scripts [@kkk][@kkk]
	static public String getScriptCds(String script, Action action, MainActivity activity, List<RapField> fields) {
		String scriptCopy = script;
		String newScript = script;

		// Each pass takes the first bracketed token in scriptCopy, removes every copy of it from
		// scriptCopy and replaces every copy in newScript. The loop ends once every bracketed
		// token has been handled, so tokens must be well-formed pairs of [ and ].
		while (scriptCopy.contains("[")) {
			String variableName = scriptCopy.substring(scriptCopy.indexOf("["), scriptCopy.indexOf("]") + 1);
			// [@name] becomes [@displayName] of the field found by local or display name. [?var]
			// first resolves var through the active panel to get the field name. Any other [var]
			// is replaced by that variable's value from the active panel.
			if (variableName.startsWith("[@")) {
				scriptCopy = scriptCopy.replace(variableName, "");
				String fieldName = variableName.substring(2, variableName.length() - 1);
				newScript = newScript.replace(variableName, "[@" + fields.get(LannelixUtils.findFieldIndex(fieldName, fields)).displayName + "]");
			} else if (variableName.startsWith("[?")) {
				scriptCopy = scriptCopy.replace(variableName, "");
				String hiddenFieldName = variableName.substring(2, variableName.length() - 1);
				String fieldName = activity.activePanel.getActionValue(hiddenFieldName);
				newScript = newScript.replace(variableName, "[@" + fields.get(LannelixUtils.findFieldIndex(fieldName, fields)).displayName + "]");
			} else {
				// replace variable with its value
				scriptCopy = scriptCopy.replace(variableName, "");
				String varName = variableName.substring(1, variableName.length() - 1);
				newScript = newScript.replace(variableName, activity.activePanel.getActionValue(varName));
			}
		}
		return newScript;

	}	
	
	// transform new notation for nested field to old one
	// in sql we can have [@1234][@4545]
	// server need converted scripts [@kkk][@kkk]
	static public String getScriptSql(String script, Action action, MainActivity activity, List<RapField> fields) {
		String scriptCopy = script;
		String newScript = script;

		// Example: with a field whose display name is Price and local name F3, and a panel value
		// of 5 for limit, "[@Price] > [limit]" becomes "F3 > 5".
		while (scriptCopy.contains("[")) {

			String variableName = scriptCopy.substring(scriptCopy.indexOf("["), scriptCopy.indexOf("]") + 1);
			if (variableName.startsWith("[@")) {
				scriptCopy = scriptCopy.replace(variableName, "");
				String fieldName = variableName.substring(2, variableName.length() - 1);
				// ItemNom and Row Number both map to the ItemNom column. Other field references
				// map to the field's localName, and an unknown name aborts with a RuntimeException
				// naming the action.
				if (fieldName.equals("ItemNom") || fieldName.equals("Row Number"))
					newScript = newScript.replace(variableName, "ItemNom");
				else {
					int idx = LannelixUtils.findFieldIndex(fieldName, fields);
					if (idx == -1) {
						throw new RuntimeException("Error in action " + action.getName() + "\nCan not find column " + fieldName);
					}
					newScript = newScript.replace(variableName, fields.get(idx).localName);
				}
			} else {
				// replace variable with its value
				scriptCopy = scriptCopy.replace(variableName, "");
				String varName = variableName.substring(1, variableName.length() - 1);
				newScript = newScript.replace(variableName, activity.activePanel.getActionValue(varName));
			}
		}

		// because in sql ++ have different meaning 'constants' or 0
		newScript = newScript.replace(" ++ ", " || ");

		return newScript;
	}	
	
	/**
	 * Sets an image file as the TextView background. With asBitmap, the image is letterboxed into
	 * a w x h canvas filled with bColor, centred and with its aspect ratio kept; otherwise the
	 * file becomes a drawable that the view stretches.
	 */
	private static void loadBitmap(String fileName, TextView tv, boolean asBitmap, int w, int h, int bColor, Context context) {
		Drawable d;

		if (asBitmap) {
			Bitmap source = BitmapFactory.decodeFile(fileName);

			int srcWidth = source.getWidth();
			int srcHeight = source.getHeight();
			float ratio = (float) srcWidth / (float)srcHeight;

			float wRatio = (float) w / (float)h;
			
			int xPos = 0;
			int yPos = 0;
			int newW = w;
			int newH = h;

			// Example: a 400x200 image (ratio 2) placed into 300x300 (ratio 1) takes the else
			// branch, so newH = 150 and yPos = 75, leaving bColor bands above and below. When the
			// box is wider than the image, the image fits the height and is centred horizontally
			// instead.
			if (wRatio > ratio) {
				newW = (int) (h * ratio);
				xPos = (w - newW) / 2;
			} else {
				newH = (int) (w / ratio);
				yPos = (h - newH) / 2;
			}

			Bitmap tempBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

			tempBitmap.eraseColor(bColor);

			Canvas c = new Canvas(tempBitmap);
			c.drawBitmap(source, new Rect(0, 0, srcWidth, srcHeight), new Rect(xPos, yPos, xPos + newW, yPos + newH), null);

			// From API 16 on, the resources-aware BitmapDrawable constructor and setBackground are
			// used; older versions use the deprecated forms.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				d = new BitmapDrawable(context.getResources(), tempBitmap);
			else
				d = new BitmapDrawable(tempBitmap);
		} else
			d = Drawable.createFromPath(fileName);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			tv.setBackground(d);
		else
			tv.setBackgroundDrawable(d);
	}
	
	public static boolean fileExists(String fileName) {
		File f = new File(fileName);
		return f.exists();
	}
	
	public static String getFileFromUrl(String url) {
		// Returns the text after the last '/'. No slash, or a URL ending in '/', gives "", which
		// loadImage treats as nothing to load.
		int pos = url.lastIndexOf("/");
		if (pos != -1)
			return url.substring(pos + 1);
		else
			return "";
	}	
	
	/**
	 * Shows an image on mtv from a URL or a local name. For http paths it uses the Cache copy
	 * named after the URL's last path part when there is one, and otherwise shows a progress
	 * spinner and downloads in the background. Local names are resolved by findImage, and an empty
	 * or unknown name does nothing. GIFs go through loadGif, asImage uses mtv.loadImage, and other
	 * images become the background through loadBitmap.
	 */
	static public void loadImage(String imagePath, MyTextView mtv, boolean keepAspectRatio, boolean asImage, int width, int height, int backgroundColor, Context context) {
		if (imagePath.startsWith("http")) {
			String fileName = getFileFromUrl(imagePath);
			if (fileName.equals(""))
				return;

			boolean found = false;

			if (fileExists(LannelixUtils.getFolder("Cache") + fileName)) {
				found = true;
				if (imagePath.toLowerCase().endsWith(".gif"))
					mtv.loadGif(LannelixUtils.getFolder("Cache") + fileName);
				else if (asImage)
					mtv.loadImage(LannelixUtils.getFolder("Cache") + fileName);
				else
					LannelixUtils.loadBitmap(LannelixUtils.getFolder("Cache") + fileName, mtv, keepAspectRatio, width, height, backgroundColor, context);
			}

			if (!found) {
				// loading image progress
				if (mtv.getTag() == null) {
					ProgressBar pb = new ProgressBar(mtv.getContext(), null, android.R.attr.progressBarStyleSmall);
					pb.getIndeterminateDrawable().setColorFilter(mtv.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);
					RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) mtv.getLayoutParams();
					RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(lParams.width / 4, lParams.height / 4);
					relativeParams.setMargins(lParams.leftMargin + lParams.width / 2 - relativeParams.width / 2, lParams.topMargin + lParams.height / 2 - relativeParams.height / 2, 0, 0);

					pb.setLayoutParams(relativeParams);

					((RelativeLayout) mtv.getParent()).addView(pb);
					mtv.setTag(pb);
				} else
					((ProgressBar) mtv.getTag()).setVisibility(View.VISIBLE);

				LannelixUtils.DownloadWebImage downloadWebImage = new LannelixUtils.DownloadWebImage();
				downloadWebImage.textView = mtv;
				// Spaces are encoded as %20; other characters are passed unchanged.
				downloadWebImage.url = imagePath.replace(" ", "%20");
				downloadWebImage.width = width;
				downloadWebImage.height = height;
				downloadWebImage.color = backgroundColor;
				downloadWebImage.context = context;
				downloadWebImage.keepAspect = keepAspectRatio;
				// The download is saved under the same Cache name checked above, so the next call
				// finds it there.
				downloadWebImage.tempName = LannelixUtils.getFolder("Cache") + fileName;

				downloadWebImage.execute();
			}
		} else if (!imagePath.equals("")) {
			String tmpImage = LannelixUtils.findImage(imagePath);
			if (!tmpImage.equals("")) {
				if (tmpImage.toLowerCase().endsWith(".gif"))
					mtv.loadGif(tmpImage);
				else if (asImage)
					mtv.loadImage(tmpImage);
				else
					LannelixUtils.loadBitmap(tmpImage, mtv, keepAspectRatio, width, height, backgroundColor, context);
			}
		}
	}
	
	/**
	 * Background downloader used by loadImage. doInBackground saves the URL to tempName and
	 * prepares a drawable; onPostExecute applies it on the UI thread and hides the spinner held in
	 * the view's tag. The public fields must be set before execute.
	 */
	static public class DownloadWebImage extends AsyncTask<Void, Void, String> {
		public MyTextView textView;
		public int width;
		public int height;
		public int color;
		public Context context;
		public boolean keepAspect = false;
		public String url;
		public String tempName;
		/**
		 * Drawable handed from the worker thread to onPostExecute; it stays null when the download
		 * fails.
		 */
		Drawable d = null;

		/** The system calls this to perform work in a worker thread and
		 * delivers it the parameters given to AsyncTask.execute() */
		@Override
		protected String doInBackground(Void... nothing) {
			String err = "";
			try {
				File cachedFile = new File(tempName);
				if (cachedFile.exists())
					cachedFile.delete();

				// This fetch fills the cache file. The drawable below is built from a separate
				// fetch of the same URL, not from the saved file.
				InputStream in = (InputStream) new URL(url).getContent();
				OutputStream out = new FileOutputStream(cachedFile);
				try {
					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				} finally {
					out.close();
				}

				if (keepAspect) {
					Bitmap source = BitmapFactory.decodeStream((InputStream) new URL(url).getContent());

					int srcWidth = source.getWidth();
					int srcHeight = source.getHeight();
					float ratio = (float) srcWidth / (float)srcHeight;

					float wRatio = (float) width / (float)height;
					
					int xPos = 0;
					int yPos = 0;
					int newW = width;
					int newH = height;

					// Same letterbox arithmetic as loadBitmap: the image fits the limiting side
					// and is centred, with color filling the rest.
					if (wRatio > ratio) {
						newW = (int) (height * ratio);
						xPos = (width - newW) / 2;
					} else {
						newH = (int) (width / ratio);
						yPos = (height - newH) / 2;
					}

					Bitmap tempBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					tempBitmap.eraseColor(color);

					Canvas c = new Canvas(tempBitmap);
					c.drawBitmap(source, new Rect(0, 0, srcWidth, srcHeight), new Rect(xPos, yPos, xPos + newW, yPos + newH), null);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						d = new BitmapDrawable(context.getResources(), tempBitmap);
					else
						d = new BitmapDrawable(tempBitmap);
				} else
					d = Drawable.createFromStream((InputStream) new URL(url).getContent(), "src");

			} catch (Exception ex) {
				// Any failure returns its message, so a non-empty result means no image is
				// applied.
				err = ex.getLocalizedMessage();
			}
			return err;
		}

		/** The system calls this to perform work in the UI thread and delivers
		 * the result from doInBackground() */
		@Override
		protected void onPostExecute(String result) {
			try {
				// GIFs load from the cached file; other images use the drawable built in the
				// background.
				if (result.equals("")) {
					if (url.toLowerCase().endsWith(".gif"))
						textView.loadGif(tempName);
					else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						textView.setBackground(d);
					else
						textView.setBackgroundDrawable(d);
				}

				if (textView.getTag() != null)
					((ProgressBar) textView.getTag()).setVisibility(View.GONE);
			} catch (Exception ex) {
				// The spinner is also hidden when applying the image fails.
				if (textView.getTag() != null)
					((ProgressBar) textView.getTag()).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Parses numbers written with either separator convention: whichever of ',' and '.' comes last
	 * is the decimal separator, and the other is removed as grouping. "1.234,5" and "1,234.5" both
	 * give 1234.5. A lone comma always counts as decimal, so "1,234" gives 1.234. Text with no
	 * separator goes straight to parseDouble, which throws on non-numeric input.
	 */
	static public double strToNum(String number) {
		int lastComma = number.lastIndexOf(',');
		int lastDot = number.lastIndexOf('.');

		int lastSeparator = lastComma;

		if (lastDot > lastComma)
			lastSeparator = lastDot;

		if (lastSeparator > -1) {
			char lastSeparatorValue = number.charAt(lastSeparator);

			if (lastSeparatorValue == ',') {
				// comma is the decimal separator
				number = number.replace(".", "").replace(',', '.');
			} else {
				// dot is the decimal separator
				number = number.replace(",", "").replace('.', '.');
			}
		}

		return Double.parseDouble(number);
	}

	/**
	 * Drops every char below 0x20, that is control characters such as tab, CR and LF; DEL and
	 * everything above are kept.
	 */
	public static String removeHiddenChars(String text) {
		String ret = "";
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) >= 0x20) // this is space
				ret += text.charAt(i);

		return ret;
	}
	
	/**
	 * Acts only when scanType is 1. One broadcast disables a scanner input plugin, and the other
	 * claims the scanner with trigger control disabled. enableScan sends the matching enable and
	 * release intents.
	 */
	static public void disableScan(Activity activity) {	
		if (scanType == 1) {
			// Datawedge
			Intent dataWedgeIntent = new Intent();
			dataWedgeIntent.setAction("com.symbol.datawedge.api.ACTION");
			dataWedgeIntent.putExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN", "DISABLE_PLUGIN");

			activity.sendBroadcast(dataWedgeIntent);

			Intent honeywellIntent = new Intent();
			Bundle properties = new Bundle();
			properties.putString("TRIG_CONTROL_MODE", "disable");

			honeywellIntent.setAction("com.honeywell.aidc.action.ACTION_CLAIM_SCANNER");
			honeywellIntent.putExtra("com.honeywell.aidc.extra.EXTRA_PROPERTIES", properties);

			activity.sendBroadcast(honeywellIntent);
		}
	}
	
	static public void enableScan(Activity activity) {	
		if (scanType == 1) {
			// Datawedge
			Intent dataWedgeIntent = new Intent();
			dataWedgeIntent.setAction("com.symbol.datawedge.api.ACTION");
			dataWedgeIntent.putExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN", "ENABLE_PLUGIN");

			activity.sendBroadcast(dataWedgeIntent);

			Intent honeywellIntent = new Intent();
			honeywellIntent.setAction("com.honeywell.aidc.action.ACTION_RELEASE_SCANNER");

			activity.sendBroadcast(honeywellIntent);						
		}
	}
	
	/**
	 * Downloads a server table in chunks with the csv command, imports it into the local SQLite
	 * table, then confirms with the crc command. Returns "" on success or an error message; every
	 * exception is caught and returned as its message.
	 */
	static public String downloadTable(MainActivity mainActivity, AppPanel panel, String server, RapTable currentTable) {
		boolean overwrite = false;
		
		// force is 1 when the local table is missing or exists but has no rows, and 0 otherwise.
		if (!mainActivity.tableExists(getTableName(currentTable, panel))) {
			overwrite = true;				
		}
		
		try {
			int offset = 0;
			String crc = "";
			boolean firstLoop = true;
			
			// Loops while the server returns a non-zero offset. Each reply gives the offset of the
			// next chunk, and an empty data block or an offset of 0 ends the loop.
			while (offset > 0 || firstLoop) {
				if (firstLoop && !overwrite) {
					// by data imported
					Cursor dbCursor = db.selectSQL("SELECT * FROM " + getTableName(currentTable, panel));
					try {
						if (dbCursor.getCount() == 0)
							overwrite = true;
					} finally {
						dbCursor.close();
						dbCursor = null;
					}	
				}
				
				firstLoop = false;				
				
				// download table
				JSONObject request = new JSONObject();
				request.put("cmd", "csv");
				request.put("key", password);
				request.put("srv", REQUIRED_SERVER_VERSION);
				request.put("appid", appID);
				request.put("client", "android");
				request.put("ver", MainActivity.VER);
				request.put("app", app);
				request.put("filename", currentTable.name);
				
				if (panel != null) 
					request.put("msg", panel.serverMessage);
				else
					// if panel is not initialized at this time sync is executed
					request.put("msg", "");
				
				request.put("offset", offset);
				request.put("force", overwrite ? 1 : 0);

				JSONObject reply = new JSONObject(LannelixUtils.httpRequest(server, request));
				
				// getString throws when the reply has no error key, and the outer catch returns
				// that exception's message.
				if (!reply.getString("error").equals("")) {
					return reply.getString("error"); 
				}
				
				crc = reply.getString("filechecksum");
				List<String> sList = LannelixUtils.getList3(reply.getString("data"), "\r\n");

				if (sList.size() > 0) {
					// The line count, after getList3 has dropped empty lines, must equal the
					// server's count; otherwise the download stops with a checksum error.
					if (sList.size() != reply.getInt("count")) {
						return "Checksum error at " + currentTable.name;
					}

					boolean withHeader = false;
					// Only the first chunk can recreate the table. When append is "0",
					// createLocalTable drops and rebuilds it, and the header flag follows
					// hasHeader. Later chunks are always imported with the flag at 0.
					if (offset == 0) { // first chunk of data
						if (reply.getString("append").equals("0")) {
							LannelixUtils.createLocalTable(mainActivity, panel, currentTable, "");
							withHeader = currentTable.hasHeader;
						}
					}

					// import records
					if (offset == 0)
						mainActivity.importRecords(currentTable, sList, withHeader ? 1 : 0);
					else
						mainActivity.importRecords(currentTable, sList, 0);

					offset = reply.getInt("offset");
				} else
					offset = 0;
			}
		
			// If there are no errors, confirm sync 
			if (!crc.equals("")) {
				// crc holds the checksum from the last reply; the confirmation reply is not
				// examined.
				JSONObject request = new JSONObject();
				request.put("cmd", "crc");
				request.put("key", password);
				request.put("srv", REQUIRED_SERVER_VERSION);
				request.put("appid", appID);
				request.put("client", "android");
				request.put("ver", MainActivity.VER);					
				request.put("app", app);
				request.put("filename", currentTable.name);
				request.put("filechecksum", crc);
				if (panel != null) 
					request.put("msg", panel.serverMessage);
				else
					// if panel is not initialized at this time sync is executed
					request.put("msg", "");				
				
				LannelixUtils.httpRequest(server, request);
			}
				
		} catch (Exception e) {
			return e.getLocalizedMessage();
		}		
		
		return "";
	}
	
	/**
	 * Returns the extension with its dot and original case, so "photo.JPG" gives ".JPG". Null, no
	 * dot, a leading dot or a trailing dot each give "".
	 */
	static public String getFileExtension(String fileName) {
		if (fileName == null) {
			return "";
		}

		int extensionPos = fileName.lastIndexOf('.');
		if (extensionPos > 0 && extensionPos < fileName.length() - 1) {
			return fileName.substring(extensionPos);
		} else {
			return "";
		}
	}
	
	/**
	 * Wildcard match over the whole text, case-sensitive: '?' matches one character and '*'
	 * matches any run, including none. On a mismatch it goes back to the last '*' and lets that
	 * star absorb one more text character.
	 */
	static public boolean MatchPattern(String text, String pattern) {
		int textPos = 0;
		int patternPos = 0;
		int starTextPos = -1;
		int afterStarPos = -1;
		while (textPos < text.length()) {
			if ((patternPos < pattern.length()) && ((pattern.charAt(patternPos) == text.charAt(textPos)) || (pattern.charAt(patternPos) == '?'))) {
				textPos++;
				patternPos++;
			} else if ((patternPos < pattern.length()) && (pattern.charAt(patternPos) == '*')) {
				patternPos++;
				starTextPos = textPos;
				afterStarPos = patternPos;
			} else if (afterStarPos == -1) {
				return false;
			} else {
				patternPos = afterStarPos;
				starTextPos++;
				textPos = starTextPos;
			}
		}
		// Trailing stars can match nothing, so they are skipped, and the match succeeds only if
		// the pattern is then used up. For example, "abc" matches "a*c" and "a?c*" but not "a*b".
		while ((patternPos < pattern.length()) && (pattern.charAt(patternPos) == '*')) {
			patternPos++;
		}
		return (patternPos == pattern.length());
	}
		
}
