package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.cynorix.iptvsmarterstvbox.Panel;
import com.flash.ip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class SmokeTest {
    static void shot(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    @Test
    public void skyOpens() throws Exception {
        Panel.logInAndLoad(RuntimeEnvironment.getApplication());
        final NSTVLCPlayerSkyActivity a = Robolectric.buildActivity(NSTVLCPlayerSkyActivity.class,
                new Intent().putExtra("OPENED_CAT_ID", 0)).setup().get();
        Panel.waitFor(() -> a.vlcPlayer.mediaPlayer != null && a.vlcPlayer.mediaPlayer.isPlaying());
        Panel.idleFor(1500);
        assertTrue(((ListView) a.findViewById(R.id.lv_ch)).getCount() > 0);
        shot(a, "sky");
        a.enterFullscreen();
        Panel.idleFor(100);
        shot(a, "sky_full");
    }

    @Test
    public void epgOpens() throws Exception {
        Panel.logInAndLoad(RuntimeEnvironment.getApplication());
        final NSTVLCPlayerEPGActivity a = Robolectric.buildActivity(NSTVLCPlayerEPGActivity.class,
                new Intent().putExtra("OPENED_CAT_ID", 0).putExtra("VIDEO_NUM", 3)).setup().get();
        Panel.waitFor(() -> a.playerController.mediaPlayer.isPlaying());
        Panel.idleFor(500);
        shot(a, "epg");
    }

    @Test
    public void vodOpens() throws Exception {
        Panel.logInAndLoad(RuntimeEnvironment.getApplication());
        final NSTVLCPlayerVODActivity a = Robolectric.buildActivity(NSTVLCPlayerVODActivity.class,
                new Intent().putExtra("VIDEO_NUM", 2)).setup().get();
        Panel.waitFor(() -> a.playerManager.mediaPlayer.isPlaying());
        Panel.idleFor(3000);
        shot(a, "vod");
    }
}
