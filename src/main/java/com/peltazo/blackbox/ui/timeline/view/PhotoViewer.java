/*
 * Shows timeline photos in a full-screen pager inside a translucent dialog, opening with a zoom
 * from the tapped thumbnail. showPhotoViewer builds the dialog and the viewer, then setPhotoInfo
 * hides the pager, starts animateOpen and installs an adapter that inflates pages on demand and
 * fills each through bindPage. animateOpen grows a copy of the thumbnail's bitmap from the
 * thumbnail's rect to the whole view over 300 ms and reveals the pager when it ends. While
 * attached, the viewer listens for the home-resumed event and closes its dialog; detaching drops
 * its activity and dialog references. A share button, wired only for Prime and Prime72 members,
 * sends the current page's image to other apps.
 */
package com.peltazo.blackbox.ui.timeline.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.animation.ViewAnimations;
import com.qualavik.appframework.animation.DisplayUtils;
import com.qualavik.appframework.animation.FileUtils;
import com.qualavik.appframework.command.CommandDispatcher;
import com.peltazo.blackbox.R;
import com.peltazo.blackbox.cache.BlackBoxUtils;
import com.peltazo.blackbox.cache.ImageCache;
import com.peltazo.blackbox.ui.controls.LocationTextView;
import com.peltazo.blackbox.ui.controls.UrlPhotoImageView;
import com.peltazo.blackbox.ui.timeline.data.TimelinePhoto;

import java.io.File;
import java.util.ArrayList;

/**
 * Full-screen photo pager shown inside a translucent dialog. The dialog is kept as this view's tag
 * so EVT_ID_HOME_RESUMED can dismiss it.
 */
public class PhotoViewer extends FrameLayout implements CommandDispatcher.EventObserver {
    ViewPager pager;
    /**
     * Owner activity from setPhotoInfo; bindPage hands it to the location label for map clicks,
     * and it is cleared on detach.
     */
    Activity activity;
    /**
     * Copy of the caller's list made in setPhotoInfo; the adapter and sharePhoto index it by pager
     * position.
     */
    ArrayList<TimelinePhoto> photos;
    /**
     * Overlay that carries the opening zoom; it is hidden once the zoom ends.
     */
    ImageView loadingView;
    /**
     * Thumbnail rect the zoom starts from, with its top measured from this view's top.
     */
    Rect startRect;

