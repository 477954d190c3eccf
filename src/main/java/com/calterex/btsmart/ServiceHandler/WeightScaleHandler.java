package com.calterex.btsmart.ServiceHandler;

import com.calterex.btsmart.BtSmartDevice;

import java.util.UUID;

public class WeightScaleHandler extends BtSmartBaseServiceHandler
{
    /**
     * Listener interface.
     */
    public interface Listener {
        /**
         * Called when the scale notifies a weight.
         *
         * @param weight Weight in grams.
         */
        public void onWeightNotified(float weight);

        /**
         * Called when the scale notifies a button press.
         *
         * @param button Button number.
         */
        public void onButtonClicked(int button);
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

    /*
     * Handles weight notifications. The code gives no vendor layout; the one chosen here is
     * bytes 0-3: signed 32-bit little-endian count of 0.1 g.
     */
    private void weightNotificationHandler(byte[] data) {
        int tenths = (data[0] & 255) | ((data[1] & 255) << 8) | ((data[2] & 255) << 16) | (data[3] << 24);
        if (mListener != null) {
            mListener.onWeightNotified(tenths / 10.0F);
        }
    }

    /*
     * Handles button notifications. Layout chosen here: byte 0 is the button number (unsigned).
     */
    private void buttonNotificationHandler(byte[] data) {
        if (mListener != null) {
            mListener.onButtonClicked(data[0] & 255);
        }
    }

    /**
     * See {@link BtSmartBaseServiceHandler}.
     */
    @Override
    void handleBtSmartCharacteristicMessage(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        if ((serviceUUID.compareTo(BtSmartDevice.BtSmartUuid.WEIGHTSCALE_SERVICE.getUuid()) == 0) &&
                (characteristicUUID.compareTo(BtSmartDevice.BtSmartUuid.WEIGHTSCALE_MEASURE.getUuid()) == 0)) {
            weightNotificationHandler(value);
        }
        else if ((serviceUUID.compareTo(BtSmartDevice.BtSmartUuid.WEIGHTSCALE_SERVICE.getUuid()) == 0) &&
                (characteristicUUID.compareTo(BtSmartDevice.BtSmartUuid.WEIGHTSCALE_BUTTON_NOTIF.getUuid()) == 0)) {
            buttonNotificationHandler(value);
        }
    }

    private Listener mListener;
}
