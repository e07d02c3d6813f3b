// Stand-in for Google Play services' LocationResult: Google Play services is not on this device, so a
// result holds no location.
package com.google.android.gms.location;

import android.location.Location;

import java.util.Collections;
import java.util.List;

public class LocationResult {
    public List<Location> getLocations() {
        return Collections.emptyList();
    }

    public Location getLastLocation() {
        return null;
    }
}
