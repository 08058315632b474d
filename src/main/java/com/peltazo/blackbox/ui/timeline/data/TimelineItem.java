/*
 * Models one timeline entry: its type, a millisecond timestamp kept as a decimal string, body
 * text, an optional content string and attached photos. An entry comes from one of three places:
 * the write constructors for new entries, a database Cursor, or a Parcel whose read order mirrors
 * writeToParcel field for field. Static helpers map an ItemType to string and drawable resource
 * ids, and return 0 for types they do not cover. Photos live in a separate "photo" table keyed by
 * timelineId, so loadPhotoItems and addPhotoToDB both depend on itemId being set first.
 */
package com.peltazo.blackbox.ui.timeline.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.peltazo.blackbox.R;
import com.peltazo.blackbox.ui.photo.selector.PhotoItem;

import java.util.ArrayList;

public class TimelineItem implements Parcelable {
    /**
     * Both the Cursor and the Parcel paths store ordinal() and rebuild the constant through
     * values(), so inserting or reordering constants changes what stored values mean.
     */
    public enum ItemType {
        SilentPhoto,
        ChatVoice,
        ChatText,
        CallVoice,
        CallText,
        Place,
        Wakeup,
        Sleep,

        // 작성한 글
        Photo,
        Memo,
        Information,
        ToDo,
        Schedule,
        Here,
        Display,
        Thinking,
        Aniversary,
        Idea,
        Feeling
        ;

        /**
         * Maps 0..18 to constants in declaration order, the same as values()[val], but yields null
         * for any other value instead of throwing.
         */
        public static ItemType fromInteger(int val)
        {
            switch(val)
            {
                case 0:return SilentPhoto;
                case 1:return ChatVoice;
                case 2:return ChatText;
                case 3:return CallVoice;
                case 4:return CallText;
                case 5:return Place;
                case 6:return Wakeup;
                case 7:return Sleep;
                case 8:return Photo;
                case 9:return Memo;
                case 10:return Information;
                case 11:return ToDo;
                case 12:return Schedule;
                case 13:return Here;
                case 14:return Display;
                case 15:return Thinking;
                case 16:return Aniversary;
                case 17:return Idea;
                case 18:return Feeling;
                default:return null;
            }
        }
    }

    protected String contentsText = "";
    /**
     * Shared by every caller of getNextPushStringId. It only ever holds 0..4.
     */
    static int pushIndex = 0;

    /**
     * Only the eight recorded types, SilentPhoto through Sleep, have a label; written types such
     * as Memo return 0.
     */
    public static int getTimeLineTypeStringId(ItemType type)
    {
        int rval = 0;
        switch(type)
        {
        case SilentPhoto: rval = R.string.blackbox_silentphoto; break;
        case ChatVoice: rval = R.string.blackbox_chatvoice; break;
        case ChatText: rval = R.string.blackbox_chattext; break;
        case CallVoice: rval = R.string.blackbox_callvoice; break;
        case CallText: rval = R.string.blackbox_calltext; break;
        case Place: rval = R.string.blackbox_place; break;
        case Wakeup: rval = R.string.blackbox_wakeup; break;
        case Sleep: rval = R.string.blackbox_sleep; break;
        }

        return rval;
    }

    /**
     * Only the five chat, call and silent-photo types have a push message; Place, Wakeup, Sleep
     * and every written type return 0.
     */
    public static int getTimeLineTypePushStringId(ItemType type)
    {
        int rval = 0;
        switch(type)
        {
            case SilentPhoto: rval = R.string.add_new_record_silentphoto; break;
            case ChatVoice: rval = R.string.add_new_record_chatvoice; break;
            case ChatText: rval = R.string.add_new_record_chattext; break;
            case CallVoice: rval = R.string.add_new_record_callvoice; break;
            case CallText: rval = R.string.add_new_record_calltext; break;
        }

        return rval;
    }

    /**
     * Rotates through five push messages on successive calls, whatever the item: calltext,
     * callvoice, chattext, chatvoice, silentphoto, then calltext again. On the fifth call the
     * post-increment leaves pushIndex at 5, and case 4 resets it to 0.
     */
    public static int getNextPushStringId()
    {
        int rval = 0;
        switch (pushIndex++) {
            case 0:
                rval = R.string.add_new_record_calltext;
                break;
            case 1:
                rval = R.string.add_new_record_callvoice;
                break;
            case 2:
                rval = R.string.add_new_record_chattext;
                break;
            case 3:
                rval = R.string.add_new_record_chatvoice;
                break;
            case 4:
                rval = R.string.add_new_record_silentphoto;
                pushIndex = 0;
                break;
        }

        return rval;
    }

    /**
     * Covers the same eight recorded types as getTimeLineTypeStringId; every other type gets 0.
     */
    public static int getTimeLineTypeIconId(ItemType type)
    {
        int rval = 0;
        switch(type)
        {
            case SilentPhoto: rval = R.drawable.blackbox_silentphoto; break;
            case ChatVoice: rval = R.drawable.blackbox_chatvoice; break;
            case ChatText: rval = R.drawable.blackbox_chattext; break;
            case CallVoice: rval = R.drawable.blackbox_callvoice; break;
            case CallText: rval = R.drawable.blackbox_calltext; break;
            case Place: rval = R.drawable.blackbox_place; break;
            case Wakeup: rval = R.drawable.blackbox_wakeup; break;
            case Sleep: rval = R.drawable.blackbox_sleep; break;
        }

        return rval;
    }

    public ArrayList<PhotoItem>getAlbumItems() {
        return albumItems;
    }

    public String getContentData() {
        return contentData;
    }

