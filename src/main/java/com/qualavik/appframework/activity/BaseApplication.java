/*
 * Application base that, in onCreate, brings up the framework's shared services in a fixed order:
 * SessionManager, preferences, logging, environment, then analytics adapters and the analytics
 * manager.
 */
package com.qualavik.appframework.activity;

import android.support.multidex.MultiDexApplication;

import com.qualavik.appframework.analytics.AnalyticsAdapter;
import com.qualavik.appframework.analytics.AnalyticsManager;
import com.qualavik.appframework.animation.AppEnvironment;
import com.qualavik.appframework.animation.AppLog;
import com.qualavik.appframework.animation.PrefStore;
import com.qualavik.appframework.inapp.InAppAdapter;
import com.qualavik.appframework.popup.DialogFactory;
import com.qualavik.appframework.network.ProtocolHandler;
import com.qualavik.appframework.notification.FcmMessageHandler;

public abstract class BaseApplication extends MultiDexApplication
{
    protected abstract boolean isLoggingEnabled();
    protected abstract String getLogTag();
    protected abstract ProtocolHandler getConfigProvider();
    protected abstract DialogFactory getPopupHandler();
    protected abstract InAppAdapter getInAppAdapter();
    protected abstract AnalyticsAdapter [] getAnalyticsAdapters();
    protected abstract FcmMessageHandler getHttpConfig();
    protected abstract String getErrorMessage(int code);

    public BaseApplication()
    {
    }

    protected void initApplication() {
        SessionManager.getInstance().init(this);

        PrefStore.initPref(this);

        // PrefStore must be initialized before this lookup; a stored canLog value overrides
        // isLoggingEnabled, which serves only as the default.
        boolean canLog = PrefStore.getConfigBool(this, "canLog", isLoggingEnabled());
        AppLog.init(getLogTag(), canLog);

        AppEnvironment.init(this);

        AnalyticsAdapter [] analyticsAdapters = getAnalyticsAdapters();
        // A null array registers no adapters; all adapters are registered before
        // AnalyticsManager.init runs.
        if (analyticsAdapters != null) {
            for (AnalyticsAdapter adapter : analyticsAdapters) {
                AnalyticsManager.getInstance().registerAnalyticsAdapter(adapter);
            }
        }
        AnalyticsManager.getInstance().init(this);

    }

    @Override
    public void onCreate() {
        super.onCreate();

        initApplication();
    }
}
