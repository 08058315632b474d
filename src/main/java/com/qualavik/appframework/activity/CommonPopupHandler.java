/*
 * Supplies the default dialog types, their layout configurations and the loading popup that
 * BaseActivity uses for its messages, confirms and edit dialogs. The three type codes are keys
 * into a configuration table that is built on first request and then reused.
 */
package com.qualavik.appframework.activity;

import com.qualavik.appframework.popup.AnimatedPopupView;
import com.qualavik.appframework.popup.DialogConfig;
import com.qualavik.appframework.popup.DialogEditConfig;
import com.qualavik.appframework.popup.DialogFactory;

import java.util.HashMap;

public class CommonPopupHandler implements DialogFactory {
    public static int DT_COMMON_OK_DIALOG = 0;
    public static int DT_COMMON_CONFIRM_DIALOG = 1;
    public static int DT_COMMON_EDIT_DIALOG = 2;

    protected HashMap<Integer, DialogConfig> dialogConfigs;

    public CommonPopupHandler() {
    }

    @Override
    public AnimatedPopupView createLoadingPopupView(BaseActivity activity) {
        return new LoadingPopup(activity, activity.getPopupController());
    }

    @Override
    public int getDefaultDialogType(boolean singleButton) {
        return singleButton?DT_COMMON_OK_DIALOG:DT_COMMON_CONFIRM_DIALOG;
    }

    @Override
    public int getDefaultEditDialogType() {
        return DT_COMMON_EDIT_DIALOG;
    }

    @Override
    public DialogConfig getDialogPopupConfig(int dialogType) {
        // Built once on the first call; a type code with no entry returns null.
        if (dialogConfigs == null) {
            dialogConfigs = new HashMap<>();
            // The OK and confirm types share layout, view ids and button strings and differ only
            // in the last DialogConfig argument, 1 versus 0.
            dialogConfigs.put(DT_COMMON_OK_DIALOG,
                    new DialogConfig(ResourceIds.LayoutIds.popup_custom_dialog, 0, ResourceIds.ViewIds.text_message, ResourceIds.ViewIds.btn_ok, ResourceIds.ViewIds.btn_cancel, ResourceIds.StringIds.ok, ResourceIds.StringIds.cancel, 1));
            dialogConfigs.put(DT_COMMON_CONFIRM_DIALOG,
                    new DialogConfig(ResourceIds.LayoutIds.popup_custom_dialog, 0, ResourceIds.ViewIds.text_message, ResourceIds.ViewIds.btn_ok, ResourceIds.ViewIds.btn_cancel, ResourceIds.StringIds.ok, ResourceIds.StringIds.cancel, 0));
            // The edit type adds a title view and an input view to the common ids.
            dialogConfigs.put(DT_COMMON_EDIT_DIALOG,
                    new DialogEditConfig(ResourceIds.LayoutIds.popup_custom_edit_dialog, ResourceIds.ViewIds.text_title, ResourceIds.ViewIds.text_message, ResourceIds.ViewIds.btn_ok, ResourceIds.ViewIds.btn_cancel, ResourceIds.ViewIds.edit_input, ResourceIds.StringIds.ok, ResourceIds.StringIds.cancel, 256,
                            1, 6, 0));
        }
        return dialogConfigs.get(dialogType);
    }
}
