/*
 * Caches driver identity and login fields from a private preferences file in one process-wide
 * instance. The first getInstance call stores its Context and loads the fields; later calls ignore
 * their argument and return the cached values, which change only when updateObjectOnLogin rereads
 * the file.
 */
package com.ellavio.nemt_cloud.SingletonClasses;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDataSingleton {
    private  static UserDataSingleton objUserDataSingleton ;
    public String drv_code="";
    public String fname="";
    public String lname="";
    public String domain="";
    public Boolean isLoggedIn=false;
    private static Context context;
    private UserDataSingleton(){
        SharedPreferences userPref = context.getSharedPreferences("com.ellavio.nemt_disptach_hospic.user", Context.MODE_PRIVATE);
       // An absent driver code reads as "-1", names and domain as empty, and the login flag as
       // false.
       drv_code =userPref.getString("QST_DRIVER_CODE","-1");
       fname =userPref.getString("QST_DRIVER_F_NAME","");
       lname  =userPref.getString("QST_DRIVER_L_NAME","");
       domain =userPref.getString("QST_DRIVER_DOMAIN","");
        isLoggedIn = userPref.getBoolean("QST_DRIVER_LOGGEDIN_STATUS",false);

    }
    public static UserDataSingleton getInstance(Context context) {
        if(objUserDataSingleton==null)
        {
            // The context must be stored before construction because the constructor reads
            // preferences through it.
            UserDataSingleton.context=context;
            objUserDataSingleton = new UserDataSingleton();
        }
        return  objUserDataSingleton;
    }
    /**
     * Call this after the login values are saved, or readers keep seeing the values loaded at
     * first use.
     */
    public void updateObjectOnLogin()
    {
        SharedPreferences userPref = context.getSharedPreferences("com.ellavio.nemt_disptach_hospic.user", Context.MODE_PRIVATE);
        drv_code =userPref.getString("QST_DRIVER_CODE","-1");
        fname =userPref.getString("QST_DRIVER_F_NAME","");
        lname  =userPref.getString("QST_DRIVER_L_NAME","");
        domain =userPref.getString("QST_DRIVER_DOMAIN","");
        isLoggedIn = userPref.getBoolean("QST_DRIVER_LOGGEDIN_STATUS",false);
    }
}
