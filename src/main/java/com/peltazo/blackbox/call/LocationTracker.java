/*
 * Tracks the device location through the Android LocationManager and turns it into timeline
 * entries. A place item is written when the device stays within 50 metres long enough, and sleep
 * and wakeup items are written when the screen comes back on after a night. One shared instance,
 * created and started by getInstance, registers for five-minute location updates and for screen on
 * and off events from the CommandDispatcher. Fixes flow into onLocationChanged, which keeps an
 * anchor point, a stay start time and a recorded flag, while screen events flow into
 * onEventDispatched. The static writers read the shared last fix and hand TimelineItem records to
 * a TimelineItemSaver, gated by boolean preferences; stop undoes what start registered.
 */
package com.peltazo.blackbox.call;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.animation.PrefStore;
import com.qualavik.appframework.command.Command;
import com.qualavik.appframework.command.CommandDispatcher;
import com.qualavik.appframework.command.DelayedCommand;
import com.peltazo.blackbox.BlackboxService;
import com.peltazo.blackbox.cache.BlackBoxUtils;
import com.peltazo.blackbox.timing.DateTime;
import com.peltazo.blackbox.ui.timeline.data.TimelineItem;
import com.peltazo.blackbox.ui.timeline.data.TimelineItem.ItemType;
import com.peltazo.blackbox.ui.timeline.task.TimelineItemSaver;

import java.util.ArrayList;

/**
 * Serves as both the location listener and the screen-event observer, so this same object is what
 * start registers and stop unregisters.
 */
public class LocationTracker implements LocationListener, CommandDispatcher.EventObserver {

	/**
	 * Shared static state: started gates start, stop and writeTimelinePlace, instance holds the
	 * object made by getInstance or start, and lastLocation is the newest fix read by the static
	 * writers.
	 */
	static boolean started = false;
	static LocationTracker instance = null;
	static Location lastLocation = null;

	final long DAY_MILLIS = 1000 * 60 * 60 * 24;
	final long NO_DELAY = 0;
	static final long FIVE_MINUTES = 300000;
	/**
	 * Four minutes plus three five-minute intervals, 240000 + 900000 = 1140000 ms, so a stay must
	 * last over 19 minutes before a place item is written.
	 */
	final long STAY_MILLIS = (4 * 60000 + FIVE_MINUTES * 3);
	/**
	 * Compared against the distance truncated to whole metres, so a fix 50.9 m away still counts
	 * as staying.
	 */
	final long MIN_DISTANCE_M = 50;

	/**
	 * Set to 0 on each move and raised by five minutes per fix within 50 m; start and stop set it
	 * to -1.
	 */
	long lastMoveTime;

	public ArrayList<Location> locationHistory;
	LocationManager locationManager;
	DateTime lastCheckTime;

	boolean gpsEnabled = false;
	boolean networkEnabled = false;
	boolean providerFound = false;
	DateTime stayStartTime = null;
	/**
	 * Latitude and longitude both zero mean there is no anchor point yet, which onLocationChanged
	 * handles as its first call.
	 */
	double lastLatitude = 0;
	double lastLongitude = 0;
	/**
	 * Once true, the current stay writes no further place item until a move of more than 50 m
	 * clears it.
	 */
	boolean placeRecorded = false;

	LocationTracker() {
	}

	/**
	 * Creates and starts the instance on first use and returns the same one afterwards; after stop
	 * clears instance, the next call builds and starts a fresh one.
	 */
	public static LocationTracker getInstance() {
		if (instance == null) {
			instance = new LocationTracker();
			instance.start();
		}

		return instance;
	}

	public static Location getLastLocation() {
		return lastLocation;
	}

	public static boolean isLived() {
		if (instance == null) return false;
		return true;
	}

