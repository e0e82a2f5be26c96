/*
 * Renders the launcher's main screen off-device and writes it to a PNG. TestApp.start opens the
 * activity, and posted startup work gets time to run. The window's root view is then laid out and
 * drawn into a bitmap by hand, because no real window does this under the test runner. The test
 * only checks that a non-empty file was written.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app and saves its main screen as target/launcher.png (the README's start command). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherScreenshotTest {
    @Test
    public void showsMainScreen() throws Exception {
        LauncherActivity activity = TestApp.start();
        // Half a second of main-looper time lets messages posted during startup run before
        // anything is drawn, so the picture shows the settled screen.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        View root = activity.getWindow().getDecorView();
        // With no display to size the window, measure and layout must both run with the same
        // 1280×720 before draw, or the views keep zero size and the bitmap stays blank.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path is resolved against the test process's working directory.
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);
    }
}
