/*
 * Prepares the database for a sync over USB and pauses the action flow until the other side is
 * done. activate writes into LanneLixSystemTable one record that maps app table names to database
 * tables and one that lists the variables, then closes the database. It then appends a header to
 * usb.cfg and polls that file every second. When the file is nearly empty, it reopens the database
 * and resumes the panel after the triggering action. deactivate stops the polling, reopens the
 * database and calls deleteUsbSync. The timer field is shared between activate, its poll task and
 * deactivate.
 */
package com.lannelix.lannelix;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TriggerUsbSync implements Trigger {
    /**
     * Created by activate; cancelled by the poll task once the file is emptied, or by deactivate.
     */
    Timer timer;
    /**
     * Must be assigned before activate runs, because activate reads its variables and passes it to
     * getTableName.
     */
    public AppPanel appPanel;
    public String name;
    private MainActivity parent;
    public TriggerUsbSync(MainActivity parent){
        this.parent=parent;
    }
    public void init(List<String> triggerLines) {
        LannelixUtils.checkUsb(parent);
    }

    public int activate(final ActionSynce action, boolean background){
        // Without a known database location nothing is written, the database stays open, and 0 is
        // returned.
        if (LannelixUtils.dbLocation.equals("")){
            LannelixUtils.addError("Error in USB sync","USB sync can only work when location of the db file is accessible by the USB Communicator.");
            parent.reportError("Error in USB sync","USB sync can only work when location of the db file is accessible by the USB Communicator.");
            return 0;
        }
        // Lists every table in the SQLite file; only those that parent.tableExists accepts are
        // examined.
        Cursor tablesResults = LannelixUtils.db.systemSelectSQL("SELECT name FROM sqlite_master WHERE type='table'");
        try {
            tablesResults.moveToFirst();
            String tables="";
            for (int i=0;i<tablesResults.getCount();i++){
                if (parent.tableExists(tablesResults.getString(0))) {
                    // WHERE 1=0 returns no rows but still exposes the column names, and column 1's
                    // name is what identifies the RapTable.
                    Cursor recordResults=LannelixUtils.db.systemSelectSQL("SELECT * FROM `"+tablesResults.getString(0)+"` WHERE 1=0");
                    try{
                        recordResults.moveToFirst();
                        RapTable rapTable = null;
                        // A table with only one column can't be matched, so it is left out of the
                        // list.
                        if (recordResults.getColumnCount() > 1) {
                            rapTable = parent.activePanel.findTableByTableName(recordResults.getColumnName(1));
                        }
                        if (rapTable != null) {
                            // For a table with useAction, only the database table whose name
                            // equals getTableName is listed; otherwise every matched table is
                            // listed. An example line is "Orders=tbl_orders\n".
                            if (rapTable.useAction) {
                                if (LannelixUtils.getTableName(rapTable, appPanel).equals(tablesResults.getString(0))) {
                                    tables = tables + rapTable.name + "=" + tablesResults.getString(0) + "\n";
                                }
                            } else {
                                tables = tables + rapTable.name + "=" + tablesResults.getString(0) + "\n";
                            }
                        }
                    }
                    finally {
                        recordResults.close();
                    }
                }
                tablesResults.moveToNext();
            }
            // Deleting before inserting keeps exactly one record with rectype T; the same is done
            // for V below.
            LannelixUtils.db.executeSQL("delete from LanneLixSystemTable where rectype = '" + "T" + "'");
            ContentValues tableValues = new ContentValues();
            tableValues.put("keyfield","Tables");
            tableValues.put("datafield",tables);
            tableValues.put("rectype","T");
            LannelixUtils.db.insert("LanneLixSystemTable",tableValues);
            String vars="";
            // Builds one "name=value\n" line per variable, e.g. "count=3\n".
            for (int i=0;i<appPanel.variables.size();i++) {
                vars = vars + appPanel.variables.get(i).name + "=" + appPanel.variables.get(i).value + "\n";
            }
            LannelixUtils.db.executeSQL("delete from LanneLixSystemTable where rectype = '" + "V" + "'");
            ContentValues variableValues = new ContentValues();
            variableValues.put("keyfield","Variables");
            variableValues.put("datafield",vars);
            variableValues.put("rectype","V");
            LannelixUtils.db.insert("LanneLixSystemTable",variableValues);
        }
        finally {
            tablesResults.close();
        }
        // The database is closed while the other side works on the file; every later path reopens
        // it through openDB.
        LannelixUtils.db.close();
        String folder = LannelixUtils.getFolder("");
        final String fn = folder + "usb.cfg";
        try {
            // Opened in append mode, so each activation adds a five-line header after any existing
            // content.
            FileOutputStream stream = new FileOutputStream(fn,true);
            try {
                // hh is the 12-hour clock, so 1 PM and 1 AM format alike.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss:SSS");
                String info=simpleDateFormat.format(Calendar.getInstance().getTime())+"\n";
                info=info+LannelixUtils.appID+"\n";
                info=info+LannelixUtils.deviceName+"\n";
                info=info+"android"+"\n";
                info=info+MainActivity.VER+"\n";
                stream.write(info.getBytes());
            } finally {
                stream.close();
            }
            // Registers usb.cfg and the Capture folder with the media scanner so their current
            // state is indexed.
            MediaScannerConnection.scanFile(parent, new String[]{fn}, null, null);
            LannelixUtils.rescanFolder(parent,"Capture");
        }
        catch (IOException e) {
            // The database was closed above, so it must be reopened before reporting the failure.
            parent.openDB();
            LannelixUtils.addError("Error in USB sync",e.getLocalizedMessage());
            parent.reportError("Error in USB sync",e.getLocalizedMessage());
            return 0;
        }
        timer=new Timer();
        // Poll until usb.cfg has been emptied, then reopen the db and continue after this action
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                File cfgFile=new File(fn);
                // The header written above is at least 13 bytes ("hh:mm:ss:SSS\n" alone), so this
                // test only passes once the file has been truncated by someone else.
                if (cfgFile.exists() && cfgFile.length()<10){
                    // Cancelling first makes the resume run once; the task runs on the timer
                    // thread, so UI work is posted with runOnUiThread.
                    timer.cancel();
                    parent.runOnUiThread(new Runnable() {
                        public void run() {
                            parent.openDB();
                            // Jumping to the triggering action and then stepping once continues
                            // with the action that follows it.
                            parent.activePanel.mainRunner.goToAction(action.name);
                            parent.activePanel.mainRunner.goToNextAction();
                            parent.activePanel.run();
                        }
                    });
                }
            }
        };
        // First check after one second, then one check every second.
        timer.schedule(timerTask,1000,1000);
        // Returns 3 after the poll is scheduled, and 0 on either failure above.
        return 3;
    }

    /**
     * Safe to call before activate: a null timer is skipped, and the database is reopened either
     * way.
     */
    public void deactivate(){
        if (timer!=null) {
            timer.cancel();
        }
        parent.openDB();
        LannelixUtils.deleteUsbSync();
    }

    public String getValue(){return "";}

    public String getName(){return this.name;}

    public void notify(int eventType) {

    }
}
