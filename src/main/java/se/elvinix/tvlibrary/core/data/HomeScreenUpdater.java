/*
 * Publishes the app's catalog to the Android TV home screen in three passes: a preview channel
 * listing recently watched live channels, Watch Next rows for partly watched movies, and Watch
 * Next rows for series that have a next episode. run() does all three in that order on API 26 and
 * later, calling updateWatchNextSeries() last. Each pass reads items from TvRepository, reads the
 * rows already in the TvContract provider, then inserts, updates or deletes rows so the provider
 * matches the catalog. Existing rows are matched to catalog items by stored ids, so unchanged rows
 * are not rewritten and leftover rows are deleted. Each pass catches and logs its own exceptions,
 * so a failure never stops a later pass.
 */
package se.elvinix.tvlibrary.core.data;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import android.database.DatabaseUtils;

import app.settings.TvSettings;
import app.settings.UriHelper;

import app.db.ChannelContract;
import app.epg.MultiAdapter;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import java.util.Objects;

import app.settings2.DeviceUtils;
import app.settings2.SettingsStore;
import app.settings2.Timeouts;

import app.catalog.provider.Channel;
import app.catalog.provider.ChannelProgram;
import app.catalog.provider.Episode;
import app.catalog.provider.MovieCategory;
import app.catalog.provider.MovieRecord;
import app.catalog.provider.PlaybackState2;
import app.catalog.provider.Series;
import app.catalog.provider.SeriesCategory;
import app.catalog.provider.TvRepository;
import app.catalog.provider.WatchNextProgram;
import app.catalog.provider.WatchPosition;

import se.elvinix.tvlibrary.core.ui.vod.MovieDetailsActivity;
import se.elvinix.tvlibrary.core.ui.vod.SeriesEpisodesActivity;
import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;

import app.contenturi.ImageUris;
import app.contenturi.MovieContract;
import app.contenturi.MovieToCategoryContract;
import app.contenturi.SeriesContract;
import app.contenturi.SeriesToCategoryContract;

/**
 * run() performs blocking provider queries and may wait up to 10 seconds per resynced series on a
 * latch, so it blocks whatever thread calls it.
 */
public class HomeScreenUpdater implements Runnable {
    private static final String TAG = "se.elvinix.tvlibrary.core.data.d";

    public final Context context;
    public final PowerManager powerManager;
    public final TvSettings store;
    public final ContentResolver resolver;
    /**
     * Sent as the "sync_internal" extra in every launch intent, and tested as a bitmask against
     * MultiAdapter.getLibraryVersion() when choosing channel logo URIs.
     */
    public final int profileId;

    public HomeScreenUpdater(Context context, int profileId) {
        this.context = context;
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.store = new TvSettings(context);
        this.resolver = context.getContentResolver();

        this.profileId = profileId;
    }

    /**
     * Pairs a series with the next episode chosen for it and the time taken from its on-device
     * category link; useNow is set only when the previous next episode was finished and a resync
     * produced a new, unstarted one.
     */
    public static final class SeriesEntry {
        public final Series series;
        public final Episode progress;
        public final Long lastWatched;
        public final boolean useNow;

        public SeriesEntry(Series series, Episode progress, Long lastWatched, boolean useNow) {
            this.series = series;
            this.progress = progress;
            this.lastWatched = lastWatched;
            this.useNow = useNow;
        }

        /**
         * Picks artwork in this order: the episode's own image, the series background, the series
         * poster, then defaultImage. For example, with no episode image but a background set, the
         * result is seriesBackgroundUri with the series id appended. It returns null only when
         * defaultImage is null and no image exists; progress must not be null.
         */
        public final String getArtworkUri(Uri defaultImage) {
            Uri image = defaultImage;
            if (progress.image != null) {
                image = ContentUris.withAppendedId(ImageUris.seriesEpisodeUri, progress.id);
            } else {
                Long id = series.id;
                String image2 = series.image;
                String backgroundImage = series.backgroundImage;
                if ((backgroundImage != null) || (image2 != null)) {
                    if (backgroundImage != null) {
                        image = ContentUris.withAppendedId(ImageUris.seriesBackgroundUri, id);
                    } else if (image2 != null) {
                        image = ContentUris.withAppendedId(ImageUris.seriesUri, id);
                    }
                }
            }
            if (image != null) {
                return image.toString();
            }
            return null;
        }

