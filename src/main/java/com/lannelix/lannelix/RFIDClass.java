/*
 * Connects the app to a handheld RFID reader that has a built-in barcode scanner, and sends reader
 * events and barcodes back to MainActivity through an RFIDIntf. connect() picks a paired reader
 * and starts a background task. That task opens the reader, first opening a scanner session in
 * scanner mode, then enables its events and pushes the requested mode, power, session and beeper
 * volume. Callers set the public new* fields and call applyParameters(). readVolume, readPower and
 * readSession load the reader's values into the matching current* fields, and each apply step
 * writes only when the requested value differs from what is stored. Reader events reach
 * EventHandler and are sorted by notificationFromGenericReader, while barcodes come through the
 * scanner delegate callback. The shared busy flag marks connection or inventory work in progress,
 * and while it is set a trigger press is not passed on.
 */
package com.lannelix.lannelix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.zebra.rfid.api3.Antennas;
import com.zebra.rfid.api3.BEEPER_VOLUME;
import com.zebra.rfid.api3.DYNAMIC_POWER_OPTIMIZATION;
import com.zebra.rfid.api3.HANDHELD_TRIGGER_EVENT_TYPE;
import com.zebra.rfid.api3.INVENTORY_STATE;
import com.zebra.rfid.api3.InvalidUsageException;
import com.zebra.rfid.api3.OperationFailureException;
import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.RFIDResults;
import com.zebra.rfid.api3.ReaderDevice;
import com.zebra.rfid.api3.Readers;
import com.zebra.rfid.api3.RfidEventsListener;
import com.zebra.rfid.api3.RfidReadEvents;
import com.zebra.rfid.api3.RfidStatusEvents;
import com.zebra.rfid.api3.SESSION;
import com.zebra.rfid.api3.SL_FLAG;
import com.zebra.rfid.api3.STATUS_EVENT_TYPE;
import com.zebra.rfid.api3.SetAttribute;
import com.zebra.rfid.api3.TagData;
import com.zebra.scannercontrol.DCSSDKDefs;
import com.zebra.scannercontrol.DCSScannerInfo;
import com.zebra.scannercontrol.FirmwareUpdateEvent;
import com.zebra.scannercontrol.IDcsSdkApiDelegate;
import com.zebra.scannercontrol.SDKHandler;

import java.util.ArrayList;

/**
 * Serves as the scanner SDK's delegate, so that SDK's event callbacks land on this object. It also
 * owns the RFID reader connection and the state for both.
 */
public class RFIDClass implements IDcsSdkApiDelegate {

    /**
     * Values for newMode and currentMode. Any newMode other than MODE_RFID is written to the
     * reader as scanner mode.
     */
    public static final int MODE_RFID = 0;
    public static final int MODE_SCANNER = 1;

    /**
     * Indexed by the reader's session value, so value 2 reads back as "S2". applySession goes the
     * other way by parsing the digit after the "S".
     */
    private static final String [] SESSION_ARRAY = { "S0", "S1", "S2", "S3" };

    /**
     * Owning activity. It supplies the Context for the SDK and dialogs, the UI thread for
     * callbacks, hideWorkingDialog and activePanel.
     */
    private MainActivity parent;
    public SDKHandler sdkHandler;
    public Readers readers;
    public EventHandler eventHandler;
    /**
     * Receives every outcome: connected, errors, tags, barcodes, trigger and inventory stop. While
     * it is null these are only written to the Android log.
     */
    public RFIDIntf intf;
    /**
     * Set only after a successful connect in DeviceConnectTask. It is cleared to null on
     * disconnect() or on a disconnection event, and isConnected() depends on that.
     */
    public RFIDReader connectedReader;

    /**
     * Requested settings, written by callers and pushed by applyParameters(). newVolume uses the 0
     * to 3 scale described at currentVolume, and newSession is "S0" to "S3".
     */
    public int newMode;
    public int newPower;
    public int newVolume;
    public String newSession;

    /**
     * Last values known to be on the reader. -1 for mode or power means unknown, so any requested
     * value differs and is written.
     */
    private int currentMode = -1;
    private int currentPower = -1;
    /**
     * Volume scale: 0 quiet, 1 low, 2 medium, 3 high. Any reading that does not map falls back to
     * 2.
     */
    private int currentVolume = 2;
    private String currentSession = "S1";
    /**
     * Last level reported by a battery event. It stays 0 until the first such event arrives.
     */
    private int batteryLevel = 0;
    /**
     * Tags handed to intf since the last inventory start. At inventory stop, intf.inventoryStop()
     * is called only when this is above zero.
     */
    private int tagsRead = 0;

