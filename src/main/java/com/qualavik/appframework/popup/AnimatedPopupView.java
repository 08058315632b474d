/*
 * Popup that cannot be cancelled and keeps one child view rocking between -10 and 10 degrees.
 * getContentView inflates the subclass's layout and starts the rotation if the view with the
 * subclass's anim id is found. Each 500 ms swing restarts itself on end while animView is set.
 * dismiss clears the animation and that field to stop the loop.
 */
package com.qualavik.appframework.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.qualavik.appframework.animation.ViewAnimations;

public abstract class AnimatedPopupView  extends BasePopupView {
    View animView;

    public AnimatedPopupView(Context context, PopupHost host) {
        super(context, host);
        setCancellable(false);
    }

    @Override
    protected void hideSoftKeyboard() {
        // do nothing
    }

    protected abstract int getLayoutId();
    protected abstract int getAnimControlId();

    protected void startRotation(View animView) {
        this.animView = animView;
        RotateAnimation anim = new RotateAnimation(-10.f, 10.f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(500);
        anim.setAnimationListener(new ViewAnimations.AnimationEndListener(animView) {
            @Override
            public void onAnimationEnd(Animation animation) {
                // animView turning null, which dismiss does, is what ends the restart chain.
                if(AnimatedPopupView.this.animView != null)
                    startRotation((View)callback);
            }
        });

        animView.startAnimation(anim);
    }
    @Override
    public void dismiss() {
        if(animView != null) {
            animView.clearAnimation();
            animView = null;
        }
        super.dismiss();
    }

    @Override
    protected View getContentView() {
        int layoutId = getLayoutId();
        contentView = LayoutInflater.from((getContext())).inflate(layoutId, this, false);
        View anim = contentView.findViewById(getAnimControlId());
        if(anim != null) {
            startRotation(anim);
        }
        return contentView;
    }
}
