/*
 * Text editor for every type that createTimeLineWriter does not give its own writer. init takes
 * the timestamp and text from the entry being edited, or the current time for a new one. For
 * Information entries it also turns URLs into preview rows in linkLayer; these come from restored
 * content, the clipboard, or text pasted into the box. getTimeLineItem packs the text, that
 * timestamp and buildContentData into a new TimelineItem, and every text or link change asks the
 * listener to re-check canPublish.
 */
package com.peltazo.blackbox.ui.timeline.writer;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qualavik.appframework.activity.SessionManager;
import com.peltazo.blackbox.R;
import com.peltazo.blackbox.cache.BlackBoxUtils;
import com.peltazo.blackbox.timing.DateTime;
import com.peltazo.blackbox.ui.timeline.data.TimelineItem;
import com.peltazo.blackbox.ui.timeline.data.TimelineWriter;
import com.peltazo.blackbox.ui.timeline.view.InputToolbar;
import com.peltazo.blackbox.ui.timeline.view.linkpreview.WebPreviewView;

public class DefaultWriter extends TimelineWriter {
    EditText editBox;
    /**
     * Fixed at init, so an edited entry keeps its original time.
     */
    DateTime timeSource;
    TimelineItem.ItemType itemType;
    LinearLayout linkLayer;
    ScrollView linkScrollView;
    View selectedLinkView;
    /**
     * Content data carried over from the edited entry; for Information it is rebuilt from the link
     * rows.
     */
    String savedContent;

    public DefaultWriter(TimelineItem.ItemType itemType)
    {
        this.itemType = itemType;
    }

    @Override
    public int getLayoutId() {
        return R.layout.thinking_writer;
    }

    /**
     * Returns 0 for types without a case, such as the recorded types.
     */
    @Override
    public int getTitleResourceId() {
        int rval = 0;
        switch(itemType) {
            case Information:
                rval = R.string.timeline_information;
                break;
            case Schedule:
                rval = R.string.timeline_schedule;
                break;
            case ToDo:
                rval = R.string.timeline_todo;
                break;
            case Aniversary:
                rval = R.string.timeline_aniversary;
                break;
            case Here:
                rval = R.string.timeline_here;
                break;
            case Memo:
                rval = R.string.timeline_memo;
                break;
            case Thinking:
                rval = R.string.timeline_thinking;
                break;
            case Photo:
                rval = R.string.timeline_photo;
                break;
            case Idea:
                rval = R.string.timeline_Idea;
                break;
            case Feeling:
                rval = R.string.timeline_Feeling;
                break;
            case Display:
                rval = R.string.timeline_Display;
                break;
        }

        return rval;
    }

    @Override
    public int getMaxPhotoCount() {
        return BlackBoxUtils.TIMELINE_WRITER_MAX_PHOTOS;
    }

