package com.calterex.btsmart.ServiceHandler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;

import com.calterex.btsmart.BtSmartDevice;

import java.util.UUID;

public abstract class BtSmartBaseServiceHandler extends Handler
{
    /**
     * Listener interface.
     */
    public interface BtSmartGattActionListener {
        /**
         * Called when characteristic has been read from device.
         *
         * @param serviceUuid service UUID.
         * @param charUuid characteristic UUID.
         * @param value characteristic value.
         */
        public void onCharacteristicRead(UUID serviceUuid, UUID charUuid, byte[] value);

        /**
         * Called when characteristic has been written to device.
         *
         * @param serviceUuid service UUID.
         * @param charUuid characteristic UUID.
         * @param value characteristic value.
         */
        public void onCharacteristicWriteComplete(UUID serviceUuid, UUID charUuid, byte[] value);
    }

    /**
     * Applications using this class should call this method to specify the listener
     * which will handle any BT Smart GATT Actions.
     *
     * @param listener Listener interface.
     */
    public void setBtSmartGattActionListener(BtSmartGattActionListener listener) {
        mGattActionListener = listener;
    }

    /**
     * See {@link Handler}.
     */
    @Override
    public void handleMessage(Message message)
    {
        switch(message.what){
            case BtSmartDevice.MESSAGE_WRITE_COMPLETE:
                Bundle writeBundle = message.getData();
                UUID serviceUuid = ((ParcelUuid) writeBundle.getParcelable("SERVUUID")).getUuid();
                UUID charUuid = ((ParcelUuid) writeBundle.getParcelable("CHARUUID")).getUuid();
                byte[] writeData = writeBundle.getByteArray("CVALUE");
                if (mGattActionListener != null) {
                    mGattActionListener.onCharacteristicWriteComplete(serviceUuid, charUuid, writeData);
                }
                // falls through: a written value is also handled as characteristic data

            case BtSmartDevice.MESSAGE_CHARACTERISTIC_VALUE:
                Bundle readBundle = message.getData();
                UUID readServiceUuid = ((ParcelUuid) readBundle.getParcelable("SERVUUID")).getUuid();
                UUID readCharUuid = ((ParcelUuid) readBundle.getParcelable("CHARUUID")).getUuid();
                byte[] readData = readBundle.getByteArray("CVALUE");
                handleBtSmartCharacteristicMessage(readServiceUuid, readCharUuid, readData);
                break;

            default:
                break;
        }
    }

    /**
     * When inherited classes (that handle BT Smart messages from characteristics)
     * need to handle their own messages they must @override @handleBtSmartCharacteristicMessage
     * @param serviceUuid service UUID.
     * @param characteristicUuid characteristic UUID.
     * @param value characteristic value.
     */
    abstract void handleBtSmartCharacteristicMessage(UUID serviceUuid, UUID characteristicUuid, byte[] value);

    protected BtSmartGattActionListener mGattActionListener;
}
