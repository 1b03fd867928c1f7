/*
 * Immutable movie category of six nullable fields, exposed through Lombok getters named without
 * the m_ prefix, such as getName(). To change a field, toBuilder copies every field into a mutable
 * MovieCategoryBuilder, the caller edits its public fields, and build() makes a new instance.
 * isEmpty reports whether all six fields are null, and MovieCategoryStore.removeEmpty uses it to
 * drop entries.
 */
package app.iptv.model;

import androidx.annotation.Nullable;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(prefix = "m_")
public final class MovieCategory {
    @Getter(onMethod_ = { @Nullable }) private final String m_MovieCategoryId;
    @Getter(onMethod_ = { @Nullable }) private final String m_Name;
    @Getter(onMethod_ = { @Nullable }) private final Boolean m_Browsable;
    @Getter(onMethod_ = { @Nullable }) private final Integer m_Index;
    @Getter(onMethod_ = { @Nullable }) private final Integer m_SortOrder;
    @Getter(onMethod_ = { @Nullable }) private final String m_ContentRating;

    public MovieCategory(
            Boolean browsable,
            Integer index,
            Integer sortOrder,
            String movieCategoryId,
            String name,
            String contentRating
    ) {
        this.m_MovieCategoryId = movieCategoryId;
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
    public static MovieCategoryBuilder toBuilder(MovieCategory movieCategory) {
        MovieCategoryBuilder builder = new MovieCategoryBuilder();
        builder.movieCategoryId = movieCategory.m_MovieCategoryId;
        builder.name = movieCategory.m_Name;
        builder.browsable = movieCategory.m_Browsable;
        builder.index = movieCategory.m_Index;
        builder.sortOrder = movieCategory.m_SortOrder;
        builder.contentRating = movieCategory.m_ContentRating;
        return builder;
    }

    /**
     * True only when every field is null; a category with just an index set, for example, is kept
     * by removeEmpty.
     */
    public boolean isEmpty() {
        return m_MovieCategoryId == null
                && m_Name == null
                && m_Browsable == null
                && m_Index == null
                && m_SortOrder == null
                && m_ContentRating == null;
    }

    public static final class MovieCategoryBuilder {
        public String movieCategoryId;
        public String name;
        public Boolean browsable;
        public Integer index;
        public Integer sortOrder;
        public String contentRating;

        /**
         * Maps the named fields onto the constructor's positional order, which starts with
         * browsable, index and sortOrder rather than the id.
         */
        public MovieCategory build() {
            return new MovieCategory(browsable, index, sortOrder, movieCategoryId, name, contentRating);
        }
    }
}
