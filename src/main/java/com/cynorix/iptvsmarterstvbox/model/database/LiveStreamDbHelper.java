/*
 * Keeps the panel's catalogue in live_streams.db: categories and streams of each type, guide
 * programmes with a numeric start time, and category locks. The loaders in AppUtils replace whole
 * blocks of rows through replaceStreams and replaceEpg inside transactions. The screens read the
 * rows back through queries that join each stream to its category name. All stream reads go
 * through queryStreams, so they share one column list and one order, and category ids "0" and "-2"
 * have special meaning there.
 */
package com.cynorix.iptvsmarterstvbox.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.AppUtils;
import com.cynorix.iptvsmarterstvbox.model.Category;
import com.cynorix.iptvsmarterstvbox.model.LiveStream;
import com.cynorix.iptvsmarterstvbox.model.epg.EpgProgram;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The panel's categories and streams (type "live" or "movie"), the TV guide and the parental
 * locks of categories.
 */
public class LiveStreamDbHelper extends SQLiteOpenHelper {
    /**
     * The column order must match the LiveStream constructor, because queryStreams reads the
     * cursor by index 0 to 7.
     */
    private static final String STREAM_COLUMNS = "s.num, s.name, s.stream_id, s.stream_icon, s.epg_channel_id, "
            + "s.category_id, c.category_name, s.container_extension";
    /**
     * The LEFT JOIN keeps streams whose category is not listed, with a null category name.
     * Matching on type as well keeps a live and a movie category with the same id apart.
     */
    private static final String STREAMS_WITH_CATEGORY = "SELECT " + STREAM_COLUMNS + " FROM streams s "
            + "LEFT JOIN categories c ON c.category_id = s.category_id AND c.type = s.type ";
    /**
     * The subquery is tied to the stream's own type: a live stream in category "7" counts as
     * uncategorised when only a movie category "7" exists.
     */
    private static final String UNCATEGORIZED = "s.category_id NOT IN (SELECT category_id FROM categories WHERE type = s.type)";

