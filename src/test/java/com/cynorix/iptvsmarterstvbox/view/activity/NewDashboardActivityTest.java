package com.cynorix.iptvsmarterstvbox.view.activity;

import android.content.Intent;
import android.widget.EditText;

import com.cynorix.iptvsmarterstvbox.Panel;
import com.cynorix.iptvsmarterstvbox.model.database.LiveStreamDbHelper;
import com.cynorix.iptvsmarterstvbox.view.vlcplayer.NSTVLCPlayerEPGActivity;
import com.cynorix.iptvsmarterstvbox.view.vlcplayer.NSTVLCPlayerSkyActivity;
import com.cynorix.iptvsmarterstvbox.view.vlcplayer.NSTVLCPlayerVODActivity;
import com.flash.ip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.cynorix.iptvsmarterstvbox.Panel.waitFor;
import static com.cynorix.iptvsmarterstvbox.Screens.click;
import static com.cynorix.iptvsmarterstvbox.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewDashboardActivityTest {

    /**
     * Uses the same launcher Intent the system sends, so the dashboard takes its normal start-up
     * path.
     */
    private static NewDashboardActivity launch() {
        return Robolectric.buildActivity(NewDashboardActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    private static void logIn(NewDashboardActivity dashboard, String port, String password) {
        ((EditText) dashboard.findViewById(R.id.et_server_url)).setText("127.0.0.1");
        ((EditText) dashboard.findViewById(R.id.et_server_port)).setText(port);
        ((EditText) dashboard.findViewById(R.id.et_username)).setText(Panel.USER);
        ((EditText) dashboard.findViewById(R.id.et_password)).setText(password);
        // The login result arrives asynchronously, so callers wait for its effects with waitFor.
        click(dashboard, R.id.bt_login);
    }

    @Test
    public void logsInAgainstThePanelAndLoadsItsLists() throws Exception {
        final NewDashboardActivity dashboard = launch();
        // With no saved login, the dashboard opens on the login form.
        assertTrue(shown(dashboard, R.id.ll_login));
        logIn(dashboard, Panel.port(), Panel.PASSWORD);
        waitFor(() -> shown(dashboard, R.id.ll_home));
        assertEquals("127.0.0.1", dashboard.getSharedPreferences("loginPrefs", 0).getString("serverUrl", ""));
        // A successful login also stores the ts and HH:mm defaults, the same values Panel.logIn
        // writes.
        assertEquals("ts", dashboard.getSharedPreferences("allowedFormat", 0).getString("allowedFormat", ""));
        assertEquals("HH:mm", dashboard.getSharedPreferences("timeFormat", 0).getString("timeFormat", ""));
        final LiveStreamDbHelper db = new LiveStreamDbHelper(dashboard);
        // The lists load in the background after login, so the test waits for the three movies and
        // the news1.tv guide.
        waitFor(() -> db.getStreamsByCategory("0", "movie").size() == 3 && !db.getEpgByChannelId("news1.tv").isEmpty());
    }

    @Test
    public void aWrongUserOrAServerThatIsNotThereIsRefused() throws Exception {
        final NewDashboardActivity dashboard = launch();
        logIn(dashboard, Panel.port(), "wrong");
        waitFor(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing listens on port 1 here, so the server cannot be reached.
        logIn(dashboard, "1", Panel.PASSWORD);
        waitFor(() -> "The server cannot be reached".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(dashboard, R.id.ll_login));
        // The username is still empty, so a failed login saves nothing.
        assertEquals("", dashboard.getSharedPreferences("loginPrefs", 0).getString("username", ""));
    }

    @Test
    public void loggedInItOpensLiveTvTheFullScreenPlayerAndMovies() throws Exception {
        // The login is saved before launch, so the dashboard skips the form.
        Panel.logIn(org.robolectric.RuntimeEnvironment.getApplication());
        NewDashboardActivity dashboard = launch();
        assertFalse(shown(dashboard, R.id.ll_login));
        click(dashboard, R.id.bt_live_tv);
        // getNextStartedActivity removes the Intent it returns, so each click's Intent is checked
        // in turn.
        Intent live = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(NSTVLCPlayerSkyActivity.class.getName(), live.getComponent().getClassName());
        // The default of -9 makes a missing extra fail the assertion instead of passing as 0.
        assertEquals(0, live.getIntExtra("OPENED_CAT_ID", -9));
        click(dashboard, R.id.bt_live_full_screen);
        assertEquals(NSTVLCPlayerEPGActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        click(dashboard, R.id.bt_movies);
        assertEquals(NSTVLCPlayerVODActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }
}
