/*
 * Loads a label template file, swaps runtime values in for its placeholder tags, and sends the
 * text to a printer over Bluetooth, TCP/IP or USB. init reads the settings, then execute chooses
 * the file and the destination, fills printData and starts one of three AsyncTasks. Each task
 * reads printData and pause through the static currentPrintAction in the background. Its
 * onPostExecute then hides the working dialog and either moves the panel's runner past this action
 * or handles the error through stopOnError and goToError. When no Bluetooth or USB device has been
 * chosen yet, execute opens a selection activity and returns FLOW_STOP instead of printing.
 */
package com.lannelix.lannelix;

import static com.lannelix.lannelix.LannelixUtils.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class ActionPrint implements Action {
    /**
     * screen, name and appPanel are public and never assigned in this class, so they must be set
     * before execute; appPanel is dereferenced on every path.
     */
    public ActionScreen screen;
    public String name;
    private MainActivity parent;

    /**
     * Only 2 makes init read the IP fields. Any value outside 0 to 3 still reads the template, but
     * execute then returns FLOW_CONTINUE without sending it.
     */
    private int printDestination;            // 0 = from print definition, 1 = bluetooth, 2 = IP, 3 = USB

    /**
     * Used both as the key for appPanel.findPrint and as the default file name inside the Labels
     * folder.
     */
    private String printFile;
    /**
     * ignoreError only suppresses the reportError dialog, while addError still records the
     * failure. stopOnError chooses between stopping the panel and jumping to the goToError action.
     */
    private boolean stopOnError, ignoreError;
    private String goToError, ipValue, ipActionValue;
    private boolean ipUseAction;
    private List<PrintTag> tags;
    /**
     * Milliseconds each background task sleeps after sending. execute overwrites it from the print
     * definition, so 1000 only holds before the first run.
     */
    public int pause = 1000;
    private boolean useActionValuePrintFile;
    private String actionValuePrintFile;
    public AppPanel appPanel;
    /**
     * The template after tag substitution. The tasks read it through currentPrintAction, not
     * through this field directly.
     */
    public String printData;
    /**
     * Service record UUID for the RFCOMM socket when the Bluetooth connect type is 0, 2 or
     * unrecognised.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * The USB fields are public and filled in outside this class. usbPrintTask returns an error
     * string if the interface or connection is still null, and a null selectedUsbDevice makes
     * execute open the USB picker.
     */
    public UsbInterface usbInterface;
    public UsbEndpoint usbEndPoint;
    public UsbDeviceConnection usbConnection;
    public UsbDevice selectedUsbDevice = null;


    public ActionPrint(MainActivity parent) {
        this.tags = new ArrayList<PrintTag>();
        this.parent = parent;
    }

    @Override
    public String validate() {
        return "";
    }

    /**
     * Each setting is looked up by its key in the definition list; the tag list is appended to, so
     * each call adds more tags.
     */
    public void init(List<String> actionDefinition) {
        this.printDestination = asInteger("$0353", actionDefinition);
        this.useActionValuePrintFile = asBoolean("$0351", actionDefinition);
        this.actionValuePrintFile = asString("$0352", actionDefinition);
        this.printFile = asString("$0001", actionDefinition);
        this.ignoreError = asBoolean("$0217", actionDefinition);
        this.stopOnError = asBoolean("$0253", actionDefinition, true);
        this.goToError = asString("$0241", actionDefinition);
        // For other destinations the IP fields stay null, which is harmless because only case 2 of
        // execute reads them.
        if (this.printDestination == 2) {
            this.ipValue = asString("$0355", actionDefinition);
            this.ipUseAction = asBoolean("$0356", actionDefinition);
            this.ipActionValue = asString("$0357", actionDefinition);
        }
        // tags
        List<String> tagFields = getList(asString("$0004", actionDefinition), ";");
        // Tags are semicolon-separated groups of four fields: enabled flag, placeholder, action
        // value name, and a fourth field that is not read. For example, nine fields give count 2,
        // and the ninth is ignored.
        int count = tagFields.size() / 4;
        for (int x = 0; x < count; x++) {
            PrintTag currentTag = new PrintTag();
            // Only the exact text "1" enables a tag; anything else leaves it disabled.
            currentTag.enabled = tagFields.get(x * 4 + 0).equals("1");
            currentTag.tag = tagFields.get(x * 4 + 1);
            currentTag.value = tagFields.get(x * 4 + 2);
            this.tags.add(currentTag);
        }
    }

    @Override
    public ActionScreen getScreen() {
        return this.screen;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public int execute(Runner runner) {
        // Must happen first, because the background tasks read printData and pause from this
        // static reference, not from the instance that started them.
        currentPrintAction = this;
        try {
            // If no print definition matches, the dereference below throws and the catch block
            // handles it like any other failure.
            Print currentPrint = this.appPanel.findPrint(this.printFile);
            this.pause = currentPrint.pause;
            String directoryName = getFolder("Labels");
            File file = new File(directoryName, this.printFile);
            if (this.printDestination == 0) {
                // file name taken from an action value is read from the downloads folder
                if (!currentPrint.nameFromAction.equals("")) {
                    directoryName = getFolder("Downloads");
                    file = new File(directoryName, this.appPanel.getActionValue(currentPrint.nameFromAction));
                }
            } else {
                // using action value: check labels folder first, then the downloads folder
                if (this.useActionValuePrintFile) {
                    directoryName = getFolder("Labels");
                    file = new File(directoryName, this.appPanel.getActionValue(this.actionValuePrintFile));
                    if (!file.exists()) {
                        directoryName = getFolder("Downloads");
                        file = new File(directoryName, this.appPanel.getActionValue(this.actionValuePrintFile));
                    }
                }
            }
            // Throwing here routes a missing file through the same catch logic as any other error.
            if (file.exists() == false) {
                throw new RuntimeException(file.getAbsolutePath() + " does not exist.");
            }
            // The whole template is read into memory at once; the long length is narrowed to int
            // for the buffer size.
            int size = (int) file.length();
            byte[] bytes = new byte[size];
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
            // Decoding as US-ASCII means any byte outside that range becomes the decoder's
            // replacement character.
            this.printData = new String(bytes, "US-ASCII");
            // Tags are applied in list order, and each replaces every occurrence, so later tags
            // also see text inserted by earlier ones. Example: tag "<QTY>" with runtime value "5"
            // turns "^FD<QTY>^FS" into "^FD5^FS".
            for (int y = 0; y < this.tags.size(); y++) {
                if (this.tags.get(y).enabled) {
                    // use run time value of tag
                    String itemValue = specialCharacterReplace(this.appPanel.getActionValue(this.tags.get(y).value));
                    this.printData = this.printData.replace(this.tags.get(y).tag, itemValue);
                }
            }
            // print to destination
            switch (this.printDestination) {
                case 0:       // from print definition
                    // The definition's bluetooth flag takes precedence; a non-empty local field
                    // then means USB, and otherwise the IP path below is used.
                    if (currentPrint.bluetooth) {
                        return this.printBluetooth();
                    } else {
                        if (!currentPrint.local.equals("")) {
                            if (this.selectedUsbDevice == null) {
                                Intent i = new Intent(parent, SelectUsbActivity.class);
                                this.parent.startActivityForResult(i, MainActivity.ACTIVITY_USB);
                                // Returning FLOW_STOP halts the runner, which depends on this
                                // action being executed again once a device has been chosen.
                                return FLOW_STOP;       // waiting for result
                            } else {
                                this.printToUsb();
                                return FLOW_WAIT;       // waiting for external task
                            }
                        }
                        // neither bluetooth nor local: print to the ip field, with the port field as default port.
                        // the ip field may hold the form xxx.xxx.xxx.xxx:xxx
                    }
                    if (currentPrint.ipFromAction.equals("")) {
                        this.printIp(getIp(currentPrint.ip), getPort(currentPrint.ip, currentPrint.port));
                    } else {
                        String runTimeIp = this.appPanel.getActionValue(currentPrint.ipFromAction);
                        this.printIp(getIp(runTimeIp), getPort(runTimeIp, currentPrint.port));
                    }
                    break;
                case 1:       // bluetooth
                    return this.printBluetooth();
                case 2:       // ip
                    if (this.ipUseAction) {
                        String ip = this.appPanel.getActionValue(this.ipActionValue);
                        // For explicit IP destinations the port falls back to "9100" when the
                        // address has no colon.
                        this.printIp(getIp(ip), getPort(ip, "9100"));
                    } else {
                        this.printIp(getIp(this.ipValue), getPort(this.ipValue, "9100"));
                    }
                    break;
                case 3:       // usb
                    if (this.selectedUsbDevice == null) {
                        Intent i = new Intent(parent, SelectUsbActivity.class);
                        this.parent.startActivityForResult(i, MainActivity.ACTIVITY_USB);
                        return FLOW_STOP;
                    }
                    // Once a device is known, the break leads to FLOW_WAIT, because usbPrintTask
                    // restarts the runner itself.
                    this.printToUsb();
                    break;
                default:
                    return FLOW_CONTINUE;
            }
            return FLOW_WAIT;
        } catch (Exception e) {
            addError("Error in action " + this.getName(), e.getLocalizedMessage());
            if (!this.ignoreError) {
                this.parent.reportError("Error in action " + this.getName(), e.getLocalizedMessage());
            }
            if (this.stopOnError) {
                return FLOW_STOP;
            } else {
                this.appPanel.mainRunner.goToAction(this.goToError);
                return FLOW_CONTINUE;
            }
        }
    }

    /**
     * Shows the working dialog before the task starts; the task's onPostExecute hides it.
     * connectType is narrowed from long to int.
     */
    public void printToBluetooth(long connectType, String address, UUID uuid) {
        this.parent.showWorkingDialog("Printing...");
        bluetoothPrintTask task = new bluetoothPrintTask();
        task.connectType = (int)connectType;
        task.address = address;
        task.uuid = uuid;
        task.execute();
    }

    public void printToUsb() {
        this.parent.showWorkingDialog("Printing...");
        new usbPrintTask().execute();
    }

    /**
     * Returns the text before the first colon, so "host:9100" gives "host" and an address without
     * a colon is returned whole.
     */
    private String getIp(String address) {
        if (!address.contains(":")) {
            return address;
        } else {
            return address.substring(0, address.indexOf(":"));
        }
    }

    /**
     * Returns everything after the first colon. "host:" gives an empty port, which then fails
     * Integer.parseInt in ipPrintTask and comes back as that task's error message.
     */
    private String getPort(String address, String defaultPort) {
        if (!address.contains(":")) {
            return defaultPort;
        } else {
            return address.substring(address.indexOf(":") + 1);
        }
    }

    /**
     * Each entry of the shared replacements list is split at its first "=", so "a=b=c" replaces
     * "a" with "b=c". An entry with no "=" makes substring throw, which execute's catch reports.
     * Entries are applied in list order.
     */
    private String specialCharacterReplace(String text) {
        for (int x = 0; x < replacements.size(); x++) {
            String replacement = replacements.get(x);
            String before = replacement.substring(0, replacement.indexOf("="));
            String after = replacement.substring(replacement.indexOf("=") + 1);
            text = text.replace(before, after);
        }
        return text;
    }

    /**
     * An empty selectedBluetoothDevice means nothing has been picked yet. Otherwise the saved
     * connect type, address and UUID are reused without asking again.
     */
    private int printBluetooth() {
        if (selectedBluetoothDevice.equals("")) {
            Intent i = new Intent(this.parent, SelectBluetoothActivity.class);
            this.parent.startActivityForResult(i, MainActivity.ACTIVITY_BLUETOOTH);
            return FLOW_STOP;
        }
        this.printToBluetooth(selectedBluetoothConnectType, selectedBluetoothDevice, selectedBluetoothUUID);
        return FLOW_WAIT;
    }

    /**
     * Host lookup and port parsing are deferred to the background task, so errors in either
     * surface in its onPostExecute.
     */
    private void printIp(String ip, String port) {
        this.parent.showWorkingDialog("Printing...");
        ipPrintTask task = new ipPrintTask();
        task.ip = ip;
        task.port = port;
        task.execute();
    }

    /**
     * One placeholder: tag is the literal text searched for in the template, and value is the name
     * of the action whose runtime value replaces it.
     */
    public class PrintTag {
        public boolean enabled;
        public String tag;
        public String value;
    }

    private class usbPrintTask extends AsyncTask<Void, Void, String> {
        protected String doInBackground(Void... params) {
            byte[] bytes;
            try {
                // Unlike ipPrintTask, this uses the platform default charset rather than US-ASCII.
                bytes = currentPrintAction.printData.getBytes();
                if (usbInterface == null) {
                    return "Usb interface is null";
                }
                if (usbConnection == null) {
                    return "Usb connection is null";
                }
                // Set interface when using bulkTransfer(UsbEndpoint, byte[], int, int)
                boolean claimed = usbConnection.claimInterface(usbInterface, true);
                Log.d("LANNELIX_USB", "claimInterface = " + claimed);
                // A timeout of 0 makes bulkTransfer wait without limit; a negative return means
                // the transfer failed.
                if (usbConnection.bulkTransfer(usbEndPoint, bytes, bytes.length, 0) < 0) {
                    return "Usb transfer failed";
                }
                // Sleeping here keeps the working dialog up and delays the next action until the
                // printer has had time to process.
                if (currentPrintAction.pause > 0) {
                    Thread.sleep(currentPrintAction.pause);
                }
                return "";
            } catch (Exception err) {
                return err.getLocalizedMessage();
            }
        }

        /**
         * Runs on the UI thread; an empty string means success. On success the runner is pointed
         * at this action and then advanced, so run resumes with the action after it.
         */
        protected void onPostExecute(String error) {
            parent.hideWorkingDialog();
            if (!error.equals("")) {
                addError("Error in action " + getName(), error);
                if (!ignoreError) {
                    parent.reportError("Error in action " + getName(), error);
                }
                if (stopOnError) {
                    appPanel.stop();
                } else {
                    appPanel.mainRunner.goToAction(goToError);
                    appPanel.run();
                }
            } else {
                // good return
                appPanel.mainRunner.goToAction(getName());
                appPanel.mainRunner.goToNextAction();
                appPanel.run();
            }
        }
    }

    /**
     * connectType picks the socket: 1 uses selectedBluetoothUUID securely, 2 the default UUID
     * insecurely, 3 selectedBluetoothUUID insecurely, and any other value the default UUID
     * securely.
     */
    private class bluetoothPrintTask extends AsyncTask<Void, Void, String> {
        public int connectType;
        public String address;
        public UUID uuid;
        private String errors = "";

        protected String doInBackground(Void... params) {
            try {
                if (LannelixUtils.writeLog) {
                    addToLog("Start BT for " + this.address);
                }
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null) {
                    return "Bluetooth is not available.";
                }
                if (!adapter.isEnabled()) {
                    return "Please enable your bluetooth and re-run this program.";
                }
                BluetoothDevice device = adapter.getRemoteDevice(this.address);
                if (LannelixUtils.writeLog) {
                    addToLog("Connect BT for " + this.address);
                }
                BluetoothSocket socket;
                switch (this.connectType) {
                    case 2:       // insecure
                        socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                        break;
                    case 1:       // saved uuid
                        // Reads the static selectedBluetoothUUID rather than this task's uuid
                        // field; the two match when the task comes from printBluetooth.
                        socket = device.createRfcommSocketToServiceRecord(selectedBluetoothUUID);
                        break;
                    case 3:       // saved uuid, insecure
                        socket = device.createInsecureRfcommSocketToServiceRecord(selectedBluetoothUUID);
                        break;
                    default:
                        socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                        break;
                }
                try {
                    socket.connect();
                } catch (Exception e) {
                    // Closing before rethrowing releases the socket, and the outer catch turns the
                    // exception into the returned error message.
                    socket.close();
                    throw e;
                }
                if ((socket == null) || (!socket.isConnected())) {
                    throw new RuntimeException(errors);
                }
                try {
                    OutputStream os = socket.getOutputStream();
                    Thread.sleep(100);
                    String line = currentPrintAction.printData;
                    if (LannelixUtils.writeLog) {
                        addToLog("Send BT " + Integer.toString(line.length()));
                    }
                    byte[] bytes = line.getBytes();
                    os.write(bytes);
                } finally {
                    socket.close();
                    if (currentPrintAction.pause > 0) {
                        Thread.sleep(currentPrintAction.pause);
                    }
                }
                return "";
            } catch (Exception err) {
                return err.getLocalizedMessage();
            }
        }

        protected void onPostExecute(String error) {
            parent.hideWorkingDialog();
            if (!error.equals("")) {
                addError("Error in action " + getName(), error);
                if (!ignoreError) {
                    parent.reportError("Error in action " + getName(), error);
                }
                if (stopOnError) {
                    appPanel.stop();
                } else {
                    appPanel.mainRunner.goToAction(goToError);
                    appPanel.run();
                }
            } else {
                // Only a successful print stores the address and UUID, so the next Bluetooth print
                // skips the picker.
                LannelixUtils.selectedBluetoothDevice = this.address;
                LannelixUtils.selectedBluetoothUUID = this.uuid;
                // good return
                appPanel.mainRunner.goToAction(getName());
                appPanel.mainRunner.goToNextAction();
                appPanel.run();
            }
        }
    }

    private class ipPrintTask extends AsyncTask<Void, Void, String> {
        public String ip, port;

        protected String doInBackground(Void... params) {
            String line;
            byte[] bytes;
            try {
                // A host lookup failure, a bad port number or a refused connection all end up as
                // the exception message returned below.
                InetAddress server = InetAddress.getByName(this.ip);
                int portNumber = Integer.parseInt(this.port);
                Socket client = new Socket(server, portNumber);
                try {
                    DataOutputStream outToServer = new DataOutputStream(client.getOutputStream());
                    line = currentPrintAction.printData;
                    // Encodes as US-ASCII, matching how execute decoded the template; the flush
                    // happens before the finally block closes the socket.
                    bytes = line.getBytes("US-ASCII");
                    outToServer.write(bytes, 0, bytes.length);
                    outToServer.flush();
                } finally {
                    client.close();
                    if (currentPrintAction.pause > 0) {
                        Thread.sleep(currentPrintAction.pause);
                    }
                }
                return "";
            } catch (Exception err) {
                return err.getLocalizedMessage();
            }
        }

        protected void onPostExecute(String error) {
            parent.hideWorkingDialog();
            if (!error.equals("")) {
                // The error log uses the label "ip print", while the dialog uses the action name.
                addError("ip print", error);
                if (!ignoreError) {
                    parent.reportError("Error in action " + getName(), error);
                }
                if (stopOnError) {
                    appPanel.stop();
                } else {
                    appPanel.mainRunner.goToAction(goToError);
                    appPanel.run();
                }
            } else {
                // good return
                appPanel.mainRunner.goToAction(getName());
                appPanel.mainRunner.goToNextAction();
                appPanel.run();
            }
        }
    }

    /**
     * Maps an Android UsbConstants class code to a readable label; any code not listed gives
     * "Unknown USB class!".
     */
    private String translateDeviceClass(int deviceClass) {
        switch (deviceClass) {
            case UsbConstants.USB_CLASS_APP_SPEC:
                // Application specific USB class
                return "Application specific USB class";
            case UsbConstants.USB_CLASS_AUDIO:
                // USB class for audio devices
                return "USB class for audio devices";
            case UsbConstants.USB_CLASS_CDC_DATA:
                // USB class for CDC devices (communications device class)
                return "USB class for CDC devices (communications device class)";
            case UsbConstants.USB_CLASS_COMM:
                // USB class for communication devices
                return "USB class for communication devices";
            case UsbConstants.USB_CLASS_CONTENT_SEC:
                // USB class for content security devices
                return "USB class for content security devices";
            case UsbConstants.USB_CLASS_CSCID:
                // USB class for content smart card devices
                return "USB class for content smart card devices";
            case UsbConstants.USB_CLASS_HID:
                // USB class for human interface devices (for example, mice and keyboards)
                return "USB class for human interface devices (for example, mice and keyboards)";
            case UsbConstants.USB_CLASS_HUB:
                // USB class for USB hubs
                return "USB class for USB hubs";
            case UsbConstants.USB_CLASS_MASS_STORAGE:
                // USB class for mass storage devices
                return "USB class for mass storage devices";
            case UsbConstants.USB_CLASS_MISC:
                // USB class for wireless miscellaneous devices
                return "USB class for wireless miscellaneous devices";
            case UsbConstants.USB_CLASS_PER_INTERFACE:
                // USB class indicating that the class is determined on a per-interface basis
                return "USB class indicating that the class is determined on a per-interface basis";
            case UsbConstants.USB_CLASS_PHYSICA:
                // USB class for physical devices
                return "USB class for physical devices";
            case UsbConstants.USB_CLASS_PRINTER:
                // USB class for printers
                return "USB class for printers";
            case UsbConstants.USB_CLASS_STILL_IMAGE:
                // USB class for still image devices (digital cameras)
                return "USB class for still image devices (digital cameras)";
            case UsbConstants.USB_CLASS_VENDOR_SPEC:
                // Vendor specific USB class
                return "Vendor specific USB class";
            case UsbConstants.USB_CLASS_VIDEO:
                // USB class for video devices
                return "USB class for video devices";
            case UsbConstants.USB_CLASS_WIRELESS_CONTROLLER:
                // USB class for wireless controller devices
                return "USB class for wireless controller devices";
            default:
                return "Unknown USB class!";
        }
    }

    /**
     * This action has no dataset, properties or notifications: the remaining interface methods do
     * nothing or return null, false or an empty string.
     */
    @Override
    public void notify(int notification, String extra){}

    @Override
    public MemoryDataset getDataset(){ return null; }

    @Override
    public boolean isControl() { return false; }

    @Override
    public boolean isMultiSearch() { return false; }

    @Override
    public void translate(MemoryDataset dataset, int datasetNumber) {}

    @Override
    public void setValue(String name, String value) {}

    @Override
    public String getValue(String property, Action searchAction) {
        return "";
    }

    @Override
    public void addCallStack(JSONObject callStack) {}

}
