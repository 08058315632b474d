/*
 * Keeps the activity's popups as a stack in display order, adding each one as a full-screen
 * content view. Back-style dismissal acts on the most recently added popup. dismissPopupView hands
 * the popup to the garbage view collector and drops it from the list.
 */
package com.qualavik.appframework.popup;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qualavik.appframework.animation.GarbageViewCollector;

import java.util.ArrayList;

public abstract class PopupManager implements PopupHost {
    protected ArrayList<BasePopupView> popups = new ArrayList<BasePopupView>();

    @Override
    public void addPopupView(BasePopupView view) {
        view.setFitsSystemWindows(true);
        getActivity().addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        popups.add(view);
    }

    @Override
    public void dismissAllPopupView() {
        // Walks from the top popup down, so the most recent is asked to cancel first; the list is
        // cleared afterwards whether or not each popup removed itself.
        for(int i= popups.size() - 1; i>=0; i--) {
            popups.get(i).handleBackgroundCancel();
        }
        popups.clear();
    }

    @Override
    public void dismissPopupView(BasePopupView popup) {
        GarbageViewCollector.getInstance().addGarbageView(popup);
        popups.remove(popup);
    }

    @Override
    public boolean dismissTopPopupView() {
        int count = popups.size();
        if(count == 0)
            return false;
        popups.get(count-1).handleBackgroundCancel();
        return true;
    }

    @Override
    public BasePopupView getLoadingPopupView() {
        // The first AnimatedPopupView in the list is treated as the loading popup; null if there
        // is none.
        for(BasePopupView v : popups) {
            if(v instanceof AnimatedPopupView)
                return v;
        }
        return null;
    }

    @Override
    public boolean hasPopupView() {
        return popups.size() > 0;
    }

    public boolean isCancellable() {
        int count = popups.size();
        if(count == 0)
            return false;
        return popups.get(count-1).isCancellable();
    }
}
