/*
 * Checks LiveStreamDbHelper and the favourites store in CatchupDbHelper on a Robolectric database.
 * fill loads live and movie streams with categories. The tests cover per-type listing and
 * counting, sorting by number, lookups, guide ordering by parsed time, category locks, and
 * favourites keyed by stream, category and type.
 */
package com.cynorix.iptvsmarterstvbox.model.database;

import android.content.ContentValues;

import com.cynorix.iptvsmarterstvbox.model.Category;
import com.cynorix.iptvsmarterstvbox.model.CategoryItem;
import com.cynorix.iptvsmarterstvbox.model.LiveStream;
import com.cynorix.iptvsmarterstvbox.model.epg.EpgProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamDbHelperTest {
    private final LiveStreamDbHelper db = new LiveStreamDbHelper(RuntimeEnvironment.getApplication());

    private static Category category(String id, String name) {
        Category category = new Category();
        category.setCategoryId(id);
        category.setCategoryName(name);
        return category;
    }

    private static LiveStream stream(String num, String id, String categoryId) {
        // The name is "Stream " plus the id, the guide id is "epg" plus the id, and the icon is
        // null.
        return new LiveStream(num, "Stream " + id, id, "", "epg" + id, categoryId, null, "ts");
    }

    private static String ids(List<LiveStream> streams) {
        StringBuilder ids = new StringBuilder();
        for (LiveStream stream : streams) {
            ids.append(stream.getStreamId()).append(' ');
        }
        // For example, streams 3, 4 and 5 give "3 4 5".
        return ids.toString().trim();
    }

    private void fill() {
        // Five live streams. Ids 1 and 2 are in category 1 with numbers 10 and 9. Id 3 has an
        // empty category, id 4 has category 99, which is not in the list, and id 5 is in category
        // 2.
        db.replaceStreams("live", Arrays.asList(category("1", "News"), category("2", "Sports")), Arrays.asList(
                stream("10", "1", "1"), stream("9", "2", "1"), stream("2", "3", ""), stream("3", "4", "99"), stream("4", "5", "2")));
        db.replaceStreams("movie", Collections.singletonList(category("1", "Films")),
                Collections.singletonList(stream("1", "6", "1")));
    }

    @Test
    public void streamsByCategoryAreOfTheirTypeInNumberOrderWithUncategorizedOnesApart() {
        fill();
        assertEquals(2, db.getAllLiveCategories().size());
        // Category "0" returns every live stream sorted by number as a numeral: numbers 2, 3, 4, 9
        // and 10 give ids 3 4 5 2 1. Sorting the numbers as text would put 10 before 2.
        assertEquals("3 4 5 2 1", ids(db.getStreamsByCategory("0", "live")));
        assertEquals("2 1", ids(db.getStreamsByCategory("1", "live")));
        // The category name comes from the categories stored alongside the streams.
        assertEquals("News", db.getStreamsByCategory("1", "live").get(0).getCategoryName());
        assertEquals("Films", db.getStreamsByCategory("0", "movie").get(0).getCategoryName());
        // "-2" selects streams whose category is empty or unknown: ids 3 and 4.
        assertEquals("3 4", ids(db.getStreamsByCategory("-2", "live")));
        assertEquals(2, db.getStreamCountByCategory("-2", "live"));
        // Counts are per type: no movie lacks a category.
        assertEquals(0, db.getStreamCountByCategory("-2", "movie"));
        assertEquals(1, db.getStreamCountByCategory("2", "live"));

        // Replacing the live streams clears only the live type; the movie stays.
        db.replaceStreams("live", Collections.singletonList(category("1", "News")), Collections.singletonList(stream("1", "7", "1")));
        assertEquals("7", ids(db.getStreamsByCategory("0", "live")));
        assertEquals("6", ids(db.getStreamsByCategory("0", "movie")));
    }

    @Test
    public void streamsAreFoundByIdNumberAndFavourite() {
        fill();
        assertEquals("6", ids(db.getStreamsById(6)));
        // Number lookup is per type: number 9 exists among the live streams but not among the
        // movies.
        assertEquals("2", ids(db.getStreamsByNum("9", "live")));
        assertTrue(db.getStreamsByNum("9", "movie").isEmpty());
        // The first argument is the category and the second the stream id. Stream 2 is in category
        // 1, so asking for it under category 2 gives null.
        assertEquals("Stream 2", db.getFavouriteStream("1", "2").getName());
        assertNull(db.getFavouriteStream("2", "2"));
    }

    @Test
    public void theGuideOfAChannelIsInTheOrderOfItsTimes() {
        // "Middle" starts at 22:00 +0100, which is 21:00 UTC. Sorting by the raw strings would put
        // it last, so the expected order proves the times are parsed.
        List<EpgProgram> programmes = Arrays.asList(new EpgProgram("20261215220000 +0000", "20261215230000 +0000", "Late"),
                new EpgProgram("20261215200000 +0000", "20261215210000 +0000", "Early"),
                new EpgProgram("20261215220000 +0100", "20261215220000 +0000", "Middle"));
        db.replaceEpg(Collections.singletonMap("news.tv", programmes));
        ArrayList<EpgProgram> guide = db.getEpgByChannelId("news.tv");
        assertEquals("Early Middle Late", guide.get(0).getTitle() + " " + guide.get(1).getTitle() + " " + guide.get(2).getTitle());
        assertTrue(db.getEpgByChannelId("other.tv").isEmpty());
    }

    @Test
    public void onlyLockedCategoriesCount() {
        // One category is locked with status "1" and one unlocked with "0".
        for (String[] lock : new String[][]{{"1", "1"}, {"2", "0"}}) {
            ContentValues values = new ContentValues();
            values.put("category_id", lock[0]);
            values.put("lock_status", lock[1]);
            db.getWritableDatabase().insert("category_locks", null, values);
        }
        // Only status "1" counts as a lock, yet getCategoryLocks returns both rows, the "0" row
        // second.
        assertEquals(1, db.getLockCount());
        assertEquals(2, db.getCategoryLocks().size());
        assertEquals("0", db.getCategoryLocks().get(1).getLockStatus());
    }

    @Test
    public void favouritesAreKeptByStreamCategoryAndType() {
        CatchupDbHelper favourites = new CatchupDbHelper(RuntimeEnvironment.getApplication());
        CategoryItem item = new CategoryItem();
        item.setCategoryID("1");
        item.setStreamID(2);
        favourites.addToFavourite(item, "live");
        // The same stream and category are saved once under each type.
        favourites.addToFavourite(item, "movie");
        assertEquals(1, favourites.checkFavourite(2, "1", "live").size());
        // The category is part of the key, so the same stream under category 3 is not a favourite.
        assertTrue(favourites.checkFavourite(2, "3", "live").isEmpty());
        favourites.deleteFavourite(2, "1", "live");
        assertTrue(favourites.getAllFavourites("live").isEmpty());
        // Deleting the live favourite leaves the movie one in place.
        assertEquals(2, favourites.getAllFavourites("movie").get(0).getStreamID());
    }
}
