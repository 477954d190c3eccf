package com.calterex.btsmart.ServiceHandler;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calterex.btsmart.BtSmartDevice;

import java.util.UUID;

public class CSCHandler extends BtSmartBaseServiceHandler
{
    /**
     * Configuration listener interface.
     */
    public interface CSCConfigListener {
        /**
         * Called when sensor location is returned from device.
         *
         * @param locationId Numeric location ID.
         * @param location location ID decoded to a string description.
         */
        public void onGetSensorLocation(int locationId, String location);

        /**
         * Called when sensor feature is returned from device.
         *
         * @param crankSupport Crank (cadence) is supported
         * @param wheelSupport Wheel (speed) is supported.
         * @param multiSupport Feature bit 2 is set.
         */
        public void onGetSensorFeature(boolean crankSupport, boolean wheelSupport, boolean multiSupport);
    }

    /**
     * Measurement listener interface.
     */
    public interface CSCMeasureListener {
        /**
         * Called when wheel speed data is returned from device.
         *
         * @param speed Wheel speed in revolutions per minute
         * @param revCount Absolute wheel revolution count
         * @param lastTime Time of last wheel revolution
         */
        public void onWheelEvent(float speed, long revCount, float lastTime);

        /**
         * Called when crank (cadence) data is returned from device.
         *
         * @param cadence Cadence in RPM.
         * @param revCount Absolute crank revolution count
         * @param lastTime Time of last crank revolution
         */
        public void onCrankEvent(float cadence, int revCount, float lastTime);
    }

    private static final String TAG = "CSCHandler";

    /**
     * Applications using this class should call this method to specify the listener
     * which will handle any BT Smart characteristic messages about configuration.
     *
     * @param listener Listener interface.
     */
    public void setCSCConfigListener(CSCConfigListener listener) {
        mCSCConfigListener = listener;
    }

    /**
     * Applications using this class should call this method to specify the listener
     * which will handle any BT Smart characteristic messages about measurement.
     *
     * @param listener Listener interface.
     */
    public void setCSCMeasureListener(CSCMeasureListener listener) {
        mCSCMeasureListener = listener;
    }

    public boolean isCrankSupport() {
        return mIsCrankSupport;
    }

    public boolean isWheelSupport() {
        return mIsWheelSupport;
    }

    public boolean isMultiSupport() {
        return mIsMultiSupport;
    }

    public int getLocationId() {
        return mLocationId;
    }

    public String getLocation() {
        if (mLocationId >= 0 && mLocationId < locations.length) {
            return locations[mLocationId];
        }
        return "Not recognised";
    }

    /*
     * Handles sensor location information.
     */
    private void sensorLocationHandler(int locId) {
        mLocationId = locId;
        String locStr = "Not recognised";
        if (locId >= 0 && locId < locations.length) {
            locStr = locations[locId];
        }
        if (mCSCConfigListener != null) {
            mCSCConfigListener.onGetSensorLocation(locId, locStr);
        }
    }

    /*
     * Handles sensor feature information.
     */
    private void sensorFeatureHandler(byte feature) {
        boolean supWheel = false;
        boolean supCrank = false;
        boolean supMulti = false;
        if ((feature & 0x01) > 0) supWheel = true;
        if ((feature & 0x02) > 0) supCrank = true;
        if ((feature & 0x04) > 0) supMulti = true;
        mIsWheelSupport = supWheel;
        mIsCrankSupport = supCrank;
        mIsMultiSupport = supMulti;
        if (mCSCConfigListener != null) {
            mCSCConfigListener.onGetSensorFeature(supCrank, supWheel, supMulti);
        }
    }

