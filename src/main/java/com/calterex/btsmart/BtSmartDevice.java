/*
 * Wraps one GATT connection to a device and serialises its writes and notification requests.
 * connect opens the GATT, and the callback marks the link connected, starts service discovery and
 * posts to the device Handler. Requests wait in mOperations; runNextOperation moves one into
 * mCurrentOperation, and the matching write or descriptor-write callback calls completeOperation,
 * which reports a successful write and starts the next request. Notification requests stay
 * registered in mNotifications, so each changed value is sent to the Handler and requestId given
 * with that request. closeGatt resets the connection, the queue and the registrations. Methods
 * that touch this state synchronize on the instance, since GATT callbacks and callers may run on
 * different threads.
 */
package com.calterex.btsmart;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

/**
 * One BT Smart device. It owns the BluetoothGatt and runs GATT operations one at a time, in the
 * order they were requested. Characteristic values (what=3) and completed writes (what=11) go to
 * the Handler given with the request, with a Bundle holding SERVUUID and CHARUUID (ParcelUuid) and
 * CVALUE (byte[]). Connection changes go to the device Handler: what=1 once connected and services
 * are discovered, what=2 once disconnected.
 */
public class BtSmartDevice
{
    /**
     * Each constant parses its text once at class load, and getUuid returns that same UUID object
     * every time.
     */
    public enum BtSmartUuid {
        // Bluetooth SIG assigned numbers.
        BATTERY_SERVICE("0000180f-0000-1000-8000-00805f9b34fb"),
        BATTERY_LEVEL("00002a19-0000-1000-8000-00805f9b34fb"),
        CSC_SERVICE("00001816-0000-1000-8000-00805f9b34fb"),
        CSC_MEASUREMENT("00002a5b-0000-1000-8000-00805f9b34fb"),
        CSC_FEATURE("00002a5c-0000-1000-8000-00805f9b34fb"),
        SENSOR_LOCATION("00002a5d-0000-1000-8000-00805f9b34fb"),
        // The code gives no vendor values for the light and the scale: these are chosen here.
        ATOMAXLIGHT_SERVICE("a70a0000-0000-4000-8000-000000000000"),
        ATOMAXLIGHT_LEVEL_DIRECT_CONFIG("a70a0001-0000-4000-8000-000000000000"),
        ATOMAXLIGHT_LEVEL_FADE_CONFIG("a70a0002-0000-4000-8000-000000000000"),
        WEIGHTSCALE_SERVICE("5ca1e000-0000-4000-8000-000000000000"),
        WEIGHTSCALE_MEASURE("5ca1e001-0000-4000-8000-000000000000"),
        WEIGHTSCALE_COMMAND("5ca1e002-0000-4000-8000-000000000000"),
        WEIGHTSCALE_BUTTON_NOTIF("5ca1e003-0000-4000-8000-000000000000");

        private final UUID mUuid;

        BtSmartUuid(String uuid) {
            // UUID.fromString throws IllegalArgumentException on malformed text, and that would
            // fail the loading of the whole enum.
            mUuid = UUID.fromString(uuid);
        }

        public UUID getUuid() {
            return mUuid;
        }
    }

    public static final int MESSAGE_CONNECTED = 1;
    public static final int MESSAGE_DISCONNECTED = 2;
    public static final int MESSAGE_CHARACTERISTIC_VALUE = 3;
    public static final int MESSAGE_WRITE_COMPLETE = 11;

    // Client Characteristic Configuration descriptor (SIG 0x2902).
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * startOperation tests only for OP_WRITE, so every other type takes the notification path.
     */
    private static final int OP_WRITE = 0;
    private static final int OP_NOTIFY = 1;

    /**
     * One queued request. value is null for notifications, and requestId goes out as arg1 of every
     * message. A notification request stays in mNotifications after it completes, so its handler
     * keeps receiving values.
     */
    private class GattOperation {
        int type;
        int requestId;
        UUID serviceUuid;
        UUID characteristicUuid;
        byte[] value;
        Handler handler;
    }

