// Stand-in for Google Play services' LocationServices: Google Play services is not on this device.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static final Object API = new Object();

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient();
    }
}
