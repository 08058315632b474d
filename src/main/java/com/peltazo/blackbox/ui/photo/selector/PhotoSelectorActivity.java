/*
 * Hosts the photo grid and returns the user's choice to its caller as a PhotoItem array under the
 * PSA_Result extra. The user can also take a new photo. The camera writes to a fresh file, the
 * media scanner indexes it, and PhotoByIdCommand reads the new row back so it can be returned as
 * the single result. The camera file path is saved in instance state because the activity may be
 * recreated while the camera app is in front. Leaving the screen clears the shared thumbnail
 * cache.
 */
package com.peltazo.blackbox.ui.photo.selector;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.qualavik.appframework.activity.BaseActivity;
import com.qualavik.appframework.command.Command;
import com.peltazo.blackbox.R;
import com.peltazo.blackbox.cache.BlackBoxUtils;

import java.io.File;

public class PhotoSelectorActivity extends BaseActivity implements MediaScannerConnection.MediaScannerConnectionClient, PhotoSelectorView.SelectChangeListener {

    PhotoSelectorView selectorView;
    MediaScannerConnection scanner;

    /**
     * onActivityResult uses this code to tell the camera's reply apart from others, which go to
     * the base class.
     */
    final int cameraReqCode = 501;
    String cameraFilePath;
    /**
     * Comes from the maxCount extra; 0 puts the view in single-selection mode.
     */
    int maxCount;

    void initSelectorViews() {
        maxCount = getIntent().getIntExtra("maxCount", 0);
        selectorView = (PhotoSelectorView)findViewById(R.id.photo_selector);
        selectorView.setMaxCount(maxCount);
        selectorView.setListener(this);

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSelection();
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSelection();
            }
        });

        findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchCamera();
            }
        });

        updateDoneButton();
    }

    void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraFilePath = BlackBoxUtils.getNewExternalPhotoFilename(true);

        Uri photoURI = null;
        // Below API 24, a plain file Uri is handed to the camera. From 24 on, the file is shared
        // through a FileProvider whose authority is the package name plus .provider.
        if (Build.VERSION.SDK_INT < 24) {
            photoURI = Uri.fromFile(new File(cameraFilePath));
        } else {
            photoURI = FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(cameraFilePath));
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        intent.putExtra("return-data",true);
        startActivityForResult(intent, cameraReqCode);
    }

    void scanNewPhoto() {
        showLoadingPopupView();

        // Scanning runs asynchronously. onMediaScannerConnected starts the scan, onScanCompleted
        // continues the flow, and the loading popup stays up meanwhile.
        scanner = new MediaScannerConnection(this, this);
        scanner.connect();
    }

    //region abstract function implementations
    @Override
    protected int getLayoutResId() {
        // The layout is set in onCreate and the views are set up in initSelectorViews instead.
        return 0;
    }

    @Override
    protected String getScreenName() {
        return "사진선택";
    }

    @Override
    protected void initViews() {}
    //endregion

    void updateDoneButton() {
        final TextView btn = (TextView) findViewById(R.id.btn_ok);
        final int selCount = selectorView.getSelCount();

        boolean enabled = (selCount > 0);
        btn.setEnabled(enabled);
        btn.setAlpha(enabled ? 1.0F : 0.5F);

        // The count is shown only in multi-select mode; e.g. 2 of at most 5 reads as the use label
        // followed by (2/5).
        if (maxCount != 0)
            btn.setText(String.format("%s (%d/%d)", getString(R.string.common_button_use), selCount, maxCount));
    }

    void finishWithSelection() {
        Intent intent = new Intent();
        intent.putExtra("PSA_Result", selectorView.getSelectedPhoto());
        setResult(RESULT_OK, intent);
        finish();
    }

    void cancelSelection() {
        setResult(RESULT_CANCELED);
        finish();
    }

    void returnPhoto(long id, PhotoItem photo) {
        if (photo == null)
            return;

        Intent intent = new Intent();
        // The camera photo is wrapped in a one-element array, so callers read PSA_Result the same
        // way as a grid selection.
        intent.putExtra("PSA_Result", new PhotoItem[] { photo });
        setResult(RESULT_OK, intent);
        finish();
    }

    //region Event handler functions
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == cameraReqCode) {
            // A cancelled capture does nothing and the selector stays open.
            if (resultCode == RESULT_OK)
                scanNewPhoto();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            cameraFilePath = savedInstanceState.getString("cameraFilepath");

        setContentView(R.layout.activity_photo_selector);
        initSelectorViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        PhotoCache.getInstance().clearCache();
        if (scanner != null) {
            scanner.disconnect();
            scanner = null;
        }
    }

    @Override
    public void onMediaScannerConnected() {
        // Scans only the file the camera wrote; a null MIME type lets the scanner infer it from
        // the file extension.
        scanner.scanFile(cameraFilePath, null);
    }

    @Override
    public void onPhotoSelectChanged(PhotoSelectorView view) {
        updateDoneButton();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraFilepath", cameraFilePath);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        if (uri == null)
            return;

        String idstr = uri.toString();
        // The new row id is the last path segment of the content Uri, e.g. a Uri ending in /42
        // gives 42.
        long id = Long.valueOf(idstr.substring(idstr.lastIndexOf('/') + 1));

        PhotoByIdCommand cmd = new PhotoByIdCommand(id);
        cmd.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                hideLoadingPopupView();

                PhotoByIdCommand cmd = (PhotoByIdCommand) command;
                // The id travels through setData and getData. A null result leaves the activity
                // open after the popup is hidden.
                returnPhoto((Long)cmd.getData(), cmd.getResult());
            }
        });
        cmd.setData(id);
        cmd.execute();
    }
    //endregion
}
