/*
 * Extends the base settings store with TV-specific preferences kept in SharedPreferences. Most
 * integer choices are stored as strings and parsed with fallbacks, and setters keep only values
 * that differ from the defaults. JSON maps and lists (genre colors, remote button overrides,
 * content ratings) are decoded with Gson into static caches shared by all instances, and their
 * setters clear those caches. getKeyCodeMapping layers user key overrides over the base mapping
 * and uses keyPressDeadlines to swallow the events after a handled long press. exportSettings and
 * resetSettings walk the same keys and defaults, upgradePreferences runs version-gated migrations,
 * and the nested TvSettingsLiveData singleton republishes some values as LiveData.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import app.catalog.provider.ChannelEntry;
import app.epg.db.ChannelLoader;
import app.epg2.EpgSource;
import app.iptv.model.Channel;
import app.iptv.model.ChannelRegistry;
import app.iptv.model.Tag;
import app.iptv.model.TagRegistry;
import app.iptv.model.TagRegistryImpl;
import app.settings2.DeviceUtils;
import app.settings2.SettingsStore;
import app.sourcefactory.ChannelKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.quanotec.sparkle.R;

import com.google.gson.Gson;

public final class TvSettings extends SettingsStore {
	/**
	 * Decoded genres_colors JSON, shared by every instance. It is null until the first read, and
	 * also when the key is absent or the JSON failed to parse. setGenreColor and full resets set
	 * it back to null.
	 */
	public static Map<String, Integer> genreColorsCache;
	/**
	 * Decoded parental_controls_content_ratings list, loaded lazily by getContentRatings and
	 * dropped by setContentRatings and by full resets.
	 */
	public static List<String> contentRatingsCache;

	/**
	 * Default color group per genre key. getGenreColor falls back to it, and setGenreColor stores
	 * only values that differ from it, so an override equal to the default is removed rather than
	 * saved.
	 */
	public static final HashMap<String, Integer> defaultGenreColors = new HashMap<String, Integer>() {
		{
			put("FAMILY_KIDS", 9);
			put("SPORTS", 2);
			put("SHOPPING", 3);
			put("MOVIES", 8);
			put("COMEDY", 8);
			put("TRAVEL", 3);
			put("DRAMA", 1);
			put("EDUCATION", 6);
			put("ANIMAL_WILDLIFE", 6);
			put("NEWS", 2);
			put("GAMING", 9);
			put("ARTS", 7);
			put("ENTERTAINMENT", 4);
			put("LIFE_STYLE", 4);
			put("MUSIC", 7);
			put("PREMIER", 4);
			put("TECH_SCIENCE", 5);
		}
	};

	// Key codes of handled long presses, mapped to the time until which their following events are swallowed
	public final HashMap<Integer, Long> keyPressDeadlines = new HashMap<>();

	public TvSettings(Context context) {
		super(context);
	}

	/**
	 * Applies the style for the stored theme number onto the context's theme, and skips the work
	 * when the themeId attribute already holds that number. Numbers without their own case,
	 * including the fallback 0, get DefaultTheme. For example, a stored "4" under a theme whose
	 * themeId is 1 applies ContrastTheme.
	 */
	public static void applyTheme(Context context) {
		TypedArray attributes = context.getTheme().obtainStyledAttributes(
				new int[] {R.attr.themeId});
		try {
			// A fresh TvSettings is built only to read the stored choice; a missing or unparsable
			// value gives 0.
			int theme = new TvSettings(context).getTheme();
			if (theme == attributes.getInt(0, -1)) {
				return;
			}
			switch (theme) {
				case 2:
					context.getTheme().applyStyle(R.style.LightTheme, true);
					break;
				case 1:
					context.getTheme().applyStyle(R.style.DarkTheme, true);
					break;
				case 3:
					context.getTheme().applyStyle(R.style.ClassicTheme, true);
					break;
				case 4:
					context.getTheme().applyStyle(R.style.ContrastTheme, true);
					break;
				case 5:
					context.getTheme().applyStyle(R.style.SapphireTheme, true);
					break;
				default:
					context.getTheme().applyStyle(R.style.DefaultTheme, true);
					break;
			}
		} finally {
			// The TypedArray is recycled in finally so the early return above also releases it.
			attributes.recycle();
		}
	}

	@Override
	public final HashMap<String, Object> exportSettings() {
		// Adds to the base export only the values that differ from the fallbacks used by the
		// getters below, so an unchanged setting leaves no entry. String-stored choices are
		// exported as strings, and maps and lists are exported as JSON text.
		HashMap<String, Object> data = super.exportSettings();

		// Write custom preferences
		if (getMode() != 0) data.put("mode", String.valueOf(getMode()));
		// Booleans whose fallback is true are exported only when false, and those whose fallback
		// is false only when true.
		if (!isShowSourcesFilter()) data.put("show_sources_filter",
				isShowSourcesFilter());
		if (!isShowCategoriesFilter()) data.put("show_categories_filter",
				isShowCategoriesFilter());
		// The genres filter, genre colors switch, shimmer and auto preview keys are read directly
		// because this class has no getter for them; each falls back to false, so only true is
		// exported.
		if (preferences.getBoolean("show_genres_filter", false))
			data.put("show_genres_filter",
					preferences.getBoolean("show_genres_filter",
							false));
		if (preferences.getBoolean("enable_genres_colors", false))
			data.put("enable_genres_colors",
					preferences.getBoolean("enable_genres_colors",
							false));
		// getGenreColors is non-null only when a genres_colors override exists and parsed, so
		// genre colors are exported only when customized.
		if (getGenreColors() != null)
			data.put("genres_colors", new Gson().toJson(getGenreColors()));
		if (preferences.getBoolean("show_program_guide_shimmer", false))
			data.put("show_program_guide_shimmer",
					preferences.getBoolean("show_program_guide_shimmer",
							false));
		if (getValidateClosing() != 1)
			data.put("validate_closing", String.valueOf(getValidateClosing()));
		if (getTheme() != 0) data.put("theme", String.valueOf(getTheme()));
		if (getTextSize() != 1)
			data.put("text_size", String.valueOf(getTextSize()));
		if (getProgramIndicator() != -1)
			data.put("program_indicator", String.valueOf(getProgramIndicator()));
		if (getEpgSorting() != 0)
			data.put("epg_sorting", String.valueOf(getEpgSorting()));
		if (getEpgCategorySorting() != 0)
			data.put("epg_category_sorting", String.valueOf(getEpgCategorySorting()));
		if (getEpgLayout() != 1)
			data.put("epg_layout", String.valueOf(getEpgLayout()));
		if (getEpgProgramImageSize() != 0)
			data.put("epg_program_image_size",
					String.valueOf(getEpgProgramImageSize()));
		if (getEpgProgramImageLayout() != 1)
			data.put("epg_program_image_layout",
					String.valueOf(getEpgProgramImageLayout()));
		if (getEpgTransparency() != 10)
			data.put("epg_transparency", String.valueOf(getEpgTransparency()));
		if (!isEpgShowChannelNumber()) data.put("epg_show_channel_number",
				isEpgShowChannelNumber());
		if (isEpgShowChannelName()) data.put("epg_show_channel_name",
				isEpgShowChannelName());
		if (getEpgCloseTimeout() != 60000)
			data.put("epg_close_timeout", String.valueOf(getEpgCloseTimeout()));
		if (isEpgPreviewChannel()) data.put("epg_preview_channel", isEpgPreviewChannel());
		if (preferences.getBoolean("epg_preview_channel_auto", false))
			data.put("epg_preview_channel_auto", preferences.getBoolean("epg_preview_channel_auto",
					false));
		if (isEpgPreviewOneClickClose()) data.put("epg_preview_channel_one_click_close", isEpgPreviewOneClickClose());
		if (!isEpgGroupSources()) data.put("epg_group_sources", isEpgGroupSources());
		if (getOnScreenStartRow() != 1)
			data.put("on_screen_display_start_row",
					String.valueOf(getOnScreenStartRow()));
		// This key falls back to true, so it is exported only when turned off.
		if (!preferences.getBoolean("on_screen_display_prefer_program_image", true))
			data.put("on_screen_display_prefer_program_image",
					preferences.getBoolean("on_screen_display_prefer_program_image",
							true));
		// Only positive delays are exported; 0, negative and unparsable values all read as 0 and
		// count as unset.
		if (getRecentChannelsAddDelay() > 0)
			data.put("recent_channels_add_delay", getRecentChannelsAddDelay());
		if (getOnScreenVisibleMenus() != 479)
			data.put("on_screen_display_visible_menus", getOnScreenVisibleMenus());
		if (getRemoteControlButtons() != null)
			data.put("remote_control_buttons",
					new Gson().toJson(getRemoteControlButtons()));
		if (getRemoteControlLongButtons() != null)
			data.put("remote_control_long_buttons",
					new Gson().toJson(getRemoteControlLongButtons()));
		if (isParentalControlsEnabled()) data.put("parental_controls_enabled", isParentalControlsEnabled());
		if (!"0000".equals(preferences.getString("parental_controls_pin",
				"0000")))
			data.put("parental_controls_pin", preferences.getString("parental_controls_pin", "0000"));
		if (getParentalProtectSettings() != 0)
			data.put("parental_controls_protect_settings", getParentalProtectSettings());
		if (getParentalAgeRestriction() != 0)
			data.put("parental_controls_age_restriction", getParentalAgeRestriction());
		if (getContentRatings() != null) data.put("parental_controls_content_ratings", new Gson().toJson(getContentRatings()));
		// The URI is exported in its string form, which getStartupChannelUri parses back.
		if (getStartupChannelUri() != null) data.put("startup_channel_uri", getStartupChannelUri().toString());

		return data;
	}

	/**
	 * Maps an old color index in 1–18 onto a group, three indexes per group: 1–3→2, 4–6→3, 7–9→4,
	 * 10–12→6, 13–15→8 and 16–18→9. Any other value yields null, and both callers then leave the
	 * stored color unchanged. For example, 11 becomes 6, while 0 or 19 return null.
	 */
	public static Integer mapLegacyGroup(int color) {
		switch (color) {
			case 1:
			case 2:
			case 3:
				return 2;

			case 4:
			case 5:
			case 6:
				return 3;

			case 7:
			case 8:
			case 9:
				return 4;

			case 10:
			case 11:
			case 12:
				return 6;

			case 13:
			case 14:
			case 15:
				return 8;

			case 16:
			case 17:
			case 18:
				return 9;

			default:
				return null;
		}
	}

	public final boolean isParentalControlsEnabled() {
		return preferences.getBoolean("parental_controls_enabled",
				false);
	}

	@Override
	public final TagRegistryImpl getCategoryCustom(Integer sourceId) {
		// For the registry without a source (sourceId null), the two fixed selector tags are added
		// on every read. An empty registry is created if none is stored, so callers always see
		// these tags. Per-source registries are returned as stored and may be null.
		TagRegistryImpl categoryCustom = super.getCategoryCustom(sourceId);
		if (sourceId == null) {
			if (categoryCustom == null) {
				categoryCustom = new TagRegistryImpl();
			}
			// put replaces any tag already held under the same id, so the labels always come from
			// the current string resources.
			categoryCustom.getTags().put("8745f8b9-1532-4feb-9119-3f68393500a4", new Tag(null, 0, null, "8745f8b9-1532-4feb-9119-3f68393500a4",
					context.getString(R.string.multiview_selector_all_channels), null));
			categoryCustom.getTags().put("668336a5-40c0-4a1d-a7d7-2d2b937baade", new Tag(null, 1, null, "668336a5-40c0-4a1d-a7d7-2d2b937baade",
					context.getString(R.string.multiview_selector_favorite_channels), null));
			return categoryCustom;
		}
		return categoryCustom;
	}

	@Override
	public final void setCategoryCustom(Integer sourceId, TagRegistryImpl customTags) {
		// Mirrors getCategoryCustom: the two fixed tags are stripped before saving, so they are
		// never persisted and are added back on each read.
		if (sourceId == null) {
			// Store a copy without the built-in "all" and "favorite" selectors
			TagRegistryImpl copy = new TagRegistryImpl();
			// Each tag is rebuilt into a new registry, so removing the fixed ids leaves the
			// caller's registry untouched.
			for (Map.Entry<String, Tag> entry : customTags.getTags().entrySet()) {
				copy.getTags().put(entry.getKey(), Tag.toBuilder(entry.getValue()).build());
			}
			copy.getTags().remove("8745f8b9-1532-4feb-9119-3f68393500a4");
			copy.getTags().remove("668336a5-40c0-4a1d-a7d7-2d2b937baade");
			customTags = copy;
		}
		super.setCategoryCustom(sourceId, customTags);
	}

	/**
	 * Returns the stored bitmask when it is zero or positive. A missing key reads as -1 and, like
	 * any negative value, falls back to the default mask 479.
	 */
	public final int getOnScreenVisibleMenus() {
		int visibleMenus = preferences.getInt("on_screen_display_visible_menus", -1);
		if (visibleMenus >= 0) {
			return visibleMenus;
		}
		return 479;
	}

	/**
	 * A missing or negative value falls back to 0.
	 */
	public final int getParentalProtectSettings() {
		int protectSettings = preferences.getInt("parental_controls_protect_settings", -1);
		if (protectSettings >= 0) {
			return protectSettings;
		}
		return 0;
	}

	/**
	 * Parsed remote_control_buttons overrides (key code to action), static so all instances share
	 * one copy. setRemoteButton and full resets set it back to null to force a re-read.
	 */
	public static Map<Integer, Integer> remoteButtonsCache = null;

	/**
	 * Decodes the JSON lazily on the first call after the cache was cleared. When the key is
	 * absent or the JSON fails to parse, the cache stays null, so null means no overrides and the
	 * next call tries again.
	 */
	public final Map<Integer, Integer> getRemoteControlButtons() {
		if (remoteButtonsCache == null) {
			String buttons = preferences.getString("remote_control_buttons", null);
			if (buttons != null) {
				try {
					remoteButtonsCache = (Map<Integer, Integer>) new Gson().fromJson(buttons, new RemoteButtonsToken().getType());
				} catch (Exception ignored) {}
			}
		}
		return remoteButtonsCache;
	}

	/**
	 * Saves an override for the event's key code: in the long-press table when the event carries
	 * the long-press flag, otherwise in the normal table. A null mapping, or one equal to the base
	 * class mapping for the event, deletes the override, and an empty table deletes the
	 * preference. The map edited here is the cached instance returned by the getter, so the cache
	 * is dropped at the end to force a fresh parse of the saved JSON.
	 */
	public final void setRemoteButton(KeyEvent event, Integer mapping) {
		Map<Integer, Integer> currentMappings;
		String preference;

		if (event.isLongPress()) {
			currentMappings = getRemoteControlLongButtons();
			preference = "remote_control_long_buttons";
		} else {
			currentMappings = getRemoteControlButtons();
			preference = "remote_control_buttons";
		}
		if (currentMappings == null) {
			currentMappings = new HashMap<>();
		}
		// Example: if the base maps this event to 5 and mapping is 5, any stored entry is removed
		// rather than a duplicate being saved.
		if (mapping == null || mapping.equals(super.getKeyCodeMapping(event))) {
			currentMappings.remove(event.getKeyCode());
		} else {
			currentMappings.put(event.getKeyCode(), mapping);
		}

		SharedPreferences.Editor editor = preferences.edit();
		if (currentMappings.size() > 0) {
			editor.putString(preference, new Gson().toJson(currentMappings));
		} else {
			editor.remove(preference);
		}
		editor.apply();

		if (event.isLongPress()) {
			remoteLongButtonsCache = null;
		} else {
			remoteButtonsCache = null;
		}
	}

	/**
	 * Parsed remote_control_long_buttons overrides, cached and invalidated the same way as
	 * remoteButtonsCache.
	 */
	public static Map<Integer, Integer> remoteLongButtonsCache = null;

	/**
	 * Same lazy decode as getRemoteControlButtons, applied to the long-press table.
	 */
	public final Map<Integer, Integer> getRemoteControlLongButtons() {
		if (remoteLongButtonsCache == null) {
			String buttons = preferences.getString("remote_control_long_buttons", null);
			if (buttons != null) {
				try {
					remoteLongButtonsCache = (Map<Integer, Integer>) new Gson().fromJson(buttons, new LongRemoteButtonsToken().getType());
				} catch (Exception ignored) {}
			}
		}
		return remoteLongButtonsCache;
	}

	@Override
	public final Integer getKeyCodeMapping(KeyEvent event) {
		// Swallow the events that follow a handled long press
		if (keyPressDeadlines.get(event.getKeyCode()) != null &&
				(keyPressDeadlines.get(event.getKeyCode()) > System.currentTimeMillis()
				|| event.getAction() == KeyEvent.ACTION_UP)) {
			// The release removes the key's deadline, so the next press starts fresh; events
			// before the deadline are swallowed without removing it.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				keyPressDeadlines.remove(event.getKeyCode());
			}
			return -1;
		} else {
			// Any event that is not swallowed discards every recorded deadline, for all keys, not
			// only this one.
			keyPressDeadlines.clear();
		}
		// The long action comes from the user's long table when it holds a non-zero entry and
		// DeviceUtils.allowIncompatible is false. Otherwise the base mapping is asked for a copy
		// of the event whose flags are replaced by FLAG_LONG_PRESS. A non-null defaultMapping
		// therefore means the key has some long-press action.
		Map<Integer, Integer> remoteLongButtons = getRemoteControlLongButtons();
		Integer defaultMapping = null;
		if (!DeviceUtils.allowIncompatible
				&& remoteLongButtons != null
				&& remoteLongButtons.get(event.getKeyCode()) != null
				&& remoteLongButtons.get(event.getKeyCode()) != 0) {
			defaultMapping = remoteLongButtons.get(event.getKeyCode());
		} else {
			defaultMapping = super.getKeyCodeMapping(KeyEvent.changeFlags(event, KeyEvent.FLAG_LONG_PRESS));
		}
		// On the long-press event, a 2-second deadline is recorded when a long action exists, so
		// the repeats and the release that follow are swallowed by the first branch. Without a
		// long action, the base mapping for the long-press event is returned as is.
		if (event.isLongPress()) {
			if (defaultMapping != null) {
				// Example: a long press at 10000 ms stores 12000. A repeat at 11000 returns -1, a
				// repeat at 12500 clears the entry, and a release before 12000 returns -1 and
				// removes it.
				keyPressDeadlines.put(event.getKeyCode(), System.currentTimeMillis()
						+ TimeUnit.SECONDS.toMillis(2L));
			}
			return defaultMapping != null ? defaultMapping : super.getKeyCodeMapping(event);
		}

		Map<Integer, Integer> remoteButtons = getRemoteControlButtons();
		// Keys with a long press mapping are handled on release, the others on press
		if (defaultMapping == null && event.getAction() == KeyEvent.ACTION_DOWN
				|| defaultMapping != null && event.getAction() == KeyEvent.ACTION_UP &&
				(event.getFlags() & KeyEvent.FLAG_CANCELED) == 0
				&& (event.getFlags() & KeyEvent.FLAG_CANCELED_LONG_PRESS) == 0) {
			// An entry in the user's normal table takes precedence over the base mapping.
			if (remoteButtons != null
					&& remoteButtons.containsKey(event.getKeyCode())) {
				return remoteButtons.get(event.getKeyCode());
			}
			return super.getKeyCodeMapping(event);
		}

		// Reached when a key with a long action is pressed (its action waits for release). Also
		// reached when a key handled on press is released, when a release is canceled, and for
		// other actions.
		return null;
	}

	/**
	 * This method and getKeyAction only forward to getKeyCodeMapping and share its deadline state.
	 * Calling either twice for the same long-press event returns -1 the second time, because the
	 * first call recorded a deadline.
	 */
	public final Integer getRemoteControlAction(KeyEvent event) {
		return getKeyCodeMapping(event);
	}

	public final Integer getKeyAction(KeyEvent event) {
		return getKeyCodeMapping(event);
	}

	/**
	 * Forwards to setRemoteButton.
	 */
	public final void setRemoteControlAction(KeyEvent event, Integer mapping) {
		setRemoteButton(event, mapping);
	}

	/**
	 * Returns null when no startup channel is stored; setStartupChannelUri with null removes the
	 * key.
	 */
	public final Uri getStartupChannelUri() {
		String uri = preferences.getString("startup_channel_uri", null);
		if (uri != null) return Uri.parse(uri);
		return null;
	}

	public final void setStartupChannelUri(Uri channelUri) {
		SharedPreferences.Editor editor = preferences.edit();
		if (channelUri != null) {
			editor.putString("startup_channel_uri", channelUri.toString());
		} else {
			editor.remove("startup_channel_uri");
		}
		editor.apply();
	}

	/**
	 * Runs each migration whose threshold is above oldVersion, in ascending order, then stores
	 * newVersion under "version". An oldVersion of 0 or below skips every migration but still
	 * writes the version, and equal versions return without writing. Example: upgrading from
	 * 200010 skips every block up to the 200001 one and runs the blocks from 200020 onward.
	 */
	public final void upgradePreferences(int oldVersion, int newVersion) {
		if (oldVersion == newVersion) return;
		// Each apply commits a step's edits to the in-memory preferences at once, so later steps
		// that read preferences see them; a new editor is then taken for the next step.
		SharedPreferences.Editor edit = preferences.edit();
		if (oldVersion > 0) {
			try {
				if (oldVersion < 102002) {
					if (preferences.getBoolean("hide_channel_logos", false)) {
						edit.putBoolean("epg_show_channel_logotype", false);
						edit.putBoolean("channel_logotype_visible", false);
						edit.remove("hide_channel_logos");
						edit.apply();
						edit = preferences.edit();
					}
				}
				if (oldVersion < 105000) {
					migrateXtreamCodesSources();
				}
				if (oldVersion < 106051) {
					migrateVodFlags();
				}
				if (oldVersion < 107001) {
					migrateVodOverrides();
					migrateVodCategoryOverrides();
				}
				if (oldVersion < 108002) {
					scheduleEpgSync();
				}
				// This step has its own try, so a failure in it does not skip the later
				// migrations.
				try {
					if (oldVersion < 109050) {
						if (preferences.getBoolean("auto_frame_rate", false)) {
							edit.putInt("auto_frame_rate_usage", 7);
							edit.apply();
							edit = preferences.edit();
						}
					}
				} catch (Exception ignored) {}
				if (oldVersion < 109053) {
					// Sources of type 4096 get per-source VOD paging switched on, one apply per
					// source.
					for (int sourceId : getSourceIds(false)) {
						if (getSourceType(sourceId, sourceId) == 4096) {
							edit.putBoolean(sourceId + "_vod_paging", true);
							edit.apply();
							edit = preferences.edit();
						}
					}
				}
				if (oldVersion < 109061) {
					migrateTagOverrides();
					addFavoritesToChannelLists();
				}
				if (oldVersion < 200001) {
					migrateChannelNumberOptions();
					migrateChannelNameFilters();
					// Adds bit 0x40 to the on-screen menu mask. It also adds 0xc0 when recent
					// channel items are set, removing that key otherwise, and adds 0x100 when bit
					// value 1 is set. Example: a stored mask of 1 with recent items becomes
					// 1|0x40|0xc0|0x100 = 449, while the default 479 already has these bits and
					// stays 479.
					int visibleMenus = getOnScreenVisibleMenus();
					visibleMenus |= 0x40;
					if ((getRecentChannelsItems() > 0)) {
						visibleMenus |= 0xc0;
					} else {
						edit.remove("recent_channels_items");
						edit.apply();
						edit = preferences.edit();
					}
					if ((visibleMenus & 1) != 0) {
						visibleMenus |= 0x100;
					}
					edit.putInt("on_screen_display_visible_menus", visibleMenus);
					edit.apply();
					edit = preferences.edit();
					// Replace on screen clock boolean to choice
					if (!preferences.getBoolean("show_overlay_clock", true)) {
						// Only a clock that was turned off is carried over, as "0"; the old key is
						// removed either way.
						edit.putString("clock_visibility", String.valueOf(0));
					}
					edit.remove("show_overlay_clock");
					edit.apply();
					edit = preferences.edit();
				}
				if (oldVersion < 200020) {
					migrateSourceGroups();
					migrateChannelNumbers();
				}
				if (oldVersion < 201031) {
					resetAuthentication();
				}
				if (oldVersion < 202021) {
					syncFavoriteFlags();
				}
				if (oldVersion < 203010) {
					// For sources of type 64 or 256, the cached data is cleared through their
					// record; sources without a record are skipped.
					for (int sourceId: getSourceIds(true)) {
						if (getSourceType(sourceId, sourceId) == 64 ||
								getSourceType(sourceId, sourceId) == 256) {
							EpgSource sourceRecord = ChannelKind.createRecord(context, this, null, sourceId);
							if (sourceRecord != null) {
								sourceRecord.clearCache(false);
							}
						}
					}
				}
				if (oldVersion < 204000) {
					// Remaps stored source colors and then genre color overrides through
					// mapLegacyGroup. Sources with no color, or with a color outside 1–18, keep
					// their value.
					for (int sourceId : getSourceIds(false)) {
						Integer color = getSourceColor(sourceId, null);
						if (color == null) continue;

						color = mapLegacyGroup(color);
						if (color == null) continue;

						setSourceColor(sourceId, color);
					}

					fixGenreColors();
				}
			} catch (Exception e) {
				// Any exception stops the remaining migrations and is logged; the new version is
				// still written below.
				Log.e("gh.d", String.format("Error while updating to version %d",
						newVersion), e);
			}
		}
		edit.putInt("version", newVersion);
		edit.apply();
	}

	/**
	 * Only genres whose stored color differs from the default are remapped, because getGenreColor
	 * returns the default when there is no override. If the remapped value equals the default,
	 * setGenreColor drops the override. Example: a DRAMA override of 5 becomes 3, while an
	 * override of 19 is left alone.
	 */
	public final void fixGenreColors() {
		for (Map.Entry<String, Integer> entry : defaultGenreColors.entrySet()) {
			Integer color = getGenreColor(entry.getKey());
			if (color != null && !color.equals(entry.getValue())) {
				color = mapLegacyGroup(color);
				if (color == null) continue;

				setGenreColor(color, entry.getKey());
			}
		}
	}

	/**
	 * Moves favorite flags into the built-in favorite category, then requests a forced EPG sync.
	 */
	public final void addFavoritesToChannelLists() {
		syncFavoriteFlags();
		requestFavoriteSync();
	}

	/**
	 * Channels that still carry the old favorite flag are put in the built-in favorite category;
	 * rebuilding them drops the flag. Only sources that changed are saved.
	 */
	public final void syncFavoriteFlags() {
		for (int sourceId : getSourceIds(false)) {
			EpgSource sourceRecord = ChannelKind.createRecord(context, this, null, sourceId);
			if (sourceRecord == null) continue;

			boolean changed = false;
			// The ids are copied first because channel entries are replaced inside the loop.
			for (String id : new ArrayList<>(sourceRecord.getChannelDetails().getChannels().keySet())) {
				Channel channel = sourceRecord.getChannelDetails().getChannel(id);
				if (Boolean.TRUE.equals(channel.getFavorite())) {
					HashSet<String> categories = new HashSet<>();
					// A set keeps the favorite category id from appearing twice when a channel
					// already carries it.
					if (channel.getCategories() != null) Collections.addAll(categories, channel.getCategories());
					categories.add("668336a5-40c0-4a1d-a7d7-2d2b937baade");
					Channel.Builder builder = Channel.toBuilder(channel);
					builder.categories = categories.toArray(new String[0]);
					channel = builder.build();
					sourceRecord.getChannelDetails().getChannels().put(id, channel);
					changed = true;
				}
			}
			if (changed) sourceRecord.saveChannelDetails();
		}
	}

	/**
	 * Broadcasts an explicit intent to TaskReceiver asking for a forced EPG sync. The stored
	 * epg_action value (fallback 0) is passed as the sync_internal extra.
	 */
	public final void requestFavoriteSync() {
		// Sync EPG
		Intent intent = new Intent(context, TaskReceiver.class);
		intent.putExtra("sync_internal", preferences.getInt("epg_action",
				0));
		intent.putExtra("sync_force_sync", true);
		intent.setAction("se.elvinix.intent.TASK_START_EPG_SYNC");
		context.sendBroadcast(intent);
	}

	/**
	 * Copies each channel's sortOrder from the channel database into the channel records of its
	 * source. Rows without a sortOrder, or whose source has no record, are skipped. A channel with
	 * no existing record gets a new one holding only the sort order.
	 */
	public final void migrateChannelNumbers() {
		Map<Long, ChannelRegistry> channelDetailsMap =
				new HashMap<>();
		Map<Integer, EpgSource> loadedSources = new HashMap<>();
		Map<Integer, ChannelRegistry> sourcesToSave = new HashMap<>();
		for (app.catalog.provider.Channel channel : new ChannelLoader(context).queryChannelMapForSearch().values()) {
			Integer sortOrder = channel.sortOrder;
			String channelName = channel.channelId;
			Long sourceId = channel.sourceId;
			if (sortOrder != null) {
				ChannelRegistry channelDetails = channelDetailsMap.get(sourceId);
				if (channelDetails == null) {
					EpgSource sourceRecord = loadedSources.get(sourceId.intValue());
					if (sourceRecord == null) {
						// Records are cached by source id, so each source is created once and
						// saved through the same object whose details were edited.
						sourceRecord = ChannelKind.createRecord(context, this, null, sourceId.intValue());
						if (sourceRecord == null) continue;
						loadedSources.put(sourceId.intValue(), sourceRecord);
					}
					channelDetails = sourceRecord.getChannelDetails();
					channelDetailsMap.put(sourceId, channelDetails);
				}
				Channel record = channelDetails.getChannel(channelName);
				Channel.Builder builder;
				if (record != null) {
					builder = Channel.toBuilder(record);
				} else {
					builder = new Channel.Builder();
				}
				builder.sortOrder = channel.sortOrder;
				channelDetails.getChannels().put(
						channelName, builder.build());
				// Registering the source here means it is saved once at the end, however many of
				// its channels changed.
				sourcesToSave.put(sourceId.intValue(), channelDetails);
			}
		}
		for (Map.Entry<Integer, ChannelRegistry> entry : sourcesToSave.entrySet()) {
			EpgSource sourceRecord = loadedSources.get(entry.getKey());
			if (sourceRecord == null) continue;
			sourceRecord.saveChannelDetails();
		}
	}

	/**
	 * Applies the same approach to categories. Every channel row with a sortOrder writes that
	 * value into its category's tag in the source's category override, creating the registry or
	 * tag when missing. When several channels share a category, the last row read wins. Rows with
	 * a null sourceId use the null-keyed override.
	 */
	public final void migrateSourceGroups() {
		Map<Long, TagRegistry> sourceClassificationsMap = new HashMap<>();
		Map<Integer, TagRegistry> overridesToSave = new HashMap<>();
		for (ChannelEntry channel : new ChannelLoader(context).loadChannels(false, UriHelper.CHANNELS_URI)) {
			Integer sortOrder = channel.sortOrder;
			String category = channel.categoryId;
			Long sourceId = channel.sourceId;
			if (sortOrder != null) {
				TagRegistry categoryOverride = sourceClassificationsMap.get(sourceId);
				if (categoryOverride == null) {
					categoryOverride = getCategoryOverride(sourceId != null ? sourceId.intValue() : null);
					if (categoryOverride == null) {
						categoryOverride = new TagRegistry();
					}
					sourceClassificationsMap.put(sourceId, categoryOverride);
				}
				Tag tag = categoryOverride.getTag(category);
				Tag.Builder builder;
				if (tag != null) {
					builder = Tag.toBuilder(tag);
				} else {
					builder = new Tag.Builder();
				}
				builder.sortOrder = channel.sortOrder;
				categoryOverride.getTags().put(category, builder.build());
				overridesToSave.put(sourceId != null ? sourceId.intValue() : null, categoryOverride);
			}
		}
		for (Map.Entry<Integer, TagRegistry> entry : overridesToSave.entrySet()) {
			setCategoryOverride(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Choices like this one are stored as strings. This getter and the similar ones below return
	 * the fallback both when the key is missing and when it does not parse; here the fallback is
	 * -1.
	 */
	public final int getProgramIndicator() {
		String indicator = preferences.getString("program_indicator", null);
		if (indicator != null) {
			try {
				return Integer.parseInt(indicator);
			} catch (Exception e) {
				return -1;
			}
		}
		return -1;
	}

	public final boolean isShowCategoriesFilter() {
		return preferences.getBoolean("show_categories_filter", true);
	}

	public final boolean isShowSourcesFilter() {
		return preferences.getBoolean("show_sources_filter", true);
	}

	public final int getTextSize() {
		String textSize = preferences.getString("text_size", null);
		if (textSize != null) {
			try {
				return Integer.parseInt(textSize);
			} catch (Exception e) {
				return 1;
			}
		}
		return 1;
	}

	/**
	 * Maps text size 0 to 0.78 and 2 to 1.25; any other value, including the fallback 1, gives
	 * 1.0.
	 */
	public final float getTextScale() {
		int textSize = getTextSize();
		if (textSize != 0) {
			if (textSize != 2) {
				return 1.0F;
			}
			return 1.25F;
		}
		return 0.78F;
	}

	public final int getTheme() {
		String theme = preferences.getString("theme", null);
		if (theme != null) {
			try {
				return Integer.parseInt(theme);
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}

	public final int getValidateClosing() {
		String validateClosing = preferences.getString("validate_closing", null);
		if (validateClosing != null) {
			try {
				return Integer.parseInt(validateClosing);
			} catch (Exception e) {
				return 1;
			}
		}
		return 1;
	}

	/**
	 * Stores a genre override only when it differs from that genre's default; a null color or the
	 * default removes the override, and an empty map removes the key. The cached map is edited in
	 * place and then dropped, so the next read reparses the saved JSON. Example: setGenreColor(2,
	 * "SPORTS") removes any SPORTS override because 2 is its default.
	 */
	public final void setGenreColor(Integer color, String genre) {
		Map<String, Integer> colors = getGenreColors();
		if (colors == null) {
			colors = new HashMap<>();
		}
		if (color != null && !color.equals(defaultGenreColors.get(genre))) {
			colors.put(genre, color);
		} else {
			colors.remove(genre);
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (colors.size() > 0) {
			editor.putString("genres_colors", new Gson().toJson(colors));
		} else {
			editor.remove("genres_colors");
		}
		editor.apply();
		genreColorsCache = null;
	}

	/**
	 * A null or empty list removes the key, so getContentRatings then returns null rather than an
	 * empty list.
	 */
	public final void setContentRatings(List<String> contentRatings) {
		SharedPreferences.Editor editor = preferences.edit();
		if (contentRatings != null && contentRatings.size() > 0) {
			editor.putString("parental_controls_content_ratings", new Gson().toJson(contentRatings));
		} else {
			editor.remove("parental_controls_content_ratings");
		}
		editor.apply();
		contentRatingsCache = null;
	}

	@Override
	public final void resetSettings(boolean full) {
		// Remember the current values so they can be restored after the base reset
		boolean showSourcesFilter = isShowSourcesFilter();
		boolean showCategoriesFilter = isShowCategoriesFilter();
		boolean showGenresFilter = preferences.getBoolean("show_genres_filter", false);
		boolean enableGenresColors = preferences.getBoolean("enable_genres_colors", false);
		Map<String, Integer> genreColors = getGenreColors();
		boolean showProgramGuideShimmer = preferences.getBoolean("show_program_guide_shimmer", false);
		int mode = getMode();
		int validateClosing = getValidateClosing();
		int theme = getTheme();
		int textSize = getTextSize();
		int programIndicator = getProgramIndicator();
		int epgSorting = getEpgSorting();
		int epgCategorySorting = getEpgCategorySorting();
		int epgLayout = getEpgLayout();
		int epgProgramImageSize = getEpgProgramImageSize();
		int epgProgramImageLayout = getEpgProgramImageLayout();
		int epgTransparency = getEpgTransparency();
		boolean epgShowChannelNumber = isEpgShowChannelNumber();
		boolean epgShowChannelName = isEpgShowChannelName();
		int epgCloseTimeout = getEpgCloseTimeout();
		boolean epgPreviewChannel = isEpgPreviewChannel();
		boolean epgPreviewChannelAuto = preferences.getBoolean("epg_preview_channel_auto", false);
		boolean epgPreviewOneClickClose = isEpgPreviewOneClickClose();
		boolean epgGroupSources = isEpgGroupSources();
		int onScreenStartRow = getOnScreenStartRow();
		boolean onScreenPreferProgramImage = preferences.getBoolean("on_screen_display_prefer_program_image", true);
		int recentChannelsAddDelay = getRecentChannelsAddDelay();
		int onScreenVisibleMenus = getOnScreenVisibleMenus();
		Map<Integer, Integer> remoteControlButtons = getRemoteControlButtons();
		Map<Integer, Integer> remoteControlLongButtons = getRemoteControlLongButtons();
		boolean parentalControlsEnabled = isParentalControlsEnabled();
		String parentalControlsPin = preferences.getString("parental_controls_pin", "0000");
		int parentalProtectSettings = getParentalProtectSettings();
		int parentalAgeRestriction = getParentalAgeRestriction();
		List<String> contentRatings = getContentRatings();
		Uri startupChannelUri = getStartupChannelUri();
		super.resetSettings(full);
		// The editor is taken after the base reset, so the restored values are written on top of
		// whatever it changed.
		SharedPreferences.Editor editor = preferences.edit();
		if (!full) {
			if (mode != 0) {
				editor.putString("mode", String.valueOf(mode));
			}
			// Some booleans are written back unconditionally, others only when they differ from
			// their fallback.
			editor.putBoolean("show_sources_filter", showSourcesFilter);
			editor.putBoolean("show_categories_filter", showCategoriesFilter);
			editor.putBoolean("show_genres_filter", showGenresFilter);
			if (enableGenresColors) {
				editor.putBoolean("enable_genres_colors", enableGenresColors);
			}
			if (genreColors != null) {
				editor.putString("genres_colors", new Gson().toJson(genreColors));
			}
			editor.putBoolean("show_program_guide_shimmer", showProgramGuideShimmer);
			if (validateClosing != 1) {
				editor.putString("validate_closing", String.valueOf(validateClosing));
			}
			if (theme != 0) {
				editor.putString("theme", String.valueOf(theme));
			}
			if (textSize != 1) {
				editor.putString("text_size", String.valueOf(textSize));
			}
			// Negative values are never written back, so the getters fall back to their defaults
			// for them.
			if (programIndicator >= 0) {
				editor.putString("program_indicator", String.valueOf(programIndicator));
			}
			if (epgSorting >= 0 && epgSorting != 0) {
				editor.putString("epg_sorting", String.valueOf(epgSorting));
			}
			if (epgCategorySorting >= 0 && epgCategorySorting != 0) {
				editor.putString("epg_category_sorting", String.valueOf(epgCategorySorting));
			}
			if (epgLayout >= 0 && epgLayout != 1) {
				editor.putString("epg_layout", String.valueOf(epgLayout));
			}
			if (epgProgramImageSize >= 0 && epgProgramImageSize != 0) {
				editor.putString("epg_program_image_size", String.valueOf(epgProgramImageSize));
			}
			if (epgProgramImageLayout >= 0 && epgProgramImageLayout != 1) {
				editor.putString("epg_program_image_layout", String.valueOf(epgProgramImageLayout));
			}
			if (epgTransparency >= 0 && epgTransparency != 10) {
				editor.putString("epg_transparency", String.valueOf(epgTransparency));
			}
			editor.putBoolean("epg_show_channel_number", epgShowChannelNumber);
			if (epgShowChannelName) {
				editor.putBoolean("epg_show_channel_name", epgShowChannelName);
			}
			if (epgCloseTimeout != 60000) {
				editor.putString("epg_close_timeout", String.valueOf(epgCloseTimeout));
			}
			if (epgPreviewChannel) {
				editor.putBoolean("epg_preview_channel", epgPreviewChannel);
			}
			if (epgPreviewChannelAuto) {
				editor.putBoolean("epg_preview_channel_auto", epgPreviewChannelAuto);
			}
			if (epgPreviewOneClickClose) {
				editor.putBoolean("epg_preview_channel_one_click_close", epgPreviewOneClickClose);
			}
			editor.putBoolean("epg_group_sources", epgGroupSources);
			if (onScreenStartRow != 1) {
				editor.putString("on_screen_display_start_row", String.valueOf(onScreenStartRow));
			}
			if (!onScreenPreferProgramImage) {
				editor.putBoolean("on_screen_display_prefer_program_image", onScreenPreferProgramImage);
			}
			if (recentChannelsAddDelay > 0) {
				// The delay is restored as a string, the form getRecentChannelsAddDelay parses.
				editor.putString("recent_channels_add_delay", String.valueOf(recentChannelsAddDelay));
			}
			if (onScreenVisibleMenus >= 0 && onScreenVisibleMenus != 479) {
				editor.putInt("on_screen_display_visible_menus", onScreenVisibleMenus);
			}
			if (remoteControlButtons != null) {
				editor.putString("remote_control_buttons", new Gson().toJson(remoteControlButtons));
			}
			if (remoteControlLongButtons != null) {
				editor.putString("remote_control_long_buttons", new Gson().toJson(remoteControlLongButtons));
			}
			if (parentalControlsEnabled) {
				editor.putBoolean("parental_controls_enabled", parentalControlsEnabled);
			}
			if (!"0000".equals(parentalControlsPin)) {
				editor.putString("parental_controls_pin", parentalControlsPin);
			}
			if (parentalProtectSettings != 0) {
				editor.putInt("parental_controls_protect_settings", parentalProtectSettings);
			}
			if (parentalAgeRestriction != 0) {
				editor.putInt("parental_controls_age_restriction", parentalAgeRestriction);
			}
			if (contentRatings != null) {
				editor.putString("parental_controls_content_ratings", new Gson().toJson(contentRatings));
			}
			if (startupChannelUri != null) {
				editor.putString("startup_channel_uri", startupChannelUri.toString());
			}
		} else {
			genreColorsCache = null;
			remoteButtonsCache = null;
			remoteLongButtonsCache = null;
			contentRatingsCache = null;
		}
		editor.apply();
	}

	public final int getEpgCategorySorting() {
		String sorting = preferences.getString("epg_category_sorting", null);
		if (sorting != null) {
			try {
				return Integer.parseInt(sorting);
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}

	public final int getEpgCloseTimeout() {
		String timeout = preferences.getString("epg_close_timeout", null);
		if (timeout != null) {
			try {
				return Integer.parseInt(timeout);
			} catch (Exception e) {
				return 60000;
			}
		}
		return 60000;
	}

	public final boolean isEpgGroupSources() {
		return preferences.getBoolean("epg_group_sources", true);
	}

	public final int getEpgLayout() {
		String layout = preferences.getString("epg_layout", null);
		if (layout != null) {
			try {
				return Integer.parseInt(layout);
			} catch (Exception e) {
				return 1;
			}
		}
		return 1;
	}

	public final boolean isEpgPreviewChannel() {
		return preferences.getBoolean("epg_preview_channel", false);
	}

	public final boolean isEpgPreviewOneClickClose() {
		return preferences.getBoolean("epg_preview_channel_one_click_close", false);
	}

	public final int getEpgProgramImageLayout() {
		String layout = preferences.getString("epg_program_image_layout", null);
		if (layout != null) {
			try {
				return Integer.parseInt(layout);
			} catch (Exception e) {
				return 1;
			}
		}
		return 1;
	}

	public final int getEpgProgramImageSize() {
		String size = preferences.getString("epg_program_image_size", null);
		if (size != null) {
			try {
				return Integer.parseInt(size);
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Maps image size 1 to 1.42 and 2 to 1.835; any other value, including the fallback 0, gives
	 * 1.0.
	 */
	public final float getEpgProgramImageScale() {
		int size = getEpgProgramImageSize();
		if (size != 1) {
			if (size != 2) {
				return 1.0F;
			}
			return 1.835F;
		}
		return 1.42F;
	}

	public final boolean isEpgShowChannelName() {
		return preferences.getBoolean("epg_show_channel_name", false);
	}

	public final boolean isEpgShowChannelNumber() {
		return preferences.getBoolean("epg_show_channel_number", true);
	}

	public final int getEpgSorting() {
		String sorting = preferences.getString("epg_sorting", null);
		if (sorting != null) {
			try {
				return Integer.parseInt(sorting);
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}

	public final int getEpgTransparency() {
		String transparency = preferences.getString("epg_transparency", null);
		if (transparency != null) {
			try {
				return Integer.parseInt(transparency);
			} catch (Exception e) {
				return 10;
			}
		}
		return 10;
	}

	/**
	 * Returns the user's override when the map has the genre, else the default, and null for a
	 * genre found in neither map.
	 */
	public final Integer getGenreColor(String genre) {
		Map<String, Integer> colors = getGenreColors();
		if (colors != null && colors.containsKey(genre)) {
			return colors.get(genre);
		}
		return defaultGenreColors.get(genre);
	}

	/**
	 * Lazily decodes genres_colors into the shared cache. The result is null when the key is
	 * absent or unparsable, which also makes exportSettings and resetSettings skip the key.
	 */
	public final Map<String, Integer> getGenreColors() {
		if (genreColorsCache == null) {
			String colors = preferences.getString("genres_colors", null);
			if (colors != null) {
				try {
					genreColorsCache = (Map<String, Integer>) new Gson().fromJson(colors, new GenresColorsToken().getType());
				} catch (Exception ignored) {}
			}
		}
		return genreColorsCache;
	}

	public final int getMode() {
		String mode = preferences.getString("mode", null);
		if (mode != null) {
			try {
				return Integer.parseInt(mode);
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}

	public final int getRecentChannelsAddDelay() {
		String delay = preferences.getString("recent_channels_add_delay", null);
		if (delay != null) {
			try {
				return Integer.parseInt(delay);
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}

	public final int getOnScreenStartRow() {
		String startRow = preferences.getString("on_screen_display_start_row", null);
		if (startRow != null) {
			try {
				return Integer.parseInt(startRow);
			} catch (Exception e) {
				return 1;
			}
		}
		return 1;
	}

	/**
	 * Stored as an int, unlike the string-encoded choices above.
	 */
	public final int getParentalAgeRestriction() {
		return preferences.getInt("parental_controls_age_restriction", 0);
	}

	/**
	 * Same lazy, shared caching as getGenreColors, applied to the content rating list.
	 */
	public final List<String> getContentRatings() {
		if (contentRatingsCache == null) {
			String ratings = preferences.getString("parental_controls_content_ratings", null);
			if (ratings != null) {
				try {
					contentRatingsCache = (List<String>) new Gson().fromJson(ratings, new ContentRatingsToken().getType());
				} catch (Exception ignored) {}
			}
		}
		return contentRatingsCache;
	}

	/**
	 * Process-wide holder of LiveData for TV settings. mode, visibleMenus and theme point at
	 * inherited LiveData objects, and update copies current preference values into them.
	 * refreshTime and updateTime emit timestamps whenever one of their trigger sources changes.
	 */
	public static final class TvSettingsLiveData extends SettingsStore.SettingsLiveData {
		public static TvSettingsLiveData instance;
		/**
		 * Same object as the inherited modeData, so writes through either reference reach the same
		 * observers.
		 */
		public final MutableLiveData<Integer> mode = modeData;
		public final MutableLiveData<Boolean> active = new MutableLiveData<>();
		public final MediatorLiveData<Long> refreshTime = new MediatorLiveData<>();
		public final MutableLiveData<Integer> selection;
		public final MutableLiveData<Long> startTime;
		public final MutableLiveData<Long> endTime;
		public final MutableLiveData<Integer> position;
		public final MutableLiveData<Integer> visibleMenus;
		public final MutableLiveData<Integer> theme;
		public final MediatorLiveData<Long> updateTime;
		public final MutableLiveData<Boolean> visible;
		public final MutableLiveData<Boolean> expanded;
		public final MutableLiveData<Boolean> locked;

		public TvSettingsLiveData(Context context) {
			MutableLiveData<Object> guideTrigger = new MutableLiveData<>();
			MutableLiveData<Object> channelTrigger = new MutableLiveData<>();
			MutableLiveData<Object> programTrigger = new MutableLiveData<>();
			MutableLiveData<Object> categoryTrigger = new MutableLiveData<>();
			MutableLiveData<Object> favoriteTrigger = new MutableLiveData<>();
			MutableLiveData<Object> sortingTrigger = new MutableLiveData<>();
			MutableLiveData<Object> colorTrigger = new MutableLiveData<>();
			selection = new MutableLiveData<>();
			MutableLiveData<Object> layoutTrigger = new MutableLiveData<>();
			startTime = new MutableLiveData<>();
			endTime = new MutableLiveData<>();
			position = new MutableLiveData<>();
			visibleMenus = visibleMenusData;
			theme = themeData;
			updateTime = new MediatorLiveData<>();
			MutableLiveData<Object> playerTrigger = new MutableLiveData<>();
			MutableLiveData<Object> overlayTrigger = new MutableLiveData<>();
			MutableLiveData<Object> menuTrigger = new MutableLiveData<>();
			visible = new MutableLiveData<>();
			expanded = new MutableLiveData<>();
			locked = new MutableLiveData<>();
			// Each trigger feeds one of the two mediators: a change to any of the first eight
			// calls notifyRefresh, and a change to any of the last three calls notifyUpdate.
			refreshTime.addSource(guideTrigger, value -> notifyRefresh());
			refreshTime.addSource(channelTrigger, value -> notifyRefresh());
			refreshTime.addSource(programTrigger, value -> notifyRefresh());
			refreshTime.addSource(categoryTrigger, value -> notifyRefresh());
			refreshTime.addSource(favoriteTrigger, value -> notifyRefresh());
			refreshTime.addSource(sortingTrigger, value -> notifyRefresh());
			refreshTime.addSource(colorTrigger, value -> notifyRefresh());
			refreshTime.addSource(layoutTrigger, value -> notifyRefresh());
			updateTime.addSource(playerTrigger, value -> notifyUpdate());
			updateTime.addSource(overlayTrigger, value -> notifyUpdate());
			updateTime.addSource(menuTrigger, value -> notifyUpdate());
			// update calls setValue, which LiveData allows only on the main thread, so this
			// constructor and therefore getInstance must run there.
			update(context);
		}

		/**
		 * Lazily creates the single instance with double-checked locking; the context of the first
		 * call is the one used to load the initial values.
		 */
		public static TvSettingsLiveData getInstance(Context context) {
			if (instance == null) {
				synchronized (TvSettingsLiveData.class) {
					if (instance == null) {
						instance = new TvSettingsLiveData(context);
					}
				}
			}
			return instance;
		}

		/**
		 * Each LiveData is set only when its value changed, so observers are not notified for
		 * unchanged settings. theme is handled last, so the early return only skips that final
		 * write.
		 */
		public final void update(Context context) {
			int size = new TvSettings(context).getTextSize();
			if (textSize.getValue() == null || ((Integer) textSize.getValue()).intValue() != size) {
				textSize.setValue(size);
			}
			TvSettings settings = new TvSettings(context);
			Integer modeValue = settings.getMode();
			if (mode.getValue() == null || !Objects.equals(mode.getValue(), modeValue)) {
				mode.setValue(modeValue);
			}
			int menus = settings.getOnScreenVisibleMenus();
			if (visibleMenus.getValue() == null || visibleMenus.getValue().intValue() != menus) {
				visibleMenus.setValue(menus);
			}
			int themeValue = settings.getTheme();
			if (theme.getValue() != null && theme.getValue().intValue() == themeValue) {
				return;
			}
			theme.setValue(themeValue);
		}

		/**
		 * Emits the current time only while updateTime has active observers. Otherwise any held
		 * value is reset to null, so an observer attaching later receives null instead of an old
		 * timestamp.
		 */
		public final void notifyUpdate() {
			if (updateTime.hasActiveObservers()) {
				updateTime.setValue(System.currentTimeMillis());
				return;
			}
			if (updateTime.getValue() != null) {
				updateTime.setValue(null);
			}
		}

		/**
		 * Uses the same scheme as notifyUpdate, applied to refreshTime.
		 */
		public final void notifyRefresh() {
			if (refreshTime.hasActiveObservers()) {
				refreshTime.setValue(System.currentTimeMillis());
				return;
			}
			if (refreshTime.getValue() != null) {
				refreshTime.setValue(null);
			}
		}
	}
}
