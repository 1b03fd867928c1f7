/*
 * Talks to a Stalker-style portal over HTTP for live channels, genres, programme guides, movies,
 * series and playback links, and turns the portal's JSON into the app's model objects. Providers
 * share one StalkerClient per provider id, and its OkHttp client sends every request: blocking
 * calls go through fetchResponse and queued ones through requestAsync. Channel and genre lists are
 * downloaded to account-specific cache files under a shared lock, then parsed into maps kept in
 * the client's responseCache under keys 3 and 2. Series details, live stream links and archive
 * lookups run on their own threads and finish by calling the given callback.
 */
package app.movielink;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;




import icons.Icon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.settings2.Availability;
import app.settings2.DeviceUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.iptv.model.BackendCapabilities;
import app.iptv.model.Channel;
import app.iptv.model.ChannelList;
import app.iptv.model.ChannelRef;
import app.iptv.model.Movie;
import app.iptv.model.MovieCategory;
import app.iptv.model.MovieSlice;
import app.iptv.model.Programme;
import app.iptv.model.Program;
import app.iptv.model.RequestParams;
import app.iptv.model.SeriesCategory;
import app.iptv.model.SeriesSlice;
import app.iptv.model.Series;
import app.iptv.model.StreamSource;
import app.iptv.model.Tag;

import api.response.ChannelPageResponse;
import api.response.EpgResponse;
import api.response.EpgPageResponse;
import api.response.GroupListResponse;
import api.response.ItemListResponse;
import api.response.MovieListResponse;
import api.response.StreamLinkResponse;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import app.epg2.ClientBase;
import app.epg2.EpgSource;
import app.epg2.EventListener;
import app.epg2.ResultCallback;
import app.epg2.ScheduleBackend;

import app.dependency.StalkerCacheLoadRunnable;
import app.wiring.BillingResultHandler;

import details.ServerDetailsCallback;

import episodes.VodEpisodeLinkCallback;

import se.elvinix.tvlibrary.core.ui.SyncResultCallback;

import epg.ProgramData;
import epg.SubTitle;
import epg.TextValue;

import validation.ValidationListener;

import app.welvaza.Rating;

/**
 * Every method here casts httpDownloader to StalkerClient to reach the portal URL and the OkHttp
 * client, which relies on instanceFor having supplied that client to the base constructor.
 */
public final class StalkerProvider extends ScheduleBackend {

    /**
     * Static, so it serialises the expiry check and the download of channel and genre cache files
     * across all provider instances, not just within one.
     */
    public static final Object LOCK = new Object();

    /**
     * Matches the first run of a lowercase scheme, "://" and non-space characters; extractUrl uses
     * it to pull the URL out of portal cmd strings that carry a prefix before it.
     */
    public static final Pattern URL_PATTERN = Pattern.compile("([a-z]+:\\/\\/\\S+)");

    public final String accountKey;

    /**
     * The shared client is prepared by instanceFor while the base constructor's arguments are
     * evaluated, so it already carries these settings when the provider is first used.
     */
    public StalkerProvider(Context context, Availability availability, int providerId, Boolean useCache, String proxy, String url, List<StreamSource> sources, int type, Boolean verifyChain, Boolean verifyHost, Boolean useSystemProxy, String username, String password, String session, Map<String, Object> headers, String macAddress, boolean gzip) {
        super(context, availability, providerId, proxy, url, sources, type, username, password, headers, instanceFor(context, providerId, useCache, url, type, verifyChain, verifyHost, useSystemProxy, username, password, session, macAddress, headers, gzip));
        // Names the account (portal, port, MAC and login) for its cache files; empty without a portal.
        this.accountKey = TextUtils.isEmpty(url) ? null : url + ":" + type + "/" + macAddress + "/" + username;
    }

    // One shared client per provider id, initialized with the current settings
    private static StalkerClient instanceFor(Context context, int providerId, Boolean useCache, String url, int type, Boolean verifyChain, Boolean verifyHost, Boolean useSystemProxy, String username, String password, String session, String macAddress, Map<String, Object> headers, boolean gzip) {
        ArrayMap<Integer, StalkerClient> clients = StalkerClient.instances;
        // Checked again inside the class lock so that two threads creating providers for the same
        // id end up with a single client.
        if(!clients.containsKey(providerId)) {
            synchronized (StalkerClient.class) {
                if(!clients.containsKey(providerId)) {
                    StalkerClient client = new StalkerClient();
                    clients.put(providerId, client);
                }
            }
        }
        StalkerClient stalkerClient = clients.get(providerId);
        // Runs on every construction, also for an existing client, so a provider rebuilt with new
        // settings reconfigures the client that every provider with that id shares.
        stalkerClient.initialize(context, useCache, url, type, verifyChain, verifyHost, useSystemProxy, username, password, session, macAddress, headers, gzip);
        return stalkerClient;
    }

