/*
 * Binds one guide program element and, through ProgramCategories, its category flags, so
 * getCategoryNames works on any parsed program. name, duration and start_time are required;
 * duration and start_time are primitive longs and so can never be null, while every other field is
 * optional and may read as null. Programs are Comparable by start time, which lets a list of them
 * be sorted chronologically.
 */
package app.config;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "program", strict = false)
public class Program extends ProgramCategories implements Comparable {

    @Element(required = false)
    private String actors;

    @Element(required = false)
    private String categories;

    @Element(required = false)
    private String directors;

    /**
     * Primitive and required: a program element without duration fails to parse rather than
     * defaulting to zero.
     */
    @Element
    private long duration;

    @Element(required = false)
    private String guests;

    @Element(required = false)
    private Boolean hdtv;

    @Element(required = false)
    private String image;

    @Element(required = false)
    private String language;

    @Element
    private String name;

    @Element(required = false)
    private String producers;

    @Element(required = false)
    private String program_id;

    @Element(required = false)
    private String short_desc;

    @Element
    private long start_time;

    @Element(required = false)
    private String subname;

    @Element(required = false)
    private String writers;

    @Element(required = false)
    private Boolean repeat;

    @Element(required = false)
    private Boolean is_record;

    @Element(required = false)
    private Boolean is_repeat_record;

    @Element(required = false)
    private Boolean is_series;

    @Element(required = false)
    private Boolean is_record_conflict;

    /**
     * Year, season, episode and star numbers are boxed Longs and stay null when the guide omits
     * them.
     */
    @Element(required = false)
    private Long year;

    @Element(required = false)
    private Long season_num;

    @Element(required = false)
    private Long episode_num;

    @Element(required = false)
    private Long stars_num;

    @Element(required = false)
    private Long starsmax_num;

    // orders programs by start time
    @Override
    public final int compareTo(Object obj) {
        // A non-Program argument throws ClassCastException here. Example: starts 100 and 200 give
        // -1, the reverse gives 1, and equal starts give 0.
        Program other = (Program) obj;
        long j = this.start_time;
        long j2 = other.start_time;
        return j > j2 ? 1 : j < j2 ? -1 : 0;
    }

    public final long getDuration() {
        return this.duration;
    }

    public final Long getEpisodeNum() {
        return this.episode_num;
    }

    public final String getImage() {
        return this.image;
    }

    public final Boolean getIsRecord() {
        return this.is_record;
    }

    public final Boolean getIsRepeatRecord() {
        return this.is_repeat_record;
    }

    public final String getName() {
        return this.name;
    }

    public final String getProgramId() {
        return this.program_id;
    }

    public final Long getSeasonNum() {
        return this.season_num;
    }

    public final String getShortDesc() {
        return this.short_desc;
    }

    public final long getStartTime() {
        return this.start_time;
    }

    public final String getSubname() {
        return this.subname;
    }
}
