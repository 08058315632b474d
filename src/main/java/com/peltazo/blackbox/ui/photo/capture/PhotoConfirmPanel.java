/*
 * Confirms or discards a capture shown over the camera. onContentReady fills the layout and
 * subscribes to the save and cancel events; close unsubscribes before the base class removes the
 * view, so the subscription lasts only while the panel is shown. save stores the location in
 * CameraState, then either writes the one bitmap as a JPEG with location EXIF or moves each burst
 * file that exists to a new photo path. It starts a CapturedPhotoTask for each written file and
 * closes with RESULT_OK.
 */
package com.peltazo.blackbox.ui.photo.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltazo.blackbox.R;
import com.peltazo.blackbox.cache.BlackBoxUtils;
import com.peltazo.blackbox.ui.timeline.task.CapturedPhotoTask;
import com.qualavik.appframework.animation.FileUtils;
import com.qualavik.appframework.animation.ImageUtils;
import com.qualavik.appframework.command.CommandDispatcher;

import java.io.File;

/**
 * Shows what the camera took. Save (the button, or event 200) files it as a SilentPhoto item at
 * the camera's location; cancel (the button, or event 201) files nothing. With no captured photo
 * it stands for a burst, whose shots wait in the photo library as temp0.dat to temp5.dat.
 */
public class PhotoConfirmPanel extends PopupDialog implements CommandDispatcher.EventObserver, View.OnClickListener {
    /**
     * Burst shots are sought as temp0.dat to temp5.dat, and the same count appears in the burst
     * message.
     */
    static final int BURST_COUNT = 6;

    public int rotateAngle;
    public boolean needFlip;
    Bitmap capturedPhoto;
    Location location;

    public PhotoConfirmPanel(Context context) {
        super(context);
    }

    public void setCapturedPhoto(Bitmap photo) {
        capturedPhoto = photo;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    protected void onContentReady(View contentView) {
        ImageView photoView = (ImageView) contentView.findViewById(R.id.iv_captured_photo);
        // A bitmap means a single shot; null means a burst, which shows a count instead of an
        // image.
        if (capturedPhoto != null)
            photoView.setImageBitmap(capturedPhoto);
        else
            ((TextView) contentView.findViewById(R.id.tv_photo_info)).setText(getContext().getString(R.string.camera_burst_taken, BURST_COUNT));
        contentView.findViewById(R.id.btn_save).setOnClickListener(this);
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(this);

        CommandDispatcher.getInstance().registerObserver(BlackBoxUtils.EVT_ID_SAVE_PHOTO, this);
        CommandDispatcher.getInstance().registerObserver(BlackBoxUtils.EVT_ID_SAVE_CANCEL, this);
    }

    @Override
    public void close(int resultCode) {
        CommandDispatcher.getInstance().unregisterObserver(BlackBoxUtils.EVT_ID_SAVE_PHOTO, this);
        CommandDispatcher.getInstance().unregisterObserver(BlackBoxUtils.EVT_ID_SAVE_CANCEL, this);
        super.close(resultCode);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_save)
            save();
        else
            close(RESULT_CANCEL);
    }

    @Override
    public void onEventDispatched(int eventId, Object data) {
        // Only the two subscribed events arrive here, so any event other than save is the cancel
        // event.
        if (eventId == BlackBoxUtils.EVT_ID_SAVE_PHOTO)
            save();
        else
            close(RESULT_CANCEL);
    }

    void save() {
        // Set before any task starts, so each CapturedPhotoTask can read the location when it
        // files its photo.
        CameraState.silentCameraLocation = location;
        if (capturedPhoto != null) {
            String path = BlackBoxUtils.getNewExternalPhotoFilename(false);
            // JPEG quality 90. If writing fails, no EXIF is written and no task starts, yet the
            // panel still closes as saved.
            if (ImageUtils.saveBitmapToJpg(capturedPhoto, path, 90)) {
                if (location != null)
                    ImageUtils.writeLocationEXIF(path, location);
                new CapturedPhotoTask(getContext(), path).execute();
            }
        } else {
            for (int i = 0; i < BURST_COUNT; i++) {
                String shot = BlackBoxUtils.getPhotoLibraryPath() + "/temp" + i + ".dat";
                // Missing shots are skipped, so a burst with fewer than six files saves the ones
                // present.
                if (!FileUtils.fileExists(shot))
                    continue;
                String path = BlackBoxUtils.getNewExternalPhotoFilename(false);
                // Each shot is moved rather than copied, freeing its temp name; a failed move
                // starts no task for that shot.
                if (FileUtils.move(new File(shot), new File(path)))
                    new CapturedPhotoTask(getContext(), path).execute();
            }
        }
        // The panel closes with RESULT_OK even if no file was written.
        close(RESULT_OK);
    }
}
