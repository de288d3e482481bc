/*
 * Wakes the screen or locks the device when two consecutive accelerometer readings differ sharply.
 * onSensorChanged keeps the previous reading in x1, y1 and z1 and takes the largest per-axis
 * change. A change above SHAKE_SENSITIVITY that comes at least one second after mDate does one of
 * two things. If the screen is off and the wake lock is free, it acquires the screen wake lock;
 * otherwise it locks the device through the device policy manager and frees the wake lock.
 * onCreate sets up the managers, the wake lock and the listener, and onDestroy removes the
 * listener.
 */
package com.cysatro.shaketolockunlock;

import android.annotation.SuppressLint;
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

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("Wakelock")
public class LockService extends Service implements SensorEventListener
{
    /**
     * Previous reading, valid only once baselineSet is true.
     */
    private float x1,y1,z1;
    private Sensor sensor;
    private SensorManager mSensormanager = null;
    private PowerManager.WakeLock mWakelock = null;
    private boolean baselineSet;

    /**
     * Threshold on the change between two consecutive readings, in m/s².
     */
    private int SHAKE_SENSITIVITY = 25;
    private PowerManager mPowermanager;
    private Date mDate;
    private DevicePolicyManager devicePolicyManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // The creation time counts as the last action, so no shake can act within the first
        // second.
        mDate = new Date();
        baselineSet = false;
        mPowermanager = (PowerManager) getSystemService(POWER_SERVICE);
        // The screen-bright flag combined with ACQUIRE_CAUSES_WAKEUP turns the screen on when the
        // lock is acquired, rather than only keeping it on.
        mWakelock = mPowermanager.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "ShakeUnlock");
        // Not reference-counted: the timer task and the lock path may both release it at once.
        mWakelock.setReferenceCounted(false);
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        mSensormanager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = mSensormanager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensormanager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        mSensormanager.unregisterListener(this, sensor);
    }
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float x, y, z;
        float diffx, diffy, diffz, maxDiff;
        x = sensorEvent.values[0];
        y = sensorEvent.values[1];
        z = sensorEvent.values[2];

        // The first reading only seeds the baseline, since there is nothing yet to compare it
        // with.
        if(!baselineSet)
        {
            x1 = x;
            y1 = y;
            z1 = z;
            baselineSet = true;
        }
        else
        {
            diffx = Math.abs(x1-x);
            diffy = Math.abs(y1-y);
            diffz = Math.abs(z1-z);

            // A change under 2 on an axis is treated as noise and zeroed.
            diffx = diffx < 2 ? 0 : diffx ;
            diffy = diffy < 2 ? 0 : diffy ;
            diffz = diffz < 2 ? 0 : diffz ;

            maxDiff = Math.max(Math.max(diffx, diffy), diffz);

            // The baseline moves to every reading, so each change is measured between consecutive
            // samples, not from a fixed rest position.
            x1 = x;
            y1 = y;
            z1 = z;

            // For example, x going from -10 to 16 gives a change of 26, which passes; a change of
            // exactly 25 does not.
            if (maxDiff > SHAKE_SENSITIVITY)
            {
                // get time
                Date now = new Date();

                // Integer division gives whole seconds, so 999 ms yields 0 and blocks the action,
                // while 1000 ms yields 1.
                long diff = (now.getTime() - mDate.getTime()) / 1000;

                if (diff >= 1)
                {

                    // Waking is chosen only when the screen is off and no wake is pending. A shake
                    // while the screen is on, or while the lock is still held from a recent wake,
                    // locks the device instead.
                    if (!mWakelock.isHeld() && !mPowermanager.isScreenOn()) {
                        mWakelock.acquire();

                        // A new Timer per wake; the task frees the lock after 10 seconds if
                        // nothing else has freed it, then ends the Timer's thread.
                        Timer timerObj = new Timer();
                        TimerTask timerTaskObj = new TimerTask() {
                            public void run() 
                            {
                            	if(mWakelock.isHeld()) {
                            		mWakelock.release();
                            	}
                            	timerObj.cancel();
                            }
                        };
                        // Delay in milliseconds.
                        timerObj.schedule(timerTaskObj, 10000);
                    }
                    else
                    {
                        ComponentName devAdminReceiver = new ComponentName(this, Admin.class);
                        boolean admin = devicePolicyManager.isAdminActive(devAdminReceiver);

                        if(admin)
                        {
                            devicePolicyManager.lockNow();
                        }

                        if(mWakelock.isHeld())
                        {
                            mWakelock.release();
                        }
                    }
                    // Reset after either branch, so waking and locking share the same one-second
                    // spacing.
                    mDate = new Date();
                }
            }
        }
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


}
