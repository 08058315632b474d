/*
 * Resolves an activity class, starts it through setup, advances the main looper's simulated clock,
 * then draws the decor view into a bitmap saved as a PNG and prints the visible texts. printTexts
 * is called once on the root and recurses through the whole view tree.
 */
package com.peltazo.blackbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The app's start, with Robolectric as the device: the manifest's launcher activity (or the one
 * named by -Dactivity=), after the real Application, its main looper run for -Dmillis= ms (2000
 * by default). It writes the screen to target/screen.png and prints the texts it shows. Not one
 * of the tests: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity");
        // A missing or empty property falls back to the first launcher match in the app's own
        // package. found.get(0) throws if none matches. A leading dot is prefixed with the package
        // name, so ".MainActivity" becomes the package name plus ".MainActivity".
        if (name == null || name.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
            name = found.get(0).activityInfo.name;
        } else if (name.startsWith(".")) {
            name = RuntimeEnvironment.getApplication().getPackageName() + name;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        // Long.getLong reads the millis property, or 2000 if it is absent. idleFor runs every task
        // posted to the main looper that falls due within that simulated span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.getLong("millis", 2000)));

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if the width or
        // height is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + name + ": " + png.getAbsolutePath());
        printTexts(root);
    }

    static void printTexts(View view) {
        // isShown also requires every ancestor to be visible, so a hidden subtree is skipped
        // whole.
        if (!view.isShown())
            return;
        // Only non-empty texts are printed, each indented by two spaces, in depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i));
        }
    }
}
