/*
 * Converts channel rows between a content provider and Channel objects, and builds the ORDER BY
 * text used for channel lists. queryChannels fetches 23 columns with an optional selection, orders
 * them by buildSortOrder and reads each row by index into a ChannelRecordBuilder. buildSortOrder
 * combines a search-match position taken from the URI with keys chosen by TvSettings, and always
 * ends with the display number. toContentValues writes the descriptive columns, and
 * toContentValuesWithWatch adds watch history and track choices on top.
 */
package app.epg.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.catalog.provider.Channel;
import app.settings.TvSettings;

import java.util.ArrayList;

public final class ChannelDao
{
	@NonNull
	public static ArrayList<Channel> queryChannels(
			@NonNull Context context, @NonNull Uri uri, @NonNull ContentResolver cr, @Nullable String where)
	{
		String sortOrder = buildSortOrder(context, uri);
		// try-with-resources closes the cursor on return or exception. where is passed without
		// selection arguments, so any values must already be inside it.
		try (Cursor cursor = cr.query(uri, new String[]{
				"_id",
				"channel_id",
				"epg_id",
				"browsable",
				"display_number",
				"display_name",
				"source_id",
				"categories",
				"timeshift_prohibited",
				"recording_prohibited",
				"watched_time",
				"watched_category",
				"logotype",
				"logotype_style",
				"content_rating",
				"catchup_days",
				"video_track_id",
				"audio_track_id",
				"subtitle_track_id",
				"epg_shift_time",
				"sort_index",
				"sort_order",
				"last_updated"}, where, null, sortOrder))
		{
			ArrayList<Channel> channels;
			if (cursor != null)
			{
				// Presized from the row count; a null cursor instead yields an empty list.
				channels = new ArrayList<>(cursor.getCount());
				while (cursor.moveToNext())
				{
					Channel.Builder builder = new ChannelRecordBuilder();
					builder.id = cursor.getLong(0);
					builder.channelId = cursor.getString(1);
					builder.epgId = cursor.getString(2);
					// Unlike the category reader, browsable is kept here as the raw int.
					builder.browsable = cursor.getInt(3);
					builder.displayNumber = cursor.getString(4);
					builder.displayName = cursor.getString(5);
					builder.sourceId = cursor.getLong(6);
					String categories = cursor.getString(7);
					// Categories are stored as one comma-joined string: "4,9" becomes ["4", "9"],
					// NULL stays null, and an empty string becomes a one-element array holding "".
					builder.categories = categories != null ? categories.split(",") : null;
					builder.timeshiftProhibited = cursor.isNull(8) ? null : cursor.getInt(8) == 1;
					builder.recordingProhibited = cursor.isNull(9) ? null : cursor.getInt(9) == 1;
					builder = builder.watchedTime(cursor.getLong(10));
					builder.watchedCategory = cursor.isNull(11) ? null : cursor.getLong(11);
					builder = builder.logotype(cursor.getString(12));
					builder.logotypeStyle = cursor.isNull(13) ? null : cursor.getInt(13);
					builder.contentRating = cursor.getString(14);
					int catchupDays = cursor.getInt(15);
					// A catchup_days value of 0 or less is treated as no catch-up and becomes
					// null; 7 stays 7.
					builder.catchupDays = catchupDays > 0 ? catchupDays : null;
					builder.videoTrackId = cursor.getString(16);
					builder.audioTrackId = cursor.getString(17);
					builder.subtitleTrackId = cursor.getString(18);
					builder.epgShiftTime = cursor.isNull(19) ? null : cursor.getLong(19);
					builder.sortIndex = cursor.isNull(20) ? null : cursor.getInt(20);
					builder.sortOrder = cursor.isNull(21) ? null : cursor.getInt(21);
					builder.lastUpdated = cursor.isNull(22) ? null : cursor.getLong(22);
					channels.add(builder.build());
				}
			}
			else
			{
				channels = new ArrayList<>();
			}
			return channels;
		}
	}

