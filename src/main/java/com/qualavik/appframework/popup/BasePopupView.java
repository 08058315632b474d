/*
 * Full-screen FrameLayout base for popups. show() builds the subclass's content, stretches it to
 * fill the frame and registers the popup with its PopupHost. dismiss() sends the listener a single
 * dismiss command, asks the host to remove the popup, drops the host and listener, and passes the
 * content view to GarbageViewCollector.
 */
package com.qualavik.appframework.popup;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.qualavik.appframework.animation.GarbageViewCollector;
import com.qualavik.appframework.command.UiCommandListener;

public abstract class BasePopupView extends FrameLayout {
	protected PopupHost host;
	protected UiCommandListener uiCommandListener;	// nullable
	protected View contentView;
	protected boolean dismissed;
	/**
	 * Tracked apart from dismissed so the dismiss command goes out only once, even if a subclass
	 * sends it earlier.
	 */
	protected boolean dismissCommandSent;
	/**
	 * Passed as the resultId of the dismiss command.
	 */
	protected int commandId;
	protected boolean cancellable = true;
	protected boolean attached;

	public BasePopupView(Context context, PopupHost host) {
		super(context);
		this.host = host;
	}

	protected void hideSoftKeyboard() {
		if(host==null) return;

		Activity activity = host.getActivity();
		if(activity==null) return;

		View focusView = activity.getCurrentFocus();
		if(focusView!=null) {
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
		}
	}

	protected void sendUiCommand(int commandId, Object source, int resultId) {
		sendUiCommand(commandId, source, resultId, 0);
	}

	protected void sendUiCommand(int commandId, Object source, int resultId, int argument) {
		if (uiCommandListener!=null) {
			uiCommandListener.onUICommand(commandId, source, resultId, argument);
		}
	}

	public void dismiss() {
		// The dismiss command has to be sent before uiCommandListener is cleared below, since it
		// goes through that listener.
		if(dismissed) return;
		sendDismissCommand();

		dismissed = true;
		host.dismissPopupView(this);
		host = null;
		uiCommandListener = null;

		if(contentView != null) {
			GarbageViewCollector.getInstance().addGarbageView(contentView);
			contentView = null;
		}
	}

	protected void sendDismissCommand() {
		if (dismissCommandSent) return;

		dismissCommandSent = true;
		// Notify the listener (once) that this popup is being dismissed
		sendUiCommand(10001, this, commandId);
	}


	protected abstract View getContentView();

	/**
	 * By default a background tap just dismisses; subclasses may override.
	 */
	public void handleBackgroundCancel() {
		dismiss();
	}

	public boolean isCancellable() {
		return cancellable;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;
	}

	public void setCancellable(boolean state) {
		cancellable = state;
	}

	public void setUiCommandListener(UiCommandListener listener) {
		this.uiCommandListener = listener;
	}

	/**
	 * cancellable is read here, so set it before calling show. An earlier content view is removed
	 * first, so calling show twice leaves one copy.
	 */
	public void show() {
		hideSoftKeyboard();

		dismissed = false;
		if(contentView!=null) {
			removeView(contentView);
		}
		contentView = getContentView();
		// Clickable so the content view takes taps instead of letting them reach views underneath.
		contentView.setClickable(true);
		if (cancellable) {
			contentView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					handleBackgroundCancel();
				}
			});
		}
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		addView(contentView, layoutParams);
		host.addPopupView(this);
	}

}
