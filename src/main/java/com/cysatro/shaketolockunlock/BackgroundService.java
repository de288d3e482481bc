/*
 * Detects a shake from accelerometer readings and locks the device when the screen is on and the
 * app's device admin is active. onCreate registers the service as the accelerometer listener and
 * onDestroy unregisters it. Each reading goes through setCurrentAcceleration, which updates the
 * gravity estimate and the linear acceleration arrays, and then through
 * getMaxCurrentLinearAcceleration. That result drives the startTime and moveCount window in
 * onSensorChanged, which resetShakeDetection clears after a lock attempt or when the window
 * expires.
 */
package com.cysatro.shaketolockunlock;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;

public class BackgroundService extends Service implements SensorEventListener
{
    PowerManager pm;
    private static final int X = 0;
    private static final int Y = 1;
    private static final int Z = 2;
    /**
     * Window length in milliseconds, measured from the first reading above the threshold.
     */
    private static final int MAX_SHAKE_DURATION = 500; //1/2 sec
    /**
     * Compared against linear acceleration in m/s², the unit of accelerometer readings.
     */
    private static final int MIN_SHAKE_ACCELERATION = 4;
    /**
     * A shake needs more than this many strong readings, so the fourth strong reading inside one
     * window triggers it.
     */
    private static final int MIN_MOVEMENTS = 3;
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;

    /**
     * Running low-pass estimate of gravity per axis; it starts at zero, so the first readings
     * after creation show a large linear acceleration.
     */
    private float[] mGravity = new float[] {0, 0, 0};
    private float[] mLinearAcceleration = new float[] {0, 0, 0};

    /**
     * Zero means no window is open; otherwise it holds the time of the first strong reading in the
     * current window.
     */
    long startTime = 0;
    int moveCount = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service runs only while started.
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometerSensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometerSensor,
                SensorManager.SENSOR_DELAY_NORMAL);

        pm = (PowerManager) this.getSystemService(this.POWER_SERVICE);

    }
    public void onSensorChanged(SensorEvent event) {

        setCurrentAcceleration(event);
        // Get the max linear acceleration in any direction
        float maxLinearAcceleration = getMaxCurrentLinearAcceleration();

        // Check if the acceleration is greater than our minimum 
        // threshold
        if (maxLinearAcceleration > MIN_SHAKE_ACCELERATION) 
        {
            long now = System.currentTimeMillis();

            if (startTime == 0) 
            {
                startTime = now;
            }

            long elapsedTime = now - startTime;

            // Check if we're still in the shake window we defined
            if (elapsedTime > MAX_SHAKE_DURATION) 
            {
                // A strong reading more than 500 ms after the window opened closes it without
                // being counted; the next strong reading opens a new window.
                resetShakeDetection();
            } 
            else 
            {
                // Count the movement
                moveCount++;

                // Check if enough movements have been made to qualify 
                // as a shake
                if (moveCount > MIN_MOVEMENTS) 
                {

                    // The lock is attempted only while the screen is on, but the counters reset
                    // either way, so another shake needs four fresh strong readings.
                    if(pm.isScreenOn()) 
                    {
                        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                        ComponentName devAdminReceiver = new ComponentName(this, Admin.class);
                        boolean admin = devicePolicyManager.isAdminActive(devAdminReceiver);

                        if (admin) {
                            // lockNow requires the app to be an active device admin, which is
                            // checked just above.
                            devicePolicyManager.lockNow();
                        }
                    }
                    resetShakeDetection();
                }
            }
        }
    }

    /*
     * Store the gravity and linear accelerations of each axis based on
     * the values from the accelerometer
     */
    private void setCurrentAcceleration(SensorEvent event) {
        // Alpha is the timeconstant for the low-pass filter
        final float alpha = 0.8f;

        // Each axis keeps 80% of the old gravity estimate and takes 20% of the new reading. With
        // the estimate at zero and a steady z reading of 9.8, the estimate goes 1.96, 3.53, 4.78,
        // 5.79 and the linear part goes 7.84, 6.27, 5.02, 4.01, so the first readings after start
        // all exceed the threshold of 4.
        mGravity[X] = alpha * mGravity[X] + (1 - alpha) * event.values[X];
        mGravity[Y] = alpha * mGravity[Y] + (1 - alpha) * event.values[Y];
        mGravity[Z] = alpha * mGravity[Z] + (1 - alpha) * event.values[Z];

        // Linear acceleration is the reading minus the gravity estimate, so it can be negative.
        mLinearAcceleration[X] = event.values[X] - mGravity[X];
        mLinearAcceleration[Y] = event.values[Y] - mGravity[Y];
        mLinearAcceleration[Z] = event.values[Z] - mGravity[Z];
    }

    /*
     * Get the highest linear acceleration among all the 
     * axis readings and return it
     */
    private float getMaxCurrentLinearAcceleration() {
        // Takes the largest signed value rather than the largest magnitude, so only movement
        // toward the positive direction of an axis can pass the threshold.
        float maxLinearAcceleration = mLinearAcceleration[X];

        if (mLinearAcceleration[Y] > maxLinearAcceleration) {
            maxLinearAcceleration = mLinearAcceleration[Y];
        }

        if (mLinearAcceleration[Z] > maxLinearAcceleration) {
            maxLinearAcceleration = mLinearAcceleration[Z];
        }

        return maxLinearAcceleration;
    }

    /*
     * Reset the shake detection values
     */
    private void resetShakeDetection() {
        startTime = 0;
        moveCount = 0;
    }

    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        sensorManager.unregisterListener(this, accelerometerSensor);
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
