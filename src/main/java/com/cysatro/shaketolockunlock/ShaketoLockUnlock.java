/*
 * Main screen that requests device admin rights, starts and stops LockService, and offers a link
 * that removes the admin grant. onCreate builds the UI, sends the admin request and registers a
 * local receiver. onActivityResult closes the screen when that request is not granted, and
 * onResume closes it after the link has removed admin rights. Service state is not stored; it is
 * read from the running-service list, and the on/off display is rebuilt from it on each creation
 * and after each toggle. The receiver registered in onCreate is unregistered in onDestroy.
 */
package com.cysatro.shaketolockunlock;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

public class ShaketoLockUnlock extends AppCompatActivity {

    private TextView txtStatus;
    private Animation anim;
    private ImageView imgStartStop;
    private Intent lockServiceIntent;

    /**
     * Action string the local receiver listens for; being public, other classes can reference it.
     */
    public final static String RECEIVE_DISABLE_ACTION = "com.cysatro.shaketolockunlock.RECEIVE_DISABLE_ACTION";
    /**
     * Set by the uninstall link and read once by the next onResume.
     */
    private boolean deactivationFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shaketo_lock_unlock);


        //Background Service
        lockServiceIntent = new Intent(ShaketoLockUnlock.this, LockService.class);

        imgStartStop = (ImageView) findViewById(R.id.imgstartstop);
        txtStatus = (TextView) findViewById(R.id.txtStatus);
        TextView moreinfo = (TextView) findViewById(R.id.txtHelp);
        // The help text is an HTML-formatted string resource rendered with its markup.
        moreinfo.setText(Html.fromHtml(getString(R.string.points)));
        // Must come after the txtStatus lookup, since the animation runs on that view.
        animateStatusText();
        // Runs on every creation of the activity; the result arrives in onActivityResult with
        // request code 1.
        enableAdminIntent();

        // Sets the toggle image and status text to match whether LockService is already running.
        if (isMyServiceRunning(LockService.class)) {
            imgStartStop.setImageResource(R.drawable.ic_on);
            txtStatus.setText("Service is Running");
            txtStatus.setTextColor(Color.rgb(1, 223, 116));
        } else {
            imgStartStop.setImageResource(R.drawable.ic_off);
            txtStatus.setText("Service is Stopped");
            txtStatus.setTextColor(Color.rgb(250, 88, 88));
        }

        final TextView textUninstall = (TextView) findViewById(R.id.txtUninstall);

        String tempString = "Deactivate and Uninstall";
        SpannableString content = new SpannableString(tempString);
        // Underlines the whole label, from index 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, tempString.length(), 0);
        textUninstall.setText(content);
        textUninstall.setTextColor(getResources().getColor(R.color.blue));
        textUninstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName devAdminReceiver = new ComponentName(getApplicationContext(), Admin.class);
                // Once admin is revoked, the isAdminActive checks in the services fail, so shakes
                // no longer lock the device.
                devicePolicyManager.removeActiveAdmin(devAdminReceiver);
                deactivationFlag = true;
            }
        });
        registerReceiver();

    }
    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume after the link was tapped, the screen closes only if admin rights
        // are actually gone. The flag is cleared first so that later resumes skip the check.
        if(deactivationFlag) {
            deactivationFlag = false; //first time only
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName devAdminReceiver = new ComponentName(getApplicationContext(), Admin.class);
            boolean admin = devicePolicyManager.isAdminActive(devAdminReceiver);
            if (!admin) {
                finish();
            }
        }
    }

    private void registerReceiver() 
    {
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RECEIVE_DISABLE_ACTION);
        // Registered with LocalBroadcastManager, so only broadcasts sent within this app reach
        // bReceiver.
        bManager.registerReceiver(bReceiver, intentFilter);
    }

    private BroadcastReceiver bReceiver = new BroadcastReceiver() 
    {

        @Override
        public void onReceive(Context context, Intent intent) 
        {

            String action = intent.getAction();

            // Any other action is ignored.
            if (action.equals(RECEIVE_DISABLE_ACTION)) 
            {
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
                // Targets this app's own package, so the system uninstall prompt is for this app.
                uninstallIntent.setData(Uri.parse("package:" + "com.cysatro.shaketolockunlock"));
                startActivity(uninstallIntent);
            }
        }
    };

    private void enableAdminIntent() 
    {
        // Request code matched by case 1 in onActivityResult.
        int adminLock = 1;
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, Admin.class));
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Admin access is needed");
        startActivityForResult(intent, adminLock);  
    }

    private void animateStatusText() 
    {
        // Alpha runs between 0.4 and 1.0, reverses and repeats forever, so the status text keeps
        // blinking.
        Animation anim = new AlphaAnimation(0.4f, 1.0f);
        anim.setDuration(1000); //You can manage the blinking time with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        txtStatus.startAnimation(anim);
    }

    public void onOff(View v) 
    {
        // Stops the service if it is running and starts it otherwise, then sets the image, text
        // and color to the new state.
        if (isMyServiceRunning(LockService.class)) 
        {
            stopService(lockServiceIntent);
            imgStartStop.setImageResource(R.drawable.ic_off);
            txtStatus.setText("Service is Stopped");
            txtStatus.setTextColor(Color.rgb(250, 88, 88));
        } else 
        {
            startService(lockServiceIntent);
            imgStartStop.setImageResource(R.drawable.ic_on);
            txtStatus.setText("Service is Running");
            txtStatus.setTextColor(Color.rgb(1, 223, 116));
        }
    }
    private boolean isMyServiceRunning(Class<?> serviceClass) 
    {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list; services are matched by their fully qualified
        // class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
        {
            if (serviceClass.getName().equals(service.service.getClassName())) 
            {
                return true;
            }
        }
        return false;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data); 
        switch (requestCode) 
        {
            case 1:
                // Declining the admin request closes the screen, so the app cannot be used without
                // admin rights.
                if (resultCode != Activity.RESULT_OK) 
                {
                    finish();
                }
                break;
            default:
                break;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate so that bReceiver does not outlive the activity.
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);
        bManager.unregisterReceiver(bReceiver);
    }
}
