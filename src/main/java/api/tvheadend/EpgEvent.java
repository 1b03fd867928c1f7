/*
 * Holds one programme guide event with camelCase fields, of which a subset have getters. It
 * implements Comparable on start time so event lists can be sorted chronologically, and maps the
 * JSON key new, a Java keyword, onto isNew.
 */
package api.tvheadend;

import com.google.gson.annotations.SerializedName;

public class EpgEvent implements Comparable {
    private Long episodeId;
    private Long episodeNumber;

    public final Long getEpisodeNumber() {
        return episodeNumber;
    }

    private Integer[] genre;

    public final Integer[] getGenre() {
        // Returns the array itself, not a copy.
        return genre;
    }

    @SerializedName("new")
    private Integer isNew;

    public final Integer getIsNew() {
        return isNew;
    }

    private Long nextEventId;
    private Long seasonNumber;

    public final Long getSeasonNumber() {
        return seasonNumber;
    }

    private String seriesLinkId;
    private Long start;

    public final Long getStart() {
        return start;
    }

    private Long stop;

    public final Long getStop() {
        return stop;
    }

    private String subtitle;

    public final String getSubtitle() {
        return subtitle;
    }

    private String summary;

    public final String getSummary() {
        return summary;
    }

    private String description;

    public final String getDescription() {
        return description;
    }

    @Override
    public final int compareTo(Object another) {
        // Uses the raw Comparable type, so the argument must be another EpgEvent or the cast
        // throws ClassCastException; both start values are unboxed, so a null start throws
        // NullPointerException. Example: starts 100 and 200 give -1, so the earlier event sorts
        // first; equal starts give 0.
        EpgEvent castAnother = (EpgEvent) another;
        return this.start > castAnother.start ? +1 : this.start < castAnother.start ? -1 : 0;
    }

    private String title;

    public final String getTitle() {
        return title;
    }

    private String channelName;
    private Long eventId;

    public final Long getEventId() {
        return eventId;
    }

    private String channelNumber;

    @SuppressWarnings("unused")
    private String channelUuid;

    private String image;

    public final String getImage() {
        return image;
    }

    private String hd;
    private String widescreen;
    private String subtitled;
    private String serieslinkUri;
    private String episodeUrl;
}
