/*
 * Runs as a JUnit test so that Robolectric can host the whole app. It resolves the launcher
 * activity from the package manager, builds it through its full startup lifecycle and idles the
 * main looper. It then walks the view tree for visible texts and draws it into a bitmap saved as a
 * PNG.
 */
package com.brarora;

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

import com.brarora.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): starts the server stand-in, points the app at it, then starts the app under
 * Robolectric as its manifest does (BraroraLifeApp, then the launcher activity), prints the entry screen's
 * texts and saves a screenshot to target/start-screen.png. Run with:
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started here because this class does not extend AppTest, and the property is set before
        // any activity is built.
        ApiServer server = ApiServer.start();
        System.setProperty("brarora.api.url", server.baseUrl());
        System.out.println("Server stand-in at " + server.baseUrl());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity comes from the manifest's launcher entry rather than a named class, so the
        // printout follows whatever the manifest marks.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() moves the activity through create, start, resume and making it visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the tasks posted during startup before any text is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + RuntimeEnvironment.getApplication().getClass().getSimpleName()
                + ", then " + launcher.getSimpleName() + "; the screen shows:");

        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // No real window sizes the views here, so they are measured and laid out at a fixed 1080
        // by 1920 before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality argument of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with its whole subtree, even children that are
        // themselves visible; INVISIBLE and GONE both count as hidden.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views with empty text are skipped, so only labels that show something get printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
