/*
 * Extends PhotoItem with an extra id so one photo can be built from a media-store cursor, from a
 * row of the photo table, from a PhotoItem paired with an id, or from a Parcel. getProjection and
 * loadFromPhotoDB share the photo-table column names, and the parcel constructor and writeToParcel
 * must keep the same field order.
 */
package com.peltazo.blackbox.ui.timeline.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.peltazo.blackbox.ui.photo.selector.PhotoItem;

/**
 * 이 앱에서 보여주는 사진에 대한 정보
 */
public class TimelinePhoto extends PhotoItem {
	/**
	 * Holds the photo row id when loaded by loadFromPhotoDB; TimelineItemSaver fills it with the
	 * owning timeline item's id through the two-argument constructor.
	 */
	public long itemId;
	
	public TimelinePhoto() {}
	public TimelinePhoto(PhotoItem item, long itemId) {
		super(item);
		this.itemId = itemId;
	}
	/**
	 * Fills only the PhotoItem fields, so itemId stays 0.
	 */
	public TimelinePhoto(Cursor cursor) {
		super(cursor);
	}
	
	/**
	 * Reads superclass fields first and itemId last, matching the order written by writeToParcel.
	 */
	protected TimelinePhoto(Parcel in) {
		super(in);
        itemId = in.readLong();
    }
	
	/**
	 * The timelineId column is not included, so photos read through this projection do not carry
	 * their owning entry's id.
	 */
	public static String[] getProjection() {
		return new String[] {
			TimelineDatabase.PHOTO_COLUMNS_ITEMID,
			TimelineDatabase.PHOTO_COLUMNS_DATETIME,
			TimelineDatabase.PHOTO_COLUMNS_PATH,
			TimelineDatabase.PHOTO_COLUMNS_ORIGID,
			TimelineDatabase.PHOTO_COLUMNS_ORIENTATION,
			TimelineDatabase.PHOTO_COLUMNS_DATETAKEN,
			TimelineDatabase.PHOTO_COLUMNS_LATITUDE,
			TimelineDatabase.PHOTO_COLUMNS_LONGITUDE,
			TimelineDatabase.PHOTO_COLUMNS_PLACENAME
		};
	}
	
	public int describeContents(){return 0;}
	
	public static final Parcelable.Creator<TimelinePhoto> CREATOR = new Parcelable.Creator<TimelinePhoto>() {
        public TimelinePhoto createFromParcel(Parcel in) {
            return new TimelinePhoto(in);
        }

        public TimelinePhoto[] newArray(int size) {
            return new TimelinePhoto[size];
        }
    };
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	super.writeToParcel(dest, flags);
        dest.writeLong(itemId);
    }
	
	
	/**
	 * Columns are found by name, so the cursor may use this projection or SELECT *, but it must
	 * contain all nine columns.
	 */
	public void loadFromPhotoDB(Cursor cursor) {
        itemId = cursor.getInt(cursor.getColumnIndex(TimelineDatabase.PHOTO_COLUMNS_ITEMID));
        date = cursor.getLong(cursor.getColumnIndex(TimelineDatabase.PHOTO_COLUMNS_DATETIME));
        imagePath = cursor.getString(cursor.getColumnIndex(TimelineDatabase.PHOTO_COLUMNS_PATH));
        origId = cursor.getLong(cursor.getColumnIndex(TimelineDatabase.PHOTO_COLUMNS_ORIGID));
        orientation = cursor.getInt(cursor.getColumnIndex(TimelineDatabase.PHOTO_COLUMNS_ORIENTATION));
        dateTaken = cursor.getLong(cursor.getColumnIndex(TimelineDatabase.PHOTO_COLUMNS_DATETAKEN));
       	latitude = cursor.getDouble(cursor.getColumnIndex(TimelineDatabase.PHOTO_COLUMNS_LATITUDE));
        longitude = cursor.getDouble(cursor.getColumnIndex(TimelineDatabase.PHOTO_COLUMNS_LONGITUDE));
        placeName = cursor.getString(cursor.getColumnIndex(TimelineDatabase.PHOTO_COLUMNS_PLACENAME));		
	}
	
}
