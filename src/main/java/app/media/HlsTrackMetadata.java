/*
 * Holds an immutable description of one HLS rendition group: a group id, a name and an ordered
 * list of variant descriptions. Each variant records its bitrate, width, codecs string and the ids
 * of the audio, subtitle and closed-caption groups it refers to. Both classes compare and hash by
 * value, with null strings allowed and treated as equal to each other. The media-tag entry methods
 * add no media info and report neither a format nor bytes.
 */
package app.media;

import android.text.TextUtils;

import common.MediaInfo;
import common.MediaTags;
import common.StreamFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class HlsTrackMetadata implements MediaTags.Entry {

    public final String groupId;
    public final String name;
    public final List<Variant> variants;

    public static final class Variant {

        public final int bitrate;
        public final int width;
        public final String codecs;
        public final String audioGroupId;
        public final String subtitlesGroupId;
        /**
         * Any of the four strings may be null; equals and hashCode treat null as a distinct value
         * rather than failing.
         */
        public final String closedCaptionsGroupId;

        public Variant(int bitrate, int width, String codecs, String audioGroupId, String subtitlesGroupId, String closedCaptionsGroupId) {
            this.bitrate = bitrate;
            this.width = width;
            this.codecs = codecs;
            this.audioGroupId = audioGroupId;
            this.subtitlesGroupId = subtitlesGroupId;
            this.closedCaptionsGroupId = closedCaptionsGroupId;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj != null && Variant.class == obj.getClass()) {
                Variant variant = (Variant) obj;
                // TextUtils.equals treats two nulls as equal, so variants that both lack, say, a
                // subtitles group still match.
                return this.bitrate == variant.bitrate && this.width == variant.width && TextUtils.equals(this.codecs, variant.codecs) && TextUtils.equals(this.audioGroupId, variant.audioGroupId) && TextUtils.equals(this.subtitlesGroupId, variant.subtitlesGroupId) && TextUtils.equals(this.closedCaptionsGroupId, variant.closedCaptionsGroupId);
            }
            return false;
        }

        @Override
        public final int hashCode() {
            // The hash follows the usual 31-multiplier chain over the fields in the order equals
            // compares them, with 0 for null strings. Bitrate 100 and width 2, for example, give
            // (100*31+2)*31 before the strings are added.
            int result = ((this.bitrate * 31) + this.width) * 31;
            String codecs = this.codecs;
            int codecsHash = (result + (codecs != null ? codecs.hashCode() : 0)) * 31;
            String audioGroupId = this.audioGroupId;
            int audioHash = (codecsHash + (audioGroupId != null ? audioGroupId.hashCode() : 0)) * 31;
            String subtitlesGroupId = this.subtitlesGroupId;
            int subtitlesHash = (audioHash + (subtitlesGroupId != null ? subtitlesGroupId.hashCode() : 0)) * 31;
            String closedCaptionsGroupId = this.closedCaptionsGroupId;
            return subtitlesHash + (closedCaptionsGroupId != null ? closedCaptionsGroupId.hashCode() : 0);
        }
    }

    public HlsTrackMetadata(String groupId, String name, List<Variant> variants) {
        this.groupId = groupId;
        this.name = name;
        // The list is copied before being wrapped, so later changes to the caller's list do not
        // change this object and the field cannot be modified through it.
        this.variants = Collections.unmodifiableList(new ArrayList<>(variants));
    }

    @Override
    public final void populateMediaInfo(MediaInfo.Builder builder) {
    }

    @Override
    public final StreamFormat getFormat() {
        return null;
    }

    @Override
    public final byte[] getBytes() {
        return null;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && HlsTrackMetadata.class == obj.getClass()) {
            HlsTrackMetadata hlsTrackMetadata = (HlsTrackMetadata) obj;
            // Variant lists must match element by element in the same order; the same variants in
            // a different order are not equal.
            return TextUtils.equals(this.groupId, hlsTrackMetadata.groupId) && TextUtils.equals(this.name, hlsTrackMetadata.name) && this.variants.equals(hlsTrackMetadata.variants);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        String groupId = this.groupId;
        int result = (groupId != null ? groupId.hashCode() : 0) * 31;
        String name = this.name;
        return this.variants.hashCode() + ((result + (name != null ? name.hashCode() : 0)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("HlsTrackMetadataEntry");
        String groupId = this.groupId;
        // The group id and name are appended only when groupId is non-null; otherwise only the
        // prefix is returned.
        sb.append(groupId != null ? androidx.activity.f_2.d(androidx.activity.result.d_2.f(" [", groupId, ", "), this.name, "]") : "");
        return sb.toString();
    }
}
