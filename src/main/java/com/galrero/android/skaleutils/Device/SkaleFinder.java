/*
 * Restricts BTDeviceFinder results to devices whose name starts with "Skale", and detaches the
 * listener on cancel so that callbacks already posted deliver nothing.
 */
package com.galrero.android.skaleutils.Device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class SkaleFinder extends BTDeviceFinder {

	private static final String TAG = "SkaleUtils";

	public SkaleFinder(Context context) {
		super(context);
	}

	@Override
	public void close() {
		super.close();

	}

	@Override
	protected void onFindDevice(BluetoothDevice device, int type) {
		if (device != null && device.getName()!= null) {
			if (device.getName().startsWith("Skale")) {
				super.onFindDevice(device, type);
			}
		}
	}

	@Override
	public void cancelDiscovery() {
		// The listener is cleared before stopping, so the posted Runnables see null and skip their
		// start, device and finish calls.
		setOnDiscoveryListener(null);
		super.cancelDiscovery();
	}
}
