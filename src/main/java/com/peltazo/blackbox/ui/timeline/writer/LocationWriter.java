/*
 * Editor for Here entries that pairs a free-text note with a coordinate. A new entry registers
 * with LocationNotifier and takes each update until the user picks a place through setPlace. An
 * edited entry instead parses its content data, "lat|lng" or "lat|lng|name", and never listens.
 * getLocationText writes the same format back, and close unregisters the observer only if
 * registration succeeded.
 */
package com.peltazo.blackbox.ui.timeline.writer;

import android.app.Activity;
import android.location.Location;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.animation.ViewHelper;
import com.google.android.gms.location.places.Place;
import com.peltazo.blackbox.R;
import com.peltazo.blackbox.call.LocationNotifier;
import com.peltazo.blackbox.ui.controls.LocationTextView;
import com.peltazo.blackbox.ui.timeline.data.TimelineItem;
import com.peltazo.blackbox.ui.timeline.data.TimelineWriter;

public class LocationWriter extends TimelineWriter implements LocationNotifier.LocationObserver {
    EditText editBox;
    /**
     * Boxed so that null can mean there is no coordinate yet.
     */
    Double latitude;
    Double longitude;
    LocationTextView locationView;
    /**
     * True only for a new entry until a place is picked; it gates onLocationUpdated.
     */
    boolean isLocating;
    boolean registered;

    /**
     * Each update overwrites the previous coordinate, so the last fix before a pick or publish
     * wins.
     */
    @Override
    public void onLocationUpdated(Location location) {
        if(isLocating) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();

            clearGeoPointText();
            locationView.setLocation(latitude, longitude, this.activity.getString(R.string.write_timeline_no_info));
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.here_writer;
    }

    @Override
    public int getTitleResourceId() {
        return R.string.timeline_here;
    }

    /**
     * Picked coordinates always replace the current ones, and later location updates no longer
     * do.
     */
    public void setPlace(Place place) {
        isLocating = false;
        latitude = place.getLatLng().latitude;
        longitude = place.getLatLng().longitude;

        // "123 Main St" starts with a digit, so the box keeps its text, while "City Park" replaces
        // it.
        char ch = place.getName().toString().charAt(0);
        if( ch < '0' || ch > '9' ) {
            // 숫자로 시작하지 않는 이름만 입력란에 넣는다.
            editBox.setText(place.getName());
        }

        locationView.setPlace(place.getName().toString(), latitude, longitude);
    }

    @Override
    public void replaceSel(String textForReplace)
    {
        int start = Math.max(editBox.getSelectionStart(), 0);
        int end = Math.max(editBox.getSelectionEnd(), 0);
        editBox.getText().replace(Math.min(start, end), Math.max(start, end), textForReplace);
    }

    public void init(Activity activity, Listener listener, TimelineItem editingItem) {
        super.init(activity, listener, editingItem);
        locationView = (LocationTextView)view.findViewById(R.id.tv_location);
        locationView.setUseFull(true);
        locationView.setText("...");
        // With no coordinate yet, the listener is asked to pick a location starting from 0,0.
        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(latitude == null ) {
                    notifySelectLocation(0,0);
                }
                else {
                    notifySelectLocation(latitude.doubleValue(), longitude.doubleValue());
                }
            }
        });

        if( editingItem != null )
        {
            isLocating = false;
            String contentData = editingItem.getContentData();
            if( contentData != null && contentData.length() > 0 )
            {
                // "37.5|127.0|Cafe" gives two coordinates and the place name Cafe, and
                // "37.5|127.0" shows the coordinate without a name. A single token leaves latitude
                // null.
                String[] tokens = contentData.split("\\|");
                if( tokens.length >= 2 )
                {
                    latitude = Double.valueOf(tokens[0]);
                    longitude = Double.valueOf(tokens[1]);
                    if( tokens.length > 2 ) {
                        // 장소명이 있다.
                        locationView.setPlace(tokens[2], latitude, longitude);
                    }
                    else {
                        locationView.setLocation(latitude, longitude, this.activity.getString(R.string.write_timeline_no_info));
                    }
                }
            }
        }
        else {
            isLocating = true;
            // The return value decides whether close unregisters.
            registered = LocationNotifier.getInstance().registerObserver(this);
        }

        clearGeoPointText();

        if(editingItem == null)
        {
            // A new entry asks the listener to pick a place right away.
            locationView.callOnClick();
        }

        editBox = (EditText)view.findViewById(R.id.editbox);
        editBox.setHint(SessionManager.getInstance().getContext().getString(R.string.timeline_here_hint));
        // The text is set before the watcher is added, so restoring it does not notify.
        if( editingItem != null ) {
            editBox.setText(editingItem.getContentsText());
        }
        editBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                notifyPublishEnabledChanged();
            }
        });
    }

    public String getLocationText()
    {
        // No coordinate yet: nothing is stored, as for an entry without a place.
        if( latitude == null )
            return "";
        if( locationView.hasPlaceName() )
            return latitude + "|" + longitude + "|" + locationView.getPlaceName();
        return latitude + "|" + longitude;
    }

    /**
     * Stamped with the current time, so an edited entry gets a new time rather than its old one.
     */
    public TimelineItem getTimeLineItem() {
        return new TimelineItem(TimelineItem.ItemType.Here, System.currentTimeMillis(), editBox.getText().toString(), getLocationText());
    }

    /**
     * Always publishable, even with empty text and no coordinate.
     */
    public boolean canPublish() {
        return true;
    }

    void clearGeoPointText()
    {
        ViewHelper.setTextView( view, R.id.tv_geo_point, "" );
    }

    /**
     * The base references are cleared first; unregistering needs only this observer.
     */
    public void close()
    {
        super.close();

        if( registered ) {
            LocationNotifier.getInstance().unregisterObserver(this);
            registered = false;
        }
    }
}
