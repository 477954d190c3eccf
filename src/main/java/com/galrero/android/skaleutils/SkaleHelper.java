package com.galrero.android.skaleutils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.galrero.android.skaleutils.Device.BTDeviceFinder;
import com.galrero.android.skaleutils.Device.SkaleFinder;
import com.galrero.android.skaleutils.Device.SkaleKit;

/**
 * Connects to the first scale found. resume() starts discovery; the first "Skale" device found is
 * connected, its weight and buttons are listened to and onConnectResult(true) is reported. When
 * discovery ends without a scale, onConnectResult(false) is reported. pause() stops discovery and
 * disconnects. Call it on the main thread.
 */
public class SkaleHelper {

	public interface Listener {
		void onWeightUpdate(float weight);
		void onBatteryLevelUpdate(int batteryLevel);
		void onBindRequest();
		void onBond();
		void onButtonClicked(int index);
		void onConnectResult(boolean connected);
		void onDisconnected();
	}

	private Context mContext;
	private Listener mListener;
	private SkaleFinder mSkaleFinder;
	private SkaleKit mSkaleKit;

	private BTDeviceFinder.OnDiscoveryListener mDiscoveryListener = new BTDeviceFinder.OnDiscoveryListener() {

		@Override
		public void onDiscoveryStart() {
		}

		@Override
		public void onDeviceScanned(BTDeviceFinder.BluetoothDeviceInfo info) {
			// Cancelling clears this listener, so only the first scale found is taken.
			mSkaleFinder.cancelDiscovery();

			mSkaleKit = new SkaleKit(mContext, info.device);
			mSkaleKit.setSkaleListener(mSkaleListener);
			mSkaleKit.setWeightListener(mWeightListener);
			mSkaleKit.connect();
		}

		@Override
		public void onDiscoveryFinish() {
			// Reached only when discovery ended without a scale.
			if (mListener != null) {
				mListener.onConnectResult(false);
			}
		}
	};

	private SkaleKit.SkaleListener mSkaleListener = new SkaleKit.SkaleListener() {

		@Override
		public void onConnected() {
			mSkaleKit.startMeasure();
			mSkaleKit.startListenButton();
			if (mListener != null) {
				mListener.onConnectResult(true);
			}
		}

		@Override
		public void onDisconnected() {
			if (mListener != null) {
				mListener.onDisconnected();
			}
		}

		@Override
		public void onRssiUpdate(int rssi) {
		}

		@Override
		public void onErrorOccur(SkaleKit.ERROR error) {
			// The device has no weight scale service: drop it.
			mSkaleKit.disconnect();
		}

		@Override
		public void onBatteryLevelUpdate(int level) {
			if (mListener != null) {
				mListener.onBatteryLevelUpdate(level);
			}
		}

		@Override
		public void onButtonClicked(int button) {
			if (mListener != null) {
				mListener.onButtonClicked(button);
			}
		}
	};

	private SkaleKit.WeightListener mWeightListener = new SkaleKit.WeightListener() {

		@Override
		public void onWeightUpdate(float weight) {
			if (mListener != null) {
				mListener.onWeightUpdate(weight);
			}
		}
	};

	public SkaleHelper(Context context) {
		mContext = context;
		mSkaleFinder = new SkaleFinder(context);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public boolean isBluetoothEnable() {
		return mSkaleFinder.isBluetoothEnable();
	}

	/**
	 * Scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT from Android 12, and a
	 * location permission from Android 6 before that.
	 */
	public static boolean hasPermission(Context context) {
		if (Build.VERSION.SDK_INT >= 31) {
			return context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
					&& context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
		}
		if (Build.VERSION.SDK_INT >= 23) {
			return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					|| context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		}
		return true;
	}

	public void resume() {
		// cancelDiscovery clears the discovery listener, so it is set again each time.
		mSkaleFinder.setOnDiscoveryListener(mDiscoveryListener);
		mSkaleFinder.startDiscovery();
	}

	public void pause() {
		mSkaleFinder.cancelDiscovery();
		if (mSkaleKit != null) {
			// onDisconnected follows from the device.
			mSkaleKit.disconnect();
			mSkaleKit = null;
		} else if (mListener != null) {
			// No scale was found: nothing to disconnect.
			mListener.onDisconnected();
		}
	}
}
