/*
 * Immutable series category of six nullable fields, exposed through Lombok getters named without
 * the m_ prefix, such as getSeriesCategoryId(). To change a field, toBuilder copies every field
 * into a mutable SeriesCategoryBuilder, the caller edits its public fields, and build() makes a
 * new instance. isEmpty reports whether all six fields are null, and
 * SeriesCategoryStore.removeEmpty uses it to drop entries.
 */
package app.iptv.model;

import androidx.annotation.Nullable;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(prefix = "m_")
public final class SeriesCategory {
    @Getter(onMethod_ = { @Nullable }) private final String m_SeriesCategoryId;
    @Getter(onMethod_ = { @Nullable }) private final String m_Name;
    @Getter(onMethod_ = { @Nullable }) private final Boolean m_Browsable;
    @Getter(onMethod_ = { @Nullable }) private final Integer m_Index;
    @Getter(onMethod_ = { @Nullable }) private final Integer m_SortOrder;
    @Getter(onMethod_ = { @Nullable }) private final String m_ContentRating;

    public SeriesCategory(
            Boolean browsable,
            Integer index,
            Integer sortOrder,
            String seriesCategoryId,
            String name,
            String contentRating
    ) {
        this.m_SeriesCategoryId = seriesCategoryId;
        this.m_Name = name;
        this.m_Browsable = browsable;
        this.m_Index = index;
        this.m_SortOrder = sortOrder;
        this.m_ContentRating = contentRating;
    }

    /**
     * Static, so the category is passed in; a null argument throws NullPointerException on the
     * first field read.
     */
    public static SeriesCategoryBuilder toBuilder(SeriesCategory seriesCategory) {
        SeriesCategoryBuilder builder = new SeriesCategoryBuilder();
        builder.seriesCategoryId = seriesCategory.m_SeriesCategoryId;
        builder.name = seriesCategory.m_Name;
        builder.browsable = seriesCategory.m_Browsable;
        builder.index = seriesCategory.m_Index;
        builder.sortOrder = seriesCategory.m_SortOrder;
        builder.contentRating = seriesCategory.m_ContentRating;
        return builder;
    }

    /**
     * True only when every field is null; a category with just a sortOrder set, for example, is
     * kept by removeEmpty.
     */
    public boolean isEmpty() {
        return m_SeriesCategoryId == null
                && m_Name == null
                && m_Browsable == null
                && m_Index == null
                && m_SortOrder == null
                && m_ContentRating == null;
    }

    public static final class SeriesCategoryBuilder {
        public String seriesCategoryId;
        public String name;
        public Boolean browsable;
        public Integer index;
        public Integer sortOrder;
        public String contentRating;

        /**
         * Maps the named fields onto the constructor's positional order, which starts with
         * browsable, index and sortOrder rather than the id.
         */
        public SeriesCategory build() {
            return new SeriesCategory(browsable, index, sortOrder, seriesCategoryId, name, contentRating);
        }
    }
}
