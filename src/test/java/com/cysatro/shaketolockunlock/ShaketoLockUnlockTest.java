/*
 * Checks the main screen as launched from the home-screen intent: its stopped-state look, the
 * device-admin request it makes on start, how it reacts to that request's result, the start/stop
 * toggle of LockService, and the deactivate-and-uninstall path. The uninstall test runs the chain
 * through Admin: clicking the uninstall text removes the admin right, Admin.onDisabled posts a
 * local broadcast, the screen opens the system uninstall page, and it closes itself only on its
 * next resume.
 */
package com.cysatro.shaketolockunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShaketoLockUnlockTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, Admin.class);

    /**
     * Resolves the package's launcher intent and asserts it targets ShaketoLockUnlock, so the
     * manifest entry is tested too; setup() runs the activity through create, start and resume.
     */
    private ActivityController<ShaketoLockUnlock> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ShaketoLockUnlock.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(ShaketoLockUnlock.class, launcher).setup();
    }

    private static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString();
    }

    private static int image(Activity activity) {
        ImageView view = (ImageView) activity.findViewById(R.id.imgstartstop);
        // Reads the resource id the shown drawable was created from, so the icon can be compared
        // with R.drawable values.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launchShowsStoppedStateAndAsksForAdmin() {
        ShaketoLockUnlock activity = launch().get();

        TextView txtStatus = (TextView) activity.findViewById(R.id.txtStatus);
        assertEquals("Service is Stopped", status(activity));
        assertEquals(Color.rgb(250, 88, 88), txtStatus.getCurrentTextColor());
        assertNotNull(txtStatus.getAnimation());
        assertEquals(R.drawable.ic_off, image(activity));
        assertTrue(((TextView) activity.findViewById(R.id.txtHelp)).getText().toString().contains("Shake"));
        assertEquals("Deactivate and Uninstall", ((TextView) activity.findViewById(R.id.txtUninstall)).getText().toString());

        // The admin request is sent with startActivityForResult on launch, naming the Admin
        // component and request code 1.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(1, request.requestCode);
    }

    @Test
    public void refusedAdminRequestClosesTheScreen() {
        // Each result gets a fresh launch: a refused request (RESULT_CANCELED) must finish the
        // screen, an accepted one must not.
        for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            ShaketoLockUnlock activity = launch().get();
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(request, result, null);
            assertEquals(result != Activity.RESULT_OK, activity.isFinishing());
        }
    }

    @Test
    public void clickTogglesLockService() {
        ShaketoLockUnlock activity = launch().get();

        activity.findViewById(R.id.imgstartstop).performClick();
        // A click while the service is stopped starts LockService and switches text and icon to
        // the running state.
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Service is Running", status(activity));
        assertEquals(R.drawable.ic_on, image(activity));

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LockService.class);
        // A fresh launch, which never saw the click, still shows Running once ActivityManager
        // lists LockService among the running services.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        assertEquals("Service is Running", status(launch().get()));

        // The first screen still shows the service as running, so its second click stops it and
        // resets text and icon.
        activity.findViewById(R.id.imgstartstop).performClick();
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Service is Stopped", status(activity));
        assertEquals(R.drawable.ic_off, image(activity));
    }

    @Test
    public void deactivateOpensUninstallAndClosesTheScreen() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(admin);
        ActivityController<ShaketoLockUnlock> controller = launch();
        ShaketoLockUnlock activity = controller.get();

        activity.findViewById(R.id.txtUninstall).performClick();
        assertFalse(dpm.isAdminActive(admin));
        // The disable intent is handed to Admin directly; DeviceAdminReceiver routes it to
        // onDisabled, which sends the local broadcast.
        new Admin().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        // LocalBroadcastManager delivers through the main looper, so it must be idled before the
        // screen can react.
        shadowOf(Looper.getMainLooper()).idle();

        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.cysatro.shaketolockunlock", uninstall.getDataString());
        // Opening the uninstall page does not finish the screen; only the pause and resume that
        // follow do.
        assertFalse(activity.isFinishing());

        controller.pause().resume();
        assertTrue(activity.isFinishing());
    }
}
