package com.calterex.btsmart.ServiceHandler;

import java.util.UUID;

public class HealthThermometerHandler extends BtSmartBaseServiceHandler
{
    /**
     * Listener interface.
     */
    public interface Listener {
        /**
         * Called when a temperature is returned from device.
         *
         * @param temp Temperature.
         */
        public void onTemperatureGet(float temp);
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

    /**
     * See {@link BtSmartBaseServiceHandler}.
     * No characteristic is requested with this handler (SkaleKit only sets it up), so nothing
     * reaches it.
     */
    @Override
    void handleBtSmartCharacteristicMessage(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
    }

    private Listener mListener;
}
