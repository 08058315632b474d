package com.peltazo.blackbox;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.peltazo.blackbox.cache.BlackBoxUtils;
import com.peltazo.blackbox.call.LocationTracker;
import com.qualavik.appframework.command.CommandDispatcher;

/**
 * The recording service. While it runs, LocationTracker records places, and the screen turning
 * on and off is sent as EVT_ID_SCREEN_ON and EVT_ID_SCREEN_OFF, from which it records sleep and
 * wake-up.
 */
public class BlackboxService extends Service {
    static boolean started = false;

    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
                CommandDispatcher.getInstance().dispatchEvent(BlackBoxUtils.EVT_ID_SCREEN_ON, null);
            else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
                CommandDispatcher.getInstance().dispatchEvent(BlackBoxUtils.EVT_ID_SCREEN_OFF, null);
        }
    };

    public static boolean isBlackBoxStarted() {
        return started;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        started = true;
        // Started here, on the main thread, before any worker asks for it.
        LocationTracker.getInstance();

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenReceiver);
        LocationTracker.getInstance().stop();
        started = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
