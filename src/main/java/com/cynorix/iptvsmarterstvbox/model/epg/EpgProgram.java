/*
 * An immutable guide programme that keeps its times as XMLTV text. LiveStreamDbHelper.replaceEpg
 * converts the start with AppUtils.parseEpgTime so that the guide sorts by instant.
 */
package com.cynorix.iptvsmarterstvbox.model.epg;

/**
 * A guide programme; start and stop are XMLTV times such as "20261215200000 +0000".
 */
public class EpgProgram {
    private final String start;
    private final String stop;
    private final String title;

    public EpgProgram(String start, String stop, String title) {
        this.start = start;
        this.stop = stop;
        this.title = title;
    }

    public String getStart() {
        return start;
    }

    public String getStop() {
        return stop;
    }

    public String getTitle() {
        return title;
    }
}
