/*
 * A full-size overlay hosted inside a given container. show inflates the layout into this frame,
 * lets the subclass wire it in onContentReady, and adds itself to the container. It then
 * optionally slides in over 200 ms and notifies the listener. close removes it once and reports
 * the result code; the container field doubles as the shown flag. The tilt cursor helpers find the
 * deepest clickable view under a screen point and mark it selected.
 */
package com.peltazo.blackbox.ui.photo.capture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * A view that shows a layout over the camera. It slides in from its AnimationDirection and tells
 * its DialogListener when it is shown and when it closes, with a result code (RESULT_OK 0 or
 * RESULT_CANCEL 1).
 */
public class PopupDialog extends FrameLayout {
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCEL = 1;

    public interface DialogListener {
        void onShowViewDialog(PopupDialog view);
        void onCloseViewDialog(PopupDialog view, int resultCode);
        void onNotifyEvent(int eventId, Object sender);
    }

    public enum AnimationDirection {
        None, FromBottom, FromTop, FromLeft, FromRight
    }

    protected Activity activity;
    protected ViewGroup container;
    protected DialogListener listener;
    protected View contentView;
    protected int dialogId;
    protected Object userData;
    /**
     * The view the tilt cursor has marked selected, or null.
     */
    View cursorTarget;

    public PopupDialog(Context context) {
        super(context);
    }

    public void show(Activity activity, ViewGroup container, DialogListener listener, int layoutId, AnimationDirection direction, int dialogId, Object userData) {
        this.activity = activity;
        this.container = container;
        this.listener = listener;
        this.dialogId = dialogId;
        this.userData = userData;

        // Inflated with this frame as parent but not attached, so the layout's own params are kept
        // for addView.
        contentView = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        addView(contentView);
        // Runs before the dialog joins the container, so the subclass wires its views before
        // anything shows.
        onContentReady(contentView);
        container.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (direction != AnimationDirection.None) {
            // Offsets are fractions of the view's own size: FromLeft starts one full width to the
            // left (-1), FromRight one width to the right, and the view moves to 0, its final
            // place.
            float fromX = direction == AnimationDirection.FromLeft ? -1 : direction == AnimationDirection.FromRight ? 1 : 0;
            float fromY = direction == AnimationDirection.FromTop ? -1 : direction == AnimationDirection.FromBottom ? 1 : 0;
            Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, 0);
            slideIn.setDuration(200);
            startAnimation(slideIn);
        }
        // The listener is told after the view is in the container and the slide has started; close
        // calls it too, so show needs a non-null listener.
        listener.onShowViewDialog(this);
    }

    /**
     * Called once the layout is inflated, before the dialog is shown.
     */
    protected void onContentReady(View contentView) {
    }

    public void close(int resultCode) {
        // container is null before show and after the first close, so repeated calls do nothing
        // and the listener hears only one result.
        if (container == null)
            return;
        // A slide-in still running is stopped before the view leaves its container.
        clearAnimation();
        container.removeView(this);
        container = null;
        listener.onCloseViewDialog(this, resultCode);
    }

    public void backPressed() {
        close(RESULT_CANCEL);
    }

    /**
     * The tilt cursor moved: the clickable view under it is marked selected.
     */
    public void handleUpdateCursorPos(double x, double y) {
        // Coordinates are in screen space, matched against each view's global visible rect, and
        // truncated to whole pixels.
        View target = findClickableAt(this, (int) x, (int) y);
        // Nothing changes while the cursor stays over the same target, so the selection is not
        // reset on every update.
        if (target == cursorTarget)
            return;
        if (cursorTarget != null)
            cursorTarget.setSelected(false);
        cursorTarget = target;
        if (cursorTarget != null)
            cursorTarget.setSelected(true);
    }

    /**
     * The dialog fills the screen and does not scroll, so the content size stays the screen's.
     */
    public void handleOnNeedScrollContentSize(Point size) {
    }

    static View findClickableAt(View view, int x, int y) {
        Rect rect = new Rect();
        // Hidden views, views off screen and views whose visible rect misses the point are ruled
        // out together with all their children.
        if (view.getVisibility() != VISIBLE || !view.getGlobalVisibleRect(rect) || !rect.contains(x, y))
            return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are checked last to first, so where siblings overlap, the one drawn on top
            // wins.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findClickableAt(group.getChildAt(i), x, y);
                if (found != null)
                    return found;
            }
        }
        // A clickable child found inside wins over its parent; otherwise the view counts only if
        // it is itself clickable. For example, a clickable button inside a clickable card is
        // returned, not the card.
        return view.isClickable() ? view : null;
    }
}
