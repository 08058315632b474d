/*
 * Sets up the app process. The framework base class is configured through its overrides: a log
 * tag, no protocol handler, no in-app adapter, two analytics adapters and the push message
 * handler. onCreate then starts the image and social libraries, the app's shared utilities and the
 * image cache.
 */
package com.peltazo.blackbox;

import android.speech.SpeechRecognizer;

import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.peltazo.blackbox.cache.BlackBoxUtils;
import com.peltazo.blackbox.cache.ImageCache;
import com.qualavik.appframework.activity.DefaultApplication;
import com.qualavik.appframework.analytics.AnalyticsAdapter;
import com.qualavik.appframework.facebook.FacebookAnalytics;
import com.qualavik.appframework.firebase.FirebaseAnalyticsAdapter;
import com.qualavik.appframework.inapp.InAppAdapter;
import com.qualavik.appframework.network.ProtocolHandler;
import com.qualavik.appframework.notification.FcmMessageHandler;

/**
 * The app's Application: the framework's start, then the libraries and caches that the screens
 * use.
 */
public class BlackBoxApplication extends DefaultApplication {
    @Override
    protected String getLogTag() {
        return "BlackBox";
    }

    /**
     * The app sends no JsonRequest.
     */
    @Override
    protected ProtocolHandler getConfigProvider() {
        return null;
    }

    /**
     * The app sells nothing.
     */
    @Override
    protected InAppAdapter getInAppAdapter() {
        return null;
    }

    @Override
    protected AnalyticsAdapter[] getAnalyticsAdapters() {
        // Analytics go to both adapters, the Facebook one and the Firebase one.
        return new AnalyticsAdapter[] { new FacebookAnalytics(), new FirebaseAnalyticsAdapter() };
    }

    @Override
    protected FcmMessageHandler getHttpConfig() {
        // The override returns the push-message handler, not a config object;
        // BlackBoxMessageHandler builds the notifications.
        return new BlackBoxMessageHandler();
    }

    @Override
    public void onCreate() {
        // The framework's setup runs first, before any library or cache below starts.
        super.onCreate();

        // Fresco must be initialized before any drawee view is inflated, so it starts here rather
        // than in a screen.
        Fresco.initialize(this);
        FacebookSdk.sdkInitialize(this);
        BlackBoxUtils.init(this);
        // Computed once per process: true when the device offers no speech recognizer.
        BlackBoxUtils.voiceRecognitionNotAvailable = !SpeechRecognizer.isRecognitionAvailable(this);
        // The image cache is opened last, after BlackBoxUtils.init, with the application as its
        // context.
        ImageCache.getInstance().open(this);
    }
}
