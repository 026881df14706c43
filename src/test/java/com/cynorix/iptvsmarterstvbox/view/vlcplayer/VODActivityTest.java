package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.cynorix.iptvsmarterstvbox.Gestures;
import com.cynorix.iptvsmarterstvbox.Panel;
import com.cynorix.iptvsmarterstvbox.model.database.LiveStreamDbHelper;
import com.flash.ip.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import static com.cynorix.iptvsmarterstvbox.Panel.idleFor;
import static com.cynorix.iptvsmarterstvbox.Screens.address;
import static com.cynorix.iptvsmarterstvbox.Screens.click;
import static com.cynorix.iptvsmarterstvbox.Screens.open;
import static com.cynorix.iptvsmarterstvbox.Screens.press;
import static com.cynorix.iptvsmarterstvbox.Screens.shown;
import static com.cynorix.iptvsmarterstvbox.Screens.start;
import static com.cynorix.iptvsmarterstvbox.Screens.switchesTo;
import static com.cynorix.iptvsmarterstvbox.Screens.text;
import static com.cynorix.iptvsmarterstvbox.Screens.waitForFiveRetries;
import static com.cynorix.iptvsmarterstvbox.Screens.waitPlaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VODActivityTest {
    /**
     * One hour in milliseconds, the unit Media.describe takes for length: 2 * HOUR is 7,200,000
     * ms.
     */
    private static final long HOUR = 3600000;

    /**
     * The supplier re-reads playerManager.mediaPlayer on every call because the activity puts a
     * new player in place for each movie, as the first test shows by checking that the old one is
     * released.
     */
    private static ActivityController<NSTVLCPlayerVODActivity> openMovie(int number, String stream) throws Exception {
        final ActivityController<NSTVLCPlayerVODActivity> vod = open(NSTVLCPlayerVODActivity.class,
                new Intent().putExtra("VIDEO_NUM", number));
        waitPlaying(() -> vod.get().playerManager.mediaPlayer, stream);
        return vod;
    }

    @Test
    public void playsTheMovieOfItsNumberAndNextAndPreviousMovies() throws Exception {
        // Movie number 2 plays stream 202; next moves to 203, and two DPAD_DOWN presses step back
        // twice, past 202, to 201.
        final NSTVLCPlayerVODActivity vod = openMovie(2, "/movie/demo/secret/202.mp4").get();
        MediaPlayer first = vod.playerManager.mediaPlayer;
        click(vod, R.id.exo_next);
        switchesTo(() -> vod.playerManager.mediaPlayer, "/movie/demo/secret/203.mkv");
        // Switching movies must release the old player, not just drop the reference to it.
        assertTrue(first.isReleased());
        press(vod, KeyEvent.KEYCODE_DPAD_DOWN);
        press(vod, KeyEvent.KEYCODE_DPAD_DOWN);
        switchesTo(() -> vod.playerManager.mediaPlayer, "/movie/demo/secret/201.mkv");
    }

    @Test
    public void withNoMovieItSaysNoChannelFound() throws Exception {
        Panel.logInAndLoad(RuntimeEnvironment.getApplication());
        // Deleting every movie row leaves the activity nothing to play, so a key press must give
        // the empty-list status text.
        new LiveStreamDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("streams", "type = 'movie'", null);
        ActivityController<NSTVLCPlayerVODActivity> vod = start(NSTVLCPlayerVODActivity.class, new Intent());
        press(vod.get(), KeyEvent.KEYCODE_SPACE);
        assertEquals("No channel found", text(vod.get(), R.id.app_video_status_text));
        vod.pause().stop();
    }

    @Test
    public void resumesWhereItWasLeft() throws Exception {
        // A known length makes the stub send PositionChanged and lets the seek bar get a maximum;
        // with length 0 the stub's position stays 0 and the movie never ends.
        Media.describe(address("movie/demo/secret/201.mkv"), 2 * HOUR, null, null, null);
        final ActivityController<NSTVLCPlayerVODActivity> vod = openMovie(1, "/movie/demo/secret/201.mkv");
        // The stub's 500 ms ticks carry the time to about 5000 ms, which the activity has to bring
        // back after restart.
        idleFor(5000);
        vod.pause().stop();
        assertFalse(vod.get().playerManager.mediaPlayer.isPlaying());
        // the stopped player leaves nothing running
        idleFor(10000);
        // A zero next-task time means that after stop no tick or other callback is still queued on
        // the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        vod.restart().resume();
        waitPlaying(() -> vod.get().playerManager.mediaPlayer, "/movie/demo/secret/201.mkv");
        idleFor(1000);
        // At least 5000 shows that playback went on from the kept time, not from 0; the extra idle
        // second adds about two ticks.
        assertTrue(vod.get().playerManager.mediaPlayer.getTime() >= 5000);
        SeekBar bar = (SeekBar) vod.get().findViewById(R.id.vlcSeekbar);
        // 7200 is the two-hour length in seconds; the text expects elapsed time near 00:05 over
        // 120:00, that length in minutes.
        assertEquals(7200, bar.getMax());
        assertTrue(text(vod.get(), R.id.txtDisplay).matches("00:0\\d / 120:00"));
    }

    @Test
    public void playAndPauseByButtonsAndKeys() throws Exception {
        NSTVLCPlayerVODActivity vod = openMovie(1, "/movie/demo/secret/201.mkv").get();
        click(vod, R.id.exo_pause);
        assertFalse(vod.playerManager.mediaPlayer.isPlaying());
        assertTrue(shown(vod, R.id.exo_play));
        press(vod, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(vod.playerManager.mediaPlayer.isPlaying());
        press(vod, KeyEvent.KEYCODE_SPACE);
        // Space toggles: right after MEDIA_PLAY resumed playback, it pauses again.
        assertFalse(vod.playerManager.mediaPlayer.isPlaying());
    }

    @Test
    public void seeksTenSecondsBackAndForward() throws Exception {
        Media.describe(address("movie/demo/secret/201.mkv"), 2 * HOUR, null, null, null);
        NSTVLCPlayerVODActivity vod = openMovie(1, "/movie/demo/secret/201.mkv").get();
        // From 60 s, two forward clicks add up to +20s, giving 80 s; the idle second then adds up
        // to two 500 ms ticks, hence 80 to 82 s.
        vod.playerManager.mediaPlayer.setTime(60000);
        click(vod, R.id.exo_ffwd);
        click(vod, R.id.exo_ffwd);
        assertEquals("+20s", text(vod, R.id.tv_seek_overlay));
        idleFor(1000);
        long time = vod.playerManager.mediaPlayer.getTime();
        assertTrue(time >= 80000 && time < 82000);
        // pressed again while the overlay still shows the last seek: only the new 10 s count
        click(vod, R.id.exo_rew);
        assertEquals("-10s", text(vod, R.id.tv_seek_overlay));
        idleFor(1000);
        time = vod.playerManager.mediaPlayer.getTime();
        // From about 81 s, minus 10 s gives about 71 s, plus up to a second of ticks, hence 71 to
        // 74 s.
        assertTrue(time >= 71000 && time < 74000);
        // Rewind keys add up like the buttons do: two presses show -20s.
        press(vod, KeyEvent.KEYCODE_MEDIA_REWIND);
        press(vod, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals("-20s", text(vod, R.id.tv_seek_overlay));
    }

    @Test
    public void aspectRatioCyclesAndTrackPopupPicksTracks() throws Exception {
        // A 1280x720 track with a 1:1 sample aspect and subtitles Disable (-1) and Deutsch (4) are
        // described; no audio tracks are given, so the popup must show its no-audio-track notice.
        Media.describe(address("movie/demo/secret/201.mkv"), 0, new Media.VideoTrack(1280, 720, 1, 1, 0),
                null, new MediaPlayer.TrackDescription[]{new MediaPlayer.TrackDescription(-1, "Disable"),
                        new MediaPlayer.TrackDescription(4, "Deutsch")});
        NSTVLCPlayerVODActivity vod = openMovie(1, "/movie/demo/secret/201.mkv").get();
        // Each click moves to the next mode in this order, starting from the mode the activity
        // opens with.
        for (String mode : new String[]{"4:3", "Centre", "Best fit", "Fill"}) {
            click(vod, R.id.btn_aspect_ratio);
            assertEquals(mode, text(vod, R.id.app_aspect_ratio_text));
        }
        // Once the tracks are known, the activity is expected to have chosen subtitle track 4 by
        // itself.
        assertEquals(4, vod.playerManager.mediaPlayer.getSpuTrack());
        click(vod, R.id.exo_subtitle);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.tv_no_audio_track).getVisibility());
        ((RadioGroup) popup.findViewById(R.id.subtitle_radio_group)).check(111111);
        assertEquals(-1, vod.playerManager.mediaPlayer.getSpuTrack());
    }

    @Test
    public void tapsAndBackShowAndHideControlsAndListButtonTogglesTheAppBar() throws Exception {
        NSTVLCPlayerVODActivity vod = openMovie(1, "/movie/demo/secret/201.mkv").get();
        // Back must hide the controls that show while the movie starts.
        press(vod, KeyEvent.KEYCODE_BACK);
        assertFalse(shown(vod, R.id.controls));
        Gestures.tap(vod.findViewById(R.id.app_video_box));
        assertTrue(shown(vod, R.id.ll_seekbar_time));
        click(vod, R.id.btn_list);
        assertTrue(shown(vod, R.id.appbar_toolbar));
        // After seven seconds with no input the controls must be hidden again.
        idleFor(7000);
        assertFalse(shown(vod, R.id.controls));
    }

    @Test
    public void aMovieThatFailsIsRetriedFiveTimesThenAStatusSaysSo() throws Exception {
        Panel.logInAndLoad(RuntimeEnvironment.getApplication());
        // the panel holds this movie as mkv only
        ContentValues avi = new ContentValues();
        // With avi in place of mkv, the requested address gets no 2xx answer, so the stub's player
        // reports EncounteredError and the activity retries.
        avi.put("container_extension", "avi");
        new LiveStreamDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .update("streams", avi, "stream_id = ?", new String[]{"201"});
        final NSTVLCPlayerVODActivity vod = start(NSTVLCPlayerVODActivity.class, new Intent().putExtra("VIDEO_NUM", 1)).get();
        MediaPlayer failed = vod.playerManager.mediaPlayer;
        // a volume swipe while the first retry waits hides the controls, not the retry
        Panel.waitFor(() -> vod.playerManager.retrying);
        Gestures.swipeUp(vod.findViewById(R.id.app_video_box), 0.75f, 0.2f);
        waitForFiveRetries();
        // After the five retries the failed player must be released and libVlc cleared before the
        // final status text is checked.
        assertTrue(failed.isReleased());
        Panel.waitFor(() -> vod.playerManager.libVlc == null);
        assertEquals("This stream cannot be played now. Please try again later.", text(vod, R.id.app_video_status_text));
    }
}
