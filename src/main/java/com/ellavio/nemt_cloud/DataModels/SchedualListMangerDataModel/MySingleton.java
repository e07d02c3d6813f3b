/*
 * Lazily creates one shared instance and, on the first getRequestQueue call, one Volley
 * RequestQueue built from the application context, so all callers share that queue.
 */
package com.ellavio.nemt_cloud.DataModels.SchedualListMangerDataModel;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley request queue.
 */
public class MySingleton {
    private static MySingleton mInstance;
    private RequestQueue mRequestQueue;
    private Context mCtx;

    private MySingleton(Context context) {
        // Keeping the application context means the singleton does not hold on to the activity
        // that first asked for it.
        mCtx = context.getApplicationContext();
    }

    /**
     * synchronized so two threads cannot each create an instance.
     */
    public static synchronized MySingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MySingleton(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mCtx);
        }
        return mRequestQueue;
    }
}
