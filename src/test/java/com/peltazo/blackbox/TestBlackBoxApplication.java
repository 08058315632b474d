package com.peltazo.blackbox;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;
import com.peltazo.blackbox.cache.ImageCache;
import com.peltazo.blackbox.call.LocationTracker;
import com.qualavik.appframework.inapp.InAppAdapter;
import com.qualavik.appframework.network.ProtocolHandler;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The Application Robolectric starts for the tests (it takes Test + the manifest's class). Every
 * test gets a new Application in the same class loader, so the singletons that a new process
 * would start empty are emptied here first. SoLoader is put in test mode because the host gives
 * no native library folder.
 */
public class TestBlackBoxApplication extends BlackBoxApplication {
    /**
     * What a program that uses the framework hands in; the app itself hands in neither.
     */
    public static ProtocolHandler configProvider;
    public static InAppAdapter inAppAdapter;

    @Override
    protected ProtocolHandler getConfigProvider() {
        return configProvider;
    }

    @Override
    protected InAppAdapter getInAppAdapter() {
        return inAppAdapter;
    }

    @Override
    public void onCreate() {
        configProvider = null;
        inAppAdapter = null;
        if (LocationTracker.isLived())
            LocationTracker.getInstance().stop();
        ImageCache.getInstance().close();
        clear("com.qualavik.appframework.activity.SessionManager", "instance");
        clear("com.qualavik.appframework.command.CommandDispatcher", "instance");
        clear("com.qualavik.appframework.network.JsonRequest", "protocolHandler");
        clear("com.qualavik.appframework.analytics.AnalyticsManager", "instance");
        clear("com.qualavik.appframework.deviceid.OpenUDID", "openUDID");
        clear("com.qualavik.appframework.animation.FileUtils", "crcCache");
        clear("com.peltazo.blackbox.MainActivity", "instance");
        clear("com.peltazo.blackbox.BlackboxService", "started");
        clear("com.peltazo.blackbox.call.LocationNotifier", "instance");
        clear("com.peltazo.blackbox.call.LocationTracker", "lastLocation");
        clear("com.peltazo.blackbox.ui.controls.LocationTextView", "placeNameCache");
        clear("com.peltazo.blackbox.ui.timeline.view.linkpreview.WebPreviewView", "cache");
        SoLoader.setInTestMode();
        super.onCreate();
        // Fresco's native memory and codecs have no libraries on the host: the same pipeline in
        // Java memory with the Java transcoder.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build());
    }

    static void clear(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Map)
                ((Map<?, ?>) value).clear();
            else if (field.getType() == boolean.class)
                field.setBoolean(null, false);
            else
                field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
