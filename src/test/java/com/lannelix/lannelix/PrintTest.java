/*
 * Robolectric tests of the Print action: sending one label to a network, Bluetooth or USB printer,
 * or failing when the label file is absent. Each test installs the same small app through install.
 * That app prints label.prn, or the named file, with the given printer keys, and continues at Done
 * or at Err. The helper at compares the runner's action pointer with an action's index, and
 * AppHost.waitFor polls it until the flow arrives. A correct print of variable N holds the bytes
 * ^XA^FDAnna^XZ.
 */
package com.lannelix.lannelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.ParcelUuid;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Collections;

import appserver.LabelPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    // the label file's {N} tag takes the variable N
    private static MainActivity install(String label, String printKeys) throws Exception {
        // Each install starts from a new server, so the label file written next is the only file
        // that server has.
        AppHost.newServer();
        AppHost.file("Labels/label.prn", "^XA^FD{N}^XZ".getBytes("US-ASCII"));
        // label names the file the Print action uses and printKeys carries the printer choice. One
        // test can therefore name a missing file or another printer without touching the rest of
        // the app.
        return AppHost.install("Printlabel begin\n" + label + "|" + printKeys + "|$03610\nPrintlabel end\n"
                + "variables begin\nN|Anna\nvariables end\n"
                + "actions begin\nMain|Screen\nP|Print|$0001" + label + "|$00041;{N};N;0|$02171|$02530|$0241Err\n"
                + "Done|Hold\nErr|Hold\nactions end\n");
    }

    /**
     * True when the main runner's action pointer equals the named action's index. This is how the
     * tests see the flow reach Done or Err.
     */
    private static boolean at(MainActivity a, String action) {
        return a.mainPanel.mainRunner.actionPointer == a.mainPanel.findActionIndex(action);
    }

    /**
     * Reads as many bytes as available() reports, in a single read, and decodes them as US-ASCII.
     */
    private static String read(InputStream in) throws Exception {
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return new String(bytes, "US-ASCII");
    }

    @Test
    public void printsLabelToNetworkPrinter() throws Exception {
        // A LabelPrinter built with port 0 is given to the app by the port getPort returns.
        // getLabels collects the labels it receives.
        LabelPrinter printer = new LabelPrinter(java.nio.file.Files.createTempDirectory("printer").toFile(), 0);
        printer.start();
        MainActivity a = install("label.prn", "$0355127.0.0.1:" + printer.getPort());
        // The wait needs both the flow at Done and one stored label, so the assertion runs only
        // after both have happened.
        AppHost.waitFor(() -> at(a, "Done") && printer.getLabels().size() == 1);
        assertEquals("^XA^FDAnna^XZ", printer.getLabels().get(0));
        printer.stop();
    }

    @Test
    public void printsToPickedBluetoothPrinter() throws Exception {
        // The adapter is enabled and has one bonded device with a name and a service UUID. The
        // picker lists it as its first row.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Printer");
        shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        MainActivity a = install("label.prn", "$03601");
        // The app asks for SelectBluetoothActivity by result intent. Robolectric does not start
        // it, so the test builds it from that intent and clicks row 0.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        SelectBluetoothActivity select = Robolectric.buildActivity(SelectBluetoothActivity.class, pick).setup().get();
        ListView list = select.findViewById(R.id.listBT);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppHost.waitFor(() -> at(a, "Done"));
        // The label is read from the output sink of the shadow RFCOMM socket of the picked device.
        assertEquals("^XA^FDAnna^XZ", read(shadowOf(device.createRfcommSocketToServiceRecord(null)).getOutputStreamSink()));
        // Picking a printer stores its address in the static selectedBluetoothDevice. The test
        // empties it so the choice does not reach later tests.
        assertEquals("00:11:22:33:44:55", LannelixUtils.selectedBluetoothDevice);
        LannelixUtils.selectedBluetoothDevice = "";
    }

    @Test
    public void printsToPickedUsbPrinter() throws Exception {
        // The device has one configuration with one interface of class 7, the USB printer class,
        // holding a single endpoint.
        UsbEndpoint bulkOut = new UsbEndpoint(0x01, 2, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{bulkOut});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 7, 1, 2, "Maker", "Label printer", "1",
                new UsbConfiguration[]{configuration}, "", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // addOrUpdateUsbDevice with true lists the device and grants the app permission for it.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        MainActivity a = install("label.prn", "$03591");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        SelectUsbActivity select = Robolectric.buildActivity(SelectUsbActivity.class, pick).setup().get();
        ListView list = select.findViewById(R.id.listBT);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // the system answers the permission request
        select.sendBroadcast(new Intent("com.lannelix.USB_PERMISSION").setPackage(select.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        AppHost.waitFor(() -> at(a, "Done"));
        // The bytes are read back from the USB connection kept in
        // LannelixUtils.currentPrintAction.
        assertEquals("^XA^FDAnna^XZ", read(shadowOf(LannelixUtils.currentPrintAction.usbConnection).getOutgoingDataStream()));
        assertTrue(select.isFinishing());
    }

    @Test
    public void missingLabelFileGoesToError() throws Exception {
        // The printer address plays no part here. The last error must end with the missing file's
        // name, and the flow must reach Err.
        MainActivity a = install("missing.prn", "$0355127.0.0.1:9");
        AppHost.waitFor(() -> at(a, "Err"));
        assertTrue(LannelixUtils.getLastError().endsWith("missing.prn does not exist."));
    }
}
