/*
 * Runs a timed Bluetooth LE scan through BluetoothAdapter and reports matching devices to a single
 * ScanListener. startScan posts a timeout on mHandler, starts the platform scan with the UUID
 * filter and calls onScanStart. The scan ends when stopScan is called or the timeout fires, and
 * either path clears mScanning and calls onScanFinish. Each advertisement reaches mLeScanCallback,
 * which parses its service UUIDs with uuidsFromAdvert and forwards a device only when it passes
 * the filter.
 */
package com.calterex.btsmart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BtSmartScanner
{
    /**
     * The tag used for logging by this class.
     */
    private static final String TAG = "BtSmartScanner";

    /**
     * Read each time a scan starts, so a change takes effect at the next startScan.
     */
    protected long mScanPeriodMillis = 10000;   //Stops scanning after predefined period.
    private boolean mScanning;

    private BluetoothAdapter mBtAdapter = null;
    /**
     * The no-argument constructor binds this Handler to the Looper of the constructing thread, so
     * the timeout and its onScanFinish run on that thread.
     */
    private Handler mHandler = new Handler();   //Handler used for dealing with scan timeout.

    /**
     * A null or empty filter accepts every advertisement; otherwise it goes to the platform scan
     * and is also checked per advert in mLeScanCallback.
     */
    private UUID[] mUuidFilter;

    private ScanListener mScanListener;

    public BtSmartScanner(BluetoothAdapter adapter) {
        mBtAdapter = adapter;
        mScanning = false;
    }

    public void setScanFilter(UUID[] filter) {
        // The clone keeps later edits by the caller out of the filter. A null argument throws
        // NullPointerException here.
        mUuidFilter = filter.clone();
    }

    public interface ScanListener {
        public void onDeviceScanned(BluetoothDevice device, ScanInfo info);
        public void onScanStart();
        public void onScanFinish();
    }

    /**
     * This is a non-static inner class, so each instance holds a reference to its scanner; the
     * rssi is that of the single packet that produced it.
     */
    public class ScanInfo {
        public String name;
        public String address;
        public int rssi;
        public ScanInfo(String name, String address, int rssi) {
            this.name = name;
            this.address = address;
            this.rssi = rssi;
        }
    }

    public void setScanListener(ScanListener listener) {
        mScanListener = listener;
    }

    public void startScan() {
        Log.d(TAG, "startScean, current scanning = "+mScanning);
        // The flag check keeps a second start from posting another timeout or restarting the
        // platform scan.
        if (!mScanning) {
            scanLeDevice(true);
        }
    }

    public void stopScan() {
        Log.d(TAG, "stopScan, current scanning = "+mScanning);
        if (mScanning) {
            scanLeDevice(false);
        }
    }

    public boolean isScanning() {
        return mScanning;
    }

    //this terminates the scan when the event timeout is reached.
    private Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            // Runs on mHandler after mScanPeriodMillis and mirrors the stop branch of
            // scanLeDevice, except that there is no pending timeout left to remove.
            mBtAdapter.stopLeScan(mLeScanCallback);
            mScanning = false;
            if (mScanListener != null) {
                mScanListener.onScanFinish();
            }
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    boolean found = false;
                    if (mUuidFilter == null || mUuidFilter.length == 0) {
                        found = true;
                    }
                    else if (scanRecord != null) {
                        List<UUID> scanUuids = uuidsFromAdvert(scanRecord);
                        for (UUID filter : mUuidFilter) {
                            // One shared UUID is enough: with filter {A, B} and an advert listing
                            // only B, the device is reported.
                            if (scanUuids.contains(filter)) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (found) {
                        ScanInfo info = new ScanInfo(device.getName(), device.getAddress(), rssi);

                        if (mScanListener != null) {
                            mScanListener.onDeviceScanned(device, info);
                        }
                    }
                }
            };

    private void scanLeDevice(boolean enable) {
        if (enable) {
            // Start scanning for BTSmart device
            mHandler.postDelayed(scanTimeout, mScanPeriodMillis);
            clearScanResults();
            // The timeout was posted just before this call, so every started scan has a pending
            // finish.
            mBtAdapter.startLeScan(mUuidFilter, mLeScanCallback);
            mScanning = true;
            if (mScanListener != null) {
                mScanListener.onScanStart();
            }
        } else {
            // Removing the pending timeout first stops it from firing a second onScanFinish after
            // a manual stop.
            mHandler.removeCallbacks(scanTimeout);
            mBtAdapter.stopLeScan(mLeScanCallback);
            Log.d(TAG,"stopLescan");
            mScanning = false;
            Log.d("mScanListener","mScanListener");
            if (mScanListener != null) {
                mScanListener.onScanFinish();
            }
        }
    }

    private void clearScanResults() {


    }

    /**
     * Walks the advert as a series of structures, each being a length byte (counting type plus
     * data), a type byte and the data. For [03, 03, 0D, 18]: len is 3, dataEnd is 3 and type is
     * 0x03; one UUID 0x180D is read, byteIndex becomes 4 and the loop ends.
     */
    private List<UUID> uuidsFromAdvert(byte[] advertData) {

        List<UUID> uuids = new ArrayList<UUID>();
        int byteIndex = 0;
        while (byteIndex < advertData.length - 1) {
            int len = advertData[byteIndex++] & 255;
            // A zero length marks the end of the meaningful data.
            if (len == 0)
                break;
            int dataEnd = byteIndex + len - 1;
            // A structure that claims bytes past the array discards everything gathered so far, so
            // the result is an empty list.
            if (dataEnd >= advertData.length)
            {
                // data too long for packet, give up.
                uuids.clear();
                break;
            }
            // The type is read as a signed byte, so values above 0x7F are negative and fall to
            // default.
            int type = advertData[byteIndex++];
            switch(type)
            {
                case 0x02:  // 16 bit UUIDs, truncated
                case 0x03:  // 16 bit UUIDs, complete
                    while (byteIndex < dataEnd)
                    {
                        // The low byte comes first. The value fills the first field of the
                        // Bluetooth base UUID, so 0x180D gives
                        // 0000180d-0000-1000-8000-00805f9b34fb.
                        int uuid16 = (int)(advertData[byteIndex+0])&255 | (((int)(advertData[byteIndex+1])&255)<<8);
                        byteIndex += 2;
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case 0x06:  // 128 bit UUIDs
                case 0x07:
                    // This holds only while 16 bytes remain up to dataEnd inclusive (byteIndex +
                    // 15 <= dataEnd).
                    while (byteIndex < dataEnd - 14)
                    {
                        long lb = (
                                ((long)(advertData[byteIndex++])&255)<<56 |
                                        ((long)(advertData[byteIndex++])&255)<<48 |
                                        ((long)(advertData[byteIndex++])&255)<<40 |
                                        ((long)(advertData[byteIndex++])&255)<<32 |
                                        ((long)(advertData[byteIndex++])&255)<<24 |
                                        ((long)(advertData[byteIndex++])&255)<<16 |
                                        ((long)(advertData[byteIndex++])&255)<<8 |
                                        ((long)(advertData[byteIndex++])&255)<<0);
                        long mb = (
                                ((long)(advertData[byteIndex++])&255)<<56 |
                                        ((long)(advertData[byteIndex++])&255)<<48 |
                                        ((long)(advertData[byteIndex++])&255)<<40 |
                                        ((long)(advertData[byteIndex++])&255)<<32 |
                                        ((long)(advertData[byteIndex++])&255)<<24 |
                                        ((long)(advertData[byteIndex++])&255)<<16 |
                                        ((long)(advertData[byteIndex++])&255)<<8 |
                                        ((long)(advertData[byteIndex++])&255)<<0);
                        // The advert sends the least significant byte first, so each half is read
                        // big-endian and then byte-reversed, and the later eight bytes become the
                        // most significant half.
                        uuids.add(new UUID(Long.reverseBytes(mb), Long.reverseBytes(lb)));
                    }
                    break;
                default:
                    break;
            }
            // Jumps to the next structure whatever the switch consumed, which also skips unknown
            // types.
            byteIndex = dataEnd+1;
        }
        return uuids;
    }
}
