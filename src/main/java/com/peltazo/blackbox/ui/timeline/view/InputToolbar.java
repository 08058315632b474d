/*
 * Builds an input toolbar from a layout resource, with photo, paste and hashtag buttons and a row
 * of emoticon labels, and passes each click to a Listener that it holds only weakly. The paste
 * button is enabled and fully opaque only while the clipboard's first item has text. initViews
 * sets that state once, and after that the view follows clipboard changes only while it is
 * attached to a window. The ClipboardManager sits in a static field shared by every instance and
 * by getClipboardText, so that method needs at least one toolbar to have been constructed.
 */
package com.peltazo.blackbox.ui.timeline.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualavik.appframework.animation.DisplayUtils;
import com.peltazo.blackbox.R;

import java.lang.ref.WeakReference;

/**
 * 입력창 툴바 (사진, 붙여넣기, 해시태그, 이모티콘)
 */
public class InputToolbar extends FrameLayout implements ClipboardManager.OnPrimaryClipChangedListener {
	static ClipboardManager clipboard;
	/**
	 * initViews splits this on single spaces, and each token becomes one clickable label, kept in
	 * this order.
	 */
	String emoticons = "\u23f0 \ud83d\udc3e \ud83d\udc40 \ud83d\udc96 \ud83d\udc94 \ud83d\udc95 \ud83d\udca5 \ud83d\ude04 \ud83d\ude21 \ud83d\ude2e \ud83e\udd10 \ud83d\ude2a \ud83d\ude21 \ud83d\ude2b \ud83d\udc94 \ud83d\udc95 \ud83d\udc96 \ud83d\udc93 \ud83d\udc97 \ud83d\udc9d \ud83d\udc98 \u23f0 \ud83d\udc3e \ud83d\udcab \u2728 \u26a1\ufe0f \ud83d\udd25 \ud83d\udca5 \ud83d\udc40 \ud83d\udc8b \ud83d\udc45 \ud83d\udc63 \ud83d\udc4f \ud83d\udc4d \ud83d\udc4e \ud83e\udd1e \ud83c\udf47 \ud83c\udf48 \ud83c\udf49 \ud83c\udf4a \ud83c\udf4b \ud83c\udf83 \ud83c\udf84 \ud83c\udf86 \ud83c\udf87 \u2728 \ud83d\udc2f";

	/**
	 * 툴바 버튼 및 이모티콘 선택 처리
	 */
	public interface Listener {
		void onClickPhotoButton();
		void onSelectEmoticon(String emoticon);
		void onPasteText(String text);
	}
	/**
	 * Held weakly, so the toolbar never keeps its listener alive; if the caller drops its own
	 * reference, clicks silently do nothing. It is null until setListener is called.
	 */
	WeakReference<Listener> listener;

	/**
	 * Returns the text of the first clip item only. It returns null when there is no clip, when
	 * the clip has no items, or when that item carries no text, such as a URI-only item.
	 */
	public static String getClipboardText() {
		ClipData clip = clipboard.getPrimaryClip();
		if ((clip == null) || (clip.getItemCount() == 0)) return null;
		CharSequence text = clip.getItemAt(0).getText();
		return (text != null) ? text.toString() : null;
	}

	public InputToolbar(Context context) {
		super(context);
		initViews(context);
	}
	public InputToolbar(Context context, final AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	protected void initViews(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.view_input_toolbar, this, false);
		addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		view.findViewById(R.id.btn_photo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					Listener command = listener.get();
					if (command != null) command.onClickPhotoButton();
				}
			}
		});
		view.findViewById(R.id.btn_paste).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					Listener command = listener.get();
					if (command != null) {
						// The clipboard is read at click time rather than cached, and nothing is
						// sent when it holds no text.
						String text = getClipboardText();
						if (text != null) command.onPasteText(text);
					}
				}
			}
		});
		view.findViewById(R.id.btn_hashtag).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					Listener command = listener.get();
					// The hashtag button reuses the paste callback to insert a single "#".
					if (command != null) command.onPasteText("#");
				}
			}
		});

		// 이모티콘 패널 추가
		int pad_2 = DisplayUtils.PixelFromDP(5);
		LinearLayout layer = (LinearLayout) view.findViewById(R.id.layer_emoticon);
		LinearLayout.LayoutParams emoticonParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// One LayoutParams object is shared by every label. Each click handler reads the text back
		// from the clicked view, so the listener receives exactly the token shown.
		for (String emoticon : emoticons.split(" ")) {
			TextView tview = new TextView(getContext());
			tview.setText(emoticon);
			tview.setTextSize(16);
			tview.setGravity(Gravity.CENTER);
			tview.setPadding(pad_2, 0, pad_2, 0);
			layer.addView(tview, emoticonParam);
			tview.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null) {
						Listener command = listener.get();
						if (command != null) command.onSelectEmoticon(((TextView)view).getText().toString());
					}
				}
			});
		}

		clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		// Sets the paste button's starting state, since no change event arrives until the
		// clipboard next changes.
		onPrimaryClipChanged();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Paired with the removal on detach, so clipboard callbacks arrive only while the view is
		// attached.
		clipboard.addPrimaryClipChangedListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		clipboard.removePrimaryClipChangedListener(this);
	}

	@Override
	public void onPrimaryClipChanged() {
		boolean hasText = (getClipboardText() != null);
		// With no text the button is disabled and drawn at alpha 0.5; with text it is enabled at
		// full opacity.
		findViewById(R.id.btn_paste).setEnabled(hasText);
		findViewById(R.id.btn_paste).setAlpha(hasText ? 1f : 0.5f);
	}

	public void setListener(Listener command) {
		listener = new WeakReference<Listener>(command);
	}
}
