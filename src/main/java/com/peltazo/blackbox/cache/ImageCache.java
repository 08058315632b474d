/*
 * Loads bitmaps on a background worker thread and hands them to listeners through a Handler,
 * keeping up to 30 recent results in memory. requestImage queues a request keyed by URL and merges
 * listeners when the key is already queued. run takes requests from that map, and loadAndDeliver
 * reads a saved JPEG from the app files directory or else loads from http(s), a content URI or a
 * file path, then posts the request to the handler. handleResult updates the recent list and
 * notifies listeners. open must run before queued requests are processed, and close stops the
 * worker and clears all state.
 */
package com.peltazo.blackbox.cache;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.animation.DisplayUtils;
import com.qualavik.appframework.animation.FileUtils;
import com.qualavik.appframework.animation.HashUtils;
import com.qualavik.appframework.animation.ImageUtils;
import com.peltazo.blackbox.timing.Profiler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class ImageCache implements Runnable {

	public interface ResultListener {
		void onRequestImageResult(String url, Bitmap bitmap);
	}
	
	Thread	thread;
	/**
	 * Volatile so the worker loop sees close setting it to false.
	 */
	volatile boolean		running;
	ContentResolver	contentResolver;
	HashMap<String, ImageRequest> pendingRequests;
	LinkedList<ImageRequest> recentRequests;
	final int maxSize = 30;
	HashMap<String, ImageRequest> recentCache;
	String	cacheDir;
	static ImageCache instance;
	/**
	 * A Handler built with no Looper uses the creating thread's Looper, so handleResult runs on
	 * the thread that created this cache.
	 */
	Handler handler = new Handler()
	{
        @Override
        public void handleMessage(Message msg) {
        	handleResult(msg);
        }
	};
	
	class ImageRequest
	{
		String url;
		String key;
		int width;
		int height;
		Bitmap bitmap;
		ArrayList<ResultListener> listeners;
	}
	
	public ImageCache()
	{
		running = false;
		pendingRequests = new HashMap<String, ImageRequest>();
		recentRequests = new LinkedList<ImageRequest>();
		recentCache = new HashMap<String, ImageRequest>();
	}
	
	public static ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}
	
	/**
	 * Width and height are ignored, so one URL at different sizes shares one request, cache entry
	 * and saved file.
	 */
	String resolveKey(String url, int width, int height) {
		return url;
		
	}
	
	/**
	 * Failed loads (null bitmap) are not cached, but listeners are still called with null.
	 */
	void handleResult(Message msg) {
		ImageRequest req = (ImageRequest)msg.obj;
		if (req.bitmap != null)
		{
			ImageRequest replaced = recentCache.put(req.key, req);
			// A reloaded URL replaces its old entry in the list too.
			if (replaced != null)
				recentRequests.remove(replaced);
			recentRequests.addFirst(req);
			// With 30 entries held, adding a 31st drops the least recently used one from both the
			// list and the map.
			if (recentRequests.size() > maxSize)
			{
				ImageRequest oldReq = recentRequests.removeLast();
				recentCache.remove(oldReq.key);
			}
		}
		int count = req.listeners.size();
		for (int i = 0; i < count; ++i) {
			req.listeners.get(i).onRequestImageResult(req.key, req.bitmap);
		}
		// Cleared so the request holds no listeners after delivery.
		req.listeners.clear();
	}

	void loadAndDeliver(ImageRequest req)
	{
		// The saved file name is the SHA-1 of the key, the same name getCacheFilename builds.
		String thumbName = cacheDir + "/" + HashUtils.sha1(req.key) + ".jpg";
		Bitmap bitmap = ImageUtils.createImageFromFile(thumbName);
		if (bitmap == null)	//if cache file does not exist, create image and save as file.
		{
			if (req.url.startsWith("http://") || req.url.startsWith("https://"))
			{
				bitmap = ImageUtils.loadFromUrl(req.url);
			}
			else
			{
    			Uri url = req.url.startsWith("content://") ? Uri.parse(req.url) : Uri.fromFile(new File(req.url));
    		    bitmap = ImageUtils.decodeBitmapFromUri(SessionManager.getInstance().getContext(), url, req.width);
			}
			if (bitmap != null) {
				// Only requests with a positive width and height save a JPEG copy, so zero-size
				// requests reload from the source each time unless a copy already exists.
				if (req.width > 0 && req.height > 0) {
	            	ImageUtils.saveBitmapToJpg(bitmap, thumbName, 90);
				}
			}
		}
        req.bitmap = bitmap;
		handler.sendMessage(handler.obtainMessage(0, req));
	}
	
	/**
	 * Removing the last listener drops the request from the queue before the worker takes it. If
	 * the worker has already taken it, the lookup returns null and the remaining listeners are
	 * still notified.
	 */
	public void cancelImageRequest(String url, ResultListener observer) {
		Profiler.startCounter(1);
		Log.d("XXX", "Cancel Request : " + url);
		ImageRequest req;
		synchronized (pendingRequests) {
			req = pendingRequests.get(url);
		}	
		if (req == null) {
			Log.d("XXX", "Alread Cancelled");
			Profiler.stopCounter(1, "cancelImageRequest");
			return;
		}
		Log.d("XXX", "Observer Count : " + req.listeners.size());
		req.listeners.remove(observer);
		if (req.listeners.size() == 0) {
			synchronized (pendingRequests) {
				pendingRequests.remove(req.key);
			}
			Log.d("XXX", "Request Cancelled");
		}
		else {
			Log.d("XXX", "SubRequest Cancelled");
		}
		Profiler.stopCounter(1, "cancelImageRequest");
	}
	
	/**
	 * join waits for the worker to leave its loop, so a load already in progress finishes first.
	 * Clearing instance lets getInstance build a new cache afterwards.
	 */
	public void close() {
		if (thread != null) {
			running = false;
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			thread = null;
		}
		recentCache.clear();
		recentRequests.clear();
		pendingRequests.clear();
		contentResolver = null;
		cacheDir = null;
		
		if (instance == this) {
			instance = null;
		}
	}
	
	/**
	 * A hit moves the entry to the front of the recent list. A miss returns null and queues
	 * nothing.
	 */
	public Bitmap getCache(String url, int width, int height)
	{
		Profiler.startCounter(2);
		String key = resolveKey(url, width, height);
		ImageRequest req = recentCache.get(key);
		if (req == null) {
			Profiler.stopCounter(2, "getCache");
			return null;
		}
		
		recentRequests.remove(req);
		recentRequests.addFirst(req);
		Profiler.stopCounter(2, "getCache");
		return req.bitmap;
	}
	
	/**
	 * Returns the saved JPEG path only if that file exists, otherwise null.
	 */
	public String getCacheFilename(String url)
	{
		int imageSize = DisplayUtils.getDisplayWidth(false);
		String key = resolveKey(url, imageSize, imageSize);
		String thumbName = cacheDir + "/" + HashUtils.sha1(key) + ".jpg";
		if (!FileUtils.fileExists(thumbName))
			return null;
		return thumbName;
	}
	
	/**
	 * Returns false without changes if the worker is already running.
	 */
	public boolean open(Context context) {
		if (running) return false;
		running = true;
		
		contentResolver = context.getContentResolver();
		cacheDir = context.getFilesDir().getAbsolutePath();
		thread = new Thread(this);
		thread.start();		
		
		return true;
	}
	
	/**
	 * The returned key is what listeners later receive as the url argument and what
	 * cancelImageRequest looks up.
	 */
	public String requestImage(String url, int width, int height, ResultListener observer)
	{
		String key = resolveKey(url, width, height);
		ImageRequest req;
		synchronized (pendingRequests) {
			req = pendingRequests.get(key);
		}
		if (req == null) {
			req = new ImageRequest();
			req.key = key;
			req.url = url;
			req.width = width;
			req.height = height;
			req.listeners = new ArrayList<ImageCache.ResultListener>();
			req.listeners.add(observer);
			Profiler.startCounter(0);
			synchronized (pendingRequests) {
				pendingRequests.put(req.key, req);
			}
			Profiler.stopCounter(0, "requestImage - 1");
			Profiler.startCounter(0);
		}
		else {
			req.listeners.add(observer);
			Profiler.stopCounter(0, "requestImage - 3");
			Profiler.startCounter(0);
		}
		Profiler.stopCounter(0, "requestImage - 2");
		return key;
	}
	
	@Override
	public void run() {
		while (true) {
			boolean empty;
			synchronized (pendingRequests) {
				 empty = pendingRequests.isEmpty();
			}
			if (empty) {
		        try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
				}
			}
			if (!running) break;
			ImageRequest req = null;
			synchronized (pendingRequests) {
				if (!pendingRequests.isEmpty()) {
					req = pendingRequests.values().iterator().next();
					// Removed before loading, so a later requestImage for the same key starts a
					// new request.
					pendingRequests.remove(req.key);
				}
			}
			
			if (req != null) {
				loadAndDeliver(req);
			}
		}
	}
}
