/*
 * Shows a place name for a coordinate pair, or supplied fallback text when no name can be found.
 * setLocation first checks a process-wide cache of short names. On a miss, or when full addresses
 * are wanted, it shows a placeholder and starts a PlaceNameCommand whose completion callback
 * writes the name and, for short names, fills the cache. Starting a new lookup, setting a name
 * directly or detaching from the window cancels the tracked lookup. A click handler can be
 * installed that opens the coordinates in a maps app.
 */
package com.peltazo.blackbox.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import com.qualavik.appframework.command.Command;
import com.peltazo.blackbox.MainActivity;
import com.peltazo.blackbox.R;
import com.peltazo.blackbox.ui.timeline.data.TimelineItem;

import java.util.HashMap;

public class LocationTextView extends AppCompatTextView {
	double latitude;
	double longitude;
	TimelineItem.ItemType type = TimelineItem.ItemType.Place;
	String placeName;
	String fallbackText;
	Activity activity;
	PlaceNameCommand placeTask;
	boolean useFull;

	// place names already resolved, keyed by "latitude:longitude"
	static HashMap<String, String> placeNameCache = new HashMap<String, String>();

	public LocationTextView(Context context) {
		super(context);
	}

	public LocationTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Builds a geo URI that centres on the point and labels it with the place string resource,
	 * e.g. geo:37.5,127.0?q=37.5,127.0(label). It launches through the MainActivity instance
	 * rather than the stored activity, and any failure to start, such as no app handling the
	 * intent, is dropped silently.
	 */
	void openInMaps() {
		String uri = "geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + "(" + getContext().getString(R.string.blackbox_place) + ")";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.setPackage("com.google.android.apps.maps");
		if (MainActivity.getInstance() != null) {
			try {
				MainActivity.getInstance().startActivity(intent);
			}
			catch (Throwable e) {

			}
		}
	}

	/**
	 * Runs when a lookup completes; a null or empty name shows the fallback text and leaves
	 * placeName null, so hasPlaceName stays false.
	 */
	void showPlaceName(PlaceNameCommand cmd) {
		String placeName = cmd.getPlaceName();
		if (placeName == null || placeName.length() == 0) {
			setText(fallbackText);
		} else {
			this.placeName = placeName;
			// The cache holds short names only, the form that setLocation reads from it.
			if (!useFull) {
				placeNameCache.put(latitude + ":" + longitude, placeName);
			}
			setText(placeName);
		}
	}

	/**
	 * The listener nulls placeTask before showing the result, so a later cancelLookup does not
	 * cancel a command that has already finished.
	 */
	void lookupPlaceName() {
		cancelLookup();
		this.placeTask = new PlaceNameCommand(latitude, longitude, this.useFull);
		this.placeTask.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				placeTask = null;
				showPlaceName((PlaceNameCommand) cmd);
			}
		});
		this.placeTask.execute();
	}

	void cancelLookup() {
		if (this.placeTask != null) {
			this.placeTask.cancel();
			this.placeTask = null;
		}
	}

	public String getPlaceName() {
		return this.placeName;
	}

	public boolean hasPlaceName() {
		return this.placeName != null;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		cancelLookup();
		this.activity = null;
	}

	/**
	 * placeName is reset first, so hasPlaceName is false until a name arrives. The exact pair 0,0
	 * counts as no location: the fallback is shown and any click handler is removed. Otherwise a
	 * cached short name is applied at once, unless useFull is set. With useFull set, a fresh
	 * lookup always runs, because the cache never holds full addresses.
	 */
	public void setLocation(double latitude, double longitude, String fallbackText) {
		this.fallbackText = fallbackText;
		this.latitude = latitude;
		this.longitude = longitude;
		this.placeName = null;
		if (latitude == 0 && longitude == 0) {
			setText(fallbackText);
			setOnClickListener(null);
			return;
		}
		String cachePlace = placeNameCache.get(latitude + ":" + longitude);
		if (useFull || cachePlace == null) {
			setText("...");
			lookupPlaceName();
			return;
		}
		this.placeName = cachePlace;
		setText(cachePlace);
	}

	/**
	 * Makes a click open the current coordinates in maps; the activity reference is kept only
	 * until the view is detached.
	 */
	public void setOnClickGoogleMap(Activity activity) {
		this.activity = activity;
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openInMaps();
			}
		});
	}

	public void setOnClickGoogleMap(Activity activity, TimelineItem.ItemType type) {
		this.activity = activity;
		this.type = type;
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openInMaps();
			}
		});
	}

	/**
	 * Sets the name and coordinates directly, then cancels any pending lookup so a late result
	 * cannot overwrite them; the cache is not touched.
	 */
	public void setPlace(String name, double lat, double lon) {
		this.placeName = name;
		this.latitude = lat;
		this.longitude = lon;
		setText(name);
		cancelLookup();
	}

	public void setPlaceName(String name) {
		this.placeName = name;
		setText(name);
		cancelLookup();
	}

	/**
	 * Must be called before setLocation to affect it; a lookup already running keeps the mode it
	 * was created with.
	 */
	public void setUseFull(boolean useFull) {
		this.useFull = useFull;
	}
}
