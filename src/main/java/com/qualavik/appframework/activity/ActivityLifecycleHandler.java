/*
 * A set of callbacks that a BaseActivity's lifecycle, saved-state, activity-result and
 * permission-result events can be forwarded to, with each call receiving the activity itself. Only
 * the two result callbacks return a boolean to their caller.
 */
package com.qualavik.appframework.activity;

import android.content.Intent;
import android.os.Bundle;

public interface ActivityLifecycleHandler {
    void handleOnStart(BaseActivity activity);

    void handleOnResume(BaseActivity activity);

    void handleOnPause(BaseActivity activity);

    void handleOnStop(BaseActivity activity);

    void handleOnDestroy(BaseActivity activity);

    void handleOnRestoreInstanceState(BaseActivity activity, Bundle savedInstanceState);

    void handleOnSaveInstanceState(BaseActivity activity, Bundle outState);

    boolean handleOnActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data);

    boolean handleOnRequestPermissionsResult(BaseActivity activity, int requestCode, String[] permissions, int[] grantResults);

}
