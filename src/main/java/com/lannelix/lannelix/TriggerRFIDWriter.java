/*
 * Writes a new EPC into a tag's EPC memory bank through the reader object shared in
 * LannelixUtils.rfid, then sends the active panel to the onWrite or onError action. activate
 * creates the shared reader if needed, registers this object to receive its callbacks and stages
 * mode, power and volume. If the reader is not connected yet, it connects, and connected() starts
 * the write when writeImmediately is set. Otherwise a write starts from StartRfidTask once the
 * main runner is idle, or from triggerPressed on the UI thread. startWriting shows a dialog that
 * cannot be cancelled, marks the reader busy and hands the parameters to WriteTask, whose
 * onPostExecute releases both before branching.
 */
package com.lannelix.lannelix;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.zebra.rfid.api3.InvalidUsageException;
import com.zebra.rfid.api3.MEMORY_BANK;
import com.zebra.rfid.api3.OperationFailureException;
import com.zebra.rfid.api3.TagAccess;
import com.zebra.rfid.api3.TagData;

import java.util.List;

/**
 * Trigger that writes a new EPC to a tag through the shared reader in LannelixUtils.rfid. It writes
 * either as soon as the reader is ready or when the trigger is pressed.
 */
public class TriggerRFIDWriter implements Trigger, RFIDIntf {
    final private MainActivity parent;
    public String name;

    public AppPanel appPanel;

    private boolean writeImmediately;
    private String tagId;
    private String newEpc;
    private String onWrite;
    private String onError;

    private int powerStatic;
    private boolean usePowerAction;
    private String powerAction;

    private int beeperStatic;
    private String beeperAction;
    private boolean useBeeperAction;

    private ProgressDialog progressDialog;

    public TriggerRFIDWriter(MainActivity parent) {
        this.parent = parent;
    }

