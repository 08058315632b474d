/*
 * Parcelable photo picker that an activity sets up and closes, and asks for a photo from the album
 * or, given an output path, from the camera.
 */
package com.qualavik.appframework.photo;

import android.os.Parcelable;

import com.qualavik.appframework.activity.BaseActivity;

public interface PhotoPicker extends Parcelable {
    void init(BaseActivity activity);
    void close(BaseActivity activity);

    void selectPhotoFromAlbum(BaseActivity activity);
    void selectPhotoFromCamera(BaseActivity activity, String imageOutputPath);
}
