/*
 * Trigger that reads tags with the shared Zebra RFID reader, stores each tag in a table and hands
 * control to the onRead action. activate opens the database adapter and stages mode, power,
 * session and beeper volume on LannelixUtils.rfid. It then applies them, or starts a connection
 * and waits for the connected or scannerConnected callback. Reading is a TID memory-bank read
 * event. readTags gathers the successful results into a ProcessTags background task, which inserts
 * or updates one row per TID with a read counter. processTags then runs onRead. readBarcode sends
 * scanned barcodes to the onRead action.
 */
package com.lannelix.lannelix;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.zebra.rfid.api3.ACCESS_OPERATION_STATUS;
import com.zebra.rfid.api3.InvalidUsageException;
import com.zebra.rfid.api3.MEMORY_BANK;
import com.zebra.rfid.api3.OperationFailureException;
import com.zebra.rfid.api3.TagAccess;
import com.zebra.rfid.api3.TagData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TriggerRFIDReader implements Trigger, RFIDIntf {
    private MainActivity parent;
    /**
     * Opened in activate and used only for the lookup query in ProcessTags; inserts and updates go
     * through LannelixUtils.db.
     */
    private RTDBAdapter db;
    public String name;
    private boolean readImmediately;
    private String table;
    public AppPanel appPanel;
    private String onRead;
    private String onError;
    /**
     * When set, only the first successful tag of a batch is kept and reading stops; otherwise
     * every successful tag is stored.
     */
    private boolean singleRead;
    /**
     * Copied to the reader's newMode. Value 1 also needs the scanner connected before the settings
     * are applied.
     */
    private int mode;
    private int powerStatic;
    private boolean usePowerAction;
    private String powerAction;
    private String sessionStatic;
    private boolean useSessionAction;
    private String sessionAction;
    private boolean useBeeperAction;
    private String beeperAction;
    private int beeperStatic;

    public TriggerRFIDReader(MainActivity parent) {
        this.parent = parent;
    }

    public void init(List<String> lines) {
        readImmediately = LannelixUtils.asBoolean("$0204", lines);
        table = LannelixUtils.asString("$0194", lines);
        onRead = LannelixUtils.asString("$0195", lines);
        onError = LannelixUtils.asString("$0196", lines);
        mode = LannelixUtils.asInteger("$0200", lines);
        powerStatic = LannelixUtils.asInteger("$0201", lines, 270);
        usePowerAction = LannelixUtils.asBoolean("$0202", lines);
        powerAction = LannelixUtils.asString("$0203", lines);
        sessionStatic = LannelixUtils.asString("$0211", lines);
        useSessionAction = LannelixUtils.asBoolean("$0212", lines);
        sessionAction = LannelixUtils.asString("$0213", lines);
        singleRead = LannelixUtils.asBoolean("$0206", lines);
        beeperStatic = LannelixUtils.asInteger("$0223", lines, 2);
        useBeeperAction = LannelixUtils.asBoolean("$0224", lines);
        beeperAction = LannelixUtils.asString("$0225", lines);
    }

    @Override
    public int activate(ActionSynce action, boolean background) {
        // The adapter is created and opened once per trigger and kept for later activations.
        if (db == null) {
            db = new RTDBAdapter(parent);
            db.parent = parent;
            db.open();
        }
        if (LannelixUtils.rfid == null) {
            LannelixUtils.rfid = new RFIDClass(parent);
        }
        LannelixUtils.rfid.setIntf(this);
        if (LannelixUtils.rfid.isConnected()) {
            // In mode 1 with no scanner yet, only a scanner check is started and 0 returned.
            // scannerConnected then applies the settings and moves the panel on.
            if (mode == 1 && !LannelixUtils.rfid.scannerConnected) {
                LannelixUtils.rfid.checkScannerConnected();
                return 0;
            }
            LannelixUtils.rfid.newMode = mode;
            LannelixUtils.rfid.newPower = getPower();
            LannelixUtils.rfid.newVolume = getVolume();
            LannelixUtils.rfid.newSession = getSession();
            LannelixUtils.rfid.applyParameters();
            if (readImmediately) {
                // Reading starts through StartRfidTask, so it waits until the panel's runner is no
                // longer running.
                new StartRfidTask().execute();
            }
            return 1;
        }

        // Not connected: the settings are staged and connect() is started. The connected callback
        // starts reading later if readImmediately is set.
        LannelixUtils.rfid.newMode = mode;
        LannelixUtils.rfid.newPower = getPower();
        LannelixUtils.rfid.newSession = getSession();
        LannelixUtils.rfid.newVolume = getVolume();
        LannelixUtils.rfid.connect();
        return 0;
    }

    @Override
    public void deactivate() {
        if (LannelixUtils.rfid != null) {
            LannelixUtils.rfid.setIntf(null);
            LannelixUtils.rfid.disconnect();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return "";
    }

    private int getPower() {
        if (usePowerAction) {
            return Integer.parseInt(appPanel.getActionValue(powerAction));
        } else {
            return powerStatic;
        }
    }

    private int getVolume() {
        if (useBeeperAction) {
            return Integer.parseInt(appPanel.getActionValue(beeperAction));
        } else {
            return beeperStatic;
        }
    }

    private String getSession() {
        String session = sessionStatic;
        if (useSessionAction) {
            session = appPanel.getActionValue(sessionAction);
        }
        // Any value other than S0 to S3 falls back to S1, e.g. "s2" or "" becomes S1, because
        // equals is case-sensitive.
        if (!session.equals("S0") && !session.equals("S1") && !session.equals("S2") && !session.equals("S3")) {
            session = "S1";
        }
        return session;
    }

    @Override
    public void goToError() {
        parent.activePanel.mainRunner.goToAction(onError);
        parent.activePanel.run();
    }

    @Override
    public void connected() {
        // Starts reading directly, without the StartRfidTask wait used in activate's connected
        // branch.
        if (readImmediately) {
            startReading();
        }
    }

    @Override
    public void scannerConnected() {
        LannelixUtils.rfid.newMode = mode;
        LannelixUtils.rfid.newSession = getSession();
        LannelixUtils.rfid.newPower = getPower();
        LannelixUtils.rfid.newVolume = getVolume();
        LannelixUtils.rfid.applyParameters();
        if (readImmediately) {
            new StartRfidTask().execute();
        }
        // After applying settings, the panel runner moves to the next action and runs. This
        // continues the flow after activate's mode-1 branch returned 0.
        parent.activePanel.mainRunner.goToNextAction();
        parent.activePanel.run();
    }

    /**
     * Polls appPanel.mainRunner.running every 100 ms on a background thread. onPostExecute, on the
     * UI thread, then starts reading. An interrupt returns false, but onPostExecute ignores the
     * result and starts reading anyway.
     */
    private class StartRfidTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            while (appPanel.mainRunner.running) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            startReading();
        }
    }

    private void startReading() {
        // The busy flag on the shared reader prevents a second read event while one is active.
        // This method clears it only when the start fails, and stopReading checks it before
        // stopping.
        if (!LannelixUtils.rfid.busy) {
            LannelixUtils.rfid.busy = true;
            if (LannelixUtils.writeLog) {
                LannelixUtils.addToLog("RFID start reading");
            }
            try {
                TagAccess tagAccess = new TagAccess();
                TagAccess.ReadAccessParams readAccessParams = tagAccess.new ReadAccessParams();
                // Offset 0 and count 0 on the TID bank. readTags later takes this bank's data from
                // getMemoryBankData as OneTag.tid.
                readAccessParams.setCount(0);
                readAccessParams.setOffset(0);
                readAccessParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_TID);
                LannelixUtils.rfid.connectedReader.Actions.TagAccess.readEvent(readAccessParams, null, null);  // read tag
            } catch (InvalidUsageException e) {
                LannelixUtils.rfid.busy = false;
                e.printStackTrace();
                LannelixUtils.addError("Error in RFID", e.getVendorMessage());
                parent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        goToError();
                    }
                });
            } catch (OperationFailureException e) {
                LannelixUtils.rfid.busy = false;
                e.printStackTrace();
                LannelixUtils.addError("Error in RFID", e.getVendorMessage());
                parent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        goToError();
                    }
                });
            }
        }
    }

    private void stopReading() {
        if (LannelixUtils.rfid.busy) {
            if (LannelixUtils.writeLog) {
                LannelixUtils.addToLog("RFID stop reading");
            }
            try {
                LannelixUtils.rfid.connectedReader.Actions.TagAccess.stopAccess();
            } catch (InvalidUsageException e) {
                e.printStackTrace();
            } catch (OperationFailureException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void triggerPressed() {
        // With readImmediately set, the trigger button is ignored. Otherwise a press starts
        // reading only while the panel runner is idle, and a release stops it.
        if (!readImmediately && !appPanel.mainRunner.running) {
            startReading();
        }
    }

    @Override
    public void triggerReleased() {
        if (!readImmediately) {
            stopReading();
        }
    }

    @Override
    public void readBarcode(byte[] barcodeData, int symbology) {
        // The bytes are decoded with the platform default charset. An empty result leaves the flow
        // unchanged.
        String barcode = new String(barcodeData);
        LannelixUtils.lastScan.setBarcode(barcode);
        LannelixUtils.lastScan.setBytes(barcodeData);
        if (!LannelixUtils.lastScan.getBarcode().equals("")) {
            Action act = appPanel.findAction(onRead);
            // An ActionInput target takes the value and advances only if scanCheck passes. An
            // ActionOperation target takes the value, and the runner continues from the action
            // after it. Other action types are left untouched.
            if (act instanceof ActionInput) {
                act.setValue("", LannelixUtils.lastScan.getBarcode());
                ActionInput input = (ActionInput) act;
                if (input.scanCheck()) {
                    input.goToNext();
                }
            } else if (act instanceof ActionOperation) {
                act.setValue("", LannelixUtils.lastScan.getBarcode());
                appPanel.mainRunner.goToAction(act.getName());
                appPanel.mainRunner.goToNextAction();
                appPanel.run();
            }
        }
    }

    @Override
    public void readTags(TagData[] tags) {
        ProcessTags task = new ProcessTags();
        // Single read uses a one-slot array holding the first successful tag, then stops reading.
        // The slot stays null if no tag succeeds.
        if (singleRead) {
            task.tags = new OneTag[1];
            for (int i = 0; i < tags.length; i++) {
                if (tags[i] != null) {
                    if (tags[i].getOpStatus() == null || tags[i].getOpStatus() == ACCESS_OPERATION_STATUS.ACCESS_SUCCESS) {
                        task.tags[0] = new OneTag(tags[i].getMemoryBankData(), tags[i].getTagID(), tags[i].getPeakRSSI());
                        stopReading();
                        break;
                    }
                }
            }
        } else {
            // Multi read keeps each tag at its batch position, so failed or null tags leave null
            // entries. For example, a three-tag batch with the middle tag failed gives [tag, null,
            // tag].
            task.tags = new OneTag[tags.length];
            for (int i = 0; i < tags.length; i++) {
                if (tags[i] != null) {
                    if (tags[i].getOpStatus() == null || tags[i].getOpStatus() == ACCESS_OPERATION_STATUS.ACCESS_SUCCESS) {
                        task.tags[i] = new OneTag(tags[i].getMemoryBankData(), tags[i].getTagID(), tags[i].getPeakRSSI());
                    }
                }
            }
        }
        task.execute();
    }

    /**
     * tid holds the TID memory-bank data, epc the tag ID and rssi the peak RSSI.
     */
    private class OneTag {
        String tid;
        String epc;
        short rssi;

        public OneTag(String tid, String epc, short rssi) {
            this.tid = tid;
            this.epc = epc;
            this.rssi = rssi;
        }
    }

    private class ProcessTags extends AsyncTask<Void, Void, Boolean> {
        OneTag[] tags;

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Maps the configured table to the actual table name for this panel before any row is
            // read or written.
            String tableName = LannelixUtils.getTableName(parent.activePanel.tableByName(table), appPanel);
            for (int i = 0; i < tags.length; i++) {
                try {
                    int itemNom = 0;
                    int count = 0;

                    // quotes in the tag data are doubled so they stay inside the SQL literal
                    Cursor cur = db.selectSQL("SELECT * FROM " + tableName + " WHERE A = '"
                            + String.valueOf(tags[i].tid).replace("'", "''") + "'");

                    try {
                        cur.moveToFirst();
                        if (cur.getCount() > 0) {
                            // Column 0 is the row number and column 7 the read count. With no
                            // match both stay 0, so F becomes 1 and a row is inserted. With a
                            // match whose count is 4, F becomes 5 and that row is updated.
                            itemNom = cur.getInt(0);
                            count = cur.getInt(7);
                        }
                    } finally {
                        cur.close();
                    }
                    // Date and time go into C and D as yyyy-MM-dd and HH:mm:ss in the device's
                    // default time zone.
                    Date date = Calendar.getInstance().getTime();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

                    ContentValues newValues = new ContentValues();
                    newValues.put("A", tags[i].tid);
                    newValues.put("B", tags[i].epc);
                    newValues.put("C", dateFormat.format(date));
                    newValues.put("D", timeFormat.format(date));
                    newValues.put("E", tags[i].rssi);
                    newValues.put("F", count + 1);

                    if (itemNom > 0) {
                        LannelixUtils.db.update(tableName, newValues, "ItemNom=" + Integer.toString(itemNom));
                        Log.i("rfid", "update record");
                    } else {
                        LannelixUtils.db.insert(tableName, newValues);
                        Log.i("rfid", "insert record");
                    }
                } catch (Exception e) {
                    Log.i("Error", e.getMessage());
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Log.i("rfid", "process tags");
            // Runs on the UI thread only after every tag in the batch has been written.
            processTags();
        }
    }

    @Override
    public void processTags() {
        // Single read sends the active panel to onRead on the UI thread. Multi read starts the
        // panel's RFID runner for onRead unless it is already running. Batches that arrive
        // meanwhile are stored but do not start onRead again.
        if (singleRead) {
            if (LannelixUtils.writeLog) {
                LannelixUtils.addToLog("RFID OnRead");
            }
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parent.activePanel.mainRunner.goToAction(onRead);
                    parent.activePanel.run();
                }
            });
        } else {
            if (!appPanel.rfidRunning()) {
                if (LannelixUtils.writeLog) {
                    LannelixUtils.addToLog("RFID OnRead");
                }
                Log.i("rfid", "executeRfidRunner");
                appPanel.executeRfidRunner(onRead);
            } else {
                Log.i("rfid", "skip executeRfidRunner");
                if (LannelixUtils.writeLog) {
                    LannelixUtils.addToLog("RFID skip OnRead");
                }
            }
        }
    }

    @Override
    public void inventoryStop() {
        // When an inventory stops, multi-read mode runs onRead once more unless the RFID runner is
        // busy; single read has already run it from processTags.
        if (!singleRead) {
            if (!appPanel.rfidRunning()) {
                if (LannelixUtils.writeLog) {
                    LannelixUtils.addToLog("RFID OnRead");
                }
                appPanel.executeRfidRunner(onRead);
            } else {
                if (LannelixUtils.writeLog) {
                    LannelixUtils.addToLog("RFID skip OnRead");
                }
            }
        }
    }

    @Override
    public void notify(int what) {

    }
}
