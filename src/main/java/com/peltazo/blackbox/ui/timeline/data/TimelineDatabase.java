/*
 * Stores timeline entries and the photos attached to them in a local SQLite database with two
 * tables, where each photo row points at a timeline row through its timelineId column. The open
 * helper creates both tables and three indexes the first time the file is opened. Most static
 * helpers take an already open SQLiteDatabase, so a caller can run several of them inside one
 * transaction; the ones taking a Context open and close their own connection. Reads build
 * TimelineItem objects from cursors and then load each item's photos with the same handle, and
 * addPhotoItems groups incoming photos into SilentPhoto entries, starting a new entry once the gap
 * between consecutive photos reaches ten minutes.
 */
package com.peltazo.blackbox.ui.timeline.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peltazo.blackbox.call.LocationTracker;
import com.peltazo.blackbox.timing.DateTime;

import java.util.ArrayList;
import java.util.LinkedList;

public class TimelineDatabase extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "timeline.db";
	public static final int DATABASE_VERSION = 1;

    public static final String TABLE_NAME = "timeline";
    public static final String COLUMNS_ITEMID = "itemId";
    public static final String COLUMNS_ITEMTYPE = "itemType";
    public static final String COLUMNS_DATETIME = "dateTime";
    /**
     * Stored as 1 or 0 because SQLite has no boolean type; the writers below convert isNew() this
     * way.
     */
    public static final String COLUMNS_ISNEW = "isNew";
    public static final String COLUMNS_CONTENTTEXT = "contentText";
    /**
     * Free text whose meaning depends on the item type: addPhotoItems writes "latitude|longitude"
     * here, and getTimelineTotalScheduleCount compares it as text against the current DateTime.
     */
    public static final String COLUMNS_CONTENTDATA = "contentData";

    public static final String PHOTO_TABLE_NAME = "photo";
    public static final String PHOTO_COLUMNS_ITEMID = "itemId";
    public static final String PHOTO_COLUMNS_TIMELINE_ID = "timelineId";
    public static final String PHOTO_COLUMNS_DATETIME = "dateTime";	// 등록일자 
    public static final String PHOTO_COLUMNS_DATETAKEN = "takenTime";	// photo taken date
    public static final String PHOTO_COLUMNS_ORIGID = "origId";
    public static final String PHOTO_COLUMNS_PATH = "imagePath";
    public static final String PHOTO_COLUMNS_ORIENTATION = "orientation";
    public static final String PHOTO_COLUMNS_LATITUDE = "latitude";
    public static final String PHOTO_COLUMNS_LONGITUDE = "longitude";
    public static final String PHOTO_COLUMNS_PLACENAME = "placeName";
    
	public TimelineDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * SQLiteOpenHelper calls this only when the database file does not exist yet, so the plain
	 * CREATE INDEX statements run once and cannot collide with existing indexes.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// create table sql query
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
        		+ COLUMNS_ITEMID + " integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
        		+ COLUMNS_ITEMTYPE + " integer NOT NULL, "
                + COLUMNS_DATETIME + " integer NOT NULL, "
                + COLUMNS_ISNEW + " integer NOT NULL, "
                + COLUMNS_CONTENTTEXT + " text, "
                + COLUMNS_CONTENTDATA + " varchar(255) )";
        
        db.execSQL(CREATE_TABLE);
        
        // SQLite checks foreign keys only on connections where foreign-key support is switched on,
        // so photo rows are removed explicitly through removeAllPhotoItem rather than relying on
        // the reference.
        CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + PHOTO_TABLE_NAME + " ("
        		+ PHOTO_COLUMNS_ITEMID + " integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
        		+ PHOTO_COLUMNS_TIMELINE_ID + " integer NOT NULL, "
                + PHOTO_COLUMNS_DATETIME + " integer NOT NULL, "
                + PHOTO_COLUMNS_DATETAKEN + " integer NOT NULL, "
                + PHOTO_COLUMNS_ORIGID + " integer NOT NULL, "
                + PHOTO_COLUMNS_PATH + " varchar(255) NOT NULL, "
                + PHOTO_COLUMNS_ORIENTATION + " integer, "
                + PHOTO_COLUMNS_LATITUDE + " real, "
                + PHOTO_COLUMNS_LONGITUDE + " real, "
                + PHOTO_COLUMNS_PLACENAME + " varchar(255), "
                + "FOREIGN KEY ('" + PHOTO_COLUMNS_TIMELINE_ID + "') REFERENCES " + TABLE_NAME + "(" + COLUMNS_ITEMID + ") )";
        
        db.execSQL(CREATE_TABLE);
        
        // Serves the dateTime DESC ordering used by both getLastTimelineItem overloads.
        String CREATE_INDEX = "CREATE INDEX 'index_datetime_id' ON '"
        		+ TABLE_NAME + "' ( '" + COLUMNS_DATETIME + "' DESC )";
        db.execSQL(CREATE_INDEX);
        
        // Serves the per-item photo lookups and the delete in removeAllPhotoItem, which both
        // filter on timelineId.
        CREATE_INDEX = "CREATE INDEX 'index_timeline_id' ON '"
        		+ PHOTO_TABLE_NAME + "' ( '" + PHOTO_COLUMNS_TIMELINE_ID + "' )";
        db.execSQL(CREATE_INDEX);
        
        // Serves getLastPhotoItem and getLastPhotoTime, which both take the newest photo by
        // registration time.
        CREATE_INDEX = "CREATE INDEX 'index_photo_date' ON '"
        		+ PHOTO_TABLE_NAME + "' ( '" + PHOTO_COLUMNS_DATETIME + "' DESC )";
        db.execSQL(CREATE_INDEX);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
    /**
     * Empties both tables but keeps the schema; with AUTOINCREMENT, SQLite keeps its sequence
     * counters, so ids of new rows continue above the old maximum instead of restarting at 1.
     */
    public static void resetDataBase(Context context) {
    	TimelineDatabase openHelper = new TimelineDatabase(context);
    	SQLiteDatabase db = openHelper.getWritableDatabase();
    	
    	String CLEAR_TABLE = "delete from " + TABLE_NAME;
        db.execSQL(CLEAR_TABLE);
        CLEAR_TABLE = "delete from " + PHOTO_TABLE_NAME;
        db.execSQL(CLEAR_TABLE);
        
        db.close();
    }

    /**
     * Returns one page, newest first by itemId rather than by dateTime. A null itemType means
     * every type, fromItemId of 0 or less starts at the newest row, and pageSize -1 removes the
     * limit; for example fromItemId 50 with pageSize 30 yields rows 49 downward, at most 30 of
     * them.
     */
    public static ArrayList<TimelineItem> getTimelineItems(SQLiteDatabase db, TimelineItem.ItemType itemType, final int fromItemId, final int pageSize) {
		ArrayList<TimelineItem> items = new ArrayList<TimelineItem>();
		
    	String[] columns = new String[] {
    			COLUMNS_ITEMID,
    			COLUMNS_ITEMTYPE,
    			COLUMNS_DATETIME,
    			COLUMNS_ISNEW,
    			COLUMNS_CONTENTTEXT,
    			COLUMNS_CONTENTDATA
			};
		
		StringBuffer conditionBuffer = new StringBuffer();
		ArrayList<String> argList = new ArrayList<String>();
		if (itemType != null) {
			conditionBuffer.append(COLUMNS_ITEMTYPE + " = ?");
			// Types are stored as enum ordinals, so reordering ItemType would change the meaning
			// of rows already on disk.
			argList.add(itemType.ordinal() + "");
		}
		// The bound is exclusive, so passing the id of the last item of one page continues with
		// the next older page without repeating it.
		if (fromItemId > 0) {
			if (conditionBuffer.length() > 0)
				conditionBuffer.append(" AND ");
			conditionBuffer.append(COLUMNS_ITEMID +" < ?");
			argList.add(fromItemId + "");			
		}
		Cursor cursor;
		if (conditionBuffer.length() > 0)
			cursor = db.query(TABLE_NAME, columns, conditionBuffer.toString(), argList.toArray(new String[0]), null, null, COLUMNS_ITEMID + " DESC", pageSize == -1 ? null : "" + pageSize);
		else
			cursor = db.query(TABLE_NAME, columns, null, null, null, null, COLUMNS_ITEMID + " DESC", pageSize == -1 ? null : "" + pageSize);
		
        while (cursor.moveToNext()) {
        	TimelineItem item = new TimelineItem(cursor);
        	item.loadPhotoItems(db);
            if (item != null) {
                items.add(item);
            }
        }
        cursor.close();
        
        return items;
	}
	
    /**
     * Counts rows of every type, with no filter.
     */
    public static int getTimelineTotalCount(SQLiteDatabase db) {
    	int count = 0;
    	
    	String[] columns = new String[] { "count(*)" };
		
		Cursor cursor;
		cursor = db.query(TABLE_NAME, columns, null, null, null, null, null);
		
        if (cursor != null) {
            if (cursor.moveToNext()) {
            	count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
	}

    /**
     * Counts rows whose dateTime is more than one day after the given time. Example: dateTime 0
     * gives a threshold of 86,400,000.
     */
    public static int getTimelineBeforeDate(SQLiteDatabase db, TimelineItem.ItemType itemType, final long dateTime) {
    	int nCount = 0;
    	String[] columns = new String[] {
    			"count(*)",
			};
		StringBuffer conditionBuffer = new StringBuffer();
		ArrayList<String> argList = new ArrayList<String>();
		// A null itemType leaves out the type filter, and the date condition is always appended,
		// so the selection is never empty.
		if (itemType != null) {
			conditionBuffer.append(COLUMNS_ITEMTYPE + " = ?");
			argList.add(itemType.ordinal() + "");
		}

		if (conditionBuffer.length() > 0)
			conditionBuffer.append(" AND ");
		conditionBuffer.append(COLUMNS_DATETIME + " > ?");
		argList.add("" + (dateTime + DateTime.ONEDAY));

		Cursor cur = db.query(TABLE_NAME, columns, conditionBuffer.toString(), argList.toArray(new String[0]),
				null, null, null);

		if (cur.moveToNext()) {
			nCount = cur.getInt(0);
		}
		cur.close();

		return nCount;
	}

	/**
	 * Counts Schedule entries whose contentData sorts after the current time; both sides are text,
	 * so the comparison is lexical and matches time order only if DateTime.toString produces
	 * fixed-width, chronologically sortable text.
	 */
	public static int getTimelineTotalScheduleCount(SQLiteDatabase db) {
    	int count = 0;
    	
    	String[] columns = new String[] { "count(*)" };
    	
    	StringBuffer conditionBuffer = new StringBuffer();
		ArrayList<String> argList = new ArrayList<String>();

		conditionBuffer.append(COLUMNS_ITEMTYPE + " = ?");
		argList.add(TimelineItem.ItemType.Schedule.ordinal() + "");
		conditionBuffer.append(" AND " + COLUMNS_CONTENTDATA + " > ?");
		argList.add(new DateTime().toString());

		Cursor cursor;
		cursor = db.query(TABLE_NAME, columns, conditionBuffer.toString(), argList.toArray(new String[0]), null, null, null);
		
        if (cursor != null) {
            if (cursor.moveToNext()) {
            	count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
	}
    
	/**
	 * Picks the newest entry by dateTime, with its photos loaded, or null when the table is empty;
	 * addPhotoItems uses it to decide whether new photos extend an existing group.
	 */
	public static TimelineItem getLastTimelineItem(SQLiteDatabase db) {
		TimelineItem item = null;
		
    	String[] columns = new String[] {
    			COLUMNS_ITEMID,
    			COLUMNS_ITEMTYPE,
    			COLUMNS_DATETIME,
    			COLUMNS_ISNEW,
    			COLUMNS_CONTENTTEXT,
    			COLUMNS_CONTENTDATA
			};
		
		Cursor cursor;
		cursor = db.query(TABLE_NAME, columns, null, null, null, null, COLUMNS_DATETIME + " DESC", "1");
		
        if (cursor != null) {
            if (cursor.moveToNext()) {
            	item = new TimelineItem(cursor);
            	item.loadPhotoItems(db);
            }
            cursor.close();
        }
        return item;
	}
	
	/**
	 * True only when at least one photo row was deleted, so an item that had no photos yields
	 * false without any error.
	 */
	public static boolean removeAllPhotoItem(SQLiteDatabase db, int itemId) {
		return db.delete(PHOTO_TABLE_NAME, PHOTO_COLUMNS_TIMELINE_ID + "=?", new String[] { itemId + "" }) > 0;
	}

    /**
     * On success the generated row id is written into item.itemId, so later addPhotoToDB calls can
     * reference the new row; on failure (insert returns -1) the item is left untouched and false
     * is returned. A null contentData leaves the column NULL.
     */
    public static boolean addTimelineItem(SQLiteDatabase db, TimelineItem item) {
    	boolean bDone = true;
		
		ContentValues values = new ContentValues();
		
		values.put(COLUMNS_ITEMTYPE, item.getItemType().ordinal());
		values.put(COLUMNS_DATETIME, item.getDateTime());
		values.put(COLUMNS_ISNEW, item.isNew() ? 1 : 0);
		values.put(COLUMNS_CONTENTTEXT, item.getContentsText());
		if (item.getContentData() != null) {
			values.put(COLUMNS_CONTENTDATA, item.getContentData());
		}

		long nRowID = db.insert(TABLE_NAME, null, values);
		if (nRowID == -1) {
			bDone = false;
		}
		
		if (bDone) {
			item.itemId = (int)nRowID;
		}
		
		return bDone;
    }

    /**
     * Changes only isNew, contentText and contentData; type and dateTime stay as first stored. A
     * null contentData keeps the old stored value rather than clearing it, and false means no row
     * has that id.
     */
    public static boolean updateTimelineItem(SQLiteDatabase db, TimelineItem item, int itemId) {
    	boolean bDone = true;
		
		ContentValues values = new ContentValues();
		
		values.put(COLUMNS_ISNEW, item.isNew() ? 1 : 0);
		values.put(COLUMNS_CONTENTTEXT, item.getContentsText());
		if (item.getContentData() != null) {
			values.put(COLUMNS_CONTENTDATA, item.getContentData());
		}

		int nRowID = db.update(TABLE_NAME, values, COLUMNS_ITEMID + "=?", new String[] { itemId + "" });
		if (nRowID <= 0) {
			bDone = false;
		}
		
		return bDone;
    }

    /**
     * Opens and closes its own connection, so it must not be called with a transaction open
     * elsewhere expecting to see uncommitted rows; returns null when the id does not exist.
     */
    public static TimelineItem getTimelineItem(Context context, int itemId) {
    	TimelineItem item = null;
    	
    	TimelineDatabase openHelper = new TimelineDatabase(context);
    	SQLiteDatabase db = openHelper.getReadableDatabase();

    	String[] columns = new String[] {
    			COLUMNS_ITEMID,
    			COLUMNS_ITEMTYPE,
    			COLUMNS_DATETIME,
    			COLUMNS_ISNEW,
    			COLUMNS_CONTENTTEXT,
    			COLUMNS_CONTENTDATA
			};

		Cursor cursor;

		StringBuffer conditionBuffer = new StringBuffer();
		ArrayList<String> argList = new ArrayList<String>();
		conditionBuffer.append(COLUMNS_ITEMID + " = ?");
		argList.add(itemId + "");

		cursor = db.query(TABLE_NAME, columns, conditionBuffer.toString(), argList.toArray(new String[0]), null, null, null);
		
        if (cursor != null) {
            if (cursor.moveToNext()) {
            	item = new TimelineItem(cursor);
            	item.loadPhotoItems(db);
            }
            cursor.close();
        }
    	db.close();
    	
        return item;
    }
    
    /**
     * Same as the overload above but limited to one type; type must be non-null because its
     * ordinal is read directly.
     */
    public static TimelineItem getLastTimelineItem(SQLiteDatabase db, TimelineItem.ItemType type) {
		TimelineItem item = null;
    	String[] columns = new String[] {
    			COLUMNS_ITEMID,
    			COLUMNS_ITEMTYPE,
    			COLUMNS_DATETIME,
    			COLUMNS_ISNEW,
    			COLUMNS_CONTENTTEXT,
    			COLUMNS_CONTENTDATA
			};
		
    	String selection = COLUMNS_ITEMTYPE + " = ?";

		Cursor cursor;
		cursor = db.query(TABLE_NAME, columns, selection, new String[] {"" + type.ordinal()}, null, null, COLUMNS_DATETIME + " DESC", "1");
		
        if (cursor != null) {
            if (cursor.moveToNext()) {
            	item = new TimelineItem(cursor);
            	item.loadPhotoItems(db);
            }
            cursor.close();
        }
        return item;
	}

    /**
     * The subquery picks one random id and the outer query fetches that full row; SELECT * works
     * because loadFromPhotoDB looks columns up by name. Returns null when the photo table is
     * empty.
     */
    public static TimelinePhoto getRandomPhotoItem(SQLiteDatabase db) {
    	TimelinePhoto item = null;
    	
		Cursor cursor = db.rawQuery("SELECT * FROM " + PHOTO_TABLE_NAME + " WHERE " + PHOTO_COLUMNS_ITEMID + " IN (SELECT " + PHOTO_COLUMNS_ITEMID + " FROM " + PHOTO_TABLE_NAME + " ORDER BY RANDOM() LIMIT 1)", null);
        if (cursor != null) {
        	if (cursor.moveToNext()) {
        		item = new TimelinePhoto();
        		item.loadFromPhotoDB(cursor);
        	}
        	cursor.close();
        }
        return item;
	}

    /**
     * Newest by registration dateTime, not by takenTime.
     */
    public static TimelinePhoto getLastPhotoItem(SQLiteDatabase db) {
		TimelinePhoto item = null;
    	
		Cursor cursor;
		cursor = db.query(PHOTO_TABLE_NAME, TimelinePhoto.getProjection(), null, null, null, null, PHOTO_COLUMNS_DATETIME + " DESC", "1");
		
        if (cursor != null) {
            if (cursor.moveToNext()) {
        		item = new TimelinePhoto();
        		item.loadFromPhotoDB(cursor);
            }
            cursor.close();
        }
        return item;
	}
	
    /**
     * Returns the registration dateTime of the newest photo, or 0 when there are none;
     * NewPhotoScanner uses it as the lower bound for media-store datetaken.
     */
    public static long getLastPhotoTime(Context context) {
		long lastTime = 0;
		
		TimelineDatabase openHelper = new TimelineDatabase(context);
		SQLiteDatabase db = openHelper.getReadableDatabase();
		
		String[] columns = new String[] { PHOTO_COLUMNS_DATETIME };
		
		Cursor cursor;
		cursor = db.query(PHOTO_TABLE_NAME, columns, null, null, null, null, PHOTO_COLUMNS_DATETIME + " DESC", "1");
		
        if (cursor != null) {
            if (cursor.moveToNext()) {
	            lastTime = cursor.getLong(0);
            }
            cursor.close();
        }
        db.close();
		
		return lastTime;
	}
	
	/**
	 * Expects photos in ascending dateTaken order, since each photo is compared with the one
	 * before it. New or extended timeline entries are appended to newItems; the return value is
	 * the largest dateTaken, or 0 for an empty list.
	 */
	public static long addPhotoItems(Context context, LinkedList<TimelinePhoto> photos, LinkedList<TimelineItem> newItems) {
		long maxDate = 0;
		if (photos.size() == 0) return maxDate;
		
		TimelineDatabase openHelper = new TimelineDatabase(context);
		SQLiteDatabase db = openHelper.getWritableDatabase();
		
		db.beginTransaction();
		
		// Photos may join the newest existing entry only if that entry is itself a SilentPhoto
		// group.
		TimelineItem lastItem = getLastTimelineItem(db);
		if (lastItem != null && lastItem.getItemType() != TimelineItem.ItemType.SilentPhoto) {
			lastItem = null;
		}
		TimelineItem groupItem = lastItem;
		
		// Continuing an existing group starts the gap check from that group's latest photo time.
		long lastPhotoDate = lastItem == null ? 0 : lastItem.getLastPhotoDateTaken();
		long photoDate;
		for(TimelinePhoto photo : photos) {
			photoDate = photo.dateTaken;
			
			// The gap is measured from the previous photo, not from the group start: photos at 0,
			// 5 and 20 minutes give gaps of 300,000 ms (same group) and 900,000 ms (new group),
			// while photos 9 minutes apart keep chaining into one group.
			boolean bSameGroup = (lastItem != null && (photoDate - lastPhotoDate) < 10 * 60 * 1000 /* 10miniutes */);
			lastPhotoDate = photoDate;

			if (!bSameGroup) {
				groupItem = null;
				lastItem = new TimelineItem(TimelineItem.ItemType.SilentPhoto, photo.dateTaken, "");
				// The location comes from LocationTracker's current position at insert time, not
				// from the photo's own coordinates.
				String contentData = String.format("%s|%s", LocationTracker.getInstance().getLatitude(), LocationTracker.getInstance().getLongitude());
				
	    		ContentValues values = new ContentValues();
	    		
	    		values.put(TimelineDatabase.COLUMNS_ITEMTYPE, lastItem.getItemType().ordinal());
	    		values.put(TimelineDatabase.COLUMNS_DATETIME, lastItem.getDateTime());
	    		values.put(TimelineDatabase.COLUMNS_ISNEW, lastItem.isNew() ? 1 : 0);
	    		values.put(TimelineDatabase.COLUMNS_CONTENTTEXT, lastItem.getContentsText());
	    		values.put(TimelineDatabase.COLUMNS_CONTENTDATA, contentData);
	    		
				long rowID = db.insert(TimelineDatabase.TABLE_NAME, null, values);
				
				// The id is set before addPhotoToDB below so the photo rows reference this new
				// entry.
				lastItem.itemId = (int)rowID;
				newItems.add(lastItem);
			} else {
				// groupItem is the pre-existing entry; it is reported once, when the first photo
				// joins it, and cleared so later photos of the same group do not add it again.
				if (groupItem != null) {
					newItems.add(groupItem);
					groupItem = null;
				}
			}
			lastItem.addPhotoToDB(db, photo);
			maxDate = maxDate < photo.dateTaken ? photo.dateTaken : maxDate;
		}
		// All entry and photo inserts of this call commit together.
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();			
		return maxDate;
	}
	
}
