// Stand-in for Google Play services' LocationListener (Google Play services is not on this device).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