    public LiveStreamDbHelper(Context context) {
        super(context, "live_streams.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables have no keys. Rows keep their insertion order by rowid, which the queries use
        // to break ties.
        db.execSQL("CREATE TABLE IF NOT EXISTS categories (category_id TEXT NOT NULL, category_name TEXT, type TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS streams (num TEXT, name TEXT, stream_id TEXT NOT NULL, stream_icon TEXT, "
                + "epg_channel_id TEXT, category_id TEXT NOT NULL, container_extension TEXT, type TEXT NOT NULL)");
        // start_ms holds the start in epoch milliseconds, so the guide sorts by instant rather
        // than by text.
        db.execSQL("CREATE TABLE IF NOT EXISTS epg (channel_id TEXT NOT NULL, start TEXT, stop TEXT, title TEXT, start_ms INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS category_locks (category_id TEXT NOT NULL, lock_status TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<Category> getAllLiveCategories() {
        ArrayList<Category> categories = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT category_id, category_name FROM categories WHERE type = 'live' ORDER BY rowid", null);
        while (cursor.moveToNext()) {
            Category category = new Category();
            category.setCategoryId(cursor.getString(0));
            category.setCategoryName(cursor.getString(1));
            categories.add(category);
        }
        cursor.close();
        return categories;
    }

    /** "-2" counts the streams whose category the panel does not list. */
    public int getStreamCountByCategory(String categoryId, String type) {
        Cursor cursor;
        // "-2" uses the same uncategorised test as getStreamsByCategory, so the count matches that
        // list.
        if (categoryId.equals("-2")) {
            cursor = getReadableDatabase().rawQuery(
                    "SELECT COUNT(*) FROM streams s WHERE s.type = ? AND " + UNCATEGORIZED, new String[]{type});
        } else {
            cursor = getReadableDatabase().rawQuery(
                    "SELECT COUNT(*) FROM streams WHERE type = ? AND category_id = ?", new String[]{type, categoryId});
        }
        // COUNT(*) always returns exactly one row, so moveToFirst always succeeds.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /** "0" gives every stream of the type, "-2" those of no known category; sorted by number. */
    public ArrayList<LiveStream> getStreamsByCategory(String categoryId, String type) {
        if (categoryId.equals("0")) {
            return queryStreams("WHERE s.type = ?", type);
        } else if (categoryId.equals("-2")) {
            return queryStreams("WHERE s.type = ? AND " + UNCATEGORIZED, type);
        }
        return queryStreams("WHERE s.type = ? AND s.category_id = ?", type, categoryId);
    }

    public ArrayList<LiveStream> getStreamsById(int streamId) {
        // No type is given, so live and movie streams with that id both match.
        return queryStreams("WHERE s.stream_id = ?", String.valueOf(streamId));
    }

    public ArrayList<LiveStream> getStreamsByNum(String num, String type) {
        return queryStreams("WHERE s.num = ? AND s.type = ?", num, type);
    }

    /** The stream a favourite names, or null when the panel no longer has it. */
    public LiveStream getFavouriteStream(String categoryId, String streamId) {
        ArrayList<LiveStream> streams = queryStreams("WHERE s.category_id = ? AND s.stream_id = ?", categoryId, streamId);
        // With several matches, the first in queryStreams order is returned.
        return streams.isEmpty() ? null : streams.get(0);
    }

    private ArrayList<LiveStream> queryStreams(String where, String... args) {
        ArrayList<LiveStream> streams = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(
                STREAMS_WITH_CATEGORY + where + " ORDER BY CAST(s.num AS INTEGER), s.rowid", args);
        while (cursor.moveToNext()) {
            streams.add(new LiveStream(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                    cursor.getString(7)));
        }
        cursor.close();
        return streams;
    }

    /** The programmes of a guide channel, in the order they are shown. */
    public ArrayList<EpgProgram> getEpgByChannelId(String channelId) {
        ArrayList<EpgProgram> programmes = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT start, stop, title FROM epg WHERE channel_id = ? ORDER BY start_ms", new String[]{channelId});
        while (cursor.moveToNext()) {
            programmes.add(new EpgProgram(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
        }
        cursor.close();
        return programmes;
    }

    public ArrayList<AllowedCategory> getCategoryLocks() {
        ArrayList<AllowedCategory> locks = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT category_id, lock_status FROM category_locks", null);
        while (cursor.moveToNext()) {
            locks.add(new AllowedCategory(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return locks;
    }

    /** The number of locked categories. */
    public int getLockCount() {
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM category_locks WHERE lock_status = '1'", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /** Replaces the categories and streams of one type ("live" or "movie") with the panel's. */
    public void replaceStreams(String type, List<Category> categories, List<LiveStream> streams) {
        SQLiteDatabase db = getWritableDatabase();
        // If anything throws before setTransactionSuccessful, endTransaction rolls back and the
        // old rows of this type stay.
        db.beginTransaction();
        try {
            // Only rows of this type are removed, so replacing "live" leaves the movies untouched.
            db.delete("categories", "type = ?", new String[]{type});
            db.delete("streams", "type = ?", new String[]{type});
            for (Category category : categories) {
                ContentValues values = new ContentValues();
                values.put("category_id", category.getCategoryId());
                values.put("category_name", category.getCategoryName());
                values.put("type", type);
                db.insert("categories", null, values);
            }
            for (LiveStream stream : streams) {
                ContentValues values = new ContentValues();
                values.put("num", stream.getNum());
                values.put("name", stream.getName());
                values.put("stream_id", stream.getStreamId());
                values.put("stream_icon", stream.getStreamIcon());
                values.put("epg_channel_id", stream.getEpgChannelId());
                // The category name is not stored with the stream; reads take it from the
                // categories table.
                values.put("category_id", stream.getCategoryId());
                values.put("container_extension", stream.getContainerExtension());
                values.put("type", type);
                db.insert("streams", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Replaces the whole guide with the given programmes of each guide channel. */
    public void replaceEpg(Map<String, List<EpgProgram>> guide) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deletes every channel's programmes, so a channel absent from the new guide loses its
            // old ones.
            db.delete("epg", null, null);
            for (Map.Entry<String, List<EpgProgram>> channel : guide.entrySet()) {
                for (EpgProgram programme : channel.getValue()) {
                    ContentValues values = new ContentValues();
                    values.put("channel_id", channel.getKey());
                    values.put("start", programme.getStart());
                    values.put("stop", programme.getStop());
                    values.put("title", programme.getTitle());
                    // Stored as null when the start is not an XMLTV time; parseGuide has already
                    // dropped such programmes.
                    values.put("start_ms", AppUtils.parseEpgTime(programme.getStart()));
                    db.insert("epg", null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
