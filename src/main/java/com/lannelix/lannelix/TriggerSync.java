/*
 * Synchronises the app with a remote server: init reads this trigger's settings and table list,
 * and activate runs a SyncTask either on the calling thread or as an AsyncTask behind a working
 * dialog. executeSync first picks the endpoint into syncServer, which every upload helper then
 * reads. It then uploads captured images. Next it either swaps the whole database file with the
 * server's reply and returns, or uploads export tables and downloads import tables. Finally it
 * asks the server for status, which may store a device name or replace the stored forms. Each path
 * reports its outcome as a string, where empty means success.
 */
package com.lannelix.lannelix;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TriggerSync implements Trigger {

    /**
     * When non-empty, this forces images through uploadImageStream and is sent as the "script"
     * header on the streamed image and database requests.
     */
    private String syncScript;
    private String syncParams;
    /**
     * Matched exactly against "Json server" and "Integration server"; any other value, including
     * empty, selects LannelixUtils.NetServer.
     */
    private String server;
    public String name;
    public AppPanel appPanel;
    private boolean ignoreError;
    /**
     * Defaults to true when the parameter is absent; when false, a failed sync jumps to goToError
     * instead of stopping the panel.
     */
    private boolean stopOnError;
    private String goToError;
    /**
     * Assigned at the start of executeSync, so the upload and download helpers must only run after
     * that point.
     */
    private String syncServer;

    /**
     * One configured table entry; each flag is true only when its source item is exactly "1".
     */
    private class SyncTable {
    public String tableName;
    public boolean sync;
    public boolean delete;
    public boolean convert;
    }

    /**
     * init appends to this list without clearing it first.
     */
    private List<SyncTable> tables = new ArrayList<SyncTable>();


    private MainActivity parent;

    public TriggerSync(MainActivity parent) {
        this.parent = parent;
    }

    /**
     * The "$0002" value is a flat, semicolon-separated list read in groups of four: name, sync,
     * delete, convert. For example, "Orders;1;1;0;Items;1;0;0" gives 8 items and therefore 2
     * tables, with Orders deleted after upload.
     */
    public void init(List<String> params) {
        syncImages = LannelixUtils.asBoolean("$0157", params);
        syncDb = LannelixUtils.asBoolean("$0262", params);
        syncScript = LannelixUtils.asString("$0260", params);
        syncParams = LannelixUtils.asString("$0261", params);
        server = LannelixUtils.asString("$0156", params);
        ignoreError = LannelixUtils.asBoolean("$0217", params);
        stopOnError = LannelixUtils.asBoolean("$0253", params, true);
        goToError = LannelixUtils.asString("$0078", params);

        List<String> items = LannelixUtils.getList(LannelixUtils.asString("$0002", params), ";");
        // Integer division drops an incomplete trailing group, so 9 items still yield 2 tables.
        int tableCount = items.size() / 4;
        for (int i = 0; i < tableCount; i ++) {
            SyncTable t = new SyncTable();
            t.tableName = items.get(i * 4);
            t.sync = items.get(i * 4 + 1).equals("1");
            t.delete = items.get(i * 4 + 2).equals("1");
            t.convert = items.get(i * 4 + 3).equals("1");
            tables.add(t);
        }

    }

    @Override
    public String getName() {
        // Returns the public name field, which stays null until a caller assigns it.
        return name;
    }

    @Override
    public String getValue() {
        return "";
    }

    private SyncTask sync;

    /**
     * With dontWait, the sync runs on the calling thread. A non-empty result is thrown as a
     * RuntimeException, and onPostExecute never runs, so the panel is not advanced here. Otherwise
     * the task runs asynchronously, and onPostExecute continues or stops the panel when it
     * finishes.
     */
    @Override
    public int activate(ActionSynce action, boolean dontWait) {
        if (dontWait) {
            sync = new SyncTask();
            sync.background = true;
            String error = sync.executeSync();
            if (!error.equals(""))
                throw new RuntimeException(error);
            return 1;
        } else {
            parent.showWorkingDialog("Synchronizing...");
            sync = new SyncTask();
            sync.background = false;
            sync.execute();
        }

        return 3;
    }

    private boolean syncImages;
    private boolean syncDb;

    public class SyncTask extends AsyncTask<Void, Void, String> {

        private String app;
        /**
         * Holds the row count from the most recent getTableData call; uploadTable reads it
         * immediately after building the data.
         */
        private int count = 0;
        private long myTime = 0;

        public boolean background;

        /**
         * Confirms the upload with a CheckImg request. The local file is deleted only when the
         * reply's "error" field is empty; any other reply throws and keeps the file for the next
         * sync.
         */
        private void checkAndDeleteImage(File file) throws Exception {
            JSONObject json = new JSONObject();
            json.put("cmd", "CheckImg");
            json.put("appid", LannelixUtils.appID);
            json.put("client", "android");
            json.put("ver", MainActivity.VER);
            json.put("app", app);
            json.put("dbname", LannelixUtils.CdsServer);
            json.put("user", LannelixUtils.CdsUserName);
            json.put("pass", LannelixUtils.CdsPassword);
            json.put("filename", file.getName());
            json.put("msg", parent.activePanel.serverMessage);

            JSONObject data = new JSONObject(LannelixUtils.httpRequest(syncServer, json));
            if (!data.getString("error").equals(""))
                throw(new RuntimeException(data.getString("error")));

            file.delete();
        }

        /**
         * Sends the image as base64 inside a SendImg JSON request, then calls checkAndDeleteImage.
         * The local file is therefore removed only after two successful round trips. The extension
         * check ignores case, so "A.JPG" is uploaded, while other files are skipped silently.
         */
        private void uploadImage(File file) throws Exception {
            // check if valid name of jpg or png file
            if (!file.getName().toLowerCase().endsWith(".jpg") && !file.getName().toLowerCase().endsWith(".png"))
                return;

            JSONObject json = new JSONObject();
            json.put("cmd", "SendImg");
            json.put("appid", LannelixUtils.appID);
            json.put("client", "android");
            json.put("ver", MainActivity.VER);
            json.put("app", app);
            json.put("dbname", LannelixUtils.CdsServer);
            json.put("user", LannelixUtils.CdsUserName);
            json.put("pass", LannelixUtils.CdsPassword);
            json.put("filename", file.getName());
            json.put("msg", parent.activePanel.serverMessage);
            json.put("data", LannelixUtils.fileToBase64(file));

            JSONObject data = new JSONObject(LannelixUtils.httpRequest(syncServer, json));
            if (!data.getString("error").equals(""))
                throw(new RuntimeException(data.getString("error")));

            checkAndDeleteImage(file);
        }

        /**
         * Posts the raw file bytes as the request body and carries all metadata in request
         * headers. Success is judged only by the response header "status" equalling "ok".
         */
        private void uploadImageStream(File file) throws Exception {
            // check if valid name of jpg or png file
            if (!file.getName().toLowerCase().endsWith(".jpg") && !file.getName().toLowerCase().endsWith(".png"))
                return;

            HttpURLConnection urlConnection = (HttpURLConnection) new URL(syncServer).openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
            urlConnection.setRequestProperty("cmd", "img");
            urlConnection.setRequestProperty("appid", LannelixUtils.appID);
            urlConnection.setRequestProperty("ver", MainActivity.VER);
            urlConnection.setRequestProperty("client", "android");
            urlConnection.setRequestProperty("devicename", LannelixUtils.deviceName);
            urlConnection.setRequestProperty("app", app);
            urlConnection.setRequestProperty("dbname", LannelixUtils.CdsServer);
            urlConnection.setRequestProperty("user", LannelixUtils.CdsUserName);
            urlConnection.setRequestProperty("pass", LannelixUtils.CdsPassword);
            urlConnection.setRequestProperty("filename", file.getName());
            urlConnection.setRequestProperty("msg", parent.activePanel.serverMessage);
            urlConnection.setRequestProperty("script", syncScript);
            urlConnection.setRequestProperty("params", syncParams);
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(LannelixUtils.httpTimeout);
            urlConnection.connect();

            OutputStream os = urlConnection.getOutputStream();

            // The whole file is held in memory, and its length is cast to int.
            int contentLength = (int) file.length();
            byte[] buffer = new byte[contentLength];
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file.getPath()));
            bis.read(buffer, 0, contentLength);
            os.write(buffer);
            bis.close();
            os.close();

            // Reading the response is needed before its headers are available; HttpURLConnection
            // throws an IOException here for error HTTP codes.
            urlConnection.getInputStream();

            String rCode = "";
            if (urlConnection.getHeaderField("status") != null) {
                rCode = urlConnection.getHeaderField("status");
            }

            // A missing status header leaves rCode empty, so the thrown message is "Status ."
            // followed by any "error" header text.
            if (!rCode.equals("ok")) {
                String message = "Status " + rCode + ".";
                if (urlConnection.getHeaderField("error") != null) {
                    message = message + " " + urlConnection.getHeaderField("error");
                }
                throw(new RuntimeException(message));
            }

            file.delete();
        }

        /**
         * Builds plain text from every row of the SQLite table. Values follow the order of
         * table.fields and are located by localName, joined with table.delimiter, and each row
         * ends in CRLF. For example, fields a and b with ";" turn the row (1, x) into "1;x\r\n".
         * An empty table gives "" with count 0.
         */
        private String getTableData(RapTable table, String tableName) {
            StringBuilder res = new StringBuilder();
            count = 0;

            Cursor d = LannelixUtils.db.selectSQL("SELECT * FROM " + tableName);

            try {
                d.moveToFirst();

                while (!d.isAfterLast()) {
                    String row = "";
                    String delimiter = "";
                    for (int i = 0; i < table.fields.size(); i++) {
                        int column = d.getColumnIndex(table.fields.get(i).localName);
                        row = row + delimiter + LannelixUtils.fieldToString(d, column);
                        delimiter = table.delimiter;
                    }
                    res.append(row + "\r\n");
                    count++;
                    d.moveToNext();
                }
            } finally {
                // The cursor is closed even if fieldToString throws.
                d.close();
            }

            return res.toString();
        }

        /**
         * Fills the custom name template. For example, "[FileName]_out.[Extension]" with
         * useAction, tableName "Orders2" and ext "csv" gives "Orders2_out.csv". Without useAction,
         * tableNameNoExt replaces "[FileName]" instead.
         */
        private String getCustomFileName(RapTable table, String fileName) {
            String res;
            if (table.useAction)
                res= table.customFileName.replace("[FileName]", fileName);
            else
                res= table.customFileName.replace("[FileName]", table.tableNameNoExt);
            return res.replace("[Extension]", table.ext);
        }

        /**
         * Sends one table as a "tbl" JSON request. The local table is dropped only after the
         * server returns an empty "error" and the entry's delete flag is set.
         */
        private void uploadTable(RapTable table, String tableName, SyncTable params) throws Exception {
            JSONObject json = new JSONObject();
            json.put("cmd", "tbl");
            json.put("appid", LannelixUtils.appID);
            json.put("client", "android");
            json.put("ver", MainActivity.VER);
            json.put("app", app);
            if (table.useAction)
                json.put("filename", tableName + "." + table.ext);
            else
                json.put("filename", table.name);
            json.put("customname", getCustomFileName(table, tableName));
            json.put("msg", parent.activePanel.serverMessage);
            json.put("data", getTableData(table, tableName));
            // This relies on the "data" put just above having run getTableData, which refreshes
            // count.
            json.put("count", count);

            JSONObject data = new JSONObject(LannelixUtils.httpRequest(syncServer, json));
            if (!data.getString("error").equals(""))
                throw(new RuntimeException(data.getString("error")));

            if (params.delete)
                LannelixUtils.db.executeSQL("DROP TABLE " + tableName);

        }

        /**
         * Fetches the app's forms and replaces all rows of type F and A in LanneLixSystemTable
         * with them, then finishes the activity. An empty forms array still clears those rows and
         * finishes.
         */
        private void downloadNewVersion() throws Exception {
            JSONObject json = new JSONObject();
            json.put("cmd", "getapp");
            json.put("appid", LannelixUtils.appID);
            json.put("client", "android");
            json.put("ver", MainActivity.VER);
            json.put("app", app);
            json.put("msg", parent.activePanel.serverMessage);

            JSONObject data = new JSONObject(LannelixUtils.httpRequest(syncServer, json));
            if (!data.getString("error").equals(""))
                throw(new RuntimeException(data.getString("error")));

            JSONArray forms = data.getJSONArray("forms");
            List<String> filenames = new ArrayList<>();

            LannelixUtils.db.systemExecuteSQL("DELETE FROM LanneLixSystemTable WHERE rectype = 'F' OR rectype = 'A'");
            for (int i = 0; i < forms.length(); i++) {
                // The first form is tagged A and the rest F. Combined with the App.rap retagging
                // below, at most one A row exists after the loop: App.rap if present, otherwise
                // the first form.
                String rectype = i == 0 ? "A" : "F";
                JSONObject form = forms.getJSONObject(i);
                // When App.rap appears, the row inserted as "A" before it is retagged "F".
                if (form.getString("name").equals("App.rap")) {
                    rectype = "A";
                    LannelixUtils.db.systemExecuteSQL("UPDATE LanneLixSystemTable SET rectype = 'F' WHERE rectype = 'A'");
                }

                ContentValues values = new ContentValues();
                values.put("keyfield", form.getString("name"));
                values.put("datafield", form.getString("data"));
                values.put("rectype", rectype);
                LannelixUtils.db.insert("LanneLixSystemTable", values);
            }

            // Closes the activity after the stored forms have been replaced.
            parent.finish();

        }

        /**
         * Returns "" on success or an error text otherwise. Any exception becomes its localized
         * message through String.valueOf, so a null message yields "null". An image failure aborts
         * the whole sync before any table or status work.
         */
        public String executeSync() {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parent);
                app = prefs.getString("app", "");

                if (server.equals("Json server")) {
                    syncServer = LannelixUtils.CdsApiServer;
                } else if (server.equals("Integration server")) {
                    syncServer = LannelixUtils.IntegrationServer;
                } else {
                    syncServer = LannelixUtils.NetServer;
                }

                if (syncImages) {
                    String dirName = LannelixUtils.getFolder("Capture");
                    File folder = new File(dirName);
                    if (folder.exists()) {
                        // Files are handled in listing order, and the first failure stops the
                        // loop, leaving later files on disk. The streamed path is used when a
                        // script is set or imagesAsStream is on.
                        for (File file : folder.listFiles()) {
                            if (syncScript.equals("") && !LannelixUtils.imagesAsStream) {
                                uploadImage(file);
                            } else {
                                uploadImageStream(file);
                            }
                        }
                    }
                }

                // Database mode uploads the whole database file and, on "ok", replaces it with the
                // server's reply. This branch always returns, so table sync and the status check
                // are skipped.
                if (syncDb) {
                    File db = parent.getDatabasePath("RTDatabase");
                    File newDb = parent.getDatabasePath("RTDatabaseNew");
                    // The database is closed so its file can be read and replaced. The ok path,
                    // the non-ok path and the catch each make sure it is reopened.
                    LannelixUtils.db.close();
                    try {
                        HttpURLConnection urlConnection = (HttpURLConnection) new URL(syncServer).openConnection();
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
                        urlConnection.setRequestProperty("cmd", "db");
                        urlConnection.setRequestProperty("appid", LannelixUtils.appID);
                        urlConnection.setRequestProperty("ver", MainActivity.VER);
                        urlConnection.setRequestProperty("client", "android");
                        urlConnection.setRequestProperty("devicename", LannelixUtils.deviceName);
                        urlConnection.setRequestProperty("app", app);
                        urlConnection.setRequestProperty("msg", parent.activePanel.serverMessage);
                        urlConnection.setRequestProperty("script", syncScript);
                        urlConnection.setRequestProperty("params", syncParams);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setConnectTimeout(LannelixUtils.httpTimeout);
                        urlConnection.connect();

                        OutputStream os = urlConnection.getOutputStream();

                        int contentLength = (int) db.length();
                        byte[] buffer = new byte[contentLength];
                        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(db.getPath()));
                        bis.read(buffer, 0, contentLength);
                        os.write(buffer);
                        bis.close();
                        os.close();

                        InputStream is = urlConnection.getInputStream();

                        String rCode = "";
                        if (urlConnection.getHeaderField("status") != null) {
                            rCode = urlConnection.getHeaderField("status");
                        }

                        // Write response to new db
                        if (rCode.equals("ok")) {

                            FileOutputStream fos = new FileOutputStream(newDb.getPath());
                            int read;
                            byte[] buff = new byte[4096];
                            while ((read = is.read(buff)) != -1) {
                                fos.write(buff, 0, read);
                            }
                            fos.close();
                            is.close();

                            // The old file must be deleted before the rename, because the
                            // downloaded copy is written to the separate RTDatabaseNew path.
                            db.delete();
                            newDb.renameTo(db);
                            parent.openDB();
                        } else {
                            parent.openDB();
                            throw(new RuntimeException("Sync db file status " + rCode));
                        }
                    } catch (Exception e) {
                        // The database is reopened only if still closed, because the non-ok path
                        // already reopened it before throwing.
                        if (!LannelixUtils.db.database.isOpen())
                            parent.openDB();
                        // Unlike the other failure paths, this error is wrapped as a JSON-shaped
                        // string with the message inserted as-is.
                        return "{\"error\":\"" + e.getLocalizedMessage() + "\"}";
                    }

                    return "";
                }

                // Walks every SQLite table known to parent.tableExists.
                Cursor c =  LannelixUtils.db.systemSelectSQL("SELECT name FROM sqlite_master WHERE type='table'");
                try {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        String checkTableName = c.getString(0);
                        // check if we have panel
                        if (parent.tableExists(checkTableName)) {
                            // "WHERE 1=0" returns no rows, only the column layout. The name of
                            // column index 1 identifies the panel table, so tables with one column
                            // or fewer are skipped.
                            Cursor p = LannelixUtils.db.systemSelectSQL("SELECT * FROM `" + checkTableName + "` WHERE 1=0");
                            try {
                                p.moveToFirst();
                                RapTable table = null;
                                if (p.getColumnCount() > 1) {
                                    table = parent.activePanel.findTableByTableName(p.getColumnName(1));
                                }
                                if (table != null) {
                                    // The sync entry is looked up by the panel table's name, but
                                    // the data is read from the SQLite table name c.getString(0).
                                    SyncTable syncTable = findSyncTable(table.name);
                                    if (table.tableType == RapTable.TABLE_TYPE_EXPORT_FILE && syncTable != null && syncTable.sync) {
                                        uploadTable(table, c.getString(0), syncTable);
                                    }
                                }
                            } finally {
                                p.close();
                            }
                        }
                        c.moveToNext();
                    }

                } finally {
                    c.close();
                }

                // Downloads each configured entry that resolves to an import-file table and has
                // its sync flag set.
                for (int i = 0; i < tables.size(); i++) {
                    RapTable table = parent.activePanel.findTableByName(tables.get(i).tableName);
                    if (table != null && table.tableType == RapTable.TABLE_TYPE_IMPORT_FILE && tables.get(i).sync) {
                        LannelixUtils.downloadTable(parent, appPanel, syncServer, table);
                    }

                }

                // A status request runs after the table work. An error here is returned as plain
                // text, and a missing "status" field throws and is caught below.
                JSONObject json = new JSONObject();
                json.put("cmd", "status");
                json.put("appid", LannelixUtils.appID);
                json.put("client", "android");
                json.put("ver", MainActivity.VER);
                json.put("app", app);
                json.put("msg", parent.activePanel.serverMessage);

                JSONObject data = new JSONObject(LannelixUtils.httpRequest(syncServer, json));
                if (!data.getString("error").equals(""))
                    return data.getString("error");

                // A device name from the server replaces the in-memory value and is persisted to
                // preferences.
                if (data.has("devicename")) {
                    LannelixUtils.deviceName = data.getString("devicename");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("devicename", LannelixUtils.deviceName);
                    editor.commit();
                }

                // Status 1 triggers downloadNewVersion, which replaces the forms and finishes the
                // activity.
                if (data.getInt("status") == 1) {
                    downloadNewVersion();
                }

                return "";
            } catch (Exception e) {
                return String.valueOf(e.getLocalizedMessage());
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            return executeSync();
        }

        @Override
        protected void onPostExecute(String error) {
            // An empty result means success and moves on to the next action. In the background
            // case errors are not logged or reported here.
            if (error.equals("")) {
                parent.activePanel.mainRunner.goToNextAction();
                parent.activePanel.run();
            } else {
                if (!background) {
                    LannelixUtils.addError("Error in trigger " + getName(), error);
                    if (! ignoreError) {
                        parent.reportError("Error in trigger " + getName(), error);
                    }

                    if (stopOnError) {
                        appPanel.stop();
                    } else {
                        appPanel.mainRunner.goToAction(goToError);
                        appPanel.run();
                    }
                }
            }
        }
    }

    /**
     * Case-sensitive linear search; it returns the first matching entry, or null when none
     * matches.
     */
    private SyncTable findSyncTable(String tableName) {
        for (int i = 0; i < tables.size(); i++) {
            if (tables.get(i).tableName.equals(tableName)) {
                return tables.get(i);
            }
        }
        return null;
    }

    @Override
    public void deactivate() {

    }

    @Override
    public void notify(int notification) {

    }
}
