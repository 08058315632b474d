/*
 * Holds one media-store image's id, path, dates, orientation and location. An item is built from a
 * cursor row, copied from another item, or restored from a Parcel so it can travel in Intents and
 * Bundles. The thumbnail is kept by the copy constructor but left out of the Parcel, so items that
 * cross an Intent arrive without one.
 */
package com.peltazo.blackbox.ui.photo.selector;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

public class PhotoItem implements Parcelable {
    public long origId;
    public Bitmap thumbnail;
    public String imagePath;
    public long date;
    public long dateTaken;
    public int orientation;
    public double latitude;
    public double longitude;
    public String placeName;

    /**
     * This column list matches what the cursor constructor reads. Any cursor passed to that
     * constructor must come from a query with this projection; otherwise getColumnIndex returns -1
     * for the missing column.
     */
    public static String[] getProjection() {
        return new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE };
    }

    public PhotoItem() {}

    public PhotoItem(Cursor cur) {
        origId = cur.getLong(cur.getColumnIndex(MediaStore.Images.Media._ID));
        imagePath = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA));
        // DATE_MODIFIED comes in seconds and is scaled to milliseconds, e.g. 1500000000 becomes
        // 1500000000000. DATE_TAKEN is already in milliseconds and is kept as read.
        date = cur.getLong(cur.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)) * 1000L;
        dateTaken = cur.getLong(cur.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
        orientation = cur.getInt(cur.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
        latitude = cur.getDouble(cur.getColumnIndex(MediaStore.Images.Media.LATITUDE));
        longitude = cur.getDouble(cur.getColumnIndex(MediaStore.Images.Media.LONGITUDE));
    }

    @Override
    public int hashCode() {
        // The hash is taken from the id's decimal string, so items for the same image row hash
        // alike.
        return ("" + origId).hashCode();
    }

    //region Parcelable implementation
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the exact order the Parcel constructor reads them; changing one
        // side without the other shifts every later value.
        dest.writeLong(origId);
        dest.writeString(imagePath);
        dest.writeLong(date);
        dest.writeLong(dateTaken);
        dest.writeInt(orientation);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(placeName);
    }

    protected PhotoItem(Parcel in) {
        origId = in.readLong();
        imagePath = in.readString();
        date = in.readLong();
        dateTaken = in.readLong();
        orientation = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        placeName = in.readString();
    }

    public static final Parcelable.Creator<PhotoItem> CREATOR = new Parcelable.Creator<PhotoItem>() {
        @Override
        public PhotoItem createFromParcel(Parcel in) {
            return new PhotoItem(in);
        }

        @Override
        public PhotoItem[] newArray(int size) {
            return new PhotoItem[size];
        }
    };
    //endregion

    public PhotoItem(PhotoItem photo) {
        origId = photo.origId;
        imagePath = photo.imagePath;
        date = photo.date;
        dateTaken = photo.dateTaken;
        orientation = photo.orientation;
        latitude = photo.latitude;
        longitude = photo.longitude;
        placeName = photo.placeName;
        thumbnail = photo.thumbnail;
    }

}
