/*
 * Immutable value for one series category row, read from a provider by queryCategories and written
 * back through toContentValues. queryCategories asks the provider for a fixed column list ordered
 * by getCategorySortOrder, which builds an ORDER BY clause from the category sorting setting and
 * the list of source ids in TvSettings. equals and hashCode leave out id, browsable and sortOrder.
 */
package app.catalog.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.settings2.SettingsStore;
import app.settings.TvSettings;

import java.util.ArrayList;
import java.util.Objects;

public final class SeriesCategory {
    public final Long id;
    public final String seriesCategoryId;
    public final Long sourceId;
    public final Boolean browsable;
    public final String title;
    public final Integer sortIndex;
    public final Integer sortOrder;
    public final String contentRating;
    public final Integer totalItems;
    public final Integer pageSize;

    public SeriesCategory(Long id,
                          String seriesCategoryId,
                          Long sourceId,
                          Boolean browsable,
                          String title,
                          Integer sortIndex,
                          Integer sortOrder,
                          String contentRating,
                          Integer totalItems,
                          Integer pageSize) {
        this.id = id;
        this.seriesCategoryId = seriesCategoryId;
        this.sourceId = sourceId;
        this.browsable = browsable;
        this.title = title;
        this.sortIndex = sortIndex;
        this.sortOrder = sortOrder;
        this.contentRating = contentRating;
        this.totalItems = totalItems;
        this.pageSize = pageSize;
    }

    /**
     * Setting 1 gives title only. Setting 0 gives sort_order with nulls last, then rows with no
     * source first, then each source's rows in list order when there are two or more source ids,
     * then sort_index and title; any other setting is the same without the sort_order part. With
     * setting 0 and source ids 3 and 5 the source part reads seriescategory.source_id = 3 DESC,
     * seriescategory.source_id = 5 DESC, so source 3 comes before 5.
     */
    public static String getCategorySortOrder(Context context) {
        SettingsStore settingsStore = new TvSettings(context);
        String order = "";
        if (settingsStore.getVodCategorySorting() == 0) {
            order = order + "seriescategory.sort_order IS NULL, seriescategory.sort_order, ";
        }
        if (settingsStore.getVodCategorySorting() != 1) {
            order = order + "seriescategory.source_id IS NULL DESC, ";
            // Each "source_id = X DESC" key is 1 for rows of that source and 0 otherwise, so DESC
            // lifts those rows; the keys are added only when there is more than one id.
            if (settingsStore.getSourceIds(true).size() > 1) {
                for (Integer save : settingsStore.getSourceIds(true)) {
                    order = new StringBuilder().append(order).append("seriescategory.source_id = ").append(save).append(" DESC, ").toString();
                }
            }
            order = order + "seriescategory.sort_index, ";
        }
        order = order + "seriescategory.title COLLATE NOCASE";
        return !TextUtils.isEmpty(order) ? order : null;
    }

    /**
     * Reads every row into a SeriesCategory; the column indices below follow the projection order,
     * so the two must change together. Nullable columns become null via isNull, browsable is true
     * only for the value 1, and _id is read without a null check. A null cursor gives an empty
     * list, and the cursor is closed in finally even when reading throws.
     */
    public static ArrayList queryCategories(Context context, Uri uri, ContentResolver contentResolver) {
        ArrayList<SeriesCategory> categories = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, new String[]{"_id", "series_category_id", "source_id", "browsable", "title", "sort_index", "sort_order", "content_rating", "total_items", "page_size"}, null, null, getCategorySortOrder(context));
            while (cursor != null && cursor.moveToNext()) {
                SeriesCategory category = new SeriesCategory(
                        cursor.getLong(0),
                        cursor.getString(1),
                        !cursor.isNull(2) ? Long.valueOf(cursor.getLong(2)) : null,
                        !cursor.isNull(3) ? cursor.getInt(3) == 1 : null,
                        cursor.getString(4),
                        !cursor.isNull(5) ? Integer.valueOf(cursor.getInt(5)) : null,
                        !cursor.isNull(6) ? Integer.valueOf(cursor.getInt(6)) : null,
                        cursor.getString(7),
                        !cursor.isNull(8) ? Integer.valueOf(cursor.getInt(8)) : null,
                        !cursor.isNull(9) ? Integer.valueOf(cursor.getInt(9)) : null);
                categories.add(category);
            }
            return categories;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Omits _id when id is -1; browsable is put as given, so a null browsable is written as NULL,
     * unlike the watched flags in Episode and Series.
     */
    public static ContentValues toContentValues(SeriesCategory category) {
        ContentValues values = new ContentValues();
        if (category.id != -1) {
            values.put("_id", category.id);
        }
        values.put("series_category_id", category.seriesCategoryId);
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

    /**
     * Leaves out id, browsable and sortOrder, so categories that differ only in those fields are
     * equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        SeriesCategory that = (SeriesCategory) obj;

        return Objects.equals(seriesCategoryId, that.seriesCategoryId) &&
                Objects.equals(sourceId, that.sourceId) &&
                Objects.equals(title, that.title) &&
                Objects.equals(sortIndex, that.sortIndex) &&
                Objects.equals(contentRating, that.contentRating) &&
                Objects.equals(totalItems, that.totalItems) &&
                Objects.equals(pageSize, that.pageSize);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(seriesCategoryId, sourceId, title, sortIndex, contentRating, totalItems, pageSize);
    }
}