    /**
     * Set while connecting or while tags are arriving, and cleared when a task ends, on error, at
     * inventory stop or on disconnect. While it is true, trigger presses are not passed to intf.
     */
    public boolean busy = false;

    /**
     * Scanner-side id matched to the chosen reader by scannerIdOf. It stays -1 when no scanner
     * name matched, and is used to open and end the scanner session.
     */
    private int scannerId;
    private ReaderDevice readerDevice;
    private ProgressDialog progressDialog;
    private ScannerConnectTask scannerConnectTask;
    /**
     * True only while a scanner communication session opened by one of the connect tasks is open.
     * It tells disconnect paths whether to end that session.
     */
    public boolean scannerConnected = false;
    private DeviceConnectTask deviceConnectTask;




    /**
     * Sets up the scanner SDK before any connect. It registers this object as delegate, selects
     * normal Bluetooth mode, turns on scanner detection and subscribes to events. The reader-side
     * Readers list and the shared EventHandler are created here too.
     */
    public RFIDClass(MainActivity parent) {
        newSession = "S1";
        this.parent = parent;
        sdkHandler = new SDKHandler(this.parent);
        sdkHandler.dcssdkSetDelegate(this);
        readers = new Readers();
        eventHandler = new EventHandler();

        // Event flags are OR-ed into one mask: appearance, disappearance, session start/end and
        // barcode. Of these delegate methods, only dcssdkEventBarcode has a body.
        int notifications_mask = 0;
        sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL);

        sdkHandler.dcssdkEnableAvailableScannersDetection(true);


