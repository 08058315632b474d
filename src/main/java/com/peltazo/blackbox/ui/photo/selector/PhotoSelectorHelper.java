/*
 * Lets a caller activity open PhotoSelectorActivity for one or several photos and receive them
 * through PhotosLoadedListener, handling the storage permission request along the way. The caller
 * must forward onCreate, onSaveInstanceState, onActivityResult and onRequestPermissionsResult to
 * the matching handle methods. isCapturing marks a pending request and gates each of these. When
 * permissions are missing, a take method records the request and returns; the permission reply
 * then calls it again. State saved under the PLL_ keys lets a recreated helper finish a request
 * started earlier.
 */
package com.peltazo.blackbox.ui.photo.selector;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.qualavik.appframework.activity.SessionManager;
import com.peltazo.blackbox.R;

import java.util.ArrayList;

public class PhotoSelectorHelper {
    public interface PhotosLoadedListener {
        public void onPhotoLoaded(PhotoItem[] data);
    }

    PhotosLoadedListener listener;

    final int permissionReqCode = 500;
    protected boolean isCapturing;
    protected boolean isMultiple;
    protected ArrayList<PhotoItem> albumItems;
    protected int reqCode;
    protected int maxCount;

    /**
     * Reports whether a saved Bundle holds a pending selection; a missing key counts as false.
     */
    public static boolean isCapturing(Bundle bundle) {
        if (bundle == null  || !bundle.containsKey("PLL_isCapturing"))
            return false;

        return bundle.getBoolean("PLL_isCapturing");
    }

    //region Show Photo Selector activity
    void loadResult(Intent data) {
        // Results are copied in only while the list is empty; the listener receives them as a new
        // array.
        if (albumItems.size() == 0) {
            Parcelable[] results = data.getParcelableArrayExtra("PSA_Result");
            for (Parcelable parcelable : results) {
                albumItems.add((PhotoItem) parcelable);
            }
        }

        if (listener != null)
            listener.onPhotoLoaded(albumItems.toArray(new PhotoItem[0]));
    }

    boolean requestStoragePermission(Activity activity) {
        // Runtime permissions exist only from Android M; below it, true is returned without a
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] missings = getMissingPermissions();
            if (missings != null) {
                activity.requestPermissions(missings, permissionReqCode);
                return false;
            }
        }

        return true;
    }

    String[] getMissingPermissions() {
        Context context = SessionManager.getInstance().getContext();
        ArrayList<String> missings = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            missings.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            missings.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Returns null rather than an empty array when both permissions are granted, and callers
        // test for that null.
        return missings.size() == 0 ? null : missings.toArray(new String[0]);
    }

    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or with nothing pending, return false so the caller
        // handles them itself.
        if (!isCapturing || requestCode != reqCode)
            return false;

        isCapturing = false;
        if (resultCode == Activity.RESULT_OK) {
            loadResult(data);
        }

        // Pending state is cleared whether the user picked or cancelled; true tells the caller the
        // result was consumed.
        albumItems = null;
        return true;
    }

    public void handleOnCreate(Bundle savedInstanceState, PhotosLoadedListener listener) {
        if (savedInstanceState == null || !savedInstanceState.containsKey("PLL_isCapturing"))
            return;

        isCapturing = savedInstanceState.getBoolean("PLL_isCapturing");
        if (!isCapturing)
            return;


        // A listener cannot be saved in a Bundle, so the one passed here replaces it, but only
        // when a request was pending.
        this.listener = listener;
        isMultiple = savedInstanceState.getBoolean("PLL_isMultiple");
        reqCode = savedInstanceState.getInt("PLL_reqCode");
        albumItems = savedInstanceState.getParcelableArrayList("PLL_albumItems");
        maxCount = savedInstanceState.getInt("PLL_maxCount");
    }

    public boolean handleOnRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != permissionReqCode || !isCapturing)
            return false;

        // Permissions are checked again instead of reading grantResults. Both read and write must
        // be granted; otherwise a toast is shown and isCapturing stays true.
        if (getMissingPermissions() != null) {
            Toast.makeText(activity, R.string.toast_storage_empty, Toast.LENGTH_LONG).show();
        } else {
            if (isMultiple)
                takeMultiplePhotoFromAlbum(activity, reqCode, listener, maxCount);
            else
                takeSinglePhotoFromAlbum(activity, reqCode, listener);
        }
        return true;
    }

    public void handleOnSaveInstanceState(Bundle outState) {
        if (isCapturing) {
            outState.putBoolean("PLL_isCapturing", isCapturing);
            outState.putBoolean("PLL_isMultiple", isMultiple);
            outState.putParcelableArrayList("PLL_albumItems", albumItems);
            outState.putInt("PLL_reqCode", reqCode);
            outState.putInt("PLL_maxCount", maxCount);
        }
    }

    public void takeMultiplePhotoFromAlbum(Activity activity, int reqCode, PhotosLoadedListener listener, int maxCount) {

        // State is recorded before the permission check so the permission reply, or a recreation
        // in between, can restart this same request.
        isCapturing = true;
        isMultiple = true;
        this.reqCode = reqCode;
        this.listener = listener;
        this.maxCount = maxCount;

        if (!requestStoragePermission(activity))
            return;

        albumItems = new ArrayList<>();
        Intent intent = new Intent(activity, PhotoSelectorActivity.class);
        intent.putExtra("maxCount", maxCount);
        activity.startActivityForResult(intent, reqCode);
    }

    public void takeSinglePhotoFromAlbum(Activity activity, int reqCode, PhotosLoadedListener listener) {
        isCapturing = true;
        isMultiple = false;
        this.reqCode = reqCode;
        this.listener = listener;

        if (!requestStoragePermission(activity))
            return;

        // No maxCount extra is sent, so the activity reads 0 and the view selects a single photo.
        albumItems = new ArrayList<>();
        activity.startActivityForResult(new Intent(activity, PhotoSelectorActivity.class), reqCode);
    }
    //endregion
}
