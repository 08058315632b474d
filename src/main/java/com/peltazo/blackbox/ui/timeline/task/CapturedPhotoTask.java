/*
 * Records a photo just taken by the app's camera: handleCommand builds a TimelinePhoto stamped
 * with the current time and the camera's last location, then files it through
 * TimelineDatabase.addPhotoItems under the class-wide lock. Fire then reads the timeline items
 * that call created or extended and shows a message for the last one.
 */
package com.peltazo.blackbox.ui.timeline.task;

import android.content.Context;

import com.qualavik.appframework.command.ThreadCommand;
import com.peltazo.blackbox.cache.BlackBoxUtils;
import com.peltazo.blackbox.ui.photo.capture.CameraState;
import com.peltazo.blackbox.ui.timeline.data.TimelineDatabase;
import com.peltazo.blackbox.ui.timeline.data.TimelineItem;
import com.peltazo.blackbox.ui.timeline.data.TimelinePhoto;

import java.util.LinkedList;

public class CapturedPhotoTask extends ThreadCommand {
	Context context;
	String imagePath;
	LinkedList<TimelinePhoto> photos = new LinkedList<TimelinePhoto>();
	LinkedList<TimelineItem> items = new LinkedList<TimelineItem>();
	
	public CapturedPhotoTask(Context context, String imagePath) {
		this.context = context;
		this.imagePath = imagePath;
	}
	
	@Override
	public void Fire() {
		super.Fire();
		
		LinkedList<TimelineItem> items = getItems();
		if (items.size() > 0) {
			TimelineItem item = items.get(items.size()-1);
			BlackBoxUtils.showBlackBoxAddMessage(item);
		}
	}
	
	LinkedList<TimelineItem> getItems() {
		return items;
	}
	
	@Override
	public void handleCommand() {
		TimelinePhoto photo = new TimelinePhoto();
		photo.imagePath = imagePath;
		photo.dateTaken = System.currentTimeMillis();
		// Registration and taken time are the same, so getLastPhotoTime now returns this capture
		// time and NewPhotoScanner will only pick up media-store photos taken later.
		photo.date = photo.dateTaken;
		photo.origId = 0;

		// Without a known camera location the photo is stored at 0.0, 0.0.
		if (CameraState.silentCameraLocation != null) {
			photo.latitude = CameraState.silentCameraLocation.getLatitude();
			photo.longitude = CameraState.silentCameraLocation.getLongitude();
		} else {
			photo.latitude = 0.0;
			photo.longitude = 0.0;
		}
		photos.addFirst(photo);
		
		// The same TimelineDatabase.class lock is held by the scanner, saver and page loader, so
		// their database work never overlaps.
		synchronized(TimelineDatabase.class) {
			TimelineDatabase.addPhotoItems(context, photos, items);
		}
	}
}
