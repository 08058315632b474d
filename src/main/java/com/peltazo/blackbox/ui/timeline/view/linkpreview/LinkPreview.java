package com.peltazo.blackbox.ui.timeline.view.linkpreview;

public class LinkPreview {
	public String title;
	public String desc;
	public String imageUrl;
	public boolean isLarge;
	public boolean isVideo;

	/**
	 * Only &quot; is unescaped; other entities stay as given. A null title or description stays
	 * null.
	 */
	public LinkPreview(String title, String desc, String imageUrl, final boolean isLarge, final boolean isVideo) {
		// &quot; 를 따옴표로 바꿈
		title = (title == null) ? null : title.replace("&quot;", "\"");
		desc = (desc == null) ? null : desc.replace("&quot;", "\"");
		this.title = title;
		this.desc = desc;
		this.imageUrl = imageUrl;
		this.isLarge = isLarge;
		this.isVideo = isVideo;
	}

	@Override
	public String toString() {
		return String.format("title-%s, desc-%s, imageUrl-%s, isLarge-%s, isVideo-%s", title, desc, imageUrl, isLarge ? "Y" : "N", isVideo ? "Y" : "N");
	}
}
