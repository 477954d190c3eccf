/*
 * Turns BtSmartDevice's Handler messages into abstract hooks for a subclass. mDeviceHandler runs
 * on the main looper. On a connection it first queues a battery-level notification with request id
 * 0, routed to mBatteryHandler, whose listener forwards each level to onDeviceBatteryLevelUpdate.
 */
package com.calterex.btsmart.Utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calterex.btsmart.BtSmartDevice;
import com.calterex.btsmart.BtSmartDevice.BtSmartUuid;
import com.calterex.btsmart.ServiceHandler.BatteryHandler;

/**
 * Base for the controller of one BT Smart device. It owns the BtSmartDevice and calls the hooks
 * on the main thread: connected (services discovered), disconnected and battery level, which is
 * requested as a notification once connected.
 */
public abstract class BaseBtSmartDeviceController
{
    protected Context mContext;
    protected BtSmartDevice mDevice;

    private BatteryHandler mBatteryHandler;

    private Handler mDeviceHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case BtSmartDevice.MESSAGE_CONNECTED:
                    // Queued before onDeviceConnected, so requests the subclass makes in that hook
                    // run after the battery request.
                    mDevice.requestCharacteristicNotification(0,
                            BtSmartUuid.BATTERY_SERVICE.getUuid(),
                            BtSmartUuid.BATTERY_LEVEL.getUuid(), mBatteryHandler);
                    onDeviceConnected();
                    break;

                case BtSmartDevice.MESSAGE_DISCONNECTED:
                    onDeviceDisconnected();
                    break;

                default:
                    break;
            }
        }
    };

    public BaseBtSmartDeviceController(Context context, BluetoothDevice device) {
        mContext = context;
        // Field initializers run before the constructor body, so mDeviceHandler is already set
        // when it is passed here.
        mDevice = new BtSmartDevice(context, device, mDeviceHandler);

        // This is created after mDevice, but it is first read only when MESSAGE_CONNECTED is
        // handled, after construction.
        mBatteryHandler = new BatteryHandler();
        mBatteryHandler.setListener(new BatteryHandler.Listener() {
            @Override
            public void onGetBatteryLevel(int batteryLevel) {
                onDeviceBatteryLevelUpdate(batteryLevel);
            }
        });
    }

    public void connect() {
        mDevice.connect();
    }

    public void disconnect() {
        mDevice.disconnect();
    }

    protected abstract void onDeviceConnected();

    protected abstract void onDeviceDisconnected();

    protected abstract void onDeviceRssiUpdate(int rssi);

    protected abstract void onDeviceBatteryLevelUpdate(int level);

    protected abstract void onDeviceBondRequest();

    protected abstract void onDeviceBonded();
}
