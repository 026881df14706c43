/*
 * Carries one favourites row between CatchupDbHelper and its callers: the category id as text and
 * the stream id as a number, as the table stores them.
 */
package com.cynorix.iptvsmarterstvbox.model;

/**
 * A favourite: the stream and the category it was added from.
 */
public class CategoryItem {
    private String categoryID;
    private int streamID;

    public String getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(String categoryID) {
        this.categoryID = categoryID;
    }

    public int getStreamID() {
        return streamID;
    }

    public void setStreamID(int streamID) {
        this.streamID = streamID;
    }
}
