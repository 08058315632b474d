/*
 * Shows the saved timeline as a paged list and sends the user to the writer, the camera and the
 * browser. initViews wires the list and buttons, subscribes to the timeline events, starts
 * BlackboxService and calls reload. reload cancels any running TimelinePageLoader, empties items
 * and loads page 0; onCommandCompleted then appends each page and works out whether more remain.
 * onScroll asks for the next page from nextFromItemId once the list's end shows, and only while no
 * loader runs. Each timeline event reloads from the top, and TimelineAdapter draws items into
 * recycled cards with a photo album.
 */
package com.peltazo.blackbox;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltazo.blackbox.cache.BlackBoxUtils;
import com.peltazo.blackbox.timing.DateTime;
import com.peltazo.blackbox.ui.browser.WebClientActivity;
import com.peltazo.blackbox.ui.choice.ChoiceDialog;
import com.peltazo.blackbox.ui.controls.UrlImageView;
import com.peltazo.blackbox.ui.photo.capture.CameraActivity;
import com.peltazo.blackbox.ui.timeline.WriteTimelineActivity;
import com.peltazo.blackbox.ui.timeline.data.TimelineItem;
import com.peltazo.blackbox.ui.timeline.data.TimelinePhoto;
import com.peltazo.blackbox.ui.timeline.task.TimelinePageLoader;
import com.peltazo.blackbox.ui.timeline.view.ImageAlbumView;
import com.peltazo.blackbox.ui.timeline.view.PhotoViewer;
import com.qualavik.appframework.activity.BaseActivity;
import com.qualavik.appframework.animation.DisplayUtils;
import com.qualavik.appframework.command.Command;
import com.qualavik.appframework.command.CommandDispatcher;

import java.util.ArrayList;

/**
 * The timeline home: saved items newest first, a page at a time, each in a TimeLineContainer card.
 */
public class MainActivity extends BaseActivity implements CommandDispatcher.EventObserver, Command.CommandListener, AbsListView.OnScrollListener {
    /**
     * Set in initViews and cleared in onDestroy only if it still points at this activity, so an
     * older activity's destruction does not wipe a newer one.
     */
    static MainActivity instance;

