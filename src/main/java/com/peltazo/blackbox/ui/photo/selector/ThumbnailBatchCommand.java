/*
 * Decodes thumbnails for a fixed array of photos, one after another on a worker thread. Each
 * result is stored in the item's thumbnail field, and the same array is returned through
 * getAlbumItems.
 */
package com.peltazo.blackbox.ui.photo.selector;

import com.qualavik.appframework.command.ThreadCommand;

public class ThumbnailBatchCommand extends ThreadCommand {
    PhotoItem[] photos;
    int width;
    int height;
    int flags;

    public ThumbnailBatchCommand(PhotoItem[] photos, int width, int height, int flags) {
        this.photos = photos;
        this.width = width;
        this.height = height;
        this.flags = flags;
    }

    public PhotoItem[] getAlbumItems() {
        return photos;
    }

    @Override
    public void handleCommand() {
        for (PhotoItem photo : photos) {
            photo.thumbnail = ThumbnailLoader.loadThumbnail(photo);
        }
    }
}
