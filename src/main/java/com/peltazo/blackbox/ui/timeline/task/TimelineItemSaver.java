/*
 * Saves one TimelineItem together with its album photos in a single transaction. An item with a
 * nonzero id is updated and its photo rows replaced; otherwise it is inserted and receives a new
 * id. Each album photo is then written, and the transaction commits only if every step succeeded,
 * with errorCode set to 1 otherwise.
 */
package com.peltazo.blackbox.ui.timeline.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.animation.PrefStore;
import com.qualavik.appframework.command.ThreadCommand;
import com.peltazo.blackbox.ui.photo.selector.PhotoItem;
import com.peltazo.blackbox.ui.timeline.data.TimelineDatabase;
import com.peltazo.blackbox.ui.timeline.data.TimelineItem;
import com.peltazo.blackbox.ui.timeline.data.TimelinePhoto;

import java.util.ArrayList;

/**
 * TimelineItem을 사진과 함께 저장한다.
 *
 */
public class TimelineItemSaver extends ThreadCommand {
	Context context;
	TimelineItem item;
	/**
	 * Largest PhotoItem.date among the photos written in this save.
	 */
	long latestPhotoDate;
	
	public TimelineItemSaver(Context context, TimelineItem item) {
		this.context = context;
		this.item = item;
	}
	
	@Override
	public void handleCommand() {
		boolean bDone = false;
		synchronized(TimelineDatabase.class) {
			// The database is opened through the session's context, not the one given to the
			// constructor.
			Context context = SessionManager.getInstance().getContext();
			TimelineDatabase openHelper = new TimelineDatabase(context);
			SQLiteDatabase db = openHelper.getWritableDatabase();
			
			db.beginTransaction();
			// An id of 0 means the item has not been stored yet.
			if (item.getItemId() != 0) {
				bDone = TimelineDatabase.updateTimelineItem(db, item, item.getItemId());
				// Old photo rows are dropped so the album list fully replaces them; the result is
				// ignored because an item without photos deletes nothing.
				TimelineDatabase.removeAllPhotoItem(db, item.getItemId());
			} else {
				bDone = TimelineDatabase.addTimelineItem(db, item);
			}
			
			if (bDone) {
				ArrayList<PhotoItem> albumItems = item.getAlbumItems();
				if (albumItems != null) {
					for(PhotoItem photoItem : albumItems) {
						// For a new item, addTimelineItem has already written the generated id
						// into the item, so getItemId returns it here.
						TimelinePhoto photo = new TimelinePhoto(photoItem, item.getItemId());
						if (item.addPhotoToDB(db, photo) == false) {
							bDone = false;
							break;
						} else {
							if (photoItem.date > latestPhotoDate) {
								latestPhotoDate = photoItem.date;
							}
						}
					}
				}
				
			}
			if (bDone) {
				// Recorded only for a save that commits. getDateTime must be a numeric string, or
				// parseLong throws inside the open transaction.
				PrefStore.setLongValue(SessionManager.getInstance().getContext(), "last_db_save_time", Long.parseLong(item.getDateTime()));
				db.setTransactionSuccessful();
			}
			// Without the success flag this rolls back everything, including the update and photo
			// deletion above.
			db.endTransaction();
			db.close();
		}
		if (!bDone) {
			errorCode = 1;
		}
	}
}