    ArrayList<TimelineItem> items = new ArrayList<>();
    TimelineAdapter adapter = new TimelineAdapter();
    /**
     * The page request in flight, or null; at most one exists at a time, and onScroll and
     * onCommandCompleted use it to tell whether a load is running.
     */
    TimelinePageLoader pageLoader;
    /**
     * The item id the next page starts from, taken from the last finished page.
     */
    int nextFromItemId;
    /**
     * True while fewer items are loaded than the loader's total count.
     */
    boolean hasMorePages;
    ListView listView;
    TextView emptyLabel;
    ChoiceDialog choiceDialog;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected String getScreenName() {
        return "Main";
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initViews() {
        instance = this;
        listView = (ListView) findViewById(R.id.list_timeline);
        emptyLabel = (TextView) findViewById(R.id.tv_empty);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The writer is for the kinds a user writes; a recorded card opens nothing.
                if (items.get(position).getItemType().ordinal() < TimelineItem.ItemType.Photo.ordinal())
                    return;
                Intent intent = new Intent(MainActivity.this, WriteTimelineActivity.class);
                // The item itself travels in the extra, so TimelineItem must be a type putExtra
                // accepts (Parcelable or Serializable).
                intent.putExtra("item", items.get(position));
                startActivityForResult(intent, BlackBoxUtils.REQ_WRITE_TIMELINE);
            }
        });
        findViewById(R.id.btn_write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWriteChoice();
            }
        });
        findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CameraActivity.class));
            }
        });
        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, WebClientActivity.class));
            }
        });

        // All three events end in onEventDispatched, which reloads the list; onDestroy unregisters
        // them so the observer does not outlive the activity.
        CommandDispatcher.getInstance().registerObserver(BlackBoxUtils.EVT_ID_TIMELINE_ADDED, this);
        CommandDispatcher.getInstance().registerObserver(BlackBoxUtils.EVT_ID_TIMELINE_UPDATED, this);
        CommandDispatcher.getInstance().registerObserver(BlackBoxUtils.EVT_ID_TIMELINE_DISPLAY, this);

        // Starting an already running service does not create a second one; Android only delivers
        // another onStartCommand.
        startService(new Intent(this, BlackboxService.class));
        reload();
    }

    /**
     * The kinds of entry a user writes, Photo to Feeling, in the order of R.array.timeline_write_types.
     */
    void showWriteChoice() {
        // A dialog left from an earlier tap is deleted first, so only one is attached to
        // layer_content.
        if (choiceDialog != null)
            choiceDialog.delete();
        choiceDialog = new ChoiceDialog(this, (FrameLayout) findViewById(R.id.layer_content), R.array.timeline_write_types, -1);
        choiceDialog.setItemClickListener(new ChoiceDialog.ChoiceListener() {
            @Override
            public void onClick(int position) {
                Intent intent = new Intent(MainActivity.this, WriteTimelineActivity.class);
                // Rows map onto ItemType by offset from Photo: row 0 is Photo, row 2 the kind two
                // places after it, so the array's order must follow the enum's.
                intent.putExtra("type", TimelineItem.ItemType.Photo.ordinal() + position);
                startActivityForResult(intent, BlackBoxUtils.REQ_WRITE_TIMELINE);
            }
        });
        choiceDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A choice dialog still open when the screen returns, for example from the writer, is
        // removed.
        if (choiceDialog != null) {
            choiceDialog.delete();
            choiceDialog = null;
        }
        // Other parts of the app learn through EVT_ID_HOME_RESUMED that the home is in front
        // again.
        CommandDispatcher.getInstance().dispatchEvent(BlackBoxUtils.EVT_ID_HOME_RESUMED, null);
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible choice dialog; only when none shows does the activity's own
        // back handling run.
        if (choiceDialog != null && choiceDialog.getVisible()) {
            choiceDialog.dismiss();
            choiceDialog = null;
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        CommandDispatcher.getInstance().unregisterObserver(BlackBoxUtils.EVT_ID_TIMELINE_ADDED, this);
        CommandDispatcher.getInstance().unregisterObserver(BlackBoxUtils.EVT_ID_TIMELINE_UPDATED, this);
        CommandDispatcher.getInstance().unregisterObserver(BlackBoxUtils.EVT_ID_TIMELINE_DISPLAY, this);
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /**
     * A new item was recorded: the list starts again from the newest page.
     */
    public void handleBlackBoxAdd() {
        reload();
    }

    void reload() {
        // A load still in flight is cancelled and dropped from the managed commands, so its late
        // result is not appended to the emptied list.
        if (pageLoader != null) {
            pageLoader.cancel();
            removeManagedCommand(pageLoader);
            pageLoader = null;
        }
        items.clear();
        // The adapter is told at once so the list does not draw positions for items just removed.
        adapter.notifyDataSetChanged();
        // 0 asks for the newest page; later pages use the id the loader returns.
        loadPage(0);
    }

    void loadPage(int fromItemId) {
        // The loader reports back through onCommandCompleted; it stays a managed command until
        // completion or reload removes it.
        pageLoader = new TimelinePageLoader(fromItemId, null);
        pageLoader.setOnCommandResult(this);
        addManagedCommand(pageLoader);
        pageLoader.execute();
    }

    @Override
    public void onCommandCompleted(Command command) {
        // Results of a loader that reload replaced are ignored here.
        if (command != pageLoader)
            return;
        removeManagedCommand(pageLoader);
        pageLoader = null;

        TimelinePageLoader loader = (TimelinePageLoader) command;
        items.addAll(loader.getResult());
        nextFromItemId = loader.getResultPrevUid();
        // For example, with a total count of 45 and pages of 20, two pages leave 40 < 45, so
        // paging goes on; the third brings 45 and paging stops.
        hasMorePages = items.size() < loader.getTotalCount();
        adapter.notifyDataSetChanged();
        // The empty label changes only after a page arrives, so it keeps its state while the first
        // page loads.
        emptyLabel.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onEventDispatched(int type, Object data) {
        // Every subscribed event, whatever its type or data, triggers a full reload from the
        // newest page.
        reload();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The next page is asked for once the list's end shows.
        if (pageLoader == null && hasMorePages && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
            loadPage(nextFromItemId);
    }

    /**
     * Reads items directly, so every change to that list must be followed by notifyDataSetChanged.
     */
    class TimelineAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the items' own ids rather than their positions.
            return items.get(position).getItemId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TimelineItem item = items.get(position);
            // Cards are reused, so every field below is set on each call and nothing from the
            // card's previous item stays.
            View view = (convertView != null) ? convertView
                    : LayoutInflater.from(MainActivity.this).inflate(R.layout.view_timeline_item, parent, false);

            // The item is stored as the type button's tag so code holding only that view can reach
            // it.
            view.findViewById(R.id.layer_btn_type).setTag(item);
            ((ImageView) view.findViewById(R.id.iv_type)).setImageResource(TimelineItem.getTimeLineTypeIconId(item.getItemType()));
            ((TextView) view.findViewById(R.id.tv_type)).setText(BlackBoxUtils.getResString(TimelineItem.getTimeLineTypeStringId(item.getItemType())));
            ((TextView) view.findViewById(R.id.tv_date)).setText(new DateTime(Long.parseLong(item.getDateTime())).getFullTimeStr(".", ":"));
            ((TextView) view.findViewById(R.id.tv_content)).setText(item.getContentsText());

            ImageAlbumView album = (ImageAlbumView) view.findViewById(R.id.album_view);
            // A recycled card drops the photos of the item it showed before.
            album.removeAllViews();
            // One list is shared by all of the card's photo clicks, so the viewer can page through
            // every photo of the item, starting from the tapped one.
            final ArrayList<TimelinePhoto> photos = new ArrayList<>();
            for (int i = 0; i < item.getPhotoCount(); i++) {
                photos.add(item.getPhotoItem(i));
                // index is a final copy because the anonymous listener can capture only final
                // variables, and i keeps changing.
                final int index = i;
                final UrlImageView imageView = new UrlImageView(MainActivity.this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Each image is requested as a square the display's width on a side; CENTER_CROP
                // then fills whatever size the album gives the view.
                int size = DisplayUtils.getDisplayWidth(false);
                imageView.setImageUri(item.getPhotoItem(i).imagePath, size, size);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhotoViewer.showPhotoViewer(MainActivity.this, photos, imageView, index);
                    }
                });
                album.addView(imageView);
            }
            // Items without photos hide the album, so the card gives it no room.
            album.setVisibility(photos.isEmpty() ? View.GONE : View.VISIBLE);
            return view;
        }
    }
}
