package app.settings2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import app.catalog.provider.Reminder;
import app.iptv.model.MovieCategoryStore;
import app.iptv.model.MovieCategoryStoreHolder;
import app.iptv.model.SeriesCategoryStore;
import app.iptv.model.SeriesCategoryStoreHolder;
import app.iptv.model.StreamSource;
import app.iptv.model.TagRegistry;
import app.iptv.model.TagRegistryImpl;
import models.NetworkLocation;
import models.StorageLocation;
import models.WebLocation;
import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.quanotec.sparkle.R;

/**
 * Per-source settings and app preferences, kept in the default shared preferences. Per-source
 * values are stored under "&lt;source id&gt;_&lt;name&gt;"; the ids of the configured sources are the
 * semicolon-separated "source_list".
 */
public class SettingsStore {
	/** Color matrix that turns an image gray */
	public static final float[] colorMatrix = {
			0.33f, 0.59f, 0.11f, 0, 0,
			0.33f, 0.59f, 0.11f, 0, 0,
			0.33f, 0.59f, 0.11f, 0, 0,
			0, 0, 0, 1, 0};
	public static final float[] GRAYSCALE_MATRIX = colorMatrix;
	/** Gray at half brightness, for items that are not active */
	public static final float[] INACTIVE_COLOR_MATRIX = {
			0.165f, 0.295f, 0.055f, 0, 0,
			0.165f, 0.295f, 0.055f, 0, 0,
			0.165f, 0.295f, 0.055f, 0, 0,
			0, 0, 0, 1, 0};
	/** Largest size in bytes of recordings kept in the app's internal storage */
	public static final long timeoutMillis = 4L * 1024 * 1024 * 1024;
	/** Guards read-modify-write sequences on the stored lists */
	public static final Object lock = new Object();

	public final Context context;
	public final SharedPreferences preferences;
	public final SharedPreferences sharedPreferences;

	public SettingsStore(Context context) {
		this.context = context;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.sharedPreferences = preferences;
	}

	// ---------------------------------------------------------------------------------------
	// Storage helpers

	public static String sourceKey(int sourceId, String name) {
		return sourceId + "_" + name;
	}

	public static String optionalSourceKey(Integer sourceId, String name) {
		return sourceId != null ? sourceKey(sourceId, name) : name;
	}

