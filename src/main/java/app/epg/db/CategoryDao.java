/*
 * Converts category rows between a content provider and ChannelEntry objects. queryCategories asks
 * the resolver for eight columns, ordered by the ORDER BY text that buildSortOrder builds from
 * TvSettings. It reads each row by column index into a CategoryRecordBuilder. toContentValues maps
 * an entry back to the same column names. The read loop depends on the projection order, so the
 * two must change together.
 */
package app.epg.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.catalog.provider.ChannelEntry;
import app.settings.TvSettings;

import java.util.ArrayList;

public final class CategoryDao
{
	@NonNull
	public static ArrayList<ChannelEntry> queryCategories(@NonNull Context context, @NonNull Uri uri, @NonNull ContentResolver cr)
	{
		ArrayList<ChannelEntry> result = new ArrayList<>();
		// Declared outside the try so the finally block can close it; it stays null if query
		// throws.
		Cursor cursor = null;
		try
		{
			String[] columns = new String[]{
					"_id",
					"source_id",
					"browsable",
					"category_id",
					"name",
					"sort_index",
					"sort_order",
					"content_rating"};
			String sortOrder = buildSortOrder(context);
			cursor = cr.query(uri, columns, null, null, sortOrder);
			// A null cursor from the resolver gives an empty list rather than an error.
			while (cursor != null && cursor.moveToNext())
			{
				CategoryRecordBuilder builder = new CategoryRecordBuilder();
				builder.id = cursor.getLong(0);
				builder.sourceId = cursor.isNull(1) ? null : cursor.getLong(1);
				// Only a stored 1 counts as true; NULL stays null and any other number becomes
				// false.
				builder.browsable = cursor.isNull(2) ? null : cursor.getInt(2) == 1;
				builder.categoryId = cursor.getString(3);
				builder.name = cursor.getString(4);
				builder.sortIndex = cursor.isNull(5) ? null : cursor.getInt(5);
				builder.sortOrder = cursor.isNull(6) ? null : cursor.getInt(6);
				builder.contentRating = cursor.getString(7);
				result.add(builder.build());
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	public static String buildSortOrder(@NonNull Context context)
	{
		String orderBy = "";
		TvSettings settings = new TvSettings(context);
		// Setting 0 puts categories that have a sort_order first, because IS NULL is false (0) for
		// them, and then orders those by the value.
		if (settings.getEpgCategorySorting() == 0)
			orderBy += "category.sort_order IS NULL, category.sort_order, ";
		if (settings.isEpgGroupSources())
		{
			// Rows with no source come first. Then one term per configured source moves its rows
			// ahead in list order: for sources 3 and 5 the terms are source_id = 3 DESC, source_id
			// = 5 DESC. With a single source the per-source terms are skipped.
			orderBy += "category.source_id IS NULL DESC, ";
			if (settings.getSourceIds(true).size() > 1)
			{
				for (Integer source : settings.getSourceIds(true))
				{
					orderBy += "category.source_id = " + source + " DESC, ";
				}
			}
		}
		// Any setting other than 1 keeps sort_index as a key; name is always the final tie-break.
		if (settings.getEpgCategorySorting() != 1)
			orderBy += "category.sort_index, ";
		orderBy += "category.name";
		return orderBy.isEmpty() ? null : orderBy;
	}

	@NonNull
	public static ContentValues toContentValues(@NonNull ChannelEntry entry)
	{
		ContentValues values = new ContentValues();
		// -1, the builder's default id, marks an entry not yet stored, so _id is left out.
		if (entry.id != -1)
			values.put("_id", entry.id);
		values.put("source_id", entry.sourceId);
		values.put("browsable", entry.browsable);
		values.put("category_id", entry.categoryId);
		values.put("name", entry.name);
		values.put("sort_index", entry.sortIndex);
		values.put("sort_order", entry.sortOrder);
		values.put("content_rating", entry.contentRating);
		return values;
	}

	public static final class CategoryRecordBuilder extends ChannelEntry.Builder<CategoryRecordBuilder>
	{
		public CategoryRecordBuilder()
		{
			this.id = -1L;
		}
	}
}
