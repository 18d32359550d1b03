/*
 * Starts the screen named by the "screen" property through Robolectric, gives ServiceHost time to
 * run, draws the window into a PNG and prints its visible text, depth first.
 */
package com.mivorio.dev706481.app753012;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start, with Robolectric as its host: starts the launcher screen named by the system
 * property "screen" (Audio269847 when none), lets it settle, saves a PNG of it as
 * target/screen-NAME.png and prints the texts it shows. Run it with
 * mvn test -Dtest=AppStart -Dscreen=NAME.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio269847");
        Application app = RuntimeEnvironment.getApplication();
        // The decoder's stand-in: every track plays for a second and a half, as the app's tones do.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        ServiceHost host = new ServiceHost();
        // The name must be a simple class name in the app's package; Class.forName throws for an
        // unknown name and asSubclass for a class that is not an Activity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, app.getPackageName() + "." + screen);
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        host.run(1500);
        save(activity, new File("target/screen-" + screen + ".png"));
        System.out.println("Screen " + screen + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    /** Lays the window out at a phone's size and draws it into a PNG. */
    static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Exact specs force a 480 by 800 size whatever the views ask for; measure and layout must
        // run before draw or the bitmap stays empty.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // INVISIBLE and GONE views are skipped with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty texts print, two spaces in, in the order the tree is walked.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
