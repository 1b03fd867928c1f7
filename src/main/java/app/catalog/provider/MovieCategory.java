/*
 * Reads movie category rows from a content provider into immutable objects, builds the ORDER BY
 * clause for that query from the sorting settings, and turns a category back into ContentValues
 * for writing. queryCategories requests ten columns and reads them by fixed position, maps
 * nullable numeric columns to null instead of 0, and closes the cursor even when reading throws.
 * Equality uses only the identifying and display fields.
 */
package app.catalog.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import app.settings.TvSettings;
import app.settings2.SettingsStore;

import java.util.ArrayList;
import java.util.Objects;

/**
 * A class used as data objects on movie category table.
 */
public final class MovieCategory {

    /**
     * The build-in _ID column contains the row ID.
     */
    public final Long rowId;
    public final String movieCategoryId;
    public final Long sourceId;
    public final Boolean browsable;
    public final String title;
    public final Integer sortIndex;
    public final Integer sortOrder;
    public final String contentRating;
    public final Integer totalItems;
    public final Integer pageSize;

    public static ArrayList<MovieCategory> queryCategories(Context context, Uri uri, ContentResolver resolver) {
        final ArrayList<MovieCategory> categories = new ArrayList<>();
        Cursor cursor = null;

        try {
            // Columns are read below by index, so this projection's order must stay in step with
            // the getters; selection and its arguments are null, so every row the URI yields is
            // returned.
            cursor = resolver.query(uri,
                    new String[] {
                            "_id",
                            "movie_category_id",
                            "source_id",
                            "browsable",
                            "title",
                            "sort_index",
                            "sort_order",
                            "content_rating",
                            "total_items",
                            "page_size",
                    }, null, null, buildOrderClause(context));

            // A null cursor from the resolver yields an empty list instead of an exception.
            while (cursor != null && cursor.moveToNext()) {
                // _id is read without a null check, so every row is expected to carry one.
                Long id = cursor.getLong(0);
                String categoryId = cursor.getString(1);
                Long sourceId = !cursor.isNull(2) ? cursor.getLong(2) : null;
                // Only 1 maps to true; any other stored integer, such as 0 or 2, maps to false,
                // and SQL NULL stays null.
                Boolean browsable = !cursor.isNull(3) ? (cursor.getInt(3) == 1) : null;
                String title = cursor.getString(4);
                Integer sortIndex = !cursor.isNull(5) ? cursor.getInt(5) : null;
                Integer sortOrder = !cursor.isNull(6) ? cursor.getInt(6) : null;
                String contentRating = cursor.getString(7);
                Integer totalItems = !cursor.isNull(8) ? cursor.getInt(8) : null;
                Integer pageSize = !cursor.isNull(9) ? cursor.getInt(9) : null;
                categories.add(new MovieCategory(id,categoryId,sourceId,browsable,title,sortIndex,sortOrder,
                        contentRating,totalItems,pageSize));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return categories;
    }

    public static String buildOrderClause(Context context) {
        SettingsStore settings = new TvSettings(context);
        String order = "";

        // Setting 0 sorts first by sort_order with null values last, since the IS NULL term is 0
        // for set values and 1 for null ones.
        if (settings.getVodCategorySorting() == 0) {
            order += "moviecategory.sort_order IS NULL, moviecategory.sort_order, ";
        }
        // Every setting other than 1 adds source and index ordering; setting 1 sorts by title
        // alone.
        if (settings.getVodCategorySorting() != 1) {
            // Rows with no source_id come first; then, when more than one source ID is returned,
            // each "= id DESC" term puts that source's rows before those of sources listed after
            // it.
            order += "moviecategory.source_id IS NULL DESC, ";
            if (settings.getSourceIds(true).size() > 1) {
                for (Integer sourceId : settings.getSourceIds(true)) {
                    order += "moviecategory.source_id = " + sourceId
                            + " DESC, ";
                }
            }
            order += "moviecategory.sort_index, ";
        }
        // The title term always ends the clause, so ties are broken case-insensitively. Example:
        // setting 0 with source IDs 3 and 5 gives "moviecategory.sort_order IS NULL,
        // moviecategory.sort_order, moviecategory.source_id IS NULL DESC, moviecategory.source_id
        // = 3 DESC, moviecategory.source_id = 5 DESC, moviecategory.sort_index,
        // moviecategory.title COLLATE NOCASE".
        order += "moviecategory.title COLLATE NOCASE";

        return !TextUtils.isEmpty(order) ? order : null;
    }

    /**
     * Returns the representation of this object as {@link ContentValues}.
     */
    public static ContentValues toContentValues(MovieCategory category) {
        ContentValues values = new ContentValues();
        // A rowId of -1 leaves _ID out so the provider assigns one on insert; the comparison
        // unboxes rowId, so a null rowId throws NullPointerException.
        if (category.rowId != -1) {
            values.put(BaseColumns._ID, category.rowId);
        }
        values.put("movie_category_id", category.movieCategoryId);
        values.put("source_id", category.sourceId);
        values.put("browsable", category.browsable);
        values.put("title", category.title);
        values.put("sort_index", category.sortIndex);
        values.put("sort_order", category.sortOrder);
        values.put("content_rating", category.contentRating);
        values.put("total_items", category.totalItems);
        values.put("page_size", category.pageSize);
        return values;
    }

    public MovieCategory(Long rowId, String movieCategoryId, Long sourceId, Boolean browsable, String title,
                          Integer sortIndex, Integer sortOrder, String contentRating, Integer totalItems,
                          Integer pageSize) {
        this.rowId = rowId;
        this.movieCategoryId = movieCategoryId;
        this.sourceId = sourceId;
        this.browsable = browsable;
        this.title = title;
        this.sortIndex = sortIndex;
        this.sortOrder = sortOrder;
        this.contentRating = contentRating;
        this.totalItems = totalItems;
        this.pageSize = pageSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || MovieCategory.class != o.getClass()) {
            return false;
        }
        MovieCategory that = (MovieCategory) o;
        // rowId, browsable and sortOrder are left out, so categories differing only in those
        // compare equal.
        return Objects.equals(movieCategoryId, that.movieCategoryId)
                && Objects.equals(sourceId, that.sourceId)
                && Objects.equals(title, that.title)
                && Objects.equals(sortIndex, that.sortIndex)
                && Objects.equals(contentRating, that.contentRating)
                && Objects.equals(totalItems, that.totalItems)
                && Objects.equals(pageSize, that.pageSize);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares.
        return Objects.hash(movieCategoryId, sourceId, title, sortIndex, contentRating, totalItems, pageSize);
    }
}
