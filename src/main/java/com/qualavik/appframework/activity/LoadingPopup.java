/*
 * Loading popup that uses the popup_loading layout, with tv_loading as the view the base class
 * animates.
 */
package com.qualavik.appframework.activity;

import android.content.Context;

import com.qualavik.appframework.popup.AnimatedPopupView;
import com.qualavik.appframework.popup.PopupHost;

public class LoadingPopup extends AnimatedPopupView {
    public LoadingPopup(Context context, PopupHost popupController) {
        super(context, popupController);
    }

    @Override
    protected int getAnimControlId() {
        return ResourceIds.ViewIds.tv_loading;
    }

    @Override
    protected int getLayoutId() {
        return ResourceIds.LayoutIds.popup_loading;
    }
}
