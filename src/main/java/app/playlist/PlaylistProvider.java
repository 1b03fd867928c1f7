/*
 * Serves a playlist as a schedule backend: channels, movies and series come from files that
 * PlaylistCache fills after refreshCache downloads the playlist, and each getter memoizes its
 * parsed form in a numbered slot of httpDownloader.responseCache. Getters call refreshCache first;
 * it holds cacheLock across the expiry check, download and reparse, and after a reparse empties
 * slots 0 to 6 so the getters reload. Playback requests run on new threads and either deliver a
 * stream URL directly or probe it over HTTP, with catchup URLs built from each stream's catchup
 * type. During parsing, channels matching streamUrlPattern gain catchup days from their server's
 * live-stream list.
 */
package app.playlist;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import logging.LogHelper;
import app.crash.CrashlyticsSupport;
import app.welvaza.Rating;
import app.epg2.ClientBase;
import app.epg2.EpgSource;
import app.epg2.EventListener;
import app.epg2.ResultCallback;
import app.epg2.ScheduleBackend;
import app.epg2.WolHttpClient;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import app.iptv.model.BackendCapabilities;
import app.iptv.model.Channel;
import app.iptv.model.ChannelList;
import app.iptv.model.ChannelRef;
import app.iptv.model.Movie;
import app.iptv.model.MovieCategory;
import app.iptv.model.MovieSlice;
import app.iptv.model.Program;
import app.iptv.model.Programme;
import app.iptv.model.RequestParams;
import app.iptv.model.Series;
import app.iptv.model.SeriesCategory;
import app.iptv.model.SeriesEpisode;
import app.iptv.model.SeriesSlice;
import app.iptv.model.StreamSource;
import app.iptv.model.Tag;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import app.m3u.PlaylistInfo;
import app.m3u.PlaylistStream;
import icons.Icon;
import app.calrarex.CallbackDispatchTask;
import app.settings2.DeviceUtils;
import app.settings2.Availability;
import app.wiring.BillingResultHandler;
import epg.ProgramData;
import epg.SubTitle;
import epg.TextValue;
import app.xtream.model.LiveStream;
import se.elvinix.tvlibrary.core.ui.SyncResultCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlaylistProvider extends ScheduleBackend {
    public static final Pattern streamUrlPattern = Pattern.compile("^(\\w+://[^/]+)/(?:live/)?(\\w+)/(\\w+)/(\\d+)(?:\\.(\\w+))?$");
    /**
     * This lock is static, so the download and reparse in refreshCache and the list download in
     * loadXcCatchupStreams are serialized across every provider instance, not only within one.
     */
    public static final Object cacheLock = new Object();
    /**
     * Passed to every PlaylistCache this class creates.
     */
    public final LogHelper cache = new LogHelper(6);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the channel numbers given explicitly in the playlist; nextFreeNumber fills it on its
     * first call and reuses it afterwards.
     */
    public HashSet<String> usedChannelNumbers;
    /**
     * Maps a grid URL to the stream-id-to-archive-days map from loadXcCatchupStreams, or to null
     * when loading failed. It is created on the first parsed channel and kept across reparses.
     */
    public HashMap xcCatchupStreams;

    /**
     * The last super argument is the shared per-id app.playlist.Channel from obtainChannel,
     * initialized from this constructor's arguments.
     */
    public PlaylistProvider(Context context,
                            Availability interceptor,
                            int providerId,
                            Boolean enabled,
                            String name,
                            String url,
                            List<StreamSource> streamSources,
                            int syncInterval,
                            Boolean showChannels,
                            Boolean showMovies,
                            Boolean showSeries,
                            String username,
                            String password,
                            String epgUrl,
                            Map<String, Object> extraSettings,
                            String userAgent,
                            boolean extra) {
        super(context,
                interceptor,
                providerId,
                name,
                url,
                streamSources,
                syncInterval,
                username,
                password,
                extraSettings,
                obtainChannel(context, providerId, enabled, url, syncInterval, showChannels, showMovies, showSeries, username, password, epgUrl, userAgent, extraSettings, extra));
    }

    /**
     * Returns the single app.playlist.Channel kept per providerId in Channel.instances, creating
     * it on first use. initialize runs outside the lock on every call, so each new provider for
     * the same id re-initializes the shared object with its own settings.
     */
    private static app.playlist.Channel obtainChannel(Context context,
                                                      int providerId,
                                                      Boolean enabled,
                                                      String url,
                                                      int syncInterval,
                                                      Boolean showChannels,
                                                      Boolean showMovies,
                                                      Boolean showSeries,
                                                      String username,
                                                      String password,
                                                      String epgUrl,
                                                      String userAgent,
                                                      Map<String, Object> extraSettings,
                                                      boolean extra) {
        final ArrayMap<Integer, app.playlist.Channel> channelMap = app.playlist.Channel.instances;
        // Checked, created and read under the class lock, so constructors racing for the same id
        // end up with one instance.
        app.playlist.Channel channel1;
        synchronized (app.playlist.Channel.class) {
            if (!channelMap.containsKey(providerId)) {
                final ArrayMap<Integer, app.playlist.Channel> channelMap1 = app.playlist.Channel.instances;
                app.playlist.Channel channel = new app.playlist.Channel();
                channelMap1.put(providerId, channel);
            }
            channel1 = channelMap.get(providerId);
        }
        channel1.initialize(context, enabled, url, syncInterval, showChannels, showMovies, showSeries, username, password, epgUrl, userAgent, extraSettings, extra);
        return channel1;
    }

    /**
     * Delivers a Programme without network access when the URL yields a stream type or DeviceUtils
     * recognises it as video; that Programme carries a null stream type. Otherwise the
     * header-decorated URL is requested, and ChannelCallback completes the callback when the
     * response arrives.
     */
    public static void resolveStreamUrl(PlaylistProvider provider, PlaylistStream stream, ResultCallback callback) {
        if (provider.getStreamTypeFromMime(stream.getUrl()) != null
                || DeviceUtils.isVideoUrl(stream.getUrl())) {
            String stream_url = provider.withHeaders(stream, stream.getUrl());
            callback.onResult(new Programme(null,
                    stream_url,
                    stream.getTitle(),
                    stream.getDescription(),
                    null));
            return;
        }

        ChannelCallback channelCallback = new ChannelCallback(provider, stream, callback);
        String url = stream.getUrl();
        // requestUrl receives this decorated form and passes it to addHeaders when building the
        // request.
        url = provider.withHeaders(stream, url);
        provider.requestUrl(url, channelCallback);
    }

    /**
     * Builds a URL template from the stream's catchup type, then expands it with both start times
     * moved forward by the catchup hours. Any exception, and any type without a usable template,
     * yields null.
     */
    public static String buildCatchupUrl(PlaylistProvider provider,
                                         PlaylistInfo info,
                                         PlaylistStream stream,
                                         long startTimeMillis,
                                         long utcStartTimeMillis) {
        String shiftUrl = null;
        try {
            // An unset type becomes the empty string, so the switch does not throw on null; the
            // default branch then logs it as unknown and the result stays null.
            String catchupType = TextUtils.isEmpty(stream.getCatchupType())
                    ? "" : stream.getCatchupType();
            switch (catchupType) {
                case "default":
                    // The "default" type uses the catchup source as given; without a source it
                    // falls through to the "shift" form.
                    if (!TextUtils.isEmpty(stream.getCatchupSource())) {
                        shiftUrl = stream.getCatchupSource();
                        break;
                    }
                    // Without a catchup source the shift form is used
                case "shift": {
                    shiftUrl = stream.getUrl()
                            + (stream.getUrl().contains("?") ? "&utc={utc}&lutc={lutc}" : "?utc={utc}&lutc={lutc}");
                    break;
                }
                case "append": {
                    // The "append" type glues the catchup source onto the stream URL; without a
                    // source no URL is built.
                    shiftUrl = !TextUtils.isEmpty(stream.getCatchupSource())
                            ? stream.getUrl() + stream.getCatchupSource()
                            : null;
                    break;
                }
                case "flussonic": // Fall through
                case "fs":
                case "flussonic-ts": {
                    Pattern fsPattern = Pattern.compile("^(http[s]?://[^/]+)/([^/]+)/([^/]*)(mpegts|\\.m3u8)(\\?.+=.+)?$");
                    Matcher fsMatcher = fsPattern.matcher(stream.getUrl());
                    if (fsMatcher.find() && fsMatcher.groupCount() == 5) {
                        String query = fsMatcher.group(5) != null ? fsMatcher.group(5) : "";
                        if (fsMatcher.group(4).equals("mpegts")) {
                            shiftUrl = fsMatcher.group(1) + "/" + fsMatcher.group(2) + "/timeshift_abs-${start}.ts" + query;
                        } else if (fsMatcher.group(3).equals("index")) {
                            shiftUrl = fsMatcher.group(1) + "/" + fsMatcher.group(2) + "/timeshift_rel-{offset:1}.m3u8" + query;
                        } else {
                            shiftUrl = fsMatcher.group(1) + "/" + fsMatcher.group(2) + "/" + fsMatcher.group(3) + "-timeshift_rel-{offset:1}.m3u8" + query;
                        }
                    }
                    break;
                }
                case "xc": {
                    Matcher catchupMatcher = streamUrlPattern.matcher(stream.getUrl());
                    if (catchupMatcher.find() && catchupMatcher.groupCount() >= 4) {
                        shiftUrl = catchupMatcher.group(1)
                                + "/timeshift/" + catchupMatcher.group(2)
                                + "/" + catchupMatcher.group(3)
                                + "/{duration:60}"
                                + "/{Y}-{m}-{d}:{H}-{M}"
                                + "/" + catchupMatcher.group(4)
                                + "." + (catchupMatcher.group(5) != null ? catchupMatcher.group(5) : "ts");
                    }
                    break;
                }
                default:
                    Log.w("mi.c", "Unknown catchup: '" + catchupType + "'");
                    break;
            }

            if (shiftUrl != null) {
                // The stream's catchup hours take precedence; the playlist default is used only
                // when it is nonzero. For example, 1.5 hours gives 1.5 × 3,600,000 = 5,400,000 ms
                // added to both times, and with neither value the times pass unchanged.
                long timeShift = stream.getCatchupHours() != null
                        ? (long) (stream.getCatchupHours() * 60.0F * 60.0F * 1000.0F)
                        : info.getDefaultCatchupHours() != null && Math.signum(info.getDefaultCatchupHours()) != 0
                        ? (long) (info.getDefaultCatchupHours() * 60.0F * 60.0F * 1000.0F)
                        : 0;
                // expandUrlTemplate takes the shifted UTC time first and the shifted local time
                // second.
                shiftUrl = provider.expandUrlTemplate(utcStartTimeMillis + timeShift,
                        startTimeMillis + timeShift,
                        shiftUrl);
            }
        } catch (Exception e) {
            Log.e("mi.c", "Error while parsing catchup url", e);
            return null;
        }
        return shiftUrl;
    }

    /**
     * Reads one series' episode streams from a JSON array file inside the episodes directory,
     * named by the MD5 hex of the given id. The playlist is refreshed first so that the file
     * matches the current download. A missing file raises FileNotFoundException from FileReader,
     * and a JSON null yields null.
     */
    public static List readStreamsFromFile(PlaylistProvider provider, String str) throws IOException {
        provider.refreshCache();
        PlaylistCache playlistCache = new PlaylistCache(provider.getContext(), provider.cache);
        File cacheDir = playlistCache.getEpisodesFile(provider.normalizedUrl);
        File episodesFile = new File(cacheDir, DeviceUtils.md5Hex(str));
        PlaylistStream[] read;
        try (Reader reader = new FileReader(episodesFile)) {
            read = new Gson().fromJson(reader, PlaylistStream[].class);
        }
        return read != null ? Arrays.asList(read) : null;
    }

    /**
     * httpDownloader is cast to WolHttpClient here as well as in requestUrl and withHeaders; any
     * other type fails with ClassCastException.
     */
    @Override
    public final ClientBase getDownloader() {
        return (WolHttpClient) httpDownloader;
    }

    /**
     * Puts the derived xmltv URL first, when the playlist URL is a get.php link with username and
     * password, and then adds the playlist's own EPG URLs that are not already listed.
     */
    @Override
    public final List<String> getDefaultEpgSources() {
        ArrayList<String> arrayList = new ArrayList<>();
        String playlistUrl = normalizedUrl;

        /// Add default epg sources based on url pattern

        if (!TextUtils.isEmpty(playlistUrl)
                && playlistUrl.contains("/get.php")
                && playlistUrl.contains("username=")
                && playlistUrl.contains("password=")) {

            // http://SERVER/get.php?username=USERNAME&password=PASSWORD&type=m3u&output=ts
            // into
            // http://SERVER/xmltv.php?username=USERNAME&password=PASSWORD

            Uri playlistUri = Uri.parse(playlistUrl);
            // The last path segment is cut from the path so that xmltv.php sits in the same
            // directory. Only username and password are carried over; every other query parameter
            // is dropped.
            Uri epgUrlUri = playlistUri
                    .buildUpon()
                    .clearQuery()
                    .path(playlistUri.getPath().replace(playlistUri.getLastPathSegment(), ""))
                    .appendPath("xmltv.php")
                    .appendQueryParameter("username", playlistUri.getQueryParameter("username"))
                    .appendQueryParameter("password", playlistUri.getQueryParameter("password"))
                    .build();
            arrayList.add(epgUrlUri.toString());
        }

        /// Add epg urls parsed from playlist

        List playlistEpgUrls = getPlaylistEpgUrls();
        for (Object next : playlistEpgUrls) {
            String str = (String) next;
            if (!arrayList.contains(str)) {
                arrayList.add(str);
            }
        }
        return arrayList;
    }

    /**
     * Only tag type 1 is handled, with the EPG source list computed and delivered on a new thread.
     * False means the type is unsupported or the thread could not be started.
     */
    @Override
    public final boolean loadTags(int tagsType, ResultCallback<List<String>> resultCallback) {
        if (tagsType != 1) return false;

        try {
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    ResultCallback<List<String>> listResultCallback = resultCallback;
                    // With a null callback the thread returns without computing anything.
                    if (listResultCallback != null) {
                        listResultCallback.onResult(getDefaultEpgSources());
                    }
                }
            }).start();
            return true;
        } catch (Exception e) {
            Log.e("mi.c", "Unhandled exception when discovering epgs", e);
            return false;
        }
    }

    /**
     * Throws UnsupportedOperationException on every call.
     */
    @Override
    public final boolean loadImages(String settings, BillingResultHandler billingHandler) {
        throw new UnsupportedOperationException();
    }

    /**
     * Completes synchronously by sending event 0 with all-null request parameters and reporting
     * success.
     */
    @Override
    public final boolean loadSchedules(EventListener<RequestParams> eventListener) {
        RequestParams requestParams = new RequestParams(null, null, null, null);
        eventListener.onEvent(0, requestParams);
        return true;
    }

    /**
     * Looks the id up in the movie map on a new thread. resolveStreamUrl delivers the result for a
     * known id; an unknown id, a missing map or an exception ends in onResult(null).
     */
    @Override
    public final boolean loadChannelStreams(String mediaId, String settings, ResultCallback<Programme> resultCallback) {
        try {
            new Thread(new Runnable() {

                private void requestProgramUrl(String mediaId, ResultCallback<Programme> resultCallback) {
                    Map<String, PlaylistStream> movieMap = null;
                    try {
                        movieMap = getMovieMap();
                        if (movieMap != null) {
                            PlaylistStream stream = movieMap.get(mediaId);
                            if (stream != null) {
                                resolveStreamUrl(PlaylistProvider.this, stream, resultCallback);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        Pattern pattern = streamUrlPattern;
                        Log.e("mi.c", "Unhandled exception when getting movie url", e);
                        CrashlyticsSupport.logException("Unhandled exception when getting movie url", e);
                    }
                    resultCallback.onResult(null);
                }

                @Override
                public final void run() {
                    requestProgramUrl(mediaId, resultCallback);
                }
            }).start();
            return true;
        } catch (Exception e) {
            Log.e("mi.c", "Unhandled exception when playing movie", e);
            return false;
        }
    }

    /**
     * Channels in channel map order. A null or empty groupNames keeps all streams. The filter
     * matches the whole group title or any of its ';'-separated parts.
     */
    @Override
    public final ChannelList fetchChannels(List<String> groupNames) {
        try {
            ArrayList channels = new ArrayList();
            Map<String, PlaylistStream> channelMap = getChannelMap();
            if (channelMap != null) {
                int index = 0;
                for (PlaylistStream stream : channelMap.values()) {
                    // Both checks are needed: the whole-title match covers titles without ';', and
                    // the split covers streams in several groups. For example, "News;Sport" passes
                    // a filter of ["Sport"].
                    if (groupNames == null || groupNames.isEmpty() || groupNames.contains(stream.getGroupTitle())
                            || (stream.getGroupTitle() != null && !Collections.disjoint(groupNames, Arrays.asList(stream.getGroupTitle().split(";"))))) {
                        String streamId = stream.getStreamId();
                        String name = stream.getEpgId();
                        String title = stream.getName();
                        // Streams without a number get the next unused one, counting only the
                        // streams that pass the filter. With A (none), B ("2"), C (none) and D
                        // (none), A gets 1, C tries 2, finds it taken and gets 3, and D starts at
                        // 4. Setting index to the assigned number keeps later numbers above it.
                        String tvgId = stream.getChannelNumber() != null
                                ? stream.getChannelNumber() : nextFreeNumber(++index, channelMap.values());
                        if (stream.getChannelNumber() == null) index = Integer.parseInt(tvgId);
                        Integer sortOrder = 0;
                        String thumbnailUrl = stream.getImage();
                        String[] categoryIds = stream.getGroupTitle() != null ? stream.getGroupTitle().split(";") : null;
                        // The archive length in days is the stream's positive timeshift days, else
                        // 3 when a catchup type is set, else null.
                        Integer durationDays = stream.getTimeshiftDays() != null && stream.getTimeshiftDays() > 0 ? stream.getTimeshiftDays()
                                : !TextUtils.isEmpty(stream.getCatchupType()) ? 3 : null;
                        channels.add(new Channel(streamId,
                                name,
                                title,
                                tvgId,
                                sortOrder,
                                thumbnailUrl, null, null,
                                categoryIds, null, null,
                                durationDays, null, null, null));
                    }
                }
            }
            return new ChannelList(channels);
        } catch (Exception e) {
            Log.e("mi.c", "Unhandled exception when getting channels", e);
            // Rethrown after logging, so the caller still sees the failure.
            throw e;
        }
    }

    /**
     * Fetches the URL asynchronously through the OkHttp client. The request URL has credentials
     * stripped by the downloader, while headers are derived from the full URL. OkHttp reports to a
     * ResponseCallback wrapping the listener, and this method returns before the call completes.
     */
    public final void requestUrl(String url, EpgSource.StatusListener statusListener) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(getDownloader().stripCredentials(url));
        WolHttpClient client = (WolHttpClient) httpDownloader;
        client.addHeaders(url, requestBuilder);
        OkHttpClient httpClient = client.client;
        Request request = requestBuilder.build();
        httpClient.newCall(request).enqueue(new ResponseCallback(this, statusListener));
    }

    /**
     * Returns the smallest number at or above startIndex that the playlist did not assign itself;
     * with 1 and 2 taken, startIndex 1 gives "3". Numbers handed out here are not added to the
     * set, which is why fetchChannels advances its index past each one.
     */
    public final String nextFreeNumber(int startIndex, Collection streams) {
        if (usedChannelNumbers == null) {
            usedChannelNumbers = new HashSet<>();
            // The set is built only on the first call, from the streams passed at that time.
            for (PlaylistStream stream : (Collection<PlaylistStream>) streams) {
                if (stream.getChannelNumber() != null) {
                    usedChannelNumbers.add(stream.getChannelNumber());
                }
            }
        }
        String nextNumber = String.valueOf(startIndex);
        while (usedChannelNumbers.contains(nextNumber)) {
            nextNumber = String.valueOf(++startIndex);
        }
        return nextNumber;
    }

    /**
     * Filters channels by the tags selected in the settings for this provider.
     */
    @Override
    public final ChannelList getChannelLookup() {
        return fetchChannels(getSettings().getSelectedTags(providerId));
    }

    /**
     * Turns parsed EPG entries into a Program list for each requested channel and hands each list
     * to the listener. The caller's programDataList is cleared at the end, even when the channel
     * map is missing.
     */
    @Override
    public final void mergeEpgEntries(List list, StreamSource streamSource, ArrayList programDataList, EpgSource.ProgramListener programListener) throws FileNotFoundException {
        // A null list is treated as empty, so only the final clear happens.
        List channelRefs = list != null ? list : new ArrayList<>();
        PlaylistInfo info = getPlaylistInfo();
        Map<String, PlaylistStream> channelMap = getChannelMap();
        if (channelMap != null) {
            for (ChannelRef channelRef : (List<ChannelRef>) channelRefs) {
                String channelId = channelRef.id;
                PlaylistStream stream = channelMap.get(channelId);
                ArrayList matchedGenres = stream != null ? matchGenres(stream.getGroupTitle(), channelId) : null;
                long currentTimeMillis = System.currentTimeMillis();
                // Entries are kept from this cutoff onward: now minus the stream's positive
                // timeshift days, or now minus 3 days when only a catchup type is set, or null, in
                // which case only entries ending after now survive. With 7 days the cutoff is now
                // − 604,800,000 ms.
                Long validationCutoffMillis = stream != null && stream.getTimeshiftDays() != null && stream.getTimeshiftDays() > 0
                        ? Long.valueOf(currentTimeMillis - TimeUnit.DAYS.toMillis(1L) * stream.getTimeshiftDays().intValue())
                        : stream != null && !TextUtils.isEmpty(stream.getCatchupType())
                        ? Long.valueOf(currentTimeMillis - TimeUnit.DAYS.toMillis(1L) * 3L)
                        : null;
                // The shift in ms is the source's shift plus the stream's nonzero offset in hours,
                // or otherwise the playlist's nonzero default offset. An offset of 2 adds
                // 7,200,000, and the channel's EPG shift setting is added on top.
                long timeShift = streamSource.getTimeShift() != null ? streamSource.getTimeShift().longValue() : 0L;
                if (stream != null && stream.getTimeshiftOffset() != null && Math.signum(stream.getTimeshiftOffset()) != 0) {
                    timeShift = (long) (stream.getTimeshiftOffset() * TimeUnit.HOURS.toMillis(1L) + (float) timeShift);
                } else if (info != null && info.getDefaultTimeshiftOffset() != null && Math.signum(info.getDefaultTimeshiftOffset()) != 0) {
                    timeShift = (long) (info.getDefaultTimeshiftOffset() * TimeUnit.HOURS.toMillis(1L) + (float) timeShift);
                }

                Channel channel = getChannelDetails().getChannel(channelId);
                if (channel != null && channel.getEpgShiftTime() != null) {
                    timeShift += channel.getEpgShiftTime();
                }

                ArrayList mergedPrograms = new ArrayList<>();
                for (ProgramData programData : (ArrayList<ProgramData>) programDataList) {
                    long startTime = parseTimestamp(programData.start) + timeShift;
                    long endTime = parseTimestamp(programData.stop) + timeShift;
                    if (((validationCutoffMillis == null && endTime > currentTimeMillis)
                            || (validationCutoffMillis != null && endTime > validationCutoffMillis))) {
                        // The id combines the EPG channel id with the raw, unshifted start string.
                        String programId = programData.channelId + "_" + programData.start;
                        String title = programData.getTitle();
                        Long start = Long.valueOf(startTime);
                        // The fourth Program argument is the duration, end minus start, not the
                        // end time.
                        Long end = Long.valueOf(endTime - startTime);
                        String description = programData.getDescription();
                        SubTitle subTitle = programData.getSubTitle(Locale.getDefault());
                        String subtitle = subTitle != null ? subTitle.text : null;
                        programData.parseEpisodeNumbers();
                        Long seasonNumber = programData.seasonNumber;
                        programData.parseEpisodeNumbers();
                        Long episodeNumber = programData.episodeNumber;
                        Context ct = getContext();
                        programData.parseCategories();
                        List rows = Arrays.asList(programData.getCategories());
                        String group = stream != null ? stream.getGroupTitle() : null;
                        String[] genres = EpgSource.mapGenres(ct, rows, group, matchedGenres);
                        Icon icon = programData.icon;
                        String iconUrl = icon != null ? icon.src : null;
                        Rating dvbRating = programData.rating;
                        TextValue ratingValue = dvbRating != null ? (TextValue) dvbRating.value : null;
                        String rating = ratingValue != null ? ratingValue.text : null;
                        String seasonString = programData.getReviewRating();
                        // An entry counts as archived when it starts after the cutoff; without a
                        // cutoff, no entry is archived.
                        boolean isArchived = validationCutoffMillis != null && startTime > validationCutoffMillis;
                        mergedPrograms.add(new Program(programId,
                                title,
                                start,
                                end,
                                description,
                                subtitle,
                                seasonNumber,
                                episodeNumber,
                                genres,
                                iconUrl,
                                rating,
                                seasonString,
                                isArchived,
                                null));
                    }
                }

                TimeUnit.DAYS.toMillis(3L);
                if (stream != null) {
                    stream.getGroupTitle();
                }
                programListener.onProgramsLoaded(channelRef, mergedPrograms);
            }
        }

        // On return the caller's list is empty.
        programDataList.clear();
    }

    /**
     * Builds channel category tags from the group titles by splitting on ';', keeping first-seen
     * order and dropping duplicates. Each tag's position is its index, so ["News;Sport", "Sport"]
     * gives News at 0 and Sport at 1.
     */
    @Override
    public final ArrayList getChannels() throws FileNotFoundException {
        try {
            ArrayList tags = new ArrayList();
            List<String> groupNames = getGroupNames();
            if (groupNames != null) {
                Set<String> categoryNames = new LinkedHashSet<>();
                for (String name : groupNames) {
                    Collections.addAll(categoryNames, name.split(";"));
                }

                for (String name : categoryNames) {
                    tags.add(new Tag(null,
                            tags.size(),
                            null,
                            name,
                            name, null));
                }
            }
            return tags;
        } catch (Exception e) {
            Log.e("mi.c", "Unhandled exception when getting channel tags", e);
            throw e;
        }
    }

    /**
     * Reads through responseCache slot 0. refreshCache runs first and empties slots 0 to 6 after a
     * reparse; the parsed playlist is then loaded if the slot is empty. A null read leaves the
     * slot empty so the next call reads again, and a value of another type returns null.
     */
    public final PlaylistInfo getPlaylistInfo() throws FileNotFoundException {
        refreshCache();
        ClientBase downloader = httpDownloader;
        if (downloader.responseCache.get(0) == null) {
            PlaylistCache playlistCache = new PlaylistCache(getContext(), cache);
            downloader.responseCache.put(0, playlistCache.readPlaylist(normalizedUrl));
        }

        if (downloader.responseCache.get(0) instanceof PlaylistInfo) {
            return (PlaylistInfo) downloader.responseCache.get(0);
        } else {
            return null;
        }
    }

    /**
     * Uses the same memoization as getPlaylistInfo, in slot 1, for the group titles.
     */
    public final List<String> getGroupNames() throws FileNotFoundException {
        refreshCache();
        ClientBase downloader = httpDownloader;
        if (downloader.responseCache.get(1) == null) {
            PlaylistCache playlistCache = new PlaylistCache(getContext(), cache);
            downloader.responseCache.put(1, playlistCache.readCategories(normalizedUrl));
        }

        if (downloader.responseCache.get(1) instanceof List) {
            return (List) downloader.responseCache.get(1);
        } else {
            return null;
        }
    }

    /**
     * Uses the same memoization in slot 2 for the channel map, keyed by the ids that the playback
     * and EPG methods look up.
     */
    public final Map<String, PlaylistStream> getChannelMap() {
        refreshCache();
        ClientBase downloader = httpDownloader;
        if (downloader.responseCache.get(2) == null) {
            PlaylistCache playlistCache = new PlaylistCache(getContext(), cache);
            downloader.responseCache.put(2, playlistCache.readChannels(normalizedUrl));
        }

        if (downloader.responseCache.get(2) instanceof Map) {
            return (Map) downloader.responseCache.get(2);
        } else {
            return null;
        }
    }

    /**
     * Collects the playlist's non-empty EPG URLs without duplicates. On any error it returns the
     * URLs gathered so far instead of throwing.
     */
    public final ArrayList getPlaylistEpgUrls() {
        ArrayList urlList = new ArrayList();
        try {
            PlaylistInfo info = getPlaylistInfo();
            if (info != null && info.getEpgUrls() != null) {
                for (String epgUrl : info.getEpgUrls()) {
                    if (!TextUtils.isEmpty(epgUrl) && !urlList.contains(epgUrl)) {
                        urlList.add(epgUrl);
                    }
                }
            }
            return urlList;
        } catch (Exception e) {
            Log.e("mi.c", "Unknown error when getting playlist epgs", e);
            return urlList;
        }
    }

    /**
     * Slot 3 holds the movie categories, read as a JSON string array. A missing file raises
     * FileNotFoundException, and a JSON null leaves the slot empty.
     */
    public final List<String> loadMovieCategories() throws IOException {
        refreshCache();
        ClientBase downloader = httpDownloader;
        if (downloader.responseCache.get(3) == null) {
            PlaylistCache playlistCache = new PlaylistCache(getContext(), cache);
            File categoriesFile = playlistCache.getMovieCategoriesFile(normalizedUrl);
            String[] categories;
            try (Reader reader = new FileReader(categoriesFile)) {
                categories = new Gson().fromJson(reader, String[].class);
            }
            downloader.responseCache.put(3,
                    categories != null ? Arrays.asList(categories) : null);
        }

        if (downloader.responseCache.get(3) instanceof List) {
            return (List) downloader.responseCache.get(3);
        } else {
            return null;
        }
    }

    /**
     * Slot 4 holds movies keyed by stream id in file order. A repeated id keeps its first position
     * but takes the later stream, as LinkedHashMap does on put. A JSON null leaves the slot empty.
     */
    public final Map<String, PlaylistStream> getMovieMap() throws IOException {
        refreshCache();
        ClientBase downloader = httpDownloader;
        if (downloader.responseCache.get(4) == null) {
            PlaylistCache playlistCache = new PlaylistCache(getContext(), cache);
            File moviesFile = playlistCache.getMoviesFile(normalizedUrl);
            PlaylistStream[] movies;
            try (Reader reader = new FileReader(moviesFile)) {
                movies = new Gson().fromJson(reader, PlaylistStream[].class);
            }
            Map<String, PlaylistStream> movieMap = new LinkedHashMap<>();
            if (movies != null) {
                for (PlaylistStream movie : movies) {
                    movieMap.put(movie.getStreamId(), movie);
                }
            } else {
                movieMap = null;
            }
            downloader.responseCache.put(4, movieMap);
        }

        if (downloader.responseCache.get(4) instanceof Map) {
            return (Map) downloader.responseCache.get(4);
        } else {
            return null;
        }
    }

    public final String withHeaders(PlaylistStream entry, String stream_url) {
        if (!TextUtils.isEmpty(stream_url)
                && (entry.getUserAgent() != null || entry.getReferer() != null)) {
            HashMap headers = ((WolHttpClient) httpDownloader).parseHeaders(stream_url);
            if (entry.getUserAgent() != null && !headers.containsKey("user-agent")) {
                stream_url = stream_url + "|user-agent=" + entry.getUserAgent();
            }

            if (entry.getReferer() != null && !headers.containsKey("referer")) {
                stream_url = stream_url + "|referer=" + entry.getReferer();
            }
        }

        return stream_url;
    }

    /**
     * Builds movie category tags from slot 3 in the same way getChannels builds channel tags.
     */
    @Override
    public final ArrayList getSchedules() throws IOException {
        try {
            ArrayList tags = new ArrayList();
            List<String> groupNames = loadMovieCategories();
            if (groupNames != null) {
                Set<String> categories = new LinkedHashSet<>();
                for (String name : groupNames) {
                    Collections.addAll(categories, name.split(";"));
                }

                for (String category : categories) {
                    tags.add(new MovieCategory(null,
                            tags.size(),
                            null,
                            category,
                            category, null));
                }
            }
            return tags;
        } catch (Exception e) {
            Log.e("mi.c", "Unhandled exception when getting movie categories", e);
            throw e;
        }
    }

    /**
     * Lists the movies whose whole group title is in the movie filter, or every movie when the
     * filter is empty; the filter must not be null. Unlike fetchChannels, a title "A;B" does not
     * match a filter of ["A"]. The slice reports its size as the total and 0 as the offset.
     */
    @Override
    public final MovieSlice getChannelPage() throws IOException {
        try {
            ArrayList movies = new ArrayList();
            ArrayList categoryIds = getSettings().getMovieFilter(providerId);
            Map<String, PlaylistStream> movieMap = getMovieMap();
            if (movieMap != null) {
                for (PlaylistStream stream : movieMap.values()) {
                    if (categoryIds.isEmpty() || categoryIds.contains(stream.getGroupTitle())) {
                        String streamId = stream.getStreamId();
                        String[] categories = stream.getGroupTitle() != null ? stream.getGroupTitle().split(";") : null;
                        String title = stream.getName();
                        String coverUrl = stream.getImage();
                        String streamUrl = stream.getUrl();
                        movies.add(new Movie(streamId,
                                categories,
                                title,
                                null, null, null,
                                null, null, null,
                                coverUrl, null, null,
                                null, null, null,
                                streamUrl, null, null,
                                null, null));
                    }
                }
            }
            return new MovieSlice(movies, movies.size(), 0);
        } catch (Exception e) {
            Log.e("mi.c", "Unhandled exception when getting movies", e);
            throw e;
        }
    }

    /**
     * Slot 5 holds the series categories, read like the movie categories.
     */
    public final List<String> loadSeriesCategories() throws IOException {
        refreshCache();
        ClientBase downloader = httpDownloader;
        if (downloader.responseCache.get(5) == null) {
            PlaylistCache playlistCache = new PlaylistCache(getContext(), cache);
            File categoriesFile = playlistCache.getSeriesCategoriesFile(normalizedUrl);
            String[] categories;
            try (Reader reader = new FileReader(categoriesFile)) {
                categories = new Gson().fromJson(reader, String[].class);
            }
            downloader.responseCache.put(5,
                    categories != null ? Arrays.asList(categories) : null);
        }

        if (downloader.responseCache.get(5) instanceof List) {
            return (List) downloader.responseCache.get(5);
        } else {
            return null;
        }
    }

    /**
     * Slot 6 holds series keyed by stream id, read like the movie map.
     */
    public final Map<String, PlaylistStream> getSeriesMap() throws IOException {
        refreshCache();
        ClientBase downloader = httpDownloader;
        if (downloader.responseCache.get(6) == null) {
            PlaylistCache playlistCache = new PlaylistCache(getContext(), cache);
            File seriesFile = playlistCache.getSeriesFile(normalizedUrl);
            PlaylistStream[] series;
            try (Reader reader = new FileReader(seriesFile)) {
                series = new Gson().fromJson(reader, PlaylistStream[].class);
            }
            Map<String, PlaylistStream> seriesMap = new LinkedHashMap<>();
            if (series != null) {
                for (PlaylistStream item : series) {
                    seriesMap.put(item.getStreamId(), item);
                }
            } else {
                seriesMap = null;
            }
            downloader.responseCache.put(6, seriesMap);
        }

        if (downloader.responseCache.get(6) instanceof Map) {
            return (Map) downloader.responseCache.get(6);
        } else {
            return null;
        }
    }

    /**
     * Works like getChannelPage, but uses the series filter and slot 6.
     */
    @Override
    public final SeriesSlice getProgramPage() throws IOException {
        try {
            ArrayList series = new ArrayList();
            ArrayList categoryIds = getSettings().getSeriesFilter(providerId);
            Map<String, PlaylistStream> seriesMap = getSeriesMap();
            if (seriesMap != null) {
                for (PlaylistStream stream : seriesMap.values()) {
                    if (categoryIds.isEmpty() || categoryIds.contains(stream.getGroupTitle())) {
                        String streamId = stream.getStreamId();
                        String[] categories = stream.getGroupTitle() != null ? stream.getGroupTitle().split(";") : null;
                        String title = stream.getName();
                        String coverUrl = stream.getImage();
                        series.add(new Series(streamId,
                                categories,
                                title,
                                null, null, null,
                                null, null, coverUrl,
                                null, null, null,
                                null, null, null,
                                null, null, null));
                    }
                }
            }
            return new SeriesSlice(series, series.size(), 0);
        } catch (Exception e) {
            Log.e("mi.c", "Unhandled exception when getting series", e);
            throw e;
        }
    }

    /**
     * Builds series category tags from slot 5 in the same way as the movie ones.
     */
    @Override
    public final ArrayList getSeriesList() throws IOException {
        try {
            ArrayList tags = new ArrayList();
            List<String> groupNames = loadSeriesCategories();
            if (groupNames != null) {
                Set<String> categories = new LinkedHashSet<>();
                for (String name : groupNames) {
                    Collections.addAll(categories, name.split(";"));
                }

                for (String category : categories) {
                    tags.add(new SeriesCategory(null,
                            tags.size(),
                            null,
                            category,
                            category, null));
                }
            }
            return tags;
        } catch (Exception e) {
            Log.e("mi.c", "Unhandled exception when getting series categories", e);
            throw e;
        }
    }

    /**
     * Returns a map from stream id to archive days for one live-stream list, memoized per URL in
     * responseCache slot 7. Only streams with an id and a positive archive duration enter the map;
     * for example, id 123 with duration 7 gives "123" → 7.
     */
    public final Map<String, Integer> loadXcCatchupStreams(String url) throws IOException {
        if (url == null) throw new IllegalArgumentException();

        // Slot 7 survives refreshCache, which clears only slots 0 to 6.
        Map<String, Map<String, Integer>> gridCache = (Map) httpDownloader.responseCache.get(7);
        if (gridCache == null) {
            gridCache = new HashMap<>();
            httpDownloader.responseCache.put(7, gridCache);
        }

        // The file is named by the MD5 hex of the URL, which lets clearCache find it from the keys
        // of slot 7.
        File cachedFile = new File(getContext().getCacheDir(), DeviceUtils.md5Hex(url));
        // An expired file is downloaded again and the in-memory map for that URL is dropped.
        // refreshCache already holds cacheLock when it calls this during parsing; Java monitors
        // are reentrant, so that thread continues.
        synchronized (cacheLock) {
            if (isCacheExpired(null, cachedFile, false)) {
                downloadToFile(getContext(), url, cachedFile);
                gridCache.remove(url);
            }
        }

        if (gridCache.get(url) == null) {
            FileInputStream cacheFile = null;
            InputStreamReader cacheReader = null;
            try {
                cacheReader = new InputStreamReader(cacheFile = new FileInputStream(cachedFile));
                LiveStream[] streams = new Gson().fromJson(cacheReader, LiveStream[].class);
                cacheReader.close();
                cacheFile.close();
                Map<String, Integer> streamMap = new HashMap<>();
                // The map is stored once parsing succeeds, so a list with no qualifying streams
                // still caches an empty map and is not parsed again.
                gridCache.put(url, streamMap);
                if (streams != null) {
                    for (LiveStream stream : streams) {
                        if (stream.getStreamId() != null
                                && stream.getTvArchiveDuration() != null
                                && stream.getTvArchiveDuration() > 0) {
                            streamMap.put(stream.getStreamId().toString(), stream.getTvArchiveDuration());
                        }
                    }
                }
            } catch (Throwable error) {
                try {
                    // A file that can't be parsed is dropped so it gets downloaded again
                    if (error instanceof JsonSyntaxException) {
                        cachedFile.delete();
                    }
                    throw error;
                } catch (Throwable f) {
                    // The readers are closed here because the success path closes them itself and
                    // this try has no finally; the original error is then rethrown.
                    if (cacheReader != null) {
                        cacheReader.close();
                    }

                    if (cacheFile != null) {
                        cacheFile.close();
                    }
                    throw f;
                }
            }
        }

        return gridCache.get(url);
    }


    /**
     * Besides the base cleanup, deletes the raw playlist download and the playlist_<providerId>
     * file in the files directory. It also deletes the parsed files PlaylistCache keeps for this
     * URL and every downloaded live-stream list whose URL is a key in slot 7. Errors while
     * deleting those lists are logged, not thrown.
     */
    @Override
    public final void clearCache(boolean clear_userdata) {
        super.clearCache(clear_userdata);

        File cacheFile = new File(getContext().getCacheDir(), DeviceUtils.md5Hex(normalizedUrl));
        if (cacheFile.exists()) {
            cacheFile.delete();
        }

        File playlistFile = new File(getContext().getFilesDir(), String.format("playlist_%d", providerId));
        if (playlistFile.exists()) {
            playlistFile.delete();
        }

        new PlaylistCache(getContext(), cache).clearCache(normalizedUrl);

        try {
            // Empty local cache for xc streams
            Set<String> urls;
            Map<String, Map<String, Integer>> gridCache = (Map) httpDownloader.responseCache.get(7);
            if (gridCache != null) {
                for (String url : urls = gridCache.keySet()) {
                    File xcFile = new File(getContext().getCacheDir(), DeviceUtils.md5Hex(url));
                    if (xcFile.exists()) {
                        xcFile.delete();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("mi.c", "Unknown error while clearing xc cache", e);
        }
    }

    /**
     * Returns true only when it reparsed the playlist, and false at once while clearingEpgs is
     * set.
     */
    public final boolean refreshCache() {
        if (clearingEpgs) return false;
        // The download is named by the MD5 hex of the normalized URL; clearCache deletes the same
        // file.
        File cachedFile = new File(getContext().getCacheDir(), DeviceUtils.md5Hex(normalizedUrl));
        boolean cacheExpired;
        // The expiry check, the download and the reparse share one lock, so concurrent callers
        // download and parse once. The settings record the URL that was downloaded.
        synchronized (cacheLock) {
            cacheExpired = isCacheExpired(normalizedUrl, cachedFile, true);
            if (cacheExpired) {
                // A failed download reaches the caller undeclared, as the other cache readers do.
                try {
                    downloadToFile(getContext(), normalizedUrl, cachedFile);
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
                // Recorded only after a successful download, since a failed download leaves first
                // through sneakyThrow.
                getSettings().setDownloadedHost(providerId, normalizedUrl);
            }

        PlaylistCache playlistCache = new PlaylistCache(getContext(), cache);
        // A fresh download forces a reparse; otherwise reparsing happens only when PlaylistCache
        // lacks parsed files for this URL, as after clearCache.
        if (cacheExpired || playlistCache.isCacheMissing(normalizedUrl)) {
            playlistCache.writeCache(normalizedUrl, cachedFile, new PlaylistCache.PlaylistParseCallback() {
                @Override
                public void onError(Exception e) {
                }

                @Override
                public void onChannel(PlaylistStream item) {
                    // Once the map exists but is empty, every later channel returns here, in this
                    // parse and in later ones. That is the case when the first channel parsed had
                    // no URL matching streamUrlPattern.
                    if (xcCatchupStreams != null
                            && xcCatchupStreams.isEmpty()) return;
                    if (xcCatchupStreams == null) xcCatchupStreams = new HashMap<>();
                    Matcher matcher = streamUrlPattern.matcher(item.getUrl());
                    if (matcher.find() && matcher.groupCount() >= 4) {
                        String gridUrl = Uri.parse(matcher.group(1))
                                .buildUpon()
                                .appendPath("player_api.php")
                                .appendQueryParameter("username", matcher.group(2))
                                .appendQueryParameter("password", matcher.group(3))
                                .appendQueryParameter("action", "get_live_streams")
                                .build()
                                .toString();
                        try {
                            if (!xcCatchupStreams.containsKey(gridUrl)) {
                                xcCatchupStreams.put(gridUrl, loadXcCatchupStreams(gridUrl));
                            }
                        } catch (Exception e) {
                            Log.e("mi.c", "Error while loading xtream codes catchup streams", e);
                        } finally {
                            // A failed load is stored as null, so each server is tried once per
                            // map rather than on every channel.
                            if (!xcCatchupStreams.containsKey(gridUrl)) {
                                xcCatchupStreams.put(gridUrl, null);
                            }
                        }

                        if (xcCatchupStreams.get(gridUrl) != null
                                && !((Map) xcCatchupStreams.get(gridUrl)).isEmpty()) {
                            // Group 4, the numeric stream id, selects the archive days. A match
                            // sets the catchup type to "xc" and the timeshift days, which
                            // buildCatchupUrl, fetchChannels and mergeEpgEntries read later.
                            Integer days = (Integer) ((Map) xcCatchupStreams.get(gridUrl)).get(matcher.group(4));
                            if (days != null) {
                                item.setCatchupType("xc");
                                item.setTimeshiftDays(days);
                            }
                        }
                    }
                }

                @Override
                public void onPlaylist(PlaylistInfo info) {
                }
            });

            // Drops memoized slots 0 to 6 so the getters read the new parse; slot 7 is kept.
            httpDownloader.responseCache.remove(0);
            httpDownloader.responseCache.remove(1);
            httpDownloader.responseCache.remove(2);
            httpDownloader.responseCache.remove(3);
            httpDownloader.responseCache.remove(4);
            httpDownloader.responseCache.remove(5);
            httpDownloader.responseCache.remove(6);

            return true;
        }
        }

        return false;
    }

    /**
     * Resolves a series entry from slot 6 on a new thread. An unknown id, a missing map or an
     * exception reports null.
     */
    @Override
    public final boolean loadStreams(String streamId,
                                     String settings,
                                     ResultCallback<Programme> resultCallback) {
        try {
            new Thread(new Runnable() {

                private void requestProgramUrl(String mediaId, ResultCallback<Programme> resultCallback) {
                    Map<String, PlaylistStream> seriesMap = null;
                    try {
                        seriesMap = getSeriesMap();
                        if (seriesMap != null) {
                            PlaylistStream stream = seriesMap.get(mediaId);
                            if (stream != null) {
                                resolveStreamUrl(PlaylistProvider.this, stream, resultCallback);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        Pattern pattern = streamUrlPattern;
                        Log.e("mi.c", "Unhandled exception when getting series url", e);
                        CrashlyticsSupport.logException("Unhandled exception when getting series url", e);
                    }
                    resultCallback.onResult(null);
                }

                @Override
                public final void run() {
                    requestProgramUrl(streamId, resultCallback);
                }
            }).start();
            return true;
        } catch (Exception e) {
            Log.e("mi.c", "Unhandled exception when playing series", e);
            return false;
        }
    }

    /**
     * Resolves a live channel's playable URL from the channel map on a new thread. An unknown id,
     * a missing map or an exception reports null.
     */
    @Override
    public final boolean loadEpgEntries(String channelId, ResultCallback<Programme> resultCallback) {
        try {
            new Thread(new Runnable() {

                private void requestProgramUrl(String mediaId, ResultCallback<Programme> resultCallback) {
                    Map<String, PlaylistStream> channelMap = null;
                    try {
                        channelMap = getChannelMap();
                        if (channelMap != null) {
                            PlaylistStream channel = channelMap != null ? channelMap.get(mediaId) : null;
                            if (channel != null) {
                                resolveStreamUrl(PlaylistProvider.this, channel, resultCallback);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        Pattern pattern = streamUrlPattern;
                        Log.e("mi.c", "Unhandled exception when getting channel url", e);
                        CrashlyticsSupport.logException("Unhandled exception when getting channel url", e);
                    }
                    resultCallback.onResult(null);
                }

                @Override
                public final void run() {
                    requestProgramUrl(channelId, resultCallback);
                }
            }).start();
            return true;
        } catch (Exception e) {
            Log.e("mi.c", "Unhandled exception when playing channel", e);
            return false;
        }
    }

    /**
     * Catchup playback runs in a CatchupTask on its own thread; false is returned only if starting
     * the thread throws.
     */
    @Override
    public final boolean loadProgramsInRange(String channelId, long startTimeMillis, long localStartTimeMillis, Long utcStartTimeMillis, String settings, ResultCallback<Programme> resultCallback) {
        try {
            new Thread(new CatchupTask(this, channelId, startTimeMillis, localStartTimeMillis, utcStartTimeMillis, resultCallback)).start();
            return true;
        } catch (Exception e) {
            Log.e("mi.c", "Unhandled exception when playing program", e);
            return false;
        }
    }

    /**
     * Builds series details on a new thread from the episode streams stored for seriesId. Only
     * names matching DeviceUtils.episodeCodePattern become episodes, taking season, episode and
     * title from groups 2, 3 and 4, with an empty title turned into null. The callback gets null
     * when the file yields null or reading fails, and a Series with a null episode list when
     * nothing matched.
     */
    @Override
    public final boolean loadPrograms(String seriesId, ResultCallback<Series> resultCallback) {
        try {
            new Thread(new Runnable() {

                @Override
                public final void run() {
                    Series detail = null;
                    try {
                        ArrayList episodes = new ArrayList();
                        // readStreamsFromFile refreshes the playlist before reading, so episodes
                        // come from the current download.
                        List streams = readStreamsFromFile(PlaylistProvider.this, seriesId);
                        if (streams != null) {
                            for (Object next : streams) {
                                PlaylistStream item = (PlaylistStream) next;
                                Matcher matcher = DeviceUtils.episodeCodePattern.matcher(item.getName());
                                if (matcher.find() && matcher.groupCount() >= 4) {
                                    String streamId = item.getStreamId();
                                    String seasonNumber = matcher.group(2);
                                    String episodeNumber = matcher.group(3);
                                    String title = !TextUtils.isEmpty(matcher.group(4)) ? matcher.group(4) : null;
                                    String coverUrl = item.getImage();
                                    String videoUrl = item.getUrl();
                                    episodes.add(new SeriesEpisode(streamId,
                                            seasonNumber,
                                            episodeNumber,
                                            title,
                                            null, null, null,
                                            null, coverUrl, videoUrl,
                                            null, null, null, null));
                                }
                            }

                            detail = new Series(null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null, null, null,
                                    null, null, null,
                                    null, null,
                                    !episodes.isEmpty() ? episodes : null,
                                    null, null);
                        }
                    } catch (Exception e) {
                        Pattern pattern = streamUrlPattern;
                        Log.e("mi.c", "Unhandled exception when parsing series details", e);
                    }
                    resultCallback.onResult(detail);
                }
            }).start();
            return true;
        } catch (Exception e) {
            Log.e("mi.c", "Unhandled exception when getting series details", e);
            return false;
        }
    }

    /**
     * Capability loading is handed to CallbackDispatchTask on a new thread; true is returned
     * unless starting the thread throws.
     */
    @Override
    public final boolean loadCategories(ResultCallback<BackendCapabilities> resultCallback) {
        new Thread(new CallbackDispatchTask(this, 1, resultCallback)).start();
        return true;
    }

    @Override
    public final String getProviderName() {
        return "Playlist";
    }

    @Override
    public final boolean isAuthenticated() {
        return false;
    }

    /**
     * Rethrows a checked exception without declaring it: the cast to T is unchecked and erased, so
     * the original exception propagates unchanged. The RuntimeException return type only lets
     * callers write "throw sneakyThrow(e)"; nothing is ever returned.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * An empty playlist URL is answered at once with code 12. Otherwise validation runs in a
     * ValidationTask on a new thread and reports through ValidationCallback.
     */
    @Override
    public final boolean loadSettings(SyncResultCallback callback) {
        try {
            if (TextUtils.isEmpty(normalizedUrl)) {
                callback.onResult(12);
                return true;
            }
            final ValidationCallback validationCallback = new ValidationCallback(this, callback);
            new Thread(new ValidationTask(this, validationCallback)).start();
            return true;
        } catch (Exception e) {
            Log.e("mi.c", "Unhandled exception when validating", e);
            return false;
        }
    }
}
