/*
 * Starts the app the way the launcher does and saves a picture of the screen it ends on. The loop
 * builds each activity the previous one started, drains the main looper so that its start-up work
 * runs, and keeps the last activity that did not finish, stopping when nothing new was started.
 * Native graphics and the 1280×800 landscape qualifiers make drawing the decor view give real
 * pixels at tablet size. The class does not extend HostedTest, so it starts WebBackEnds itself.
 */
package com.zalvinix.jsnunez87.interfaztablet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.WebBackEnds;

/**
 * The start command (see README), kept out of the plain test run: starts the app as Android does,
 * through MainActivity's launcher intent, follows the activities it opens and saves a picture of
 * the screen it ends on as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        WebBackEnds.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        while (intent != null) {
            // The activity class comes from the component named in each intent, which lets the
            // loop follow whatever screen the app opens.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Idling before the finishing check lets a redirecting activity finish itself and
            // start its successor first.
            shadowOf(Looper.getMainLooper()).idle();
            // Activities that finish, such as a screen that only redirects, are passed over, so
            // the picture is of the screen left showing.
            if (!activity.isFinishing()) shown = activity;
            intent = shadowOf(app).getNextStartedActivity();
        }

        View root = shown.getWindow().getDecorView().getRootView();
        // The bitmap takes the root view's laid-out size; PNG is lossless, so the quality value of
        // 100 has no effect on it.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen: " + shown.getClass().getSimpleName() + ", saved as " + file.getAbsolutePath());
    }
}
