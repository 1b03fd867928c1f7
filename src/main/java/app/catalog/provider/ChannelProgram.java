/*
 * Holds one program row's values and converts them into ContentValues keyed by column name for a
 * content provider write. Uri fields are written in their string form, and the _ID column is
 * written only when a usable row ID is present. Equality and hashing cover every field except
 * rowId.
 */
package app.catalog.provider;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Objects;

/**
 * Data object for a program row.
 */
public final class ChannelProgram {

    /**
     * The build-in _ID column contains the row ID.
     */
    public final Long rowId;
    public final String packageName;
    public final Long channelId;
    public final Integer type;
    public final String title;
    public final String shortDescription;
    public final Uri posterArtUri;
    public final Integer posterArtAspectRatio;
    public final String internalProviderId;
    public final Long weight;
    public final Uri intentUri;
    public final Long internalProviderFlag1;
    public final String previewVideoUri;

    public ChannelProgram(Long rowId, String packageName, Long channelId, Integer type,
                          String title, String shortDescription, Uri posterArtUri, Integer posterArtAspectRatio,
                           String internalProviderId, Long weight, Uri intentUri, Long internalProviderFlag1,
                           String previewVideoUri) {
        this.rowId = rowId;
        this.packageName = packageName;
        this.channelId = channelId;
        this.type = type;
        this.title = title;
        this.shortDescription = shortDescription;
        this.posterArtUri = posterArtUri;
        this.posterArtAspectRatio = posterArtAspectRatio;
        this.internalProviderId = internalProviderId;
        this.weight = weight;
        this.intentUri = intentUri;
        this.internalProviderFlag1 = internalProviderFlag1;
        this.previewVideoUri = previewVideoUri;
    }

    /**
     * Returns the representation of this object as {@link ContentValues}.
     */
    public static ContentValues toContentValues(ChannelProgram program) {
        ContentValues values = new ContentValues();
        // A null or -1 rowId leaves _ID out of the values, so the provider assigns the ID on
        // insert; any other value, including 0, is written.
        if (program.rowId != null && program.rowId != -1) {
            values.put(BaseColumns._ID, program.rowId);
        }
        // Null fields are stored as explicit null entries, so an update made with these values
        // sets those columns to NULL rather than leaving them unchanged.
        values.put("package_name", program.packageName);
        values.put("channel_id", program.channelId);
        values.put("type", program.type);
        values.put("title", program.title);
        values.put("short_description", program.shortDescription);
        // A Uri is stored through toString; a null Uri becomes a null column value.
        values.put("poster_art_uri", program.posterArtUri != null
                ? program.posterArtUri.toString() : null);
        values.put("poster_art_aspect_ratio", program.posterArtAspectRatio);
        values.put("internal_provider_id", program.internalProviderId);
        values.put("weight", program.weight);
        values.put("intent_uri", program.intentUri != null
                ? program.intentUri.toString() : null);
        values.put("internal_provider_flag1", program.internalProviderFlag1);
        values.put("preview_video_uri", program.previewVideoUri);
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || ChannelProgram.class != o.getClass()) {
            return false;
        }
        ChannelProgram that = (ChannelProgram) o;
        // rowId is left out, so a program with a row ID and an otherwise identical one without
        // compare equal.
        return Objects.equals(packageName, that.packageName)
                && Objects.equals(channelId, that.channelId)
                && Objects.equals(type, that.type)
                && Objects.equals(title, that.title)
                && Objects.equals(shortDescription, that.shortDescription)
                && Objects.equals(posterArtUri, that.posterArtUri)
                && Objects.equals(posterArtAspectRatio, that.posterArtAspectRatio)
                && Objects.equals(internalProviderId, that.internalProviderId)
                && Objects.equals(weight, that.weight)
                && Objects.equals(intentUri, that.intentUri)
                && Objects.equals(internalProviderFlag1, that.internalProviderFlag1)
                && Objects.equals(previewVideoUri, that.previewVideoUri);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal programs always hash alike.
        return Objects.hash(packageName, channelId, type, title, shortDescription, posterArtUri,
                posterArtAspectRatio, internalProviderId, weight, intentUri, internalProviderFlag1,
                previewVideoUri);
    }

}
