/*
 * These tests play a catch-up programme in NSTVLCPlayerArchiveActivity. openProgramme first
 * describes the media at the programme's address: a 30-minute length, a video track turned a
 * quarter, and one English audio track. It then opens the activity with the extras that select
 * that programme and waits until the player plays the programme's path. Each test drives the
 * activity with key presses, clicks and gestures, then reads the results from libVLC's MediaPlayer
 * and from the views. The tests cover the title, the length, resuming after a stop, ten-second
 * seeks, aspect ratio, the track popup, the controls and the retry path.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.cynorix.iptvsmarterstvbox.Gestures;
import com.cynorix.iptvsmarterstvbox.Panel;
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
import static com.cynorix.iptvsmarterstvbox.Screens.text;
import static com.cynorix.iptvsmarterstvbox.Screens.waitForFiveRetries;
import static com.cynorix.iptvsmarterstvbox.Screens.waitPlaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArchiveActivityTest {
    /**
     * The activity must build this path from openProgramme's extras. The stream id 101, the
     * start-time extra and the "30" stop extra each appear in it.
     */
    private static final String PROGRAMME = "timeshift/demo/secret/30/2026-12-15:20-00/101.ts";

    /**
     * Returns the controller rather than the activity, so a test can pause, stop and restart the
     * same screen. The lambda handed to waitPlaying reads vlcPlayer.mediaPlayer each time it is
     * called, so a player created after opening is still seen.
     */
    private static ActivityController<NSTVLCPlayerArchiveActivity> openProgramme() throws Exception {
        // 30 * 60000 ms is the 30 minutes that later show as the seek bar's maximum of 1800 and as
        // the "30:00" in the time display.
        Media.describe(address(PROGRAMME), 30 * 60000, new Media.VideoTrack(1080, 1920, 1, 1, Media.VideoTrack.Orientation.RightTop),
                new MediaPlayer.TrackDescription[]{new MediaPlayer.TrackDescription(1, "English")}, null);
        final ActivityController<NSTVLCPlayerArchiveActivity> archive = open(NSTVLCPlayerArchiveActivity.class, new Intent()
                .putExtra("OPENED_STREAM_ID", 101).putExtra("VIDEO_NUM", 1).putExtra("VIDEO_TITLE", "Morning Headlines")
                .putExtra("STREAM_START_TIME", "2026-12-15:20-00").putExtra("STREAM_STOP_TIME", "30"));
        waitPlaying(() -> archive.get().vlcPlayer.mediaPlayer, "/" + PROGRAMME);
        return archive;
    }

    @Test
    public void playsTheProgrammeAndResumesWhereItWasLeft() throws Exception {
        final ActivityController<NSTVLCPlayerArchiveActivity> archive = openProgramme();
        assertEquals("1 - Morning Headlines", text(archive.get(), R.id.app_video_status_text));
        idleFor(1000);
        // The seek bar counts whole seconds: 1,800,000 ms / 1000 = 1800.
        assertEquals(1800, ((SeekBar) archive.get().findViewById(R.id.vlcSeekbar)).getMax());
        idleFor(3000);
        archive.pause().stop();
        // the stopped player leaves nothing running
        idleFor(10000);
        // Robolectric's paused main looper reports Duration.ZERO as the next task time when no
        // task is queued, so nothing scheduled may be left after ten idle seconds.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        archive.restart().resume();
        waitPlaying(() -> archive.get().vlcPlayer.mediaPlayer, "/" + PROGRAMME);
        idleFor(1000);
        // About 4 s had played before the stop (the 1000 ms and 3000 ms idles). The restarted
        // player must therefore begin at 4000 ms or later, not at zero.
        assertTrue(archive.get().vlcPlayer.mediaPlayer.getTime() >= 4000);
        assertTrue(text(archive.get(), R.id.txtDisplay).endsWith(" / 30:00"));
    }

    @Test
    public void playPauseAndSeekTenSecondsOnTheProgrammesLength() throws Exception {
        NSTVLCPlayerArchiveActivity archive = openProgramme().get();
        press(archive, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(archive.vlcPlayer.mediaPlayer.isPlaying());
        press(archive, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(archive.vlcPlayer.mediaPlayer.isPlaying());
        // Seeks the player straight to the 10-minute mark (600000 ms), so the ten-second jumps
        // start from a known point.
        archive.vlcPlayer.mediaPlayer.setTime(600000);
        idleFor(1000);
        click(archive, R.id.exo_ffwd);
        idleFor(1000);
        long time = archive.vlcPlayer.mediaPlayer.getTime();
        // 600000 ms, plus 10000 ms from the forward jump, plus roughly the second that each idle
        // lets play, gives the 611000 to 612999 ms window.
        assertTrue(time >= 611000 && time < 613000);
        // pressed again while the overlay still shows the last seek: only the new 10 s count
        click(archive, R.id.exo_rew);
        idleFor(1000);
        time = archive.vlcPlayer.mediaPlayer.getTime();
        // From about 612000 ms, a single 10 s step back lands near 602000 ms, inside the 600000 to
        // 604999 ms window.
        assertTrue(time >= 600000 && time < 605000);
        // at the programme's end playback stops and is not retried
        archive.vlcPlayer.mediaPlayer.setTime(30 * 60000 - 1000);
        idleFor(5000);
        assertFalse(archive.vlcPlayer.mediaPlayer.isPlaying());
    }

    @Test
    public void aspectRatioTrackPopupAndControls() throws Exception {
        NSTVLCPlayerArchiveActivity archive = openProgramme().get();
        // Five presses of the aspect button step the cycle round to the Fit Screen mode.
        for (int i = 0; i < 5; i++) {
            click(archive, R.id.btn_aspect_ratio);
        }
        assertEquals("Fit Screen", text(archive, R.id.app_aspect_ratio_text));
        // the video is turned a quarter, so the screen's sides are swapped
        View screen = archive.getWindow().getDecorView();
        // The expected ratio is built from the decor view's own size, so the check holds for
        // whatever window size Robolectric gives.
        assertEquals(screen.getHeight() + ":" + screen.getWidth(), archive.vlcPlayer.mediaPlayer.getAspectRatio());
        click(archive, R.id.exo_subtitle);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((RadioGroup) popup.findViewById(R.id.audio_radio_group)).check(1111111);
        // 1111111 matches no described track id (the one track is 1), and after it is checked the
        // player's audio track must read -1.
        assertEquals(-1, archive.vlcPlayer.mediaPlayer.getAudioTrack());
        // Back hides the controls instead of leaving the player, and the D-pad centre key brings
        // them back.
        press(archive, KeyEvent.KEYCODE_BACK);
        assertFalse(shown(archive, R.id.controls));
        press(archive, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shown(archive, R.id.controls));
        // With the controls showing, a tap on the video box must hide the top box.
        Gestures.tap(archive.findViewById(R.id.app_video_box));
        assertFalse(shown(archive, R.id.app_video_top_box));
        // a pause and a resume keep the chosen track
        idleFor(1000);
        press(archive, KeyEvent.KEYCODE_MEDIA_PAUSE);
        press(archive, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(-1, archive.vlcPlayer.mediaPlayer.getAudioTrack());
    }

    @Test
    public void aProgrammeThatFailsIsRetriedFiveTimesThenAStatusSaysSo() throws Exception {
        // Stream id 999 has no media described for it and no VIDEO_NUM extra, so every attempt to
        // play it fails.
        Panel.logInAndLoad(RuntimeEnvironment.getApplication());
        final NSTVLCPlayerArchiveActivity archive = start(NSTVLCPlayerArchiveActivity.class, new Intent()
                .putExtra("OPENED_STREAM_ID", 999).putExtra("VIDEO_TITLE", "Gone").putExtra("STREAM_START_TIME", "2026-12-15:20-00")
                .putExtra("STREAM_STOP_TIME", "30")).get();
        // Keeps the first player so that its release can be checked after the retries are over.
        MediaPlayer failed = archive.vlcPlayer.mediaPlayer;
        // a volume swipe while the first retry waits hides the controls, not the retry
        Panel.waitFor(() -> archive.vlcPlayer.restoring);
        // The swipe starts three-quarters of the way across the video box, the side that the Sky
        // test ties to the volume box.
        Gestures.swipeUp(archive.findViewById(R.id.app_video_box), 0.75f, 0.2f);
        waitForFiveRetries();
        assertTrue(failed.isReleased());
        // Once the retries are spent, the activity drops its LibVLC instance before the status
        // text below is read.
        Panel.waitFor(() -> archive.vlcPlayer.libVlc == null);
        assertEquals("This stream cannot be played now. Please try again later.", text(archive, R.id.app_video_status_text));
    }
}
