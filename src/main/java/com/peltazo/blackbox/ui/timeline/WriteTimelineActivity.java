/*
 * Composes a new timeline item or edits an existing one. The item type, taken from the passed item
 * or else the "type" extra, selects a TimelineWriter. The writer provides the editing view, the
 * title, the publish state and the photo limit, while the activity adds the toolbar, the place
 * picker and a strip of attached photos. Picked or restored photos go through a thumbnail batch
 * into photoItems and the strip. Publishing takes the writer's item, attaches the photos, keeps
 * the edited item's ID and saves it with TimelineItemSaver; on success, completion dispatches
 * events and closes the screen. Activity results, permission results and saved state are passed to
 * the photo selector and the writer.
 */
package com.peltazo.blackbox.ui.timeline;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualavik.appframework.activity.BaseActivity;
import com.qualavik.appframework.animation.DisplayUtils;
import com.qualavik.appframework.command.Command;
import com.qualavik.appframework.command.CommandDispatcher;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.peltazo.blackbox.R;
import com.peltazo.blackbox.cache.BlackBoxUtils;
import com.peltazo.blackbox.ui.photo.selector.PhotoItem;
import com.peltazo.blackbox.ui.photo.selector.PhotoSelectorHelper;
import com.peltazo.blackbox.ui.photo.selector.ThumbnailBatchCommand;
import com.peltazo.blackbox.ui.timeline.data.TimelineItem;
import com.peltazo.blackbox.ui.timeline.data.TimelineWriter;
import com.peltazo.blackbox.ui.timeline.task.TimelineItemSaver;
import com.peltazo.blackbox.ui.timeline.view.InputToolbar;
import com.peltazo.blackbox.ui.timeline.writer.LocationWriter;

import java.util.ArrayList;

/**
 * Acts as the listener for the save command, photo loading, writer changes and toolbar input, so
 * all those callbacks land in this class.
 */
public class WriteTimelineActivity extends BaseActivity implements Command.CommandListener, PhotoSelectorHelper.PhotosLoadedListener, TimelineWriter.Listener, InputToolbar.Listener {

    /**
     * Handed to the photo selector, which claims its own result in handleOnActivityResult.
     */
    final int photoRequestCode = 700;
    /**
     * Checked first in onActivityResult; its result goes to the writer as a place.
     */
    final int placeRequestCode = 701;

    /**
     * Null until a photo pick starts or a capture is restored. Each pick makes a new one, and
     * results are forwarded only while it exists.
     */
    PhotoSelectorHelper photoSelector;

    /**
     * Holds one batch only while its thumbnails are built, then is reset to null.
     */
    PhotoItem selectedPhotos [];                // 사용자가 선택한 것.
    /**
     * Null until the first photo arrives. Its size counts against the writer's photo limit, and it
     * is saved across rebuilds.
     */
    ArrayList<PhotoItem> photoItems;            // 사용자가 선택한 것 중 끝까지 살아 남아 사진에 첨부된 것들


    LinearLayout photoLayer;
    InputToolbar toolBar;
    HorizontalScrollView photoScrollView;

    TimelineWriter timelineWriter;

    @Override
    protected String getScreenName() {
        return "WriteTimeline";
    }

    @Override
    protected int getLayoutResId() {
        // No layout id here: onCreate sets the content view itself, and initViews does nothing.
        return 0;
    }

    @Override
    protected void initViews() {
    }

    void updatePublishButton() {
        // The writer alone decides; this reruns whenever the writer reports a change.
        boolean canPublish = timelineWriter.canPublish();
        findViewById(R.id.publish).setEnabled(canPublish);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.write_timeline);

        TimelineItem item = getIntent().getParcelableExtra("item");
        // An edited item supplies its own type. Otherwise the "type" extra is an index into
        // ItemType, so a missing extra gives the first constant.
        TimelineItem.ItemType type = ( item != null) ? item.getItemType() :
                                    TimelineItem.ItemType.values()[getIntent().getIntExtra("type", 0)];

        timelineWriter = TimelineWriter.createTimeLineWriter(type);
        // The writer is set up and restored before its view is taken below.
        timelineWriter.init(this, this, item);
        timelineWriter.handleOnCreate(savedInstanceState);

        // timeLineWriter 로 부터 View 를 만들어 영역에 붙인다.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        // Height 0 with weight 1 lets the writer's view fill whatever height the root LinearLayout
        // has left.
        params.weight = 1;
        ((LinearLayout)findViewById(R.id.root_view)).addView(timelineWriter.getView(), params);

        updatePublishButton();

        ((TextView)findViewById(R.id.title_label)).setText(getString(R.string.write_timeline_title) + getString(timelineWriter.getTitleResourceId()));

        toolBar = (InputToolbar) findViewById(R.id.tool_bar);
        toolBar.setListener(this);

        photoScrollView = (HorizontalScrollView) findViewById(R.id.scroll_view_photo);
        photoLayer = (LinearLayout) findViewById(R.id.layer_photo);

