/*
 * Boots the app the way the launcher would and records what ends up on screen. It starts the
 * loopback backend, prepares the device with AppDriver, then resolves the launcher activity
 * through the package manager. Each activity that a screen starts is built in turn until no
 * further start is pending. The last screen's view tree is printed depth first and rendered into a
 * 480 by 800 bitmap saved as PNG. It runs as a JUnit method only so that Robolectric supplies the
 * Android environment.
 */
package com.zendara.beacon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import server.BackendServer;

/**
 * Not a test: starts the replacement backend on loopback and the app under Robolectric as Android
 * does (BaseApplication, then the manifest's launcher activity and each screen it opens), then prints
 * the texts of the screen shown and writes a PNG of it to target/screen.png. Run with the start
 * command in the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = Backend.start();
        System.out.println("backend listening on " + server.getUrl());
        AppDriver.startDevice();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(AppDriver.app().getPackageName());
        // A MAIN/LAUNCHER intent restricted to the app's package resolves to the activity the
        // manifest marks as launcher.
        ResolveInfo launcher = AppDriver.app().getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(AppDriver.app(), launcher.activityInfo.name);
        Activity screen = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        Intent next;
        // Follows the chain of started activities. The loop stops at the first screen that starts
        // nothing, and that screen is the one captured.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // Runs work the screens posted during setup, so texts set afterwards show up in the dump
        // and the picture.
        ShadowLooper.idleMainLooper();

        System.out.println("screen: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // EXACTLY specs at the bitmap's size make the layout fill the whole bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist for the stream to open.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
        Backend.stop();
    }

    /**
     * Views that are not VISIBLE, INVISIBLE or GONE, are skipped together with their whole
     * subtree. Empty TextViews print nothing, but their children are still visited.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
