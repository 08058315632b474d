/*
 * Static helpers that fade, blink, slide and scale a single view. Some use the older view
 * animation API, started with startAnimation. Others use property animators, which change the
 * view's real alpha and scale. Nested listeners finish the job when an animation ends: they hide
 * the view, remove it from its parent, hand it to GarbageViewCollector, or call a
 * ViewAnimationCallback. The shorter overloads fill in defaults and delegate to a fuller one: 500
 * ms per blink half down to alpha 0, 400 ms for a move, and zero start offset.
 */
package com.qualavik.appframework.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class ViewAnimations {
	/**
	 * Keeps the animated object so that subclasses, including anonymous ones, can reach it in
	 * onAnimationEnd. The start, cancel and repeat callbacks do nothing, so each subclass supplies
	 * only the end step.
	 */
	public abstract static class ObjectHoldingAnimatorListener implements Animator.AnimatorListener {
		Object target;

		public ObjectHoldingAnimatorListener(Object target) {
			this.target = target;
		}

		public Object getObject() {
			return target;
		}

		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationCancel(Animator animation) {

		}

		@Override
		public void onAnimationRepeat(Animator animation) {

		}
	}

	/**
	 * Animator listener that detaches the view from its parent at the end. Animator calls
	 * onAnimationEnd after a cancel too, so a cancelled fade still removes the view. The cast
	 * assumes the parent is a ViewGroup.
	 */
	public static class RemoveViewAnimatorListener extends ObjectHoldingAnimatorListener {
		public RemoveViewAnimatorListener(View view) {
			super(view);
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// A view already taken off its parent has nothing to leave.
			View view = (View)getObject();
			if (view.getParent() != null)
				((ViewGroup)view.getParent()).removeView(view);
		}
	}

	/**
	 * Listener for view animations that leaves the view INVISIBLE, still taking layout space, once
	 * the animation ends.
	 */
	static class HideViewAnimationListener implements Animation.AnimationListener {
		View view;

		public HideViewAnimationListener(View view) {
			this.view = view;
		}

		public void onAnimationEnd(Animation animation) {
			if(view!=null) {
				// Drops the finished animation from the view before hiding it.
				view.clearAnimation();
				view.setVisibility(View.INVISIBLE);
				// Clearing the reference turns any later end callback into a no-op and stops the
				// listener from holding the view.
				view = null;
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}
	/**
	 * Instead of removing the view itself, hands it to GarbageViewCollector at the end and then
	 * forgets it.
	 */
	public static class RemoveViewAnimationListener implements Animation.AnimationListener {
		View view;

		public RemoveViewAnimationListener(View view) {
			this.view = view;
		}

		public void onAnimationEnd(Animation animation) {
			GarbageViewCollector.getInstance().addGarbageView(view);
			view = null;
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * One notification that a helper's animation has finished.
	 */
	public interface ViewAnimationCallback {
		public void onViewAnimationEnd();
	}

	/**
	 * Stores the callback as a plain Object. The helpers here cast it to ViewAnimationCallback and
	 * skip null. The no-argument constructor leaves it null.
	 */
	public abstract static class AnimationEndListener implements Animation.AnimationListener {
		protected Object callback;

		public AnimationEndListener() {
		}

		public AnimationEndListener(Object callback) {
			this.callback = callback;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Plays two alpha steps in one set: 1 to minAlpha, then back to 1 starting blinkDuration
	 * later. With 500 ms, the view dims from 0 to 500 ms, brightens from 500 to 1000 ms, and the
	 * callback fires at about 1000 ms.
	 */
	public static void blinkView(View v, long blinkDuration, float minAlpha, ViewAnimationCallback callback) {
		AnimationSet animSet = new AnimationSet(true);
		
		AlphaAnimation anim1 = new AlphaAnimation(1.0f, minAlpha);
		anim1.setDuration(blinkDuration);
		anim1.setStartOffset(0);
		animSet.addAnimation(anim1);
		
		AlphaAnimation anim2 = new AlphaAnimation(minAlpha, 1.0f);
		anim2.setDuration(blinkDuration);
		anim2.setStartOffset(blinkDuration);
		animSet.addAnimation(anim2);
		
		// The callback is on the second step, not the set, so it runs once the view is back at
		// full opacity.
		anim2.setAnimationListener(new AnimationEndListener(callback) {
			@Override
			public void onAnimationEnd(Animation animation) {
				if(callback!=null) {
					((ViewAnimationCallback)callback).onViewAnimationEnd();
				}
			}
		});
		v.startAnimation(animSet);
	}

	/**
	 * 500 ms per half, fully transparent at the midpoint, one second in all.
	 */
	public static void blinkView(View v, ViewAnimationCallback callback) {
		blinkView(v, 500, 0.0f, callback);
	}

	public static HideViewAnimationListener createHideAnimationListener(View v) {
		return new HideViewAnimationListener(v);
	}

	/**
	 * Starts at alpha 0.2, not 0, with no delay. No fill-after is set, so the view shows its own
	 * alpha once the animation ends.
	 */
	public static void fadeInView(View view, long duration) {
		AlphaAnimation anim = new AlphaAnimation( 0.2f,1.0f );
		anim.setDuration(duration);
		view.startAnimation(anim);
	}

	/**
	 * Starts from fully transparent and waits startOffset milliseconds before the fade begins.
	 */
	public static void fadeInView(View view, long duration, long startOffset) {
		AlphaAnimation anim = new AlphaAnimation( 0,1 );
		anim.setDuration(duration);
		anim.setStartOffset(startOffset);
		view.startAnimation(anim);
	}

	/**
	 * Fades in like the overload above, then reports the end through the callback, if one is
	 * given.
	 */
	public static void fadeInView(View v, long duration, long startOffset, ViewAnimationCallback callback) {
		AlphaAnimation anim = new AlphaAnimation( 0,1 );
		anim.setDuration(duration);
		anim.setStartOffset(startOffset);
		anim.setAnimationListener(new AnimationEndListener(callback) {
			@Override
			public void onAnimationEnd(Animation animation) {
				if(callback!=null) {
					((ViewAnimationCallback)callback).onViewAnimationEnd();
				}
			}
		});
		v.startAnimation(anim);
	}

	/**
	 * Fades from 1 to 0 after the offset, then sets INVISIBLE. Without the hide step the view
	 * would pop back into sight once the animation's alpha stopped applying.
	 */
	public static void fadeOutAndHideView(View view, long fadeOutDuration, long startOffset) {
		HideViewAnimationListener hideListener = new HideViewAnimationListener(view);
		AlphaAnimation anim = new AlphaAnimation(1, 0);
		anim.setDuration(fadeOutDuration);
		anim.setStartOffset(startOffset);
		anim.setAnimationListener(hideListener);
		view.startAnimation(anim);
	}

	/**
	 * Animates the real alpha property, so it stays at 0 after the end. The view is then removed
	 * from its parent directly.
	 */
	public static void fadeOutAndRemoveView(View view, long duration) {
		ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
		anim.setDuration(duration);
		anim.addListener(new RemoveViewAnimatorListener(view));
		anim.start();
	}

	/**
	 * View-animation form with a start offset. The view goes to GarbageViewCollector rather than
	 * being detached here.
	 */
	public static void fadeOutAndRemoveView(View view, long fadeOutDuration, long startOffset) {
		RemoveViewAnimationListener removeListener = new RemoveViewAnimationListener(view);
		AlphaAnimation anim = new AlphaAnimation(1, 0);
		anim.setDuration(fadeOutDuration);
		anim.setStartOffset(startOffset);
		anim.setAnimationListener(removeListener);
		view.startAnimation(anim);
	}

	/**
	 * Only fades. Without fill-after or a hide step, the view reappears after the end unless the
	 * callback hides or removes it.
	 */
	public static void fadeOutView(View view, long duration, long startOffset, ViewAnimationCallback callback) {
		AlphaAnimation anim = new AlphaAnimation( 1,0 );
		anim.setStartOffset( startOffset );
		anim.setDuration( duration );
		anim.setAnimationListener(new AnimationEndListener(callback) {
			@Override
			public void onAnimationEnd(Animation animation) {
				if(callback!=null) {
					((ViewAnimationCallback)callback).onViewAnimationEnd();
				}
			}
		});
		view.startAnimation( anim );
	}

	public static void fadeOutView(View view, long duration, ViewAnimationCallback callback) {
		AlphaAnimation anim = new AlphaAnimation( 1,0 );
		anim.setDuration(duration);
		anim.setAnimationListener(new AnimationEndListener(callback) {
			@Override
			public void onAnimationEnd(Animation animation) {
				if(callback!=null) {
					((ViewAnimationCallback)callback).onViewAnimationEnd();
				}
			}
		});
		view.startAnimation( anim );
	}

	/**
	 * No offset and 400 ms.
	 */
	public static void moveAndHideView(boolean isShow, View v, float fromX, float fromY) {
		moveAndHideView(isShow, v, fromX, fromY, 0);
	}

	/**
	 * Fixes the duration at 400 ms.
	 */
	public static void moveAndHideView(boolean isShow, View v, float fromX, float fromY, long startOffset) {
		moveAndHideView(isShow, v, fromX, fromY, startOffset, 400);
	}
	
	/**
	 * Offsets are fractions of the view's own size. With isShow true and fromX 1.0, the view
	 * starts one width to the right and slides in while fading from 0 to 1. With isShow false, it
	 * slides to that offset while fading out, then is hidden.
	 */
	public static void moveAndHideView(boolean isShow, View v, float fromX, float fromY, long startOffset, long duration) {
		AnimationSet animSet = new AnimationSet(true);
		AlphaAnimation alpha = new AlphaAnimation(isShow ? 0.0f:1.0f, isShow ? 1.0f:0.0f);
		alpha.setDuration(duration);
		alpha.setStartOffset(startOffset);

		animSet.addAnimation(alpha);
		TranslateAnimation trans;
		if(isShow) {
			// The view is made visible up front so the slide-in can be seen.
			v.setVisibility(View.VISIBLE);
			trans = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, fromX,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, fromY,
					Animation.RELATIVE_TO_SELF, 0.0f
			);
			trans.setInterpolator(new AccelerateInterpolator());
		}
		else {
			trans = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, fromX,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, fromY
			);
			trans.setInterpolator(new DecelerateInterpolator());
			// Only the slide-out gets the hide listener. The show path leaves the view visible.
			trans.setAnimationListener(createHideAnimationListener(v));
		}
		trans.setDuration(duration);
		trans.setStartOffset(startOffset);
		animSet.addAnimation(trans);
		
		v.startAnimation(animSet);
	}
	
	/**
	 * Here duration comes before startOffset, the reverse of the six-argument overload. The hide
	 * path sets no hide listener, so the view stays visible afterwards unless the callback changes
	 * it.
	 */
	public static void moveAndHideView(boolean isShow, View v, float fromX, float fromY, long duration, long startOffset, ViewAnimationCallback callback) {
		AnimationSet animSet = new AnimationSet(true);
		AlphaAnimation alpha = new AlphaAnimation(isShow ? 0.0f:1.0f, isShow ? 1.0f:0.0f);
		alpha.setDuration(duration);
		alpha.setFillAfter(false);
		alpha.setStartOffset(startOffset);
		animSet.addAnimation(alpha);

		
		TranslateAnimation trans;
		if(isShow) {
			v.setVisibility(View.VISIBLE);
			trans = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, fromX,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, fromY,
					Animation.RELATIVE_TO_SELF, 0.0f
			);
			trans.setInterpolator(new AccelerateInterpolator());
		}
		else {
			trans = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, fromX,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, fromY
			);
			trans.setInterpolator(new DecelerateInterpolator());
		}
		// The end listener is on the translation and runs for either direction.
		if(callback!=null) {
			trans.setAnimationListener(new AnimationEndListener(callback) {
				@Override
				public void onAnimationEnd(Animation animation) {
					if(callback!=null) {
						((ViewAnimationCallback)callback).onViewAnimationEnd();
					}
				}
			});
		}
		trans.setDuration(duration);
		trans.setStartOffset(startOffset);
		animSet.addAnimation(trans);
		
		v.startAnimation(animSet);
	}

	/**
	 * Starts without delay.
	 */
	public static void moveAndHideView(boolean isShow, View v, float fromX, float fromY, long duration, ViewAnimationCallback callback) {
		moveAndHideView(isShow, v, fromX, fromY, duration, 0, callback);
	}

	/**
	 * 400 ms, no delay.
	 */
	public static void moveAndHideView(boolean isShow, View v, float fromX, float fromY, ViewAnimationCallback callback) {
		moveAndHideView(isShow, v, fromX, fromY, 400, callback);
	}

	/**
	 * Returns at once if the view is already INVISIBLE; a GONE view is still animated. isSmall
	 * shrinks to 0.7, otherwise grows to 1.5, while alpha goes from 1 to 0.1. Then the view is set
	 * INVISIBLE. Scale and alpha keep those end values until something resets them.
	 */
	public static void scaleToHideView(View view, boolean isSmall, long duration) {
		if(view.getVisibility()==View.INVISIBLE) {
			return;
		}
		
		float scale;
		if(isSmall) scale = 0.7f;
		else scale = 1.5f;
		ObjectAnimator scale1 = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, scale);
		ObjectAnimator scale2 = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, scale);
		ObjectAnimator fade = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.1f);
		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(scale1, scale2, fade);
		animSet.setDuration(duration);
		animSet.addListener(new ObjectHoldingAnimatorListener(view) {
			@Override
			public void onAnimationEnd(Animator animation) {
				View view = (View)getObject();
				view.setVisibility(View.INVISIBLE);
			}
		});
		animSet.start();
	}

	/**
	 * Returns if the view is already VISIBLE. Otherwise it is made visible and scaled back to 1
	 * from 1.5 when isSmall is true, or from 0.7 when false, with alpha going from 0.1 to 1. No
	 * end listener is attached.
	 */
	public static void scaleToShowView(View view, boolean isSmall, long duration) {
		if(view.getVisibility()==View.VISIBLE) {
			return;
		}
		view.setVisibility(View.VISIBLE);
		
		float scale;
		if(isSmall) scale = 1.5f;
		else scale = 0.7f;
		ObjectAnimator scale1 = ObjectAnimator.ofFloat(view, "scaleX", scale, 1.0f);
		ObjectAnimator scale2 = ObjectAnimator.ofFloat(view, "scaleY", scale, 1.0f);
		ObjectAnimator fade = ObjectAnimator.ofFloat(view, "alpha", 0.1f, 1.0f);
		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(scale1, scale2, fade);
		animSet.setDuration(duration);
		animSet.start();
	}
}
