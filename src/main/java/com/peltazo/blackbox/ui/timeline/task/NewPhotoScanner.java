/*
 * Looks for photos added to the device's media store since the newest photo already stored, and
 * files them as timeline entries. handleCommand polls loadNewPhotos either once or repeatedly
 * until something is added or the timeout ends. Fire then dispatches an event with the last entry
 * that was created or extended.
 */
package com.peltazo.blackbox.ui.timeline.task;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.qualavik.appframework.command.ThreadCommand;
import com.qualavik.appframework.command.CommandDispatcher;
import com.peltazo.blackbox.cache.BlackBoxUtils;
import com.peltazo.blackbox.ui.photo.selector.PhotoItem;
import com.peltazo.blackbox.ui.timeline.data.TimelineDatabase;
import com.peltazo.blackbox.ui.timeline.data.TimelineItem;
import com.peltazo.blackbox.ui.timeline.data.TimelinePhoto;

import java.util.LinkedList;

/**
 * 새로 추가된 사진을 검색한다.
 *
 */
public class NewPhotoScanner extends ThreadCommand {
	Context context;
	LinkedList<TimelinePhoto> scannedPhotos;
	LinkedList<TimelineItem> newItems = new LinkedList<TimelineItem>();
	/**
	 * 0 means a single attempt; any other value is the polling window in milliseconds.
	 */
	long timeoutMillis;

	public LinkedList<TimelineItem> getNewItems() { return newItems; }
	public LinkedList<TimelinePhoto> getResultList() { return scannedPhotos; }

	public NewPhotoScanner(Context context, final int timeoutMillis) {
		this.context = context;
		this.timeoutMillis = timeoutMillis;
	}

	@Override
	public void Fire() {
		super.Fire();

		LinkedList<TimelineItem> items = getNewItems();
		if (items.size() > 0) {
			TimelineItem item = items.get(items.size()-1);
			// The event carries only the last new item, not the whole list.
			CommandDispatcher.getInstance().dispatchEvent(BlackBoxUtils.EVT_ID_TIMELINE_ADDED, item);
		}
	}
	/**
	 * 새로운 사진을 등록한다.
	 * @return 새로 등록된 사진이 있으면 true, 없으면 false
	 */
	boolean loadNewPhotos() {
		String[] projection = PhotoItem.getProjection();
		// The bound is the newest stored registration time, so only photos taken after it are
		// read.
		String[] args = new String[] { TimelineDatabase.getLastPhotoTime(context) + "" };

		Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		// The cursor is sorted newest first and each row is added to the front of the list,
		// leaving scannedPhotos in ascending order as addPhotoItems requires.
		Cursor cur = MediaStore.Images.Media.query(context.getContentResolver(),
				imageUri, projection, "datetaken>?", args, MediaStore.Images.Media.DATE_TAKEN + " DESC");

		scannedPhotos = new LinkedList<TimelinePhoto>();

		while(cur.moveToNext()) {
			TimelinePhoto item = new TimelinePhoto(cur);
			scannedPhotos.addFirst(item);
		}
		cur.close();

		boolean bAdded = false;
		synchronized(TimelineDatabase.class) {
			long maxDate = TimelineDatabase.addPhotoItems(context, scannedPhotos, newItems);
			// addPhotoItems returns 0 only when the list was empty, so any scanned photo counts as
			// added.
			bAdded = (maxDate != 0);
		}

		return bAdded;
	}
	@Override
	public void handleCommand() {
		// 즉시 실행
		if (timeoutMillis == 0) {
			loadNewPhotos();
		}
		// 일정시간동안 시도한다.
		else {
			long startTime = System.currentTimeMillis();
			// Each pass re-queries the media store and waits 10 ms on a miss; with timeoutMillis
			// 3000 it keeps trying for about three seconds. An interrupt only cuts one sleep
			// short.
			while(System.currentTimeMillis() - startTime <= timeoutMillis) {
				if (loadNewPhotos()) break;
				else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}
}
