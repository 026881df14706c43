/*
 * These tests play series episodes in NSTVLCPlayerSeriesActivity, given a list of episodes and the
 * stream id of the one to open. openEpisode passes the episodes as an ArrayList extra.
 * openSecondEpisode opens 302 of three episodes and waits for its path, which carries that
 * episode's own container extension. The tests cover the title, moving between episodes with
 * wrap-around, the empty case, resuming, ten-second seeks that stop at the start, the stored
 * aspect ratio and the track popup.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.Gestures;
import com.cynorix.iptvsmarterstvbox.model.series.Episode;
import com.flash.ip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;

import static com.cynorix.iptvsmarterstvbox.Panel.idleFor;
import static com.cynorix.iptvsmarterstvbox.Screens.address;
import static com.cynorix.iptvsmarterstvbox.Screens.click;
import static com.cynorix.iptvsmarterstvbox.Screens.open;
import static com.cynorix.iptvsmarterstvbox.Screens.press;
import static com.cynorix.iptvsmarterstvbox.Screens.shown;
import static com.cynorix.iptvsmarterstvbox.Screens.switchesTo;
import static com.cynorix.iptvsmarterstvbox.Screens.text;
import static com.cynorix.iptvsmarterstvbox.Screens.waitPlaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SeriesActivityTest {
    /**
     * One hour in milliseconds (60 × 60 × 1000), given as the episode's length in the tests that
     * seek or resume.
     */
    private static final long HOUR = 3600000;

    /**
     * Arrays.asList is typed only as a List, which no putExtra overload accepts. Copying it into
     * an ArrayList selects the Serializable overload.
     */
    private static ActivityController<NSTVLCPlayerSeriesActivity> openEpisode(int streamId, Episode... episodes) throws Exception {
        return open(NSTVLCPlayerSeriesActivity.class, new Intent().putExtra("OPENED_STREAM_ID", streamId)
                .putExtra("EPISODES", new ArrayList<>(Arrays.asList(episodes))));
    }

    private static ActivityController<NSTVLCPlayerSeriesActivity> openSecondEpisode() throws Exception {
        // Episode ids are strings while the stream id is an int; 302 selects the middle one of the
        // three.
        final ActivityController<NSTVLCPlayerSeriesActivity> series = openEpisode(302,
                new Episode("301", "Pilot", "mkv"), new Episode("302", "The Second Step", "mkv"), new Episode("303", "Finale", "mp4"));
        waitPlaying(() -> series.get().vlcPlayer.mediaPlayer, "/series/demo/secret/302.mkv");
        return series;
    }

    @Test
    public void playsTheOpenedEpisodeAndTheNextAndPreviousOnes() throws Exception {
        final NSTVLCPlayerSeriesActivity series = openSecondEpisode().get();
        // The status line joins the episode id and its title.
        assertEquals("302 - The Second Step", text(series, R.id.app_video_status_text));
        // Next moves from 302 to 303. The extension in each expected path follows that episode's
        // container, mkv or mp4.
        click(series, R.id.exo_next);
        switchesTo(() -> series.vlcPlayer.mediaPlayer, "/series/demo/secret/303.mp4");
        // Channel up from the last episode wraps to the first, 301, and previous from the first
        // wraps back to 303.
        press(series, KeyEvent.KEYCODE_CHANNEL_UP);
        switchesTo(() -> series.vlcPlayer.mediaPlayer, "/series/demo/secret/301.mkv");
        click(series, R.id.exo_prev);
        switchesTo(() -> series.vlcPlayer.mediaPlayer, "/series/demo/secret/303.mp4");
    }

    @Test
    public void withNoEpisodeItSaysNoChannelFound() throws Exception {
        // An empty episode list with stream id 0: a space press must show the no-channel status.
        ActivityController<NSTVLCPlayerSeriesActivity> series = openEpisode(0);
        press(series.get(), KeyEvent.KEYCODE_SPACE);
        assertEquals("No channel found", text(series.get(), R.id.app_video_status_text));
        // The screen must still pause and stop with no episode ever loaded.
        series.pause().stop();
    }

    @Test
    public void resumesWhereItWasLeft() throws Exception {
        // Describes 302 with an hour's length and no tracks before the activity opens it.
        Media.describe(address("series/demo/secret/302.mkv"), HOUR, null, null, null);
        final ActivityController<NSTVLCPlayerSeriesActivity> series = openSecondEpisode();
        // 4 s of play before the stop, so the restarted screen must resume at 4000 ms or later.
        idleFor(4000);
        series.pause().stop();
        series.restart().resume();
        waitPlaying(() -> series.get().vlcPlayer.mediaPlayer, "/series/demo/secret/302.mkv");
        idleFor(1000);
        assertTrue(series.get().vlcPlayer.mediaPlayer.getTime() >= 4000);
    }

    @Test
    public void playPauseAndSeekTenSeconds() throws Exception {
        Media.describe(address("series/demo/secret/302.mkv"), HOUR, null, null, null);
        NSTVLCPlayerSeriesActivity series = openSecondEpisode().get();
        click(series, R.id.exo_pause);
        assertFalse(series.vlcPlayer.mediaPlayer.isPlaying());
        click(series, R.id.exo_play);
        assertTrue(series.vlcPlayer.mediaPlayer.isPlaying());
        // Seeks to 30 s; the fast-forward key then adds 10 s, giving 40000 ms or more a second
        // later.
        series.vlcPlayer.mediaPlayer.setTime(30000);
        press(series, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        idleFor(1000);
        assertTrue(series.vlcPlayer.mediaPlayer.getTime() >= 40000);
        idleFor(3000);
        // By now the time is about 44000 ms. Six 10 s rewinds would take it 16000 ms below zero,
        // so a time under 1000 ms means the seek stops at the start.
        click(series, R.id.exo_rew);
        click(series, R.id.exo_rew);
        click(series, R.id.exo_rew);
        click(series, R.id.exo_rew);
        click(series, R.id.exo_rew);
        click(series, R.id.exo_rew);
        idleFor(1000);
        assertTrue(series.vlcPlayer.mediaPlayer.getTime() < 1000);
    }

    @Test
    public void aspectRatioTrackPopupAndControls() throws Exception {
        Media.describe(address("series/demo/secret/302.mkv"), 0, null,
                new MediaPlayer.TrackDescription[]{new MediaPlayer.TrackDescription(7, "English")}, null);
        NSTVLCPlayerSeriesActivity series = openSecondEpisode().get();
        // One click gives 4:3 and stores the mode in loginPrefs under aspect_ratio, where it reads
        // back as 4.
        click(series, R.id.btn_aspect_ratio);
        assertEquals("4:3", text(series, R.id.app_aspect_ratio_text));
        assertEquals(4, series.getSharedPreferences("loginPrefs", 0).getInt("aspect_ratio", 0));
        click(series, R.id.exo_subtitle);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The single described audio track, id 7, gives a single radio button.
        assertEquals(1, ((RadioGroup) popup.findViewById(R.id.audio_radio_group)).getChildCount());
        // One minus step on the audio delay shows -50 ms.
        popup.findViewById(R.id.audio_delay_minus).performClick();
        assertEquals("-50 ms", ((TextView) popup.findViewById(R.id.audio_delay_ms)).getText().toString());
        // Back hides the controls, and a tap on the video box shows them again.
        press(series, KeyEvent.KEYCODE_BACK);
        assertFalse(shown(series, R.id.controls));
        Gestures.tap(series.findViewById(R.id.app_video_box));
        assertTrue(shown(series, R.id.controls));
    }
}