        notifications_mask |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value;
        notifications_mask |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE.value;
        notifications_mask |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT.value | DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION.value;
        notifications_mask |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE.value;
        sdkHandler.dcssdkSubsribeForEvents(notifications_mask);

    }

    /**
     * Must be called before the connect outcome arrives. Until it is, every report only reaches
     * the Android log.
     */
    public void setIntf(RFIDIntf intf) {
        this.intf = intf;
    }

    /**
     * Both checks are needed, because the field can hold a reader object whose link has already
     * dropped.
     */
    public boolean isConnected() {
        return (connectedReader != null) && (connectedReader.isConnected());
    }

    /**
     * Common failure path. It clears busy so the trigger works again and hands the error to intf.
     * msg itself is written to the Android log only when no intf is set.
     */
    private void goToError( String msg) {


        if (LannelixUtils.writeLog) {
            LannelixUtils.addToLog("RFID goto error");
        }

        busy = false;
        if (intf == null) {
            Log.e("RFID error", msg);
            if (LannelixUtils.writeLog) {
                LannelixUtils.addToLog("RFID no intf assigned");
            }
        } else {
            intf.goToError();
        }


    }




    // The scanner of a reader carries the reader's name; -1 when none is listed.
    private static int scannerIdOf(ArrayList<DCSScannerInfo> scanners, ReaderDevice reader) {
        // When several scanner names contain the reader's name, the last one in the list wins,
        // because the loop keeps overwriting id.
        int id = -1;
        for (DCSScannerInfo scanner : scanners)
            if (scanner.getScannerName().contains(reader.getName()))
                id = scanner.getScannerID();
        return id;
    }

    /**
     * Starts a connection and returns at once. With no paired reader it goes straight to
     * goToError. With one reader it starts DeviceConnectTask. With several it shows a picker and
     * connects only after a tap, so no result arrives if the dialog is dismissed. Errors are
     * reported only through goToError and intf, never thrown.
     */
    public void connect() {
        try {
            // Final so that the picker's click listener, which runs later, can still match the
            // chosen reader against it.
            final ArrayList<DCSScannerInfo> scanners = new ArrayList<DCSScannerInfo>();
            // get available RFID scanners (devices)
            sdkHandler.dcssdkGetAvailableScannersList(scanners);
            // The same list is passed to both calls, so scannerIdOf searches over everything the
            // SDK reports for either query.
            sdkHandler.dcssdkGetActiveScannersList(scanners);

            // get all paired devices
            final ArrayList<ReaderDevice> availableRFIDReaderList = readers.GetAvailableRFIDReaderList();

            if (availableRFIDReaderList.size() > 0) {

                if (availableRFIDReaderList.size() > 1) {
                    // we got more than one reader, open selection dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(parent);

                    builder.setTitle("Select reader");
                    String[] pairedDevicesArray = new String[availableRFIDReaderList.size()];
                    for (int i = 0; i < availableRFIDReaderList.size(); i++)
                        pairedDevicesArray[i] = availableRFIDReaderList.get(i).getName();

                    // Runs on the UI thread when the user taps a name. The names array was built
                    // in the same order as availableRFIDReaderList, so which indexes the reader
                    // directly.
                    builder.setItems(pairedDevicesArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The tapped index selects the reader, which names its scanner.
                            readerDevice = availableRFIDReaderList.get(which);
                            scannerId = scannerIdOf(scanners, readerDevice);
                            // got the reader, connect
                            busy = true;
                            // A fresh task for each attempt, since an AsyncTask can be executed
                            // only once.
                            deviceConnectTask = new DeviceConnectTask(readerDevice, "Connecting with " + readerDevice.getName());
                            deviceConnectTask.execute();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // only one reader, open connection without selection
                    readerDevice = availableRFIDReaderList.get(0);
                    scannerId = scannerIdOf(scanners, readerDevice);
                    // got the reader, connect
                    busy = true;
                    deviceConnectTask = new DeviceConnectTask(readerDevice, "Connecting with " + readerDevice.getName());
                    deviceConnectTask.execute();
                }

            } else {
                // no paired devices
                LannelixUtils.addError("RFID error", "no readers available");
                // The same fallback text is passed on every error path. What actually went wrong
                // is recorded with LannelixUtils.addError just before.
                goToError("No RFID interface assigned");
            }



        } catch (Exception e) {
            // Exceptions from listing scanners or readers end here, before any task has started,
            // so busy is still false.
            LannelixUtils.addError("RFID error",e.getMessage());
            goToError("No RFID interface assigned");
        }



    }

    /**
     * Does nothing unless a reader is present and still linked. A reader whose link has already
     * dropped keeps its reference until a disconnection event clears it.
     */
    public void disconnect() {

        if (connectedReader != null)
            if (connectedReader.isConnected()) {
                try {
                    // The inner catches absorb disconnect failures, so the reference is still
                    // cleared. But if disconnect() throws, the scanner session step after it is
                    // skipped.
                    try {
                        // We're no longer connected, set it to null
                        connectedReader.disconnect();
                        // disconnect from the scanner as well if we were using the internal scanner
                        if (scannerConnected) {
                            scannerConnected = false;
                            // scannerConnected is cleared before the session is ended, so later
                            // disconnect paths do not try to end it again.
                            sdkHandler.dcssdkTerminateCommunicationSession(scannerId);
                        }
                    } catch (InvalidUsageException e) {
                        e.printStackTrace();
                        if (LannelixUtils.writeLog) {
                            LannelixUtils.addToLog("RFID error disconnect");
                        }
                    } catch (OperationFailureException e) {
                        e.printStackTrace();
                        if (LannelixUtils.writeLog) {
                            LannelixUtils.addToLog("RFID error disconnect");
                        }
                    }

                    connectedReader = null;
                    busy = false;

                } catch (Exception e) {
                    e.printStackTrace();
                    if (LannelixUtils.writeLog) {
                        LannelixUtils.addToLog("RFID error disconnect");
                    }
                }
            }

    }

    /**
     * Needs a prior connect(), because it reuses the readerDevice chosen there. If
     * scannerConnected is already true it does nothing and gives no callback.
     */
    public void checkScannerConnected() {
        if (!scannerConnected) {
            // open the scanner connection
            busy = true;
            scannerConnectTask = new ScannerConnectTask(readerDevice, "Connecting with " + readerDevice.getName());
            scannerConnectTask.execute();
        }
    }

    /**
     * Mode goes first because applyPower and applySession run only when currentMode is MODE_RFID.
     * A switch to RFID mode in the same call therefore lets power and session follow. A failed
     * mode write leaves currentMode as it was.
     */
    public void applyParameters() {
        applyMode();
        applyPower();
        applySession();
        applyVolume();
    }

    /**
     * Compares against currentMode, which is not reset on reconnect, so an unchanged newMode is
     * not sent again.
     */
    private void applyMode() {

        if (newMode != currentMode) {
            try {
                SetAttribute attr = new SetAttribute();
                attr.setAttnum(1664);
                attr.setAtttype("B");
                if (newMode == MODE_RFID) {
                    // rapidread mode
                    attr.setAttvalue("0");
                } else {
                    // scanner mode
                    attr.setAttvalue("1");
                }

                connectedReader.Config.setAttribute(attr);

                // Updated only after setAttribute returns, so a failed write is tried again on the
                // next applyParameters.
                currentMode = newMode;
            } catch (Exception e) {
                e.printStackTrace();
                if (LannelixUtils.writeLog) {
                    LannelixUtils.addToLog("RFID error set mode");
                }
            }
        }
    }


    /**
     * Maps newVolume to a beeper level and writes it only if the reader's current level differs.
     * It compares against currentVolume, which this method never updates; readVolume fills it.
     */
    private void applyVolume() {

        // Medium is the fallback for any newVolume other than 0, 1 or 3, for example 2 or 7.
        int newLevel = BEEPER_VOLUME.MEDIUM_BEEP.ordinal;

        if (newVolume != currentVolume) {
            if (LannelixUtils.writeLog) {
                LannelixUtils.addToLog("RFID set volume to " + Integer.toString(newVolume));
            }
            try {
                // read the current volume level
                BEEPER_VOLUME level = connectedReader.Config.getBeeperVolume();
                // Only newLevel is set here, to compare with the reader. The second switch below
                // picks the value actually sent, and its default branch matches this fallback.
                switch (newVolume) {
                    case 0:
                        newLevel = BEEPER_VOLUME.QUIET_BEEP.ordinal;
                        break;
                    case 1:
                        newLevel = BEEPER_VOLUME.LOW_BEEP.ordinal;
                        break;
                    case 3:
                        newLevel = BEEPER_VOLUME.HIGH_BEEP.ordinal;
                        break;
                }

                // Example: newVolume 1 with the reader already at LOW_BEEP gives equal ordinals,
                // so nothing is written.
                if (level.ordinal != newLevel) {
                    // set new level if different from current
                    switch (newVolume) {
                        case 0:
                            connectedReader.Config.setBeeperVolume(BEEPER_VOLUME.QUIET_BEEP);
                            break;
                        case 1:
                            connectedReader.Config.setBeeperVolume(BEEPER_VOLUME.LOW_BEEP);
                            break;
                        case 3:
                            connectedReader.Config.setBeeperVolume(BEEPER_VOLUME.HIGH_BEEP);
                            break;
                        default:
                            connectedReader.Config.setBeeperVolume(BEEPER_VOLUME.MEDIUM_BEEP);
                            break;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                if (LannelixUtils.writeLog) {
                    LannelixUtils.addToLog("RFID error set volume to " + Integer.toString(newVolume));
                }
            }

        }
    }


    /**
     * Skipped outside RFID mode. In that case the requested session waits until a later call made
     * while currentMode is MODE_RFID.
     */
    private void applySession() {
        if (currentMode == MODE_RFID) {
            if (currentSession != newSession) {
                // The settings are read from antenna 1, changed and written back, so any fields
                // not set here keep the reader's values.
                try {
                    // get existing singulation control info
                    Antennas.SingulationControl singulationControl = connectedReader.Config.Antennas.getSingulationControl(1);

                    // set new
                    singulationControl.setSession(SESSION.GetSession(Integer.parseInt(newSession.substring(1))));

                    // for fixed tag population
                    singulationControl.setTagPopulation((short)30);

                    // set basic actions
                    singulationControl.Action.setInventoryState(INVENTORY_STATE.GetInventoryState(0));
                    // Example: newSession "S2" gives substring "2", then parseInt 2, then
                    // SESSION.GetSession(2). Tag population is fixed at 30, inventory state comes
                    // from GetInventoryState(0), and the SL flag is set to SL_ALL before the
                    // write.
                    singulationControl.Action.setSLFlag(SL_FLAG.SL_ALL);

                    // set new values to reader
                    connectedReader.Config.Antennas.setSingulationControl(1,singulationControl);

                    // store new session
                    currentSession = newSession;
                } catch (Exception e) {
                    // On failure currentSession keeps its old value, so the next call tries again.
                    e.printStackTrace();
                    if (LannelixUtils.writeLog) {
                        LannelixUtils.addToLog("RFID error set session");
                    }
                }
            }
        }
    }


    /**
     * Same pattern as applySession. It runs only in RFID mode and only when newPower differs from
     * currentPower, and it edits antenna 1's RF config in place.
     */
    private void applyPower() {
        if (currentMode == MODE_RFID) {
            if (currentPower != newPower) {
                if (LannelixUtils.writeLog) {
                    LannelixUtils.addToLog("RFID set power to " + Integer.toString(newPower));
                }
                // newPower is used as the reader's transmit power index with no range check here,
                // so an index the reader rejects lands in the catch and currentPower stays as it
                // was.
                try {
                    // get existing antenna RF config
                    Antennas.AntennaRfConfig rfConfig = connectedReader.Config.Antennas.getAntennaRfConfig(1);

                    // set new power
                    rfConfig.setTransmitPowerIndex(newPower);

                    // set new values to reader
                    connectedReader.Config.Antennas.setAntennaRfConfig(1, rfConfig);

                    // store new power
                    currentPower = newPower;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (LannelixUtils.writeLog) {
                        LannelixUtils.addToLog("RFID error set power to " + Integer.toString(newPower));
                    }
                }
            }
        }
    }



    /**
     * Stores and returns "S0" to "S3". It returns the empty string when not connected or when the
     * read fails, so a later applySession always sees a difference.
     */
    private String readSession() {
        if (isConnected()) {
            try {
                // get existing singulation control info
                Antennas.SingulationControl singulationControl = connectedReader.Config.Antennas.getSingulationControl(1);
                // A session value outside 0 to 3 throws ArrayIndexOutOfBoundsException. The catch
                // below turns that into "".
                currentSession = SESSION_ARRAY[singulationControl.getSession().getValue()];
            } catch (Exception e) {
                e.printStackTrace();
                currentSession = "";
            }
        } else
            currentSession = "";
        return currentSession;
    }

    /**
     * Returns the transmit power index of antenna 1, or -1 when not connected or when the read
     * fails. The value is also stored as currentPower.
     */
    public int readPower() {
        if (isConnected()) {
            try {
                // get power level
                Antennas.AntennaRfConfig rfConfig = connectedReader.Config.Antennas.getAntennaRfConfig(1);
                currentPower = rfConfig.getTransmitPowerIndex();
            } catch (Exception e) {
                e.printStackTrace();
                currentPower = -1;
            }
        } else
            currentPower = -1;

        return currentPower;
    }

    /**
     * Maps the beeper level's ordinal onto the 0 to 3 scale. Ordinals 0, 1 and 3 pass through and
     * anything else becomes 2. Not connected or a failed read also gives 2.
     */
    public int readVolume() {
        if (isConnected()) {
            try {
                // read the current volume level
                BEEPER_VOLUME level = connectedReader.Config.getBeeperVolume();

                if (level.ordinal == 0) {
                    currentVolume = 0;
                } else if (level.ordinal == 1) {
                    currentVolume = 1;
                } else if (level.ordinal == 3) {
                    currentVolume = 3;
                } else {
                    currentVolume = 2;
                }


            } catch (Exception e) {
                e.printStackTrace();
                currentVolume = 2;
            }
        } else
            currentVolume = 2;

        return currentVolume;
    }




    /**
     * Returns the cached event value and does not query the reader.
     */
    public int readBattery() {
        return batteryLevel;
    }


    /**
     * May arrive off the UI thread, so it reposts to the UI thread before calling intf.
     * barcodeData and barcodeType are passed through unchanged, and the scanner id is ignored.
     */
    @Override
    public void dcssdkEventBarcode(final byte[] barcodeData, final int barcodeType, final int fromScannerID) {
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (intf == null) {
                    Log.e("RFID error", "No RFID interface assigned");
                } else {
                    if (LannelixUtils.writeLog) {
                        LannelixUtils.addToLog("RFID barcode scanned");
                    }
                    intf.readBarcode(barcodeData,barcodeType);
                }
            }
        });

    }



    /**
     * These SDK delegate events are subscribed to or required by the interface, but they have no
     * effect here.
     */
    @Override
    public void dcssdkEventImage(byte[] imageData, int fromScannerID) {

    }

    @Override
    public void dcssdkEventVideo(byte[] videoFrame, int fromScannerID) {

    }

    @Override
    public void dcssdkEventBinaryData(byte[] binaryData, int fromScannerID) {

    }

    @Override
    public void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent firmwareUpdateEvent) {

    }

    @Override
    public void dcssdkEventAuxScannerAppeared(DCSScannerInfo newTopology, DCSScannerInfo auxScanner) {

    }

    @Override
    public void dcssdkEventScannerAppeared(DCSScannerInfo scanner) {

    }

    @Override
    public void dcssdkEventScannerDisappeared(int scannerID) {

    }

    @Override
    public void dcssdkEventCommunicationSessionEstablished(DCSScannerInfo scanner) {

    }

    @Override
    public void dcssdkEventCommunicationSessionTerminated(int scannerID) {

    }





    /**
     * Opens the reader off the UI thread and prepares it, then reports on the UI thread. It shares
     * progressDialog with ScannerConnectTask through the outer field.
     */
    private class DeviceConnectTask extends AsyncTask<Void, String, Boolean> {

        private final ReaderDevice connectingDevice;

        private String progressMsg;
        /**
         * Holds only an OperationFailureException from connect(), whose result code selects the
         * error text. Other exceptions are just logged, and the isConnected check decides the
         * outcome.
         */
        private OperationFailureException ex;

        DeviceConnectTask(ReaderDevice readerDevice, String progressMsg) {
            this.connectingDevice = readerDevice;
            this.progressMsg = progressMsg;
        }

        /**
         * Runs on the UI thread before doInBackground. The dialog cannot be cancelled, so it stays
         * up until onPostExecute closes it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            parent.hideWorkingDialog();

            progressDialog = new ProgressDialog(parent);
            progressDialog.setTitle(null);
            progressDialog.setMessage("Connecting to the RFID reader");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Returns true only if the reader ends up connected. Failures while enabling events or
         * applying settings are logged but do not change that result.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Clears the cached reader values. The read* calls below reload them from this
                // reader before applyParameters compares against them.
                currentPower = -1;
                currentVolume = 2;
                currentSession = "";

                // In scanner mode the scanner session is opened before the reader. An SDK result
                // other than success or failure neither sets scannerConnected nor stops the
                // connect.
                if (newMode == MODE_SCANNER) {
                    // open scanner connection first
                    DCSSDKDefs.DCSSDK_RESULT result = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
                    if (sdkHandler != null) {
                        result = sdkHandler.dcssdkEstablishCommunicationSession(scannerId);
                    }

                    if (result == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
                        scannerConnected = true;
                    } else if (result == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE) {
                        // Returns without touching the reader, and leaves ex null, so
                        // onPostExecute shows the generic connection failure.
                        return false;
                    }
                }
                connectingDevice.getRFIDReader().connect();
            } catch (OperationFailureException e) {
                e.printStackTrace();
                ex = e;
                if (LannelixUtils.writeLog) {
                    LannelixUtils.addToLog("RFID error connect");
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (LannelixUtils.writeLog) {
                    LannelixUtils.addToLog("RFID error connect");
                }
            }

            // Checked even after an exception, because connect() may have thrown yet left a link.
            // The result depends only on this state.
            if (connectingDevice.getRFIDReader().isConnected()) {
                connectedReader = connectingDevice.getRFIDReader();
                try {
                    // The listener must be attached and the event types enabled here. Without them
                    // no tag, trigger, battery or disconnect events reach
                    // notificationFromGenericReader.
                    connectedReader.Events.addEventsListener(eventHandler);
                    connectedReader.Events.setBatchModeEvent(true);
                    connectedReader.Events.setReaderDisconnectEvent(true);
                    connectedReader.Events.setInventoryStartEvent(true);
                    connectedReader.Events.setInventoryStopEvent(true);
                    connectedReader.Events.setTagReadEvent(true);
                    connectedReader.Events.setHandheldEvent(true);
                    connectedReader.Events.setBatteryEvent(true);
                    connectedReader.Events.setPowerEvent(true);
                    connectedReader.Events.setOperationEndSummaryEvent(true);
                    // Reads come before applyParameters so each apply step compares the request
                    // with what this reader reports. For mode, the stored currentMode is used
                    // instead.
                    connectedReader.Config.getDeviceStatus(true, false, false);
                    // get current  volume
                    readVolume();
                    // get current power
                    readPower();
                    // get current session
                    readSession();
                    // apply new parameter values
                    applyParameters();

                    // When the reported state value is 1, it is set to DISABLE. Any other value is
                    // left unchanged.
                    if (connectedReader.Config.getDPOState().getValue() == 1) {
                        connectedReader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.DISABLE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (LannelixUtils.writeLog) {
                        LannelixUtils.addToLog("RFID error connect");
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Runs on the UI thread. It closes the dialog and clears busy before reporting, so a
         * handler called from here sees the task as finished.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // cancel progress progressDialog
            progressDialog.cancel();
            busy = false;

            // ex is checked before result, so a stored connect failure is reported by its result
            // code rather than by the generic message.
            if (ex!=null) {
                if (ex.getResults() == RFIDResults.RFID_CONNECTION_PASSWORD_ERROR) {
                    LannelixUtils.addError("RFID error", "connection password error");
                    goToError("No RFID interface assigned");
                } else if (ex.getResults() == RFIDResults.RFID_BATCHMODE_IN_PROGRESS) {
                    LannelixUtils.addError("RFID error", "batch mode in progress error");
                    goToError("No RFID interface assigned");
                } else if (ex.getResults() == RFIDResults.RFID_READER_REGION_NOT_CONFIGURED) {
                    LannelixUtils.addError("RFID error", "region not configured error");
                    goToError("No RFID interface assigned");

                } else {
                    LannelixUtils.addError("RFID error", "connection failed: " + ex.getLocalizedMessage());
                    goToError("No RFID interface assigned");
                }
            } else {
                if (result) {
                    // On success the active panel's runner advances one action and the panel runs
                    // again, all before intf hears connected().
                    parent.activePanel.mainRunner.goToNextAction();
                    parent.activePanel.run();
                    if (intf == null) {
                        Log.e("RFID error", "No RFID interface assigned");
                    } else {
                        intf.connected();
                    }
                } else {
                    LannelixUtils.addError("RFID error", "connection failed");
                    goToError("No RFID interface assigned");
                }
            }
            // Cleared on every path, so the field refers to a task only while it is running.
            deviceConnectTask = null;
        }

        @Override
        protected void onCancelled() {
            deviceConnectTask = null;
            busy = false;
            super.onCancelled();
        }
    }







    /**
     * Opens only the scanner session for the already chosen readerDevice. It is used by
     * checkScannerConnected, and the reader link is left as it is.
     */
    private class ScannerConnectTask extends AsyncTask<Void, String, Boolean> {

        private final ReaderDevice connectingDevice;

        private String progressMsg;
        /**
         * Any exception is stored here. That makes onPostExecute report a failure even if the
         * flags were changed first.
         */
        private Exception ex;

        ScannerConnectTask(ReaderDevice readerDevice, String progressMsg) {
            this.connectingDevice = readerDevice;
            this.progressMsg = progressMsg;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            parent.hideWorkingDialog();

            progressDialog = new ProgressDialog(parent);
            progressDialog.setTitle(null);
            progressDialog.setMessage("Connecting to the RFID scanner");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * An SDK result other than success or failure still returns true, but scannerConnected
         * stays false. The next checkScannerConnected will then try again.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // open scanner connection first
                DCSSDKDefs.DCSSDK_RESULT result = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
                if (sdkHandler != null) {
                    result = sdkHandler.dcssdkEstablishCommunicationSession(scannerId);
                }

                if (result == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
                    scannerConnected = true;
                } else if (result == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE) {
                    return false;
                }

                return true;
            } catch (Exception e) {
                ex = e;
                if (LannelixUtils.writeLog) {
                    LannelixUtils.addToLog("RFID error connect");
                }
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            progressDialog.cancel();
            busy = false;

            // An exception and a false result both give the same error report, so they look the
            // same to intf.
            if (ex!=null) {
                LannelixUtils.addError("RFID error", "connection failed");
                goToError("No RFID interface assigned");
            } else {
                if (result) {
                    if (intf == null) {
                        Log.e("RFID error", "No RFID interface assigned");
                    } else {
                        // scannerConnected() comes before connected(), so intf knows about the
                        // scanner session before the general connected callback.
                        intf.scannerConnected();
                        intf.connected();
                    }
                } else {
                    LannelixUtils.addError("RFID error", "connection failed");
                    goToError("No RFID interface assigned");
                }
            }
            scannerConnectTask = null;
        }

        @Override
        protected void onCancelled() {
            scannerConnectTask = null;
            busy = false;
            super.onCancelled();
        }
    }



    /**
     * Attached to the reader in DeviceConnectTask. Read events fetch tags directly, and status
     * events all go to notificationFromGenericReader.
     */
    class EventHandler implements RfidEventsListener {
        // Read Event Notification
        @Override
        public void eventReadNotify(RfidReadEvents e) {
            // Fetches at most 100 buffered tags. It uses connectedReader, which is set before this
            // listener is attached.
            TagData[] tags = connectedReader.Actions.getReadTags(100);
            if (tags != null) {
                Log.i("rfid","read tags "+Integer.toString(tags.length));
                // Tags arriving keeps busy set until the inventory stop event clears it.
                if (tags.length > 0)
                    busy = true;
                if (LannelixUtils.writeLog) {
                    LannelixUtils.addToLog("RFID read tags "+Integer.toString(tags.length));
                }
                if (intf == null) {
                    Log.e("RFID error", "No RFID interface assigned");
                } else {
                    // Counted only when intf is set, so tags read without an interface do not lead
                    // to an inventoryStop call.
                    tagsRead += tags.length;
                    intf.readTags(tags);
                }
            }
        }

        // Status Event Notification
        @Override
        public void eventStatusNotify(RfidStatusEvents rfidStatusEvents) {
            System.out.println("Status Notification: " + rfidStatusEvents.StatusEventData.getStatusEventType());
            notificationFromGenericReader(rfidStatusEvents);
        }
    }



    /**
     * Handles reader status events by type. Disconnection, inventory start and stop, trigger and
     * battery events change state or call intf, and the other types are only logged.
     */
    private void notificationFromGenericReader(RfidStatusEvents rfidStatusEvents) {

        if (rfidStatusEvents.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.DISCONNECTION_EVENT) {
            // reader disconnected
            if (LannelixUtils.writeLog) {
                LannelixUtils.addToLog("RFID disconnect");
            }
            // With connectedReader already null, for example after disconnect(), a disconnection
            // event is only logged and no error is raised.
            if (connectedReader != null) {
                try {
                    // We're no longer connected, set it to null
                    connectedReader.disconnect();
                } catch (InvalidUsageException e) {
                    e.printStackTrace();
                    if (LannelixUtils.writeLog) {
                        LannelixUtils.addToLog("RFID error disconnected");
                    }
                } catch (OperationFailureException e) {
                    e.printStackTrace();
                    if (LannelixUtils.writeLog) {
                        LannelixUtils.addToLog("RFID error disconnected");
                    }
                }
                // Cleared even if disconnect() threw, since the link is already gone. The scanner
                // session is then ended too, if one was open.
                connectedReader = null;
                busy = false;
                if (scannerConnected) {
                    scannerConnected = false;
                    sdkHandler.dcssdkTerminateCommunicationSession(scannerId);
                }


                LannelixUtils.addError("RFID error","disconnected");
                // goToError is posted to the UI thread, where intf.goToError runs.
                parent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        goToError("No RFID interface assigned");
                    }
                });
            }

        } else if (rfidStatusEvents.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.INVENTORY_START_EVENT) {
            // start of inventory
            busy = true;
            // Each inventory starts a fresh count, which the stop event uses to decide whether to
            // call intf.inventoryStop().
            tagsRead = 0;

            if (LannelixUtils.writeLog) {
                LannelixUtils.addToLog("RFID inventory begin");
            }

        } else if (rfidStatusEvents.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.INVENTORY_STOP_EVENT) {
            // stop of inventory

            busy = false;
            if (LannelixUtils.writeLog) {
                LannelixUtils.addToLog("RFID inventory stop");
            }
            // An inventory that handed no tags to intf ends silently, apart from clearing busy.
            if (tagsRead > 0) {
                if (intf == null) {
                    Log.e("RFID error", "No RFID interface assigned");
                } else {
                    intf.inventoryStop();
                }
            }

        } else if (rfidStatusEvents.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.OPERATION_END_SUMMARY_EVENT) {
            // summary (number of tags found)
            if (LannelixUtils.writeLog) {
                LannelixUtils.addToLog("RFID summary");
            }
        } else if (rfidStatusEvents.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT) {
            // pressing/relasing the trigger
            if (rfidStatusEvents.StatusEventData.HandheldTriggerEventData.getHandheldEvent() == HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED) {
                if (LannelixUtils.writeLog) {
                    LannelixUtils.addToLog("RFID trigger pressed");
                }
                // A press while busy is dropped, but the matching release below is still passed to
                // intf.
                if (!busy) {
                    // start rapidreading if not busy
                    if (intf != null) {
                        intf.triggerPressed();
                    }
                }

            } else {
                if (LannelixUtils.writeLog) {
                    LannelixUtils.addToLog("RFID trigger released");
                }
                if (intf != null) {
                    intf.triggerReleased();
                }
            }
        } else if (rfidStatusEvents.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.BATTERY_EVENT) {
            // battery event
            if (LannelixUtils.writeLog) {
                LannelixUtils.addToLog("RFID battery");
            }
            // Stored only for readBattery. No callback is made.
            batteryLevel = rfidStatusEvents.StatusEventData.BatteryData.getLevel();
        } else if (rfidStatusEvents.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.BATCH_MODE_EVENT) {
            // batch mode event
            if (LannelixUtils.writeLog) {
                LannelixUtils.addToLog("RFID batch mode");
            }
        } else {
            // other unchecked events
            if (LannelixUtils.writeLog) {
                // Every other event type is only logged, and only when logging is on.
                LannelixUtils.addToLog("RFID "+rfidStatusEvents.StatusEventData.getStatusEventType().toString());
            }
        }

    }

}
