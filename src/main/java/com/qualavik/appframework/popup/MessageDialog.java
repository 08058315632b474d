/*
 * Popup that shows a title, a message and up to three buttons according to the DialogConfig
 * fetched by dialog type from the session's common popup handler. getContentView inflates the
 * config's layout, fills the text as HTML with line breaks converted, and wires each configured
 * button to onClick. Cancel is hidden in single-button mode. Every exit goes through dismiss: a
 * button press marks clicked first, while any other dismiss first reports a cancel, so at most one
 * listener call precedes the real dismissal.
 */
package com.qualavik.appframework.popup;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.qualavik.appframework.activity.SessionManager;

public class MessageDialog extends BasePopupView implements View.OnClickListener{
    DialogConfig config;
    String title;
    String message;
    DialogInterface.OnClickListener okListener;
    DialogInterface.OnClickListener middleListener;
    DialogInterface.OnClickListener cancelListener;
    /**
     * Set before dismiss by every button path; dismiss reads it to tell a chosen exit from an
     * outside one.
     */
    boolean clicked;



    protected MessageDialog(Context context, PopupHost host) {
        super(context, host);
    }

    public MessageDialog(Context context, PopupHost host, int dialogType, String title, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener middleListener) {
        super(context, host);
        this.title = title;
        this.message = message;
        this.okListener = okListener;
        this.cancelListener = cancelListener;
        this.middleListener = middleListener;
        config = SessionManager.getInstance().getCommonPopupHandler().getDialogPopupConfig(dialogType);
        setCancellable(config.isCancellable());
    }

    protected void bindText(View v, int id, String text) {
        if(id != 0) {
            TextView tv = (TextView)v.findViewById(id);
            // Example: "a\nb" becomes "a<BR/>b" and is parsed as HTML; a null text shows as empty.
            tv.setText(text != null ? Html.fromHtml(text.replace("\n", "<BR/>")) : "");
            if(config.isCenterAlign())
                tv.setGravity(tv.getGravity() | Gravity.CENTER_HORIZONTAL);
        }
    }

    protected void bindButton(View v, DialogConfig.ButtonType type) {
        int id = config.getButtonId(type);
        if(id != 0) {
            TextView tv = (TextView) v.findViewById(id);
            if(tv != null) {
                if(type == DialogConfig.ButtonType.Cancel && config.isSingleButton())
                    tv.setVisibility(GONE);
                else {
                    tv.setText(config.getButtonText(getContext(), type));
                    tv.setOnClickListener(this);
                }
            }
        }
    }

    protected void complete(boolean ok) {
        // OK and the single-button background cancel both reach okListener, told apart by
        // BUTTON_POSITIVE versus BUTTON_NEGATIVE.
        if(okListener != null)
            okListener.onClick(null, ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        clicked = true;
        dismiss();
    }

    protected void notifyCancel() {
        if(cancelListener != null)
            cancelListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
        clicked = true;
        dismiss();
    }

    protected void notifyMiddle() {
        if(middleListener != null)
            middleListener.onClick(null, DialogInterface.BUTTON_NEUTRAL);
        clicked = true;
        dismiss();
    }

    @Override
    public void dismiss() {
        if(clicked) {
            // The listeners are dropped so none can fire again if dismiss is called once more.
            okListener = null;
            cancelListener = null;
            middleListener = null;
            super.dismiss();
        }
        else
            notifyCancel();
    }

    @Override
    protected View getContentView() {
        View v = LayoutInflater.from(getContext()).inflate(config.getLayoutId(), this, false);
        bindText(v, config.getTitleId(), title);
        bindText(v, config.getMessageId(), message);

        bindButton(v, DialogConfig.ButtonType.OK);
        bindButton(v, DialogConfig.ButtonType.Cancel);
        bindButton(v, DialogConfig.ButtonType.Middle);

        return v;
    }

    @Override
    public void handleBackgroundCancel() {
        // In single-button mode the cancel listener is bypassed and okListener gets
        // BUTTON_NEGATIVE, as no cancel button is shown.
        if(cancellable) {
            if(!config.isSingleButton())
                notifyCancel();
            else
                complete(false);
        }
    }

    @Override
    public void onClick(View v) {
        // The id is compared with OK and then Cancel; any other view is treated as the middle
        // button, the only other view given this listener.
        int id = v.getId();
        if(id == config.getButtonId(DialogConfig.ButtonType.OK))
            complete(true);
        else if(id == config.getButtonId(DialogConfig.ButtonType.Cancel))
            notifyCancel();
        else
            notifyMiddle();
    }
}
