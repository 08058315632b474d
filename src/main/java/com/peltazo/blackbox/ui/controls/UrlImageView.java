/*
 * An image view that loads a bitmap from the image cache only while it is on screen. setImageUri
 * records what to load but starts nothing. From attach until detach, a delayed command keeps
 * calling checkVisibility, which starts a cache lookup or request once the view is visible and
 * cancels the request if the view leaves the screen. A cache hit or request result sets the
 * bitmap, notifies the optional listener and clears imageUri, so later polls only reschedule.
 * Detaching cancels the request and the polling and drops the listener.
 */
package com.peltazo.blackbox.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

import com.qualavik.appframework.command.Command;
import com.qualavik.appframework.command.DelayedCommand;
import com.peltazo.blackbox.cache.ImageCache;
import com.peltazo.blackbox.timing.Profiler;

public class UrlImageView extends AppCompatImageView implements Command.CommandListener, ImageCache.ResultListener {
	DelayedCommand delayTask;
	int width;
	int height;
	String imageUri;
	String requestId;
	ImageLoadedListener listener;
	Rect visibleRect;

	public interface ImageLoadedListener {
		void onUrlImageViewLoaded(UrlImageView imageView, Bitmap bmp);
	}

	public UrlImageView(Context context) {
		this(context, null);
	}

	public UrlImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public UrlImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.visibleRect = new Rect();
	}

	void cancelDelayTask() {
		if (this.delayTask != null) {
			this.delayTask.cancel();
			this.delayTask = null;
		}
	}

	void applyBitmap(Bitmap bmp) {
		Profiler.startCounter(3);
		setImageBitmap(bmp);
		if (this.listener != null) {
			this.listener.onUrlImageViewLoaded(this, bmp);
		}
		Profiler.stopCounter(3, "applyBitmap");
	}

	/**
	 * Cancelling first keeps a single poll chain per view; the command's completion comes back
	 * through onCommandCompleted.
	 */
	void scheduleCheck() {
		if (this.delayTask != null) {
			this.delayTask.cancel();
		}
		this.delayTask = new DelayedCommand(1L);
		this.delayTask.setOnCommandResult(this);
		this.delayTask.execute();
	}

	// polls visibility: starts the request when shown, cancels it when hidden
	void checkVisibility() {
		if (this.imageUri != null) {
			if (this.requestId != null) {
				// A request hidden before it returns is cancelled but imageUri is kept, so it is
				// requested again the next time the view is visible.
				if (!getGlobalVisibleRect(this.visibleRect)) {
					Log.d("XXX", "No Visible Cancel");
					ImageCache.getInstance().cancelImageRequest(this.requestId, this);
					this.requestId = null;
				}
			} else if (getGlobalVisibleRect(this.visibleRect)) {
				loadFromCacheOrRequest();
				Log.d("XXX", "Visible!!");
			}
		}
		// delayTask is nulled first so scheduleCheck does not cancel the command that just
		// finished; the chain ends only through cancelDelayTask on detach.
		this.delayTask = null;
		scheduleCheck();
	}

	public void cancelImageRequest() {
		if (this.requestId != null) {
			Log.d("XXX", "cancelImageRequest : " + this.requestId);
			ImageCache.getInstance().cancelImageRequest(this.requestId, this);
			this.requestId = null;
		}
	}

	/**
	 * A cache hit is applied at once and clears imageUri; a miss records the request id so that
	 * hiding the view or calling setImageUri can cancel it.
	 */
	void loadFromCacheOrRequest() {
		if (this.imageUri != null) {
			Bitmap bitmap = ImageCache.getInstance().getCache(this.imageUri, this.width, this.height);
			if (bitmap != null) {
				applyBitmap(bitmap);
				this.imageUri = null;
				Log.d("XXX", "Cache Applied");
			} else {
				this.requestId = ImageCache.getInstance().requestImage(this.imageUri, this.width, this.height, this);
				Log.d("XXX", "Request Created : " + this.requestId);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		scheduleCheck();
	}

	@Override
	public void onCommandCompleted(Command cmd) {
		checkVisibility();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the outstanding request and the poll chain; attaching again restarts polling, but
		// the listener stays cleared until it is set again.
		cancelImageRequest();
		cancelDelayTask();
		this.listener = null;
		super.onDetachedFromWindow();
	}

	@Override
	public void onRequestImageResult(String key, Bitmap bmp) {
		if (bmp != null) {
			applyBitmap(bmp);
		}
		// Cleared even when bmp is null, so a failed load is not retried until setImageUri is
		// called again.
		this.imageUri = null;
		this.requestId = null;
	}

	/**
	 * Cancels any request for the previous URI; the new one loads on the first poll that finds the
	 * view visible, which needs the view to be attached.
	 */
	public void setImageUri(String imageUri, int width, int height) {
		Log.d("XXX", "setImageUri : " + imageUri);

		cancelImageRequest();
		this.imageUri = imageUri;
		this.width = width;
		this.height = height;
	}

	public void setUrlImageViewListener(ImageLoadedListener listener) {
		this.listener = listener;
	}
}
