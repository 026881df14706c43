/*
 * These tests drive NSTVLCPlayerEPGActivity, a live player opened on a category id and a channel
 * number. They cover channel changes by buttons, keys and typed digits, play and pause, the
 * now/next bar, the track popup, aspect ratio and the controls. They also cover a stream that ends
 * and a stream that fails. openEpg opens the screen and, when a path is given, waits until
 * playerController's player plays it; switchesTo waits for a change to another path. Each expected
 * stream path ends in the channel's stream id, so the path shows which channel the activity chose.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.Gestures;
import com.cynorix.iptvsmarterstvbox.Screens;
import com.cynorix.iptvsmarterstvbox.Panel;
import com.cynorix.iptvsmarterstvbox.model.CategoryItem;
import com.cynorix.iptvsmarterstvbox.model.database.CatchupDbHelper;
import com.flash.ip.R;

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
public class EPGActivityTest {

    /**
     * Category id 0 holds all channels and -1 holds the favourites. A null stream skips the wait,
     * for screens that are expected to have nothing to play.
     */
    private static NSTVLCPlayerEPGActivity openEpg(int categoryId, int number, String stream) throws Exception {
        final NSTVLCPlayerEPGActivity epg = open(NSTVLCPlayerEPGActivity.class,
                new Intent().putExtra("OPENED_CAT_ID", categoryId).putExtra("VIDEO_NUM", number)).get();
        if (stream != null) {
            waitPlaying(() -> epg.playerController.mediaPlayer, stream);
        }
        return epg;
    }

    /**
     * Wraps Screens.switchesTo in a lambda, so the current player field is read at each check
     * rather than once when this method is called.
     */
    private static void switchesTo(final NSTVLCPlayerEPGActivity epg, String stream) throws Exception {
        Screens.switchesTo(() -> epg.playerController.mediaPlayer, stream);
    }

    @Test
    public void opensOnTheChannelOfItsNumberInItsCategory() throws Exception {
        // The number picks a channel within the category. For example, number 3 among all channels
        // plays 103, number 2 in category 1 plays 102, and number 5 among the favourites plays the
        // stored favourite 105.
        openEpg(0, 3, "/live/demo/secret/103.ts");
        openEpg(1, 2, "/live/demo/secret/102.ts");
        CategoryItem favourite = new CategoryItem();
        favourite.setCategoryID("3");
        favourite.setStreamID(105);
        // The favourite is stored with category "3" and the type "live"; until then, category -1
        // has nothing to play.
        new CatchupDbHelper(RuntimeEnvironment.getApplication()).addToFavourite(favourite, "live");
        openEpg(-1, 5, "/live/demo/secret/105.ts");
    }

    @Test
    public void withNothingToPlayItSaysNoChannelFound() throws Exception {
        // In a fresh test there are no favourites, so category -1 has no channel and no stream is
        // waited for.
        NSTVLCPlayerEPGActivity epg = openEpg(-1, 0, null);
        // With nothing loaded, play/pause must not start a stream; it must leave the status line
        // showing.
        press(epg, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("No channel found", text(epg, R.id.app_video_status_text));
        assertTrue(shown(epg, R.id.app_video_status));

        // the only favourite is taken away while the screen is left
        CategoryItem favourite = new CategoryItem();
        favourite.setCategoryID("3");
        favourite.setStreamID(105);
        CatchupDbHelper favourites = new CatchupDbHelper(RuntimeEnvironment.getApplication());
        favourites.addToFavourite(favourite, "live");
        // open's controller is kept here, so the same screen can be stopped and restarted around
        // the removal of the favourite.
        ActivityController<NSTVLCPlayerEPGActivity> left = open(NSTVLCPlayerEPGActivity.class,
                new Intent().putExtra("OPENED_CAT_ID", -1).putExtra("VIDEO_NUM", 5));
        waitPlaying(() -> left.get().playerController.mediaPlayer, "/live/demo/secret/105.ts");
        left.pause().stop();
        // deleteFavourite takes the stream id, the category id and the type, matching the values
        // the favourite was added with.
        favourites.deleteFavourite(105, "3", "live");
        left.restart().resume();
        assertEquals("No channel found", text(left.get(), R.id.app_video_status_text));
        // Two presses of previous on an empty list must leave the same status text in place.
        click(left.get(), R.id.exo_prev);
        click(left.get(), R.id.exo_prev);
        assertEquals("No channel found", text(left.get(), R.id.app_video_status_text));
    }

    @Test
    public void channelsChangeByButtonsKeysAndTypedNumber() throws Exception {
        NSTVLCPlayerEPGActivity epg = openEpg(0, 1, "/live/demo/secret/101.ts");
        click(epg, R.id.exo_next);
        switchesTo(epg, "/live/demo/secret/102.ts");
        // Next goes forward one channel and D-pad down goes back one. The channel keys wrap round:
        // channel down from 101 lands on the last channel, 106, and channel up from 106 returns to
        // 101.
        press(epg, KeyEvent.KEYCODE_DPAD_DOWN);
        switchesTo(epg, "/live/demo/secret/101.ts");
        press(epg, KeyEvent.KEYCODE_CHANNEL_DOWN);
        switchesTo(epg, "/live/demo/secret/106.ts");
        press(epg, KeyEvent.KEYCODE_CHANNEL_UP);
        switchesTo(epg, "/live/demo/secret/101.ts");
        // A typed digit shows in the jumping text first and is acted on after a pause; 3 s of
        // idling is enough for the screen to switch to channel 104.
        press(epg, KeyEvent.KEYCODE_4);
        assertEquals("4", text(epg, R.id.app_channel_jumping_text));
        idleFor(3000);
        waitPlaying(() -> epg.playerController.mediaPlayer, "/live/demo/secret/104.ts");
    }

    @Test
    public void playAndPauseByButtonsAndMediaKeys() throws Exception {
        NSTVLCPlayerEPGActivity epg = openEpg(0, 1, "/live/demo/secret/101.ts");
        click(epg, R.id.exo_pause);
        assertFalse(epg.playerController.mediaPlayer.isPlaying());
        click(epg, R.id.exo_play);
        assertTrue(epg.playerController.mediaPlayer.isPlaying());
        press(epg, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(epg.playerController.mediaPlayer.isPlaying());
        // After a media-key pause, the play button takes the pause button's place in the controls.
        assertTrue(shown(epg, R.id.exo_play));
        press(epg, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(epg.playerController.mediaPlayer.isPlaying());
    }

    @Test
    public void nowNextBarShowsTheChannelsProgramme() throws Exception {
        NSTVLCPlayerEPGActivity epg = openEpg(0, 4, "/live/demo/secret/104.ts");
        // Channel 104's guide has the same programme now and next, and the bar is read after a
        // short idle.
        idleFor(300);
        assertEquals("Now: Live Football", text(epg, R.id.tv_current_program));
        assertEquals("Next: Live Football", text(epg, R.id.tv_next_program));
        // The times are checked by their HH:mm - HH:mm shape only, because the guide is laid out
        // against the current time.
        assertTrue(text(epg, R.id.tv_next_program_time).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));
    }

    @Test
    public void trackPopupPicksTracksAndChangesDelays() throws Exception {
        // Length 0 and no video track are given, with two audio tracks and no subtitle list, so
        // the popup shows its no-subtitle text.
        Media.describe(address("live/demo/secret/101.ts"), 0, null,
                new MediaPlayer.TrackDescription[]{new MediaPlayer.TrackDescription(1, "English"),
                        new MediaPlayer.TrackDescription(2, "French")}, null);
        NSTVLCPlayerEPGActivity epg = openEpg(0, 1, "/live/demo/secret/101.ts");
        click(epg, R.id.exo_subtitle);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(((TextView) popup.findViewById(R.id.tv_no_subtitle_track)).getVisibility() == View.VISIBLE);
        popup.findViewById(R.id.subtitle_delay_plus).performClick();
        // One plus step adds 50 ms. libVLC keeps delays in microseconds, so the player reports
        // 50000.
        assertEquals("50 ms", ((TextView) popup.findViewById(R.id.subtitle_delay_ms)).getText().toString());
        assertEquals(50000, epg.playerController.mediaPlayer.getSpuDelay());
        ((RadioGroup) popup.findViewById(R.id.audio_radio_group)).check(2);
        // The radio button ids are the track ids, so checking 2 selects the French track.
        assertEquals(2, epg.playerController.mediaPlayer.getAudioTrack());
        // The chosen track is also saved, as a string, in its own preferences file.
        assertEquals("2", epg.getSharedPreferences("currentAudioTrack", 0).getString("currentAudioTrack", ""));
    }

    @Test
    public void aspectRatioCyclesAndIsRemembered() throws Exception {
        NSTVLCPlayerEPGActivity epg = openEpg(0, 1, "/live/demo/secret/101.ts");
        // The cycle starts at 4:3 on the first click, then moves to Centre.
        click(epg, R.id.btn_aspect_ratio);
        assertEquals("4:3", text(epg, R.id.app_aspect_ratio_text));
        click(epg, R.id.btn_aspect_ratio);
        assertEquals("Centre", text(epg, R.id.app_aspect_ratio_text));
        // The mode carries over a channel change: the new player shows Centre and a scale of 1.
        click(epg, R.id.exo_next);
        switchesTo(epg, "/live/demo/secret/102.ts");
        assertEquals("Centre", text(epg, R.id.app_aspect_ratio_text));
        assertEquals(1f, epg.playerController.mediaPlayer.getScale(), 0f);
    }

    @Test
    public void tapsKeysAndBackShowAndHideControlsAndListButtonTogglesTheAppBar() throws Exception {
        NSTVLCPlayerEPGActivity epg = openEpg(0, 1, "/live/demo/secret/101.ts");
        assertTrue(shown(epg, R.id.controls));
        // Back hides the controls first instead of closing the screen.
        press(epg, KeyEvent.KEYCODE_BACK);
        assertFalse(shown(epg, R.id.controls));
        press(epg, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shown(epg, R.id.controls));
        // The list button toggles the app bar on and then off again.
        click(epg, R.id.btn_list);
        assertTrue(shown(epg, R.id.appbar_toolbar));
        click(epg, R.id.btn_list);
        assertFalse(shown(epg, R.id.appbar_toolbar));
        // With the controls showing, a tap hides them; a second tap shows them again together with
        // the top box.
        Gestures.tap(epg.findViewById(R.id.app_video_box));
        assertFalse(shown(epg, R.id.controls));
        Gestures.tap(epg.findViewById(R.id.app_video_box));
        assertTrue(shown(epg, R.id.app_video_top_box));
        // After 7 s with no input, the controls hide on their own.
        idleFor(7000);
        assertFalse(shown(epg, R.id.controls));
    }

    @Test
    public void aStreamThatEndsIsReopenedThoughControlsHideAndGivesWayToTheNextChannel() throws Exception {
        // Loads panel data in which the second channel's stream ends; the stream paths in these
        // data end in .m3u8.
        Screens.loadWithTheSecondChannelEnding();
        final NSTVLCPlayerEPGActivity epg = start(NSTVLCPlayerEPGActivity.class,
                new Intent().putExtra("OPENED_CAT_ID", 0).putExtra("VIDEO_NUM", 2)).get();
        waitPlaying(() -> epg.playerController.mediaPlayer, "/live/demo/secret/102.m3u8");
        // D-pad up is the key that the shared check uses here to move on to the next channel; the
        // Sky test passes channel up instead.
        Screens.theEndedChannelGivesWayToTheNext(epg, () -> epg.playerController.mediaPlayer, KeyEvent.KEYCODE_DPAD_UP);
    }

    @Test
    public void aStreamThatFailsIsRetriedFiveTimesThenAStatusSaysSo() throws Exception {
        Panel.logInAndLoad(RuntimeEnvironment.getApplication());
        // the panel refuses live streams in a format it does not allow
        RuntimeEnvironment.getApplication().getSharedPreferences("allowedFormat", 0).edit().putString("allowedFormat", "mp4").commit();
        final NSTVLCPlayerEPGActivity epg = start(NSTVLCPlayerEPGActivity.class, new Intent()).get();
        // Because the mp4 setting makes each attempt fail, all five retries run before libVlc is
        // dropped and the status appears.
        waitForFiveRetries();
        Panel.waitFor(() -> epg.playerController.libVlc == null);
        assertEquals("This stream cannot be played now. Please try again later.", text(epg, R.id.app_video_status_text));
    }
}
