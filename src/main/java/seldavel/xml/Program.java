/*
 * Maps one programme entry, the l element inside a listings block. Its name, id, start and end are
 * required, and the rest are optional and stay null when absent. compareTo orders instances by
 * start, so a list of them can be sorted chronologically.
 */
package seldavel.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "l", strict = false)
public class Program implements Comparable {
    @Element
    private String id;
    @Element
    private String name;
    @Element
    private Long start;
    @Element
    private Long end;
    @Element(required = false)
    private String subtitle;
    @Element(required = false)
    private String description;
    @Element(required = false)
    private String genre;
    @Element(required = false)
    private Long season;
    @Element(required = false)
    private Long episode;

    public final String getDescription() { return description; }
    public final Long getEnd() { return end; }
    public final Long getEpisode() { return episode; }
    public final String getId() { return id; }
    public final String getGenre() { return genre; }
    public final String getName() { return name; }
    public final Long getSeason() { return season; }
    public final Long getStart() { return start; }
    public final String getSubtitle() { return subtitle; }

    /** Orders programmes by their start time. */
    @Override
    public final int compareTo(Object other) {
        // The raw Comparable takes Object, so an argument that is not a Program throws
        // ClassCastException here.
        Program o = (Program) other;
        // Both Long start values are unboxed for the comparison; for example, a start of 100
        // against 200 returns -1, and equal starts return 0.
        if (this.start > o.start) {
            return 1;
        } else if (this.start < o.start) {
            return -1;
        }
        return 0;
    }
}
