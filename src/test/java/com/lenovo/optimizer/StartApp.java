/*
 * start is shared with OptimizerMainTest, so any test that calls it gets the same splash-then-main
 * path. run registers the storage stats and resets Services before calling start, so the main
 * screen is built against those sizes.
 */
package com.lenovo.optimizer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import galdevio.app.Services;

/**
 * The app's start, as the README runs it: the launcher's activity from the manifest (the splash),
 * after its delay the main screen, whose text it prints and whose picture it writes to
 * target/start.png. OptimizerMain stays alive: its onDestroy ends the process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    static OptimizerMain start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lenovo.optimizer");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // 800 ms of main-looper time lets the splash's delay pass, after which the splash must be
        // finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(splash.isFinishing());
        // OptimizerMain is built from the intent the splash actually started, so it receives
        // whatever that intent carries.
        return Robolectric.buildActivity(OptimizerMain.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    private static void printText(View view) {
        // A hidden view is skipped along with everything under it, and texts print in depth-first
        // order.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printText(((ViewGroup) view).getChildAt(i));
    }

    @Test
    public void run() throws IOException {
        // a phone's own storage is mounted: 8 GB, 5 GB of it free; its data partition 2 GB, 1 GB free
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // In 4096-byte blocks, 2097152 blocks are 8 GiB and 1310720 are 5 GiB; on the data
        // partition, 524288 are 2 GiB and 262144 are 1 GiB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2097152, 1310720, 1310720);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 524288, 262144, 262144);
        Services.reset();
        View screen = start().getWindow().getDecorView();
        // Lets pending main-looper work finish so the printed text and the picture show the
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        printText(screen);
        // The bitmap takes the decor view's laid-out size, and drawing into it relies on the
        // native graphics mode set on the class.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative, so the file lands under target in the test run's working
        // directory.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }
}
