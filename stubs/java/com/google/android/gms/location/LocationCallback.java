// Stand-in for Google Play services' LocationCallback (Google Play services is not on this device).
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
