/*
 * An immutable episode record. It is Serializable so that it can travel as a single Intent extra
 * to the player, which receives a copy and not the same object.
 */
package com.cynorix.iptvsmarterstvbox.model.series;

import java.io.Serializable;

/**
 * An episode of a series, handed to the episode player in its Intent.
 */
public class Episode implements Serializable {
    private final String id;
    private final String title;
    private final String containerExtension;

    public Episode(String id, String title, String containerExtension) {
        this.id = id;
        this.title = title;
        this.containerExtension = containerExtension;
    }

    /** The episode's stream id. */
    public String getId() {
        return id;
    }

    /** The episode's title. */
    public String getTitle() {
        return title;
    }

    /** The episode's container extension, such as "mkv". */
    public String getContainerExtension() {
        return containerExtension;
    }
}