	/**
	 * A null bundle yields just "extras = null" and a newline; an exception while reading ends the
	 * text early and is not rethrown.
	 */
	public static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append("extras = " + bundle);
			sb.append("\n");
			if (bundle != null) {
				sb.append("++ bundle key count = " + bundle.keySet().size());
				sb.append("\n");
				for (String key : bundle.keySet()) {
					sb.append("key=" + key + " : " + bundle.get(key) + ",");
				}
				sb.append("\n");
			}
		} catch (Exception ex) {
		}
		return sb.toString();
	}

	/**
	 * A milliTime of 0 means the current time, and the place text is the last fix as "lat|lng" or
	 * "0|0" without one. Only Wakeup and Sleep are written, each while its preference cb_wakeup or
	 * cb_sleep is true (default true); any other type writes nothing.
	 */
	public static void writeNowTimeLine(long milliTime, ItemType type) {
        String placeInfo = null;
        if (lastLocation == null) {
            placeInfo = "0|0";
        } else {
            placeInfo = lastLocation.getLatitude() + "|" + lastLocation.getLongitude();
        }

		if (milliTime == 0) {
			milliTime = (new DateTime()).getMilliTime();
		}

        try {
            if (type == ItemType.Wakeup && PrefStore.getBoolValue(SessionManager.getInstance().getContext(), "cb_wakeup", true) ||
                    type == ItemType.Sleep && PrefStore.getBoolValue(SessionManager.getInstance().getContext(), "cb_sleep", true)
                    )
            {
                TimelineItem item = new TimelineItem(type, milliTime, "", placeInfo);
                TimelineItemSaver task = new TimelineItemSaver(SessionManager.getInstance().getContext(), item);
                task.setData(item);
                task.execute();
                BlackBoxUtils.showBlackBoxAddMessage(item);
            }
        } catch (IndexOutOfBoundsException ex) {
        }
	}

	/**
	 * Writes a sleep item for stopTime, then after a one-second DelayedCommand a wakeup item
	 * stamped with the time that command completes; nothing is written while time_setting is true.
	 */
	public static void writeTimelineActive(final DateTime stopTime) {

        if (PrefStore.getBoolValue(SessionManager.getInstance().getContext(), "time_setting", false))
            return;

        // a sleep time not after the last db save is moved five minutes past that save
        long sleepMilliTime;
        long fileSaveTime = PrefStore.getLongValue(SessionManager.getInstance().getContext(), "last_db_save_time", 0);
        // For example, a last save at 02:00:00 and a stopTime of 01:50:00 give 02:05:00, while a
        // stopTime of 02:10:00 is kept; a saved value of 0 means no save and leaves stopTime
        // unchanged.
        if (fileSaveTime > 0 && stopTime.getMilliTime() <= fileSaveTime)
            sleepMilliTime = fileSaveTime + FIVE_MINUTES;
        else
            sleepMilliTime = stopTime.getMilliTime();

        writeNowTimeLine(sleepMilliTime, ItemType.Sleep);

        DelayedCommand task = new DelayedCommand(1000);
		task.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command command) {
				writeNowTimeLine(0, ItemType.Wakeup);
			}
		});
		task.execute();
	}

	/**
	 * Writes a sleep item unless isSleepPastTime, then a wakeup at activateTime. The sleep text
	 * appends the sleep length, so a stop at 23:00 and activation at 07:00 the next day give
	 * "lat|lng|28800000".
	 */
	public static void writeTimelineActive_old(final DateTime stopTime, final DateTime activateTime, boolean isSleepPastTime) {

		if (PrefStore.getBoolValue(SessionManager.getInstance().getContext(), "time_setting", false))
			return;

        String placeInfo = null;
        if (lastLocation == null) {
			placeInfo = "0|0";
		} else {
			placeInfo = lastLocation.getLatitude() + "|" + lastLocation.getLongitude();
		}

		try {
			if (isSleepPastTime == false && PrefStore.getBoolValue(SessionManager.getInstance().getContext(), "cb_sleep", true)) {
				long sleepMilliTime = 0;
				long fileSaveTime = PrefStore.getLongValue(SessionManager.getInstance().getContext(), "last_db_save_time", 0);
				if (fileSaveTime > 0 && stopTime.getMilliTime() <= fileSaveTime)
					sleepMilliTime = fileSaveTime + FIVE_MINUTES;
				else
					sleepMilliTime = stopTime.getMilliTime();

				TimelineItem item = new TimelineItem(ItemType.Sleep, sleepMilliTime, "", placeInfo + "|" + (activateTime.getMilliTime() - sleepMilliTime));
				TimelineItemSaver task = new TimelineItemSaver(SessionManager.getInstance().getContext(), item);
				task.setData(item);
				task.execute();
			}
		} catch (IndexOutOfBoundsException ex) {
		}
		// short pause before recording the wakeup item
		if (isSleepPastTime) {
			try {
				// Blocks the calling thread for 500 ms, and only on the path where no sleep item
				// was written.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		try {
			if (PrefStore.getBoolValue(SessionManager.getInstance().getContext(), "cb_wakeup", true)) {
				TimelineItem item = new TimelineItem(ItemType.Wakeup, activateTime.getMilliTime(), "", placeInfo);
				TimelineItemSaver task = new TimelineItemSaver(SessionManager.getInstance().getContext(), item);
				task.setData(item);
				task.execute();
				BlackBoxUtils.showBlackBoxAddMessage(item);
			}

		} catch (IndexOutOfBoundsException ex) {
		}
	}

	/**
	 * Stamps the item with the current time; calls made while the tracker is not started are
	 * dropped.
	 */
	public static void writeTimelinePlace(String placeInfo) {

		if (started == false) return;

		DateTime t = new DateTime();
		try {
			TimelineItem item = new TimelineItem(ItemType.Place, t.getMilliTime(), "", placeInfo);
			TimelineItemSaver task = new TimelineItemSaver(SessionManager.getInstance().getContext(), item);
			task.setData(item);
			task.execute();
			BlackBoxUtils.showBlackBoxAddMessage(item);

		} catch (IndexOutOfBoundsException ex) {
		}
	}

	/**
	 * Unregisters this listener and forgets the manager so startLocation looks up the providers
	 * again and registers anew.
	 */
	void restartLocation() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager = null;
		}
		startLocation();
	}

	/**
	 * After stop the list is null and fixes are ignored. The newest fix goes to index 0 and the
	 * oldest at the end is dropped; with fixes five minutes apart, 288 entries cover 24 hours.
	 */
	void addLocationHistory(Location loc) {
		if (locationHistory == null) return;

		// keeps at most 288 entries
		int cnt = locationHistory.size();
		if (cnt == 288) {
			locationHistory.remove(cnt - 1);
		}

		locationHistory.add(0, loc);
	}

	void resetLastMove() {
		lastMoveTime = 0;
	}

	void extendMoveTime() {
		lastMoveTime += FIVE_MINUTES;
	}

	/**
	 * Returns the current milli time minus lastMoveTime, for example the current time less 900000
	 * after a move followed by three nearby fixes.
	 */
	public long getLastMoveMiliTime() {
		DateTime curTime = new DateTime();
		return curTime.getMilliTime() - lastMoveTime;
	}

	/**
	 * Both coordinates read 0 when no fix has arrived yet.
	 */
	public double getLatitude() {
		return lastLocation == null ? 0 : lastLocation.getLatitude();
	}

	public double getLongitude() {
		return lastLocation == null ? 0 : lastLocation.getLongitude();
	}

	@Override
	public void onEventDispatched(int eventId, Object data) {
		switch (eventId) {
            case BlackBoxUtils.EVT_ID_SCREEN_ON:
                DateTime curTime = new DateTime();

                // Fires when the first check at or after 04:00 follows a check made before 04:00
                // or on an earlier day. The sleep time is the last check time, which the screen
                // turning off refreshes.
                if (curTime.getHour() >= 4 && (lastCheckTime.getHour() < 4 || lastCheckTime.getDateStr("").compareTo(curTime.getDateStr("")) < 0)) {
                    // For example, screen off at 01:30 and on at 07:10 the same day writes a sleep
                    // at 01:30 and then a wakeup, whereas off at 04:30 and on at 07:10 writes
                    // nothing.
                    writeTimelineActive(lastCheckTime);
                }
                break;
            case BlackBoxUtils.EVT_ID_SCREEN_OFF:
                // Until the first screen-off, lastCheckTime still holds the time start ran.
                lastCheckTime = new DateTime();
                break;
        }
	}

	@Override
	public void onLocationChanged(Location loc) {
		if (loc == null) return;

		double longitude = loc.getLongitude();
		double latitude = loc.getLatitude();

		Log.d("LOCATION", "lat:" + latitude + " long:" + longitude);

		// Every fix updates lastLocation and the history, even inside the 50 m radius; only the
		// anchor point below moves selectively.
		lastLocation = loc;
		addLocationHistory(loc);
		DateTime curTime = new DateTime();

		// The first fix becomes the anchor and opens a stay with no place recorded yet.
		if (lastLatitude == 0 && lastLongitude == 0) {
			// at first called
			lastLatitude = latitude;
			lastLongitude = longitude;
			stayStartTime = new DateTime();
			resetLastMove();
			placeRecorded = false;
		} else {

			// Location.distanceBetween puts the distance in metres in results[0]; the other two
			// slots receive the initial and final bearings.
			float[] results = new float[3];
			Location.distanceBetween(lastLatitude, lastLongitude, latitude, longitude, results);
			if ((int) results[0] > MIN_DISTANCE_M) {
				// Distance is bigger than minimum distance
				resetLastMove();
				// A move of more than 50 m starts a new unrecorded stay anchored at the new point.
				placeRecorded = false;
				stayStartTime = curTime;
				lastLatitude = latitude;
				lastLongitude = longitude;
			} else {
				// Distance is smaller than mininum distance
				extendMoveTime();
				// For example, with a stay started at 10:00, a nearby fix at 10:20 is 20 minutes
				// in, past 19, so the place is written once and the anchor and stay start move to
				// this fix.
				if (curTime.getDiffTime(stayStartTime) > STAY_MILLIS) {
					// stay is larger than mininum Stay Time
					if (placeRecorded == false) {
						placeRecorded = true;

                                if (BlackboxService.isBlackBoxStarted() && PrefStore.getBoolValue(SessionManager.getInstance().getContext(), "cb_where", true)) {
                                    writeTimelinePlace(lastLatitude + "|" + lastLongitude);
                                }

						// The previous location is saved even when the timeline item was skipped
						// because the blackbox is off or cb_where is false.
						PrefStore.setStrValue(SessionManager.getInstance().getContext(), "prev_location_lat", "" + lastLatitude);
						PrefStore.setStrValue(SessionManager.getInstance().getContext(), "prev_location_lng", "" + lastLongitude);
					}
					stayStartTime = curTime;
					lastLatitude = latitude;
					lastLongitude = longitude;

				} else {
					// place already recorded: keep moving the stay start forward
					if (placeRecorded)
						stayStartTime = curTime;
				}
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		restartLocation();
	}

	@Override
	public void onProviderEnabled(String provider) {
		restartLocation();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		restartLocation();
	}

	/**
	 * Calls while already started do nothing. The anchor is restored from the saved prev_location
	 * values and marked recorded, so staying at that saved spot writes no new place until a move
	 * of more than 50 m; without saved values the first fix becomes the anchor.
	 */
	public void start() {
		if (started == false) {
			// register observer
			CommandDispatcher.getInstance().registerObserver(BlackBoxUtils.EVT_ID_SCREEN_ON, this);
			CommandDispatcher.getInstance().registerObserver(BlackBoxUtils.EVT_ID_SCREEN_OFF, this);
			locationHistory = new ArrayList<Location>();
			lastMoveTime = -1;
			lastCheckTime = new DateTime();
			stayStartTime = new DateTime();
			started = true;
			instance = this;

			String prevLat = PrefStore.getStrValue(SessionManager.getInstance().getContext(), "prev_location_lat", null);
			String prevLng = PrefStore.getStrValue(SessionManager.getInstance().getContext(), "prev_location_lng", null);
			if (prevLat == null) {
				lastLatitude = 0;
				lastLongitude = 0;
			} else {
				// Both keys are written together in this class, so prevLng is read as set whenever
				// prevLat is.
				lastLatitude = Double.valueOf(prevLat);
				lastLongitude = Double.valueOf(prevLng);
			}
			placeRecorded = true;

			startLocation();
		}
	}

	/**
	 * Without fine-location permission on Android 6 and later it returns without registering.
	 * Network is tried first, and GPS is requested only when lastLocation is still null
	 * afterwards, so an older kept fix also skips it. Updates are requested every five minutes
	 * with no minimum distance, and exceptions are printed and swallowed.
	 */
	public void startLocation() {
		Context context = SessionManager.getInstance().getContext();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}

		try {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			// getting GPS status
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// getting network status
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (!gpsEnabled && !networkEnabled) {
				// no network provider is enabled

			} else {
				providerFound = true;
				// First get location from Network Provider

				long interval = FIVE_MINUTES;

				if (networkEnabled) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, 0, this);
					Log.d("Network", "Network");
					if (locationManager != null) {
						lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
				}

				//get the location by gps
				if (gpsEnabled && lastLocation == null) {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, this);
					Log.d("GPS Enabled", "GPS Enabled");
					if (locationManager != null) {
						lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls while not started do nothing. The shared instance is cleared only if it is this
	 * object, and lastLocation is kept, so the static readers still see the last fix.
	 */
	public void stop() {
		if (started == true) {
			if (locationManager != null) {
				locationManager.removeUpdates(this);
				locationManager = null;
			}
			started = false;
			if (instance == this) instance = null;
			locationHistory = null;
			lastMoveTime = -1;

			// unregister object
			CommandDispatcher.getInstance().unregisterObserver(BlackBoxUtils.EVT_ID_SCREEN_ON, this);
			CommandDispatcher.getInstance().unregisterObserver(BlackBoxUtils.EVT_ID_SCREEN_OFF, this);
		}
	}

	/**
	 * Writes the last fix as a place at once and saves it as the previous location, without the
	 * cb_where and blackbox checks that onLocationChanged applies. Before any fix it does nothing,
	 * and writeTimelinePlace still drops the item when the tracker is not started.
	 */
	public void writeCurrentPlace() {
		if (lastLocation == null)
			return;

		writeTimelinePlace(lastLocation.getLatitude() + "|" + lastLocation.getLongitude());
		PrefStore.setStrValue(SessionManager.getInstance().getContext(), "prev_location_lat", "" + lastLocation.getLatitude());
		PrefStore.setStrValue(SessionManager.getInstance().getContext(), "prev_location_lng", "" + lastLocation.getLongitude());
	}

}