	public static String buildSortOrder(@NonNull Context context, @Nullable Uri uri)
	{
		String orderBy = "";
		TvSettings settings = new TvSettings(context);
		// SQLite instr gives the 1-based position of the lower-cased term in the lower-cased name,
		// or 0 when it is absent. sqlEscapeString quotes the term so it enters the SQL as a
		// literal. For "news" and "BBC News" the key is 5.
		if (uri != null && uri.getQueryParameter("query") != null)
			orderBy += "instr(lower(channel.display_name), "
					+ DatabaseUtils.sqlEscapeString(uri.getQueryParameter("query").toLowerCase()) + "), ";
		// Setting 0 places channels that have a sort_order before those that do not.
		if (settings.getEpgSorting() == 0)
			orderBy += "channel.sort_order IS NULL, channel.sort_order, ";
		// Source terms are added only when grouping is on and more than one source is configured;
		// each "= id DESC" lifts that source's channels ahead of later ones.
		if (settings.isEpgGroupSources() && settings.getSourceIds(true).size() > 1)
		{
			for (Integer source : settings.getSourceIds(true))
			{
				orderBy += "channel.source_id = " + source + " DESC, ";
			}
		}
		// Setting 1 sorts by name ignoring case, 2 adds no key here, and any other value uses
		// sort_index.
		switch (settings.getEpgSorting())
		{
			case 1:
				orderBy += "channel.display_name COLLATE NOCASE, ";
				break;
			case 2:
				break;
			default:
				orderBy += "channel.sort_index, ";
				break;
		}
		// display_number * 1 turns the text into a number, which is 0 when the text is not
		// numeric. The == 0 term sends those rows last (including "0" itself), the numeric term
		// puts "2" before "10", and the raw text breaks ties. For "10", "2", "A" the order is 2,
		// 10, A.
		orderBy += "channel.display_number * 1 == 0, channel.display_number * 1, channel.display_number";
		return orderBy.isEmpty() ? null : orderBy;
	}

	@NonNull
	public static ContentValues toContentValues(@NonNull Channel channel)
	{
		ContentValues values = new ContentValues();
		// -1, the ChannelRecordBuilder default, marks a channel not yet stored, so _id is omitted.
		if (channel.id != -1)
			values.put("_id", channel.id);
		values.put("channel_id", channel.channelId);
		values.put("epg_id", channel.epgId);
		values.put("browsable", channel.browsable);
		values.put("display_number", channel.displayNumber);
		values.put("display_name", channel.displayName);
		values.put("source_id", channel.sourceId);
		// Joined with commas, the inverse of the split in queryChannels.
		values.put("categories", channel.categories != null ?
				TextUtils.join(",", channel.categories) : null);
		// Written as 1 or 0, so after a round trip queryChannels reads these back as true or
		// false, never null.
		values.put("timeshift_prohibited", channel.isTimeshiftProhibited() ? 1 : 0);
		values.put("recording_prohibited", channel.isRecordingProhibited() ? 1 : 0);
		values.put("logotype", channel.logotype != null ? channel.logotype : null);
		values.put("logotype_style", channel.logotypeStyle);
		values.put("content_rating", channel.contentRating);
		values.put("catchup_days", channel.catchupDays);
		values.put("epg_shift_time", channel.epgShiftTime);
		values.put("sort_index", channel.sortIndex);
		values.put("sort_order", channel.sortOrder);
		values.put("last_updated", channel.lastUpdated);
		return values;
	}

	@NonNull
	public static ContentValues toContentValuesWithWatch(@NonNull Channel channel)
	{
		// Starts from the base columns and adds the watch history and track selections that
		// toContentValues leaves out. An update built from toContentValues alone therefore does
		// not touch these columns.
		ContentValues values = toContentValues(channel);
		values.put("watched_time", channel.watchedTime);
		values.put("watched_category", channel.watchedCategory);
		values.put("video_track_id", channel.videoTrackId);
		values.put("audio_track_id", channel.audioTrackId);
		values.put("subtitle_track_id", channel.subtitleTrackId);
		return values;
	}

	public static final class ChannelRecordBuilder extends Channel.Builder<ChannelRecordBuilder>
	{
		public ChannelRecordBuilder()
		{
			this.id = -1L;
		}
	}
}