    @Override
    public void init(Activity activity, Listener listener, TimelineItem editingItem) {
        super.init(activity, listener, editingItem);

        if( editingItem == null )
        {
            timeSource = new DateTime();
        }
        else {
            // dateTime holds decimal milliseconds, so this parses it back; a non-numeric string
            // throws NumberFormatException.
            long dt = Long.valueOf( editingItem.getDateTime() );
            timeSource = new DateTime(dt);
        }

        TextView tv = (TextView)view.findViewById(R.id.now_label);
        String nowDateTime = timeSource.format("%H시 %M분 %S초 %m/%d");
        tv.setText(nowDateTime);

        linkLayer = (LinearLayout)view.findViewById(R.id.layer_web_link);
        linkScrollView = (ScrollView)view.findViewById(R.id.web_link_scroll_view);
        editBox = (EditText)view.findViewById(R.id.editbox);
        editBox.setHint(getHintText());
        savedContent = null;

        // Links are restored and the text set before the TextWatcher below is added. So restored
        // text that begins with a URL stays in the box instead of being turned into a preview and
        // deleted.
        if( editingItem != null ) {
            savedContent = editingItem.getContentData();
            restoreLinks();
            editBox.setText(editingItem.getContentsText());
        }

        // Only a new Information entry picks up a URL from the clipboard, and for Information
        // savedContent is later replaced by the link rows anyway.
        if(editingItem == null && itemType == TimelineItem.ItemType.Information)
        {
            // 클립보드 조사.
            String text = InputToolbar.getClipboardText();
            if(text != null && text.length() > 0 ) {
                if( text.startsWith("http://") || text.startsWith("https://") )
                {
                    addLinkView(text);
                    savedContent = text;
                }
            }
        }

        editBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if(count != 0 && itemType == TimelineItem.ItemType.Information )
                {
                    // http or https로 시작하면 Web Preview를 추가한다.
                    String text = charSequence.subSequence(start, start + count).toString();
                    if( text.startsWith("http://") || text.startsWith("https://") ) {
                        addLinkView(text);
                        // 원본은 삭제.
                        Editable editable = editBox.getText();
                        // Removing the chunk fires the watcher again with count 0, so the link is
                        // not added twice.
                        editable.replace(start, start + count, "");
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                notifyPublishEnabledChanged();
            }
        });
    }

    /**
     * Uses the session context rather than the activity; types without a case get an empty hint.
     */
    String getHintText()
    {
        Context context = SessionManager.getInstance().getContext();
        String rval = "";
        switch(itemType) {
            case Information:
                rval = context.getString(R.string.timeline_information_hint);
                break;
            case ToDo:
                rval = context.getString(R.string.timeline_todo_hint);
                break;
            case Thinking:
                rval = context.getString(R.string.timeline_thinking_hint);
                break;
            case Memo:
                rval = context.getString(R.string.timeline_memo_hint);
                break;
            case Photo:
                rval = context.getString(R.string.timeline_photo_hint);
                break;
            case Aniversary:
                rval = context.getString(R.string.timeline_aniversary_hint);
                break;
            case Idea:
                rval = context.getString(R.string.timeline_Idea_hint);
                break;
            case Feeling:
                rval = context.getString(R.string.timeline_Feeling_hint);
                break;
            case Display:
                rval = context.getString(R.string.timeline_Display_hint);
                break;
            case Schedule:
                rval = context.getString(R.string.timeline_schedule_hint);
                break;
            case Here:
                rval = context.getString(R.string.timeline_here_hint);
                break;
        }

        return rval;
    }

    /**
     * Selection ends are -1 when the box has no selection, so they are clamped to 0. A selection
     * made backwards, say from 5 to 2, is put in order so that 2..5 is replaced.
     */
    @Override
    public void replaceSel(String textForReplace) {
        int start = Math.max(editBox.getSelectionStart(), 0);
        int end = Math.max(editBox.getSelectionEnd(), 0);
        editBox.getText().replace(Math.min(start, end), Math.max(start, end), textForReplace);
    }

    /**
     * The result is a new item with itemId 0 and isNew true even when editing, so it does not
     * carry the edited entry's id.
     */
    @Override
    public TimelineItem getTimeLineItem() {
        return new TimelineItem(this.itemType, timeSource.getMilliTime(), editBox.getText().toString(), buildContentData() );
    }

    protected String buildContentData()
    {
        String contentData = savedContent;

        if(itemType==TimelineItem.ItemType.Information) {
            // 내용은 url list.
            StringBuffer sb = new StringBuffer();
            int childCount = linkLayer.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View linkView = linkLayer.getChildAt(i);
                WebPreviewView previewView = (WebPreviewView)linkView.findViewById(R.id.web_view);
                String url = previewView.getUrl();
                if (i > 0) sb.append('|');
                sb.append(url);
            }
            contentData = sb.toString();
        }

        return contentData;
    }

    /**
     * Publishable with either body text or at least one link row.
     */
    public boolean canPublish()
    {
        return editBox.getText().length() > 0 || linkLayer.getChildCount() > 0;
    }

    /**
     * split takes a regex, so the pipe is escaped. An empty content holds no link.
     */
    protected void restoreLinks()
    {
        if(this.itemType == TimelineItem.ItemType.Information && this.savedContent != null && this.savedContent.length() > 0)
        {
            String[] links = savedContent.split("\\|");
            for(String link: links)
            {
                addLinkView(link);
            }
        }
    }

    void addLinkView(String url)
    {
        if( url.toLowerCase().startsWith("http") == false)
        {
            url = "http://" + url;
        }

        LayoutInflater inflater = LayoutInflater.from(
                SessionManager.getInstance().getContext()
        );
        LinearLayout item = (LinearLayout)inflater.inflate(R.layout.view_media_web_edit, null, false);
        // The button's grandparent is taken to be the row added to linkLayer, which ties this code
        // to the nesting inside view_media_web_edit.
        item.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedLinkView = (View)view.getParent().getParent();
                removeSelectedLink();
            }
        });

        WebPreviewView previewView = (WebPreviewView)item.findViewById(R.id.web_view);
        previewView.setUrl(url);

        item.setTag(url);
        linkLayer.addView(item, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        // Shown on every add, and hidden again in removeSelectedLink when the last row goes.
        linkScrollView.setVisibility(View.VISIBLE);
        notifyPublishEnabledChanged();
    }

    /**
     * Does nothing unless a delete button has just set selectedLinkView.
     */
    void removeSelectedLink()
    {
        if( selectedLinkView != null )
        {
            linkLayer.removeView(selectedLinkView);
            selectedLinkView = null;

            if( linkLayer.getChildCount() == 0 )
            {
                linkScrollView.setVisibility(View.GONE);
            }

            notifyPublishEnabledChanged();
        }
    }
 }
