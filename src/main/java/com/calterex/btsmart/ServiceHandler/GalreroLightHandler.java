package com.calterex.btsmart.ServiceHandler;

import com.calterex.btsmart.BtSmartDevice;

import java.util.UUID;

public class GalreroLightHandler extends BtSmartBaseServiceHandler
{
    /**
     * Listener interface.
     */
    public interface Listener {
        /**
         * Called when level (direct or fade config) is returned from device.
         *
         * @param level First byte of the value.
         * @param rate  Second byte of the value.
         */
        public void onLevelRead(int level, int rate);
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
     */
    @Override
    void handleBtSmartCharacteristicMessage(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        if ((serviceUUID.compareTo(BtSmartDevice.BtSmartUuid.ATOMAXLIGHT_SERVICE.getUuid()) == 0) &&
                (characteristicUUID.compareTo(BtSmartDevice.BtSmartUuid.ATOMAXLIGHT_LEVEL_DIRECT_CONFIG.getUuid()) == 0) ||
                (characteristicUUID.compareTo(BtSmartDevice.BtSmartUuid.ATOMAXLIGHT_LEVEL_FADE_CONFIG.getUuid()) == 0)) {
            if (mListener != null) {
                mListener.onLevelRead(value[0]&255, value[1]&255);
            }
        }
    }

    private Listener mListener;
}
