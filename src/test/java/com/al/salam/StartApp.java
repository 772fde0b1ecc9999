/*
 * Runs the app under Robolectric with native graphics and walks through up to ten screens. It
 * builds the launcher activity, draws its decor view into a PNG, and idles the main looper for
 * three seconds so delayed and posted work runs. It then builds the next activity the application
 * started and repeats. The walk ends early once no activity was started. A ModelTestServer is
 * created before launch and stopped after the last screen.
 */
package com.al.salam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.al.salam.model.ModelTestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README): Robolectric is the app's host here. With the stand-in server running, it launches the
 * app's launcher activity and follows each screen the app opens, saving a PNG of each. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ModelTestServer server = new ModelTestServer();
        File dir = new File("target/screens");
        dir.mkdirs();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Counting from 1 gives file names such as 1-Name.png and 2-Name.png. The cap of ten
        // bounds the walk when screens keep starting further activities.
        for (int screen = 1; activity != null && screen <= 10; screen++) {
            save(activity, new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // built once. Only the first pending intent is followed each round.
            activity = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        server.stop();
        System.out.println("Screens saved in " + dir.getAbsolutePath());
    }

    private static void save(Activity activity, File file) throws Exception {
        // Pending main-thread work runs first, so layout and posted updates finish before drawing.
        // The decor view needs a nonzero size, since createBitmap rejects a zero width or height.
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen " + file.getName());
    }
}
