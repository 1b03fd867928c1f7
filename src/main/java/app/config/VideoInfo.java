/*
 * Binds the video_info block of a recorded item, with program details and, from ProgramCategories,
 * the category flags and getCategoryNames. name, duration and start_time are required; everything
 * else may be null.
 */
package app.config;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "video_info", strict = false)
public class VideoInfo extends ProgramCategories {

    @Element(required = false)
    private String actors;

    @Element(required = false)
    private String directors;

    /**
     * Unlike Program, duration here is a boxed Integer and start_time a boxed Long, and the
     * episode, season, star and year numbers are Integers rather than Longs, so code copying
     * values between the two types has to convert them.
     */
    @Element
    private Integer duration;

    @Element(required = false)
    private Integer episode_num;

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
    private String short_desc;

    @Element(required = false)
    private Integer stars_num;

    @Element(required = false)
    private Integer starsmax_num;

    @Element
    private Long start_time;

    @Element(required = false)
    private String subname;

    @Element(required = false)
    private String writers;

    @Element(required = false)
    private Integer year;

    @Element(required = false)
    private Boolean repeat;

    @Element(required = false)
    private Integer season_num;

    @Element(required = false)
    private String categories;

    /**
     * Never null after a successful parse, because duration is required.
     */
    public final Integer getDuration() {
        return this.duration;
    }

    public final String getImage() {
        return this.image;
    }

    public final String getLanguage() {
        return this.language;
    }

    public final String getName() {
        return this.name;
    }

    public final String getShortDesc() {
        return this.short_desc;
    }

    public final Long getStartTime() {
        return this.start_time;
    }
}
