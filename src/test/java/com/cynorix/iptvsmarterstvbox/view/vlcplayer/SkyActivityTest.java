/*
 * These tests drive NSTVLCPlayerSkyActivity, a live screen with a channel list, a guide for the
 * highlighted channel, and a small player. A second click on the playing channel turns the player
 * full screen. openSky opens the screen on a category id and a stream id, then idles a second.
 * fullScreen also leaves the screen in full screen, which the channel-change, aspect, track and
 * gesture tests need. The tests cover category paging and locking, search, favourites, handing a
 * stream to another player, the now/next bar and clock, the options menu, and streams that end or
 * fail.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.cynorix.iptvsmarterstvbox.Gestures;
import com.cynorix.iptvsmarterstvbox.Screens;
import com.cynorix.iptvsmarterstvbox.Panel;
import com.cynorix.iptvsmarterstvbox.model.LiveStream;

import com.cynorix.iptvsmarterstvbox.model.CategoryItem;
import com.cynorix.iptvsmarterstvbox.model.database.CatchupDbHelper;
import com.cynorix.iptvsmarterstvbox.model.database.LiveStreamDbHelper;
import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.SettingsActivity;
import com.flash.ip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import static com.cynorix.iptvsmarterstvbox.Panel.idleFor;
import static com.cynorix.iptvsmarterstvbox.Panel.waitFor;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SkyActivityTest {

    /**
     * The second of idling lets the list load and the first stream start before a test reads them.
     * Only the activity is returned, so callers cannot restart it.
     */
    private static NSTVLCPlayerSkyActivity openSky(int categoryId, int streamId) throws Exception {
        final NSTVLCPlayerSkyActivity sky = open(NSTVLCPlayerSkyActivity.class,
                new Intent().putExtra("OPENED_CAT_ID", categoryId).putExtra("OPENED_STREAM_ID", streamId)).get();
        idleFor(1000);
        return sky;
    }

    /**
     * ListView.getCount is the adapter's row count, so rows scrolled out of view are counted too.
     */
    private static int rows(NSTVLCPlayerSkyActivity sky) {
        return ((ListView) sky.findViewById(R.id.lv_ch)).getCount();
    }

    @Test
    public void opensOnTheListOfItsCategoryAndPlaysItsFirstChannel() throws Exception {
        // Category 0 is All, with six channels, and its first channel, 101, plays.
        final NSTVLCPlayerSkyActivity all = openSky(0, 0);
        waitPlaying(() -> all.vlcPlayer.mediaPlayer, "/live/demo/secret/101.ts");
        assertEquals("All", text(all, R.id.tv_categories_view));
        assertEquals(6, rows(all));

        // Category 2 is Sports, with two channels. Its first channel, 103, plays even though
        // stream id 104 was passed.
        final NSTVLCPlayerSkyActivity sports = openSky(2, 104);
        waitPlaying(() -> sports.vlcPlayer.mediaPlayer, "/live/demo/secret/103.ts");
        assertEquals("Sports", text(sports, R.id.tv_categories_view));
        assertEquals(2, rows(sports));

        // Category -1 is Favourites, which is empty in a fresh Robolectric test.
        final NSTVLCPlayerSkyActivity none = openSky(-1, 0);
        press(none, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("No channel found", text(none, R.id.app_video_status_text));

        // Category -2 is Uncategorized, which holds channel 106 alone.
        final NSTVLCPlayerSkyActivity uncategorized = openSky(-2, 0);
        waitPlaying(() -> uncategorized.vlcPlayer.mediaPlayer, "/live/demo/secret/106.ts");
        assertEquals(1, rows(uncategorized));

        CategoryItem favourite = new CategoryItem();
        favourite.setCategoryID("3");
        favourite.setStreamID(105);
        // Once 105 is stored as a favourite, category -1 lists it and plays it.
        new CatchupDbHelper(RuntimeEnvironment.getApplication()).addToFavourite(favourite, "live");
        final NSTVLCPlayerSkyActivity favourites = openSky(-1, 0);
        waitPlaying(() -> favourites.vlcPlayer.mediaPlayer, "/live/demo/secret/105.ts");
        assertEquals("Favourites", text(favourites, R.id.tv_categories_view));
        assertEquals(1, rows(favourites));
    }

    @Test
    public void movingThroughTheListFillsTheGuideOfTheHighlightedChannel() throws Exception {
        final NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        waitPlaying(() -> sky.vlcPlayer.mediaPlayer, "/live/demo/secret/101.ts");
        // Two D-pad downs move the highlight from row 0 to row 2, and the guide is read after a
        // 600 ms idle.
        press(sky, KeyEvent.KEYCODE_DPAD_DOWN);
        press(sky, KeyEvent.KEYCODE_DPAD_DOWN);
        idleFor(600);
        assertEquals(2, ((ListView) sky.findViewById(R.id.lv_ch)).getSelectedItemPosition());
        // the third channel's guide alternates these two programmes
        String now = text(sky, R.id.tv_epg1_program);
        // Which of the two programmes is on now depends on the clock, so either one passes as long
        // as the next programme is the other.
        assertTrue(now.equals("Match of the Week") || now.equals("Sports Desk"));
        assertEquals(now.equals("Sports Desk") ? "Match of the Week" : "Sports Desk", text(sky, R.id.tv_epg2_program));
        // The fourth guide row is shown as well.
        assertTrue(shown(sky, R.id.ll_epg4_box));
    }

    @Test
    public void clickPlaysAChannelAndASecondClickGoesFullScreenUntilBack() throws Exception {
        final NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        waitPlaying(() -> sky.vlcPlayer.mediaPlayer, "/live/demo/secret/101.ts");
        ListView list = (ListView) sky.findViewById(R.id.lv_ch);
        // performItemClick with a null view passes position 3 and id 3. The first click on a row
        // plays its channel, 104.
        list.performItemClick(null, 3, 3);
        waitPlaying(() -> sky.vlcPlayer.mediaPlayer, "/live/demo/secret/104.ts");
        assertFalse(sky.isFullscreen);
        // A second click on the row that is already playing turns full screen on and hides the
        // list layout.
        list.performItemClick(null, 3, 3);
        assertTrue(sky.isFullscreen);
        assertFalse(shown(sky, R.id.ll_layout_to_hide_1));
        // Two Back presses are made before full screen is checked as left; the other player tests
        // show a first Back hiding the controls.
        press(sky, KeyEvent.KEYCODE_BACK);
        press(sky, KeyEvent.KEYCODE_BACK);
        assertFalse(sky.isFullscreen);
        assertTrue(shown(sky, R.id.ll_layout_to_hide_1));
    }

    @Test
    public void aChannelClickedInAllPlaysAgainInItsCategoryWhenTheScreenComesBack() throws Exception {
        // Kept as a controller, so the screen can be stopped and restarted.
        final ActivityController<NSTVLCPlayerSkyActivity> sky = open(NSTVLCPlayerSkyActivity.class,
                new Intent().putExtra("OPENED_CAT_ID", 0).putExtra("OPENED_STREAM_ID", 0));
        idleFor(1000);
        ((ListView) sky.get().findViewById(R.id.lv_ch)).performItemClick(null, 3, 3);
        waitPlaying(() -> sky.get().vlcPlayer.mediaPlayer, "/live/demo/secret/104.ts");
        sky.pause().stop();
        // Back from the stop, the screen plays 104 again and lists that channel's own category,
        // Sports with two rows, instead of All's six.
        sky.restart().resume();
        waitPlaying(() -> sky.get().vlcPlayer.mediaPlayer, "/live/demo/secret/104.ts");
        idleFor(1000);
        assertEquals(2, rows(sky.get()));
    }

    @Test
    public void longPressAddsAndRemovesFavouritesAndOpensOtherPlayers() throws Exception {
        final NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        waitPlaying(() -> sky.vlcPlayer.mediaPlayer, "/live/demo/secret/101.ts");
        // Position 4 of All is 105, in category "3". With no favourites yet, the menu shows add
        // and hides remove.
        PopupMenu menu = longPress(sky, 4);
        assertTrue(menu.getMenu().findItem(R.id.nav_add_to_fav).isVisible());
        assertFalse(menu.getMenu().findItem(R.id.nav_remove_from_fav).isVisible());
        // The menu's own click listener is called directly with the chosen item, as a selection
        // from the shown menu would be.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.nav_add_to_fav));
        // checkFavourite takes the stream id, the category id and the type, and returns the rows
        // that match.
        assertEquals(1, new CatchupDbHelper(sky).checkFavourite(105, "3", "live").size());

        menu = longPress(sky, 4);
        assertTrue(menu.getMenu().findItem(R.id.nav_remove_from_fav).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.nav_remove_from_fav));
        assertTrue(new CatchupDbHelper(sky).getAllFavourites("live").isEmpty());

        // Position 2 is 103. Choosing to play it with VLC must send its address to that package
        // and drop this screen's LibVLC instance.
        menu = longPress(sky, 2);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.nav_play_with_vlc));
        Intent vlc = shadowOf(sky).getNextStartedActivity();
        assertEquals("org.videolan.vlc", vlc.getPackage());
        assertEquals(address("live/demo/secret/103.ts"), vlc.getDataString());
        assertNull(sky.vlcPlayer.libVlc);
    }

    /**
     * After a 100 ms idle, calls the list's long-click listener directly with row 0's view but the
     * given position. Then it fetches the popup menu that was shown from Robolectric's shadow.
     */
    private static PopupMenu longPress(NSTVLCPlayerSkyActivity sky, int position) {
        ListView list = (ListView) sky.findViewById(R.id.lv_ch);
        idleFor(100);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), position, position);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    @Test
    public void categoryButtonsAndLeftRightKeysShowTheNextCategory() throws Exception {
        final NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        // The categories run All, Favourites, News, Sports, Kids, Uncategorized and wrap both
        // ways. The forward button and D-pad right step forward; the back button and D-pad left
        // step back.
        click(sky, R.id.btn_category_fwd);
        assertEquals("Favourites", text(sky, R.id.tv_categories_view));
        // An empty category shows the no-record text instead of rows.
        assertEquals(0, rows(sky));
        assertTrue(shown(sky, R.id.tv_no_record_found));
        click(sky, R.id.btn_category_fwd);
        assertEquals("News", text(sky, R.id.tv_categories_view));
        assertEquals(2, rows(sky));
        press(sky, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Sports", text(sky, R.id.tv_categories_view));
        press(sky, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(sky, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Uncategorized", text(sky, R.id.tv_categories_view));
        assertEquals(1, rows(sky));
        press(sky, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("All", text(sky, R.id.tv_categories_view));
        press(sky, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Uncategorized", text(sky, R.id.tv_categories_view));
        click(sky, R.id.btn_category_back);
        assertEquals("Kids", text(sky, R.id.tv_categories_view));

        // Opened on Uncategorized, the forward button wraps round to All.
        NSTVLCPlayerSkyActivity uncategorized = openSky(-2, 0);
        click(uncategorized, R.id.btn_category_fwd);
        assertEquals("All", text(uncategorized, R.id.tv_categories_view));
    }

    @Test
    public void searchNarrowsTheListByNameAndSaysWhenNothingIsFound() throws Exception {
        final NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        final ListView list = (ListView) sky.findViewById(R.id.lv_ch);
        ((EditText) sky.findViewById(R.id.et_search)).setText("NEWS");
        // Matching ignores case: "NEWS" finds both news channels, with World News second.
        waitFor(() -> list.getCount() == 2);
        assertEquals("World News", ((LiveStream) list.getAdapter().getItem(1)).getName());

        // The toolbar's search view narrows the same list as the search field.
        sky.optionsMenu.performIdentifierAction(R.id.action_search, 0);
        SearchView search = (SearchView) sky.optionsMenu.findItem(R.id.action_search).getActionView();
        search.setQuery("zzz", false);
        waitFor(() -> list.getCount() == 0);
        // A query with no match shows the no-record text, and a later match hides it again.
        assertTrue(shown(sky, R.id.tv_no_record_found));
        search.setQuery("goal", false);
        waitFor(() -> list.getCount() == 1);
        assertFalse(shown(sky, R.id.tv_no_record_found));
    }

    @Test
    public void aChannelClickedInASearchKeepsItsPlaceForChannelUpAndDown() throws Exception {
        final NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        final ListView list = (ListView) sky.findViewById(R.id.lv_ch);
        ((EditText) sky.findViewById(R.id.et_search)).setText("goal");
        // "goal" narrows the list to the single channel 104.
        waitFor(() -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        waitPlaying(() -> sky.vlcPlayer.mediaPlayer, "/live/demo/secret/104.ts");
        // Clicking the same row again turns full screen on, as it does in the full list.
        list.performItemClick(null, 0, 0);
        assertTrue(sky.isFullscreen);
        // Next from 104 goes to 105, its neighbour in the full list, not to a neighbour within the
        // one-row search result.
        click(sky, R.id.exo_next);
        switchesTo(sky, "/live/demo/secret/105.ts");
    }

    /** Opens all channels, plays the channel at the position and clicks it again for full screen. */
    private static NSTVLCPlayerSkyActivity fullScreen(int position, String stream) throws Exception {
        final NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        ListView list = (ListView) sky.findViewById(R.id.lv_ch);
        list.performItemClick(null, position, position);
        waitPlaying(() -> sky.vlcPlayer.mediaPlayer, stream);
        list.performItemClick(null, position, position);
        assertTrue(sky.isFullscreen);
        return sky;
    }

    /**
     * Same lambda wrapper as in the EPG test: the player field is read at each check.
     */
    private static void switchesTo(final NSTVLCPlayerSkyActivity sky, String stream) throws Exception {
        Screens.switchesTo(() -> sky.vlcPlayer.mediaPlayer, stream);
    }

    @Test
    public void inFullScreenChannelsChangeByButtonsKeysAndNumberAndPlayPause() throws Exception {
        // In full screen, next and D-pad up step forward, while channel down and D-pad down step
        // back. Previous from the first channel wraps round to the last, 106.
        final NSTVLCPlayerSkyActivity sky = fullScreen(0, "/live/demo/secret/101.ts");
        click(sky, R.id.exo_next);
        switchesTo(sky, "/live/demo/secret/102.ts");
        press(sky, KeyEvent.KEYCODE_DPAD_UP);
        switchesTo(sky, "/live/demo/secret/103.ts");
        press(sky, KeyEvent.KEYCODE_CHANNEL_DOWN);
        switchesTo(sky, "/live/demo/secret/102.ts");
        press(sky, KeyEvent.KEYCODE_DPAD_DOWN);
        switchesTo(sky, "/live/demo/secret/101.ts");
        click(sky, R.id.exo_prev);
        switchesTo(sky, "/live/demo/secret/106.ts");

        // A typed 5 plays 105 after the 3 s pause. A typed 9 has no channel, and the jumping text
        // says so.
        press(sky, KeyEvent.KEYCODE_5);
        assertEquals("5", text(sky, R.id.app_channel_jumping_text));
        idleFor(3000);
        waitPlaying(() -> sky.vlcPlayer.mediaPlayer, "/live/demo/secret/105.ts");
        press(sky, KeyEvent.KEYCODE_9);
        idleFor(3000);
        assertEquals("No channel found", text(sky, R.id.app_channel_jumping_text));

        // The play and pause buttons swap places as the playing state changes.
        click(sky, R.id.exo_pause);
        assertFalse(sky.vlcPlayer.mediaPlayer.isPlaying());
        assertTrue(shown(sky, R.id.exo_play));
        press(sky, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(sky.vlcPlayer.mediaPlayer.isPlaying());
        assertTrue(shown(sky, R.id.exo_pause));
    }

    @Test
    public void aspectRatioCyclesThroughSixModesAndIsRemembered() throws Exception {
        // A video track is described for channel 101 before the screen opens it.
        Media.describe(address("live/demo/secret/101.ts"), 0, new Media.VideoTrack(720, 576, 16, 15, 0), null, null);
        final NSTVLCPlayerSkyActivity sky = fullScreen(0, "/live/demo/secret/101.ts");
        StringBuilder modes = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            click(sky, R.id.btn_aspect_ratio);
            modes.append(text(sky, R.id.app_aspect_ratio_text)).append(',');
        }
        // Seven clicks cover the six modes and wrap back to the first one, 4:3.
        assertEquals("4:3,Centre,Best fit,Fill,Fit Screen,16:9,4:3,", modes.toString());
        assertTrue(shown(sky, R.id.ll_aspect_ratio));
        // The mode carries over to the next channel, whose player is given the 4:3 ratio.
        click(sky, R.id.exo_next);
        switchesTo(sky, "/live/demo/secret/102.ts");
        assertEquals("4:3", sky.vlcPlayer.mediaPlayer.getAspectRatio());
    }

    @Test
    public void trackPopupPicksTracksChangesDelaysAndBrowsesForSubtitles() throws Exception {
        // Both track lists begin with a -1 Disable entry, followed by the real tracks.
        Media.describe(address("live/demo/secret/101.ts"), 0, null,
                new MediaPlayer.TrackDescription[]{new MediaPlayer.TrackDescription(-1, "Disable"),
                        new MediaPlayer.TrackDescription(1, "English"), new MediaPlayer.TrackDescription(2, "French")},
                new MediaPlayer.TrackDescription[]{new MediaPlayer.TrackDescription(-1, "Disable"),
                        new MediaPlayer.TrackDescription(3, "English subtitles")});
        final NSTVLCPlayerSkyActivity sky = fullScreen(0, "/live/demo/secret/101.ts");
        // On opening, the player selects audio track 1 and subtitle track 3 rather than the
        // Disable entries.
        assertEquals(1, sky.vlcPlayer.mediaPlayer.getAudioTrack());
        assertEquals(3, sky.vlcPlayer.mediaPlayer.getSpuTrack());
        click(sky, R.id.exo_subtitle);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        RadioGroup audio = (RadioGroup) popup.findViewById(R.id.audio_radio_group);
        // The popup lists all three audio entries, Disable included, and checks the button whose
        // id is the playing track, 1.
        assertEquals(3, audio.getChildCount());
        assertEquals(1, audio.getCheckedRadioButtonId());

        popup.findViewById(R.id.audio_delay_plus).performClick();
        popup.findViewById(R.id.audio_delay_plus).performClick();
        popup.findViewById(R.id.subtitle_delay_minus).performClick();
        // Two 50 ms audio steps give 100 ms, which the player reports as 100000 microseconds. One
        // subtitle step down gives -50 ms, saved as the string "-50000".
        assertEquals("100 ms", ((TextView) popup.findViewById(R.id.audio_delay_ms)).getText().toString());
        assertEquals("-50 ms", ((TextView) popup.findViewById(R.id.subtitle_delay_ms)).getText().toString());
        assertEquals(100000, sky.vlcPlayer.mediaPlayer.getAudioDelay());
        assertEquals("-50000", sky.getSharedPreferences("currentSubtitleTrackDelay", 0).getString("currentSubtitleTrackDelay", ""));

        // With read permission granted, Browse opens the file chooser dialog under the tag the
        // screen gives it, after a 10 ms idle.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        popup.findViewById(R.id.bt_browse_subtitle).performClick();
        idleFor(10);
        assertTrue(sky.getSupportFragmentManager().findFragmentByTag("optional-identifier") instanceof FileChooserDialog);

        // Audio button 2 picks French. Subtitle id 111111 matches no described id, after which the
        // player's subtitle track and the saved value must both be -1.
        audio.check(2);
        ((RadioGroup) popup.findViewById(R.id.subtitle_radio_group)).check(111111);
        assertEquals(2, sky.vlcPlayer.mediaPlayer.getAudioTrack());
        assertEquals(-1, sky.vlcPlayer.mediaPlayer.getSpuTrack());
        assertEquals("-1", sky.getSharedPreferences("currentSubtitleTrack", 0).getString("currentSubtitleTrack", ""));
    }

    @Test
    public void nowNextBarShowsProgressAndLogoAndTheClockRunsUntilTheScreenIsGone() throws Exception {
        final ActivityController<NSTVLCPlayerSkyActivity> screen = open(NSTVLCPlayerSkyActivity.class,
                new Intent().putExtra("OPENED_CAT_ID", 0).putExtra("OPENED_STREAM_ID", 0));
        idleFor(1000);
        final NSTVLCPlayerSkyActivity sky = screen.get();
        ((ListView) sky.findViewById(R.id.lv_ch)).performItemClick(null, 3, 3);
        // Channel 104, clicked just before this, has Live Football in its guide both now and next.
        idleFor(600);
        // the panel lays this channel's two-hour programme out so that it is past its middle now
        assertEquals("Now: Live Football", text(sky, R.id.tv_current_program));
        assertEquals("Next: Live Football", text(sky, R.id.tv_next_program));
        int remaining = ((ProgressBar) sky.findViewById(R.id.progressBar)).getProgress();
        // The programme is past its middle, so the bar's value must be above 0 and at most 50.
        assertTrue(remaining > 0 && remaining <= 50);
        assertNotNull(((ImageView) sky.findViewById(R.id.iv_channel_logo)).getDrawable());
        // Times and date are checked by pattern only, since they follow the clock: HH:mm ranges,
        // an HH:mm clock, and a date made of three letters, two digits, three letters and four
        // digits.
        assertTrue(text(sky, R.id.tv_current_time).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));
        assertTrue(text(sky, R.id.time).matches("\\d\\d:\\d\\d"));
        assertTrue(text(sky, R.id.date).matches("\\w{3} \\d\\d \\w{3} \\d{4}"));
        // After destroy, the clock thread must end within the 2 s that the join waits.
        screen.pause().stop().destroy();
        sky.clockThread.join(2000);
        assertFalse(sky.clockThread.isAlive());
    }

    @Test
    public void listButtonTogglesTheAppBarAndTouchesShowControlsAndSetVolumeAndBrightness() throws Exception {
        final NSTVLCPlayerSkyActivity sky = fullScreen(0, "/live/demo/secret/101.ts");
        // In full screen the first click on the list button hides the app bar, and the second
        // shows it again.
        click(sky, R.id.btn_list);
        assertFalse(shown(sky, R.id.appbar_toolbar));
        click(sky, R.id.btn_list);
        assertTrue(shown(sky, R.id.appbar_toolbar));

        View video = sky.findViewById(R.id.app_video_box);
        // The first tap hides the controls and the second shows them.
        Gestures.tap(video);
        assertFalse(shown(sky, R.id.controls));
        Gestures.tap(video);
        assertTrue(shown(sky, R.id.controls));

        AudioManager audio = (AudioManager) sky.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 0, so a swipe half the height up on the right side raises it to half
        // the maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        Gestures.swipeUp(video, 0.75f, 0.5f);
        assertTrue(shown(sky, R.id.app_video_volume_box));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // On the left side, a 0.3 swipe shows the brightness box and sets the window brightness to
        // 0.8.
        Gestures.swipeUp(video, 0.25f, 0.3f);
        assertTrue(shown(sky, R.id.app_video_brightness_box));
        assertEquals(0.8f, sky.getWindow().getAttributes().screenBrightness, 0.01f);
        // The brightness box hides again within 600 ms.
        idleFor(600);
        assertFalse(shown(sky, R.id.app_video_brightness_box));
    }

    @Test
    public void menuOpensHomeAndSettingsAndAfterAConfirmLogsOutOrReloads() throws Exception {
        final NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        press(sky, KeyEvent.KEYCODE_MENU);
        // The menu key opens the options menu, and the settings item starts SettingsActivity.
        sky.optionsMenu.performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(sky).getNextStartedActivity().getComponent().getClassName());

        final LiveStreamDbHelper db = new LiveStreamDbHelper(sky);
        // The epg table is emptied, so the waitFor below sees the guide reload fill a channel's
        // entries again.
        db.getWritableDatabase().delete("epg", null, null);
        sky.optionsMenu.performIdentifierAction(R.id.menu_load_tv_guide1, 0);
        confirm();
        waitFor(() -> !db.getEpgByChannelId("goal.tv").isEmpty());
        idleFor(10);
        Intent home = shadowOf(sky).getNextStartedActivity();
        assertEquals(NewDashboardActivity.class.getName(), home.getComponent().getClassName());
        // After the guide reload, the screen goes home with FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // The streams table is emptied the same way, and the channel reload must bring All back to
        // six channels.
        db.getWritableDatabase().delete("streams", null, null);
        sky.optionsMenu.performIdentifierAction(R.id.menu_load_channels_vod1, 0);
        confirm();
        waitFor(() -> db.getStreamsByCategory("0", "live").size() == 6);

        // Once confirmed, logout clears the saved username and starts the next screen with
        // FLAG_ACTIVITY_CLEAR_TASK set.
        sky.optionsMenu.performIdentifierAction(R.id.action_logout1, 0);
        confirm();
        assertEquals("", sky.getSharedPreferences("loginPrefs", 0).getString("username", ""));
        assertTrue((shadowOf(sky).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // Home needs no confirm: it starts the dashboard and finishes this screen.
        sky.optionsMenu.performIdentifierAction(R.id.nav_home, 0);
        assertEquals(NewDashboardActivity.class.getName(), shadowOf(sky).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sky.isFinishing());
    }

    /**
     * Presses the positive button of the latest AlertDialog, then idles 10 ms so that its action
     * can start.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(10);
    }

    @Test
    public void lockedCategoriesAndTheirChannelsAreLeftOut() throws Exception {
        // Locks category 2, Sports, through the category_locks table. It also stores two
        // favourites: 101 in category 1 and 103 in the locked category 2.
        ContentValues lock = new ContentValues();
        lock.put("category_id", "2");
        lock.put("lock_status", "1");
        new LiveStreamDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("category_locks", null, lock);
        CatchupDbHelper favourites = new CatchupDbHelper(RuntimeEnvironment.getApplication());
        for (String[] favourite : new String[][]{{"1", "101"}, {"2", "103"}}) {
            CategoryItem item = new CategoryItem();
            item.setCategoryID(favourite[0]);
            item.setStreamID(Integer.parseInt(favourite[1]));
            favourites.addToFavourite(item, "live");
        }
        final NSTVLCPlayerSkyActivity sky = fullScreen(0, "/live/demo/secret/101.ts");
        // While its category is locked, a typed 3 must find no channel.
        press(sky, KeyEvent.KEYCODE_3);
        idleFor(3000);
        assertEquals("No channel found", text(sky, R.id.app_channel_jumping_text));
        // Two Back presses leave full screen, so the category header and the list are shown again.
        press(sky, KeyEvent.KEYCODE_BACK);
        press(sky, KeyEvent.KEYCODE_BACK);

        StringBuilder categories = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            categories.append(text(sky, R.id.tv_categories_view)).append(' ').append(rows(sky)).append(',');
            click(sky, R.id.btn_category_fwd);
        }
        // Sports is dropped from the cycle, All falls from six rows to four, and Favourites keeps
        // one of its two entries.
        assertEquals("All 4,Favourites 1,News 2,Kids 1,Uncategorized 1,", categories.toString());
    }

    @Test
    public void aStreamThatEndsIsReopenedThoughControlsHideAndGivesWayToTheNextChannel() throws Exception {
        // As in the EPG test, the second channel's stream ends. Here the first channel is clicked
        // twice to go full screen, and channel up moves on to the second channel.
        Screens.loadWithTheSecondChannelEnding();
        final NSTVLCPlayerSkyActivity sky = start(NSTVLCPlayerSkyActivity.class,
                new Intent().putExtra("OPENED_CAT_ID", 0).putExtra("OPENED_STREAM_ID", 0)).get();
        idleFor(1000);
        ListView list = (ListView) sky.findViewById(R.id.lv_ch);
        list.performItemClick(null, 0, 0);
        waitPlaying(() -> sky.vlcPlayer.mediaPlayer, "/live/demo/secret/101.m3u8");
        list.performItemClick(null, 0, 0);
        press(sky, KeyEvent.KEYCODE_CHANNEL_UP);
        switchesTo(sky, "/live/demo/secret/102.m3u8");
        // Channel up is the key that the shared check uses here to move on to the next channel.
        Screens.theEndedChannelGivesWayToTheNext(sky, () -> sky.vlcPlayer.mediaPlayer, KeyEvent.KEYCODE_CHANNEL_UP);
    }

    @Test
    public void aStreamThatFailsIsRetriedFiveTimesThenAStatusSaysSo() throws Exception {
        Panel.logInAndLoad(RuntimeEnvironment.getApplication());
        // the panel refuses live streams in a format it does not allow
        RuntimeEnvironment.getApplication().getSharedPreferences("allowedFormat", 0).edit().putString("allowedFormat", "mp4").commit();
        // Opened with an empty intent. The mp4 setting makes each attempt fail, so all five
        // retries run before libVlc is dropped.
        final NSTVLCPlayerSkyActivity sky = start(NSTVLCPlayerSkyActivity.class, new Intent()).get();
        waitForFiveRetries();
        waitFor(() -> sky.vlcPlayer.libVlc == null);
        assertEquals("This stream cannot be played now. Please try again later.", text(sky, R.id.app_video_status_text));
        // The status box holding that text is shown as well.
        assertTrue(shown(sky, R.id.app_video_status));
    }
}
