/*
 * Loads one photo's thumbnail on a worker thread and shows it in an ImageView, rotated to the
 * photo's recorded orientation. The view's tag is set to the photo at construction and checked
 * before decoding and again on delivery. A cell reused for another photo therefore skips the work
 * or discards the result. Delivered thumbnails are stored on the photo and registered with
 * PhotoCache.
 */
package com.peltazo.blackbox.ui.photo.selector;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.widget.ImageView;

import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.animation.ImageUtils;
import com.qualavik.appframework.animation.ViewAnimations;
import com.qualavik.appframework.command.ThreadCommand;

import java.util.concurrent.Semaphore;

public class ThumbnailLoader extends ThreadCommand {
    // limits the number of thumbnails decoded at the same time
    final static Semaphore loadSemaphore = new Semaphore(4, true);

    PhotoItem photo;
    Bitmap thumbnail;
    ImageView imageView;

    static public Bitmap loadThumbnail(PhotoItem photo) {
        Bitmap thumbnail = ImageUtils.loadThumbnail(false, photo.origId, SessionManager.getInstance().getContext().getContentResolver(), true);
        // Media-store orientation is in degrees and is mapped to the matching EXIF constant, e.g.
        // 90 to ORIENTATION_ROTATE_90; any other value stays ORIENTATION_NORMAL.
        if (thumbnail != null && photo.orientation != 0) {
            int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
            switch (photo.orientation) {
                case 90:
                    exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
                    break;
                case 180:
                    exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
                    break;
                case 270:
                    exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
                    break;
            }
            thumbnail = ImageUtils.rotateBitmap(thumbnail, exifOrientation);
        }

        return thumbnail;
    }

    public ThumbnailLoader(PhotoItem photo, ImageView imageView) {
        this.photo = photo;
        this.imageView = imageView;
        imageView.setTag(photo);
    }

    @Override
    public void Fire() {
        // A null thumbnail still clears the view, but it is not cached.
        if (isStillBound()) {
            photo.thumbnail = thumbnail;
            imageView.setImageBitmap(thumbnail);
            ViewAnimations.fadeInView(imageView, 100L);
            if (thumbnail != null)
                PhotoCache.getInstance().addToCache(photo);
        }
        super.Fire();
    }

    boolean isStillBound() {
        return photo == imageView.getTag();
    }

    @Override
    public void handleCommand() {
        try {
            loadSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }

        // The permit is released on this early return too; otherwise a skipped cell would keep a
        // slot and hold back later loads.
        if (!isStillBound()) {
            loadSemaphore.release();
            return;
        }

        thumbnail = loadThumbnail(photo);
        loadSemaphore.release();
    }
}
