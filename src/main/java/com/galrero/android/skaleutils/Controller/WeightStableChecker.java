package com.galrero.android.skaleutils.Controller;

/**
 * Tells whether the weight has settled: it is stable while the last STABLE_COUNT readings lie
 * within STABLE_RANGE of each other. The callers give no count or range; these are chosen here.
 */
public class WeightStableChecker {

	public interface Listener {
		void onStableChange(boolean isStable);
	}

	private static final int STABLE_COUNT = 3;
	private static final float STABLE_RANGE = 0.5f;

	private Listener mListener;
	private float[] mValues = new float[STABLE_COUNT];
	private int mCount;
	private int mIndex;
	private boolean mIsStable;

	public WeightStableChecker(Listener listener) {
		mListener = listener;
	}

	public void check(float value) {
		mValues[mIndex] = value;
		mIndex = (mIndex + 1) % STABLE_COUNT;
		if (mCount < STABLE_COUNT) {
			mCount++;
		}

		boolean stable = false;
		if (mCount == STABLE_COUNT) {
			float min = mValues[0];
			float max = mValues[0];
			for (float v : mValues) {
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
			stable = (max - min) <= STABLE_RANGE;
		}

		// The listener hears only changes.
		if (stable != mIsStable) {
			mIsStable = stable;
			if (mListener != null) {
				mListener.onStableChange(stable);
			}
		}
	}

	public boolean isStable() {
		return mIsStable;
	}

	public void setUnstable() {
		// Earlier readings are dropped, so stability needs STABLE_COUNT new readings.
		mCount = 0;
		mIndex = 0;
		mIsStable = false;
	}
}
