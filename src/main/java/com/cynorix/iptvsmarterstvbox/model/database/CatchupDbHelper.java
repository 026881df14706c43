/*
 * Stores favourites in favourites.db as rows of category id, stream id and a stream type, which
 * keeps lists of different types apart. Callers add or delete one row at a time and read lists
 * back through queryFavourites, oldest first. A stream counts as a favourite only under the
 * category it was added from.
 */
package com.cynorix.iptvsmarterstvbox.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cynorix.iptvsmarterstvbox.model.CategoryItem;

import java.util.ArrayList;

/**
 * The user's favourites: a stream with the category it was added from, by stream type.
 */
public class CatchupDbHelper extends SQLiteOpenHelper {

    public CatchupDbHelper(Context context) {
        super(context, "favourites.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no unique constraint, so adding the same favourite twice keeps two rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS favourites (category_id TEXT, stream_id INTEGER NOT NULL, type TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<CategoryItem> getAllFavourites(String type) {
        return queryFavourites("type = ?", type);
    }

    /** The favourites that match; an empty list when the stream is not a favourite. */
    public ArrayList<CategoryItem> checkFavourite(int streamId, String categoryId, String type) {
        // All three values must match, so the same stream added from another category is a
        // separate favourite.
        return queryFavourites("stream_id = ? AND category_id = ? AND type = ?", String.valueOf(streamId), categoryId, type);
    }

    private ArrayList<CategoryItem> queryFavourites(String where, String... args) {
        ArrayList<CategoryItem> favourites = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("favourites", new String[]{"category_id", "stream_id"},
                where, args, null, null, "rowid");
        while (cursor.moveToNext()) {
            CategoryItem item = new CategoryItem();
            item.setCategoryID(cursor.getString(0));
            item.setStreamID(cursor.getInt(1));
            favourites.add(item);
        }
        cursor.close();
        return favourites;
    }

    public void addToFavourite(CategoryItem item, String type) {
        ContentValues values = new ContentValues();
        values.put("category_id", item.getCategoryID());
        values.put("stream_id", item.getStreamID());
        values.put("type", type);
        getWritableDatabase().insert("favourites", null, values);
    }

    public void deleteFavourite(int streamId, String categoryId, String type) {
        // Removes every matching row, duplicates included.
        getWritableDatabase().delete("favourites", "stream_id = ? AND category_id = ? AND type = ?",
                new String[]{String.valueOf(streamId), categoryId, type});
    }
}
