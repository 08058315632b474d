/*
 * Builds a LinkPreview for one URL. It downloads the page with Jsoup, reads og: meta tags, and
 * falls back to the page title. When the URL contains "youtu" and neither title nor image was
 * found, it also reads JSON embedded in the page. The chosen image is then loaded synchronously
 * through ImageLoadTask, only to measure its width, which decides the large layout. handleCommand
 * stores the preview in result for getResult; result stays null if the fetch fails or no field was
 * found.
 */
package com.peltazo.blackbox.ui.timeline.view.linkpreview;

import android.graphics.Bitmap;

import com.qualavik.appframework.animation.StringUtil;
import com.qualavik.appframework.command.Command;
import com.qualavik.appframework.command.ThreadCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LinkPreviewTask extends ThreadCommand {
	String url;
	LinkPreview result;
	boolean fromYoutube;

	public LinkPreviewTask(String url) {
		this.url = url;
	}

	boolean isInstagram(String url) {
		return url.contains("instagram");
	}

	Bitmap loadBitmap(String url) {
		if (StringUtil.isEmpty(url)) return null;

		final ImageLoadTask task = new ImageLoadTask(url);
		// Set with the notify, so a result that comes before the wait is not missed.
		final boolean[] done = new boolean[1];
		task.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command command) {
				synchronized(command) {
					done[0] = true;
					command.notify();
				}
			}
		});
		task.execute();
		// Blocks the calling thread until the listener sets done. It waits on task, while the
		// listener notifies the command it is handed, so those two must be the same object for the
		// wake-up to reach this wait. An interrupt ends the wait early and returns whatever bitmap
		// is present, possibly null.
		synchronized (task) {
			try {
				while (!done[0]) task.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return task.getResultBitmap();
	}

	public LinkPreview getResult() {
		return result;
	}

	@Override
	public void handleCommand() {
		Document doc;
		try {
			// Any failure here, including the 10-second timeout, returns with result still null.
			Connection con = Jsoup.connect(url).userAgent("curl/7.43.0").header("Accept", "*/*").timeout(10 * 1000);
			doc = con.get();
		} catch (Throwable e) {
			e.printStackTrace();
			return;
		}

		Elements elements = doc.select("meta[property^=og:]");
		String imageUrl = null;
		String title = null;
		String desc = null;

		// When a property appears more than once, the last tag wins.
		for (int i = 0; i < elements.size(); i++) {
			Element element = elements.get(i);
			String prop = element.attr("property");

			if ("og:image".equals(prop) || "twitter:image".equals(prop)) {
				imageUrl = element.attr("content");
			} else if ("og:description".equals(prop) || "twitter:description".equals(prop)) {
				desc = element.attr("content");
			} else if ("og:title".equals(prop) || "twitter:title".equals(prop)) {
				title = element.attr("content");
			}
		}

		if ("https://ssl.pstatic.net/sstatic/search/common/og_v3.png".equals(imageUrl)) imageUrl = null;

		if (title == null) {
			// Jsoup returns an empty string, not null, for a page without a title, so title is
			// non-null from here unless the Instagram step clears it.
			title = doc.title();

			// for Youtube: 페이지에 포함된 bootstrap_data JSON에서 제목, 썸네일, 설명을 읽음
			if ((imageUrl == null) && (this.url.contains("youtu"))) {
				fromYoutube = true;
				String pageText = doc.toString();
				int idx = pageText.indexOf("var bootstrap_data = \")]");
				if (idx != -1) {
					// find first {
					int jsonStart = pageText.indexOf('{', idx);
					if (jsonStart != -1) {
						int jsonEnd = pageText.indexOf("}\";", jsonStart);
						if (jsonEnd != -1) {
							// jsonEnd points at the closing brace, so +1 keeps it in the JSON text.
							String json = pageText.substring(jsonStart, jsonEnd+1);
							// Undoes the escaping inside the quoted script string: \" becomes ",
							// \// becomes /, \n becomes a plain n, and \\ becomes \.
							json = json.replace("\\\"", "\"");
							json = json.replace("\\//", "/");
							json = json.replace("\\n", "n");
							json = json.replace("\\\\", "\\");

							try {
								JSONObject jobj = new JSONObject(json);
								jobj = jobj.getJSONObject("content");
								JSONObject vobj = jobj.getJSONObject("video");
								// Each getJSONObject or getString call throws if its key is
								// missing, and fields set before the throw keep their values. For
								// example, title and image survive when the description path is
								// absent.
								title = vobj.getString("title");
								imageUrl = vobj.getString("thumbnail_for_watch");
								if (imageUrl != null) {
									imageUrl = imageUrl.replace("\\/", "/");
									if (imageUrl.startsWith("//")) imageUrl = "http:"+imageUrl;
								}

								jobj = jobj.getJSONObject("video_main_content");
								JSONArray descObj = jobj.getJSONArray("contents");
								jobj = descObj.getJSONObject(0);
								jobj = jobj.getJSONObject("description");
								descObj = jobj.getJSONArray("runs");
								jobj = descObj.getJSONObject(0);
								desc = jobj.getString("text");
								if (desc != null) {
									desc = desc.replace("\\\"", "\"");
									desc = desc.replace("\\//", "/");
									desc = desc.replace("\\n", "n");
									desc = desc.replace("\\\\", "\\");
									desc = desc.replace("\\/", "/");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}

		if (isInstagram(this.url)) {
			// For URLs containing "instagram", the page title is shown as the description instead.
			desc = title;
			title = null;
		}
		Bitmap bitmap = loadBitmap(imageUrl);
		// A bitmap 640 pixels wide gives a large preview; one 320 wide, or a failed load, gives a
		// small one.
		boolean isLarge = (bitmap != null) && (bitmap.getWidth() >= 480);
		if ((title != null) || (desc != null) || (imageUrl != null)) {
			// isVideo depends only on the URL containing "youtu", not on whether the JSON step
			// ran.
			result = new LinkPreview(title, desc, imageUrl, isLarge, this.url.contains("youtu"));
		}
	}
}
