/*
 * Stand-in for com.google.android.gms.location.places.Place (play-services-places), which no
 * registry here serves: the members this app calls.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    CharSequence getName();

    LatLng getLatLng();
}
