// Stand-in for Google Play services' fused location client: Google Play services is not on this device,
// so no update is ever delivered.
package com.google.android.gms.location;

import android.os.Looper;

public class FusedLocationProviderClient {
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
    }
}
