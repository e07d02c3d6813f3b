/*
 * Fills the driver name view from UserDataSingleton's fname and lname, then starts TestServices
 * with the action "Start". From Android O on it is started as a foreground service.
 */
package com.ellavio.nemt_cloud.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.ellavio.nemt_cloud.R;
import com.ellavio.nemt_cloud.Services.TestServices;
import com.ellavio.nemt_cloud.SingletonClasses.UserDataSingleton;

/**
 * The screen after login: shows the driver and starts the location tracking service.
 */
public class MainFragmentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fragment);
        UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(this);
        ((TextView) findViewById(R.id.driverNameTV)).setText(userDataSingleton.fname + " " + userDataSingleton.lname);

        Intent intent = new Intent(this, TestServices.class);
        intent.setAction("Start");
        // Android O and later restrict starting background services, so the foreground variant is
        // used there. The service must then call startForeground itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }
}
