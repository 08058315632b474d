/*
 * Looks up one media-store image by its row id on a worker thread and wraps it as a PhotoItem; the
 * result stays null when no row matches.
 */
package com.peltazo.blackbox.ui.photo.selector;

import android.database.Cursor;
import android.provider.MediaStore;

import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.command.ThreadCommand;

public class PhotoByIdCommand extends ThreadCommand {
    PhotoItem photo;
    long photoId;

    public PhotoByIdCommand(long photoId) {
        this.photoId = photoId;
    }

    public PhotoItem getResult() {
        return photo;
    }

    @Override
    public void handleCommand() {
        Cursor cur = MediaStore.Images.Media.query(SessionManager.getInstance().getContext().getContentResolver(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PhotoItem.getProjection(),
                MediaStore.Images.Media._ID + "=?", new String[] { "" + photoId }, null);

        // Only the first matching row is read; with no match, photo stays null and callers must
        // handle that.
        if (cur.moveToNext()) {
            photo = new PhotoItem(cur);
        }
        cur.close();
    }
}
