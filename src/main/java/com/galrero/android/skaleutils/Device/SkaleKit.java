/*
 * Drives a connected scale through the BtSmart controller base. Weight notifications reach
 * mWSListener, are zeroed against a tare level and passed to the WeightListener, while connection,
 * RSSI, battery and button events go to the SkaleListener. tare() either writes a command to the
 * scale or runs a software tare. In the software tare, each following reading goes to a
 * WeightStableChecker, and stable readings are averaged into the zero level until more than
 * TARE_WAIT_CNT have been counted. startMeasure subscribes to weight notifications and starts a
 * WaitReady thread that sends empty commands until the first value arrives.
 */
package com.galrero.android.skaleutils.Device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.galrero.android.skaleutils.Controller.WeightStableChecker;
import com.calterex.btsmart.BtSmartDevice.BtSmartUuid;
import com.calterex.btsmart.ServiceHandler.BtSmartBaseServiceHandler.BtSmartGattActionListener;
import com.calterex.btsmart.ServiceHandler.HealthThermometerHandler;
import com.calterex.btsmart.ServiceHandler.WeightScaleHandler;
import com.calterex.btsmart.Utils.BaseBtSmartDeviceController;

import java.util.UUID;

public class SkaleKit extends BaseBtSmartDeviceController {
	private static final String TAG = "SkaleKit";

	public enum ERROR {
		ERROR_INVALID_DEVICE,
	}

	public interface SkaleListener {
		void onConnected();
		void onDisconnected();
		void onRssiUpdate(int rssi);
		void onErrorOccur(ERROR error);
		void onBatteryLevelUpdate(int level);
		void onButtonClicked(int button);
	}

	public interface WeightListener {
		void onWeightUpdate(float weight);
	}

	/**
	 * A software tare ends on the sixth counted stable reading, because the count must exceed 5.
	 */
	private static final int TARE_WAIT_CNT = 5;
	private boolean mTareFlag;
	private float mTareZeroLevel;
	private int mTareCnt;

    /**
     * False until the first weight notification after startMeasure; WaitReady keeps polling while
     * it stays false.
     */
    private boolean mIsGetValue;
    private WaitReady mWaitReady;

	private long mButtonClickedTime;

	public static final float LEVEL_MAX = 2000.0f;
	public static final float LEVEL_MED = 1000.0f;
	public static final float LEVEL_LOW = 200.0f;

	private float mValue;

	protected WeightScaleHandler mWSHandler;
	protected HealthThermometerHandler mHTHandler;

	private SkaleListener mSkaleListener;
	private WeightListener mWeightListener;
	private WeightStableChecker mTareStableChecker;

	/**
	 * Private and only ever false here, so the software tare path and the zero-level subtraction
	 * are the ones that run.
	 */
	private boolean mTareFromHW = false;

	private WeightScaleHandler.Listener mWSListener = new WeightScaleHandler.Listener() {

		@Override
		public void onWeightNotified(float weight) {
			// The first reading shows that the scale is sending data, so the pending WaitReady
			// poller is told to stop.
			if (!mIsGetValue) {
				mIsGetValue = true;
				WaitReady waitReady = mWaitReady;
				if (waitReady != null) {
					waitReady.cancelWait();
					mWaitReady = null;
				}
			}

			mValue = weight;
			if (mTareFromHW) {
				if (mWeightListener != null) {
					mWeightListener.onWeightUpdate(weight);
				}
			} else {
				if (mTareFlag) {
			        handleTare();
				}
				// While a software tare is in progress, readings only update the zero level and
				// nothing is reported.
				if (mTareFlag) return;

				float w = weight - mTareZeroLevel;
				// Small negative drift snaps to zero: a weight of 100.02 with a zero level of
				// 100.05 gives -0.03, which is reported as 0.0, while -0.2 is reported unchanged.
				if (w < 0 && w > -0.05f) {
					w = 0.0f; 
				}
				if (mWeightListener != null) {
					mWeightListener.onWeightUpdate(w);
				}
			}
		}

		@Override
		public void onButtonClicked(int button) {

			long now = System.currentTimeMillis();
			// Debounce: a click within 500 ms of the last accepted click is dropped. With clicks
			// at 1000, 1300 and 1600 ms, the second is ignored and the third (600 ms after 1000)
			// is passed on.
			if (now - mButtonClickedTime < 500) return;

			mButtonClickedTime = now;

			if (mSkaleListener != null) {
				mSkaleListener.onButtonClicked(button);
			}
		}

    };

