/*
 * Runs on a worker thread through ThreadCommand and reads every image row in the external media
 * store into PhotoItem objects. It then sorts them newest first by modification time. Callers read
 * the list through getResult once the command reports completion.
 */
package com.peltazo.blackbox.ui.photo.selector;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.qualavik.appframework.command.ThreadCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AlbumQueryCommand extends ThreadCommand {
    ContentResolver resolver;
    /**
     * Filled by queryPhotos on the worker thread; getResult returns this same list, not a copy.
     */
    ArrayList<PhotoItem> photos = new ArrayList<>();

    public AlbumQueryCommand(ContentResolver resolver) {
        this.resolver = resolver;
    }

    void queryPhotos() {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = PhotoItem.getProjection();
        Cursor cur = MediaStore.Images.Media.query(resolver, uri, projection, "", null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");

        while (cur.moveToNext()) {
            PhotoItem item = new PhotoItem(cur);
            photos.add(item);
        }
        cur.close();
    }

    public ArrayList<PhotoItem> getResult() {
        return photos;
    }

    @Override
    public void handleCommand() {
        queryPhotos();
        // Sorts descending by date: a photo at 2000 ms comes before one at 1000 ms because compare
        // returns -1 when lhs is newer. Equal dates return 0 and keep their query order, since
        // Collections.sort is stable.
        Collections.sort(photos, new Comparator<PhotoItem>() {
            @Override
            public int compare(PhotoItem lhs, PhotoItem rhs) {
                if (lhs.date == rhs.date) return 0;
                return lhs.date > rhs.date ? -1 : 1;
            }
        });
    }
}
