/*
 * Robolectric tests for the custom controls editor opened from the launcher. first builds
 * CustomControlsActivity from an intent and returns the first child of its first content view,
 * which the tests treat as the first control button. One test drags that button and checks that
 * the new position survives a reload. The other runs on a 640x360 dp landscape screen. It checks
 * that both activities are locked to landscape, that launcher button labels fit on one line, and
 * that the eight controls lie inside the editor.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class CustomControlsTest {
    static Button first(Intent i) {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // before they are read.
        CustomControlsActivity c = Robolectric.buildActivity(CustomControlsActivity.class, i).setup().get();
        ViewGroup content = c.findViewById(android.R.id.content);
        return (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void movedControlIsSavedAndReloaded() throws Exception {
        LauncherActivity a = TestApp.start();
        a.findViewById(R.id.custom_control_button).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(CustomControlsActivity.class.getName(), i.getComponent().getClassName());
        Button w = first(i);
        File json = new File(Tools.DIR_GAME_HOME, "controlmap/default.json");
        CustomControlsActivity.ControlMap map = Tools.GLOBAL_GSON.fromJson(Tools.read(new FileInputStream(json)), CustomControlsActivity.ControlMap.class);
        // The default map is expected to hold eight controls, with "W" as the first.
        assertEquals(8, map.controls.size());
        assertEquals("W", w.getText().toString());
        float x = w.getTranslationX(), y = w.getTranslationY();
        w.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Down at (100, 100), then a move to (150, 130): 50 px right and 30 px down.
        w.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, 150, 130, 0));
        ViewGroup root = (ViewGroup) w.getParent();
        // The last child of the root is clicked as the save action; the reload below shows whether
        // it saved.
        root.getChildAt(root.getChildCount() - 1).performClick();
        // A fresh activity reads the file again, so the offset of x + 50, y + 30 must come from
        // disk.
        w = first(i);
        assertEquals(x + 50, w.getTranslationX(), 0.01);
        assertEquals(y + 30, w.getTranslationY(), 0.01);
    }

    /** Every button word under {@code v} stands on one line inside its button. */
    static void assertWordsWhole(View v) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) assertWordsWhole(((ViewGroup) v).getChildAt(i));
        } else if (v instanceof Button) {
            Button b = (Button) v;
            Layout l = b.getLayout();
            // Each assertion's message is the button's label, so a failure names the button.
            assertEquals(b.getText().toString(), 1, l.getLineCount());
            // The first line must fit inside the button's width minus its left and right padding,
            // so the label isn't clipped.
            assertTrue(b.getText().toString(), l.getLineWidth(0) <= b.getWidth() - b.getTotalPaddingLeft() - b.getTotalPaddingRight());
        }
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void heldInLandscapeWhereEverythingFits() throws Exception {
        LauncherActivity a = TestApp.start();
        for (Class<?> c : new Class<?>[]{LauncherActivity.class, CustomControlsActivity.class}) {
            ActivityInfo info = a.getPackageManager().getActivityInfo(new ComponentName(a, c), 0);
            // Both activities must be declared landscape-only.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, info.screenOrientation);
        }
        assertWordsWhole(a.findViewById(R.id.container_fragment));
        a.findViewById(R.id.custom_control_button).performClick();
        ViewGroup root = (ViewGroup) first(shadowOf(a).getNextStartedActivity()).getParent();
        // The first eight children are the controls. Each must lie inside the root's bounds,
        // judged by its translation and size.
        for (int i = 0; i < 8; i++) {
            View c = root.getChildAt(i);
            assertTrue(c.getTranslationX() >= 0 && c.getTranslationX() + c.getWidth() <= root.getWidth());
            assertTrue(c.getTranslationY() >= 0 && c.getTranslationY() + c.getHeight() <= root.getHeight());
        }
    }
}
