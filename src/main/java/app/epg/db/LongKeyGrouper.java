/*
 * Collects the ContentItem objects passed to accept into per-channel lists held in a
 * caller-supplied LongSparseArray, keyed by each item's channelId and kept in arrival order.
 */
package app.epg.db;

import android.util.LongSparseArray;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import app.catalog.provider.ContentItem;

public final class LongKeyGrouper implements ContentItem.ContentConsumer
{
	public final LongSparseArray groups;

	public LongKeyGrouper(LongSparseArray groups)
	{
		this.groups = groups;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void accept(@NonNull ContentItem programme)
	{
		long channelId = programme.channelId;
		// Every value in groups must be a List of ContentItem; anything else fails the cast.
		List<ContentItem> list = (List<ContentItem>) groups.get(channelId);
		// The first item for a channel creates and stores its list.
		if (list == null)
		{
			list = new ArrayList<>();
			groups.put(channelId, list);
		}
		list.add(programme);
	}
}
