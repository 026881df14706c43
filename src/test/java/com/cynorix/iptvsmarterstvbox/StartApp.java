/*
 * Builds the dashboard as the launcher would, draws its decor view into a bitmap, and writes that
 * bitmap as a PNG. NATIVE graphics mode makes draw produce real pixels. The qualifiers fix the
 * screen at 960dp by 540dp, landscape, mdpi.
 */
package com.cynorix.iptvsmarterstvbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (not a test: the build leaves it out of `mvn test`): opens the dashboard as the launcher
 * does and saves what it shows to target/start.png. Run it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity dashboard = Robolectric.buildActivity(NewDashboardActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        View screen = dashboard.getWindow().getDecorView();
        // At mdpi one dp is one pixel, so the bitmap is 960 by 540 pixels once the window has laid
        // out.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