    /**
     * Reads a "yyyy-MM-dd HH:mm:ss" string in the device's default time zone and returns epoch
     * milliseconds. An unparsable value, including null (which becomes the text "null"), logs a
     * warning and returns 0.
     */
    public static long parseUtcTimestamp(String time)  {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return formatter.parse(String.valueOf(time).toString()).getTime();
        } catch (ParseException e) {
            Log.w("ri.b", "Could not convert local time " + time + " to utc timestamp");
        }
        return 0;
    }

    /**
     * Tries the long month-name format first, then the dotted numeric one, in the locale derived
     * from language and in the given time zone, or UTC when none is given. The first format that
     * parses wins; a warning is logged only after the last one fails, and null is returned when
     * none match or any other error occurs.
     */
    public static Long parseDate(String language, String timezone, String date) {
        try {
            ArrayList<String> formats = new ArrayList<>();
            formats.add("MMMM d, yyyy, hh:mm aaa");
            formats.add("MM.dd.yyyy");
            for (String format : formats) {
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat(format, toLocale(language));
                    formatter.setTimeZone(TimeZone.getTimeZone(!TextUtils.isEmpty(timezone) ? timezone : "UTC"));
                    return formatter.parse(date).getTime();
                } catch (ParseException e) {
                    if(formats.indexOf(format) == formats.size() - 1) {
                        Log.w("ri.b", "Unable to parse date");
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ri.b", "Unknown error while parsing date");
        }
        return null;
    }

    /**
     * Turns a POSIX-style tag such as "en_US.UTF-8" into a Locale: the part after the dot is
     * dropped, and "en" and "US" become language and country. Empty input, or a result whose tag
     * is "und", gives the default locale.
     */
    public static Locale toLocale(String language) {
        Locale locale = Locale.getDefault();
        if(!TextUtils.isEmpty(language)) {
            // Shave off encoding part of locale
            language = language.split("\\.")[0];
            String[] split = language.split("_");
            locale = split.length > 1 ? new Locale(split[0], split[1]) : new Locale(split[0]);
            if ("und".equalsIgnoreCase(locale.toLanguageTag())) {
                return Locale.getDefault();
            }
        }
        return locale;
    }

    /**
     * For a cmd made of a player keyword, a space and a URL, only the URL is kept, from its scheme
     * up to the next whitespace; a string with no URL comes back unchanged.
     */
    public static String extractUrl(String url) {
        Matcher matcher = URL_PATTERN.matcher(url);
        if(matcher.find()) {
            return matcher.group();
        } else {
            return url;
        }
    }

    /**
     * Builds Channel objects from the cached channel map in its insertion order, keeping only
     * channels whose genre id is in channelIds; a null or empty list keeps all of them. Errors are
     * logged and rethrown unchanged.
     */
    @Override
    public final ChannelList fetchChannels(List<String> channelIds) throws IOException {
        try {
            ArrayList<Channel> channels = new ArrayList<>();
            Map<String, ChannelPageResponse.ChannelPage.Channel> channelMap = getChannelMap();
            if(channelMap != null) {
                for(ChannelPageResponse.ChannelPage.Channel channel : channelMap.values()) {
                    // Filter out unwanted channels
                    if(channelIds != null && !channelIds.isEmpty() && !channelIds.contains(channel.getTvGenreId())) {
                        continue;
                    }
                    // The archive duration is given in hours and turned into whole days, with a
                    // minimum of 1: 72 hours gives 3, 36 hours gives 1, and 12 hours gives 0,
                    // which is raised to 1. A missing or zero duration gives null.
                    channels.add(new Channel(channel.getId(), channel.getXmltvId(), channel.getName(), channel.getNumber(), 0, !TextUtils.isEmpty(channel.getLogo()) ? channel.getLogo() : null, null, null, new String[]{channel.getTvGenreId()}, null, null, (channel.getTvArchiveDuration() != null && channel.getTvArchiveDuration() > 0) ? (int) Math.max(TimeUnit.HOURS.toDays(channel.getTvArchiveDuration()), 1) : null, null, null, null));
                }
            }
            return new ChannelList(channels);
        } catch (Exception e) {
            Log.e("ri.b", "Unhandled exception when getting channels", e);
            throw e;
        }
    }

    /**
     * Converts already parsed guide entries into Program objects for each requested channel and
     * hands them to the listener one channel at a time. The whole programs list is converted for
     * every ref, and the list is cleared after the last ref, leaving it empty for the caller.
     */
    @Override
    public final void mergeEpgEntries(List channels, StreamSource source, ArrayList programs, EpgSource.ProgramListener listener) throws IOException {
        List channelList = channels == null ? new ArrayList<>() : channels;
        Map<String, ChannelPageResponse.ChannelPage.Channel> channelMap = getChannelMap();
        Map<String, ItemListResponse.Item> genreMap = getGenreMap();
        for(ChannelRef ref : (List<ChannelRef>) channelList) {
            String channelId = ref.id;
            ChannelPageResponse.ChannelPage.Channel channel = channelMap.get(channelId);
            // Stream URL patterns come from the channel's genre. A channel missing from the map
            // gets no patterns, and its language also stays null.
            ArrayList streamUrlPatterns = channel != null ? matchGenres(channel.getTvGenreId(), channelId) : null;
            long now = System.currentTimeMillis();
            Channel channelDetails = getChannelDetails().getChannel(channelId);
            // The channel's guide shift is added to both start and end, so a shift of 3600000 ms
            // moves a programme that starts at 20:00 to 21:00.
            long timeOffset = channelDetails != null && channelDetails.getEpgShiftTime() != null ? channelDetails.getEpgShiftTime() : 0;
            String language = channel != null && channel.getTvGenreId() != null && genreMap != null && genreMap.containsKey(channel.getTvGenreId()) ? genreMap.get(channel.getTvGenreId()).getTitle() : null;
            ArrayList<Program> programList = new ArrayList<>();
            for(ProgramData program : (ArrayList<ProgramData>) programs) {
                long start = ScheduleBackend.parseTimestamp(program.start) + timeOffset;
                long end = ScheduleBackend.parseTimestamp(program.stop) + timeOffset;
                // Programmes that have already ended are dropped; a programme that is still
                // running is kept.
                if(end <= now) continue;
                String title = program.getTitle();
                String description = program.getDescription();
                SubTitle subTitle = program.getSubTitle(Locale.getDefault());
                program.parseEpisodeNumbers();
                Long season = program.seasonNumber;
                program.parseEpisodeNumbers();
                Long episode = program.episodeNumber;
                Context context = getContext();
                program.parseCategories();
                String[] streamUrls = EpgSource.mapGenres(context, Arrays.asList(program.getCategories()), language, streamUrlPatterns);
                Icon icon = program.icon;
                Rating rating = program.rating;
                TextValue ratingValue = rating != null ? (TextValue) rating.value : null;
                // The programme id joins the channel id and the raw start string, so the same
                // guide entry gets the same id each time it is loaded.
                programList.add(new Program(program.channelId + "_" + program.start, title, start, end - start, description, subTitle != null ? subTitle.text : null, season, episode, streamUrls, icon != null ? icon.src : null, ratingValue != null ? ratingValue.text : null, program.getReviewRating(), null, null));
            }
            long timeShift = TimeUnit.DAYS.toMillis(3);
            listener.onProgramsLoaded(ref, programList);
        }
        programs.clear();
    }

    /**
     * Returns the portal's live genres as Tag objects whose ids match the tvGenreId values that
     * fetchChannels filters on. The "*" entry and genres without id or title are skipped. Each
     * tag's position is its index at insertion, and genres whose censored flag equals 1 carry the
     * string "18" in the last slot; other genres carry null there.
     */
    @Override
    public final ArrayList getChannels() {
        try {
            ArrayList<Tag> categories = new ArrayList<>();
            Map<String, ItemListResponse.Item> genreMap = getGenreMap();
            if(genreMap != null) {
                for(ItemListResponse.Item genre : genreMap.values()) {
                    if(!"*".equals(genre.getId()) && genre.getId() != null && genre.getTitle() != null) {
                        // Check for duplicates
                        boolean found = false;
                        for(int i = 0; i < categories.size(); i++) {
                            if(Objects.equals(categories.get(i).getId(), genre.getId())) {
                                found = true;
                                break;
                            }
                        }
                        if(!found) {
                            categories.add(new Tag(null, categories.size(), null, genre.getId(), genre.getTitle() != null ? genre.getTitle().trim() : null, Objects.equals(genre.getCensored(), 1) ? "18" : null));
                        }
                    }
                }
            }
            return categories;
        } catch (Exception e) {
            // Timeouts are rethrown without logging, as in the other list and page methods of this
            // class.
            if (!(e instanceof TimeoutException)) {
                Log.e("ri.b", "Unhandled exception when getting channel tags", e);
            }
            throw e;
        }
    }

    @Override
    public final ChannelList getChannelLookup() throws IOException {
        // Channels are limited to the genre ids saved in settings for this provider.
        return fetchChannels(getSettings().getChannelIds(providerId));
    }

    /**
     * Asks the portal to create a playable link for a movie command. The request is queued, so the
     * method returns before the link exists, and the response goes to a VodLinkCallback that wraps
     * callback.
     */
    public final void playVodCommand(String id, ResultCallback<Programme> callback) {
        // Build request URL using constructed query parameters
        Uri.Builder builder = ((StalkerClient) httpDownloader).getPortalUrl().buildUpon()
                .appendQueryParameter("type", "vod")
                .appendQueryParameter("action", "create_link")
                .appendQueryParameter("cmd", id);
        requestAsync(builder.build(), new VodLinkCallback(this, callback));
    }

    /**
     * Works like playVodCommand but also sends the collection id as the series parameter next to
     * the episode command.
     */
    public final void playSeriesCommand(String collection, String command, ResultCallback<Programme> callback) {
        // Build request URL using constructed query parameters
        Uri.Builder builder = ((StalkerClient) httpDownloader).getPortalUrl().buildUpon()
                .appendQueryParameter("type", "vod")
                .appendQueryParameter("action", "create_link")
                .appendQueryParameter("cmd", command)
                .appendQueryParameter("series", collection);
        requestAsync(builder.build(), new VodLinkCallback(this, callback));
    }

    /**
     * Performs a blocking request on the shared OkHttp client and returns the body of a 2xx
     * response; the caller owns the body and must close it, which every caller here does with
     * try-with-resources. Any other status closes the response and throws IOException("status
     * code: N"). IOException leaves through sneakyThrow, so it escapes although the method
     * declares nothing.
     */
    public final ResponseBody fetchResponse(Uri uri) {
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(uri.toString());
            Request request = requestBuilder.build();
            OkHttpClient httpClient = ((StalkerClient) httpDownloader).client;
            Response response = httpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                return response.body();
            }
            // Close and report the status code if request was not successful
            int statusCode = response.code();
            response.close();
            throw new IOException(String.format("status code: %d", statusCode));
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Queues the request and reports once through listener.onStreamProgress: the body with 0 on
     * success, null with the HTTP status on an error response, or null with the code from
     * getErrorCode when the call fails.
     */
    public final void requestAsync(Uri requestUri, final EpgSource.StreamProgressListener listener) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(requestUri.toString());
        Request request = requestBuilder.build();
        OkHttpClient httpClient = ((StalkerClient) httpDownloader).client;
        // Enqueue the request for asynchronous notification on result
        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public final void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    // The body is closed as soon as the listener returns, so the listener has to
                    // read it before returning.
                    try (ResponseBody responseBody = response.body()) {
                        listener.onStreamProgress(responseBody, 0);
                    }
                } else {
                    // Clean up connection before reporting the status code
                    int statusCode = response.code();
                    response.body().close();
                    listener.onStreamProgress(null, statusCode);
                }
            }

            @Override
            public final void onFailure(Call call, IOException e) {
                // Using this class's getErrorCode lets a portal device conflict or a portal status
                // reach the listener as its own code instead of the base class's generic one.
                int status = StalkerProvider.this.getErrorCode(e);
                listener.onStreamProgress(null, status);
            }
        });
    }

    @Override
    public final ClientBase getDownloader() {
        // Exposes the shared StalkerClient that was passed to the base constructor.
        return (StalkerClient) httpDownloader;
    }

    /**
     * Cache file names are the MD5 hex of accountKey plus a suffix, so each portal, MAC and login
     * combination has its own set of files and never reads another account's.
     */
    public final File getAccountCacheFile() {
        return new File(getContext().getCacheDir(), DeviceUtils.md5Hex(accountKey + "_account"));
    }

    /**
     * Returns the live genres keyed by id, in portal order. The cache file is refreshed under LOCK
     * when isCacheExpired says so, and a refresh drops the parsed map from responseCache key 2;
     * without a refresh, the map parsed earlier is returned without touching the file.
     */
    public final Map<String, ItemListResponse.Item> getGenreMap() {
        try {
            final File genreCacheFile = getCategoriesCacheFile();
            synchronized (LOCK) {
                // Download the genre list again when the cache file has to be refreshed
                if (isCacheExpired(null, genreCacheFile, false)) {
                    // Build request URL using constructed query parameters
                    Uri.Builder builder = ((StalkerClient) httpDownloader).getPortalUrl().buildUpon()
                            .appendQueryParameter("type", "itv")
                            .appendQueryParameter("action", "get_genres");
                    downloadToFile(getContext(), builder.build().toString(), genreCacheFile);
                    // Removing key 2 makes the parse below run on the newly downloaded file.
                    httpDownloader.responseCache.remove(2L);
                }
            }
            if (httpDownloader.responseCache.get(2L) == null) {
                ItemListResponse items;
                try (FileInputStream inputStream = new FileInputStream(genreCacheFile)) {
                    try (InputStreamReader reader = new InputStreamReader(inputStream)) {
                        items = new Gson().fromJson(reader, ItemListResponse.class);
                    }
                } catch (JsonSyntaxException exception) {
                    // Delete file if parsing fails
                    //noinspection ResultOfMethodCallIgnored
                    genreCacheFile.delete();
                    throw exception;
                }
                Map<String, ItemListResponse.Item> list = new LinkedHashMap<>();
                // The map is cached after it is filled. An empty or missing item list still
                // caches an empty map, which is not reparsed until the key is removed.
                if (items != null) {
                    for (ItemListResponse.Item item : items.getItems()) {
                        list.put(item.getId(), item);
                    }
                }
                httpDownloader.responseCache.put(2L, list);
            }
            // The instanceof check also returns null if key 2 holds something other than a Map.
            if (httpDownloader.responseCache.get(2L) instanceof Map) {
                //noinspection unchecked
                return (Map<String, ItemListResponse.Item>) httpDownloader.responseCache.get(2L);
            }
            return null;
        } catch (Exception e) {
            // Checked exceptions, such as an IOException from the download, leave unchanged
            // without being declared.
            throw sneakyThrow(e);
        }
    }

    public final File getCategoriesCacheFile() {
        return new File(getContext().getCacheDir(), DeviceUtils.md5Hex(accountKey + "_categories"));
    }

    /**
     * Page files are numbered from 1 without gaps; getChannelMap and clearCache walk them upward
     * and stop at the first missing number.
     */
    public final File getCensoredCacheFile(int page) {
        return new File(getContext().getCacheDir(), DeviceUtils.md5Hex(accountKey + "_censored_" + page));
    }

    /**
     * Returns all live channels keyed by id, built from the cached full list plus the pages of
     * every censored genre. Downloads happen under LOCK and only when the main file is expired.
     * Parsing happens outside the lock once after each refresh, and the map is then served from
     * responseCache key 3.
     */
    public final Map<String, ChannelPageResponse.ChannelPage.Channel> getChannelMap() throws IOException {
        // The main channel file is named from accountKey alone, with no suffix; clearCache deletes
        // it by the same name.
        final File channelCacheFile = new File(getContext().getCacheDir(), DeviceUtils.md5Hex(accountKey));
        synchronized (LOCK) {
            // Download the channel list again when the cache file has to be refreshed
            if (isCacheExpired(accountKey, channelCacheFile, true)) {
                // Build request URL using constructed query parameters
                Uri.Builder builder = ((StalkerClient) httpDownloader).getPortalUrl().buildUpon()
                        .appendQueryParameter("type", "itv")
                        .appendQueryParameter("action", "get_all_channels");
                downloadToFile(getContext(), builder.build().toString(), channelCacheFile);
                getSettings().setDownloadedHost(providerId, accountKey);
                httpDownloader.responseCache.remove(3L);
                int fileIndex = 0;
                // getGenreMap takes LOCK again. Java monitors are reentrant, so this nested call
                // from the same thread does not block.
                for (ItemListResponse.Item genre : getGenreMap().values()) {
                    if (Objects.equals(genre.getCensored(), 1)) {
                        // Channels of censored genres are downloaded page by page into separate cache files
                        int count = 0;
                        for (int i = 1; ; i++) {
                            try {
                                // fileIndex keeps counting across all censored genres, so two
                                // genres of 3 and 2 pages fill files 1 to 5 in order.
                                File censoredCacheFile = getCensoredCacheFile(++fileIndex);
                                builder = ((StalkerClient) httpDownloader).getPortalUrl().buildUpon()
                                        .appendQueryParameter("type", "itv")
                                        .appendQueryParameter("action", "get_ordered_list")
                                        .appendQueryParameter("p", String.valueOf(i))
                                        .appendQueryParameter("genre", genre.getId());
                                downloadToFile(getContext(), builder.build().toString(), censoredCacheFile);

                                // The page count is read once, from the first page of each genre;
                                // for example, 120 items at 50 per page gives ceil(2.4) = 3 pages.
                                if (count == 0) {
                                    try (FileInputStream inputStream = new FileInputStream(censoredCacheFile)) {
                                        try (InputStreamReader reader = new InputStreamReader(inputStream)) {
                                            ChannelPageResponse response = new Gson().fromJson(reader, ChannelPageResponse.class);
                                            count = response != null && response.getPayload() != null && response.getPayload().getTotalItems() != null && response.getPayload().getMaxPageItems() != null ? (int) Math.ceil((float) response.getPayload().getTotalItems().intValue() / response.getPayload().getMaxPageItems().intValue()) : 1;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // A failure is logged and the count check still runs. If the first
                                // page fails, count stays 0 and that genre stops after page 1.
                                Log.e("ri.b", "Unhandled exception when loading censored channels", e);
                            }
                            if (i >= count) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Runs on first use and after each refresh, since a refresh removes key 3.
        if (httpDownloader.responseCache.get(3L) == null) {
            ChannelPageResponse response;
            try (FileInputStream inputStream = new FileInputStream(channelCacheFile)) {
                try (InputStreamReader reader = new InputStreamReader(inputStream)) {
                    response = new Gson().fromJson(reader, ChannelPageResponse.class);
                }
            } catch (Exception e) {
                // Delete file if parsing fails
                //noinspection ResultOfMethodCallIgnored
                channelCacheFile.delete();
                // Wrapped as IOException so that the failure fits this method's declared
                // exception.
                throw new IOException("Invalid channel data", e);
            }
            Map<String, ChannelPageResponse.ChannelPage.Channel> list = new LinkedHashMap<>();
            if (response != null && response.getPayload() != null && response.getPayload().getData() != null) {
                for (ChannelPageResponse.ChannelPage.Channel item : response.getPayload().getData()) {
                    list.put(item.getId(), item);
                }
            }
            // Check for censored lists
            for (int i = 1; ; i++) {
                File censoredCacheFile = getCensoredCacheFile(i);
                if(!censoredCacheFile.exists()) break;
                try (FileInputStream censoredInputStream = new FileInputStream(censoredCacheFile)) {
                    try (InputStreamReader censoredReader = new InputStreamReader(censoredInputStream)) {
                        ChannelPageResponse censoredResponse = new Gson().fromJson(censoredReader, ChannelPageResponse.class);
                        if (censoredResponse != null && censoredResponse.getPayload() != null && censoredResponse.getPayload().getData() != null) {
                            for (ChannelPageResponse.ChannelPage.Channel item : censoredResponse.getPayload().getData()) {
                                list.put(item.getId(), item);
                            }
                        }
                    }
                }
            }
            httpDownloader.responseCache.put(3L, list);
        }
        if (httpDownloader.responseCache.get(3L) instanceof Map) {
            //noinspection unchecked
            return (Map<String, ChannelPageResponse.ChannelPage.Channel>) httpDownloader.responseCache.get(3L);
        } else {
            return null;
        }
    }

    public final File getEpgCacheFile() {
        return new File(getContext().getCacheDir(), DeviceUtils.md5Hex(accountKey + "_epg"));
    }

    /**
     * Returns movie categories from the vod category list, skipping "*" and any title containing
     * "shows" or "series"; getSeriesList offers those titles as series categories instead.
     * Categories are numbered by index and their titles are trimmed.
     */
    @Override
    public final ArrayList getSchedules() {
        try {
            ArrayList<MovieCategory> categories = new ArrayList<>();
            try (ResponseBody response = fetchResponse(((StalkerClient) httpDownloader).getPortalUrl().buildUpon()
                    .appendQueryParameter("type", "vod")
                    .appendQueryParameter("action", "get_categories")
                    .build())) {
                try {
                    GroupListResponse items = new Gson().fromJson(response.charStream(), GroupListResponse.class);
                    if(items != null && items.getGroups() != null) {
                        for(GroupListResponse.Group item : items.getGroups()) {
                            if(!"*".equals(item.getId()) && item.getTitle() != null && !item.getTitle().toLowerCase().contains("shows") && !item.getTitle().toLowerCase().contains("series")) {
                                categories.add(new MovieCategory(null, categories.size(), null, item.getId(), item.getTitle().trim(), null));
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("ri.b", "Unhandled exception when parsing movie categories", e);
                    throw e;
                }
            }
            return categories;
        } catch (Exception e) {
            if (!(e instanceof TimeoutException)) {
                Log.e("ri.b", "Unhandled exception when getting movie categories", e);
            }
            throw sneakyThrow(e);
        }
    }

    /**
     * Fetches one page of a vod category, with a 0-based pageIndex, so index 0 requests p=1.
     * searchType 1 sorts by date added, 2 by rating, and null or any other value by name; a null
     * category or filter is sent as an empty value. Items flagged as not a movie, or as a series,
     * are skipped.
     */
    public final MovieSlice fetchMovies(String category, int pageIndex, Integer searchType, String filter) {
        try {
            ArrayList<Movie> movies = new ArrayList<>();
            // Build request URL using constructed query parameters
            Uri.Builder builder = ((StalkerClient) httpDownloader).getPortalUrl().buildUpon()
                    .appendQueryParameter("type", "vod")
                    .appendQueryParameter("action", "get_ordered_list")
                    .appendQueryParameter("p", String.valueOf(pageIndex + 1))
                    .appendQueryParameter("category", category != null ? category : "")
                    .appendQueryParameter("genre", "0")
                    .appendQueryParameter("sortby", searchType == null ? "name" :
                            searchType == 1 ? "added" :
                                    searchType == 2 ? "rating" : "name")
                    .appendQueryParameter("search", filter != null ? filter : "");
            // Both stay 0 when the payload is missing, which yields an empty slice with no paging
            // information.
            int total = 0;
            int max = 0;
            MovieListResponse content;
            try (ResponseBody response = fetchResponse(builder.build())) {
                content = new Gson().fromJson(response.charStream(), MovieListResponse.class);
            }
            if(content != null && content.getPayload() != null) {
                total = content.getPayload().getTotalItems();
                max = content.getPayload().getMaxPageItems();
                if(content.getPayload().getData() != null) {
                    for(MovieListResponse.MoviePage.Movie item : content.getPayload().getData()) {
                        if (Boolean.FALSE.equals(item.getIsMovie()) || Boolean.TRUE.equals(item.getIsSeries())) {
                            continue;
                        }
                        // Duration is minutes times 60000, so "95" gives 5700000 ms. A relative
                        // screenshot path replaces the path of the portal URL. A cmd gets the
                        // "files_" prefix when has_files is non-zero, and loadChannelStreams uses
                        // that prefix to fetch the file list before playing. Censored items get a
                        // fixed extra category id ahead of their own.
                        movies.add(new Movie(item.getId(), item.getCensored() != null && item.getCensored() == 1 ? new String[]{"462e0810-a8b7-4b84-bd54-ae5963603f1e", item.getCategoryId()} : new String[]{item.getCategoryId()}, item.getName(), item.getDescription(), !TextUtils.isEmpty(item.getGenresStr()) && !"n/a".equals(item.getGenresStr().toLowerCase()) ? item.getGenresStr().split(",") : null, !TextUtils.isEmpty(item.getTime()) && !"n/a".equals(item.getTime().toLowerCase()) ? DeviceUtils.parseIntOrZero(item.getTime()) * 60000 : null, null, !TextUtils.isEmpty(item.getYear()) && !"n/a".equals(item.getYear().toLowerCase()) ? item.getYear() : null, null, !TextUtils.isEmpty(item.getScreenshotUri()) && !"false".equals(item.getScreenshotUri()) ? Uri.parse(item.getScreenshotUri()).getScheme() != null ? item.getScreenshotUri() : ((StalkerClient) httpDownloader).getPortalUrl().buildUpon().path(item.getScreenshotUri()).build().toString() : null, !TextUtils.isEmpty(item.getDirector()) ? item.getDirector().split(",") : null, !TextUtils.isEmpty(item.getActors()) ? item.getActors().split(",") : null, item.getRatingImdb(), null, item.getAdded() != null ? parseUtcTimestamp(item.getAdded()) : null, item.getCmd() != null ? ((item.getHasFiles() != null && item.getHasFiles() != 0 ? "files_" : "") + extractUrl(item.getCmd())) : null, null, item.getTmdbId(), null, null));
                    }
                }
            }
            return new MovieSlice(movies, total, max);
        } catch (Exception e) {
            if (!(e instanceof TimeoutException)) {
                Log.e("ri.b", "Unhandled exception when getting movies", e);
            }
            throw sneakyThrow(e);
        }
    }

    public final File getProfileCacheFile() {
        return new File(getContext().getCacheDir(), DeviceUtils.md5Hex(accountKey + "_profile"));
    }

    @Override
    public final MovieSlice getChannelPageFiltered(int pageIndex, Integer searchType, String filter) {
        // The filter argument is sent as the category id, not as search text.
        return fetchMovies(filter, pageIndex, searchType, null);
    }

    /**
     * Fetches one page of series from the series type and, if that request or its parse throws,
     * from the vod type. A category starting with "vod_", as built by getSeriesList, skips the
     * series type and is sent without the prefix. Items from the vod type get "vod_" on their id
     * and category id, which SeriesLoadTask and loadStreams use to choose the vod route.
     */
    public final SeriesSlice fetchSeries(String category, int pageIndex, Integer searchType, String filter) {
        try {
            String[] categoryKeys = new String[]{"series", "vod"};
            if (category != null && category.startsWith("vod_")) {
                categoryKeys = new String[]{"vod"};
                category = category.substring(4);
            }
            for (int i = 0; ; i++) {
                if (i >= categoryKeys.length) {
                    throw new Exception("Exception while getting series from either type");
                }
                String categoryKey = categoryKeys[i];
                try {
                    ArrayList<Series> series = new ArrayList<>();
                    boolean vod = "vod".equals(categoryKey);
                    // Build request URL using constructed query parameters
                    Uri.Builder builder = ((StalkerClient) httpDownloader).getPortalUrl().buildUpon()
                            .appendQueryParameter("type", categoryKey)
                            .appendQueryParameter("action", "get_ordered_list")
                            .appendQueryParameter("p", String.valueOf(pageIndex + 1))
                            .appendQueryParameter("category", category != null ? category : "")
                            .appendQueryParameter("genre", "0")
                            .appendQueryParameter("sortby", searchType == null ? "name" :
                                    searchType == 1 ? "added" :
                                            searchType == 2 ? "rating" : "name")
                            .appendQueryParameter("search", filter != null ? filter : "");
                    int total = 0;
                    int max = 0;
                    MovieListResponse content;
                    try (ResponseBody response = fetchResponse(builder.build())) {
                        content = new Gson().fromJson(response.charStream(), MovieListResponse.class);
                    }
                    if(content != null && content.getPayload() != null) {
                        total = content.getPayload().getTotalItems();
                        max = content.getPayload().getMaxPageItems();
                        if(content.getPayload().getData() != null) {
                            for(MovieListResponse.MoviePage.Movie movie : content.getPayload().getData()) {
                                // This filter is the reverse of the one in fetchMovies: movies,
                                // and items explicitly marked as not a series, are skipped.
                                if (Boolean.TRUE.equals(movie.getIsMovie()) || Boolean.FALSE.equals(movie.getIsSeries())) {
                                    continue;
                                }
                                series.add(new Series(vod ? "vod_" + movie.getId() : movie.getId(), movie.getCensored() != null && movie.getCensored() == 1 ? new String[]{"c8e546d2-ef25-4e14-baef-0872f79fc03c", vod ? "vod_" + movie.getCategoryId() : movie.getCategoryId()} : new String[]{vod ? "vod_" + movie.getCategoryId() : movie.getCategoryId()}, movie.getName(), movie.getDescription(), !TextUtils.isEmpty(movie.getGenresStr()) && !"n/a".equals(movie.getGenresStr().toLowerCase()) ? movie.getGenresStr().split(",") : null, null, movie.getYear(), null, !TextUtils.isEmpty(movie.getScreenshotUri()) && !"false".equals(movie.getScreenshotUri()) ? Uri.parse(movie.getScreenshotUri()).getScheme() != null ? movie.getScreenshotUri() : ((StalkerClient) httpDownloader).getPortalUrl().buildUpon().path(movie.getScreenshotUri()).build().toString() : null, !TextUtils.isEmpty(movie.getDirector()) ? movie.getDirector().split(",") : null, !TextUtils.isEmpty(movie.getActors()) ? movie.getActors().split(",") : null, movie.getRatingImdb(), null, null, movie.getAdded() != null ? parseUtcTimestamp(movie.getAdded()) : null, null, movie.getTmdbId(), null));
                            }
                        }
                    }
                    return new SeriesSlice(series, total, max);
                } catch (Exception e) {
                    // With a single key there is nothing to fall back to, so its error is
                    // rethrown. With two keys, both must fail before the generic exception above
                    // is thrown.
                    if(categoryKeys.length == 1) {
                        throw e;
                    }
                    // Otherwise continue to try the other category key
                }
            }
        } catch (Exception e) {
            if (!(e instanceof TimeoutException)) {
                Log.e("ri.b", "Unhandled exception when getting series", e);
            }
            throw sneakyThrow(e);
        }
    }

    @Override
    public final MovieSlice getChannelPageByTag(String tag) {
        // The tag is sent as search text on the first page, sorted by name.
        return fetchMovies(null, 0, null, tag);
    }

    /**
     * Runs before each server-details load, so only profile and account files written within the
     * last minute remain for the load that loadSchedules starts.
     */
    public final void clearStaleServerInfo() {
        try {
            // Delete profile and account cache files older than one minute
            File profileCacheFile = getProfileCacheFile();
            // Math.abs also treats a modification time more than a minute in the future as stale.
            if(profileCacheFile.exists() && Math.abs(System.currentTimeMillis() - profileCacheFile.lastModified()) > TimeUnit.MINUTES.toMillis(1)) {
                getProfileCacheFile().delete();
            }
            File accountCacheFile = getAccountCacheFile();
            if(accountCacheFile.exists() && Math.abs(System.currentTimeMillis() - accountCacheFile.lastModified()) > TimeUnit.MINUTES.toMillis(1)) {
                getAccountCacheFile().delete();
            }
        } catch (Exception e) {
            Log.e("ri.b", "Unknown error when checking server info cache", e);
        }
    }

    @Override
    public final String getProviderName() {
        return "Stalker";
    }

    /**
     * Loads the portal's 72-hour guide in one request, attaches its entries to the requested
     * channels, and then lets the base implementation handle the rest. If the guide cannot be
     * loaded or parsed, the error is logged and every channel goes to the base class. Whether a
     * channel that received portal entries is also passed on depends on the keep-entries setting.
     */
    @Override
    public final void deliverPrograms(final List<? extends ChannelRef> channels, EpgSource.ProgramListener callback) throws IOException, InterruptedException {
        InputStream inputStream = null;
        EpgResponse epg = null;
        try {
            inputStream = (InputStream) new EpgSource.RetryTask() {
                @Override
                public final Object call() throws InterruptedException {
                    Availability availability = StalkerProvider.this.availability;
                    if (availability != null && availability.isAvailable()) {
                        throw new InterruptedException();
                    }
                    String epgURL = ((StalkerClient) StalkerProvider.this.httpDownloader).getPortalUrl().buildUpon()
                            .appendQueryParameter("type", "itv")
                            .appendQueryParameter("action", "get_epg_info")
                            .appendQueryParameter("period", "72").build().toString();
                    // openEpgStream receives the cache file as well as the URL; the stream it
                    // returns is closed in the finally block below.
                    return StalkerProvider.this.openEpgStream(StalkerProvider.this.getEpgCacheFile(), epgURL);
                }
            }.execute();
            epg = new Gson().fromJson(new InputStreamReader(inputStream), EpgResponse.class);
        } catch (Exception e) {
            Log.e("ri.b", "Could not load stalker epg source", e);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        // Channels without epg data are passed on to the base implementation
        ArrayList<ChannelRef> remainingChannels = new ArrayList<>(channels);
        // Read once. When true, channels served from the portal guide are still passed to the base
        // class as well.
        boolean schedules = getSettings().shouldKeepEntries(providerId);
        if (epg != null && epg.getPayload() != null && epg.getPayload().getData() != null) {
            Map<String, ChannelPageResponse.ChannelPage.Channel> channelMap = getChannelMap();
            Map<String, ItemListResponse.Item> genreMap = getGenreMap();
            for (ChannelRef channelRef : channels) {
                // Guide data is keyed by channel id. Channels absent from it are skipped here and
                // stay in the remaining list.
                EpgResponse.EpgPayload.EpgEntry[] entries = epg.getPayload().getData().get(channelRef.id);
                if(entries == null) continue;
                ChannelPageResponse.ChannelPage.Channel channel = channelMap.get(channelRef.id);
                ArrayList streamUrlPatterns = channel != null ? matchGenres(channel.getTvGenreId(), channelRef.id) : null;
                long now = System.currentTimeMillis();
                Channel channelDetails = getChannelDetails().getChannel(channelRef.id);
                long timeOffset = channelDetails != null && channelDetails.getEpgShiftTime() != null ? channelDetails.getEpgShiftTime() : 0;
                // With an archive of N hours, the cut-off is now minus N hours. For example, 24
                // hours keeps programmes that ended within the last day, and the boolean Program
                // argument is set for entries that started after the cut-off.
                Long timeshiftLimit = channel != null && channel.getTvArchiveDuration() != null && channel.getTvArchiveDuration() > 0 ? now - TimeUnit.HOURS.toMillis(channel.getTvArchiveDuration()) : null;
                String language = channel != null && channel.getTvGenreId() != null && genreMap != null && genreMap.containsKey(channel.getTvGenreId()) ? genreMap.get(channel.getTvGenreId()).getTitle() : null;
                boolean flussonic = channel != null && ("flussonic_dvr".equals(channel.getTvArchiveType()) || "stalker_dvr".equals(channel.getTvArchiveType()));
                ArrayList<Program> programList = new ArrayList<>();
                for (EpgResponse.EpgPayload.EpgEntry entry : entries) {
                    // Portal timestamps are in seconds and become milliseconds before the
                    // channel's shift is added.
                    long start = (entry.getStartTimestamp() * 1000L) + timeOffset;
                    long end = (entry.getStopTimestamp() * 1000L) + timeOffset;
                    if(timeshiftLimit == null && end <= now || timeshiftLimit != null && end <= timeshiftLimit) continue;
                    // The last argument is the archive command: "auto /media/<id>.mpg" for
                    // flussonic_dvr and stalker_dvr channels, otherwise "auto
                    // /media/<id>_<channel>.ts". loadProgramsInRange builds the same formats.
                    programList.add(new Program(entry.getId(), entry.getName(), start, end - start, entry.getDescr(), null, null, null, EpgSource.mapGenres(getContext(), null, language, streamUrlPatterns), null, null, null, timeshiftLimit != null && entry.getStartTimestamp() * 1000L > timeshiftLimit, flussonic ? "auto /media/" + entry.getId() + ".mpg" : "auto /media/" + entry.getId() + "_" + channelRef.id + ".ts"));
                }
                // Unless entries are to be kept, a channel served here is removed so that the base
                // class does not load it again.
                if(!schedules) {
                    remainingChannels.remove(channelRef);
                }
                callback.onProgramsLoaded(channelRef, programList);
            }
        }
        super.deliverPrograms(remainingChannels, callback);
    }

    @Override
    public final SeriesSlice getProgramPageFiltered(int pageIndex, Integer searchType, String filter) {
        // The filter argument is sent as the category id.
        return fetchSeries(filter, pageIndex, searchType, null);
    }

    @Override
    public final SeriesSlice getProgramPageByChannel(String tag) {
        // The tag is sent as search text on the first page.
        return fetchSeries(null, 0, null, tag);
    }

    /**
     * Returns true as soon as the thread starts; the series arrives later through callback from
     * SeriesLoadTask.
     */
    @Override
    public final boolean loadPrograms(String id, ResultCallback<Series> callback) {
        try {
            new Thread(new SeriesLoadTask(id, this, callback)).start();
            return true;
        } catch (Exception e) {
            Log.e("ri.b", "Unhandled exception when getting series details", e);
            return false;
        }
    }

    /**
     * Returns series categories from the series type. If parsing that response throws, it falls
     * back to vod categories whose title contains "shows" or "series", with ids prefixed "vod_" so
     * that fetchSeries queries only the vod type. A failed request, as opposed to a failed parse,
     * is not caught here and aborts the whole call.
     */
    @Override
    public final ArrayList getSeriesList() {
        try {
            ArrayList<SeriesCategory> categories = new ArrayList<>();
            try (ResponseBody response = fetchResponse(((StalkerClient) httpDownloader).getPortalUrl().buildUpon()
                    .appendQueryParameter("type", "series")
                    .appendQueryParameter("action", "get_categories")
                    .build())) {
                try {
                    GroupListResponse items = new Gson().fromJson(response.charStream(), GroupListResponse.class);
                    if(items != null && items.getGroups() != null) {
                        for(GroupListResponse.Group item : items.getGroups()) {
                            if("*".equals(item.getId())) {
                                continue;
                            }
                            categories.add(new SeriesCategory(null, categories.size(), null, item.getId(), item.getTitle().trim(), null));
                        }
                    }
                    // Returning inside the try ends the method once the series categories parse,
                    // so the vod fallback runs only after a parse error.
                    return categories;
                } catch (Exception e) {
                    Log.e("ri.b", "Unhandled exception when parsing series categories", e);
                }
            }
            // Fall back to vod categories that contain series
            try (ResponseBody response = fetchResponse(((StalkerClient) httpDownloader).getPortalUrl().buildUpon()
                    .appendQueryParameter("type", "vod")
                    .appendQueryParameter("action", "get_categories")
                    .build())) {
                try {
                    GroupListResponse items = new Gson().fromJson(response.charStream(), GroupListResponse.class);
                    if(items != null && items.getGroups() != null) {
                        for(GroupListResponse.Group item : items.getGroups()) {
                            if ("*".equals(item.getId())) {
                                continue;
                            }
                            if(item.getTitle() != null && (item.getTitle().toLowerCase().contains("shows") || item.getTitle().toLowerCase().contains("series"))) {
                                categories.add(new SeriesCategory(null, categories.size(), null, "vod_" + item.getId(), item.getTitle().trim(), null));
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("ri.b", "Unhandled exception when parsing series categories", e);
                    throw e;
                }
            }
            return categories;
        } catch (Exception e) {
            if (!(e instanceof TimeoutException)) {
                Log.e("ri.b", "Unhandled exception when getting series categories", e);
            }
            throw sneakyThrow(e);
        }
    }

    /**
     * Clears stale profile and account files, then loads server details on a new thread, and
     * ServerDetailsCallback passes the outcome to callback. A return of true only means that the
     * thread was started.
     */
    @Override
    public final boolean loadSchedules(EventListener<RequestParams> callback) {
        try {
            clearStaleServerInfo();
            ServerDetailsCallback detailsCallback = new ServerDetailsCallback(this, callback);
            new Thread(new StalkerCacheLoadRunnable(this, 2, detailsCallback)).start();
            return true;
        } catch (Exception e) {
            Log.e("ri.b", "Unhandled exception when getting server details", e);
            return false;
        }
    }

    @Override
    public final boolean loadCategories(ResultCallback<BackendCapabilities> callback) {
        // The capabilities are fixed for this backend and reported synchronously, before the
        // method returns.
        callback.onResult(new BackendCapabilities(true, true, false, true, true, true, 10));
        return true;
    }

    @Override
    public final boolean loadEpgEntries(String id, ResultCallback<Programme> callback) {
        // Live stream links are resolved by StreamLinkTask on a new thread.
        new Thread(new StreamLinkTask(id, this, callback)).start();
        return true;
    }

    /**
     * Commands that fetchMovies prefixed with "files_" first request the movie's file list, and
     * MovieLinkCallback receives the command with the prefix still on. Any other command goes
     * straight to create_link. Returns false only when setting up the request throws.
     */
    @Override
    public final boolean loadChannelStreams(String id, String command, ResultCallback<Programme> callback) {
        try {
            if(command != null && command.startsWith("files_")) {
                // Build request URL using constructed query parameters
                Uri.Builder builder = ((StalkerClient) httpDownloader).getPortalUrl().buildUpon()
                        .appendQueryParameter("type", "vod")
                        .appendQueryParameter("action", "get_ordered_list")
                        .appendQueryParameter("movie_id", id);
                requestAsync(builder.build(), new MovieLinkCallback(command, this, callback));
                return true;
            }
            playVodCommand(command, callback);
            return true;
        } catch (Exception e) {
            if (!(e instanceof TimeoutException)) {
                Log.e("ri.b", "Unhandled exception when start playing movies", e);
            }
        }
        return false;
    }

    /**
     * Resolves and creates an archive link on a new thread. Without a catchup command, the guide
     * table for the start time's date is paged until an entry spans startTime, and that entry's
     * archive command is built in the same form deliverPrograms uses.
     */
    @Override
    public final boolean loadProgramsInRange(String channelId, long startTime, long endTime, Long duration, String catchupCommand, ResultCallback<Programme> callback) {
        try {
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    ClientBase client = StalkerProvider.this.httpDownloader;
                    // A catchup command supplied by the caller is used directly, without a guide
                    // lookup.
                    String command = catchupCommand;
                    if (command == null) {
                        // Look up the program running at the start time to build its archive command
                        try {
                            // The date is formatted in the device's default time zone, with the
                            // locale taken from this provider's language setting.
                            String date = new SimpleDateFormat("yyyy-MM-dd", toLocale(getSettings().getLanguage(providerId))).format(new Date(startTime));
                            int count = 0;
                            for (int page = 1; ; page++) {
                                EpgPageResponse content;
                                try (ResponseBody response = fetchResponse(((StalkerClient) httpDownloader).getPortalUrl().buildUpon()
                                        .appendQueryParameter("type", "epg")
                                        .appendQueryParameter("action", "get_simple_data_table")
                                        .appendQueryParameter("ch_id", channelId)
                                        .appendQueryParameter("date", date)
                                        .appendQueryParameter("p", String.valueOf(page)).build())) {
                                    content = new Gson().fromJson(response.charStream(), EpgPageResponse.class);
                                }
                                if (content != null && content.getPayload() != null && content.getPayload().getData() != null) {
                                    for (EpgResponse.EpgPayload.EpgEntry entry : content.getPayload().getData()) {
                                        if (entry.getStartTimestamp() != null) {
                                            TimeUnit unit = TimeUnit.SECONDS;
                                            // An entry matches when startTime lies between its
                                            // start and stop, both bounds inclusive; the first
                                            // match in page order wins.
                                            if (unit.toMillis(entry.getStartTimestamp()) <= startTime && entry.getStopTimestamp() != null && unit.toMillis(entry.getStopTimestamp()) >= startTime) {
                                                ChannelPageResponse.ChannelPage.Channel channel = getChannelMap().get(channelId);
                                                command = channel != null && ("flussonic_dvr".equals(channel.getTvArchiveType()) || "stalker_dvr".equals(channel.getTvArchiveType())) ? "auto /media/" + entry.getId() + ".mpg" : "auto /media/" + entry.getId() + "_" + channelId + ".ts";
                                                // This break leaves only the entry loop; the check
                                                // on command below ends the page loop.
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (count == 0) {
                                    count = content != null && content.getPayload() != null && content.getPayload().getTotalItems() != null && content.getPayload().getMaxPageItems() != null ? (int) Math.ceil((float) content.getPayload().getTotalItems().intValue() / content.getPayload().getMaxPageItems().intValue()) : 1;
                                }
                                if (command != null) {
                                    break;
                                }
                                if (page >= count) {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // Because this catch is outside the page loop, an exception on any
                            // page ends the whole search, and the link step is skipped unless a
                            // command was already found.
                            Log.e("ri.b", "Unhandled exception when getting catchup id", e);
                        }
                    }
                    Programme programme = null;
                    if (command != null) {
                        try (ResponseBody response = fetchResponse(((StalkerClient) httpDownloader).getPortalUrl().buildUpon()
                                .appendQueryParameter("type", "tv_archive")
                                .appendQueryParameter("action", "create_link")
                                .appendQueryParameter("cmd", command).build())) {
                            StreamLinkResponse content = new Gson().fromJson(response.charStream(), StreamLinkResponse.class);
                            if (content != null && content.getPayload() != null && content.getPayload().getCmd() != null) {
                                // The link is the URL extracted from the returned cmd; the
                                // Programme's first value stays null.
                                programme = new Programme((String) null, extractUrl(content.getPayload().getCmd()));
                            }
                        } catch (Exception e) {
                            Log.e("ri.b", "Unhandled exception when getting program url", e);
                        }
                    }
                    // Always reported on the worker thread, with null when no command was found or
                    // no link came back.
                    callback.onResult(programme);
                }
            }).start();
            return true;
        } catch (Exception e) {
            Log.e("ri.b", "Unhandled exception when playing program", e);
            return false;
        }
    }

    /**
     * Commands starting with "vod_" carry a full portal URL built by SeriesLoadTask; the prefix is
     * cut off, the URL is requested as it is, and VodEpisodeLinkCallback handles the reply. Other
     * commands go to create_link together with the series id.
     */
    @Override
    public final boolean loadStreams(String seriesId, String command, ResultCallback<Programme> callback) {
        try {
            if (command != null && command.startsWith("vod_")) {
                requestAsync(Uri.parse(command.substring("vod_".length())), new VodEpisodeLinkCallback(this, seriesId, callback));
                return true;
            }
            playSeriesCommand(seriesId, command, callback);
            return true;
        } catch (Exception e) {
            if (!(e instanceof TimeoutException)) {
                Log.e("ri.b", "Unhandled exception when start playing series", e);
            }
        }
        return false;
    }

    @Override
    public final boolean isAuthenticated() {
        return false;
    }

    @Override
    public final boolean loadImages(String referenceName, BillingResultHandler callback) {
        throw new UnsupportedOperationException();
    }

    /**
     * Looks one level into the cause for a PortalException. Its device_id mismatch message maps to
     * 17, and a non-zero portal status is returned as it is. Everything else, including a
     * PortalException with status 0, is left to the base class.
     */
    @Override
    public final int getErrorCode(IOException e) {
        Throwable cause = e.getCause() instanceof StalkerClient.PortalException ? e.getCause() : e;
        if(cause instanceof StalkerClient.PortalException) {
            if("Device conflict - device_id mismatch".equals(cause.getMessage())) {
                return 17;
            }
            int statusCode = ((StalkerClient.PortalException) cause).statusCode;
            if(statusCode != 0) {
                return statusCode;
            }
        }
        return super.getErrorCode(e);
    }

    @Override
    public final boolean loadSettings(SyncResultCallback callback) {
        ClientBase client = this.httpDownloader;
        try {
            // A portal account is required before validating
            if (TextUtils.isEmpty(accountKey)) {
                // The fixed result 12 goes to the callback right away, and true is returned
                // although no background work is started.
                callback.onResult(12);
                return true;
            }
            // Only keys 0 and 1 are dropped before server details are loaded again; the parsed
            // genres and channels in keys 2 and 3 are kept.
            client.responseCache.remove(0L);
            client.responseCache.remove(1L);
            return loadSchedules(new ValidationListener(callback));
        } catch (Exception e) {
            Log.e("ri.b", "Unhandled exception when validating", e);
            return false;
        }
    }

    /**
     * Drops all four parsed entries from the response cache and deletes this account's cache
     * files, including every numbered censored page, then lets the base class clear its own state.
     */
    @Override
    public final void clearCache(boolean full) {
        ClientBase client = this.httpDownloader;
        client.responseCache.remove(0L);
        client.responseCache.remove(1L);
        client.responseCache.remove(2L);
        client.responseCache.remove(3L);
        getProfileCacheFile().delete();
        getCategoriesCacheFile().delete();
        //noinspection ResultOfMethodCallIgnored
        new File(getContext().getFilesDir(), "channels_" + providerId).delete();
        //noinspection ResultOfMethodCallIgnored
        new File(getContext().getCacheDir(), DeviceUtils.md5Hex(accountKey)).delete();
        //noinspection ResultOfMethodCallIgnored
        new File(getContext().getFilesDir(), "epg_" + providerId).delete();
        // Censored pages are deleted upward from 1 until the first missing file.
        for(int i = 1; ; i++) {
            File fileCache = getCensoredCacheFile(i);
            if(!fileCache.exists()) break;
            //noinspection ResultOfMethodCallIgnored
            fileCache.delete();
        }
        File epgCacheFile = getEpgCacheFile();
        if (epgCacheFile.exists()) {
            epgCacheFile.delete();
        }
        super.clearCache(full);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so this unchecked cast lets the
        // original exception object leave as it is. The RuntimeException return type lets callers
        // write "throw sneakyThrow(e)", so the compiler sees that branch end.
        throw (T) thrown;
    }
}
