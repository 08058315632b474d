/*
 * Base for the editors that compose or change one timeline entry. createTimeLineWriter picks a
 * subclass by type. init binds the host activity, the listener and the optional entry being
 * edited, and inflates the subclass layout; close drops those references. Subclasses report
 * changes through the notify helpers, which reach the listener only while it is still alive and
 * only before close.
 */
package com.peltazo.blackbox.ui.timeline.data;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.peltazo.blackbox.cache.BlackBoxUtils;
import com.peltazo.blackbox.ui.timeline.writer.DefaultWriter;
import com.peltazo.blackbox.ui.timeline.writer.LocationWriter;
import com.peltazo.blackbox.ui.timeline.writer.ScheduleWriter;

import java.lang.ref.WeakReference;

public abstract class TimelineWriter {

    public interface Listener
    {
        void onPublishButtonEnableChanged();
        void onNeedSelectLocation(double lat, double lng);
    };

    protected Activity activity;
    /**
     * Held weakly so the writer does not keep the listener alive; get() may return null at any
     * time.
     */
    protected WeakReference<Listener> listener;
    protected View view;
    protected TimelineItem editingItem;

    /**
     * Here gets a LocationWriter, Schedule gets a ScheduleWriter, and every other type gets a
     * DefaultWriter for that type.
     */
    public static TimelineWriter createTimeLineWriter(TimelineItem.ItemType type)
    {
        TimelineWriter writer = null;

        switch(type)
        {
            case Here:
                writer = new LocationWriter();
                break;
            case Schedule:
                writer = new ScheduleWriter();
                break;
            default:
                writer = new DefaultWriter(type);
                break;
        }

        return writer;
    }

    public void handleOnCreate(Bundle bundle) {
    }

    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void handleOnDestroy() {
    }

    public void handleOnSaveInstanceState(Bundle outState) {
    }

    public boolean handleOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

    public View getView() {
        return view;
    }

    public TimelineItem getEditingItem() { return editingItem; }
    /**
     * Calls the subclass getLayoutId before any subclass field is set, so it must not depend on
     * them. Subclasses call super.init first and then look up their views in view.
     */
    public void init(Activity activity, Listener listener, TimelineItem editingItem )
    {
        this.activity = activity;
        this.listener = new WeakReference<Listener>(listener);
        this.editingItem = editingItem;
        this.view = activity.getLayoutInflater().inflate(this.getLayoutId(), null);
    }

    /**
     * After this, notifications are dropped because listener is null.
     */
    public void close()
    {
        this.listener = null;
        this.activity = null;
        this.view = null;
        this.editingItem = null;
    }

    public abstract int getLayoutId();
    public abstract int getTitleResourceId();
    public abstract void replaceSel(String text);
    public abstract TimelineItem getTimeLineItem();
    public abstract boolean canPublish();

    /**
     * Subclasses may override this to allow a different photo limit.
     */
    public int getMaxPhotoCount()
    {
        return BlackBoxUtils.TIMELINE_WRITER_MAX_PHOTOS;
    }

    protected void notifyPublishEnabledChanged()
    {
        if( this.listener != null )
        {
            Listener listener = this.listener.get();
            if( listener != null )
            {
                listener.onPublishButtonEnableChanged();
            }
        }
    }

    protected void notifySelectLocation(double lat, double lng)
    {
        if( this.listener != null )
        {
            Listener listener = this.listener.get();
            if( listener != null )
            {
                listener.onNeedSelectLocation(lat, lng);
            }
        }
    }
}
