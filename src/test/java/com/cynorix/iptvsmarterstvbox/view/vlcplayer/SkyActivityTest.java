package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.support.v7.widget.SearchView;

import com.cynorix.iptvsmarterstvbox.model.LiveStream;

import com.cynorix.iptvsmarterstvbox.model.CategoryItem;
import com.cynorix.iptvsmarterstvbox.model.database.CatchupDbHelper;
import com.flash.ip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import static com.cynorix.iptvsmarterstvbox.Panel.idleFor;
import static com.cynorix.iptvsmarterstvbox.Panel.waitFor;
import static com.cynorix.iptvsmarterstvbox.Screens.address;
import static com.cynorix.iptvsmarterstvbox.Screens.click;
import static com.cynorix.iptvsmarterstvbox.Screens.open;
import static com.cynorix.iptvsmarterstvbox.Screens.press;
import static com.cynorix.iptvsmarterstvbox.Screens.shown;
import static com.cynorix.iptvsmarterstvbox.Screens.text;
import static com.cynorix.iptvsmarterstvbox.Screens.waitPlaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SkyActivityTest {

    private static NSTVLCPlayerSkyActivity openSky(int categoryId, int streamId) throws Exception {
        final NSTVLCPlayerSkyActivity sky = open(NSTVLCPlayerSkyActivity.class,
                new Intent().putExtra("OPENED_CAT_ID", categoryId).putExtra("OPENED_STREAM_ID", streamId)).get();
        idleFor(1000);
        return sky;
    }

    private static int rows(NSTVLCPlayerSkyActivity sky) {
        return ((ListView) sky.findViewById(R.id.lv_ch)).getCount();
    }

    @Test
    public void opensOnTheListOfItsCategoryAndPlaysItsFirstChannel() throws Exception {
        final NSTVLCPlayerSkyActivity all = openSky(0, 0);
        waitPlaying(() -> all.vlcPlayer.mediaPlayer, "/live/demo/secret/101.ts");
        assertEquals("All", text(all, R.id.tv_categories_view));
        assertEquals(6, rows(all));

        final NSTVLCPlayerSkyActivity sports = openSky(2, 104);
        waitPlaying(() -> sports.vlcPlayer.mediaPlayer, "/live/demo/secret/103.ts");
        assertEquals("Sports", text(sports, R.id.tv_categories_view));
        assertEquals(2, rows(sports));

        final NSTVLCPlayerSkyActivity uncategorized = openSky(-2, 0);
        waitPlaying(() -> uncategorized.vlcPlayer.mediaPlayer, "/live/demo/secret/106.ts");
        assertEquals(1, rows(uncategorized));

        CategoryItem favourite = new CategoryItem();
        favourite.setCategoryID("3");
        favourite.setStreamID(105);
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
        press(sky, KeyEvent.KEYCODE_DPAD_DOWN);
        press(sky, KeyEvent.KEYCODE_DPAD_DOWN);
        idleFor(600);
        assertEquals(2, ((ListView) sky.findViewById(R.id.lv_ch)).getSelectedItemPosition());
        // the third channel's guide alternates these two programmes
        String now = text(sky, R.id.tv_epg1_program);
        assertTrue(now.equals("Match of the Week") || now.equals("Sports Desk"));
        assertEquals(now.equals("Sports Desk") ? "Match of the Week" : "Sports Desk", text(sky, R.id.tv_epg2_program));
        assertTrue(shown(sky, R.id.ll_epg4_box));
    }

    @Test
    public void clickPlaysAChannelAndASecondClickGoesFullScreenUntilBack() throws Exception {
        final NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        waitPlaying(() -> sky.vlcPlayer.mediaPlayer, "/live/demo/secret/101.ts");
        ListView list = (ListView) sky.findViewById(R.id.lv_ch);
        list.performItemClick(null, 3, 3);
        waitPlaying(() -> sky.vlcPlayer.mediaPlayer, "/live/demo/secret/104.ts");
        assertFalse(sky.isFullscreen);
        list.performItemClick(null, 3, 3);
        assertTrue(sky.isFullscreen);
        assertFalse(shown(sky, R.id.ll_layout_to_hide_1));
        press(sky, KeyEvent.KEYCODE_BACK);
        press(sky, KeyEvent.KEYCODE_BACK);
        assertFalse(sky.isFullscreen);
        assertTrue(shown(sky, R.id.ll_layout_to_hide_1));
    }

    @Test
    public void longPressAddsAndRemovesFavouritesAndOpensOtherPlayers() throws Exception {
        final NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        waitPlaying(() -> sky.vlcPlayer.mediaPlayer, "/live/demo/secret/101.ts");
        PopupMenu menu = longPress(sky, 4);
        assertTrue(menu.getMenu().findItem(R.id.nav_add_to_fav).isVisible());
        assertFalse(menu.getMenu().findItem(R.id.nav_remove_from_fav).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.nav_add_to_fav));
        assertEquals(1, new CatchupDbHelper(sky).checkFavourite(105, "3", "live").size());

        menu = longPress(sky, 4);
        assertTrue(menu.getMenu().findItem(R.id.nav_remove_from_fav).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.nav_remove_from_fav));
        assertTrue(new CatchupDbHelper(sky).getAllFavourites("live").isEmpty());

        menu = longPress(sky, 2);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.nav_play_with_vlc));
        Intent vlc = shadowOf(sky).getNextStartedActivity();
        assertEquals("org.videolan.vlc", vlc.getPackage());
        assertEquals(address("live/demo/secret/103.ts"), vlc.getDataString());
        assertNull(sky.vlcPlayer.libVlc);
    }

    private static PopupMenu longPress(NSTVLCPlayerSkyActivity sky, int position) {
        ListView list = (ListView) sky.findViewById(R.id.lv_ch);
        idleFor(100);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), position, position);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    @Test
    public void categoryButtonsAndLeftRightKeysShowTheNextCategory() throws Exception {
        final NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        click(sky, R.id.btn_category_fwd);
        assertEquals("Favourites", text(sky, R.id.tv_categories_view));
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
    }

    @Test
    public void searchNarrowsTheListByNameAndSaysWhenNothingIsFound() throws Exception {
        final NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        final ListView list = (ListView) sky.findViewById(R.id.lv_ch);
        ((EditText) sky.findViewById(R.id.et_search)).setText("NEWS");
        waitFor(() -> list.getCount() == 2);
        assertEquals("World News", ((LiveStream) list.getAdapter().getItem(1)).getName());

        sky.optionsMenu.performIdentifierAction(R.id.action_search, 0);
        SearchView search = (SearchView) sky.optionsMenu.findItem(R.id.action_search).getActionView();
        search.setQuery("zzz", false);
        waitFor(() -> list.getCount() == 0);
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
        waitFor(() -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        waitPlaying(() -> sky.vlcPlayer.mediaPlayer, "/live/demo/secret/104.ts");
        list.performItemClick(null, 0, 0);
        assertTrue(sky.isFullscreen);
        click(sky, R.id.exo_next);
        idleFor(1500);
        waitPlaying(() -> sky.vlcPlayer.mediaPlayer, "/live/demo/secret/105.ts");
    }
}