        // 사진 편집 중으로 저장된 상태이면 복구
        if ( PhotoSelectorHelper.isCapturing(savedInstanceState)) {
            // A selector is recreated only if it was capturing when state was saved, so the
            // pending photo result still has a handler.
            photoSelector = new PhotoSelectorHelper();
            photoSelector.handleOnCreate(savedInstanceState, this);
        }

        // Photos attached before the screen was rebuilt come back; else the edited item's own.
        ArrayList<PhotoItem> attached = (savedInstanceState == null) ? null : savedInstanceState.<PhotoItem>getParcelableArrayList("photoItems");
        // Restored photos go through onPhotoLoaded again, so they get fresh thumbnails.
        if ( attached != null ) {
            onPhotoLoaded(attached.toArray(new PhotoItem[0]));
        } else if ( item != null ) {
            // TimelineItem 이 있는 경우 옛날 관련 사진 켜기
            // Existing photos go through the same path as new picks, so they get thumbnails and
            // count toward the photo limit.
            int photoCount = item.getPhotoCount();
            if ( photoCount > 0 ) {
                // This local array shadows the field photoItems; the field is filled only when the
                // thumbnail batch completes.
                PhotoItem[] photoItems = new PhotoItem[photoCount];
                for ( int i = 0 ; i < photoCount ; i++ ) {
                    photoItems[i] = new PhotoItem(item.getPhotoItem(i));
                }
                onPhotoLoaded(photoItems);
            }
        }

    }

    @Override
    protected void onDestroy() {
        timelineWriter.handleOnDestroy();
        // Nulling the writer lets onCommandCompleted ignore a save that completes after
        // destruction.
        timelineWriter.close();
        timelineWriter = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A place result goes to the writer cast as a LocationWriter; a cancelled pick changes
        // nothing.
        if ( requestCode == placeRequestCode) {
            if (resultCode == RESULT_OK) {
                Place place = PlacePicker.getPlace(this, data);
                ((LocationWriter)timelineWriter).setPlace(place);
            }
        } else if ( (photoSelector != null && photoSelector.handleOnActivityResult(requestCode, resultCode, data)) || timelineWriter.handleOnActivityResult(requestCode, resultCode, data)) {

            // 사진 선택기 또는 작성기에서 처리됨

        } else {
            // Reached only when neither the photo selector nor the writer claims the request code;
            // the selector is asked first.
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The saved state mirrors what onCreate restores: the selector's capture state, the
        // attached photos under "photoItems", then the writer's state.
        if ( photoSelector != null ) {
            photoSelector.handleOnSaveInstanceState(outState);
        }
        if ( photoItems != null ) {
            outState.putParcelableArrayList("photoItems", photoItems);
        }

        timelineWriter.handleOnSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Same routing as activity results: the selector first, then the writer. The empty branch
        // means one of them handled it.
        if ((photoSelector != null && photoSelector.handleOnRequestPermissionsResult(this, requestCode, permissions, grantResults)) || timelineWriter.handleOnRequestPermissionsResult(requestCode, permissions, grantResults)) {

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    int remainingPhotoCount()
    {
        // Example: a limit of 10 with 3 attached leaves 7. With nothing attached, the full limit
        // is returned.
        return timelineWriter.getMaxPhotoCount() - ((photoItems == null) ? 0 : photoItems.size());
    }

    public void takePhoto() {
        // Each pick uses a new selector, replacing any previous one, and asks for at most the
        // remaining count.
        photoSelector = new PhotoSelectorHelper();
        photoSelector.takeMultiplePhotoFromAlbum(this, photoRequestCode, this, remainingPhotoCount());
    }

    @Override
    public void onPasteText(String item) {
        // Pasted text and emoticons both replace the writer's current selection.
        timelineWriter.replaceSel(item);
    }

    @Override
    public void onClickPhotoButton() {

        // Shows the limit message instead of opening the picker when no slot is left.
        if ( remainingPhotoCount() == 0 ) {
           showMessage("첨부할 수 있는 사진의 최대 개수는 " + timelineWriter.getMaxPhotoCount() + "개 입니다.");
        } else {
            takePhoto();
        }
    }

    @Override
    public void onSelectEmoticon(String item) {
        timelineWriter.replaceSel(item);
    }

    public void onPublishButtonClick(View v) {

        // A null item means the writer has nothing to publish, and the click does nothing.
        TimelineItem timeLineItem = timelineWriter.getTimeLineItem();
        if (timeLineItem != null) {

            // 사진 첨부
            if ( photoItems != null ) {
                // Every photo still attached is added to the item; removed ones were already taken
                // out of photoItems.
                for (PhotoItem photoItem : photoItems) {
                    timeLineItem.addAlbumItem(photoItem);
                }
            }

            TimelineItem editItem = timelineWriter.getEditingItem();
            // When editing, the new item takes over the edited item's ID.
            if ( editItem != null ) {
                timeLineItem.setItemId(editItem.getItemId());
            }

            // The popup is hidden in onCommandCompleted, which the saver calls through
            // setOnCommandResult.
            showLoadingPopupView();

            TimelineItemSaver tsc = new TimelineItemSaver(this, timeLineItem);
            tsc.setOnCommandResult(this);
            tsc.setData(timeLineItem);
            tsc.execute();
        }

    }

    @Override
    public void onCommandCompleted(Command command) {
        // Hidden first, so the popup goes away even when the result is ignored below.
        hideLoadingPopupView();
        // The screen was closed while saving: there is no writer left to report to.
        if ( timelineWriter == null ) {
            return;
        }
        // Error code 0 means success. An edit sends EVT_ID_TIMELINE_UPDATED and a new item
        // EVT_ID_TIMELINE_ADDED, plus EVT_ID_TIMELINE_DISPLAY when the type is Display. "isUpdate" is set only for edits. On failure the screen
        // stays open.
        if ( command.getErrorCode() == 0 ) {
            Intent result = new Intent();
            if ( timelineWriter.getEditingItem() != null ) {
                Toast.makeText(this, getString(R.string.updated), Toast.LENGTH_LONG).show();
                CommandDispatcher.getInstance().dispatchEvent(BlackBoxUtils.EVT_ID_TIMELINE_UPDATED, command.getData());
                result.putExtra("isUpdate", true);
            } else {
                Toast.makeText(this, getString(R.string.published), Toast.LENGTH_LONG).show();
                CommandDispatcher.getInstance().dispatchEvent(BlackBoxUtils.EVT_ID_TIMELINE_ADDED, command.getData());
            }
            if (timelineWriter.getTimeLineItem().getItemType() == TimelineItem.ItemType.Display) {
                CommandDispatcher.getInstance().dispatchEvent(BlackBoxUtils.EVT_ID_TIMELINE_DISPLAY, null);
            }

            // The caller gets RESULT_OK, with "isUpdate" for edits, before the screen closes.
            setResult(RESULT_OK, result);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.publish_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPublishButtonEnableChanged() {
        updatePublishButton();
    }

    @Override
    public void onNeedSelectLocation(double lat, double lon) {
        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
        try {
            // The picker opens on a box 0.005 degrees each way around the point; for example,
            // latitude 37.5 gives 37.495 to 37.505.
            LatLng southwest = new LatLng(lat - 0.005, lon - 0.005);
            LatLng northeast = new LatLng(lat + 0.005, lon + 0.005);
            LatLngBounds latLngBounds = new LatLngBounds(southwest, northeast);
            builder.setLatLngBounds(latLngBounds);
            
            startActivityForResult(builder.build(this), placeRequestCode);
        } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPhotoLoaded(PhotoItem[] photoItems) {
        // A null or empty pick is ignored and leaves the current photos as they are.
        if ( !(photoItems == null || photoItems.length == 0) ) {
            // The batch is kept in selectedPhotos until its thumbnails are done.
            selectedPhotos = photoItems;
            processPickedPhotos();
        }
    }

    void processPickedPhotos()
    {
        if ( selectedPhotos != null ) {

            showLoadingPopupView();

            // The batch runs over the whole selection; its output, not the input array, is what
            // gets attached.
            final ThumbnailBatchCommand command = new ThumbnailBatchCommand(selectedPhotos, 1024, 720, 360);
            command.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command cmd) {
                    hideLoadingPopupView();
                    // Clearing the batch marks that no thumbnail job is pending.
                    selectedPhotos = null;

                    PhotoItem outputs [] = ((ThumbnailBatchCommand)cmd).getAlbumItems();
                    for ( PhotoItem photoItem : outputs ) {
                        // The list is created on the first photo, so it stays null while nothing
                        // is attached.
                        if ( photoItems == null ) {
                            photoItems = new ArrayList<PhotoItem>();
                        }
                        photoItems.add(photoItem);
                        // Each kept photo gets its own thumbnail in the strip, in output order.
                        addPhotoThumbnail(photoItem);
                    }
                }
            });
            command.execute();
        }
    }

    void addPhotoThumbnail(final PhotoItem photoItem) {
        // Inflated without a parent, so the 80 dp width and full height come from the params given
        // to addView.
        FrameLayout view = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.view_photo_item, null);
        int width = DisplayUtils.PixelFromDP(80.0f);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        photoLayer.addView(view, layoutParams);

        ImageView imageView = (ImageView) view.findViewById(R.id.iv_photo);
        imageView.setImageBitmap(photoItem.thumbnail);

        View deleteButton = view.findViewById(R.id.btn_delete_photo);
        // The tag ties the button to its photo, so a click removes that exact item and its frame,
        // which is the button's parent.
        deleteButton.setTag(photoItem);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoItems.remove(v.getTag());
                photoLayer.removeView((View) v.getParent());
                // The strip hides when the last photo is removed and shows again on the next add
                // below.
                if ( photoItems.size() == 0 ) {
                    photoScrollView.setVisibility(View.GONE);
                }
            }
        });
        photoScrollView.setVisibility(View.VISIBLE);
    }


}
