/*
 * Robolectric test that builds MainActivity, lets posted work run and renders the decor view into
 * PNG files, once on the menu and once after the first mode button is pressed.
 */
package com.dorroren.waterplant;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here, and writes screenshots of the menu and of a
 * started mode-1 game to target/. Run it with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // setup() takes the activity through create, start and resume. Idling the main looper then
        // runs posted work such as the view-size update.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(activity, "target/screenshot-menu.png");

        activity.findViewById(R.id.btn_mode1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(activity, "target/screenshot-mode1.png");
    }

    private static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, which the qualifiers on the class
        // set.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // target/ must already exist, or FileOutputStream throws. PNG is lossless, so the quality
        // argument of 100 is ignored.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
