package com.calterex.btsmart.ServiceHandler;

import java.util.UUID;

public class CuroHandler extends BtSmartBaseServiceHandler
{
    /**
     * Listener interface.
     */
    public interface Listener {
        /**
         * Called when Curo data is returned from device.
         *
         * @param accX Accelerometer measurements for the X-axis
         * @param accY Accelerometer measurements for the Y-axis
         * @param gyroZ Gyroscope measurement for the Z-axis
         * @param sensorData Additional sensor data
         */
        public void onGetCuroData(float[] accX, float[] accY, long gyroZ, float sensorData);
    }

    /**
     * Applications using this class should call this method to specify the listener
     * which will handle any BT Smart characteristic messages.
     *
     * @param listener Listener interface.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    private void handleCuroNotification(byte[] data) {
    }

    /**
     * See {@link BtSmartBaseServiceHandler}.
     */
    @Override
    void handleBtSmartCharacteristicMessage(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
    }

    private Listener mListener;
}
