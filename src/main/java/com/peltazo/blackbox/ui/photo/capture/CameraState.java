package com.peltazo.blackbox.ui.photo.capture;

import android.location.Location;

/**
 * Where the camera was when the photo being saved was taken; CapturedPhotoTask files it with the
 * photo.
 */
public class CameraState {
    public static Location silentCameraLocation;
}
