/*
 * Ties this layout to the timeline expand and collapse events. It registers for both when attached
 * to a window and unregisters when detached. It reacts only when an event's info is the very
 * object tagged on its layer_btn_type descendant, passing true for expand and false for collapse
 * to setEditMode.
 */
package com.peltazo.blackbox.ui.timeline.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.qualavik.appframework.command.CommandDispatcher;
import com.peltazo.blackbox.R;
import com.peltazo.blackbox.cache.BlackBoxUtils;

/**
 * Listens for the expand and collapse events only while attached to a window.
 */
public class TimeLineContainer extends LinearLayout implements CommandDispatcher.EventObserver {
    public TimeLineContainer(Context context) {
        this(context, null);
    }

    public TimeLineContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    void setEditMode(boolean editMode) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        CommandDispatcher.getInstance().registerObserver(BlackBoxUtils.EVT_ID_TIMELINE_EXPAND, this);
        CommandDispatcher.getInstance().registerObserver(BlackBoxUtils.EVT_ID_TIMELINE_COLLAPSE, this);
    }

    @Override
    protected void onDetachedFromWindow() {

        // Mirrors the two registrations in onAttachedToWindow, so events stop reaching this view
        // once it leaves the window.
        CommandDispatcher.getInstance().unregisterObserver(BlackBoxUtils.EVT_ID_TIMELINE_EXPAND, this);
        CommandDispatcher.getInstance().unregisterObserver(BlackBoxUtils.EVT_ID_TIMELINE_COLLAPSE, this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onEventDispatched(int eventId, Object eventInfo) {
        switch(eventId) {
            case BlackBoxUtils.EVT_ID_TIMELINE_EXPAND:
                // The tag is compared by reference, so only the exact object tagged on this
                // container's button layer matches; events meant for other containers are ignored.
                if(findViewById(R.id.layer_btn_type).getTag() == eventInfo)  {
                    setEditMode(true);
                }
                break;
            case BlackBoxUtils.EVT_ID_TIMELINE_COLLAPSE:
                if(findViewById(R.id.layer_btn_type).getTag() == eventInfo) {
                    setEditMode(false);
                }
                break;
        }
    }
}
