/*
 * Turns accelerometer readings into shake events for an OnShakeListener. Each reading has its
 * gravity part removed by a low-pass filter. At most one reading per 200 ms is compared with the
 * previous one, and a strong change counts toward a shake. After four strong changes the listener
 * fires, but a gap of more than 500 ms with no strong change clears the count. The constructor
 * registers with the sensor service; pause and resume unregister and register again.
 */
package com.dianping.t.ui.activity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

public class ShakeListenerHelper implements SensorEventListener {
	/**
	 * A reading counts as strong when the summed absolute change over the three axes is above this
	 * value. The constructor lowers it to 6 on one device model.
	 */
	private int FORCE_THRESHOLD = 10;
	/**
	 * These are the minimum ms between compared readings, the ms of calm that reset the count, and
	 * the number of strong readings per shake.
	 */
	private static final int TIME_THRESHOLD = 200;
	private static final int SHAKE_TIMEOUT = 500;
	private static final int SHAKE_COUNT = 4;

	private SensorManager mSensorManager;
	private OnShakeListener mShakeListener;
	private Context mContext;
	private long mLastTime;

	private int mShakeCount = 0;
	private long mLastForce = 0;
	private float mLastX = -1.0f, mLastY = -1.0f, mLastZ = -1.0f;
	private float[] gravity = new float[3];

	public ShakeListenerHelper(Context context) {
		mContext = context;
		// GT-I9300 机型使用较低的震动幅度阀值
		if("gt-i9300".equalsIgnoreCase(Build.MODEL)){
			FORCE_THRESHOLD = 6;
		}
		this.resume();
	}

	public void setOnShakeListener(OnShakeListener listener) {
		this.mShakeListener = listener;
	}

	/**
	 * Any failure is swallowed, so without a sensor service or accelerometer no events arrive and
	 * nothing is reported.
	 */
	public void resume() {
		try {
			mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
			if (mSensorManager == null) {
				throw new UnsupportedOperationException("sensors not supported");
			}
			boolean supported = mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
			if (!supported) { // 不支持时注销监听器
				mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
				throw new UnsupportedOperationException("accelerometer not supported");
			}
		} catch (Exception e) {

		}

	}

	public void pause() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
			mSensorManager = null;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x, y, z;
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			synchronized (this) {
				final float alpha = 0.8f;
				// Isolate the force of gravity with the low-pass filter.
				gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
				gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
				gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

				// Remove the gravity contribution with the high-pass filter.
				x = event.values[0] - gravity[0];
				y = event.values[1] - gravity[1];
				z = event.values[2] - gravity[2];

				long now = System.currentTimeMillis();

				// After the reset, the next compared reading is measured against -1 on each axis.
				if ((now - mLastForce) > SHAKE_TIMEOUT) {
					mShakeCount = 0;
					mLastX = -1.0f;
					mLastY = -1.0f;
					mLastZ = -1.0f;
				}

				if ((now - mLastTime) > TIME_THRESHOLD) {
					// If the axes change by 4, 3 and 4, speed is 11. That is above 10, and also
					// above the lowered 6, so it counts.
					double speed = (Math.abs(x - mLastX) + Math.abs(y - mLastY) + Math.abs(z - mLastZ));
					if (speed > FORCE_THRESHOLD) {
						if ((++mShakeCount >= SHAKE_COUNT)) {
							mShakeCount = 0;
							if (mShakeListener != null) {
								mShakeListener.onShake();
							}
						}
						mLastForce = now;
					}
					mLastTime = now;
					mLastX = x;
					mLastY = y;
					mLastZ = z;
				}

			}
		}
	}

	public interface OnShakeListener {
		public void onShake();
	}

}
