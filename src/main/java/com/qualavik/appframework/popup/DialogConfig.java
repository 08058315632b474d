/*
 * Holds a dialog's layout resource, the ids of its title, message and up to three button views,
 * and the string resources for the button labels. It also holds whether the dialog is cancellable,
 * whether text is centered, and the flag bits. getButtonId and getButtonTextId map a ButtonType to
 * the matching stored id. getButtonText resolves a label through the context.
 */
package com.qualavik.appframework.popup;

import android.content.Context;

public class DialogConfig {
    /**
     * Bit in flags; when set, isSingleButton is true and MessageDialog hides the cancel button.
     */
    public static final int FLAG_SINGLE_BUTTON = 1;

    enum ButtonType {
        OK,
        Cancel,
        Middle
    }

    int layoutId;
    int titleId;
    int messageId;
    int okButtonId;
    int cancelButtonId;
    int middleButtonId;
    int okTextId;
    int cancelTextId;
    int middleTextId;
    boolean cancellable;
    boolean centerAlign;
    int flags;

    public DialogConfig(int layoutId, int titleId, int messageId, int okButtonId, int cancelButtonId, int okTextId, int cancelTextId, int flags) {
        // Short form without a middle button: the middle ids are 0, the dialog is cancellable and
        // the text is not centered.
        this(layoutId, titleId, messageId, okButtonId, cancelButtonId, 0, okTextId, cancelTextId, 0, true, false, flags);
    }

    public DialogConfig(int layoutId, int titleId, int messageId, int okButtonId, int cancelButtonId, int middleButtonId,
                        int okTextId, int cancelTextId, int middleTextId, boolean cancellable, boolean centerAlign,
                        int flags) {
        this.layoutId = layoutId;
        this.titleId = titleId;
        this.messageId = messageId;
        this.okButtonId = okButtonId;
        this.cancelButtonId = cancelButtonId;
        this.middleButtonId = middleButtonId;
        this.okTextId = okTextId;
        this.cancelTextId = cancelTextId;
        this.middleTextId = middleTextId;
        this.cancellable = cancellable;
        this.centerAlign = centerAlign;
        this.flags = flags;
    }

    public int getButtonId(ButtonType which) {
        int id;
        switch(which) {
            case OK:
                id = okButtonId;
                break;
            case Cancel:
                id = cancelButtonId;
                break;
            case Middle:
                id = middleButtonId;
                break;
            // With all three enum values handled, this branch only keeps id definitely assigned.
            default:
                id = 0;
                break;
        }
        return id;
    }

    public int getButtonTextId(ButtonType which) {
        int id;
        switch(which) {
            case OK:
                id = okTextId;
                break;
            case Cancel:
                id = cancelTextId;
                break;
            case Middle:
                id = middleTextId;
                break;
            default:
                id = 0;
                break;
        }
        return id;
    }

    public String getButtonText(Context context, ButtonType which) {
        int id = getButtonTextId(which);
        // 0 means no label resource, so null is returned instead of calling getString with it.
        if(id == 0)
            return null;
        return context.getString(id);
    }


    public int getFlags() {
        return flags;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getMessageId() {
        return messageId;
    }

    public int getTitleId() {
        return titleId;
    }

    public boolean isCancellable() {
        return cancellable;
    }

    public boolean isCenterAlign() {
        return centerAlign;
    }

    public boolean isSingleButton() {
        // Example: flags 3 has bit 1 set, so this is true; flags 2 gives false.
        return (flags & FLAG_SINGLE_BUTTON) != 0;
    }
}
