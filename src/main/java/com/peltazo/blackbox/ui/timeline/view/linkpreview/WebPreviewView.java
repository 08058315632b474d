/*
 * Shows a link preview card for one URL. setUrl clears the card, then either draws a cached
 * LinkPreview at once or starts a LinkPreviewTask and draws its result when it completes. Results
 * go into a static map keyed by URL and shared by every instance; only non-null results are
 * stored, so a failed URL is retried on the next setUrl. stopLoad retags the running task with 0
 * so its late result is dropped, and it runs before each new URL and on detach.
 */
package com.peltazo.blackbox.ui.timeline.view.linkpreview;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qualavik.appframework.animation.StringUtil;
import com.qualavik.appframework.command.Command;
import com.facebook.drawee.view.SimpleDraweeView;
import com.peltazo.blackbox.R;

import java.util.HashMap;

public class WebPreviewView extends FrameLayout {
	TextView titleView;
	TextView descView;
	TextView domainView;
	SimpleDraweeView imageView;
	SimpleDraweeView largeImageView;
	View largeImageLayer;

	LinkPreviewTask task;
	OnClickListener linkClickListener;
	String url;
	/**
	 * Entries are added here but never removed.
	 */
	static HashMap<String, LinkPreview> cache = new HashMap<String, LinkPreview>();

	public WebPreviewView(Context context) {
		super(context);
		initViews();
	}

	public WebPreviewView(Context context, final AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	void initViews() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.view_web_preview, null, false);
		addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		titleView = (TextView) view.findViewById(R.id.tv_title);
		descView = (TextView) view.findViewById(R.id.tv_desc);
		domainView = (TextView) view.findViewById(R.id.tv_domain);
		imageView = (SimpleDraweeView) view.findViewById(R.id.iv_web_preview);
		largeImageView = (SimpleDraweeView) view.findViewById(R.id.iv_web_preview_large);
		largeImageLayer = view.findViewById(R.id.layer_large_image);

		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes this view, not the inflated inner layout, to the link listener.
				if (linkClickListener != null) linkClickListener.onClick(WebPreviewView.this);
			}
		});
	}

	void showPreview(final LinkPreview preview) {
		// A preview with neither title nor description shows the raw URL as its description.
		if (StringUtil.isEmpty(preview.title) && StringUtil.isEmpty(preview.desc)) {
			titleView.setText("");
			descView.setText(url);
		} else {
			titleView.setText(preview.title);
			descView.setText(preview.desc);
		}
		domainView.setText(getUrlDomain());

		// Large previews use the wide image layer and hide the thumbnail, and small ones do the
		// reverse. Either image is hidden when imageUrl is empty.
		if (preview.isLarge) {
			imageView.setVisibility(View.GONE);
			largeImageLayer.setVisibility(StringUtil.isEmpty(preview.imageUrl) ? View.GONE : View.VISIBLE);
			largeImageView.setImageURI((preview.imageUrl == null) ? null : Uri.parse(preview.imageUrl));
			View playImg = largeImageLayer.findViewById(R.id.iv_video_play);
			// INVISIBLE rather than GONE keeps the play icon's space in the layer.
			playImg.setVisibility(preview.isVideo ? View.VISIBLE : View.INVISIBLE);
		} else {
			largeImageLayer.setVisibility(View.GONE);
			imageView.setVisibility(StringUtil.isEmpty(preview.imageUrl) ? View.GONE : View.VISIBLE);
			imageView.setImageURI((preview.imageUrl == null) ? null : Uri.parse(preview.imageUrl));
		}
		titleView.setVisibility(StringUtil.isEmpty(preview.title) ? View.GONE : View.VISIBLE);
		descView.setVisibility(StringUtil.isEmpty(preview.desc) ? View.GONE : View.VISIBLE);
	}

	void showText(String text, String domain) {
		titleView.setText("");
		descView.setText(text);
		domainView.setText(domain);
		imageView.setImageURI((Uri) null);
		titleView.setVisibility(View.GONE);
		descView.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.GONE);
		largeImageLayer.setVisibility(View.GONE);
	}

	public String getUrl() {
		return url;
	}

	String getUrlDomain() {
		String host = "";
		if (url != null) {
			try {
				// Parse errors are swallowed and leave the empty string; a null URL also gives the
				// empty string.
				host = Uri.parse(url).getHost();
			} catch (Throwable e) {
			}
		}
		return host;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopLoad();
		// The click listener is dropped on detach, so a reattached view needs setOnLinkClick
		// again.
		linkClickListener = null;
	}

	public void setOnLinkClick(OnClickListener listener) {
		linkClickListener = listener;
	}

	public void setUrl(String url) {
		// Stopping first retags the old task before url changes, because the completion handler
		// reads the current url, not the one the task started with.
		stopLoad();
		showText("", "");
		this.url = url;
		if (StringUtil.isEmpty(url)) {
			showText("", "");
		} else {
			LinkPreview preview = cache.get(url);
			if (preview == null) {
				task = new LinkPreviewTask(url);
				task.setTag(1);
				task.setOnCommandResult(new Command.CommandListener() {
					@Override
					public void onCommandCompleted(Command command) {
						// 태그 0은 취소된 작업
						if (command.getTag() == 0) return;
						LinkPreview preview = ((LinkPreviewTask)command).getResult();
						if (preview != null) {
							// Keyed by the view's current url, which matches this task's URL,
							// because any later setUrl would already have retagged this task to 0.
							cache.put(WebPreviewView.this.url, preview);
							showPreview(preview);
						} else {
							// With no preview, the bare URL and its host are shown as plain text.
							showText(WebPreviewView.this.url, getUrlDomain());
						}
					}
				});
				task.execute();
			} else {
				showPreview(preview);
			}
		}
	}

	public void stopLoad() {
		if (task != null) {
			task.setTag(0);
			task = null;
		}
	}
}
