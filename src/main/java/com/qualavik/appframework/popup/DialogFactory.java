/*
 * Supplies dialog configs by type, the default dialog types, and the loading popup for an
 * activity.
 */
package com.qualavik.appframework.popup;

import com.qualavik.appframework.activity.BaseActivity;

public interface DialogFactory {
    DialogConfig getDialogPopupConfig(int type);
    int getDefaultDialogType(boolean singleButton);
    int getDefaultEditDialogType();
    AnimatedPopupView createLoadingPopupView(BaseActivity activity);
}