        public final Long getLastEngagementTime() {
            // Never returns null: the current time when useNow is set, else the episode's watched
            // time, else the category link time, else the current time.
            return useNow ? Long.valueOf(System.currentTimeMillis()) : progress.watchedTime != null ? progress.watchedTime : lastWatched != null ? lastWatched : System.currentTimeMillis();
        }
    }

    /**
     * The movie's category link time serves as its last engagement time when its Watch Next row is
     * built.
     */
    public static final class MovieEntry {
        public final MovieRecord movie;
        public final Long lastWatched;

        public MovieEntry(MovieRecord movie, Long lastWatched) {
            this.movie = movie;
            this.lastWatched = lastWatched;
        }
    }

    /**
     * Updates the watch next programs for the series in the series category.
     */
    public final void updateWatchNextSeries() {
        SettingsStore store1 = this.store;
        Context context1 = this.context;

        try {
            TvRepository repo = new TvRepository(context1);
            // Only series from these source ids are considered, so rows for series from other
            // sources are deleted as stale at the end.
            ArrayList<Integer> sourceIds = store1.getSourceIds(true);
            // The category is looked up by a fixed key; if it is missing, the method returns
            // before touching any Watch Next row, so stale rows also stay in place.
            SeriesCategory onDeviceCategory = repo.findSeriesCategory(null, "b0ba1bd1-de0f-485f-b968-b9146328e96e");
            if (onDeviceCategory == null) {
                return;
            }

            // Filters only by source ids and the category id; every other filter slot is left
            // null.
            ArrayList<Series> seriesList = repo.querySeries(
                    SeriesContract.buildSeriesFilterUri(
                            sourceIds.toArray(new Integer[0]),
                            null,
                            onDeviceCategory.id,
                            null,
                            null,
                            null,
                            null,
                            null));
            HashMap<Long, SeriesEntry> seriesProgress = new HashMap<>();
            // Loaded lazily, only once a series actually has a next episode, so the link query is
            // skipped when none does.
            Map<Long, Long> categoryLinks = null;

            for (Series series : seriesList) {
                Episode progress = ContentHelper.getNextEpisode(context1, series);
                Long seriesId = series.id;
                if (progress == null) {
                    continue;
                }

                boolean useNow = false;
                // Triggers when the next episode was played to within Timeouts.ONE_MINUTE_MS of
                // its runtime. Example: runtime 2,700,000 ms and position 2,650,000 ms reaches the
                // threshold of 2,640,000 ms, so the series is resynced.
                if (progress.runtime != null && progress.playbackPosition != null && progress.playbackPosition >= progress.runtime.intValue() - Timeouts.ONE_MINUTE_MS) {
                    // The next episode is watched to the end, sync the series and look again
                    CountDownLatch latch = new CountDownLatch(1);
                    // LatchListener counts down once the sync completes; a timeout after 10
                    // seconds or an interrupt skips the series, which leaves it out of
                    // seriesProgress so any existing row for it is deleted below.
                    SeriesSyncer.submitSync(context1, seriesId, new LatchListener(latch), false);

                    try {
                        if (!latch.await(10L, TimeUnit.SECONDS)) {
                            continue;
                        }
                    } catch (InterruptedException e) {
                        continue;
                    }

                    progress = ContentHelper.getNextEpisode(context1, series);
                    // After the resync, the series is kept only if the new next episode has no
                    // playback position at all, meaning it has not been started.
                    if (progress == null || progress.playbackPosition != null) {
                        continue;
                    }
                    useNow = true;
                }

                if (categoryLinks == null) {
                    categoryLinks = new HashMap<>();
                    ArrayList<WatchPosition> links = repo.querySeriesCategoryLinks(SeriesToCategoryContract.buildSeriesToCategoryUri(onDeviceCategory.id, null, null));
                    for (WatchPosition link : links) {
                        categoryLinks.put(link.sourceId, link.position);
                    }
                }

                // Series without a category link are left out, so their existing Watch Next rows
                // end up deleted at the end.
                if (categoryLinks.get(seriesId) != null) {
                    seriesProgress.put(seriesId, new SeriesEntry(series, progress, categoryLinks.get(seriesId), useNow));
                }
            }

            // Argument 1 matches the type value 1 written for series rows, while the movie pass
            // passes 0. Rows with watchNextType 3 are kept out of the map, so this pass neither
            // updates nor deletes them. The map is keyed by internalProviderFlag2 and later looked
            // up with the catalog series id.
            ArrayList<WatchNextProgram> watchNextPrograms = repo.getWatchNextPrograms(1);
            HashMap<Long, WatchNextProgram> watchNextSeries3 = new HashMap<>();

            for (WatchNextProgram program : watchNextPrograms) {
                if (program.watchNextType.intValue() != 3) {
                    watchNextSeries3.put(program.internalProviderFlag2, program);
                }
            }

            // Fallback artwork used by getArtworkUri when neither episode nor series has an image.
            Uri resUri = DeviceUtils.resourceUri(context1, R.drawable.recording);

            for (Map.Entry<Long, SeriesEntry> entry : seriesProgress.entrySet()) {
                Series series2 = entry.getValue().series;
                Episode progress2 = entry.getValue().progress;
                WatchNextProgram lastProgress2 = watchNextSeries3.get(series2.id);
                Long internalId = -1L;
                String packageName = context1.getPackageName();
                Integer type = 1;
                SeriesEntry statusEntry = entry.getValue();
                // Status is 2 for a resynced series, 1 when the next episode has no playback
                // position, and 0 when it is partly played.
                Integer status = statusEntry.useNow ? 2 : statusEntry.progress.playbackPosition == null ? 1 : 0;
                String season = progress2.season;
                String episode = progress2.episodeNum;
                String title = series2.title;
                String description = series2.description;
                Long watchedTime;
                // Engagement time never moves backwards: the larger of the stored and newly
                // computed values wins, e.g. stored 1,000 and computed 900 gives 1,000.
                if (lastProgress2 != null && lastProgress2.lastEngagementTimeUtcMillis != null) {
                    watchedTime = Math.max(lastProgress2.lastEngagementTimeUtcMillis.longValue(), entry.getValue().getLastEngagementTime().longValue());
                } else {
                    watchedTime = entry.getValue().getLastEngagementTime();
                }
                Long progress3 = progress2.playbackPosition;
                // Runtime is widened to Long; a null runtime stays null.
                Long max = (progress2.runtime != null) ? Long.valueOf(progress2.runtime.longValue()) : null;
                String artworkUri = entry.getValue().getArtworkUri(resUri);
                Uri posterArtUri = !TextUtils.isEmpty(artworkUri) ? Uri.parse(artworkUri) : null;
                SeriesEntry imageEntry = entry.getValue();
                Integer aspectRatio;
                // Episode images follow the episode orientation setting; series images follow the
                // series orientation setting; the fallback icon always gets 0.
                if (imageEntry.progress.image != null) {
                    aspectRatio = store1.getVodSeriesEpisodeOrientation() == 1 ? 0 : 2;
                } else if ((imageEntry.series.backgroundImage == null && imageEntry.series.image == null) || store1.getVodSeriesOrientation() == 1) {
                    aspectRatio = 0;
                } else {
                    aspectRatio = 2;
                }
                String seriesId = series2.seriesId;
                // Launch intent opens the episode list for this series under the current profile,
                // clearing any existing task, and is stored in its URI form.
                String intentUri = new Intent(context1, SeriesEpisodesActivity.class)
                        .putExtra("sync_internal", profileId)
                        .putExtra("SERIES_ID", entry.getValue().series.id)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .toUri(Intent.URI_INTENT_SCHEME);
                Uri intentUri2 = !TextUtils.isEmpty(intentUri) ? Uri.parse(intentUri) : null;
                Long originNetworkId = series2.sourceId;
                Long seriesInternalIdr = series2.id;
                // The freshly built row is compared with the stored one, so a write happens only
                // when some field differs.
                WatchNextProgram watchNextProgram = new WatchNextProgram(internalId, packageName, type, status, season, episode, title, description, watchedTime, progress3, max, posterArtUri, aspectRatio, seriesId, intentUri2, originNetworkId, seriesInternalIdr, null);
                if (lastProgress2 == null) {
                    context1.getContentResolver().insert(TvContract.WatchNextPrograms.CONTENT_URI, WatchNextProgram.toContentValues(watchNextProgram));
                } else {
                    // A stored row whose availability is 0 is deleted and inserted again instead
                    // of updated in place; any other changed row is updated.
                    if (!watchNextProgram.equals(lastProgress2)) {
                        if (lastProgress2.availability != null && lastProgress2.availability.intValue() == 0) {
                            context1.getContentResolver().delete(TvContract.buildWatchNextProgramUri(lastProgress2.id.longValue()), null, null);
                            context1.getContentResolver().insert(TvContract.WatchNextPrograms.CONTENT_URI, WatchNextProgram.toContentValues(watchNextProgram));
                        } else {
                            context1.getContentResolver().update(TvContract.buildWatchNextProgramUri(lastProgress2.id.longValue()), WatchNextProgram.toContentValues(watchNextProgram), null, null);
                        }
                    }

                    // Removed whether or not it changed, so after the loop the map holds only rows
                    // with no matching series.
                    watchNextSeries3.remove(series2.id);
                }
            }

            // Deletes rows for series that no longer qualify, for example finished, unlinked or
            // skipped after a sync timeout.
            for (WatchNextProgram progress4 : watchNextSeries3.values()) {
                context1.getContentResolver().delete(TvContract.buildWatchNextProgramUri(progress4.id.longValue()), null, null);
            }

        } catch (Exception e) {
            // Any exception ends the pass here, so the stale-row deletion above is also skipped.
            Log.e(TAG, "Error while working with watch next series", e);
        }
    }

