/*
 * Robolectric tests of the Skale trigger and of two parts of the btsmart Bluetooth LE code. The
 * first two tests install RAP and follow the trigger from scan through connection to a weight in
 * W. They also cover the messages shown when Bluetooth is off or scan permission is denied. The
 * main looper is idled after each simulated callback so that posted UI updates run before the
 * checks. The last two tests work without the activity: one feeds CSCHandler raw crank
 * measurements, the other feeds BtSmartScanner a raw advertising record.
 */
package com.lannelix.lannelix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.widget.TextView;

import com.calterex.btsmart.BtSmartDevice.BtSmartUuid;
import com.calterex.btsmart.BtSmartScanner;
import com.calterex.btsmart.ServiceHandler.CSCHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ScaleTest {
    // a button runs the Synce again; the scale trigger sends the weight to W
    static final String RAP = "actions begin\nMain|Screen\nInfo|Output|$0020SkaleInfo\nW|Output\nB|Button|$0019Go\n"
            + "Go|Synce|$0001Scale;1;0;0\nStop|Hold\nactions end\ntriggers begin\nScale|Skale|$0318W\ntriggers end\n";
    /**
     * Set before each test, after Bluetooth LE is reported as a system feature.
     */
    BluetoothAdapter adapter;

    @Before
    public void bluetooth() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    static String text(MainActivity a, String name) {
        return ((TextView) a.mainPanel.findAction(name)).getText().toString();
    }

    @Test
    public void scaleWeightReachesAction() throws Exception {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Skale II");
        // The weight scale service holds a notifying measure characteristic, with a client
        // characteristic configuration descriptor, and a writable command characteristic. The
        // interceptor adds this service to each GATT connection the app opens and allows
        // notifications on measure.
        final BluetoothGattService ws = new BluetoothGattService(BtSmartUuid.WEIGHTSCALE_SERVICE.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic measure = new BluetoothGattCharacteristic(BtSmartUuid.WEIGHTSCALE_MEASURE.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        measure.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        ws.addCharacteristic(measure);
        ws.addCharacteristic(new BluetoothGattCharacteristic(BtSmartUuid.WEIGHTSCALE_COMMAND.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(device).setGattConnectionInterceptor(g -> {
            shadowOf(g).addDiscoverableService(ws);
            shadowOf(g).allowCharacteristicNotification(measure);
        });

        MainActivity a = AppHost.install(RAP);
        // Right after the install, Info reads Connecting... while the scan runs.
        assertEquals("Connecting...", text(a, "Info"));
        // The test plays the LE scan callback with the device, then reports the connection. Info
        // and SkaleInfo read Connected only after the looper has run the posted work.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // The first GATT on the device is the one the app's connection created.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(device.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connected", text(a, "Info"));
        assertEquals("Connected", a.mainPanel.getActionValue("SkaleInfo"));

        measure.setValue(new byte[]{0x7D, 0, 0, 0});    // 12.5 g, shown truncated
        // The new measure value goes through the GATT callback the app registered, and W shows
        // whole grams.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measure);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12", text(a, "W"));
    }

    @Test
    public void noBluetoothOrPermissionIsReported() throws Exception {
        shadowOf(adapter).setEnabled(false);
        // With Bluetooth off, the app reports it at install. The button then reruns Go once
        // Bluetooth is on but BLUETOOTH_SCAN is denied.
        MainActivity a = AppHost.install(RAP);
        assertEquals("Bluetooth not enabled", text(a, "Info"));

        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        ((android.view.View) a.mainPanel.findAction("B")).performClick();
        assertEquals("No permission", text(a, "Info"));
    }

    @Test
    public void crankCadenceIsZeroWhenPedallingStops() {
        final List<Float> cadences = new ArrayList<>();
        // Each message carries the CSC service and measurement UUIDs and the raw value under
        // SERVUUID, CHARUUID and CVALUE. handleMessage is called directly, so no looper runs.
        CSCHandler csc = new CSCHandler();
        csc.setCSCMeasureListener(new CSCHandler.CSCMeasureListener() {
            public void onWheelEvent(float speed, long revCount, float lastTime) {}
            public void onCrankEvent(float cadence, int revCount, float lastTime) { cadences.add(cadence); }
        });
        // crank data only: revolutions 10, 11, 11 at times 1 s, 2 s, 2 s (1/1024 s units)
        for (byte[] v : new byte[][]{{2, 10, 0, 0, 4}, {2, 11, 0, 0, 8}, {2, 11, 0, 0, 8}}) {
            Bundle b = new Bundle();
            b.putParcelable("SERVUUID", new ParcelUuid(BtSmartUuid.CSC_SERVICE.getUuid()));
            b.putParcelable("CHARUUID", new ParcelUuid(BtSmartUuid.CSC_MEASUREMENT.getUuid()));
            b.putByteArray("CVALUE", v);
            Message m = Message.obtain(csc, 3);
            m.setData(b);
            csc.handleMessage(m);
        }
        assertEquals("[0.0, 60.0, 0.0]", cadences.toString());
    }

    @Test
    public void scanFilterMatches128BitServiceUuid() {
        shadowOf(adapter).setEnabled(true);
        UUID service = UUID.fromString("12345678-9abc-def0-1122-334455667788");
        // record[0] = 17 is the length of the structure: one type byte plus 16 UUID bytes, with
        // the length byte making 18 bytes in all.
        byte[] record = new byte[18];
        record[0] = 17;
        record[1] = 0x07;   // complete list of 128-bit UUIDs, sent least significant byte first
        // be holds the UUID big-endian. The loop copies it reversed, so be[15] lands in record[2]
        // and be[0] in record[17].
        byte[] be = ByteBuffer.allocate(16).putLong(service.getMostSignificantBits()).putLong(service.getLeastSignificantBits()).array();
        for (int i = 0; i < 16; i++) record[2 + i] = be[15 - i];
        final List<String> seen = new ArrayList<>();
        // The filter holds only this UUID. A device whose record carries it must reach the
        // listener with its address.
        BtSmartScanner scanner = new BtSmartScanner(adapter);
        scanner.setScanFilter(new UUID[]{service});
        scanner.setScanListener(new BtSmartScanner.ScanListener() {
            public void onDeviceScanned(BluetoothDevice device, BtSmartScanner.ScanInfo info) { seen.add(info.address); }
            public void onScanStart() {}
            public void onScanFinish() {}
        });
        scanner.startScan();
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"), -50, record);
        assertEquals("[00:11:22:33:44:66]", seen.toString());
    }
}