    /*
     * Handles CSC measurement information.
     */
    private void handleCSCMeasurement(byte[] data) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BtSmartDevice.BtSmartUuid.CSC_MEASUREMENT.getUuid(),
                0,
                0);
        characteristic.setValue(data);
        boolean wheelUpdate = (data[0] & 0x01) != 0;
        boolean crankUpdate = (data[0] & 0x02) != 0;
        long wheelRevs = 0;
        int wheelTime = 0;
        int crankRevs = 0;
        int crankTime = 0;

        if (wheelUpdate) {
            wheelRevs = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 1);
            wheelTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 5);
            if (crankUpdate) {
                crankRevs = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 7);
                crankTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 9);
            }
        }
        else if (crankUpdate) {
            crankRevs = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
            crankTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3);
        }

        if (wheelUpdate) {
            float speed = 0.0F;
            if (lastWheelRevs >= 0) {
                float timeDiff;
                if (wheelTime < lastWheelTime) {
                    timeDiff = (0xFFFF - lastWheelTime + wheelTime + 1) / 1024.0F;
                }
                else {
                    timeDiff = (wheelTime - lastWheelTime) / 1024.0F;
                }
                totalTime += timeDiff;
                float revDiff;
                if (wheelRevs < lastWheelRevs) {
                    revDiff = 0xFFFFFFFFL - lastWheelRevs + wheelRevs + 1;
                }
                else {
                    revDiff = wheelRevs - lastWheelRevs;
                }
                float distanceDiff = revDiff * wheelCircumferenceMetres;
                totalDistance += distanceDiff;
                float metresPerSecond = distanceDiff / timeDiff;
                if (metresPerSecond >= 0.0F) {
                    speed = 60 * ((metresPerSecond / wheelCircumferenceMetres));
                }
            }
            lastWheelRevs = wheelRevs;
            lastWheelTime = wheelTime;
            if (mCSCMeasureListener != null) {
                mCSCMeasureListener.onWheelEvent(speed, wheelRevs, wheelTime);
            }
        }
        if (crankUpdate) {
            float cadence = 0.0F;
            if (lastCrankRevs >= 0) {
                float revDiff;
                if (crankRevs < lastCrankRevs) {
                    revDiff = 0xFFFF - lastCrankRevs + crankRevs + 1;
                }
                else {
                    revDiff = crankRevs - lastCrankRevs;
                }
                float timeDiff;
                if (crankTime < lastCrankTime) {
                    timeDiff = 0xFFFF - lastCrankTime + crankTime + 1;
                }
                else {
                    timeDiff = crankTime - lastCrankTime;
                }
                timeDiff /= 1024.0F;
                if (timeDiff > 0.0F) {
                    cadence = (60.0F * (revDiff / timeDiff));
                }
            }
            lastCrankRevs = crankRevs;
            lastCrankTime = crankTime;

            if (mCSCMeasureListener != null) {
                mCSCMeasureListener.onCrankEvent(cadence, crankRevs, crankTime);
            }
        }

    }

    /**
     * See {@link BtSmartBaseServiceHandler}.
     */
    @Override
    void handleBtSmartCharacteristicMessage(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        if ((serviceUUID.compareTo(BtSmartDevice.BtSmartUuid.CSC_SERVICE.getUuid()) == 0) &&
                (characteristicUUID.compareTo(BtSmartDevice.BtSmartUuid.CSC_MEASUREMENT.getUuid()) == 0)) {
            handleCSCMeasurement(value);
        }
        else if ((serviceUUID.compareTo(BtSmartDevice.BtSmartUuid.CSC_SERVICE.getUuid()) == 0) &&
                (characteristicUUID.compareTo(BtSmartDevice.BtSmartUuid.CSC_FEATURE.getUuid()) == 0)) {
            sensorFeatureHandler(value[0]);
        }
        else if ((serviceUUID.compareTo(BtSmartDevice.BtSmartUuid.CSC_SERVICE.getUuid()) == 0) &&
                (characteristicUUID.compareTo(BtSmartDevice.BtSmartUuid.SENSOR_LOCATION.getUuid()) == 0)) {
            sensorLocationHandler(value[0]);
        }
    }

    private int mLocationId = -1;

    private boolean mIsCrankSupport = false;
    private boolean mIsWheelSupport = false;
    private boolean mIsMultiSupport = false;

    private CSCConfigListener mCSCConfigListener;
    private CSCMeasureListener mCSCMeasureListener;

    private final String[] locations = {
            "Other",
            "Top of shoe",
            "In shoe",
            "Hip",
            "Front wheel",
            "Left crank",
            "Right crank",
            "Left pedal",
            "Right pedal",
            "Front hub",
            "Rear dropout",
            "Chainstay",
            "Rear wheel",
            "Rear hub"
    };

    private long lastWheelRevs = -1;
    private int lastWheelTime = -1;
    private int lastCrankRevs = -1;
    private int lastCrankTime = -1;
    private double totalDistance = 0;
    private double totalTime = 0;
    private float wheelCircumferenceMetres = 2.0F;
}
