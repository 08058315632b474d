/*
 * Keeps up to 200 PhotoItems with loaded thumbnails, ordered from least to most recently used, and
 * drops the thumbnail of any item it evicts. Views call load, which shows a cached thumbnail at
 * once or starts a ThumbnailLoader that later calls addToCache.
 */
package com.peltazo.blackbox.ui.photo.selector;

import android.widget.ImageView;

import java.util.ArrayList;

/**
 * thumbnail cache
 * use simple LRU cache
 */
public class PhotoCache {
    final int cacheSize = 200;
    ArrayList<PhotoItem> cache = new ArrayList<>(cacheSize);
    static PhotoCache instance;

    public static PhotoCache getInstance() {
        if (instance == null)
            instance = new PhotoCache();
        return instance;
    }

    public void addToCache(PhotoItem photo) {
        if (photo.thumbnail == null)
            return;

        // List lookups use equals, which PhotoItem leaves as identity, so only the same instance
        // counts as cached; a hit moves it to the tail.
        if (cache.indexOf(photo) != -1) {
            cache.remove(photo);
            cache.add(photo);
            return;
        }

        // Index 0 is the least recently used item; its thumbnail field is cleared so the bitmap is
        // no longer held through that item.
        if (cache.size() >= cacheSize) {
            PhotoItem removed = cache.remove(0);
            removed.thumbnail = null;
        }
        cache.add(photo);
    }

    public void clearCache() {
        for (PhotoItem photo : cache) {
            photo.thumbnail = null;
        }
        cache.clear();
    }

    public void load(PhotoItem photo, ImageView view) {
        if (cache.indexOf(photo) != -1) {
            view.setImageBitmap(photo.thumbnail);
            cache.remove(photo);
            cache.add(photo);
        }
        else {
            new ThumbnailLoader(photo, view).execute();
        }
    }
}