    public BtSmartDevice(Context context, BluetoothDevice device, Handler deviceHandler) {
        mContext = context;
        mBluetoothDevice = device;
        mDeviceHandler = deviceHandler;
    }

    /**
     * A non-null mGatt makes repeated calls do nothing until closeGatt clears it. autoConnect is
     * false, so this is a direct connection attempt.
     */
    public synchronized void connect() {
        if (mGatt == null) {
            mGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
        }
    }

    public synchronized void disconnect() {
        if (mGatt != null) {
            // mConnected is set only at STATE_CONNECTED, so a link that is still connecting goes
            // to the else branch. That branch closes the GATT at once and posts the disconnect
            // message itself, because a closed GATT reports no disconnection.
            if (mConnected) {
                // The GATT is closed when the disconnection is reported.
                mGatt.disconnect();
            } else {
                closeGatt();
                mDeviceHandler.sendEmptyMessage(MESSAGE_DISCONNECTED);
            }
        }
    }

    public synchronized boolean hasService(UUID serviceUuid) {
        // getService sees only services that have been discovered, so this returns false before
        // onServicesDiscovered.
        return mGatt != null && mGatt.getService(serviceUuid) != null;
    }

    public void writeCharacteristicValue(int requestId, UUID serviceUuid, UUID characteristicUuid, byte[] value, Handler handler) {
        // The handler gets what=11 only when the write callback reports GATT_SUCCESS. A write that
        // fails or cannot start produces no message.
        addOperation(OP_WRITE, requestId, serviceUuid, characteristicUuid, value, handler);
    }

    public void requestCharacteristicNotification(int requestId, UUID serviceUuid, UUID characteristicUuid, Handler handler) {
        // The same requestId is sent with every value that arrives for this characteristic.
        addOperation(OP_NOTIFY, requestId, serviceUuid, characteristicUuid, null, handler);
    }

    private synchronized void addOperation(int type, int requestId, UUID serviceUuid, UUID characteristicUuid, byte[] value, Handler handler) {
        GattOperation op = new GattOperation();
        op.type = type;
        op.requestId = requestId;
        op.serviceUuid = serviceUuid;
        op.characteristicUuid = characteristicUuid;
        op.value = value;
        op.handler = handler;
        // The request goes to the tail and starts at once only if nothing is in flight. Otherwise
        // it waits for completeOperation.
        mOperations.add(op);
        runNextOperation();
    }

    /*
     * Starts queued operations until one is in flight. An operation that cannot start, or that
     * ends without a GATT callback, is dropped and the next one starts.
     */
    private synchronized void runNextOperation() {
        // The loop passes over requests that cannot start. For example, with the queue [A for a
        // missing service, B], A is dropped, mCurrentOperation is cleared and B starts in the same
        // call.
        while (mCurrentOperation == null && !mOperations.isEmpty()) {
            GattOperation op = mOperations.removeFirst();
            mCurrentOperation = op;
            // A GATT callback can arrive inside startOperation and start the next one already.
            if (!startOperation(op) && mCurrentOperation == op) {
                mCurrentOperation = null;
            }
        }
    }

