/*
 * An immutable record of one stream row, with every value kept as text, numbers included. Built
 * from panel JSON, categoryName is null; built by LiveStreamDbHelper, it comes from a category
 * join and stays null when the panel lists no such category. The constructor's argument order is
 * the column order LiveStreamDbHelper reads by index.
 */
package com.cynorix.iptvsmarterstvbox.model;

/**
 * A live channel or a movie of the panel, with the name of its category.
 */
public class LiveStream {
    private final String num;
    private final String name;
    private final String streamId;
    private final String streamIcon;
    private final String epgChannelId;
    private final String categoryId;
    private final String categoryName;
    private final String containerExtension;

    public LiveStream(String num, String name, String streamId, String streamIcon, String epgChannelId,
                      String categoryId, String categoryName, String containerExtension) {
        this.num = num;
        this.name = name;
        this.streamId = streamId;
        this.streamIcon = streamIcon;
        this.epgChannelId = epgChannelId;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.containerExtension = containerExtension;
    }

    public String getNum() {
        return num;
    }

    public String getName() {
        return name;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getStreamIcon() {
        return streamIcon;
    }

    public String getEpgChannelId() {
        return epgChannelId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getContainerExtension() {
        return containerExtension;
    }
}
