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
import android.os.Looper;
import android.widget.TextView;

import com.calterex.btsmart.BtSmartDevice.BtSmartUuid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ScaleTest {
    // a button runs the Synce again; the scale trigger sends the weight to W
    static final String RAP = "actions begin\nMain|Screen\nInfo|Output|$0020SkaleInfo\nW|Output\nB|Button|$0019Go\n"
            + "Go|Synce|$0001Scale;1;0;0\nStop|Hold\nactions end\ntriggers begin\nScale|Skale|$0318W\ntriggers end\n";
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
        assertEquals("Connecting...", text(a, "Info"));
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(device.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connected", text(a, "Info"));
        assertEquals("Connected", a.mainPanel.getActionValue("SkaleInfo"));

        measure.setValue(new byte[]{0x7D, 0, 0, 0});    // 12.5 g, shown truncated
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measure);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12", text(a, "W"));
    }

    @Test
    public void noBluetoothOrPermissionIsReported() throws Exception {
        shadowOf(adapter).setEnabled(false);
        MainActivity a = AppHost.install(RAP);
        assertEquals("Bluetooth not enabled", text(a, "Info"));

        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        ((android.view.View) a.mainPanel.findAction("B")).performClick();
        assertEquals("No permission", text(a, "Info"));
    }
}
