/*
 * Runs channel lookups against the program URI that UriHelper builds, using the contentResolver
 * and context inherited from TvRepository. Both queries are ordered by ChannelDao.buildSortOrder
 * with a null uri. No search-position key is added even when a query string is passed.
 */
package app.epg.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.catalog.provider.Channel;
import app.catalog.provider.TvRepository;
import app.settings.UriHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class ChannelLoader extends TvRepository
{
	public ChannelLoader(@NonNull Context context)
	{
		super(context);
	}

	public final ArrayList<Long> queryChannelIds(
			@Nullable Integer sourceId, @Nullable Long categoryId, @Nullable String query, @Nullable Long genreMask)
	{
		Cursor cursor = null;
		ArrayList<Long> corpus;
		try
		{
			Uri uri = UriHelper.buildProgramUri(sourceId, categoryId, query, true, genreMask, null);
			cursor = contentResolver.query(uri, new String[]{"channel._id"}, null, null,
					ChannelDao.buildSortOrder(context, null));
			corpus = new ArrayList<>();
			// Only the _id column is read; a null cursor gives an empty list.
			while (cursor != null && cursor.moveToNext())
				corpus.add(cursor.getLong(0));
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return corpus;
	}

	@NonNull
	public final LinkedHashMap<Long, Channel> queryChannelMapForSearch()
	{
		// LinkedHashMap keeps the cursor's sort order. If an id appears in several rows, later
		// rows replace the value but the key keeps its first position.
		LinkedHashMap<Long, Channel> map = new LinkedHashMap<>();
		Cursor cursor = null;
		try
		{
			Uri uri = UriHelper.buildProgramUri(null, null, null, false, null, null);
			cursor = contentResolver.query(uri, new String[]{
							"channel._id",
							"channel.channel_id",
							"channel.source_id",
							"channel.sort_order"},
					null, null, ChannelDao.buildSortOrder(context, null));
			while (cursor != null && cursor.moveToNext())
			{
				// Only id, channel_id, source_id and sort_order are filled; other fields keep the
				// builder defaults.
				Channel.Builder builder = new ChannelDao.ChannelRecordBuilder();
				builder.id = cursor.getLong(0);
				builder.channelId = cursor.getString(1);
				builder.sourceId = cursor.getLong(2);
				builder.sortOrder = cursor.isNull(3) ? null : cursor.getInt(3);
				map.put(cursor.getLong(0), builder.build());
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return map;
	}
}
