package com.cysatro.shaketolockunlock;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The device-admin receiver that lets both services call lockNow. When the right is removed it
 * tells the main screen, which then opens the uninstall screen.
 */
public class Admin extends DeviceAdminReceiver
{
    @Override
    public void onDisabled(Context context, Intent intent) {
        // A local broadcast reaches only receivers registered in this app's process. If none is
        // registered, nothing reacts.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ShaketoLockUnlock.RECEIVE_DISABLE_ACTION));
    }
}
