package com.cynorix.iptvsmarterstvbox.miscelleneious.common;

import android.app.Activity;
import android.content.Context;

import com.cynorix.iptvsmarterstvbox.Panel;
import com.cynorix.iptvsmarterstvbox.model.LiveStream;
import com.cynorix.iptvsmarterstvbox.model.database.LiveStreamDbHelper;
import com.cynorix.iptvsmarterstvbox.model.epg.EpgProgram;
import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    /**
     * Milliseconds in one minute.
     */
    private static final long MINUTE = 60000;

    @Test
    public void epgTimesAreXmltvTimesWithTheirOffset() {
        assertEquals(Long.valueOf(1797364800000L), AppUtils.parseEpgTime("20261215200000 +0000"));
        // 21:00 at +0100 is the same instant as 20:00 at +0000, so the offset is subtracted.
        assertEquals(AppUtils.parseEpgTime("20261215200000 +0000"), AppUtils.parseEpgTime("20261215210000 +0100"));
        // Any other layout, and null, give null rather than throwing.
        assertNull(AppUtils.parseEpgTime("2026-12-15 20:00"));
        assertNull(AppUtils.parseEpgTime(null));
    }

    @Test
    public void aProgrammeIsCurrentFromItsStartUntilItsStopAndShowsHowMuchIsPast() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        assertTrue(AppUtils.isCurrentProgram(now - MINUTE, now + MINUTE, context));
        assertFalse(AppUtils.isCurrentProgram(now + MINUTE, now + 2 * MINUTE, context));
        assertFalse(AppUtils.isCurrentProgram(now - 2 * MINUTE, now - MINUTE, context));
        // The programme is 30 of its 60 minutes in, which gives about 50. The range of 49 to 51
        // allows for the clock moving between this line and AppUtils reading the time.
        int half = AppUtils.getProgressPercent(now - 30 * MINUTE, now + 30 * MINUTE, context);
        assertTrue(half >= 49 && half <= 51);
        // Progress is clamped: 0 before the start and 100 after the stop.
        assertEquals(0, AppUtils.getProgressPercent(now + MINUTE, now + 2 * MINUTE, context));
        assertEquals(100, AppUtils.getProgressPercent(now - 2 * MINUTE, now - MINUTE, context));
    }

    @Test
    public void clockAndDateFollowTheChosenTimeFormat() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("timeFormat", 0).edit().putString("timeFormat", "hh:mm a").commit();
        assertTrue(AppUtils.getCurrentTime(context).matches("\\d\\d:\\d\\d [AP]M"));
        assertEquals("Tue 15 Dec 2026", AppUtils.formatDate("Tue Dec 15 22:34:10 UTC 2026"));
    }

    @Test
    public void aScreenResumedWithNoUserGoesBackToTheDashboard() throws Exception {
        // The fresh application has no saved login, so the check starts the dashboard and finishes
        // this screen.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.checkAppResume(screen);
        assertEquals(NewDashboardActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // With a login saved, a newly built screen passes the check and stays open.
        Panel.logIn(screen);
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.checkAppResume(screen);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aPlayerThatIsNotInstalledIsNamedInsteadOfOpened() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Panel.logIn(screen);
        // With checkActivities on, Robolectric throws when no activity matches an Intent, which is
        // how a missing player shows up.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AppUtils.playWithPlayer(screen, "MX Player", 101, "live", "", "", "", "", "", "", "");
        assertEquals("MX Player is not installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadsParseThePanelsListsAndGuideAndAWrongUserLeavesThemAsTheyWere() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        Panel.logInAndLoad(context);
        LiveStreamDbHelper db = new LiveStreamDbHelper(context);
        LiveStream goal = db.getStreamsByNum("4", "live").get(0);
        assertEquals("Goal TV", goal.getName());
        assertEquals("104", goal.getStreamId());
        assertEquals("Sports", goal.getCategoryName());
        // The expected icon address contains the port chosen at run time.
        assertEquals("http://127.0.0.1:" + Panel.port() + "/logos/goal.png", goal.getStreamIcon());
        assertEquals("mp4", db.getStreamsByNum("2", "movie").get(0).getContainerExtension());
        ArrayList<EpgProgram> guide = db.getEpgByChannelId("news1.tv");
        assertEquals("Morning Headlines", guide.get(0).getTitle());
        // Each programme starts exactly where the one before it stops, so the stored guide has no
        // gaps or overlaps.
        for (int i = 1; i < guide.size(); i++) {
            assertEquals(guide.get(i - 1).getStop(), guide.get(i).getStart());
        }

        // With a wrong password, both loads fail against the panel.
        context.getSharedPreferences("loginPrefs", 0).edit().putString("password", "wrong").commit();
        final int toasts = ShadowToast.shownToastCount();
        AppUtils.loadChannelsAndVod(context);
        AppUtils.loadTvGuide(context);
        // Exactly two new toasts, one for each failed load.
        Panel.waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
        assertEquals("Could not load from the server", ShadowToast.getTextOfLatestToast());
        // All six live channels and the whole guide are still there, so a failed load does not
        // clear what was stored.
        assertEquals(6, db.getStreamsByCategory("0", "live").size());
        assertEquals(guide.size(), db.getEpgByChannelId("news1.tv").size());
    }
}
