/*
 * Edits a timeline schedule entry: a text body plus a date and time picked through picker dialogs.
 * init loads an existing item's text and date, or starts from the current time, and wires the
 * buttons and the text watcher. Every picker change rebuilds scheduledDate and refreshes the
 * labels, and getTimeLineItem packages the result. view and activity come from the TimelineWriter
 * base and are only used after super.init.
 */
package com.peltazo.blackbox.ui.timeline.writer;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.qualavik.appframework.activity.SessionManager;
import com.peltazo.blackbox.R;
import com.peltazo.blackbox.timing.DateTime;
import com.peltazo.blackbox.ui.timeline.data.TimelineItem;
import com.peltazo.blackbox.ui.timeline.data.TimelineWriter;

public class ScheduleWriter extends TimelineWriter implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, View.OnClickListener {
    EditText editBox;
    /**
     * sendTime is stamped when init runs and becomes the item's time in milliseconds;
     * scheduledDate is the chosen schedule, stored in the item through its toString form.
     */
    DateTime sendTime, scheduledDate;

    /**
     * Shows month and day, then a 12-hour clock. (hour + 11) % 12 + 1 maps 0 to 12, 13 to 1 and 12
     * to 12, and the text from format("%p ") comes first.
     */
    void updateLabels() {
        ((TextView) view.findViewById(R.id.date_label)).setText(
                String.format(activity.getString(R.string.timeline_date),
                scheduledDate.getMonth(), scheduledDate.getDay()));
        ((TextView) view.findViewById(R.id.time_label)).setText(
                String.format(activity.getString(R.string.timeline_schedule_time),
                scheduledDate.format("%p " ) + ((scheduledDate.getHour() + 11) % 12 + 1), scheduledDate.getMinute()));

    }

    @Override
    public boolean canPublish() {
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.schedule_writer;
    }

    @Override
    public TimelineItem getTimeLineItem() {
        return new TimelineItem(TimelineItem.ItemType.Schedule,
                sendTime.getMilliTime(),
                editBox.getText().toString(),
                scheduledDate.toString());
    }

    @Override
    public int getTitleResourceId() {
        return R.string.timeline_schedule;
    }

    @Override
    public void init(Activity activity, Listener listener, TimelineItem item) {
        super.init(activity, listener, item);
        sendTime = new DateTime();
        scheduledDate = new DateTime();
        // An existing item carries its schedule in the content data string, which DateTime parses.
        if(item != null) {
            scheduledDate = new DateTime(item.getContentData());
        }
        else {
            scheduledDate = new DateTime();
        }
        updateLabels();

        editBox = (EditText) view.findViewById(R.id.editbox);
        editBox.setHint(SessionManager.getInstance().getContext().getString(R.string.timeline_schedule_hint));
        if (item != null) {
            editBox.setText(item.getContentsText());
        }
        editBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit tells the listener that the publish state may have changed.
                notifyPublishEnabledChanged();
            }
        });

        view.findViewById(R.id.date_button).setOnClickListener(this);
        view.findViewById(R.id.time_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.date_button:
                onDateButtonClick(v);
                break;
            case R.id.time_button:
                onTimeButtonClick(v);
                break;
        }
    }

    public void onDateButtonClick(View v) {
        // DatePickerDialog months start at 0, so one is taken off here and added back in
        // onDateSet.
        DatePickerDialog dp = new DatePickerDialog(activity, this,
                scheduledDate.getYear(), scheduledDate.getMonth()-1, scheduledDate.getDay());
        dp.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The new date keeps the current hour, minute and second; together the parts form a
        // 14-digit yyyyMMddHHmmss string for DateTime.
        String dateString = String.format("%04d%02d%02d", year, month + 1, day);
        String timeString = String.format("%02d%02d%02d",
                scheduledDate.getHour(), scheduledDate.getMinute(), scheduledDate.getSecond());
        scheduledDate = new DateTime(dateString + timeString);
        updateLabels();
    }

    public void onTimeButtonClick(View v) {
        // false selects the 12-hour picker, matching the 12-hour label.
        TimePickerDialog dp = new TimePickerDialog(activity, this, scheduledDate.getHour(), scheduledDate.getMinute(), false);
        dp.show();
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        String dateString = String.format("%04d%02d%02d",
                scheduledDate.getYear(), scheduledDate.getMonth(), scheduledDate.getDay());
        // Seconds reset to 0: hour 9 and minute 5 give "090500" after the unchanged date part.
        String timeString = String.format("%02d%02d%02d", hour, minute, 0);
        scheduledDate = new DateTime(dateString + timeString);
        updateLabels();
    }

    @Override
    public void replaceSel(String str) {
        // With no selection the ends can be -1, and they can come in either order, so they are
        // clamped at 0 and ordered before replacing. An empty range inserts str at the cursor.
        int selStart = editBox.getSelectionStart();
        int selEnd = editBox.getSelectionEnd();

        selStart = Math.max(selStart, 0);
        selEnd = Math.max(selEnd, 0);

        editBox.getText().replace(Math.min(selStart, selEnd), Math.max(selStart, selEnd), str);
    }
}
