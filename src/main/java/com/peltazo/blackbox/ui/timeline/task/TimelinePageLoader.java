/*
 * Loads one page of timeline entries older than a given id, plus the total entry count, on a
 * worker thread under the shared TimelineDatabase lock. Callers read the results through the
 * getters after handleCommand has run; getResultPrevUid supplies the id for requesting the
 * following page.
 */
package com.peltazo.blackbox.ui.timeline.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.command.ThreadCommand;
import com.peltazo.blackbox.ui.timeline.data.TimelineDatabase;
import com.peltazo.blackbox.ui.timeline.data.TimelineItem;

import java.util.ArrayList;

/**
 * 주어진 TimeItem 보다 이전의 TimelineItem들을 읽어오는 task
 */
public class TimelinePageLoader extends ThreadCommand {
	public final static int PAGE_SIZE = 30;
	int pageSize = PAGE_SIZE;
	
	int fromItemId;
	TimelineItem.ItemType itemType;
	
	ArrayList<TimelineItem> items;
	int totalCount;
	
	public TimelinePageLoader(int fromItemId, TimelineItem.ItemType itemType) {
		this.fromItemId = fromItemId;
		this.itemType = itemType;
		pageSize = PAGE_SIZE;
	}
	
	public TimelinePageLoader(int fromItemId, TimelineItem.ItemType itemType, int page_size) {
		this.fromItemId = fromItemId;
		this.itemType = itemType;
		this.pageSize = page_size;
	}
	
	public ArrayList<TimelineItem> getResult() { return items; }
	/**
	 * Returns the id of the oldest item on the page, or -1 when it is empty; for a page of ids 80
	 * down to 51 it returns 51, and a new loader from 51 starts at 50.
	 */
	public int getResultPrevUid() {
		int size = items.size();
		return (size == 0) ? -1 : items.get(size-1).getItemId();
	}
	public int getTotalCount() { return totalCount; }
	
	@Override
	public void handleCommand() {
		synchronized(TimelineDatabase.class) {
			Context context = SessionManager.getInstance().getContext();
			TimelineDatabase openHelper = new TimelineDatabase(context);
			SQLiteDatabase db = openHelper.getReadableDatabase();
			
			items = TimelineDatabase.getTimelineItems(db, itemType, fromItemId, pageSize);
			// Counts entries of every type even when itemType filters the page.
			totalCount = TimelineDatabase.getTimelineTotalCount(db);
			db.close();
		}
	}
}
