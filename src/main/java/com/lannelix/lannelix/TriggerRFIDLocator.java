/*
 * Trigger that uses the shared Zebra RFID reader to locate one tag and report its relative
 * distance. activate stages mode 0, power and beeper volume on LannelixUtils.rfid. It applies them
 * if the reader is connected, or starts a connection if not. The reader then calls back through
 * RFIDIntf. Pressing the hardware trigger starts TagLocationing for the EPC read from the epc
 * action, and releasing it stops it. Each location report is written into the sendResultTo action
 * on the UI thread. A locate that fails to start records an error and sends the active panel to
 * onError.
 */
package com.lannelix.lannelix;

import com.zebra.rfid.api3.ACCESS_OPERATION_STATUS;
import com.zebra.rfid.api3.InvalidUsageException;
import com.zebra.rfid.api3.OperationFailureException;
import com.zebra.rfid.api3.TagData;

import java.util.List;

public class TriggerRFIDLocator implements Trigger, RFIDIntf {
    private MainActivity parent;
    public String name;
    private String sendResultTo;
    private String epc;
    private String locateTag;
    private String onError;
    private int powerStatic;
    private boolean usePowerAction;
    private String powerAction;
    private boolean useBeeperAction;
    private String beeperAction;
    private int beeperStatic;
    /**
     * Public and set from outside; getPower, getVolume, startReading and readTags read action
     * values through it, so it must be set before those run.
     */
    public AppPanel appPanel;

    public TriggerRFIDLocator(MainActivity parent) {
        this.parent = parent;
    }

    public void init(List<String> lines) {

        epc = LannelixUtils.asString("$0208", lines);
        sendResultTo = LannelixUtils.asString("$0209", lines);
        onError = LannelixUtils.asString("$0196", lines);

        // Power and beeper each have a static value, with 270 and 2 passed as defaults. They also
        // have an optional action whose current value replaces the static one; see getPower and
        // getVolume.
        powerStatic = LannelixUtils.asInteger("$0201", lines, 270);
        usePowerAction = LannelixUtils.asBoolean("$0202", lines);
        powerAction = LannelixUtils.asString("$0203", lines);
        beeperStatic = LannelixUtils.asInteger("$0223", lines, 2);
        useBeeperAction = LannelixUtils.asBoolean("$0224", lines);
        beeperAction = LannelixUtils.asString("$0225", lines);

    }

    @Override
    public int activate(ActionSynce action, boolean background) {

        // The RFID reader object is shared through LannelixUtils and created only on first use.
        // setIntf routes its callbacks to this trigger.
        if (LannelixUtils.rfid == null) {
            LannelixUtils.rfid = new RFIDClass(parent);
        }
        LannelixUtils.rfid.setIntf(this);
        // When already connected, the staged settings are applied at once and 1 is returned.
        if (LannelixUtils.rfid.isConnected()) {
            LannelixUtils.rfid.newMode = 0;
            LannelixUtils.rfid.newPower = getPower();
            LannelixUtils.rfid.newVolume = getVolume();
            LannelixUtils.rfid.applyParameters();
            return 1;
        }

        // Not connected: the same settings are staged on the shared object before connect() is
        // called, and this branch returns 0 instead of 1.
        LannelixUtils.rfid.newMode = 0;
        LannelixUtils.rfid.newPower = getPower();
        LannelixUtils.rfid.newVolume = getVolume();
        LannelixUtils.rfid.connect();
        return 0;
    }

    @Override
    public void deactivate() {
        if (LannelixUtils.rfid != null) {
            // Clearing the interface before disconnecting detaches this trigger from further
            // reader callbacks.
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
            // The action value must be a whole number, e.g. "270" gives 270; a non-numeric or
            // empty value makes Integer.parseInt throw NumberFormatException.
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

    @Override
    public void goToError() {
        parent.activePanel.mainRunner.goToAction(onError);
        parent.activePanel.run();
    }

    private void startReading() {
        // The busy flag on the shared reader keeps a second press from starting another locate.
        // This method clears it only when the start fails.
        if (!LannelixUtils.rfid.busy) {
            LannelixUtils.rfid.busy = true;
            locateTag = appPanel.getActionValue(epc);
            try {
                LannelixUtils.rfid.connectedReader.Actions.TagLocationing.Perform(locateTag, null, null);
            } catch (InvalidUsageException e) {
                LannelixUtils.rfid.busy = false;
                e.printStackTrace();
                LannelixUtils.addError("Error in RFID", e.getVendorMessage());
                // goToError drives the panel runner, so it is posted to the UI thread.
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

    @Override
    public void triggerPressed() {
        startReading();
    }

    @Override
    public void triggerReleased() {
        try {
            // Stop is sent on every release, whether or not a locate was started; its exceptions
            // are only printed.
            LannelixUtils.rfid.connectedReader.Actions.TagLocationing.Stop();
        } catch (InvalidUsageException e) {
            e.printStackTrace();
        } catch (OperationFailureException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void readTags(TagData[] tags) {
        // Only the first tag in the batch is used. Its access status must be absent or success,
        // and it must carry location info.
        if (tags.length > 0 && tags[0] != null) {
            if  (tags[0].getOpStatus() == null || tags[0].getOpStatus() == ACCESS_OPERATION_STATUS.ACCESS_SUCCESS) {
                if (tags[0].isContainsLocationInfo()) {
                    parent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The distance is converted to text, e.g. 57 becomes "57", before it
                            // is stored in the result action.
                            Action resultAction = appPanel.findAction(sendResultTo);
                            resultAction.setValue("", Integer.toString(tags[0].LocationInfo.getRelativeDistance()));
                        }
                    });
                }
            }
        }
    }

    /**
     * The remaining RFIDIntf callbacks do nothing in the locator.
     */
    @Override
    public void readBarcode(byte[] bb, int symbology) {

    }

    @Override
    public void inventoryStop() {

    }

    @Override
    public void processTags() {

    }

    @Override
    public void scannerConnected() {

    }

    @Override
    public void connected() {

    }

    @Override
    public void notify(int what) {

    }
}