    @Override
    public final void run() {
        // Every program built in run() is given this same id value.
        Long internalId = -1L;
        this.powerManager.isInteractive();
        // All three passes, including the series pass at the end, run only on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContentResolver cs = this.resolver;
            // 1. Find the existing home screen channel for the recent channels
            ContentValues lastWatched = null;
            Cursor recentChannel = null;
            try {
                recentChannel = cs.query(
                        TvContract.Channels.CONTENT_URI,
                        new String[]{
                                "_id",
                                "type",
                                "internal_provider_id",
                                "display_name",
                                "app_link_intent_uri"
                        },
                        null,
                        null,
                        null);

                // Scans every channel row the app can see and copies the first preview channel
                // whose internal_provider_id is "homescreen_recent_channels"; the copy holds
                // exactly the five queried columns.
                while (recentChannel != null && recentChannel.moveToNext()) {
                    if ((recentChannel.getString(1).equals("TYPE_PREVIEW")) && (recentChannel.getString(2) != null) && (recentChannel.getString(2).equals("homescreen_recent_channels"))) {
                        DatabaseUtils.cursorRowToContentValues(recentChannel, lastWatched = new ContentValues());
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while getting last played home screen channel", e);
            } finally {
                if (recentChannel != null) {
                    recentChannel.close();
                }
            }

            // 2. Create the channel, or update it if it already exists. Set the logotype if it was created.
            Uri channelUri = null;
            // These four values describe the wanted channel and are compared with the existing row
            // to decide whether an update is needed.
            Intent intent = DeviceUtils.buildMainActivityIntent(null);
            ContentValues channelValues = new ContentValues();
            channelValues.put("type", "TYPE_PREVIEW");
            channelValues.put("internal_provider_id", "homescreen_recent_channels");
            channelValues.put("display_name", this.context.getString(R.string.homescreen_recent_channels));

            Uri intentUri = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
            channelValues.put("app_link_intent_uri", intentUri == null ? null : intentUri.toString());
            // No existing channel: insert one, then store its logo and request that it be
            // browsable. Logo failures are logged on their own, so channelUri stays set and step 3
            // still runs.
            if (lastWatched == null) {
                try {
                    ContentValues newChannel = new ContentValues();
                    newChannel.putAll(channelValues);
                    channelUri = cs.insert(TvContract.Channels.CONTENT_URI, newChannel);
                    if (channelUri != null) {
                        try {
                            long channelId = ContentUris.parseId(channelUri);
                            ChannelLogoUtils.storeChannelLogo(this.context, channelId, DeviceUtils.resourceUri(this.context, R.drawable.icon_small));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                TvContract.requestChannelBrowsable(this.context, channelId);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to set last played channel logotype", e);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // Ignored
                } catch (Exception e) {
                    Log.w(TAG, "Unable to setup home screen channel for last played channels", e);
                }
            } else {
                try {
                    Long existingId = lastWatched.getAsLong("_id");
                    // A missing _id turns into -1, which builds a channel URI that matches no real
                    // row.
                    channelUri = TvContract.buildChannelUri(existingId == null ? -1L : existingId.longValue());
                    // The copy without _id holds the same four columns as channelValues, so
                    // equality means the stored channel already matches and no update is sent.
                    ContentValues oldValues = new ContentValues(lastWatched);
                    oldValues.remove("_id");
                    ContentValues newChannel = new ContentValues();
                    newChannel.putAll(channelValues);
                    if (!oldValues.equals(newChannel)) {
                        ContentValues updatedChannel = new ContentValues();
                        updatedChannel.putAll(channelValues);
                        cs.update(channelUri, updatedChannel, null, null);
                    }
                } catch (IllegalArgumentException e) {
                    // Ignored
                } catch (Exception e) {
                    Log.w(TAG, "Unable to setup home screen channel for last played channels", e);
                }
            }

            // 3. Update the recent channel programs of the channel
            if (channelUri != null) {
                try {
                    TvRepository repo = new TvRepository(this.context);
                    Uri recentChannelsUri = UriHelper.CHANNELS_URI;
                    // The LinkedHashMap keeps the query's order, which the first-channel check
                    // below relies on; only channels watched within the last seven days
                    // (604,800,000 ms) are kept.
                    List<Channel> channels = repo.queryChannelInfo(ChannelContract.buildRecentIdUri(30), null);
                    LinkedHashMap<Long, Channel> recentChannels = new LinkedHashMap<>();

                    for (Channel channel : channels) {
                        long now = System.currentTimeMillis();
                        if (channel.watchedTime != null && channel.watchedTime > now - 604800000L) {
                            recentChannels.put(channel.id, channel);
                        }
                    }

                    ArrayList<ChannelProgram> previewPrograms = repo.getPreviewProgramsByChannel(ContentUris.parseId(channelUri));
                    HashMap<String, ChannelProgram> previewProgramsMap = new HashMap<>();

                    for (ChannelProgram previewProgram : previewPrograms) {
                        // Existing programs are keyed as "flag1_providerId", e.g. flag1 5 and id
                        // "abc" gives "5_abc"; recent channels build the same key from sourceId
                        // and channelId.
                        previewProgramsMap.put(String.format("%d_%s", previewProgram.internalProviderFlag1, previewProgram.internalProviderId), previewProgram);
                    }

                    Uri resUri = DeviceUtils.resourceUri(this.context, R.drawable.channel);
                    // A count mismatch forces a full rewrite; otherwise each channel must match
                    // its program on title for the first channel, on weight (watched time in
                    // seconds) for the rest, and on poster URI for all.
                    boolean updatePrograms = previewProgramsMap.size() != recentChannels.size();
                    if (!updatePrograms) {
                        // The first channel is compared by name, the rest by last watched time
                        boolean first = true;
                        for (Channel recent : recentChannels.values()) {
                            ChannelProgram existing = previewProgramsMap.get(String.format("%d_%s", recent.sourceId, recent.channelId));
                            // Weight is compared in whole seconds: a watched time of 90,500 ms
                            // matches a stored weight of 90.
                            if (existing != null && (!first || existing.title.equals(recent.displayName)) && (first || existing.weight.equals(recent.watchedTime / 1000L))) {
                                Uri logoUri = resUri;
                                // The channel's own image URI is used only when profileId has
                                // every bit of MultiAdapter.getLibraryVersion() set and the
                                // channel has a logo; otherwise the fallback resource is expected.
                                if ((MultiAdapter.getLibraryVersion() & this.profileId) == MultiAdapter.getLibraryVersion() && recent.logotype != null) {
                                    logoUri = ImageUris.buildChannelActionUri(this.profileId, recent.id);
                                }
                                if (Objects.equals(logoUri, existing.posterArtUri)) {
                                    first = false;
                                    continue;
                                }
                            }
                            updatePrograms = true;
                            break;
                        }
                    }

                    // Rewrite pass: each recent channel is inserted or updated, and each matched
                    // program is taken out of previewPrograms so only unmatched ones remain for
                    // deletion.
                    if (updatePrograms) {
                        for (Map.Entry<Long, Channel> entry : recentChannels.entrySet()) {
                            Channel channel2 = entry.getValue();
                            String logo = channel2.logotype;
                            Long channelId = channel2.id;
                            Uri artworkUri;
                            if (logo != null) {
                                if ((MultiAdapter.getLibraryVersion() & this.profileId) == MultiAdapter.getLibraryVersion()) {
                                    artworkUri = ImageUris.buildChannelActionUri(this.profileId, channelId);
                                } else {
                                    artworkUri = resUri;
                                }
                            } else {
                                artworkUri = resUri;
                            }

                            // Aspect ratio comes from DeviceUtils for whichever artwork URI was
                            // chosen.
                            Integer aspectRatio = DeviceUtils.getImageAspectRatioKey(this.context, artworkUri);
                            Intent intent2 = DeviceUtils.buildMainActivityIntent(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelId));
                            // Preview URI built from the channel id and this app's preview input
                            // id; it is passed as the program's last constructor argument.
                            Uri previewUri = ContentUris.withAppendedId(TvContract.PreviewPrograms.CONTENT_URI, channelId).buildUpon().appendQueryParameter("input", TvContract.buildInputId(new ComponentName("se.quanotec.sparkle", "se.quanotec.sparkle.PreviewChannelInputService"))).build();
                            String packageName2 = this.context.getPackageName();
                            Long channelInternalIdr = ContentUris.parseId(channelUri);
                            String artworkString = artworkUri != null ? artworkUri.toString() : null;
                            String intentString = intent2.toUri(Intent.URI_INTENT_SCHEME);
                            // Weight is the watched time in seconds; watchedTime is never null
                            // here because the seven-day filter required it.
                            ChannelProgram program2 = new ChannelProgram(internalId,
                                    packageName2,
                                    channelInternalIdr,
                                    6,
                                    channel2.displayName,
                                    null,
                                    !TextUtils.isEmpty(artworkString) ? Uri.parse(artworkString) : null,
                                    aspectRatio,
                                    channel2.channelId,
                                    channel2.watchedTime / 1000L,
                                    !TextUtils.isEmpty(intentString) ? Uri.parse(intentString) : null,
                                    channel2.sourceId,
                                    previewUri.toString());

                            ChannelProgram progress = null;
                            // Matches an existing program by source id and channel id, the same
                            // pair used in the string keys above.
                            for (int index = 0; index < previewPrograms.size(); index++) {
                                if (previewPrograms.get(index).internalProviderFlag1.equals(channel2.sourceId)
                                        && previewPrograms.get(index).internalProviderId.equals(channel2.channelId)) {
                                    progress = previewPrograms.get(index);
                                    break;
                                }
                            }

                            if (progress == null) {
                                this.context.getContentResolver().insert(TvContract.PreviewPrograms.CONTENT_URI, ChannelProgram.toContentValues(program2));
                            } else {
                                // An unchanged program is left alone, but is still removed from
                                // the list so it is not deleted.
                                if (!program2.equals(progress)) {
                                    this.context.getContentResolver().update(TvContract.buildPreviewProgramUri(progress.rowId.longValue()), ChannelProgram.toContentValues(program2), null, null);
                                }

                                previewPrograms.remove(progress);
                            }
                        }

                        // Deletes programs for channels that dropped out of the recent list.
                        for (ChannelProgram program : previewPrograms) {
                            repo.deletePreviewProgram(program.rowId);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error while working with last played channels", e);
                }
            }

            SettingsStore store1 = this.store;
            // Movie rows use 0 for both the type and status arguments.
            Integer type = 0;

            try {
                TvRepository repo = new TvRepository(this.context);
                ArrayList<Integer> sourceIds = store1.getSourceIds(true);
                // The movie category is found by a fixed key; when it is missing, the whole movie
                // pass is skipped and existing movie rows stay untouched.
                MovieCategory onDeviceCategory = repo.findChannelCategory(null, "21eadd41-ab3c-44a1-ac1e-7d8e686c7e6c");
                if (onDeviceCategory != null) {
                    ArrayList<MovieRecord> movieList = repo.queryMovies(MovieContract.buildMovieFilterUri(sourceIds.toArray(new Integer[0]), null, onDeviceCategory.rowId, null, null, null, null, null));
                    HashMap<Long, MovieEntry> movieProgress = new HashMap<>();
                    Map<Long, Long> movieCategoryLinks = null;

                    for (MovieRecord movie : movieList) {
                        Long position = movie.playbackPosition;
                        Long movieInternalId = movie.rowId;
                        Integer runtime = movie.runtime;
                        // Only partly watched movies qualify: at least two minutes in and more
                        // than two minutes before the end. Example: runtime 6,000,000 ms with
                        // position 5,900,000 ms passes the 5,880,000 ms limit, so it is excluded;
                        // position 60,000 ms is below 120,000 ms and also excluded.
                        if (position != null && runtime != null && position >= TimeUnit.MINUTES.toMillis(2L) && movie.playbackPosition < runtime.intValue() - TimeUnit.MINUTES.toMillis(2L)) {
                            if (movieCategoryLinks == null) {
                                movieCategoryLinks = new HashMap<>();
                                // Links are loaded once, on the first qualifying movie, and map
                                // each movie id to its updated time.
                                ArrayList<PlaybackState2> links = repo.queryMovieCategoryLinks(MovieToCategoryContract.buildMovieToCategoryUri(onDeviceCategory.rowId, null, null));
                                for (PlaybackState2 link : links) {
                                    movieCategoryLinks.put(link.movieId, link.updatedTime);
                                }
                            }

                            // Movies without a category link are left out, so their rows are
                            // deleted as stale below.
                            if (movieCategoryLinks.get(movieInternalId) != null) {
                                movieProgress.put(movieInternalId, new MovieEntry(movie, movieCategoryLinks.get(movieInternalId)));
                            }
                        }
                    }

                    // Same selection as the series pass but with argument 0; rows with
                    // watchNextType 3 are excluded, and lookups use the movie row id.
                    ArrayList<WatchNextProgram> watchNextPrograms = repo.getWatchNextPrograms(0);
                    HashMap<Long, WatchNextProgram> watchNextPrograms2 = new HashMap<>();
                    for (WatchNextProgram program : watchNextPrograms) {
                        if (program.watchNextType.intValue() != 3) {
                            watchNextPrograms2.put(program.internalProviderFlag2, program);
                        }
                    }

                    Uri resUri = DeviceUtils.resourceUri(this.context, R.drawable.recording);

                    for (Map.Entry<Long, MovieEntry> entry2 : movieProgress.entrySet()) {
                        MovieRecord movie2 = entry2.getValue().movie;
                        Long movieInternalId = movie2.rowId;
                        WatchNextProgram progress = watchNextPrograms2.get(movieInternalId);
                        String packageName = this.context.getPackageName();
                        String title = movie2.title;
                        String description = movie2.description;
                        Long watchedTime;
                        Long entryLastWatched = entry2.getValue().lastWatched;
                        if (progress != null && progress.lastEngagementTimeUtcMillis != null) {
                            // As with series, the stored engagement time is kept if it is later
                            // than the link time, or than the current time when no link time
                            // exists.
                            watchedTime = Math.max(progress.lastEngagementTimeUtcMillis.longValue(), entryLastWatched != null ? entryLastWatched.longValue() : System.currentTimeMillis());
                        } else {
                            watchedTime = entryLastWatched != null ? entryLastWatched.longValue() : System.currentTimeMillis();
                        }

                        Long position2 = movie2.playbackPosition;
                        Long max = movie2.runtime != null ? Long.valueOf(movie2.runtime.longValue()) : null;
                        MovieRecord artworkMovie = entry2.getValue().movie;
                        String backgroundImage = artworkMovie.backgroundImage;
                        Long id = artworkMovie.rowId;
                        String image = artworkMovie.image;
                        Uri artworkUri = resUri;
                        // Artwork preference is background image, then poster, then the fallback
                        // resource.
                        if (backgroundImage != null) {
                            artworkUri = ContentUris.withAppendedId(ImageUris.movieBackgroundUri, id);
                        } else if (image != null) {
                            artworkUri = ContentUris.withAppendedId(ImageUris.movieUri, id);
                        }

                        String artworkString = artworkUri != null ? artworkUri.toString() : null;
                        Uri posterArtUri2 = !TextUtils.isEmpty(artworkString) ? Uri.parse(artworkString) : null;
                        // Orientation comes from the movie category setting only, whatever image
                        // was chosen.
                        Integer aspectRatio2 = store1.getVodCategoryMovieOrientation() == 1 ? 0 : 2;
                        String movieId = movie2.movieId;
                        String intentUri3 = new Intent(this.context, MovieDetailsActivity.class)
                                .putExtra("sync_internal", this.profileId)
                                .putExtra("MOVIE_ID", entry2.getValue().movie.rowId)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .toUri(Intent.URI_INTENT_SCHEME);
                        Uri intentUri2 = !TextUtils.isEmpty(intentUri3) ? Uri.parse(intentUri3) : null;
                        Long originNetworkId = movie2.sourceId;
                        Long movieInternalIdr = movie2.rowId;
                        WatchNextProgram watchNextProgram = new WatchNextProgram(internalId, packageName, type, type, null, null, title, description, watchedTime, position2, max, posterArtUri2, aspectRatio2, movieId, intentUri2, originNetworkId, movieInternalIdr, null);
                        if (progress == null) {
                            this.context.getContentResolver().insert(TvContract.WatchNextPrograms.CONTENT_URI, WatchNextProgram.toContentValues(watchNextProgram));
                        } else {
                            // Same write rule as series: unchanged rows are skipped, rows with
                            // availability 0 are deleted and reinserted, and other changed rows
                            // are updated.
                            if (!watchNextProgram.equals(progress)) {
                                if (progress.availability != null && progress.availability.intValue() == 0) {
                                    this.context.getContentResolver().delete(TvContract.buildWatchNextProgramUri(progress.id.longValue()), null, null);
                                    this.context.getContentResolver().insert(TvContract.WatchNextPrograms.CONTENT_URI, WatchNextProgram.toContentValues(watchNextProgram));
                                } else {
                                    this.context.getContentResolver().update(TvContract.buildWatchNextProgramUri(progress.id.longValue()), WatchNextProgram.toContentValues(watchNextProgram), null, null);
                                }
                            }

                            // Removed from the map whether or not it changed, so only unmatched
                            // rows are left for deletion.
                            watchNextPrograms2.remove(movieInternalId);
                        }
                    }

                    // Deletes movie rows that no longer qualify or have no category link.
                    for (WatchNextProgram program : watchNextPrograms2.values()) {
                        this.context.getContentResolver().delete(TvContract.buildWatchNextProgramUri(program.id.longValue()), null, null);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while working with watch next movies", e);
            }

            // The series pass runs last and catches its own exceptions, so a movie failure above
            // never prevents it.
            this.updateWatchNextSeries();
        }
    }
}
