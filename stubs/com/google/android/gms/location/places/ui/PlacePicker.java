/*
 * Stand-in for com.google.android.gms.location.places.ui.PlacePicker (play-services-places),
 * which no registry here serves. build() makes the intent that asks for the picker; the picker
 * (on a device, Google Play services' screen) answers with the chosen place's name and
 * coordinates in the EXTRA_* extras, which getPlace reads back.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class PlacePicker {
    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final String EXTRA_BOUNDS = "latlng_bounds";
    public static final String EXTRA_PLACE_NAME = "place_name";
    public static final String EXTRA_PLACE_LATLNG = "place_latlng";

    public static Place getPlace(Context context, Intent data) {
        final String name = data.getStringExtra(EXTRA_PLACE_NAME);
        final LatLng latLng = data.getParcelableExtra(EXTRA_PLACE_LATLNG);
        if (name == null || latLng == null)
            return null;
        return new Place() {
            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    public static class IntentBuilder {
        LatLngBounds bounds;

        public IntentBuilder setLatLngBounds(LatLngBounds bounds) {
            this.bounds = bounds;
            return this;
        }

        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            Intent intent = new Intent(ACTION_PICK_PLACE);
            if (bounds != null)
                intent.putExtra(EXTRA_BOUNDS, bounds);
            return intent;
        }
    }
}