	public final int getIntString(String key, int defaultValue) {
		try {
			String value = preferences.getString(key, null);
			return value != null ? Integer.parseInt(value) : defaultValue;
		} catch (ClassCastException e) {
			return preferences.getInt(key, defaultValue);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public final long getLongString(String key, long defaultValue) {
		try {
			String value = preferences.getString(key, null);
			return value != null ? Long.parseLong(value) : defaultValue;
		} catch (ClassCastException e) {
			return preferences.getLong(key, defaultValue);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** A stored number, whether it was stored as a number or as text; null when absent */
	public final Integer getOptionalInt(String key) {
		Long value = getOptionalLong(key);
		return value != null ? Integer.valueOf(value.intValue()) : null;
	}

	public final Long getOptionalLong(String key) {
		Object value = preferences.getAll().get(key);
		if (value instanceof Number) return ((Number) value).longValue();
		if (value instanceof String) {
			try {
				return Long.parseLong((String) value);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	public final ArrayList<String> getStringList(String key) {
		ArrayList<String> list = getJson(key, new TypeToken<ArrayList<String>>() {}.getType());
		return list != null ? list : new ArrayList<>();
	}

	public final void putOrRemove(String key, Object value) {
		SharedPreferences.Editor editor = preferences.edit();
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, value.toString());
		}
		editor.apply();
	}

	public final <T> T getJson(String key, Type type) {
		String json = preferences.getString(key, null);
		if (json == null) return null;
		try {
			return new Gson().fromJson(json, type);
		} catch (Exception e) {
			Log.e("SettingsStore", "Could not read " + key, e);
			return null;
		}
	}

	public final void putJson(String key, Object value) {
		putOrRemove(key, value != null ? new Gson().toJson(value) : null);
	}

	// ---------------------------------------------------------------------------------------
	// Sources

	/**
	 * With enabled true, sources switched off are left out.
	 */
	public final ArrayList<Integer> getSourceIds(boolean enabled) {
		ArrayList<Integer> ids = new ArrayList<>();
		String list = preferences.getString("source_list", null);
		if (!TextUtils.isEmpty(list)) {
			for (String id : list.split(";")) {
				try {
					int sourceId = Integer.parseInt(id);
					if (!enabled || isSourceEnabled(sourceId)) ids.add(sourceId);
				} catch (NumberFormatException ignored) {
				}
			}
		}
		return ids;
	}

	public final void addSourceId(SharedPreferences.Editor editor, int sourceId) {
		ArrayList<Integer> ids = getSourceIds(false);
		if (ids.contains(sourceId)) return;
		ids.add(sourceId);
		editor.putString("source_list", TextUtils.join(";", ids));
	}

	/**
	 * Writes the connection settings of one source, as the setup wizard edits them. Null values
	 * remove the stored value; the id list is not touched (see addSourceId).
	 */
	public final void saveSource(int sourceId, int type, Boolean enabled, String title, String host,
			List<StreamSource> epgSources, Integer port, Boolean authentication, Boolean allowInsecure,
			Boolean streamAuthentication, String username, String password, String xtreamCodesOutput,
			String userAgent, Map<String, Object> extras, String wakeOnLanMacAddress) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(sourceKey(sourceId, "type"), type);
		editor.putBoolean(sourceKey(sourceId, "enabled"), !Boolean.FALSE.equals(enabled));
		putOrRemove(editor, sourceKey(sourceId, "title"), TextUtils.isEmpty(title) ? null : title);
		putOrRemove(editor, sourceKey(sourceId, "host"), host);
		putOrRemove(editor, sourceKey(sourceId, "epg_sources"), epgSources != null ? new Gson().toJson(epgSources) : null);
		putOrRemove(editor, sourceKey(sourceId, "port"), port);
		putOrRemove(editor, sourceKey(sourceId, "authentication"), authentication);
		putOrRemove(editor, sourceKey(sourceId, "allow_insecure_connection"), allowInsecure);
		putOrRemove(editor, sourceKey(sourceId, "stream_authentication"), streamAuthentication);
		putOrRemove(editor, sourceKey(sourceId, "username"), username);
		putOrRemove(editor, sourceKey(sourceId, "password"), password);
		putOrRemove(editor, sourceKey(sourceId, "xtream_codes_output"), xtreamCodesOutput);
		putOrRemove(editor, sourceKey(sourceId, "user_agent"), TextUtils.isEmpty(userAgent) ? null : userAgent);
		putOrRemove(editor, sourceKey(sourceId, "extras"), extras != null && !extras.isEmpty() ? new Gson().toJson(extras) : null);
		putOrRemove(editor, sourceKey(sourceId, "wake_on_lan_mac_address"), TextUtils.isEmpty(wakeOnLanMacAddress) ? null : wakeOnLanMacAddress);
		editor.commit();
	}

	private static void putOrRemove(SharedPreferences.Editor editor, String key, Object value) {
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, value.toString());
		}
	}

	public final Boolean isSourceEnabled(int sourceId) {
		return preferences.getBoolean(sourceKey(sourceId, "enabled"), true);
	}

	public final boolean isEnabled(int sourceId) {
		return isSourceEnabled(sourceId);
	}

	public final int getSourceType(int sourceId, int defaultValue) {
		return preferences.getInt(sourceKey(sourceId, "type"), defaultValue);
	}

	public final String getSourceTitle(int sourceId, String defaultValue) {
		return preferences.getString(sourceKey(sourceId, "title"), defaultValue);
	}

	public final void setSourceTitle(int sourceId, String title) {
		putOrRemove(sourceKey(sourceId, "title"), TextUtils.isEmpty(title) ? null : title);
	}

	public final String getName(int sourceId, String defaultValue) {
		return getSourceTitle(sourceId, defaultValue);
	}

	public final String getHost(int sourceId, String defaultValue) {
		return preferences.getString(sourceKey(sourceId, "host"), defaultValue);
	}

	public final String getAddress(int sourceId, String defaultValue) {
		return getHost(sourceId, defaultValue);
	}

	public final int getPort(int sourceId, int defaultValue) {
		return preferences.getInt(sourceKey(sourceId, "port"), defaultValue);
	}

	public final String getUsername(int sourceId, String defaultValue) {
		return preferences.getString(sourceKey(sourceId, "username"), defaultValue);
	}

	public final String getPassword(int sourceId, String defaultValue) {
		return preferences.getString(sourceKey(sourceId, "password"), defaultValue);
	}

	public final int getIdentifierType(int sourceId) {
		return preferences.getInt(sourceKey(sourceId, "identifier_type"), 0);
	}

	public final List<StreamSource> getEpgSources(int sourceId) {
		List<StreamSource> sources = getJson(sourceKey(sourceId, "epg_sources"), new ItemListTypeToken().getType());
		return sources != null ? sources : new ArrayList<>();
	}

	public final Map<String, Object> getExtras(int sourceId) {
		Map<String, Object> extras = getJson(sourceKey(sourceId, "extras"), new TypeToken<Map<String, Object>>() {}.getType());
		return extras != null ? extras : new HashMap<>();
	}

	public final Map<String, String> getHeaders(int sourceId) {
		Map<String, String> headers = getJson(sourceKey(sourceId, "headers"), new TypeToken<Map<String, String>>() {}.getType());
		return headers != null ? headers : new HashMap<>();
	}

	public final String getUserAgent(int sourceId, String defaultValue) {
		return preferences.getString(sourceKey(sourceId, "user_agent"), defaultValue);
	}

	public final void setUserAgent(int sourceId, String userAgent) {
		putOrRemove(sourceKey(sourceId, "user_agent"), TextUtils.isEmpty(userAgent) ? null : userAgent);
	}

	public final String getXtreamCodesOutput(int sourceId, String defaultValue) {
		return preferences.getString(sourceKey(sourceId, "xtream_codes_output"), defaultValue);
	}

	public final String getWakeOnLanMacAddress(int sourceId, String defaultValue) {
		return preferences.getString(sourceKey(sourceId, "wake_on_lan_mac_address"), defaultValue);
	}

	public final String getMacAddress(int sourceId, String defaultValue) {
		return preferences.getString(sourceKey(sourceId, "mac_address"), defaultValue);
	}

	public final Boolean isAuthenticationEnabled(int sourceId) {
		return preferences.getBoolean(sourceKey(sourceId, "authentication"), false);
	}

	public final Boolean isAllowInsecureConnection(int sourceId) {
		return preferences.getBoolean(sourceKey(sourceId, "allow_insecure_connection"), false);
	}

	public final Boolean isStreamAuthenticationEnabled(int sourceId) {
		return preferences.getBoolean(sourceKey(sourceId, "stream_authentication"), false);
	}

	public final String getEpgUrl(int sourceId, String defaultValue) {
		return preferences.getString(sourceKey(sourceId, "epg_url"), defaultValue);
	}

	public final String getLogoUrl(int sourceId) {
		return preferences.getString(sourceKey(sourceId, "logo_url"), null);
	}

	public final String getProxyJson(int sourceId) {
		return preferences.getString(sourceKey(sourceId, "proxy"), null);
	}

	public final String getTimezone(int sourceId) {
		return preferences.getString(sourceKey(sourceId, "timezone"), null);
	}

	public final String getTimeZone(int sourceId) {
		return getTimezone(sourceId);
	}

	public final String getProviderUuid(int sourceId) {
		return getTimeshiftLocation(sourceId); // the server-timeshift marker is a timeshift location
	}

	public final String getGenreMappings(int sourceId) {
		return preferences.getString(sourceKey(sourceId, "genre_mappings"), null);
	}

	public final ArrayList<String> getChannelTags(int sourceId) {
		return getSelectedTags(sourceId);
	}

	public final ArrayList<String> getSelectedTags(int sourceId) {
		ArrayList<String> tags = getJson(sourceKey(sourceId, "selected_tags"), new TypeToken<ArrayList<String>>() {}.getType());
		return tags != null ? tags : new ArrayList<>();
	}

	public final Collection<String> getAllowedTags(int sourceId) {
		return getSelectedTags(sourceId);
	}

	public final ArrayList<String> getMovieFilter(int sourceId) {
		ArrayList<String> tags = getJson(sourceKey(sourceId, "selected_movie_tags"), new TypeToken<ArrayList<String>>() {}.getType());
		return tags != null ? tags : new ArrayList<>();
	}

	public final ArrayList<String> getSeriesFilter(int sourceId) {
		ArrayList<String> tags = getJson(sourceKey(sourceId, "selected_series_tags"), new TypeToken<ArrayList<String>>() {}.getType());
		return tags != null ? tags : new ArrayList<>();
	}

	/**
	 * URL a source's cache file was last downloaded from; EpgSource.isCacheExpired compares it.
	 */
	public final void setDownloadedHost(int sourceId, String url) {
		putOrRemove(sourceKey(sourceId, "downloaded_host"), url);
	}

	public final boolean getIncludeVod(int sourceId) {
		return preferences.getBoolean(sourceKey(sourceId, "include_vod"), true);
	}

	public final boolean getIncludeSeries(int sourceId) {
		return preferences.getBoolean(sourceKey(sourceId, "include_series"), true);
	}

	public final boolean isVodPagingEnabled(int sourceId) {
		return preferences.getBoolean(sourceKey(sourceId, "vod_paging"), false);
	}

	public final boolean isVodPagingEnabled(Integer sourceId) {
		return sourceId != null && isVodPagingEnabled(sourceId.intValue());
	}

	public final Boolean isLogotypeOverride(int sourceId) {
		return preferences.contains(sourceKey(sourceId, "logotype_override"))
				? preferences.getBoolean(sourceKey(sourceId, "logotype_override"), false) : null;
	}

	/** Stored channel numbering option of a source: 0 keeps the source's numbers */
	public final int getChannelNumber(int sourceId) {
		return preferences.getInt(sourceKey(sourceId, "channel_number"), 0);
	}

	public final int getNumberingMode(int sourceId) {
		return getChannelNumber(sourceId);
	}

	public final void setChannelNumber(int sourceId, Integer value) {
		putOrRemove(sourceKey(sourceId, "channel_number"), value != null && value != 0 ? value : null);
	}

	/** 0 shows the name as given, 1 removes a detected prefix, 2 applies the custom pattern */
	public final int getChannelDisplayNameFilter(int sourceId) {
		return preferences.getInt(sourceKey(sourceId, "channel_display_name_filter"), 0);
	}

	public final void setChannelDisplayNameFilter(int sourceId, Integer value) {
		putOrRemove(sourceKey(sourceId, "channel_display_name_filter"), value != null && value != 0 ? value : null);
	}

	public final String getChannelDisplayNameCustomFilter(int sourceId) {
		return preferences.getString(sourceKey(sourceId, "channel_display_name_custom_filter"), null);
	}

	public final void setChannelDisplayNameCustomFilter(int sourceId, String filter) {
		putOrRemove(sourceKey(sourceId, "channel_display_name_custom_filter"), TextUtils.isEmpty(filter) ? null : filter);
	}

	/**
	 * The compiled custom filter of a source, or null when none is set or it does not compile.
	 */
	public final Pattern getChannelNamePattern(int sourceId) {
		String filter = getChannelDisplayNameCustomFilter(sourceId);
		if (TextUtils.isEmpty(filter)) return null;
		try {
			return Pattern.compile(filter);
		} catch (Exception e) {
			return null;
		}
	}

	public final int getNamePrefix(int sourceId) {
		return getChannelDisplayNameFilter(sourceId);
	}

	public final Pattern getNameSuffix(int sourceId) {
		return getChannelNamePattern(sourceId);
	}

	public final int getNamePattern(int sourceId) {
		return getChannelDisplayNameFilter(sourceId);
	}

	public final Pattern getNameReplacement(int sourceId) {
		return getChannelNamePattern(sourceId);
	}

	public final String getChannelOverride(int sourceId) {
		return preferences.getString(sourceKey(sourceId, "channel_override"), null);
	}

	public final void setChannelOverride(int sourceId, String json) {
		putOrRemove(sourceKey(sourceId, "channel_override"), json);
	}

	public final String getMovieOverride(int sourceId) {
		return preferences.getString(sourceKey(sourceId, "movie_override"), null);
	}

	public final void setMovieOverride(int sourceId, String json) {
		putOrRemove(sourceKey(sourceId, "movie_override"), json);
	}

	public final String getSeriesOverride(int sourceId) {
		return preferences.getString(sourceKey(sourceId, "series_override"), null);
	}

	public final void setSeriesOverride(int sourceId, String json) {
		putOrRemove(sourceKey(sourceId, "series_override"), json);
	}

	public final String getSeriesEpisodeOverride(int sourceId) {
		return preferences.getString(sourceKey(sourceId, "series_episode_override"), null);
	}

	public final void setSeriesEpisodeOverride(int sourceId, String json) {
		putOrRemove(sourceKey(sourceId, "series_episode_override"), json);
	}

	// Selections made in the source's settings: channel groups and VOD categories to load

	public final ArrayList<String> getChannelGroups(int sourceId) {
		return getSelectedTags(sourceId);
	}

	public final ArrayList<String> getChannelFilter(int sourceId) {
		return getChannelGroups(sourceId);
	}

	public final ArrayList<String> getChannelIds(int sourceId) {
		return getChannelGroups(sourceId);
	}

	public final ArrayList<String> getMovieCategories(int sourceId) {
		return getMovieFilter(sourceId);
	}

	public final ArrayList<String> getMovieCategories(Integer sourceId) {
		return sourceId != null ? getMovieCategories(sourceId.intValue()) : new ArrayList<>();
	}

	public final ArrayList<String> getMovieSections(int sourceId) {
		return getMovieCategories(sourceId);
	}

	public final ArrayList<String> getSeriesCategories(int sourceId) {
		return getSeriesFilter(sourceId);
	}

	public final ArrayList<String> getSeriesCategories(Integer sourceId) {
		return sourceId != null ? getSeriesCategories(sourceId.intValue()) : new ArrayList<>();
	}

	public final ArrayList<String> getSeriesSections(int sourceId) {
		return getSeriesCategories(sourceId);
	}

	public final String getLanguage(int sourceId) {
		return preferences.getString(sourceKey(sourceId, "language"), null);
	}

	/** Whether the source keeps the programs it loaded between synchronizations */
	public final boolean shouldKeepEntries(int sourceId) {
		return preferences.getBoolean(sourceKey(sourceId, "keep_entries"), false);
	}

	public final void setLiveStreamsUrl(int sourceId, String url) {
		putOrRemove(sourceKey(sourceId, "live_streams_url"), url);
	}

	public final void setPlaylistUpdated(int sourceId, String url) {
		putOrRemove(sourceKey(sourceId, "playlist_updated"), url);
	}

	/** A setting the user made for a source, or the default when none is stored */
	public final String findSetting(int sourceId, String defaultValue) {
		return preferences.getString(sourceKey(sourceId, "setting"), defaultValue);
	}

	// Catch-up, DVR and timeshift

	public final boolean isCatchupEnabled(int sourceId) {
		return preferences.getBoolean(sourceKey(sourceId, "catchup"), true);
	}

	public final Long getCatchupOffset(int sourceId) {
		return getOptionalLong(sourceKey(sourceId, "catchup_offset"));
	}

	public final Long getCatchupOffset(int sourceId, Long defaultValue) {
		Long offset = getCatchupOffset(sourceId);
		return offset != null ? offset : defaultValue;
	}

	public final void setCatchupOffset(int sourceId, Long offset) {
		putOrRemove(sourceKey(sourceId, "catchup_offset"), offset);
	}

	public final Integer getCatchupDays(int sourceId, Integer defaultValue) {
		Integer days = getOptionalInt(sourceKey(sourceId, "catchup_days"));
		return days != null ? days : defaultValue;
	}

	public final String getCatchupType(int sourceId) {
		return preferences.getString(sourceKey(sourceId, "catchup_type"), null);
	}

	public final String getCatchupTemplate(int sourceId) {
		return preferences.getString(sourceKey(sourceId, "catchup_template"), null);
	}

	public final String getDvrLocation(int sourceId) {
		return preferences.getString(sourceKey(sourceId, "dvr_location"), null);
	}

	public final String getStorageLocation(int sourceId) {
		return getDvrLocation(sourceId);
	}

	public final String getStorageUri(int sourceId) {
		return getDvrLocation(sourceId);
	}

	public final String getStoragePath(int sourceId) {
		return getDvrLocation(sourceId);
	}

	public final String getTimeshiftLocation(int sourceId) {
		return preferences.getString(sourceKey(sourceId, "timeshift_location"), null);
	}

	public final boolean isTimeshiftEnabled(int sourceId) {
		return !TextUtils.isEmpty(getTimeshiftLocation(sourceId));
	}

	/** The source can record (its backend's supportsRecording, as the setup wizard saved it; not saved counts as yes) */
	public final boolean isRecordingEnabled(int sourceId) {
		return preferences.getBoolean(sourceKey(sourceId, "supports_recording"), true);
	}

	public final boolean isRepeatedRecording(int sourceId) {
		return isRecordingEnabled(sourceId);
	}

	public final boolean isTimerCheckRequired(int sourceId) {
		return isRecordingEnabled(sourceId);
	}

	/** Padding before a recording, in milliseconds */
	public final Integer getDvrStartTime(int sourceId, Integer defaultValue) {
		Integer value = getOptionalInt(sourceKey(sourceId, "dvr_start_time"));
		return value != null ? value : defaultValue;
	}

	/** Padding after a recording, in milliseconds */
	public final Integer getDvrStopTime(int sourceId, Integer defaultValue) {
		Integer value = getOptionalInt(sourceKey(sourceId, "dvr_stop_time"));
		return value != null ? value : defaultValue;
	}

	public final long getLastSync(int sourceId, long defaultValue) {
		return preferences.getLong(sourceKey(sourceId, "last_sync"), defaultValue);
	}

	public final void setLastSync(int sourceId, Long time) {
		putOrRemove(sourceKey(sourceId, "last_sync"), time);
	}

	// Colors

	public final Integer getSourceColor(int sourceId) {
		return getOptionalInt(sourceKey(sourceId, "color"));
	}

	public final Integer getSourceColor(int sourceId, Integer defaultValue) {
		Integer color = getSourceColor(sourceId);
		return color != null ? color : defaultValue;
	}

	public final void setSourceColor(int sourceId, Integer color) {
		putOrRemove(sourceKey(sourceId, "color"), color);
	}

	public final boolean hasSourceColor() {
		for (int sourceId : getSourceIds(true)) {
			if (getSourceColor(sourceId) != null) return true;
		}
		return false;
	}

	/** The color value of a source's color index, or null for a source without one */
	public final Integer getSourceColorValue(int sourceId) {
		Integer color = getSourceColor(sourceId);
		return color != null ? getColorForIndex(color) : null;
	}

	public final Integer getAccentColor(int sourceId) {
		return getSourceColorValue(sourceId);
	}

	public final Integer getCategoryColor(int sourceId) {
		return getSourceColorValue(sourceId);
	}

	/** Colors 1 to 9 of sources and genres; 0 means no color */
	public static final int[] COLORS = {0, 0xfff44336, 0xffff9800, 0xffffeb3b, 0xff4caf50,
			0xff009688, 0xff2196f3, 0xff3f51b5, 0xff9c27b0, 0xffe91e63};

	public static Integer colorFromIndex(Integer index) {
		return index != null && index > 0 && index < COLORS.length ? COLORS[index] : null;
	}

	public final Integer getColorForIndex(int index) {
		return colorFromIndex(index);
	}

	public static final int[] COLOR_NAMES = {R.string.settings_configure_color_not_set, R.string.color_red,
			R.string.color_orange, R.string.color_yellow, R.string.color_green, R.string.color_teal,
			R.string.color_blue, R.string.color_indigo, R.string.color_purple, R.string.color_pink};

	public static String getColorName(Context context, int index) {
		return context.getString(index > 0 && index < COLOR_NAMES.length ? COLOR_NAMES[index] : COLOR_NAMES[0]);
	}

	public static String colorName(Context context, int index) {
		return getColorName(context, index);
	}

	// ---------------------------------------------------------------------------------------
	// Category stores: a null source id stands for the stores shared by all sources

	public TagRegistryImpl getCategoryCustom(Integer sourceId) {
		return getJson(optionalSourceKey(sourceId, "category_custom"), TagRegistryImpl.class);
	}

	public void setCategoryCustom(Integer sourceId, TagRegistryImpl customTags) {
		putJson(optionalSourceKey(sourceId, "category_custom"), customTags != null && customTags.hasTags() ? customTags : null);
	}

	public final TagRegistry getCategoryOverride(Integer sourceId) {
		return getJson(optionalSourceKey(sourceId, "category_override"), TagRegistry.class);
	}

	public final void setCategoryOverride(Integer sourceId, TagRegistry tags) {
		if (tags != null) tags.removeEmptyTags();
		putJson(optionalSourceKey(sourceId, "category_override"), tags != null && tags.hasTags() ? tags : null);
	}

	public final TagRegistryImpl getCategories(Integer sourceId) {
		return getCategoryCustom(sourceId);
	}

	/** The custom categories; for a null source id with the built-in selectors */
	public final TagRegistryImpl getTagRegistry(Integer sourceId) {
		return getCategoryCustom(sourceId);
	}

	public final TagRegistry getCategoryTagRegistry(Integer sourceId) {
		return getCategoryOverride(sourceId);
	}

	public final void setTagRegistry(Integer sourceId, TagRegistry tags) {
		TagRegistryImpl custom;
		if (tags instanceof TagRegistryImpl || tags == null) {
			custom = (TagRegistryImpl) tags;
		} else {
			custom = new TagRegistryImpl();
			custom.getTags().putAll(tags.getTags());
		}
		setCategoryCustom(sourceId, custom);
	}

	public final void saveTagRegistry(Integer sourceId, TagRegistry tags) {
		setCategoryOverride(sourceId, tags);
	}

	public final MovieCategoryStore getMovieCategoryStore(Integer sourceId) {
		return getJson(optionalSourceKey(sourceId, "movie_category_override"), MovieCategoryStore.class);
	}

	public final void setMovieCategoryStore(Integer sourceId, MovieCategoryStore store) {
		if (store != null) store.removeEmpty();
		putJson(optionalSourceKey(sourceId, "movie_category_override"), store != null && store.hasMovieCategories() ? store : null);
	}

	public final void putMovieCategoryStore(Integer sourceId, MovieCategoryStore store) {
		setMovieCategoryStore(sourceId, store);
	}

	public final MovieCategoryStore getMovieCategoryDefault(Integer sourceId) {
		return getMovieCategoryStore(sourceId);
	}

	public final MovieCategoryStore getMovieCategoryOverride(Integer sourceId) {
		return getMovieCategoryStore(sourceId);
	}

	public final void setMovieCategoryOverride(Integer sourceId, MovieCategoryStore store) {
		setMovieCategoryStore(sourceId, store);
	}

	/** The custom categories; for a null source id with the built-in ones (all, favorites, recently watched), as getCategoryCustom */
	public final MovieCategoryStoreHolder getMovieCategoryCustom(Integer sourceId) {
		MovieCategoryStoreHolder store = getJson(optionalSourceKey(sourceId, "movie_category_custom"), MovieCategoryStoreHolder.class);
		if (sourceId != null) return store;
		if (store == null) store = new MovieCategoryStoreHolder();
		for (int i = 0; i < MOVIE_BUILT_IN.length; i++)
			store.getMovieCategories().put(MOVIE_BUILT_IN[i], new app.iptv.model.MovieCategory(null, i, null, MOVIE_BUILT_IN[i], context.getString(BUILT_IN_NAMES[i]), null));
		return store;
	}

	public static final String[] MOVIE_BUILT_IN = {"49cae091-f714-4520-87fc-a9d2b3b67e0b", "462e0810-a8b7-4b84-bd54-ae5963603f1e", "21eadd41-ab3c-44a1-ac1e-7d8e686c7e6c"};
	public static final String[] SERIES_BUILT_IN = {"270ec227-ac22-4f32-91c7-f0c453ec9e98", "c8e546d2-ef25-4e14-baef-0872f79fc03c", "b0ba1bd1-de0f-485f-b968-b9146328e96e"};
	static final int[] BUILT_IN_NAMES = {R.string.vod_category_all, R.string.vod_category_favorites, R.string.vod_category_recent};

	public final void setMovieCategoryCustom(Integer sourceId, MovieCategoryStoreHolder store) {
		if (sourceId == null && store != null) {
			MovieCategoryStoreHolder copy = new MovieCategoryStoreHolder();
			copy.getMovieCategories().putAll(store.getMovieCategories());
			copy.getMovieCategories().keySet().removeAll(Arrays.asList(MOVIE_BUILT_IN));
			store = copy;
		}
		putJson(optionalSourceKey(sourceId, "movie_category_custom"), store != null && store.hasMovieCategories() ? store : null);
	}

	public final SeriesCategoryStore getSeriesCategoryStore(Integer sourceId) {
		return getJson(optionalSourceKey(sourceId, "series_category_override"), SeriesCategoryStore.class);
	}

	public final void setSeriesCategoryStore(Integer sourceId, SeriesCategoryStore store) {
		if (store != null) store.removeEmpty();
		putJson(optionalSourceKey(sourceId, "series_category_override"), store != null && !store.getSeriesCategories().isEmpty() ? store : null);
	}

	public final SeriesCategoryStore getSeriesCategoryOverride(Integer sourceId) {
		return getSeriesCategoryStore(sourceId);
	}

	public final void setSeriesCategoryOverride(Integer sourceId, SeriesCategoryStore store) {
		setSeriesCategoryStore(sourceId, store);
	}

	public final void setSeriesCategory(Integer sourceId, SeriesCategoryStore store) {
		setSeriesCategoryStore(sourceId, store);
	}

	public final SeriesCategoryStoreHolder getSeriesCategoryCustom(Integer sourceId) {
		SeriesCategoryStoreHolder store = getJson(optionalSourceKey(sourceId, "series_category_custom"), SeriesCategoryStoreHolder.class);
		if (sourceId != null) return store;
		if (store == null) store = new SeriesCategoryStoreHolder();
		for (int i = 0; i < SERIES_BUILT_IN.length; i++)
			store.getSeriesCategories().put(SERIES_BUILT_IN[i], new app.iptv.model.SeriesCategory(null, i, null, SERIES_BUILT_IN[i], context.getString(BUILT_IN_NAMES[i]), null));
		return store;
	}

	public final void setSeriesCategoryCustom(Integer sourceId, SeriesCategoryStoreHolder store) {
		if (sourceId == null && store != null) {
			SeriesCategoryStoreHolder copy = new SeriesCategoryStoreHolder();
			copy.getSeriesCategories().putAll(store.getSeriesCategories());
			copy.getSeriesCategories().keySet().removeAll(Arrays.asList(SERIES_BUILT_IN));
			store = copy;
		}
		putJson(optionalSourceKey(sourceId, "series_category_custom"), store != null && !store.getSeriesCategories().isEmpty() ? store : null);
	}

	// ---------------------------------------------------------------------------------------
	// Display and guide

	public final int getInterfaceMode() {
		return getIntString("mode", 0);
	}

	public final int getLayoutMode() {
		return getInterfaceMode();
	}

	public final int getDisplayMode() {
		return getInterfaceMode();
	}

	public final int getNavigationMode() {
		return getInterfaceMode();
	}

	public final boolean isPlayerVisible() {
		return getInterfaceMode() == 0;
	}

	public final boolean isPlaybackAutostart() {
		return preferences.getBoolean("playback_autostart", true);
	}

	public final boolean isResumeLastChannel() {
		return preferences.getBoolean("resume_last_channel", true);
	}

	public final int getVisibleMenus() {
		int visibleMenus = preferences.getInt("on_screen_display_visible_menus", -1);
		return visibleMenus >= 0 ? visibleMenus : 479;
	}

	public final int getMenuFlags() {
		return getVisibleMenus();
	}

	public final int getMenuRowIndex() {
		return getIntString("on_screen_display_start_row", 1);
	}

	public final int getRecentChannelsItems() {
		return getIntString("recent_channels_items", 10);
	}

	public final int getRecentChannelsCount() {
		return getRecentChannelsItems();
	}

	public final int getAutoHideDelay() {
		return getIntString("epg_close_timeout", 60000);
	}

	public final int getBackgroundTransparency() {
		return getIntString("epg_transparency", 10);
	}

	/** Program details: 0 in the row, 1 beside a preview */
	public final int getDetailsMode() {
		return getIntString("epg_layout", 1);
	}

	public final int getInfoDisplayMode() {
		return getIntString("epg_layout", 1);
	}

	public final int getImageMode() {
		return getIntString("epg_program_image_layout", 1);
	}

	public final float getImageScale() {
		switch (getIntString("epg_program_image_size", 0)) {
			case 1:
				return 1.42F;
			case 2:
				return 1.835F;
			default:
				return 1.0F;
		}
	}

	public final float getScale() {
		switch (getIntString("text_size", 1)) {
			case 0:
				return 0.78F;
			case 2:
				return 1.25F;
			default:
				return 1.0F;
		}
	}

	public final boolean isPreviewEnabled() {
		return preferences.getBoolean("epg_preview_channel", false);
	}

	public final boolean isChannelNumberShown() {
		return preferences.getBoolean("epg_show_channel_number", true);
	}

	public final boolean isShowChannelNumber() {
		return isChannelNumberShown();
	}

	public final boolean isChannelNameShown() {
		return preferences.getBoolean("epg_show_channel_name", false);
	}

	public final boolean isChannelLogoShown() {
		return isEpgShowChannelLogotype();
	}

	public final boolean isEpgShowChannelLogotype() {
		return preferences.getBoolean("epg_show_channel_logotype", true);
	}

	public final boolean isCategoryColorsEnabled() {
		return preferences.getBoolean("enable_genres_colors", false);
	}

	public final boolean isAutoSwitchCategory() {
		return preferences.getBoolean("auto_switch_category", false);
	}

	public final boolean isMarginShiftEnabled() {
		return preferences.getBoolean("margin_shift", false);
	}

	public final int getChannelSortMode() {
		return getIntString("epg_sorting", 0);
	}

	public final int getCategorySortMode() {
		return getIntString("epg_category_sorting", 0);
	}

	public final int getMovieSorting() {
		return getIntString("movie_sorting", 0);
	}

	public final int getSortingKey() {
		return getMovieSorting();
	}

	public final int getSeriesSorting() {
		return getIntString("series_sorting", 0);
	}

	public final int getSeriesSortOrder() {
		return getSeriesSorting();
	}

	public final int getVodCategorySorting() {
		return getIntString("vod_category_sorting", 0);
	}

	public final int getMovieCardLayout() {
		return getIntString("vod_movie_card_layout", 0);
	}

	public final Integer getVodCategoryMovieOrientation() {
		return getMovieCardLayout();
	}

	public final int getSeriesCardStyle() {
		return getIntString("vod_series_card_layout", 0);
	}

	public final int getSeriesImageLayout() {
		return getSeriesCardStyle();
	}

	public final int getVodSeriesOrientation() {
		return getSeriesCardStyle();
	}

	public final int getEpisodeCardLayout() {
		return getIntString("vod_episode_card_layout", 0);
	}

	public final int getVodSeriesEpisodeOrientation() {
		return getEpisodeCardLayout();
	}

	public final boolean isMultiviewEnabled() {
		return preferences.getBoolean("multiview_back_to_multiview", false);
	}

	public final boolean isMultiviewRememberEnabled() {
		return preferences.getBoolean("multiview_remember_channels", true);
	}

	public final ArrayList<Uri> getMultiviewChannelUris() {
		ArrayList<String> uris = getJson("multiview_channel_uris", new TypeToken<ArrayList<String>>() {}.getType());
		ArrayList<Uri> result = new ArrayList<>();
		if (uris != null) {
			for (String uri : uris) result.add(uri != null ? Uri.parse(uri) : null);
		}
		return result;
	}

	public final void setMultiviewChannelUris(ArrayList<Uri> uris) {
		ArrayList<String> values = null;
		if (uris != null) {
			values = new ArrayList<>();
			for (Uri uri : uris) values.add(uri != null ? uri.toString() : null);
		}
		putJson("multiview_channel_uris", values);
	}

	// Guide selection

	/** The channel playing: EpgPlaybackFragment.playUri saves it through ProgramGuideManager.saveSelection */
	public final Long getEpgSelectedChannelId() {
		return getOptionalLong("epg_selected_channel_id");
	}

	public final Long getLastChannelId() {
		return getEpgSelectedChannelId();
	}

	public final Long getEpgSelectedCategoryId() {
		return getOptionalLong("epg_selected_category_id");
	}

	public final void setEpgSelectedCategoryId(Long id) {
		putOrRemove("epg_selected_category_id", id);
	}

	public final Long getEpgSelectedFilterCategoryId() {
		return getOptionalLong("epg_selected_filter_category_id");
	}

	public final void setEpgSelectedFilterCategoryId(Long id) {
		putOrRemove("epg_selected_filter_category_id", id);
	}

	public final String getStartupChannel() {
		return preferences.getString("startup_channel_uri", null);
	}

	// ---------------------------------------------------------------------------------------
	// Player

	public final int getVideoDecoder() {
		return getIntString("video_decoder", 0);
	}

	public final int getDecoderMode() {
		return getIntString("video_decoder", 0);
	}

	public final int getAudioDecoder() {
		return getIntString("audio_decoder", 0);
	}

	public final int getPlayerBuffer() {
		return getIntString("player_buffer", 0);
	}

	public final int getPlayerTrackTimeout() {
		return getIntString("player_track_timeout", 10000);
	}

	public final boolean allowsInsecure() {
		return preferences.getBoolean("player_allow_insecure_streams", false);
	}

	public final boolean isAlternateClient() {
		return allowsInsecure();
	}

	public final int getAutoFrameRateUsage() {
		return preferences.getInt("auto_frame_rate_usage", 0);
	}

	public final Long getAudioOffset() {
		return getOptionalLong("audio_offset");
	}

	public final String getSubtitleLanguage() {
		return preferences.getString("subtitle_language", null);
	}

	public final void setPreferredSubtitleLanguage(String language) {
		putOrRemove("subtitle_language", language);
	}

	public final String getPreferredAudioTrack() {
		return preferences.getString("preferred_audio_track", null);
	}

	public final String getPreferredVideoTrack() {
		return preferences.getString("preferred_video_track", null);
	}

	public final String getPreferredSubtitleTrack() {
		return preferences.getString("preferred_subtitle_track", null);
	}

	public final void setPreferredSubtitleTrack(String id) {
		putOrRemove("preferred_subtitle_track", id);
	}

	public final String getOpenSubtitlesUsername() {
		return preferences.getString("subtitle_external_opensubtitles_username", null);
	}

	public final String getOpenSubtitlesPassword() {
		return preferences.getString("subtitle_external_opensubtitles_password", null);
	}

	public final String getOpenSubtitlesLanguage() {
		return preferences.getString("subtitle_external_opensubtitles_language", null);
	}

	public final Long getDefaultDuration() {
		return getOptionalLong("dvr_default_duration");
	}

	public final boolean isCustomDvrEnabled() {
		return preferences.getBoolean("dvr_custom_enabled", true);
	}

	public final boolean isRemindersEnabled() {
		return preferences.getBoolean("reminders_enabled", true);
	}

	public final boolean isReminderEnabled() {
		return isRemindersEnabled();
	}

	// ---------------------------------------------------------------------------------------
	// Parental controls

	public final int getParentalControlsProtectSettings() {
		int protectSettings = preferences.getInt("parental_controls_protect_settings", -1);
		return protectSettings >= 0 ? protectSettings : 0;
	}

	public final int getParentalControlsAgeRestriction() {
		return preferences.getInt("parental_controls_age_restriction", 0);
	}

	public final List<String> getParentalControlsBlockedRatings() {
		return getJson("parental_controls_blocked_ratings", new StringListTypeToken().getType());
	}

	public final void setParentalControlsBlockedRatings(List<String> ratings) {
		putJson("parental_controls_blocked_ratings", ratings != null && !ratings.isEmpty() ? ratings : null);
	}

	// ---------------------------------------------------------------------------------------
	// Locations, reminders and history

	public final ArrayList<NetworkLocation> getNetworkLocations() {
		synchronized (lock) {
			ArrayList<NetworkLocation> locations = getJson("network_locations", new TypeToken<ArrayList<NetworkLocation>>() {}.getType());
			return locations != null ? locations : new ArrayList<>();
		}
	}

	public final void setNetworkLocations(List<NetworkLocation> locations) {
		synchronized (lock) {
			putJson("network_locations", locations != null && !locations.isEmpty() ? locations : null);
		}
	}

	public final ArrayList<WebLocation> getWebLocations() {
		synchronized (lock) {
			ArrayList<WebLocation> locations = getJson("web_locations", new TypeToken<ArrayList<WebLocation>>() {}.getType());
			return locations != null ? locations : new ArrayList<>();
		}
	}

	public final void setWebLocations(List<WebLocation> locations) {
		synchronized (lock) {
			putJson("web_locations", locations != null && !locations.isEmpty() ? locations : null);
		}
	}

	/** The storage volumes of the device that the app can write to */
	public final ArrayList<StorageLocation> getStorageVolumes() {
		ArrayList<StorageLocation> volumes = new ArrayList<>();
		HashSet<String> seen = new HashSet<>();
		for (File dir : context.getExternalFilesDirs(null)) {
			if (dir == null) continue;
			String path = dir.getAbsolutePath();
			int index = path.indexOf("/Android/data/");
			String root = index > 0 ? path.substring(0, index) : path;
			if (!seen.add(root)) continue;
			boolean removable = Environment.isExternalStorageRemovable(dir);
			String label = root;
			try {
				StorageVolume volume = ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).getStorageVolume(dir);
				if (volume != null) label = volume.getDescription(context);
			} catch (Exception ignored) {
			}
			StatFs stat = new StatFs(path);
			volumes.add(new StorageLocation(label, root, root, removable, !removable,
					stat.getAvailableBytes(), stat.getTotalBytes()));
		}
		return volumes;
	}

	public final ArrayList<Reminder> getReminders() {
		synchronized (lock) {
			ArrayList<Reminder> reminders = getJson("reminders", new TypeToken<ArrayList<Reminder>>() {}.getType());
			return reminders != null ? reminders : new ArrayList<>();
		}
	}

	public final void setReminders(List<Reminder> reminders) {
		synchronized (lock) {
			putJson("reminders", reminders != null && !reminders.isEmpty() ? reminders : null);
		}
	}

	/** Position of a reminder in the stored list, or null */
	public final Integer indexOfReminder(String reminderId) {
		ArrayList<Reminder> reminders = getReminders();
		for (int i = 0; i < reminders.size(); i++) {
			if (reminderId != null && reminderId.equals(reminders.get(i).getReminderId())) return i;
		}
		return null;
	}

	public final void removeWebLocation(WebLocation location) {
		synchronized (lock) {
			ArrayList<WebLocation> locations = getWebLocations();
			for (int i = locations.size() - 1; i >= 0; i--) {
				if (location != null && TextUtils.equals(locations.get(i).getUrl(), location.getUrl())) locations.remove(i);
			}
			setWebLocations(locations);
		}
	}

	public final List<String> getSearchHistory() {
		List<String> history = getJson("search_history", new StringListTypeToken().getType());
		return history != null ? history : new ArrayList<>();
	}

	public final void setSearchHistory(List<String> history) {
		putJson("search_history", history != null && !history.isEmpty() ? history : null);
	}

	// ---------------------------------------------------------------------------------------
	// Synchronization and identity

	public final long getSynchronizationInterval(long defaultValue) {
		return getLongString("synchronization_interval", defaultValue);
	}

	public final long getSyncInterval(long defaultValue) {
		return getSynchronizationInterval(defaultValue);
	}

	public final long getUpdateInterval(long defaultValue) {
		return getLongString("update_interval", defaultValue);
	}

	public final void setMoviesLastSync(Long time) {
		putOrRemove("movies_last_sync", time);
	}

	public final void setSeriesLastSync(Long time) {
		putOrRemove("series_last_sync", time);
	}

	/** A random id made once per installation */
	public final String getInstallationId() {
		synchronized (lock) {
			String id = preferences.getString("installation_id", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				preferences.edit().putString("installation_id", id).apply();
			}
			return id;
		}
	}

	public final String getDeviceId() {
		return getInstallationId();
	}

	public final String getOwnerId() {
		return getInstallationId();
	}

	public final String getOwner() {
		return getInstallationId();
	}

	/** The channel played last */
	public final Long getChannelId() {
		return getEpgSelectedChannelId();
	}

	public final void logDeviceInfo() {
		Log.i("SettingsStore", String.format("Device: %s %s (%s), Android %s (API %d)", Build.MANUFACTURER,
				Build.MODEL, Build.DEVICE, Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
	}

	public final String getDiagnosticsSummary() {
		return String.format("%s %s, Android %s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);
	}

	public final String getEnabledSummary() {
		return getDiagnosticsSummary();
	}

	/** A channel number as shown to the user */
	public final String getNumberText(int number) {
		return String.valueOf(number);
	}

	/** Text shown beside a channel number; none unless channels are renumbered */
	public final String getNumberDescription(int number) {
		return null;
	}

	public final void setConnectAccountPassword(String password) {
		putOrRemove("connect_account_password", password);
	}

	/** User name of the account this device is connected to (ConnectAccountActivity) */
	public final void setConnectAccountUsername(String username) {
		putOrRemove("connect_account_username", username);
	}

	public final void setConnectAccountTimeout(Long timeout) {
		putOrRemove("connect_account_timeout", timeout);
	}

	public final void setChannelModifier(String modifier) {
		putOrRemove("channel_modifier", modifier);
	}

	public final void commitChanges(boolean sync) {
		SettingsLiveData.getInstance(context).sourcesChanged.postValue(System.currentTimeMillis());
		if (sync) scheduleEpgSync();
	}

	public final void scheduleEpgSync() {
		Intent intent = new Intent(context, TaskReceiver.class);
		intent.setAction("se.elvinix.intent.TASK_SCHEDULE_EPG_SYNC");
		context.sendBroadcast(intent);
	}

	// ---------------------------------------------------------------------------------------
	// Migrations of values stored by earlier versions, run by upgradePreferences

	public final void renameSourceKey(SharedPreferences.Editor editor, int sourceId, String from, String to) {
		String oldKey = sourceKey(sourceId, from);
		Object value = preferences.getAll().get(oldKey);
		if (value == null) return;
		if (!preferences.contains(sourceKey(sourceId, to))) {
			if (value instanceof Boolean) editor.putBoolean(sourceKey(sourceId, to), (Boolean) value);
			else if (value instanceof Integer) editor.putInt(sourceKey(sourceId, to), (Integer) value);
			else if (value instanceof Long) editor.putLong(sourceKey(sourceId, to), (Long) value);
			else editor.putString(sourceKey(sourceId, to), value.toString());
		}
		editor.remove(oldKey);
	}

	/** Xtream Codes sources kept user name and password in the query of their address */
	public final void migrateXtreamCodesSources() {
		SharedPreferences.Editor editor = preferences.edit();
		for (int sourceId : getSourceIds(false)) {
			int type = getSourceType(sourceId, 0);
			String host = getHost(sourceId, null);
			if (type < 128 || type > 135 || host == null) continue;
			Uri uri = Uri.parse(host);
			String username = uri.getQueryParameter("username");
			String password = uri.getQueryParameter("password");
			if (username == null && password == null) continue;
			if (username != null) editor.putString(sourceKey(sourceId, "username"), username);
			if (password != null) editor.putString(sourceKey(sourceId, "password"), password);
			editor.putString(sourceKey(sourceId, "host"), uri.buildUpon().clearQuery().path(null).build().toString());
		}
		editor.apply();
	}

	/** One "vod" switch per source became separate movie and series switches */
	public final void migrateVodFlags() {
		SharedPreferences.Editor editor = preferences.edit();
		for (int sourceId : getSourceIds(false)) {
			String key = sourceKey(sourceId, "vod");
			if (!preferences.contains(key)) continue;
			boolean vod = preferences.getBoolean(key, true);
			editor.putBoolean(sourceKey(sourceId, "include_vod"), vod);
			editor.putBoolean(sourceKey(sourceId, "include_series"), vod);
			editor.remove(key);
		}
		editor.apply();
	}

	public final void migrateVodOverrides() {
		SharedPreferences.Editor editor = preferences.edit();
		for (int sourceId : getSourceIds(false)) {
			renameSourceKey(editor, sourceId, "vod_override", "movie_override");
		}
		editor.apply();
	}

	public final void migrateVodCategoryOverrides() {
		SharedPreferences.Editor editor = preferences.edit();
		for (int sourceId : getSourceIds(false)) {
			renameSourceKey(editor, sourceId, "vod_category_override", "movie_category_override");
		}
		editor.apply();
	}

	public final void migrateTagOverrides() {
		SharedPreferences.Editor editor = preferences.edit();
		for (int sourceId : getSourceIds(false)) {
			renameSourceKey(editor, sourceId, "tag_override", "category_override");
		}
		editor.apply();
	}

	/** A switch to number channels in list order became numbering option 1 */
	public final void migrateChannelNumberOptions() {
		SharedPreferences.Editor editor = preferences.edit();
		for (int sourceId : getSourceIds(false)) {
			String key = sourceKey(sourceId, "renumber_channels");
			if (!preferences.contains(key)) continue;
			if (preferences.getBoolean(key, false)) editor.putInt(sourceKey(sourceId, "channel_number"), 1);
			editor.remove(key);
		}
		editor.apply();
	}

	/** A switch to strip name prefixes became name filter 1 (automatic) */
	public final void migrateChannelNameFilters() {
		SharedPreferences.Editor editor = preferences.edit();
		for (int sourceId : getSourceIds(false)) {
			String key = sourceKey(sourceId, "channel_name_filter");
			if (!preferences.contains(key)) continue;
			if (preferences.getBoolean(key, false)) editor.putInt(sourceKey(sourceId, "channel_display_name_filter"), 1);
			editor.remove(key);
		}
		editor.apply();
	}

	/** Drops the session tokens of all sources, so each signs in again */
	public final void resetAuthentication() {
		SharedPreferences.Editor editor = preferences.edit();
		for (int sourceId : getSourceIds(false)) {
			editor.remove(sourceKey(sourceId, "token"));
		}
		editor.apply();
	}

	public final String getToken(int sourceId) {
		return preferences.getString(sourceKey(sourceId, "token"), null);
	}

	// ---------------------------------------------------------------------------------------
	// Remote control

	/**
	 * The built-in action of a key: media and channel keys act on press, and long presses have
	 * no built-in action.
	 */
	public Integer getKeyCodeMapping(KeyEvent event) {
		if (event.isLongPress() || event.getAction() != KeyEvent.ACTION_DOWN) return null;
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				return 1;
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				return 4;
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				return 5;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				return 6;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				return 7;
			case KeyEvent.KEYCODE_MEDIA_RECORD:
				return 8;
			case KeyEvent.KEYCODE_CHANNEL_UP:
				return 9;
			case KeyEvent.KEYCODE_CHANNEL_DOWN:
				return 10;
			case KeyEvent.KEYCODE_INFO:
				return 12;
			case KeyEvent.KEYCODE_GUIDE:
				return 13;
			case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
				return 14;
			case KeyEvent.KEYCODE_CAPTIONS:
				return 15;
			case KeyEvent.KEYCODE_LAST_CHANNEL:
				return 17;
			case KeyEvent.KEYCODE_TV:
				return 100;
			case KeyEvent.KEYCODE_DVR:
				return 101;
			case KeyEvent.KEYCODE_SEARCH:
				return 106;
			default:
				return null;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Export, import and reset

	public HashMap<String, Object> exportSettings() {
		HashMap<String, Object> data = new HashMap<>();
		for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
			data.put(entry.getKey(), entry.getValue());
		}
		return data;
	}

	public final byte[] exportBytes() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(exportSettings());
			out.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			Log.e("SettingsStore", "Could not export settings", e);
			return null;
		}
	}

	private static final Set<String> IMPORT_CLASSES = new HashSet<>(Arrays.asList("java.util.HashMap",
			"java.util.HashSet", "java.lang.String", "java.lang.Boolean", "java.lang.Integer",
			"java.lang.Long", "java.lang.Float", "java.lang.Number"));

	/**
	 * Replaces the stored settings with those of an export. Returns false when the data cannot be
	 * read; the stored settings are then left as they are.
	 */
	public final boolean importSettingsBytes(byte[] bytes) {
		Map<String, Object> data;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!IMPORT_CLASSES.contains(desc.getName())) throw new InvalidClassException(desc.getName());
					return super.resolveClass(desc);
				}
			};
			data = (Map<String, Object>) in.readObject();
			in.close();
		} catch (Exception e) {
			Log.e("SettingsStore", "Could not import settings", e);
			return false;
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
			else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
			else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
			else if (value instanceof Float) editor.putFloat(entry.getKey(), (Float) value);
			else if (value instanceof Set) editor.putStringSet(entry.getKey(), (Set<String>) value);
			else if (value != null) editor.putString(entry.getKey(), value.toString());
		}
		editor.commit();
		return true;
	}

	/**
	 * Clears the preferences. A partial reset keeps the sources and everything stored per source,
	 * the installation id and the locations.
	 */
	public void resetSettings(boolean full) {
		HashMap<String, Object> kept = new HashMap<>();
		if (!full) {
			for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
				String key = entry.getKey();
				if (key.equals("source_list") || key.equals("installation_id") || key.equals("version")
						|| key.equals("network_locations") || key.equals("web_locations")
						|| key.matches("^\\d+_.*")) {
					kept.put(key, entry.getValue());
				}
			}
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		for (Map.Entry<String, Object> entry : kept.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
			else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
			else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
			else if (value instanceof Float) editor.putFloat(entry.getKey(), (Float) value);
			else if (value instanceof Set) editor.putStringSet(entry.getKey(), (Set<String>) value);
			else if (value != null) editor.putString(entry.getKey(), value.toString());
		}
		editor.commit();
	}

	// ---------------------------------------------------------------------------------------
	// Observable settings

	/**
	 * Live values of settings that screens follow. Several names stand for the same value, as
	 * the screens name them.
	 */
	public static class SettingsLiveDataHolder {
		public final MutableLiveData<Integer> textSize = new MutableLiveData<>();
		public final MutableLiveData<Integer> themeData = new MutableLiveData<>();
		public final MutableLiveData<Integer> themeChanges = themeData;
		public final MutableLiveData<Integer> modeData = new MutableLiveData<>();
		public final MutableLiveData<Integer> displayModeData = modeData;
		public final MutableLiveData<Integer> visibleMenusData = new MutableLiveData<>();
		public final MutableLiveData<Integer> visibilityChanges = visibleMenusData;
		public final MutableLiveData<Integer> menuChanges = visibleMenusData;
		public final MutableLiveData<Integer> textSizeData = textSize;
		public final MutableLiveData<Integer> displayChanges = textSize;
		public final MutableLiveData<Long> audioOffsetData = new MutableLiveData<>();
		public final MutableLiveData<Integer> epgTransparencyData = new MutableLiveData<>();
		public final MutableLiveData<Boolean> showSourcesFilterData = new MutableLiveData<>();
		public final MutableLiveData<Boolean> showSourcesData = showSourcesFilterData;
		public final MutableLiveData<Boolean> sourceListChanges = showSourcesFilterData;
		public final MutableLiveData<Boolean> showCategoriesFilterData = new MutableLiveData<>();
		public final MutableLiveData<Boolean> showGenresFilterData = new MutableLiveData<>();
		public final MutableLiveData<Boolean> showGenresData = showGenresFilterData;
		public final MutableLiveData<Boolean> genreListChanges = showGenresFilterData;
		public final MutableLiveData<Integer> showFilterFlags = new MutableLiveData<>();
		public final MutableLiveData<Boolean> vodSourceFilterData = new MutableLiveData<>();
		public final MutableLiveData<Boolean> vodCategoryFilterData = new MutableLiveData<>();
		public final MutableLiveData<Boolean> previewChannelData = new MutableLiveData<>();
		public final MutableLiveData<Integer> recentChannelsItemsData = new MutableLiveData<>();
		public final MutableLiveData<Long> recentChannelsClearData = new MutableLiveData<>();
		public final MutableLiveData<Integer> epgSortingData = new MutableLiveData<>();
		public final MutableLiveData<Integer> epgLayoutData = new MutableLiveData<>();
		public final MutableLiveData<Integer> layoutChanges = epgLayoutData;
		public final MutableLiveData<Boolean> showChannelNameData = new MutableLiveData<>();
		public final MutableLiveData<Boolean> channelNameChanges = showChannelNameData;
		public final MutableLiveData<Long> channelData = new MutableLiveData<>();
		public final MutableLiveData<Long> categoriesChanged = new MutableLiveData<>();
		public final MutableLiveData<Long> categoryChanges = categoriesChanged;
		public final MutableLiveData<Long> sourcesChanged = new MutableLiveData<>();
		public final MutableLiveData<Long> sourceChanges = sourcesChanged;
		public final MutableLiveData<Long> moviesChanged = new MutableLiveData<>();
		public final MutableLiveData<Integer> liveData = textSize;
		public final MutableLiveData<Long> genresClock = new MutableLiveData<>();
		public final MutableLiveData<Long> genreChanges = genresClock;
		public final MutableLiveData<Long> epgClock = new MutableLiveData<>();
		public final MutableLiveData<Long> epgChanges = epgClock;
		public final MutableLiveData<Long> clockChanges = new MutableLiveData<>();

		/** Reads the stored settings into the values; TvSettingsLiveData fills it in */
		public void update(Context context) {
		}

		/** After the settings were replaced, for example by a restore */
		public final void refresh(Context context) {
			update(context);
			sourcesChanged.postValue(System.currentTimeMillis());
			refreshEpgClock();
			refreshGenresClock();
		}

		public final void notifyClockChanged() {
			clockChanges.postValue(System.currentTimeMillis());
		}

		public final void notifyEpgChanged() {
			refreshEpgClock();
		}

		public final void refreshEpgClock() {
			epgClock.postValue(System.currentTimeMillis());
		}

		public final void refreshGenresClock() {
			genresClock.postValue(System.currentTimeMillis());
		}
	}

	public static class SettingsLiveData extends SettingsLiveDataHolder {
		public static SettingsLiveData getInstance(Context context) {
			return app.settings.TvSettings.TvSettingsLiveData.getInstance(context);
		}
	}
}
