/*
 * Serves two roles. Its run() test starts the server replacement, launches the launcher activity,
 * then follows each started activity for up to eight steps, saving a 480×800 PNG of each to
 * target/screens. Its static launch, awaitNextActivity and screenshot helpers are used by the
 * other tests to move from one activity to the next.
 */
package com.pelvetra.amocrm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.pelvetra.amocrm.ui.activities.SplashActivity;
import com.pelvetra.stubserver.CrmServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start here: starts the server replacement (stubs/server/), launches the launcher
 * activity under Robolectric, follows each activity that it starts, and saves a screenshot of
 * each to target/screens/.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        // The server must be up before the splash activity sends its first request.
        CrmServer.start();
        File dir = new File("target/screens");
        // mkdirs returns false when the folder already exists, which is fine here; the result is
        // ignored.
        dir.mkdirs();
        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // Stops when no activity starts within ten seconds or after the eighth screen, whichever
        // comes first.
        for (int n = 1; next != null && n <= 8; n++) {
            Activity activity = launch(next);
            // The two-digit counter keeps the files in visiting order, e.g. the first screen
            // becomes "01-SplashActivity.png".
            screenshot(activity, new File(dir, String.format("%02d-%s.png", n, activity.getClass().getSimpleName())));
            System.out.println("started " + activity.getClass().getSimpleName());
            next = awaitNextActivity(10000);
        }
    }

    /** Builds, starts and shows the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume until it is visible; the
        // idle then runs whatever those steps posted.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper until an activity is started, for at most the given time. */
    public static Intent awaitNextActivity(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls every 50 ms and returns the first started intent, removing it from the queue; it
        // returns null once the time is up.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force a 480×800 layout whatever the device configuration is, matching the
        // bitmap size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
