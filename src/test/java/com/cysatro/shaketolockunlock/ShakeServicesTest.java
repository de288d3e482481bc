/*
 * Drives LockService and BackgroundService under Robolectric by feeding fake accelerometer
 * readings and checking the power, keyguard and device-policy shadows. Each reading sets only the
 * x axis, so the change a service sees is the difference between two x values. Timing matters: the
 * tests sleep just over a second between some readings, and set the screen state and admin right
 * before the reading that should act. LockService should wake the screen when it is off, lock it
 * when it is on, and ignore small changes, early shakes and an inactive admin; BackgroundService
 * should lock on a burst only while the screen is on.
 */
package com.cysatro.shaketolockunlock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ShakeServicesTest {

    /**
     * JUnit builds a new instance for each test, so these handles come from that test's fresh
     * Robolectric application.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
    private final ShadowPowerManager power = shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE));
    private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Before
    public void addAccelerometer() {
        sensors.addSensor(accelerometer);
    }

    /**
     * Sends one reading with only the x value set; for example read(0) then read(30) is a change
     * of 30.
     */
    private void read(float x) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {x, 0, 0}).build());
    }

    private static void waitOneSecond() throws InterruptedException {
        // 1100 ms, a little over a second, so the next reading falls outside the one-second window
        // in which early shakes are ignored.
        Thread.sleep(1100);
    }

    private void assertDeclared(Class<?> service) throws Exception {
        // getServiceInfo throws NameNotFoundException when the manifest does not declare the
        // service, which fails the test.
        app.getPackageManager().getServiceInfo(new ComponentName(app, service), 0);
    }

    private void setAdminActive() {
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, Admin.class));
    }

    @Test
    public void lockServiceWakesWhenOffAndLocksWhenOn() throws Exception {
        assertDeclared(LockService.class);
        LockService service = Robolectric.buildService(LockService.class).create().get();
        assertTrue(sensors.hasListener(service, accelerometer));
        power.setIsInteractive(false);
        read(0);
        waitOneSecond();
        // Threads alive before the waking shake; removing them from the later set leaves only the
        // threads started while read(30) was handled.
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        read(30);
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        timers.removeAll(threads);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        power.setIsInteractive(true);
        setAdminActive();
        waitOneSecond();
        // Another change of 30, now with the screen on and the admin active, which must lock the
        // keyguard and release the wake lock.
        read(0);
        assertTrue(keyguard.isKeyguardLocked());
        assertFalse(wakeLock.isHeld());

        service.onDestroy();
        assertFalse(sensors.hasListener(service));

        // The wake's Timer thread ends once its ten-second task has run.
        for (Thread timer : timers) {
            timer.join(11000);
            assertFalse(timer.isAlive());
        }
    }

    @Test
    public void lockServiceIgnoresNoiseEarlyShakesAndInactiveAdmin() throws InterruptedException {
        Robolectric.buildService(LockService.class).create();
        power.setIsInteractive(true);
        setAdminActive();
        read(0);
        read(30); // within a second of the start
        assertFalse(keyguard.isKeyguardLocked());

        waitOneSecond();
        read(55); // a change of 25 is not over the threshold
        read(56.5f);
        assertFalse(keyguard.isKeyguardLocked());

        // With the admin gone, read(0) after 56.5 is a change of 56.5, larger than the 30 that
        // locked before, yet nothing may lock.
        dpm.removeActiveAdmin(new ComponentName(app, Admin.class));
        read(0);
        assertFalse(keyguard.isKeyguardLocked());
    }

    @Test
    public void backgroundServiceLocksOnBurstOnlyWithScreenOn() throws Exception {
        assertDeclared(BackgroundService.class);
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
        setAdminActive();
        power.setIsInteractive(false);
        // Alternating +20 and -20 gives eight readings with swings of 40 each; with the screen off
        // this burst must not lock.
        for (int i = 0; i < 8; i++) {
            read(i % 2 == 0 ? 20 : -20);
        }
        assertFalse(keyguard.isKeyguardLocked());

        power.setIsInteractive(true);
        for (int i = 0; i < 8; i++) {
            read(i % 2 == 0 ? 20 : -20);
        }
        assertTrue(keyguard.isKeyguardLocked());

        service.onDestroy();
        assertFalse(sensors.hasListener(service));
    }
}