    /**
     * Sets the dialog as the tag before setPhotoInfo runs, so closeViewer can find it. Returns the
     * shown dialog so the caller can dismiss it too.
     */
    public static Dialog showPhotoViewer(Activity activity, ArrayList<TimelinePhoto> photos, ImageView startImage, int index) {
        Dialog dlg = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        PhotoViewer viewer = new PhotoViewer(activity.getApplicationContext());
        viewer.setTag(dlg);
        viewer.setPhotoInfo(activity, photos, startImage, index);
        dlg.setContentView(viewer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dlg.show();
        return dlg;
    }

    public PhotoViewer(Context context) {
        super(context);

        setClickable(true);

        // Inflated without attaching and then added explicitly, so it gets MATCH_PARENT frame
        // params.
        View view = LayoutInflater.from(context).inflate(R.layout.view_photo_viewer, this, false);
        addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        pager = (ViewPager) view.findViewById(R.id.view_pager);
        loadingView = (ImageView) view.findViewById(R.id.iv_loading);

        ImageButton shareButton = (ImageButton) view.findViewById(R.id.btn_share);
        // Share is wired only when membership is enabled and the level is Prime or Prime72; every
        // other case removes the button from the layout.
        if (BlackBoxUtils.isMembershipEnabled
                && (BlackBoxUtils.getMembershipLevel() == BlackBoxUtils.MembershipLevel.Prime
                || BlackBoxUtils.getMembershipLevel() == BlackBoxUtils.MembershipLevel.Prime72)) {
            shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    sharePhoto();
                }
            });
            ViewAnimations.moveAndHideView(true, shareButton, 0.5f, 0.0f);
        } else {
            shareButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shares the image of the page now on screen. A path that is not an existing file is looked up
     * in the image cache, and sharing stops if the cache returns null. A null path shares nothing.
     */
    void sharePhoto() {
        String filename = photos.get(pager.getCurrentItem()).imagePath;

        if (filename != null) {
            if (!FileUtils.fileExists(filename)) {
                filename = ImageCache.getInstance().getCacheFilename(filename);
                if (filename == null) {
                    return;
                }
            }

            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("image/jpg");
                // Below API 24 a plain file URI is attached. From 24 on, the file goes through a
                // FileProvider whose authority is the package name plus ".provider", which must
                // match the provider declared in the manifest.
                if(Build.VERSION.SDK_INT < 24){
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filename)));
                } else {
                    shareIntent.putExtra(Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(
                                    SessionManager.getInstance().getContext(),
                                    SessionManager.getInstance().getContext().getPackageName() + ".provider", new File(filename)));
                }
                // Any error from building the URI or starting the chooser is swallowed, so a
                // failed share leaves the viewer as it was.
                SessionManager.getInstance().getContext().startActivity(Intent.createChooser(shareIntent, "사진공유"));
            }
            catch (Throwable ignored) {
            }
        }
    }

    /**
     * Fills one pager page: the photo is requested at the display width for both sides, and the
     * location label gets the coordinates plus the no-info string.
     */
    void bindPage(TimelinePhoto photo, View frame) {
        UrlPhotoImageView imageView = (UrlPhotoImageView) frame.findViewById(R.id.iv_photo_view);

        int wid = DisplayUtils.getDisplayWidth(true);
        imageView.setImageUri(photo.imagePath, wid, wid);

        LocationTextView textView = (LocationTextView) frame.findViewById(R.id.tv_location);
        textView.setOnClickGoogleMap(activity);
        textView.setLocation(photo.latitude, photo.longitude, getContext().getString(R.string.write_timeline_no_info));
    }

    /**
     * Throws if the drawable is null or not a BitmapDrawable; setPhotoInfo catches this and shows
     * the pager at once.
     */
    void animateOpen(ArrayList<TimelinePhoto> photos, ImageView startImage, int index) {
        BitmapDrawable bm = (BitmapDrawable) startImage.getDrawable();

        loadingView.setImageBitmap(bm.getBitmap());

        int[] offset = new int[2];
        int[] pos = new int[2];

        getLocationInWindow(offset);
        startImage.getLocationInWindow(pos);

        LayoutParams param = new LayoutParams(startImage.getWidth(), startImage.getHeight());
        startRect = new Rect(0, 0, startImage.getWidth(), startImage.getHeight());
        // The thumbnail's window position becomes the rect's corner, with the top made relative to
        // this view's own top in the window.
        startRect.offset(pos[0], pos[1] - offset[1]);
        param.setMargins(startRect.left, startRect.top, 0, 0);
        loadingView.setLayoutParams(param);

        ValueAnimator anim = ObjectAnimator.ofFloat(0.0f, 1.0f);
        // When the zoom ends the overlay is removed, and the pager, held at alpha 0 by
        // setPhotoInfo, becomes visible.
        anim.addListener(new ViewAnimations.ObjectHoldingAnimatorListener(null) {
            @Override
            public void onAnimationEnd(Animator animation) {
                loadingView.setVisibility(View.GONE);
                pager.setAlpha(1.0f);
            }
        });

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                // Interpolates linearly from the thumbnail rect at 0 to the whole view at 1. With
                // startRect left 100, top 400 and width 200 and a view 1080 wide, value 0.5 gives
                // left 50, top 200 and width 640.
                int left = (int) (startRect.left * (1.0f - value));
                int top = (int) (startRect.top * (1.0f - value));
                // getWidth and getHeight are read on every frame, so the target follows the view's
                // size once it has been laid out.
                int viewWidth = (int) (startRect.width() * (1.0f - value) + getWidth() * value);
                int viewHeight = (int) (startRect.height() * (1.0f - value) + getHeight() * value);

                LayoutParams param = new LayoutParams(viewWidth, viewHeight);
                param.setMargins(left, top, 0, 0);
                loadingView.setLayoutParams(param);
            }
        });

        anim.setDuration(300);
        anim.start();
    }

    /**
     * Dismisses the dialog stored as the tag if it is still showing. After detach the tag is null
     * and this does nothing.
     */
    void closeViewer() {
        Dialog dlg = (Dialog) getTag();
        if(dlg != null && dlg.isShowing()) {
            dlg.dismiss();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow, so the close event only reaches a
        // viewer that is on screen.
        CommandDispatcher.getInstance().registerObserver(BlackBoxUtils.EVT_ID_HOME_RESUMED, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the activity and dialog references when the viewer leaves the window.
        activity = null;
        setTag(null);
        CommandDispatcher.getInstance().unregisterObserver(BlackBoxUtils.EVT_ID_HOME_RESUMED, this);
    }

    @Override
    public void onEventDispatched(int eventId, Object eventInfo) {
        switch(eventId) {
            case BlackBoxUtils.EVT_ID_HOME_RESUMED:
                closeViewer();
                break;
        }
    }

    public void setPhotoInfo(Activity owner, ArrayList<TimelinePhoto> photos, ImageView startImage, int index) {
        activity = owner;
        // Transparent until the opening zoom ends; shown at once when there is no zoom.
        pager.setAlpha(0.0f);
        try {
            animateOpen(photos, startImage, index);
        }
        catch (Throwable ignored) {
            pager.setAlpha(1.0f);
        }

        // The copy keeps later changes to the caller's list from shifting pages under the adapter.
        this.photos = new ArrayList<>(photos);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pages the pager drops are removed from the container, so only pages near the
                // current one stay inflated.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TimelinePhoto p = PhotoViewer.this.photos.get(position);
                View v = LayoutInflater.from(getContext()).inflate(R.layout.view_photo_page, container, false);
                bindPage(p, v);
                container.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                return v;
            }

            @Override
            public int getCount() {
                return PhotoViewer.this.photos.size();
            }
        });

        // Opens on the page for the tapped photo.
        pager.setCurrentItem(index);
    }
}
