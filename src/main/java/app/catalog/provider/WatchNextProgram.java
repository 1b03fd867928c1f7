/*
 * Turns one watch-next program into the column/value map a content provider insert or update
 * takes, and gives the program value equality. Each field is a nullable boxed value set once by
 * the constructor. toContentValues reads those fields and writes them under fixed column names.
 * equals and hashCode compare a shared subset of them, so programs can be deduplicated in sets or
 * maps whatever row id they carry.
 */
package app.catalog.provider;

import android.content.ContentValues;
import android.net.Uri;

import java.util.Objects;

public final class WatchNextProgram
{
    /**
     * Writes one entry per column in a fixed order, and each call builds a new map. Uri fields are
     * stored as their string form. The availability field is not among the columns written.
     */
    public static ContentValues toContentValues(WatchNextProgram program)
    {
        final ContentValues values = new ContentValues();
        // An id of -1 leaves _id out, so the row carries no key of its own. A null id is put as a
        // null value, like any other null field.
        if (program.id == null || program.id != -1) values.put("_id", program.id);
        // Every field is a boxed type, so a null field is stored as a null column value rather
        // than left out of the map.
        values.put("package_name", program.packageName);
        values.put("type", program.type);
        values.put("watch_next_type", program.watchNextType);
        values.put("season_display_number", program.seasonDisplayNumber);
        values.put("episode_display_number", program.episodeDisplayNumber);
        values.put("title", program.title);
        values.put("short_description", program.shortDescription);
        values.put("last_engagement_time_utc_millis", program.lastEngagementTimeUtcMillis);
        values.put("last_playback_position_millis", program.lastPlaybackPositionMillis);
        values.put("duration_millis", program.durationMillis);
        // A null Uri stays null instead of becoming the text "null", which toString on a null
        // reference could never give anyway.
        values.put("poster_art_uri", program.posterArtUri != null ? program.posterArtUri.toString() : null);
        values.put("poster_art_aspect_ratio", program.posterArtAspectRatio);
        values.put("internal_provider_id", program.internalProviderId);
        values.put("intent_uri", program.intentUri != null ? program.intentUri.toString() : null);
        values.put("internal_provider_flag1", program.internalProviderFlag1);
        values.put("internal_provider_flag2", program.internalProviderFlag2);
        return values;
    }

    /**
     * Row key, which may be null; the value -1 makes toContentValues leave the _id column out
     * altogether.
     */
    public final Long id;

    public final String packageName;

    public final Integer type;

    public final Integer watchNextType;

    public final String seasonDisplayNumber;

    public final String episodeDisplayNumber;

    public final String title;

    public final String shortDescription;

    public final Long lastEngagementTimeUtcMillis;

    public final Long lastPlaybackPositionMillis;

    public final Long durationMillis;

    public final Uri posterArtUri;

    public final Integer posterArtAspectRatio;

    public final String internalProviderId;

    public final Uri intentUri;

    public final Long internalProviderFlag1;

    public final Long internalProviderFlag2;

    /**
     * Held on the object only: toContentValues does not write it, and equals and hashCode do not
     * compare it.
     */
    public final Integer availability;

    /**
     * Stores each argument as given, with no checks, so any field may be null.
     */
    public WatchNextProgram(
            Long id,
            String packageName,
            Integer type,
            Integer watchNextType,
            String seasonDisplayNumber,
            String episodeDisplayNumber,
            String title,
            String shortDescription,
            Long lastEngagementTimeUtcMillis,
            Long lastPlaybackPositionMillis,
            Long durationMillis,
            Uri posterArtUri,
            Integer posterArtAspectRatio,
            String internalProviderId,
            Uri intentUri,
            Long internalProviderFlag1,
            Long internalProviderFlag2,
            Integer availability
    )
    {
        this.id = id;
        this.packageName = packageName;
        this.type = type;
        this.watchNextType = watchNextType;
        this.seasonDisplayNumber = seasonDisplayNumber;
        this.episodeDisplayNumber = episodeDisplayNumber;
        this.title = title;
        this.shortDescription = shortDescription;
        this.lastEngagementTimeUtcMillis = lastEngagementTimeUtcMillis;
        this.lastPlaybackPositionMillis = lastPlaybackPositionMillis;
        this.durationMillis = durationMillis;
        this.posterArtUri = posterArtUri;
        this.posterArtAspectRatio = posterArtAspectRatio;
        this.internalProviderId = internalProviderId;
        this.intentUri = intentUri;
        this.internalProviderFlag1 = internalProviderFlag1;
        this.internalProviderFlag2 = internalProviderFlag2;
        this.availability = availability;
    }

    /**
     * Compares every field except id and availability. A program read back with id 7 therefore
     * equals the same program built with id -1.
     */
    @Override
    public boolean equals(Object other)
    {
        if (this == other) return true;
        if (other == null) return false;
        // Requires the exact same class, so an object of any other type, even one with matching
        // values, is never equal.
        if (WatchNextProgram.class != other.getClass()) return false;
        final WatchNextProgram that = (WatchNextProgram) other;
        return Objects.equals(this.packageName, that.packageName)
                && Objects.equals(this.type, that.type)
                && Objects.equals(this.watchNextType, that.watchNextType)
                && Objects.equals(this.seasonDisplayNumber, that.seasonDisplayNumber)
                && Objects.equals(this.episodeDisplayNumber, that.episodeDisplayNumber)
                && Objects.equals(this.title, that.title)
                && Objects.equals(this.shortDescription, that.shortDescription)
                && Objects.equals(this.lastEngagementTimeUtcMillis, that.lastEngagementTimeUtcMillis)
                && Objects.equals(this.lastPlaybackPositionMillis, that.lastPlaybackPositionMillis)
                && Objects.equals(this.durationMillis, that.durationMillis)
                && Objects.equals(this.posterArtUri, that.posterArtUri)
                && Objects.equals(this.posterArtAspectRatio, that.posterArtAspectRatio)
                && Objects.equals(this.internalProviderId, that.internalProviderId)
                && Objects.equals(this.intentUri, that.intentUri)
                && Objects.equals(this.internalProviderFlag1, that.internalProviderFlag1)
                && Objects.equals(this.internalProviderFlag2, that.internalProviderFlag2);
    }

    /**
     * Hashes the same sixteen fields that equals compares, so equal programs get equal hashes. A
     * field added to one of the two methods must be added to the other.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(packageName, type, watchNextType, seasonDisplayNumber, episodeDisplayNumber,
                title, shortDescription, lastEngagementTimeUtcMillis, lastPlaybackPositionMillis,
                durationMillis, posterArtUri, posterArtAspectRatio, internalProviderId, intentUri,
                internalProviderFlag1, internalProviderFlag2);
    }


}