    /**
     * Each setting is looked up by its key in the property list; 270 and 2 are passed to asInteger
     * for the static power and beeper settings.
     */
    public void init(List<String> properties) {
        writeImmediately = LannelixUtils.asBoolean("$0205", properties);
        tagId = LannelixUtils.asString("$0198", properties);
        newEpc = LannelixUtils.asString("$0199", properties);
        onWrite = LannelixUtils.asString("$0197", properties);
        onError = LannelixUtils.asString("$0196", properties);
        powerStatic = LannelixUtils.asInteger("$0201", properties, 270);
        usePowerAction = LannelixUtils.asBoolean("$0202", properties);
        powerAction = LannelixUtils.asString("$0203", properties);
        beeperStatic = LannelixUtils.asInteger("$0223", properties,2);
        useBeeperAction = LannelixUtils.asBoolean("$0224", properties);
        beeperAction = LannelixUtils.asString("$0225", properties);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * With usePowerAction set, the power is the named action's current value parsed as an int, so
     * a non-numeric value makes Integer.parseInt throw out of activate.
     */
    private int getPower() {
        if (usePowerAction)
            return Integer.parseInt(appPanel.getActionValue(powerAction));
        else
            return powerStatic;
    }
    private int getVolume() {
        if (useBeeperAction)
            return Integer.parseInt(appPanel.getActionValue(beeperAction));
        else
            return beeperStatic;
    }

    /**
     * Also called by WriteTask when every write attempt failed.
     */
    @Override
    public void goToError() {
        parent.activePanel.mainRunner.goToAction(onError);
        parent.activePanel.run();
    }

    @Override
    public int activate(ActionSynce action, boolean background) {
        // The reader is created once and then reused by later activations, since deactivate only
        // disconnects it and leaves it in LannelixUtils.rfid.
        if (LannelixUtils.rfid == null)
            LannelixUtils.rfid = new RFIDClass(parent);
        // Registering this object routes the reader's callbacks, such as connected(), to this
        // trigger.
        LannelixUtils.rfid.setIntf(this);
        if (LannelixUtils.rfid.isConnected()) {
            LannelixUtils.rfid.newMode = 0;
            LannelixUtils.rfid.newPower = getPower();
            LannelixUtils.rfid.newVolume = getVolume();
            LannelixUtils.rfid.applyParameters();
            // StartRfidTask polls mainRunner.running, so an immediate write does not begin while
            // the runner is still running.
            if (writeImmediately)
                new StartRfidTask().execute();
            return 1;
        } else {
            // The values are only staged here; writing starts later from connected() if
            // writeImmediately is set.
            LannelixUtils.rfid.newMode = 0;
            LannelixUtils.rfid.newPower = getPower();
            LannelixUtils.rfid.newVolume = getVolume();
            LannelixUtils.rfid.connect();
            return 0;
        }
    }

    @Override
    public void deactivate() {
        if (LannelixUtils.rfid != null) {
            LannelixUtils.rfid.setIntf(null);
            LannelixUtils.rfid.disconnect();
        }
    }

    @Override
    public void triggerPressed() {
        // In immediate mode presses are ignored, and a press while the runner is running is
        // dropped rather than queued.
        if (!writeImmediately) {
            if (!appPanel.mainRunner.running) {
                if (LannelixUtils.writeLog)
                    LannelixUtils.addToLog("RFID start writing");
                // startWriting creates and shows a ProgressDialog, so it is posted to the UI
                // thread.
                parent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startWriting();
                    }
                });
            }
        }
    }

    @Override
    public void notify(int status) {

    }

    @Override
    public void inventoryStop() {

    }

    @Override
    public void processTags() {

    }

    @Override
    public void readTags(TagData[] tagData) {

    }

    @Override
    public void scannerConnected() {
    }

    @Override
    public void connected() {
        if (writeImmediately)
            startWriting();
    }

    @Override
    public void readBarcode(byte[] data, int type) {

    }

    @Override
    public void triggerReleased() {

    }

    @Override
    public String getValue() {
        return "";
    }

    // Waits until the main runner is idle, then starts writing
    private class StartRfidTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Checks every 100 ms; an interrupt returns false, but onPostExecute ignores the
            // result and still calls startWriting.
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
            startWriting();
        }
    }


    private void startWriting() {
        // Without received capabilities nothing happens: no dialog, no error action, and busy
        // stays unchanged.
        if (LannelixUtils.rfid.connectedReader.isCapabilitiesReceived()) {
            // busy stays true until WriteTask.onPostExecute clears it.
            LannelixUtils.rfid.busy = true;

            progressDialog = new ProgressDialog(parent);
            progressDialog.setTitle(null);
            progressDialog.setMessage("Write");
            progressDialog.setCancelable(false);
            progressDialog.show();

            TagAccess tagAccess = new TagAccess();
            WriteTask task = new WriteTask();
            // tagId and newEpc name actions, which are resolved against the active panel at write
            // time.
            task.tagId = parent.activePanel.getActionValue(tagId);
            task.writeAccessParams = tagAccess.new WriteAccessParams();
            try {
                // The access password is zero; a parse failure is only printed and the write still
                // goes ahead.
                task.writeAccessParams.setAccessPassword(Long.decode("0X00"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // In Gen2 EPC memory, word 0 holds the CRC and word 1 the PC, so offset 2 is the first
            // EPC word; 6 sixteen-bit words cover a 96-bit EPC.
            task.writeAccessParams.setWriteDataLength(6);
            task.writeAccessParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_EPC);
            task.writeAccessParams.setOffset(2);
            task.writeAccessParams.setWriteData(parent.activePanel.getActionValue(newEpc));
            task.execute();
        }
    }

    // Writes the new EPC to the tag, trying up to five times
    private class WriteTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Holds the vendor message of the latest failed attempt, and is shown only if all attempts
         * fail.
         */
        private String error = "";
        private Boolean bResult = false;
        public String tagId;
        public TagAccess.WriteAccessParams writeAccessParams;

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Failed attempts are retried at once with no delay, and the first success ends the
            // loop. Only the two caught exception types are retried; any other exception leaves
            // doInBackground.
            for (int i = 0; i < 5; i++) {
                try {
                    LannelixUtils.rfid.connectedReader.Actions.TagAccess.writeWait(tagId, writeAccessParams, null, null);
                    bResult = true;
                    break;
                } catch (InvalidUsageException e) {
                    error = e.getVendorMessage();
                    e.printStackTrace();
                } catch (OperationFailureException e) {
                    error = e.getVendorMessage();
                    e.printStackTrace();
                }
            }
            return bResult;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (LannelixUtils.writeLog)
                LannelixUtils.addToLog("RFID end writing");
            // Closing the dialog and clearing busy before the branch releases the reader on both
            // outcomes.
            progressDialog.dismiss();
            LannelixUtils.rfid.busy = false;
            if (!success) {
                LannelixUtils.addError("Error in RFID", error);
                goToError();
            } else {
                parent.activePanel.mainRunner.goToAction(onWrite);
                parent.activePanel.run();
            }
        }
    }

}