    // for write
    public TimelineItem(ItemType type, long dateTime, String contents ) {
        this(type, dateTime, contents, null);
    }

    /**
     * A new entry starts with itemId 0, newItem true and an empty photo list, and albumItems stays
     * null until addAlbumItem. A timestamp of 1500 is stored as "1500", which DefaultWriter parses
     * back with Long.valueOf.
     */
    public TimelineItem(ItemType type, long dateTime, String contents, String data) {
        this.itemType = type;
        this.dateTime = "" + dateTime;
        this.newItem = true;
        this.photoItems = new ArrayList<>();
        this.contentsText = contents;
        this.contentData = data;
    }

    static public final Parcelable.Creator<TimelineItem> CREATOR = new Creator<TimelineItem>() {
        @Override
        public TimelineItem createFromParcel(Parcel parcel) {
            return new TimelineItem(parcel);
        }

        @Override
        public TimelineItem[] newArray(int i) {
            return new TimelineItem[i];
        }
    };

    /**
     * Must read in exactly the order writeToParcel writes. The type is taken from values() by
     * ordinal, so an out-of-range number throws.
     */
    protected TimelineItem(Parcel parcel)
    {
        itemId = parcel.readInt();
        itemType = ItemType.values()[ parcel.readInt() ];
        dateTime = parcel.readString();
        newItem = !(parcel.readByte() == 0);
        contentsText = parcel.readString();
        photoItems = parcel.createTypedArrayList(TimelinePhoto.CREATOR);
        contentData = parcel.readString();
        albumItems = parcel.createTypedArrayList(PhotoItem.CREATOR);
    }

    /**
     * Expects the columns in this order: id, type ordinal, dateTime, new flag (1 means true),
     * contents text, content data. photoItems and albumItems are not set here; loadPhotoItems
     * fills photoItems.
     */
    public TimelineItem(Cursor cursor) {
        itemId = cursor.getInt(0);
        itemType = ItemType.values() [ cursor.getInt(1) ];
        dateTime = cursor.getString(2);
        newItem = (cursor.getInt(3) == 1);
        contentsText = cursor.getString(4);
        contentData = cursor.getString(5);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the contract the Parcel constructor reads back, so a change in one
     * must be made in the other.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(itemId);
        parcel.writeInt( itemType.ordinal() );
        parcel.writeString(dateTime);
        parcel.writeByte((byte)(newItem?1:0));
        parcel.writeString(contentsText);
        parcel.writeTypedList(photoItems);
        parcel.writeString(contentData);
        parcel.writeTypedList(albumItems);
    }

    protected int itemId = 0;
    protected ItemType itemType;
    protected String dateTime;
    protected boolean newItem;
    protected ArrayList<TimelinePhoto> photoItems;
    protected String contentData = null;
    protected ArrayList<PhotoItem> albumItems;

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    /**
     * Replaces photoItems rather than appending, so repeated calls do not duplicate photos. Rows
     * are matched on the current itemId and sorted by dateTime, which getLastPhotoDateTaken relies
     * on.
     */
    public void loadPhotoItems(SQLiteDatabase db)
    {
        this.photoItems = new ArrayList<>();
        Cursor cursor = db.query( "photo",
                TimelinePhoto.getProjection(),
                "timelineId=?",
                new String[]{"" + this.itemId},
                null,
                null,
                "dateTime");
        while(cursor.moveToNext())
        {
            TimelinePhoto item = new TimelinePhoto();
            item.loadFromPhotoDB(cursor);
            this.photoItems.add(item);
        }

        cursor.close();
    }

    /**
     * The photo's dateTaken fills both the dateTime and takenTime columns. insert returns -1 on
     * failure, and then the photo gets no id and is not appended. On success the photo takes the
     * new row id and joins photoItems, which must already exist.
     */
    public boolean addPhotoToDB(SQLiteDatabase db, TimelinePhoto photo)
    {
        boolean rval = false;

        ContentValues values = new ContentValues();
        values.put("timelineId", this.getItemId() );
        values.put("dateTime", photo.dateTaken );
        values.put("imagePath", photo.imagePath );
        values.put("origId", photo.origId );
        values.put("orientation", photo.orientation );
        values.put("takenTime", photo.dateTaken );
        values.put("latitude", photo.latitude);
        values.put("longitude", photo.longitude);
        values.put("placeName", photo.placeName);
        long id = db.insert( "photo" , null, values);
        if(id == -1)
        {
            rval = false;
        }
        else {
            photo.itemId = id;
            rval = true;
            this.photoItems.add(photo);
        }

        return rval;
    }

    /**
     * Creates the list lazily, because apart from this method only the Parcel constructor sets it.
     */
    public void addAlbumItem(PhotoItem item) {
        if(this.albumItems==null)
        {
            this.albumItems = new ArrayList<>();
        }
        this.albumItems.add(item);
    }

    public boolean isNew() {
        return newItem;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getContentsText() {
        return contentsText;
    }

    /**
     * The hash is the row id, so all unsaved entries (id 0) share one bucket.
     */
    @Override
    public int hashCode() {
        return itemId;
    }

    public int getPhotoCount() {
        return this.photoItems.size();
    }

    public TimelinePhoto getPhotoItem(int index)
    {
        return this.photoItems.get(index);
    }

    /**
     * Returns 0 when photos were never loaded or there are none. The last entry is the newest
     * because loadPhotoItems sorts by dateTime.
     */
    public long getLastPhotoDateTaken()
    {
        long rval = 0;

        if(this.photoItems == null || this.photoItems.size() == 0)
            return 0;

        int count = this.photoItems.size();
        TimelinePhoto item = this.photoItems.get(count - 1);
        rval = item.dateTaken;

        return rval;
    }
}
