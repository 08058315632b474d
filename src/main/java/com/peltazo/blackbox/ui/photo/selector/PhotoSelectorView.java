/*
 * Shows the device's images in a three-column grid and tracks which ones the user has selected.
 * Attaching to a window builds the grid once and starts an AlbumQueryCommand whose result becomes
 * the adapter's data; each cell gets its thumbnail through PhotoCache. A maxCount of 0 keeps at
 * most one photo selected, and any other value allows up to that many. Each change is reported to
 * the SelectChangeListener. Detaching cancels the query and drops the adapter and the listener.
 */
package com.peltazo.blackbox.ui.photo.selector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.animation.DisplayUtils;
import com.qualavik.appframework.command.Command;
import com.peltazo.blackbox.R;

import java.util.ArrayList;

public class PhotoSelectorView extends FrameLayout implements View.OnClickListener {
    /**
     * These are static, so they are measured once and shared by every instance.
     */
    static int itemHeight = 0;
    static int spacing = 0;

    GridView gridView;
    ArrayAdapter<PhotoItem> adapter;
    AlbumQueryCommand albumQuery;
    int maxCount;
    ArrayList<PhotoItem> selectedPhotos = new ArrayList<>();
    SelectChangeListener listener;

    public interface SelectChangeListener {
        public void onPhotoSelectChanged(PhotoSelectorView view);
    }

    void reset() {
        cancelAlbumQuery();
        listener = null;
        gridView.setAdapter(null);
    }

    void initGrid(Context context) {
        if (itemHeight == 0 && !isInEditMode()) {
            spacing = DisplayUtils.PixelFromDP(5.0F);
            // The cell width is a third of the screen width after three spacings, scaled by
            // 172/226. E.g. width 1080 with spacing 15 gives (1080-45)/3 = 345, then 345*172/226 =
            // 262 in integer math.
            itemHeight = (DisplayUtils.getDisplayWidth(false) - spacing * 3) / 3 * 172 / 226;
        }

        gridView = new GridView(context);
        gridView.setNumColumns(3);
        gridView.setHorizontalSpacing(spacing);
        gridView.setVerticalSpacing(spacing);

        LayoutParams gridParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        gridParams.setMargins(spacing, spacing, spacing, spacing);
        addView(gridView, gridParams);
    }

    void bindItemView(View view, int pos) {
        PhotoItem item = adapter.getItem(pos);

        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, itemHeight);

        ImageView iv = (ImageView) view.findViewById(R.id.iv_image);
        iv.setLayoutParams(param);
        // The old bitmap is cleared first; otherwise a reused cell would show another photo until
        // the new thumbnail arrives.
        iv.setImageBitmap(null);
        PhotoCache.getInstance().load(item, iv);

        ImageButton btn = (ImageButton) view.findViewById(R.id.btn_image);
        btn.setTag(item);
        btn.setOnClickListener(this);
        // Selection is read from the list on every bind because cells are reused for different
        // positions.
        btn.setSelected(selectedPhotos.indexOf(item) != -1);
    }

    void setPhotos(ArrayList<PhotoItem> photos) {
        adapter = new ArrayAdapter<PhotoItem>(getContext(), 0, photos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    v = LayoutInflater.from(getContext()).inflate(R.layout.view_photo_grid, parent, false);
                }
                bindItemView(v, position);
                return v;
            }
        };

        gridView.setAdapter(adapter);
    }

    //region Load image album
    void cancelAlbumQuery() {
        if (albumQuery != null) {
            albumQuery.cancel();
            albumQuery = null;
        }
    }

    void loadAlbum() {
        cancelAlbumQuery();

        albumQuery = new AlbumQueryCommand(SessionManager.getInstance().getContext().getContentResolver());
        albumQuery.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                // The adapter is given the command's own list, not a copy.
                setPhotos(albumQuery.getResult());
            }
        });
        albumQuery.execute();
    }
    //endregion


    //region getter and setters
    public int getMaxCount() {
        return maxCount;
    }

    public int getSelCount() {
        return selectedPhotos.size();
    }

    public PhotoItem[] getSelectedPhoto() {
        return selectedPhotos.toArray(new PhotoItem[0]);
    }

    public void setListener(SelectChangeListener listener) {
        this.listener = listener;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }
    //endregion

    //region Event handler functions
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            // The grid is made once; a later attach only loads the album again.
            if (gridView == null)
                initGrid(getContext());
            loadAlbum();
        }
    }

    @Override
    public void onClick(View v) {
        PhotoItem item = (PhotoItem) v.getTag();

        // An item not yet in the list is being selected; one already in it is being deselected.
        boolean select = selectedPhotos.indexOf(item) == -1;
        if (maxCount == 0) {
            // In single mode, tapping the selected photo clears the selection and tapping any
            // other replaces it, so the list never holds more than one item.
            if (!select) {
                selectedPhotos.clear();
            } else {
                if (selectedPhotos.size() == 0) {
                    selectedPhotos.add(item);
                } else {
                    selectedPhotos.clear();
                    selectedPhotos.add(item);
                }
            }
            // Cells are bound again, so only the selected one is marked.
            adapter.notifyDataSetChanged();
        } else {
            // Once maxCount items are chosen, further selections are ignored without notifying the
            // listener; deselecting still works.
            if (select && selectedPhotos.size() >= maxCount)
                return;

            // Only the tapped button is toggled, so the grid is not rebound.
            v.setSelected(select);
            if (select)
                selectedPhotos.add(item);
            else
                selectedPhotos.remove(item);
        }

        if (listener != null)
            listener.onPhotoSelectChanged(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        reset();
        listener = null;
    }
    //endregion

    //region Constructors
    public PhotoSelectorView(Context context) {
        super(context);
    }

    public PhotoSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    //endregion

}
