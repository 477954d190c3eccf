/*
 * Finds nearby Bluetooth LE devices and reports them to one OnDiscoveryListener, with every
 * callback re-posted through a Handler to the thread that built the finder. startDiscovery starts
 * the BtSmartScanner only when the device supports LE and no scan is running. mScanListener then
 * reports each scanned device through onFindDevice, which subclasses override to filter. When a
 * scan ends, it restarts if looping is on and discovery was not cancelled; otherwise it clears the
 * discovering flag and reports the finish. cancelDiscovery clears that flag before stopping the
 * scan, so the finish callback ends the loop instead of restarting it.
 */
package com.galrero.android.skaleutils.Device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.calterex.btsmart.BtSmartScanner;

public class BTDeviceFinder {

	private static final String TAG = "SkaleUtils";

	public static final int BT_NONE = -1;
	public static final int BT_OFF = 0;
	public static final int BT_READY = 1;

	public static final int DEVICE_TYPE_BT3 = 0;
	public static final int DEVICE_TYPE_BT4 = 1;

	public interface OnDiscoveryListener {
		void onDiscoveryStart();
		void onDeviceScanned(BluetoothDeviceInfo info);
		void onDiscoveryFinish();
	}

	/**
	 * Inner (non-static) class, so each instance belongs to the finder that created it;
	 * onFindDevice fills it before handing it to the listener.
	 */
	public class BluetoothDeviceInfo
	{
		public BluetoothDevice device;
		public int type;
	}

	/**
	 * Set by startDiscovery and cleared by cancel, close or a non-looping finish; it blocks a
	 * second start and decides whether onScanFinish restarts the scan.
	 */
	private boolean mIsDiscovering;
	private boolean mIsFirstTime;
	private boolean mIsLooping;

	private OnDiscoveryListener mOnDiscoveryListener;
	private Handler mHandler;

	protected Context mContext;
	private BluetoothAdapter mBluetoothAdapter;
	private BtSmartScanner mBtSmartScanner;

	/**
	 * Scanner callbacks are re-posted to mHandler, and the listener is checked again inside each
	 * Runnable because it can be set to null between the post and the run.
	 */
	private BtSmartScanner.ScanListener mScanListener = new BtSmartScanner.ScanListener() {

		@Override
		public void onScanStart() {
			if (mOnDiscoveryListener != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mOnDiscoveryListener != null) {
							mOnDiscoveryListener.onDiscoveryStart();
						}
					}
				});
			}
		}

		@Override
		public void onDeviceScanned(BluetoothDevice device, BtSmartScanner.ScanInfo info) {
			onFindDevice(device, DEVICE_TYPE_BT4);
		}

		@Override
		public void onScanFinish() {
			// In loop mode the scan is restarted until discovery is cancelled
			if (!(mIsLooping && mIsDiscovering)) {
				mIsDiscovering = false;
				if (mOnDiscoveryListener != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mOnDiscoveryListener != null) {
								mOnDiscoveryListener.onDiscoveryFinish();
							}
						}
					});
				}
			} else {
				mBtSmartScanner.startScan();
			}
		}
	};

	@SuppressLint("InlinedApi")
	public BTDeviceFinder(Context context) {
		mContext = context;
		// A no-argument Handler binds to the calling thread's Looper, so the finder must be built
		// on a thread that has one, usually the main thread.
		mHandler = new Handler();

		// Before API 18 the adapter comes from the static getter; from 18 on it comes from the
		// BluetoothManager system service.
		if (Build.VERSION.SDK_INT < 18) {
    		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	} else {
    		final BluetoothManager bluetoothManager =
    				(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    		mBluetoothAdapter = bluetoothManager.getAdapter();
    	}

		// Without the LE feature no scanner is created, and startDiscovery and cancelDiscovery
		// then do nothing.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
			mBtSmartScanner = new BtSmartScanner(mBluetoothAdapter);
			mBtSmartScanner.setScanListener(mScanListener);
		}

		mIsFirstTime = true;

		mIsDiscovering = false;
		mIsLooping = false;
	}

	public void startDiscovery() {
		if (mBtSmartScanner != null && !mIsDiscovering) {

			mIsDiscovering = true;
			mBtSmartScanner.startScan();
		}
	}

	public void setLoop(boolean loop) {
		mIsLooping = loop;
	}

	public void cancelDiscovery() {
		if (mBtSmartScanner != null) {

			// Cleared before stopScan so that a finish callback triggered by the stop reports the
			// finish instead of restarting a looping scan.
			mIsDiscovering = false;

			mBtSmartScanner.stopScan();
		}
	}

	public boolean isBluetoothEnable() {

		return mBluetoothAdapter.isEnabled();

	}

	public boolean isDiscovering() {
		return mIsDiscovering;
	}

    public void close() {
        // Only a running discovery is stopped; the adapter's classic discovery is also cancelled
        // if it is active.
        if (mIsDiscovering) {
            mIsDiscovering = false;
            mBtSmartScanner.stopScan();
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
        }
    }

    public void setOnDiscoveryListener(OnDiscoveryListener listener){
        mOnDiscoveryListener = listener;
    }

	/**
	 * Devices without a name are dropped before anything is posted, so listeners only ever receive
	 * named devices.
	 */
	protected void onFindDevice(final BluetoothDevice device, final int type) {
		if (device != null && device.getName()!= null) {
		    if (mOnDiscoveryListener != null) {
    			mHandler.post(new Runnable() {
    				@Override
    				public void run() {
    					if (mOnDiscoveryListener != null) {

    					    BluetoothDeviceInfo info = new BluetoothDeviceInfo();

    						info.device = device;
    						info.type = DEVICE_TYPE_BT4;


    						mOnDiscoveryListener.onDeviceScanned(info);
    					}
    				}
    			});
            }
		}
	}
}
