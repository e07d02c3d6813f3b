package com.ellavio.nemt_cloud.fcm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps small string settings of the driver's session in the app's shared preferences.
 */
public class UserSessionManager {
    private static final String PREFS = "com.ellavio.nemt_cloud.session";

    public void setmsg(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getmsg(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }
}