    private HealthThermometerHandler.Listener mHTListener = new HealthThermometerHandler.Listener() {

		@Override
		public void onTemperatureGet(float temp) {

		}

    };

    private WeightStableChecker.Listener mTareStableListener= new WeightStableChecker.Listener() {

        @Override
        public void onStableChange(boolean isStable) {
            // Only matters during a tare: becoming stable resets the zero level to the current
            // reading, and becoming unstable restarts the stable-reading count.
            if (mTareFlag) {
                if (isStable) {
                    mTareZeroLevel = mValue;
                } else {
                    mTareCnt = 0;
                }
            }
        }

    };

    private BtSmartGattActionListener mBtSmartGattActionListener = new BtSmartGattActionListener() {

		@Override
		public void onCharacteristicRead(UUID serviceUuid,
				UUID characteristicUuid, byte[] value) {

		}

		@Override
		public void onCharacteristicWriteComplete(UUID serviceUuid,
				UUID characteristicUuid, byte[] value) {

		}

    };



	public SkaleKit(Context context, BluetoothDevice device) {
		super(context, device);

        mWSHandler = new WeightScaleHandler();
        mWSHandler.setBtSmartGattActionListener(mBtSmartGattActionListener);
		mWSHandler.setListener(mWSListener);

		mHTHandler = new HealthThermometerHandler();
		mHTHandler.setBtSmartGattActionListener(mBtSmartGattActionListener);

    	mHTHandler.setListener(mHTListener);

    	mIsGetValue = false;

    	mTareStableChecker = new WeightStableChecker(mTareStableListener);
	}

	public float getWeight() {
		// In software mode this subtracts the zero level without the small-negative snap that
		// listeners get, and during a tare it uses a zero level that is still moving.
		return mTareFromHW ? mValue : (mValue - mTareZeroLevel);
	}

	public void setWeightListener(WeightListener listener) {
		mWeightListener = listener;
	}

	public void setSkaleListener(SkaleListener listener) {
		mSkaleListener = listener;
	}

	public void tare() {

		if (mTareFromHW) {
            byte[] value = new byte[] { 0x10, 0 };
            mDevice.writeCharacteristicValue(0,
                    BtSmartUuid.WEIGHTSCALE_SERVICE.getUuid(),
                    BtSmartUuid.WEIGHTSCALE_COMMAND.getUuid(),
                    value, mWSHandler);
		} else {
			tareBySoftWare();
		}
	}

	/**
	 * Resets the first-value flag so the new WaitReady polls until a notification arrives.
	 */
	public void startMeasure() {
        mIsGetValue = false;
		mDevice.requestCharacteristicNotification(0,
                BtSmartUuid.WEIGHTSCALE_SERVICE.getUuid(),
                BtSmartUuid.WEIGHTSCALE_MEASURE.getUuid(), mWSHandler);

		mDevice.requestCharacteristicNotification(0,
                BtSmartUuid.WEIGHTSCALE_SERVICE.getUuid(),
                BtSmartUuid.WEIGHTSCALE_MEASURE.getUuid(), mWSHandler);

        mWaitReady = new WaitReady();
        mWaitReady.start();
	}

