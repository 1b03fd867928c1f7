package app.catalog.provider;

import java.util.Arrays;
import java.util.Objects;

import app.iptv.model.ChannelRef;

/**
 * A row of the channel table of base.db (see app.db.DatabaseHelper); the fields carry the
 * column names.
 */
public class Channel {
    public final long id;
    public final String channelId;
    public final String epgId;
    public final Integer browsable;
    public final String displayNumber;
    public final String displayName;
    public final Long sourceId;
    public final String[] categories;
    public final Boolean timeshiftProhibited;
    public final Boolean recordingProhibited;
    public final Long watchedTime;
    public final Long watchedCategory;
    public final String logotype;
    public final Integer logotypeStyle;
    public final String contentRating;
    public final Integer catchupDays;
    public final String videoTrackId;
    public final String audioTrackId;
    public final String subtitleTrackId;
    public final Long epgShiftTime;
    public final Integer sortIndex;
    public final Integer sortOrder;
    public final Long lastUpdated;

    public Channel(Builder<?> b) {
        id = b.id;
        channelId = b.channelId;
        epgId = b.epgId;
        browsable = b.browsable;
        displayNumber = b.displayNumber;
        displayName = b.displayName;
        sourceId = b.sourceId;
        categories = b.categories;
        timeshiftProhibited = b.timeshiftProhibited;
        recordingProhibited = b.recordingProhibited;
        watchedTime = b.watchedTime;
        watchedCategory = b.watchedCategory;
        logotype = b.logotype;
        logotypeStyle = b.logotypeStyle;
        contentRating = b.contentRating;
        catchupDays = b.catchupDays;
        videoTrackId = b.videoTrackId;
        audioTrackId = b.audioTrackId;
        subtitleTrackId = b.subtitleTrackId;
        epgShiftTime = b.epgShiftTime;
        sortIndex = b.sortIndex;
        sortOrder = b.sortOrder;
        lastUpdated = b.lastUpdated;
    }

    public static Builder toBuilder(Channel channel) {
        return new Builder().from(channel);
    }

    public final boolean isBrowsable() {
        return browsable == null || browsable.intValue() != 0;
    }

    public final boolean isTimeshiftProhibited() {
        return Boolean.TRUE.equals(timeshiftProhibited);
    }

    public final boolean isRecordingProhibited() {
        return Boolean.TRUE.equals(recordingProhibited);
    }

    public final String getLogotype() {
        return logotype;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Channel)) return false;
        Channel c = (Channel) o;
        return id == c.id && Objects.equals(channelId, c.channelId) && Objects.equals(epgId, c.epgId)
                && Objects.equals(browsable, c.browsable) && Objects.equals(displayNumber, c.displayNumber)
                && Objects.equals(displayName, c.displayName) && Objects.equals(sourceId, c.sourceId)
                && Arrays.equals(categories, c.categories) && Objects.equals(timeshiftProhibited, c.timeshiftProhibited)
                && Objects.equals(recordingProhibited, c.recordingProhibited) && Objects.equals(watchedTime, c.watchedTime)
                && Objects.equals(watchedCategory, c.watchedCategory) && Objects.equals(logotype, c.logotype)
                && Objects.equals(logotypeStyle, c.logotypeStyle) && Objects.equals(contentRating, c.contentRating)
                && Objects.equals(catchupDays, c.catchupDays) && Objects.equals(videoTrackId, c.videoTrackId)
                && Objects.equals(audioTrackId, c.audioTrackId) && Objects.equals(subtitleTrackId, c.subtitleTrackId)
                && Objects.equals(epgShiftTime, c.epgShiftTime) && Objects.equals(sortIndex, c.sortIndex)
                && Objects.equals(sortOrder, c.sortOrder) && Objects.equals(lastUpdated, c.lastUpdated);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id) * 31 + Objects.hashCode(channelId);
    }

    /**
     * Mutable form of a channel row; build() makes the Channel.
     */
    @SuppressWarnings("unchecked")
    public static class Builder<T extends Builder<T>> {
        public long id = -1L;
        public String channelId;
        public String epgId;
        public Integer browsable;
        public String displayNumber;
        public String displayName;
        public Long sourceId;
        public String[] categories;
        public Boolean timeshiftProhibited;
        public Boolean recordingProhibited;
        public Long watchedTime;
        public Long watchedCategory;
        public String logotype;
        public Integer logotypeStyle;
        public String contentRating;
        public Integer catchupDays;
        public String videoTrackId;
        public String audioTrackId;
        public String subtitleTrackId;
        public Long epgShiftTime;
        public Integer sortIndex;
        public Integer sortOrder;
        public Long lastUpdated;

        public T from(Channel c) {
            id = c.id;
            channelId = c.channelId;
            epgId = c.epgId;
            browsable = c.browsable;
            displayNumber = c.displayNumber;
            displayName = c.displayName;
            sourceId = c.sourceId;
            categories = c.categories;
            timeshiftProhibited = c.timeshiftProhibited;
            recordingProhibited = c.recordingProhibited;
            watchedTime = c.watchedTime;
            watchedCategory = c.watchedCategory;
            logotype = c.logotype;
            logotypeStyle = c.logotypeStyle;
            contentRating = c.contentRating;
            catchupDays = c.catchupDays;
            videoTrackId = c.videoTrackId;
            audioTrackId = c.audioTrackId;
            subtitleTrackId = c.subtitleTrackId;
            epgShiftTime = c.epgShiftTime;
            sortIndex = c.sortIndex;
            sortOrder = c.sortOrder;
            lastUpdated = c.lastUpdated;
            return (T) this;
        }

        public T watchedTime(Long watchedTime) {
            this.watchedTime = watchedTime;
            return (T) this;
        }

        /** The time the channel was last watched (column watched_time). */
        public T modifiedAt(Long watchedTime) {
            this.watchedTime = watchedTime;
            return (T) this;
        }

        public T logotype(String logotype) {
            this.logotype = logotype;
            return (T) this;
        }

        public T sourceId(Long sourceId) {
            this.sourceId = sourceId;
            return (T) this;
        }

        public Channel build() {
            return new Channel(this);
        }
    }

    /**
     * The columns of a channel that the EPG sync needs; a ChannelRef whose id is the source's
     * channel id.
     */
    public static class ChannelInfo extends ChannelRef {
        public final Long rowId;
        public final String channelId;
        public final Long sourceId;
        public final Boolean recordingProhibited;
        public final String logotype;
        public final Integer catchupDays;

        public ChannelInfo(Long rowId, String name, String channelId, String epgId, Long sourceId,
                           Boolean recordingProhibited, String logotype, Integer catchupDays) {
            super(channelId, epgId, name);
            this.rowId = rowId;
            this.channelId = channelId;
            this.sourceId = sourceId;
            this.recordingProhibited = recordingProhibited;
            this.logotype = logotype;
            this.catchupDays = catchupDays;
        }

        public ChannelInfo(Channel channel) {
            this(channel.id, channel.displayName, channel.channelId, channel.epgId, channel.sourceId,
                    channel.recordingProhibited, channel.logotype, channel.catchupDays);
        }
    }

    /**
     * Row id, source and categories of a channel (the categories column split at commas).
     */
    public static final class ChannelRow {
        public final Long id;
        public final Long sourceId;
        public final String[] categories;

        public ChannelRow(Long id, Long sourceId, String categories) {
            this.id = id;
            this.sourceId = sourceId;
            this.categories = categories != null ? categories.split(",") : null;
        }
    }
}
