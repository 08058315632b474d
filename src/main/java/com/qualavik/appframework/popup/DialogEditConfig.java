/*
 * Extends the short-form dialog config with an edit field's view id, maximum length, input type
 * and IME option. Built on that short form, it has no middle button and is always cancellable.
 */
package com.qualavik.appframework.popup;

public class DialogEditConfig extends DialogConfig {
    int editId;
    int maxLength;
    int inputType;
    int imeOption;

    public DialogEditConfig(int layoutId, int titleId, int messageId, int okButtonId, int cancelButtonId, int editTextId, int okTextId, int cancelTextId, int maxLength, int inputType, int imeOption, int flags) {
        super(layoutId, titleId, messageId, okButtonId, cancelButtonId, okTextId, cancelTextId, flags);
        this.editId = editTextId;
        this.maxLength = maxLength;
        this.inputType = inputType;
        this.imeOption = imeOption;
    }

    public int getEditId() {
        return editId;
    }

    public int getImeOption() {
        return imeOption;
    }

    public int getInputType() {
        return inputType;
    }

    public int getMaxLength() {
        return maxLength;
    }
}
