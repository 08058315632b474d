/*
 * Contract for the screen that stacks, removes and queries popup views. BasePopupView adds itself
 * in show and removes itself in dismiss.
 */
package com.qualavik.appframework.popup;

import com.qualavik.appframework.activity.BaseActivity;

public interface PopupHost {
	void addPopupView(BasePopupView popupView);
	void dismissPopupView(BasePopupView popupView);
	boolean hasPopupView();
	boolean dismissTopPopupView();
	void dismissAllPopupView();
	BaseActivity getActivity();
	BasePopupView getLoadingPopupView();
}
