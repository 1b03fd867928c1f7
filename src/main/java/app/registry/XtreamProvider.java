/*
 * Adapts an Xtream Codes style server to the app's schedule backend. It calls player_api.php with
 * the account's username and password, turns the JSON for live categories, live streams, VOD and
 * series into Tag, Channel, Program, Movie and Series objects, and builds live, movie and
 * timeshift playback URLs from baseUrl. Live categories and streams are downloaded into cache
 * files named by the MD5 hex of the request URL, with the expiry check and download run under the
 * static cacheLock. The parsed maps are kept in the downloader's response cache under keys 1 and
 * 2, which clearCache evicts. The load methods return at once and report through callbacks, either
 * from a new thread or from an OkHttp enqueue.
 */
package app.registry;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.crash.CrashlyticsSupport;
import app.epg.CategoryEditCallback;
import app.epg2.ClientBase;
import app.epg2.EpgSource;
import app.epg2.EventListener;
import app.epg2.ResultCallback;
import app.epg2.ScheduleBackend;
import app.epg2.WolHttpClient;
import app.iptv.model.BackendCapabilities;
import app.iptv.model.Channel;
import app.iptv.model.ChannelList;
import app.iptv.model.ChannelRef;
import app.iptv.model.StreamSource;
import app.iptv.model.MovieCategory;
import app.iptv.model.MovieSlice;
import app.iptv.model.Movie;
import app.iptv.model.Program;
import app.iptv.model.Programme;
import app.iptv.model.RequestParams;
import app.iptv.model.Series;
import app.iptv.model.SeriesCategory;
import app.iptv.model.SeriesSlice;
import app.iptv.model.Tag;
import app.calrarex.ServerDetailsTask;
import app.settings2.Availability;
import app.settings2.DeviceUtils;
import app.sync.XtreamAccountInfoAdapter;
import app.util.IntCallbackAdapter;
import app.wiring.BillingResultHandler;
import app.xtream.model.ChannelItem;
import app.xtream.model.LiveCategory;
import app.xtream.model.LiveStream;
import app.xtream.model.SeriesItem;
import app.xtream.model.VodCategory;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import se.elvinix.tvlibrary.core.ui.SyncResultCallback;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import ui.cards.MultiActionListener;
import epg.ProgramData;
import epg.SubTitle;
import epg.TextValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class XtreamProvider extends ScheduleBackend {
    private static final String TAG = "zi.a";

    /**
     * Static, so one lock covers every provider instance. It serializes only the expiry check and
     * download of the live files; parsing and the response cache reads happen outside it.
     */
    public static final Object cacheLock = new Object();

    /**
     * Only "hls" gives m3u8 stream URLs; every other value, null included, gives ts (see
     * streamExtension).
     */
    public final String format;

    /**
     * Example for baseUrl: a URL with no port and a port setting of 8080 gets ":8080" appended. A
     * URL that already names a port, a port setting of 0 or less, or a null URL is kept as it is.
     */
    public XtreamProvider(Context context,
                          Availability availability,
                          int providerId,
                          Boolean cacheEnabled,
                          String name,
                          String endpoint,
                          List<StreamSource> endpoints,
                          int radioFormatType,
                          Boolean trustSystemCerts,
                          String username,
                          String password,
                          String format,
                          String userAgent,
                          Map<String, String> headers,
                          String clientCert,
                          boolean disableHttp2) {
        // initRegistry is a static call evaluated before the superclass constructor runs, so it
        // can use only the arguments, not instance fields. The registry it returns is the one
        // shared by every provider built with this providerId.
        super(context,
                availability,
                providerId,
                name,
                endpoint,
                endpoints,
                radioFormatType,
                username,
                password,
                headers,
                initRegistry(context, providerId, cacheEnabled, endpoint, radioFormatType, trustSystemCerts, userAgent, clientCert, headers, disableHttp2));
        this.format = format;
        // The host with the port setting, unless the host names its own port.
        this.baseUrl = normalizedUrl != null && Uri.parse(normalizedUrl).getPort() == -1 && radioFormatType > 0 ? String.format(Locale.ROOT, "%s:%d", normalizedUrl, radioFormatType) : normalizedUrl;
    }

    /**
     * Root of every request and stream URL, without a trailing slash.
     */
    public final String baseUrl;

    /**
     * Gets or creates the ItemRegistry for providerId with a double-checked insert: the second
     * containsKey under the class lock stops two threads from both putting a new registry.
     * initialize runs on every call, so the shared registry takes the settings of the latest
     * provider built for that id. The fixed false and null arguments are never set from here.
     */
    private static ItemRegistry initRegistry(
            Context context,
            int providerId,
            Boolean cacheEnabled,
            String endpoint,
            int radioFormatType,
            Boolean trustSystemCerts,
            String userAgent,
            String clientCert,
            Map<String, String> headers,
            boolean disableHttp2)
    {
        if (!ItemRegistry.byId.containsKey(providerId))
        {
            synchronized (ItemRegistry.class)
            {
                if (!ItemRegistry.byId.containsKey(providerId))
                {
                    ItemRegistry.byId.put(providerId, new ItemRegistry());
                }
            }
        }
        ItemRegistry instance = ItemRegistry.byId.get(providerId);
        instance.initialize(context,
                cacheEnabled,
                endpoint,
                radioFormatType,
                false,
                trustSystemCerts,
                false,
                null,
                null,
                userAgent,
                clientCert,
                headers,
                disableHttp2);
        return instance;
    }

    /**
     * The test reduces to equality with "hls": "ts", null or any other value give "ts", so only
     * "hls" gives "m3u8".
     */
    public static String streamExtension(XtreamProvider e) {
        if ("ts".equals(e.format) || !"hls".equals(e.format))
        {
            return "ts";
        }
        return "m3u8";
    }

    /**
     * Builds one Tag per live category in the order loadLiveCategories keeps, which is the order
     * of the JSON array. Each position equals the list index, so the first category gets 0. A null
     * category map gives an empty list.
     */
    @Override
    public ArrayList<Tag> getChannels() throws IOException {
        ArrayList<Tag> tags = new ArrayList<>();
        try {
            Map<String, LiveCategory> categories = loadLiveCategories();

            if (categories != null)
            {
                for (LiveCategory item1  : categories.values()) {
                    String categoryId = item1.getCategoryId();
                    String name = item1.getCategoryName().trim();
                    Integer position = tags.size();
                    tags.add(new Tag(null,
                            position,
                            null,
                            categoryId,
                            name,
                            null));
                }
            }
        }
        catch (InterruptedIOException e1)
        {
            // Interruptions are passed on without logging; every other exception is logged here
            // and rethrown unchanged.
            throw e1;
        }
        catch (Exception e1)
        {
            Log.e(TAG, "Unhandled exception when getting channel tags", e1);
            throw e1;
        }

        return tags;
    }

    @Override
    public ChannelList getChannelLookup() throws IOException {
        // The provider's selected category ids from settings become the filter, so a null or empty
        // selection lists every live stream.
        return fetchChannels(getSettings().getSelectedTags(providerId));
    }

    /**
     * Turns the cached live streams into Channels in the stream map's order. A stream is kept when
     * the filter is null or empty, or when the filter contains its category id. The stream id
     * becomes the channel id and the EPG channel id becomes the channel name. A positive archive
     * duration becomes the catch-up days; 0 or null gives null.
     */
    @Override
    public ChannelList fetchChannels(List<String> channelFilter) throws IOException
    {
        ArrayList<Channel> channels = new ArrayList<>();

        try
        {
            Map<String, LiveStream> channelStreams = loadLiveStreams();

            if (channelStreams != null)
            {
                for (LiveStream liveStream : channelStreams.values())
                {
                    if (channelFilter != null && !channelFilter.isEmpty())
                        if (!channelFilter.contains(liveStream.getCategoryId()))
                            continue;

                    // Stream ids are not null here, because loadLiveStreams skips streams without
                    // one.
                    String channelId = liveStream.getStreamId().toString();
                    String channelName = liveStream.getEpgChannelId();
                    String displayName = liveStream.getName();
                    String displayNumber = liveStream.getNum().toString();
                    Integer orderNumber = 0;
                    String logotype = liveStream.getStreamIcon();
                    String[] tags = new String[]{liveStream.getCategoryId()};
                    Integer catchupDays = liveStream.getTvArchiveDuration() != null && liveStream.getTvArchiveDuration() > 0
                            ? liveStream.getTvArchiveDuration()
                            : null;

                    channels.add(new Channel(channelId,
                            channelName,
                            displayName,
                            displayNumber,
                            orderNumber,
                            logotype,
                            null,
                            null,
                            tags,
                            null,
                            null,
                            catchupDays,
                            null,
                            null,
                            null));
                }
            }
        }
        catch (InterruptedIOException e1)
        {
            throw e1;
        }
        catch (Exception e1)
        {
            Log.e(TAG, "Unhandled exception when getting channels", e1);
            throw e1;
        }

        return new ChannelList(channels);
    }

    /**
     * For each channel reference, filters the given ProgramData list into Programs and hands them
     * to listener.onProgramsLoaded, one call per reference even when the result is empty. Times
     * are shifted by the EPG source's time shift plus the channel's own EPG shift. epgConfig must
     * not be null, and a null channelMap is treated as empty. The programs list is cleared once
     * every reference is done, so the caller's list is empty afterwards.
     */
    @Override
    public void mergeEpgEntries(List channelMap,
                                StreamSource epgConfig,
                                ArrayList programs,
                                EpgSource.ProgramListener listener) throws IOException
    {
        if (channelMap == null)
            channelMap = new ArrayList<>();

        Map<String, LiveStream> streamMap = loadLiveStreams();
        Map<String, LiveCategory> categoryMap = loadLiveCategories();

        for (ChannelRef channelRef : (List<ChannelRef>) channelMap)
        {
            // A reference with no live stream still gets programs, but with no channel tags, no
            // category name for genres and no catch-up window.
            LiveStream liveStream = streamMap.get(channelRef.id);
            ArrayList channelTags = liveStream != null
                    ? matchGenres(liveStream.getCategoryId(), channelRef.id)
                    : null;

            Long earliestCatchup = null;
            long timeNow = System.currentTimeMillis();

            if (liveStream != null
                    && liveStream.getTvArchiveDuration() != null
                    && liveStream.getTvArchiveDuration() > 0)
            {
                // Example: an archive of 7 days gives earliestCatchup = now - 7 × 86,400,000 = now
                // - 604,800,000 ms.
                int catchupDays = liveStream.getTvArchiveDuration();
                earliestCatchup = timeNow - TimeUnit.DAYS.toMillis(1) * catchupDays;
            }

            // A null time shift counts as 0. The total is added as it is to both parsed times
            // below.
            long shiftTimeOffset = (epgConfig.getTimeShift() != null ? (long) epgConfig.getTimeShift() : 0);
            Channel manualChannel = getChannelDetails().getChannel(channelRef.id);

            if (manualChannel != null && manualChannel.getEpgShiftTime() != null)
                shiftTimeOffset += manualChannel.getEpgShiftTime();

            ArrayList<Program> result = new ArrayList<>();

            for (ProgramData subData : (ArrayList<ProgramData>) programs)
            {
                long rawStart = parseTimestamp(subData.start);
                long rawStop = parseTimestamp(subData.stop);

                // Both ends get the same shift, so the duration is unchanged. The window test
                // below has two cases. With no catch-up, a program is kept when its shifted end is
                // after now. With catch-up, it is kept when its end is after earliestCatchup, so
                // past programs inside the archive stay. Example with 7 days: a program that ended
                // 3 days ago is kept, and one that ended 8 days ago is dropped.
                long start = rawStart + shiftTimeOffset;
                long end = rawStop + shiftTimeOffset;

                // Don't add programs that have already passed
                if ((earliestCatchup != null || end > timeNow)
                        && (earliestCatchup == null || end > earliestCatchup))
                {
                    // The event id joins the listing's channel id and its raw start text with an
                    // underscore. It is therefore unshifted, and it is the same for two entries
                    // with the same channel and start text.
                    String eventId = subData.channelId + "_" + subData.start;
                    String title = subData.getTitle();
                    Long startMillis = start;
                    Long durationMillis = end - start;
                    String summary = subData.getDescription();
                    SubTitle subTitle = subData.getSubTitle(Locale.getDefault());
                    String subTitleText = subTitle != null ? subTitle.text : null;
                    subData.parseEpisodeNumbers();
                    Long episodeNumber = subData.episodeNumber;
                    subData.parseEpisodeNumbers();
                    Long seasonNumber = subData.seasonNumber;
                    subData.parseCategories();
                    // Genre mapping receives the listing's categories, the trimmed name of the
                    // stream's live category when the category map has it, and the channel tags
                    // from matchGenres.
                    String[] genres = EpgSource.mapGenres(getContext(),
                            Arrays.asList(subData.getCategories()),
                            liveStream != null && liveStream.getCategoryId() != null && categoryMap != null && categoryMap.containsKey(liveStream.getCategoryId())
                                    ? categoryMap.get(liveStream.getCategoryId())
                                    .getCategoryName().trim()
                                    : null,
                            channelTags);
                    String logotype = subData.icon != null
                            ? (String) subData.icon.src
                            : null;
                    String contentRating = subData.rating != null && subData.rating.value != null
                            ? ((TextValue) subData.rating.value).text
                            : null;
                    String language = subData.getReviewRating();
                    // Marked recorded only for channels with catch-up and only when the shifted
                    // start is after earliestCatchup. A program that began before the window but
                    // ends inside it is kept, yet not marked.
                    Boolean recorded = earliestCatchup != null && start > earliestCatchup;

                    result.add(new Program(eventId,
                            title,
                            startMillis,
                            durationMillis,
                            summary,
                            subTitleText,
                            episodeNumber,
                            seasonNumber,
                            genres,
                            logotype,
                            contentRating,
                            language,
                            recorded,
                            null));
                }
            }

            long previewWindow = TimeUnit.DAYS.toMillis(3);
            String previewChannelName = liveStream != null && liveStream.getCategoryId() != null && categoryMap != null && categoryMap.containsKey(liveStream.getCategoryId())
                    ? categoryMap.get(liveStream.getCategoryId()).getCategoryName().trim()
                    : null;

            listener.onProgramsLoaded(channelRef, result);
        }

        programs.clear();
    }

    @Override
    public List<String> getDefaultEpgSources()
    {
        // Returns a single XMLTV URL of the form <baseUrl>/xmltv.php?username=...&password=...,
        // with the Uri builder encoding the credentials.
        ArrayList<String> result = new ArrayList<>();
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon()
                .appendPath("xmltv.php")
                .appendQueryParameter("username", username)
                .appendQueryParameter("password", password);
        result.add(builder.build().toString());
        return result;
    }

    /**
     * Returns the live streams keyed by stream id string, in the order of the server's array. The
     * JSON is downloaded to a cache file when isCacheExpired says so. It is then parsed once and
     * kept in response cache slot 2 until a new download or clearCache evicts it. Returns null
     * when slot 2 does not hold a Map.
     */
    public Map<String, LiveStream> loadLiveStreams() throws IOException
    {
        Map<String, LiveStream> result;


        // The file name is the MD5 hex of the full action URL, credentials included, so each
        // server and account gets its own file.
        File tempFile = new File(getContext().getCacheDir(), DeviceUtils.md5Hex(Uri.parse(getPlayerApiUrl()).buildUpon()
                .appendQueryParameter("action", "get_live_streams")
                .build().toString()));

        final String actionUrl = Uri.parse(getPlayerApiUrl()).buildUpon()
                .appendQueryParameter("action", "get_live_streams")
                .build().toString();

        // The expiry check, download and eviction run under the shared lock, so two threads do not
        // download the same file at once. Evicting slot 2 forces the new file to be parsed below.
        synchronized (cacheLock)
        {
            if (isCacheExpired(actionUrl, tempFile, true))
            {
                downloadToFile(getContext(), actionUrl, tempFile);
                getSettings().setDownloadedHost(providerId, actionUrl);
                httpDownloader.responseCache.remove(2L);
            }
        }

        // Response cache slot 2 holds the parsed live streams
        if (httpDownloader.responseCache.get(2L) == null)
        {
            InputStreamReader reader = null;
            FileInputStream inputStream = null;
            try
            {
                inputStream = new FileInputStream(tempFile);
                reader = new InputStreamReader(inputStream);
                // Gson reads the whole file as one array. An empty file gives a null array and so
                // an empty map.
                LiveStream[] streams = new Gson().fromJson(reader, LiveStream[].class);
                reader.close();
                inputStream.close();

                result = new LinkedHashMap<>();
                // The map is cached after it is filled. Streams with no id are skipped. A later
                // duplicate id replaces the earlier stream but keeps the earlier position.

                if (streams != null)
                    for (LiveStream stream : streams)
                        if (stream.getStreamId() != null)
                            result.put(stream.getStreamId().toString(), stream);

                httpDownloader.responseCache.put(2L, result);
            }
            catch (JsonSyntaxException e)
            {
                // Delete the cached file when it is not valid JSON
                tempFile.delete();
                throw e;
            }
            finally
            {
                if (reader != null)
                    reader.close();
                if (inputStream != null)
                    inputStream.close();
            }
        }

        // The map is read back from the slot rather than taken from the local variable, so a call
        // that skipped parsing returns the map cached earlier.
        result = httpDownloader.responseCache.get(2L) instanceof Map
                ? (Map<String, LiveStream>) httpDownloader.responseCache.get(2L)
                : null;

        return result;
    }

    /**
     * Same flow as loadLiveStreams, for categories, using slot 1 and a map keyed by category id. A
     * later duplicate id replaces the earlier category in place, and a null id becomes a null key.
     * Unlike loadLiveStreams, isCacheExpired gets no URL and false, and no downloaded host is
     * recorded.
     */
    public Map<String, LiveCategory> loadLiveCategories() throws IOException
    {
        Map<String, LiveCategory> result;

        File tempFile = new File(getContext().getCacheDir(), DeviceUtils.md5Hex(Uri.parse(getPlayerApiUrl()).buildUpon()
                .appendQueryParameter("action", "get_live_categories")
                .build().toString()));

        synchronized (cacheLock)
        {
            final String actionUrl = Uri.parse(getPlayerApiUrl()).buildUpon()
                    .appendQueryParameter("action", "get_live_categories")
                    .build().toString();

            if (isCacheExpired(null, tempFile, false))
            {
                downloadToFile(getContext(), actionUrl, tempFile);
                httpDownloader.responseCache.remove(1L);
            }
        }

        // Response cache slot 1 holds the parsed live categories
        if (httpDownloader.responseCache.get(1L) == null)
        {
            InputStreamReader reader = null;
            FileInputStream inputStream = null;
            try
            {
                inputStream = new FileInputStream(tempFile);
                reader = new InputStreamReader(inputStream);
                LiveCategory[] categories = new Gson().fromJson(reader, LiveCategory[].class);
                reader.close();
                inputStream.close();

                result = new LinkedHashMap<>();

                if (categories != null)
                    for (LiveCategory category : categories)
                        result.put(category.getCategoryId(), category);

                httpDownloader.responseCache.put(1L, result);
            }
            catch (JsonSyntaxException e)
            {
                // Delete the cached file when it is not valid JSON
                tempFile.delete();
                throw e;
            }
            finally
            {
                if (reader != null)
                    reader.close();
                if (inputStream != null)
                    inputStream.close();
            }
        }

        result = httpDownloader.responseCache.get(1L) instanceof Map
                ? (Map<String, LiveCategory>) httpDownloader.responseCache.get(1L)
                : null;

        return result;
    }

    @Override
    public ClientBase getDownloader() {
        // The cast throws ClassCastException if httpDownloader is some other ClientBase.
        return (WolHttpClient) httpDownloader;
    }

    /**
     * Named by the MD5 hex of getPlayerApiUrl with no action, the same URL that downloadServerInfo
     * is documented to fetch. loadSchedules deletes this file when it is more than a minute old,
     * and clearCache deletes it on every call.
     */
    public File getServerInfoCacheFile() {
        return new File(getContext().getCacheDir(), DeviceUtils.md5Hex(getPlayerApiUrl()));
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Saves the account and server info answer of url (player_api.php with no action) to file.
     * Failures raise the IOException of the download, with the HTTP status as its message.
     */
    public final void downloadServerInfo(String baseUrl, String url, File file) throws IOException {
        downloadToFile(getContext(), url, file);
    }

    /**
     * Gives <baseUrl>/player_api.php?username=<u>&password=<p>, with the builder encoding both
     * values. Example: username "a b" appears as "a%20b" in the query, while the URLEncoder
     * strings used elsewhere give "a+b".
     */
    public String getPlayerApiUrl() {
        return Uri
                .parse(baseUrl)
                .buildUpon()
                .appendPath("player_api.php")
                .appendQueryParameter("username", username)
                .appendQueryParameter("password", password)
                .build()
                .toString();
    }

    /**
     * Drops both parsed live maps from the response cache before calling the superclass. It also
     * deletes the server info file, the two live cache files and a livestreams_<providerId> file
     * in the app's files directory. Response cache slot 0 is not removed here.
     */
    @Override
    public void clearCache(boolean service) {
        httpDownloader.responseCache.remove(1L);
        httpDownloader.responseCache.remove(2L);
        getServerInfoCacheFile().delete();
        File cacheFile1 = new File(getContext().getCacheDir(), DeviceUtils.md5Hex(Uri.parse(getPlayerApiUrl()).buildUpon()
                .appendQueryParameter("action", "get_live_categories")
                .build().toString()));
        cacheFile1.delete();
        File cacheFile2file = new File(getContext().getFilesDir(), String.format("livestreams_%d", providerId));
        cacheFile2file.delete();
        File cacheFile2 = new File(getContext().getCacheDir(), DeviceUtils.md5Hex(Uri.parse(getPlayerApiUrl()).buildUpon()
                .appendQueryParameter("action", "get_live_streams")
                .build().toString()));
        cacheFile2.delete();
        super.clearCache(service);
    }

    /**
     * After the cache file check, starts a ServerDetailsTask with 2 on a new thread, passing
     * results to listener through XtreamAccountInfoAdapter. Returns true once the thread starts,
     * and false only if building or starting it throws.
     */
    @Override
    public boolean loadSchedules(EventListener<RequestParams> listener)
    {
        try
        {
            File cacheFile = getServerInfoCacheFile();
            // Math.abs makes the one-minute test hold both ways: a file modified 90 s ago, or
            // stamped 90 s in the future, is deleted, while one from 30 s ago is kept. Errors here
            // are only logged.
            if (cacheFile.exists() && Math.abs(System.currentTimeMillis() - cacheFile.lastModified()) > TimeUnit.MINUTES.toMillis(1))
                getServerInfoCacheFile().delete();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Unknown error when checking server info cache", e);
        }

        try
        {
            XtreamAccountInfoAdapter adapter = new XtreamAccountInfoAdapter(this, listener);
            ServerDetailsTask task = new ServerDetailsTask(this, 2, adapter);
            new Thread(task).start();
            return true;
        }
        catch (Exception e1)
        {
            Log.e(TAG, "Unhandled exception when getting server details", e1);
        }

        return false;
    }

    /**
     * Starts the same task as loadSchedules, with CategoryEditCallback wrapping listener and no
     * cache file check.
     */
    @Override
    public boolean loadCategories(final ResultCallback<BackendCapabilities> listener)
    {
        try
        {
            CategoryEditCallback actionUrl = new CategoryEditCallback(listener);
            ServerDetailsTask task = new ServerDetailsTask(this, 2, actionUrl);
            new Thread(task).start();
            return true;
        }
        catch (Exception e1)
        {
            Log.e(TAG, "Unhandled exception when getting capabilities", e1);
        }

        return false;
    }

    /**
     * Answers on a new thread with a Programme whose URL is
     * <baseUrl>/live/<username>/<password>/<channelId>.<ext>. Example: channelId 42 with format
     * hls ends in 42.m3u8. If building the URL throws, the error is logged and reported, and the
     * listener gets null.
     */
    @Override
    public boolean loadEpgEntries(final String channelId, final ResultCallback<Programme> listener)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Programme details = null;

                try
                {
                    XtreamProvider e = XtreamProvider.this;
                    String extension = XtreamProvider.streamExtension(e);
                    details = new Programme((String) null,
                            Uri.parse(baseUrl).buildUpon()
                                    .appendPath("live")
                                    .appendPath(username)
                                    .appendPath(password)
                                    .appendPath(channelId + "." + extension)
                                    .build().toString());
                }
                catch (Exception e1)
                {
                    Log.e(TAG, "Unhandled exception when getting stream details", e1);
                    CrashlyticsSupport.logException("Unhandled exception when getting stream details", e1);
                }

                // Called whether or not the URL was built, so listener must not be null.
                listener.onResult(details);
            }
        }).start();

        return true;
    }

    @Override
    public boolean loadStreams(final String channelId, final String channelUrl, final ResultCallback<Programme> listener)
    {
        // Passes channelUrl back unchanged in a Programme on a new thread; channelId is not used.
        new Thread(new ReplyUrlRunnable(channelUrl, listener)).start();
        return true;
    }

    @Override
    public boolean loadChannelStreams(String channelId, final String channelUrl, final ResultCallback<Programme> listener)
    {
        // Same as loadStreams, through ReplyStreamRunnable.
        new Thread(new ReplyStreamRunnable(channelUrl, listener)).start();
        return true;
    }

    /**
     * Builds the template
     * <baseUrl>/timeshift/<user>/<pass>/{duration:60}/{Y}-{m}-{d}:{H}-{M}/<channelId>.<ext> and
     * lets expandUrlTemplate fill its placeholders from rangeStart and rangeStop. Nothing runs
     * when callback is null; on an exception the callback gets null.
     */
    @Override
    public boolean loadProgramsInRange(final String channelId, final long programId, final long rangeStart, final Long rangeStop, final String listener, final ResultCallback<Programme> callback)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                {
                    Programme details = null;

                    try
                    {
                        XtreamProvider e = XtreamProvider.this;
                        String extension = XtreamProvider.streamExtension(e);
                        // Username and password go through URLEncoder, which writes a space as
                        // "+", unlike the Uri builder used for live URLs. channelId is appended
                        // without encoding.
                        String directUrl = expandUrlTemplate(rangeStop, rangeStart, baseUrl + "/timeshift/" + URLEncoder.encode(username, "utf-8") + "/" + URLEncoder.encode(password, "utf-8") + "/{duration:60}/{Y}-{m}-{d}:{H}-{M}/" + channelId + "." + XtreamProvider.streamExtension(XtreamProvider.this));
                        details = new Programme((String) null, directUrl);
                    }
                    catch (Exception e1)
                    {
                        Log.e(TAG, "Unhandled exception when getting program stream details", e1);
                    }

                    callback.onResult(details);
                }
            }
        }).start();

        return true;
    }

    @Override
    public boolean loadImages(String channelId, BillingResultHandler handler) {
        // This backend has no image loading; every call throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /**
     * Requests get_vod_info for programId asynchronously, and VodInfoCallback receives the body
     * and builds the Movie for callback. The path is relative because fetchAsync prefixes baseUrl
     * and a slash. Returns false only if building the URL or the request throws, for example when
     * OkHttp rejects baseUrl as an invalid HTTP URL.
     */
    @Override
    public boolean loadSeries(final String programId, final ResultCallback<Movie> callback)
    {
        try
        {
            final String actionUrl = "player_api.php?username=" + URLEncoder.encode(username, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8") + "&action=get_vod_info&vod_id=" + programId;
            fetchAsync(actionUrl, new VodInfoCallback(callback));
            return true;
        }
        catch (Exception e1)
        {
            Log.e(TAG, "Unhandled exception when getting movie details", e1);
        }

        return false;
    }

    /**
     * Same pattern with get_series_info for seriesId, handled by MultiActionListener with this
     * provider and callback.
     */
    @Override
    public boolean loadPrograms(final String seriesId, final ResultCallback<Series> callback)
    {
        try
        {
            final String s = "player_api.php?username=" + URLEncoder.encode(username, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8") + "&action=get_series_info&series_id=" + seriesId;
            fetchAsync(s, new MultiActionListener(XtreamProvider.this, callback));
            return true;
        }
        catch (Exception e1)
        {
            Log.e(TAG, "Unhandled exception when getting series details", e1);
        }

        return false;
    }

    /*
        DOWNLOAD METHODS
     */

    public ResponseBody fetchResponse(String url) throws IOException {
        // Blocking GET of baseUrl + "/" + url on the WolHttpClient's OkHttp client. A non-2xx
        // answer closes the response and throws IOException with a message such as "status code:
        // 404". On success the caller owns the body and must close it, as the listing methods do
        // in their finally blocks.
        Request.Builder builder = new Request.Builder();
        builder.url(baseUrl + "/" + url);
        Request request = builder.build();

        Call call = ((WolHttpClient) httpDownloader).client.newCall(request);
        Response response = call.execute();

        if (!response.isSuccessful()) {
            int statusCode = response.code();
            response.close();
            String message = String.format("status code: %d", statusCode);
            throw new IOException(message);
        }
        return response.body();
    }

    /**
     * Non-blocking form of fetchResponse. On success the listener gets the body with 0, and the
     * body is closed as soon as the listener returns, so it must be read inside the listener.
     * Otherwise the listener gets null with either the response code or getErrorCode's code for
     * an I/O error.
     */
    public void fetchAsync(String url, final EpgSource.StreamProgressListener listener)
    {
        // Uses the same URL as fetchResponse. The callbacks run on OkHttp's dispatcher threads,
        // not on the caller's thread.
        Request.Builder builder = new Request.Builder();
        builder.url(baseUrl + "/" + url);
        Request request = builder.build();

        Call call = ((WolHttpClient) httpDownloader).client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful())
                {
                    try (ResponseBody body = response.body()) {
                        listener.onStreamProgress(body, 0);
                    }
                }
                else
                {
                    int statusCode = response.code();
                    response.body().close();
                    listener.onStreamProgress(null, statusCode);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                int errorCode = getErrorCode(e);
                listener.onStreamProgress(null, errorCode);
            }
        });
    }

    /**
     * Fetches get_series_categories and maps each entry to a SeriesCategory whose position equals
     * its index. The body is closed in finally whether parsing succeeds or not, and errors are
     * logged and rethrown.
     */
    @Override
    public ArrayList<SeriesCategory> getSeriesList() throws IOException
    {
        ArrayList<SeriesCategory> tags = new ArrayList<>();
        try
        {
            ResponseBody response = fetchResponse("player_api.php?username=" + URLEncoder.encode(username, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8") + "&action=get_series_categories");

            try
            {
                VodCategory[] contents = new Gson().fromJson(response.charStream(), VodCategory[].class);

                if (contents != null) {
                    for (VodCategory item1  : contents)
                    {
                        String categoryId = item1.getCategoryId();
                        String name = item1.getCategoryName().trim();
                        Integer position = tags.size();
                        tags.add(new SeriesCategory(null,
                                position,
                                null,
                                categoryId,
                                name,
                                null));
                    }
                }
            }
            catch (Exception e1)
            {
                Log.e(TAG, "Unhandled exception when parsing series categories", e1);
                throw e1;
            }
            finally
            {
                response.close();
            }
        }
        catch (InterruptedIOException e1)
        {
            throw e1;
        }
        catch (Exception e1)
        {
            Log.e(TAG, "Unhandled exception when getting series categories", e1);
            throw e1;
        }

        return tags;
    }

    /**
     * Returns the VOD categories from get_vod_categories as MovieCategory objects, mapped as in
     * getSeriesList.
     */
    @Override
    public ArrayList<MovieCategory> getSchedules() throws IOException
    {
        ArrayList<MovieCategory> tags = new ArrayList<>();

        try
        {
            ResponseBody response = fetchResponse("player_api.php?username=" + URLEncoder.encode(username, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8") + "&action=get_vod_categories");

            try
            {
                Object contents = new Gson().fromJson(response.charStream(), VodCategory[].class);

                if (contents != null)
                    for (Object item : (Object[]) contents)
                    {
                        String id = ((VodCategory) item).getCategoryId();
                        String name = ((VodCategory) item).getCategoryName().trim();
                        Integer position = tags.size();
                        tags.add(new MovieCategory(null, position, null, id, name, null));
                    }
            }
            catch (Exception e1)
            {
                Log.e(TAG, "Unhandled exception when parsing movie categories", e1);
                throw e1;
            }
            finally
            {
                response.close();
            }
        }
        catch (InterruptedIOException e1)
        {
            throw e1;
        }
        catch (Exception e1)
        {
            Log.e(TAG, "Unhandled exception when getting movie categories", e1);
            throw e1;
        }

        return tags;
    }

    /**
     * Loads every series from get_series into one SeriesSlice with offset 0. Entries are kept when
     * the settings' series filter is empty or holds their category id; the filter must not be
     * null. A series id seen again adds its category to the first entry, which keeps its place in
     * the map.
     */
    @Override
    public SeriesSlice getProgramPage() throws IOException
    {
        SeriesSlice result;

        try
        {
            final LinkedHashMap<String, Series> series = new LinkedHashMap<>();
            ArrayList<String> seriesFilter = getSettings().getSeriesFilter(providerId);
            ResponseBody response = fetchResponse("player_api.php?username=" + URLEncoder.encode(username, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8") + "&action=get_series");

            try
            {
                Object contents = new Gson().fromJson(response.charStream(), SeriesItem[].class);

                if (contents != null)
                    for (Object item : (Object[]) contents)
                    {
                        if (!seriesFilter.isEmpty())
                            if (!seriesFilter.contains(((SeriesItem) item).getCategoryId()))
                                continue;

                        Series item1 = series.get(((SeriesItem) item).getSeriesId());

                        if (item1 == null)
                        {
                            Long addedDate;

                            if (!TextUtils.isEmpty(((SeriesItem) item).getLastModified()))
                            {
                                // Either numeric seconds or a date string
                                if (DeviceUtils.parseIntOrZero(((SeriesItem) item).getLastModified()) != 0)
                                {
                                    // Example: "3600" parses to a non-zero number and gives
                                    // 3,600,000 ms. A value that parseIntOrZero turns into 0 goes
                                    // to the date pattern instead, and gives null when that parse
                                    // fails.
                                    addedDate = Long.parseLong(((SeriesItem) item).getLastModified()) * 1000;
                                }
                                else
                                {
                                    try
                                    {
                                        // The date string is read in the device's default locale
                                        // and time zone.
                                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                        Date date = df.parse(((SeriesItem) item).getLastModified());
                                        addedDate = date.getTime();
                                    }
                                    catch (ParseException e)
                                    {
                                        addedDate = null;
                                    }
                                }
                            }
                            else
                            {
                                addedDate = null;
                            }


                            series.put(((SeriesItem)item).getSeriesId(), new Series(
                                    ((SeriesItem) item).getSeriesId(),
                                    new String[]{((SeriesItem) item).getCategoryId()},
                                    ((SeriesItem) item).getName(),
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    ((SeriesItem) item).getCover(),
                                    null,
                                    null,
                                    ((SeriesItem) item).getRating(),
                                    null,
                                    null,
                                    addedDate,
                                    null,
                                    null,
                                    null));
                        }
                        else
                        {
                            // Merging goes through a HashSet, so duplicate category ids collapse
                            // and the order of the merged array is not defined.
                            List<String> tags = Arrays.asList(item1.getCategories());
                            Set<String> tagsSet = new HashSet<>(tags);
                            tagsSet.add(((SeriesItem) item).getCategoryId());
                            Series.SeriesBuilder newProgram;
                            newProgram = Series.toBuilder(item1);
                            newProgram.categories = tagsSet.toArray(new String[]{});
                            series.put(((SeriesItem)item).getSeriesId(), newProgram.build());
                        }
                    }
            }
            catch (Exception e1)
            {
                Log.e(TAG, "Unhandled exception when parsing series", e1);
                throw e1;
            }
            finally
            {
                response.close();
            }

            // The total is the de-duplicated count, not the number of array entries.
            int totalCount = series.size();
            result = new SeriesSlice(new ArrayList<>(series.values()), totalCount, 0);
        }
        catch (InterruptedIOException e1)
        {
            throw e1;
        }
        catch (Exception e1)
        {
            Log.e(TAG, "Unhandled exception when getting series", e1);
            throw e1;
        }

        return result;
    }

    /**
     * Loads every VOD stream from get_vod_streams into a MovieSlice, using the same filter,
     * de-duplication by stream id and category merge as getProgramPage. The added field is read as
     * seconds, so "60" gives 60,000 ms. A non-numeric value throws NumberFormatException, which is
     * logged and rethrown.
     */
    @Override
    public MovieSlice getChannelPage() throws IOException {
        MovieSlice result;

        try
        {

            final LinkedHashMap<String, Movie> items = new LinkedHashMap<>();
            ArrayList<String> itemFilter = getSettings().getMovieFilter(providerId);
            ResponseBody response = fetchResponse("player_api.php?username=" + URLEncoder.encode(username, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8") + "&action=get_vod_streams");

            try {
                ChannelItem[] contents = new Gson().fromJson(response.charStream(), ChannelItem[].class);

                if (contents != null) {
                    for (ChannelItem item : contents) {
                        if (itemFilter.isEmpty() || itemFilter.contains(item.getCategoryId())) {
                            Movie item1 = items.get(item.getStreamId().toString());

                            if (item1 == null) {
                                String[] tags = new String[]{item.getCategoryId()};
                                String name = item.getName();
                                String logotype = item.getStreamIcon();
                                String contentRating = item.getRating();
                                Long addedDate = item.getAdded() != null
                                        ? Long.parseLong(((ChannelItem) item).getAdded()) * 1000
                                        : null;
                                // The playback URL is
                                // <baseUrl>/movie/<user>/<pass>/<streamId>.<container extension>,
                                // so stream 7 with mkv ends in /7.mkv. The credentials are encoded
                                // with URLEncoder.
                                String directUri = baseUrl
                                        + "/" + "movie"
                                        + "/" + URLEncoder.encode(username, "utf-8")
                                        + "/" + URLEncoder.encode(password, "utf-8")
                                        + "/" + item.getStreamId().toString() + "." + ((ChannelItem)item).getContainerExtension();
                                items.put(((ChannelItem)item).getStreamId().toString(), new Movie(
                                        ((ChannelItem)item).getStreamId().toString(),
                                        tags,
                                        name,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        logotype,
                                        null,
                                        null,
                                        contentRating,
                                        null,
                                        addedDate,
                                        directUri,
                                        null,
                                        null,
                                        null,
                                        null));
                            } else {
                                List<String> tags = Arrays.asList(item1.getCategories());
                                Set<String> tagsSet = new HashSet<>(tags);
                                tagsSet.add(((ChannelItem)item).getCategoryId());
                                Movie.Builder newProgram = Movie.toBuilder(item1);
                                newProgram.categories = tagsSet.toArray(new String[]{});
                                items.put(((ChannelItem)item).getStreamId().toString(), newProgram.build());
                            }
                        }
                    }
                }
            }
            catch (Exception e1)
            {
                Log.e(TAG, "Unhandled exception when parsing movies", e1);
                throw e1;
            }
            finally
            {
                response.close();
            }

            int totalCount = items.size();
            result = new MovieSlice(new ArrayList<>(items.values()), totalCount, 0);
        } catch (InterruptedIOException e1) {
            throw e1;
        }
        catch (Exception e1)
        {
            Log.e(TAG, "Unhandled exception when getting movies", e1);
            throw e1;
        }

        return result;
    }

    @Override
    public String getProviderName() {
        return "Xtream Codes";
    }

    @Override
    public boolean isAuthenticated() {
        return false;
    }

    @Override
    public boolean loadTags(int resourceType, final ResultCallback<List<String>> listener)
    {
        // Only resourceType 1 is handled: the list from getDefaultEpgSources is delivered on a new
        // thread, and true is returned once that thread starts. Any other type returns false
        // without calling the listener.
        if (resourceType == 1)
        {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onResult(getDefaultEpgSources());
                    }
                }).start();
                return true;
            }
            catch (Exception e1)
            {
                Log.e(TAG, "Unhandled exception when discovering epgs", e1);
            }

            return false;
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean loadSettings(SyncResultCallback callback) {
        try {
            // An empty or null baseUrl reports 12 to callback synchronously and returns true.
            // Otherwise response cache slot 0 is evicted, and loadSchedules runs with callback
            // wrapped in an IntCallbackAdapter and returns its result. An exception is logged and
            // gives false.
            if (TextUtils.isEmpty(baseUrl))
            {
                callback.onResult(12);
                return true;
            }
            else
            {
                httpDownloader.responseCache.remove(0L);
                return loadSchedules(new IntCallbackAdapter(callback));
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Unhandled exception when validating", e);
        }

        return false;
    }
}