    /*
     * Returns true when a GATT callback will finish the operation.
     */
    private boolean startOperation(GattOperation op) {
        // Each false return drops the request without any message to its handler.
        if (mGatt == null) {
            return false;
        }
        BluetoothGattService service = mGatt.getService(op.serviceUuid);
        if (service == null) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(op.characteristicUuid);
        if (characteristic == null) {
            return false;
        }
        if (op.type == OP_WRITE) {
            characteristic.setValue(op.value);
            // writeCharacteristic sends the value just stored in the characteristic. If it returns
            // false, nothing was sent and no callback follows.
            return mGatt.writeCharacteristic(characteristic);
        }
        // This only enables local delivery of changes. The descriptor write below is what asks the
        // device to send them.
        if (!mGatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        // The registration is made before the descriptor write and is kept even if that write
        // cannot start. A later request for the same characteristic replaces the handler and
        // requestId.
        mNotifications.put(op.serviceUuid.toString() + op.characteristicUuid.toString(), op);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        // ENABLE_NOTIFICATION_VALUE asks for notifications, not indications.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return mGatt.writeDescriptor(descriptor);
    }

    /**
     * Both write callbacks end here, and any status moves the queue on. Only a write with
     * GATT_SUCCESS sends a message, and it echoes the value that was requested.
     */
    private synchronized void completeOperation(int status) {
        GattOperation op = mCurrentOperation;
        mCurrentOperation = null;
        // op is null when a callback arrives after closeGatt has cleared the current request.
        if (op != null && op.type == OP_WRITE && status == BluetoothGatt.GATT_SUCCESS) {
            sendCharacteristicMessage(op.handler, MESSAGE_WRITE_COMPLETE, op.requestId, op.serviceUuid, op.characteristicUuid, op.value);
        }
        runNextOperation();
    }

    private synchronized void notifyValue(BluetoothGattCharacteristic characteristic, byte[] value) {
        UUID serviceUuid = characteristic.getService().getUuid();
        // The key has the same form as in startOperation. Values for characteristics that were
        // never registered are ignored.
        GattOperation op = mNotifications.get(serviceUuid.toString() + characteristic.getUuid().toString());
        if (op != null) {
            sendCharacteristicMessage(op.handler, MESSAGE_CHARACTERISTIC_VALUE, op.requestId, serviceUuid, characteristic.getUuid(), value);
        }
    }

    private void sendCharacteristicMessage(Handler handler, int what, int requestId, UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        // requestId goes in arg1 and arg2 is always 0. The value array goes into the Bundle as it
        // is.
        Message message = handler.obtainMessage(what, requestId, 0);
        Bundle bundle = new Bundle();
        bundle.putParcelable("SERVUUID", new ParcelUuid(serviceUuid));
        bundle.putParcelable("CHARUUID", new ParcelUuid(characteristicUuid));
        bundle.putByteArray("CVALUE", value);
        message.setData(bundle);
        message.sendToTarget();
    }

    /**
     * A later connect starts with an empty queue and no registrations, so notifications must be
     * requested again.
     */
    private synchronized void closeGatt() {
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
        mConnected = false;
        // A connection reported but not yet handled is void now.
        mDeviceHandler.removeMessages(MESSAGE_CONNECTED);
        mOperations.clear();
        mCurrentOperation = null;
        mNotifications.clear();
    }

    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The lock is needed because disconnect reads mConnected on the caller's thread.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                synchronized (BtSmartDevice.this) {
                    mConnected = true;
                }
                // MESSAGE_CONNECTED is posted only after discovery succeeds, in
                // onServicesDiscovered.
                gatt.discoverServices();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // This runs both after a requested disconnect and after a lost link or failed
                // connection, so each case closes the GATT and reports what=2.
                closeGatt();
                mDeviceHandler.sendEmptyMessage(MESSAGE_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery posts nothing, and the link stays up without the device Handler
            // hearing that it is connected.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mDeviceHandler.sendEmptyMessage(MESSAGE_CONNECTED);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            completeOperation(status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            completeOperation(status);
        }

        // Before API 33 only this form is called; the value is in the characteristic.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            notifyValue(characteristic, characteristic.getValue());
        }

        // From API 33 only this form is called.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            notifyValue(characteristic, value);
        }
    };

    private Context mContext;
    private BluetoothDevice mBluetoothDevice;
    private Handler mDeviceHandler;
    private BluetoothGatt mGatt;
    /**
     * true from STATE_CONNECTED until closeGatt.
     */
    private boolean mConnected;
    private LinkedList<GattOperation> mOperations = new LinkedList<GattOperation>();
    /**
     * At most one request is in flight at a time, and null means none.
     */
    private GattOperation mCurrentOperation;
    /**
     * The key is the service UUID text followed by the characteristic UUID text.
     */
    private HashMap<String, GattOperation> mNotifications = new HashMap<String, GattOperation>();
}