	public void startListenButton() {
		mDevice.requestCharacteristicNotification(0,
                BtSmartUuid.WEIGHTSCALE_SERVICE.getUuid(),
                BtSmartUuid.WEIGHTSCALE_BUTTON_NOTIF.getUuid(), mWSHandler);

		mDevice.requestCharacteristicNotification(0,
                BtSmartUuid.WEIGHTSCALE_SERVICE.getUuid(),
                BtSmartUuid.WEIGHTSCALE_BUTTON_NOTIF.getUuid(), mWSHandler);
	}

	/**
	 * Waits 2 s, then sends an empty command every 500 ms up to 10 times, about 7 s in all,
	 * stopping early when a value arrives or cancelWait is called.
	 */
	private class WaitReady extends Thread {

		private boolean mRun;

		public WaitReady() {
		    mRun = true;
		}

		@Override
		public void run() {
		    try {
                sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
		    int cnt = 0;
			while (!mIsGetValue && mRun && cnt < 10) {

				// Poke the scale until the first weight value arrives
				sendEmptyCommand();

			    cnt++;
				try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Clears the field only if it still points to this thread, so a newer poller started
			// by a later startMeasure stays referenced.
			if (mWaitReady == this) {
				mWaitReady = null;
			}
		}

		public void cancelWait() {
		    mRun = false;
		}

	}

	/**
	 * Marking the checker unstable makes counting wait for a fresh stable period before any
	 * reading is averaged into the zero level.
	 */
	private void tareBySoftWare() {
		mTareCnt = 0;
		mTareFlag = true;
        mTareStableChecker.setUnstable();
	}

	private void handleTare() {
        mTareStableChecker.check(mValue);
        if (mTareStableChecker.isStable()) {
            mTareCnt++;
			// Each stable reading halves the gap between the zero level and the reading: with zero
			// 10.0 and readings of 10.4, the zero level goes to 10.2 and then to 10.3.
			mTareZeroLevel = (mValue + mTareZeroLevel) / 2.0f;
			if (mTareCnt > TARE_WAIT_CNT) {
				mTareFlag = false;
			}
		}
    }

	private void sendEmptyCommand() {
	    byte[] value = new byte[] { 0x00, 0x00 };
        mDevice.writeCharacteristicValue(0,
                BtSmartUuid.WEIGHTSCALE_SERVICE.getUuid(),
                BtSmartUuid.WEIGHTSCALE_COMMAND.getUuid(),
                value, mWSHandler);
	}

	@Override
	protected void onDeviceConnected() {
		if (mSkaleListener != null) {
			mSkaleListener.onConnected();
			
			// The service check runs only when a SkaleListener is set, and it comes after
			// onConnected has already been delivered.
			if (!mDevice.hasService(BtSmartUuid.WEIGHTSCALE_SERVICE.getUuid())) {
				mSkaleListener.onErrorOccur(ERROR.ERROR_INVALID_DEVICE);	
			}
		}
	}

	@Override
	protected void onDeviceDisconnected() {
		if (mSkaleListener != null) {
			mSkaleListener.onDisconnected();
		}

		// Read into a local because the weight callback can set the field to null in the meantime.
		WaitReady waitReady = mWaitReady;
		if (waitReady != null) {
		    waitReady.cancelWait();
		}
	}

	@Override
	protected void onDeviceRssiUpdate(int rssi) {
		if (mSkaleListener != null) {
			mSkaleListener.onRssiUpdate(rssi);
		}
	}

	@Override
	protected void onDeviceBatteryLevelUpdate(int level) {
		if (mSkaleListener != null) {
			mSkaleListener.onBatteryLevelUpdate(level);
		}
	}

	@Override
	protected void onDeviceBondRequest() {

	}

	@Override
	protected void onDeviceBonded() {

	}

	/**
	 * Above 1000 no decimals are shown: 1500.4 gives "1500", and 999.96 gives "1000.0". The
	 * default locale decides the decimal separator.
	 */
	public static String getDisplayString(float w) {
		if (w > LEVEL_MED) {
			return String.format("%1.0f", w);
		} else {
			return String.format("%1.1f", w);
		}
	}


}
