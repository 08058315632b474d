/*
 * Describes one notification: icon resource, title, message, an image given either as a Bitmap or
 * as a URL, the kind of target component and the intent to launch. The two constructors differ
 * only in whether the image arrives as a Bitmap or a URL. The id stays 0 until setNotiId is
 * called.
 */
package com.qualavik.appframework.notification;

import android.content.Intent;
import android.graphics.Bitmap;

public class NotificationInfo {
    protected int smallIconId;
    protected String title;
    protected String message;
    protected String imageUrl;
    protected Bitmap bitmap;
    protected NotificationHelper.IntentType intentType;
    protected Intent intent;
    /**
     * Id passed to NotificationManager; infos that share an id replace each other's notification.
     */
    protected int notiId;

    public NotificationInfo(int smallIconId, String title, String message, Bitmap bitmap, NotificationHelper.IntentType type, Intent intent) {
        this.smallIconId = smallIconId;
        this.title = title;
        this.message = message;
        this.bitmap = bitmap;
        this.intentType = type;
        this.intent = intent;
    }

    public NotificationInfo(int smallIconId, String title, String message, String imageUrl, NotificationHelper.IntentType type, Intent intent) {
        this.smallIconId = smallIconId;
        this.title = title;
        this.message = message;
        this.imageUrl = imageUrl;
        this.intentType = type;
        this.intent = intent;
    }


    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Intent getIntent() {
        return intent;
    }

    public NotificationHelper.IntentType getIntentType() {
        return intentType;
    }

    public String getMessage() {
        return message;
    }

    public int getNotiId() {
        return notiId;
    }

    public int getSmallIconId() {
        return smallIconId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Setting a bitmap clears the URL, so once an image is loaded only the bitmap remains to show.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        imageUrl = null;
    }

    public void setNotiId(int notiId) {
        this.notiId = notiId;
    }
}
