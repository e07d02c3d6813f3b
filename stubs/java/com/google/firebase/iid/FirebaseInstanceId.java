// Stand-in for Firebase's instance id (not served here): the push token is one made on this device for the
// install, kept in the app's preferences; the task completes at once.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (app == null) {
            return new Task<>(null, new IllegalStateException("FirebaseApp is not initialized"));
        }
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences("firebase.iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return new Task<>(new InstanceIdResult(token), null);
    }
}
