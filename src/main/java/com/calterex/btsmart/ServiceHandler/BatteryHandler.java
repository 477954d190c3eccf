package com.calterex.btsmart.ServiceHandler;

import com.calterex.btsmart.BtSmartDevice;

import java.util.UUID;

public class BatteryHandler extends BtSmartBaseServiceHandler
{
    /**
     * Listener interface.
     */
    public interface Listener {
        /**
         * Called when battery level is returned from device.
         *
         * @param batteryLevel Battery level in percent.
         */
        public void onGetBatteryLevel(int batteryLevel);
    }

    private int mBatteryPercent;

    /**
     * Applications using this class should call this method to specify the listener
     * which will handle any BT Smart characteristic messages.
     *
     * @param listener Listener interface.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /*
     * Handles any battery characteristic notifications.
     */
    private void batteryNotificationHandler(byte level) {
        mBatteryPercent = level;
        if (mListener != null) {
            mListener.onGetBatteryLevel(level);
        }
    }

    /**
     * See {@link BtSmartBaseServiceHandler}.
     */
    @Override
    void handleBtSmartCharacteristicMessage(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        if ((serviceUUID.compareTo(BtSmartDevice.BtSmartUuid.BATTERY_SERVICE.getUuid()) == 0) &&
                (characteristicUUID.compareTo(BtSmartDevice.BtSmartUuid.BATTERY_LEVEL.getUuid()) == 0)) {
            batteryNotificationHandler(value[0]);
        }
    }

    private Listener mListener;
}
