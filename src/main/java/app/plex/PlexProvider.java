/*
 * Serves live TV, movies and shows from the media servers listed for an account, talking to them
 * over HTTP with the account token. getServers fetches the account's resource list and caches the
 * recently seen servers. The listing methods then try each server's connections in order, use the
 * first that returns usable data, and concatenate results across servers. Channels, movies and
 * shows carry small JSON records (ChannelKey, MovieRef, SeriesRef) as ids, and later calls parse
 * these back to find the connection and path to query. The tune call's reply yields a
 * SubscriptionRef that loadImages parses to send a DELETE. Requests go through executeRequest,
 * which blocks and throws on a non-success status, or executeRequestAsync, which reports the body
 * or an error code to a listener.
 */
package app.plex;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.epg2.EpgSource;
import app.epg2.EpgSource.ProgramListener;
import app.epg2.EpgSource.StreamProgressListener;
import app.epg2.ClientBase;
import app.epg2.EventListener;
import app.epg2.ResultCallback;
import app.epg2.ScheduleBackend;
import app.epg2.WolHttpClient;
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
import app.settings2.Availability;
import se.elvinix.tvlibrary.core.ui.SyncResultCallback;
import tasks.ItemCallback;
import app.wiring.BillingResultHandler;
import java.io.Closeable;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import qi.ChannelListResponse;
import qi.DirectoryResponse;
import qi.DvrListResponse;
import qi.EpisodeResponse;
import qi.KeyResponse;
import qi.MetadataResponse;
import qi.MovieResponse;
import qi.ServerResource;
import qi.ShowResponse;
import qi.SubscriptionResponse;
import com.google.gson.Gson;

/**
 * Shares two pieces of inherited state across calls: the downloader's responseCache, which holds
 * the server list, and the headers map, which supplies the token sent with each request built
 * here, either as a header or as a query parameter.
 */
public final class PlexProvider extends ScheduleBackend {

    @Override
    public void mergeEpgEntries(List existingChannels, StreamSource backend, ArrayList fetchedChannels, ProgramListener listener) {

    }

    /**
     * Identity of a live channel. fetchChannels serializes it with Gson as the channel id, and
     * deliverPrograms and loadEpgEntries parse it back. Gson uses the field names as JSON keys, so
     * renaming a field breaks parsing of ids made before the rename.
     */
    public static final class ChannelKey {
        /**
         * Base URI of the server connection that answered the DVR listing; guide and tune requests
         * for this channel go only to it.
         */
        public String serverUrl;
        /**
         * The DVR's key, placed as an escaped path segment in the tune request.
         */
        public String dvrId;
        /**
         * The DVR's EPG identifier, used as the path prefix for the lineup and for guide grid
         * requests.
         */
        public String lineupId;
        /**
         * Lineup channel id, placed as an escaped path segment after channels in the tune request.
         */
        public String channelId;
    }

    /**
     * Points at a tuned subscription. loadEpgEntries serializes it as the first field of the
     * Programme it returns, and loadImages parses the same JSON to address its DELETE.
     */
    public static final class SubscriptionRef {
        public String serverUrl;
        public String subscriptionId;
    }

    /**
     * Holds only the item key, with no server URI; loadSeries passes the parsed record on as it
     * is.
     */
    public static final class MovieRef {
        public String key;
    }

    /**
     * Keeps the answering connection URI next to the show key, so episode requests can go back to
     * that same connection.
     */
    public static final class SeriesRef {
        public String serverUrl;
        public String key;
    }

    /** plex.tv sign-in service; the system properties point it elsewhere (a stand-in). */
    /** How long a shown PIN is polled for a token. */
    public static final long CACHE_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(15);

    /**
     * Both base URLs are read once at class initialization, so setting the system property
     * afterwards does not change them.
     */
    public static final String PLEX_TV_URL = System.getProperty("sparkle.plex.tv", "https://plex.tv");
    public static final String PLEX_CLIENTS_URL = System.getProperty("sparkle.plex.clients", "https://clients.plex.tv");

    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    public static final long TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(2L);


    /**
     * Returns the account resources that provide a media server and were seen within two days. The
     * list is kept in responseCache, with key 0 holding it and key 1 holding its fetch time in
     * milliseconds. An empty list is never served from the cache, so an empty or failed fetch is
     * retried on the next call. Example: for a list fetched at time t, a call at t+299 s returns
     * the cached list, while a call at t+301 s fetches again.
     */
    public List<ServerResource> getServers() throws IOException {
        // the server list is cached for five minutes
        if (httpDownloader.responseCache.get(0L) != null
                && httpDownloader.responseCache.get(1L) != null
                && ((Long) httpDownloader.responseCache.get(1L)) + TimeUnit.MINUTES.toMillis(5) >= System.currentTimeMillis()
                && ((List<ServerResource>) httpDownloader.responseCache.get(0L)).size() != 0) {
            return (List<ServerResource>) httpDownloader.responseCache.get(0L);
        }
        // Stays empty when the reply has no body or parses to null. A non-success status makes
        // executeRequest throw instead, and that IOException leaves getServers before anything is
        // cached.
        List<ServerResource> rows = new ArrayList<>();
        Request.Builder builder = new Request.Builder();
        builder.get();
        builder.url(Uri.parse(PLEX_CLIENTS_URL + "/api/v2/resources")
                .buildUpon()
                .build().toString());
        // Asks for JSON explicitly, because the body is parsed with Gson as an array of
        // ServerResource.
        builder.addHeader("accept", "application/json");
        builder.addHeader("X-Plex-Token", getAuthToken());

        // Blocking call on the caller's thread. The callers are the listing methods, so every
        // listing pays for this request whenever the cache is stale.
        String response = executeRequest((builder.build()));
        ServerResource[] serverResponse;

        if (response != null) {
            // The top-level JSON must be an array; any other shape makes Gson throw, and that
            // exception also propagates out of getServers.
            serverResponse = new Gson().fromJson(response, ServerResource[].class);

            if (serverResponse != null) {
                for (ServerResource row : serverResponse) {
                    // The provides value must match exactly, so a resource with any other value is
                    // dropped, including one that names further roles alongside this one.
                    if (!"server".equals(row.getProvides())) {
                        continue;
                    }

                    // Resources without a lastSeenAt are kept with no age check.
                    if (row.getLastSeenAt() != null) {
                        long now = System.currentTimeMillis();
                        long nowUTC = now;
                        String lastSeenAt = row.getLastSeenAt();
                        long lastSeenAtUtcMillis = 0;

                        try {
                            // The pattern expects whole seconds and a literal Z, and it is read as
                            // UTC. A value with fractional seconds or a numeric offset fails to
                            // parse.
                            DateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                            iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date date = iso8601Format.parse(String.valueOf(lastSeenAt));
                            lastSeenAtUtcMillis = date.getTime();
                        } catch (ParseException e) {
                            // After a parse failure lastSeenAtUtcMillis stays 0, so the age test
                            // below measures from the epoch and the server is skipped.
                            Log.w("oi.c", "Could not convert local time " + lastSeenAt + " to utc timestamp");
                        }

                        // skip servers not seen for more than two days
                        if (nowUTC - lastSeenAtUtcMillis > TimeUnit.DAYS.toMillis(2)) {
                            continue;
                        }
                    }

                    rows.add(row);
                }
            }
        }

        // The list goes under key 0 and the current time under key 1 even when the list is empty.
        // The cache check above ignores an empty list, so this timestamp alone does not hold back
        // a retry.
        httpDownloader.responseCache.put(0L, rows);
        httpDownloader.responseCache.put(1L, System.currentTimeMillis());

        return (List<ServerResource>) httpDownloader.responseCache.get(0L);
    }

    /**
     * The request config is computed inside the super call's arguments, so it is created or reused
     * and then re-initialized before the base constructor runs. programsBehind goes to both the
     * base class and the config.
     */
    public PlexProvider(Context context, Availability availability, int providerId, Boolean useTrustAllCertificates, String host, String serial, List<StreamSource> sources, int programsBehind, Boolean programsDownloadExtendedInfo, Boolean checkForUpdates, Boolean saveToDownloads, String language, String region, String deviceInfo, Map<String, Object> headers, String connectionType, boolean facadeEnabled) {
        super(context, availability, providerId, host, serial, sources, programsBehind, language, region, headers, createRequestConfig(context, providerId, useTrustAllCertificates, serial, programsBehind, programsDownloadExtendedInfo, checkForUpdates, saveToDownloads, language, region, deviceInfo, connectionType, headers, facadeEnabled));
    }

    /**
     * Keeps one PlexRequestConfig per providerId in PlexRequestConfig.CACHE. A missing entry is
     * created inside a lock on the class, after a second containsKey check made under that lock.
     */
    private static PlexRequestConfig createRequestConfig(Context context, int providerId, Boolean useTrustAllCertificates, String serial, int requestTimeout, Boolean programsDownloadExtendedInfo, Boolean checkForUpdates, Boolean saveToDownloads, String language, String region, String deviceInfo, String connectionType, Map<String, Object> headers, boolean facadeEnabled) {
        if (!PlexRequestConfig.CACHE.containsKey(providerId)) {
            synchronized (PlexRequestConfig.class) {
                if (!PlexRequestConfig.CACHE.containsKey(providerId)) {
                    PlexRequestConfig.CACHE.put(providerId, new PlexRequestConfig());
                }
            }
        }

        PlexRequestConfig config = (PlexRequestConfig) PlexRequestConfig.CACHE.get(providerId);
        // initialize runs on every construction, not only when the entry is created, so the newest
        // provider's arguments for this id replace the earlier ones on the shared config.
        config.initialize(context, useTrustAllCertificates, serial, requestTimeout, programsDownloadExtendedInfo, checkForUpdates, saveToDownloads, language, region, deviceInfo, connectionType, headers, facadeEnabled);
        return config;
    }

    /**
     * Reads the token stored under plex_auth_token in the inherited headers map; a stored value
     * that is not a String fails the cast.
     */
    public String getAuthToken() {
        return (String) headers.get("plex_auth_token");
    }

    @Override
    public String getProviderName() {
        return "Plex";
    }

    /**
     * Casts the inherited downloader. executeRequest and executeRequestAsync make the same cast,
     * so the downloader must be a WolHttpClient, or all three throw ClassCastException.
     */
    @Override
    public ClientBase getDownloader() {
        return (WolHttpClient) this.httpDownloader;
    }


    @Override
    public ChannelList getChannelLookup() throws IOException {
        // Passing null applies no DVR filter, so channels of every DVR on every listed server are
        // returned.
        return fetchChannels(null);
    }

    /**
     * Builds the channel list in two levels of requests. For each server it takes the DVR listing
     * from the first connection that answers, then reads the channel lineup of each selected DVR
     * from that same connection. Each channel's id is the JSON of a ChannelKey, and its tag array
     * holds the DVR uuid, which matches the tag ids built by getChannels.
     */
    @Override
    public ChannelList fetchChannels(List<String> dvrIds) throws IOException {
        try {
            ArrayList<Channel> channels = new ArrayList<>();
            for (ServerResource server : getServers()) {
                // Only a successful parse overwrites this value. A request that throws keeps the
                // earlier connection's result, and that result always lacked DVRs (any result with
                // DVRs ends the loop), so the check below still skips it.
                DvrListResponse response = null;
                for (ServerResource.Connection connection : server.getConnections()) {
                    try {
                        Request.Builder builder = new Request.Builder();
                        builder.get();
                        // appendEncodedPath keeps the slash in livetv/dvrs as a path separator
                        // instead of escaping it.
                        builder.url(Uri.parse(connection.getUri())
                                .buildUpon()
                                .appendEncodedPath("livetv/dvrs")
                                .build().toString());
                        builder.addHeader("accept", "application/json");
                        builder.addHeader("X-Plex-Token", getAuthToken());

                        // A non-success status throws here and is caught below, so that connection
                        // simply counts as unanswered.
                        String plexResponse = executeRequest((builder.build()));

                        if (plexResponse != null) {
                            response = new Gson().fromJson(plexResponse, DvrListResponse.class);
                        }
                    } catch (Exception e) {
                        Log.e("oi.c", "Error while getting dvrs for channels", e);
                    }

                    if (response == null
                            || response.getMediaContainer() == null
                            || response.getMediaContainer().getDvrs() == null) {
                        // no response from this connection
                        continue;
                    }

                    // this connection has the dvrs
                    // open a channel list for each dvr and create a channel record for each channel
                    Gson parser = new Gson();
                    for (DvrListResponse.DvrList.Dvr dvr : response.getMediaContainer().getDvrs()) {

                        // A null or empty dvrIds list selects every DVR; otherwise only DVRs whose
                        // uuid is listed are read. Example: with dvrIds [a], a DVR whose uuid is b
                        // is skipped.
                        if (dvrIds != null
                                && !dvrIds.isEmpty()
                                && !dvrIds.contains(dvr.getUuid())) {
                            continue;
                        }

                        ChannelListResponse dvrChannels = null;

                        try {
                            Request.Builder builder = new Request.Builder();
                            builder.get();
                            // The DVR's EPG identifier comes first in the path. Example:
                            // identifier X gives X/lineups/dvr/channels under the connection URI.
                            builder.url(Uri.parse(connection.getUri())
                                    .buildUpon()
                                    .appendEncodedPath(dvr.getEpgIdentifier())
                                    .appendEncodedPath("lineups/dvr/channels")
                                    .build().toString());
                            builder.addHeader("accept", "application/json");
                            builder.addHeader("X-Plex-Token", getAuthToken());

                            String plexResponse = executeRequest((builder.build()));

                            if (plexResponse != null) {
                                dvrChannels = parser.fromJson(plexResponse, ChannelListResponse.class);
                            }
                        } catch (Exception e) {
                            Log.e("oi.c", "Error while getting channels", e);
                        }

                        // Skipping here drops only this DVR. The connection still counts as the
                        // answering one, so the break below stops this DVR from being retried on
                        // another connection.
                        if (dvrChannels == null
                                || dvrChannels.getMediaContainer() == null
                                || dvrChannels.getMediaContainer().getChannels() == null) {
                            // no response from this connection
                            continue;
                        }

                        // this connection has the channel list for this dvr
                        // create a record for each channel
                        for (ChannelListResponse.ChannelList.Channel dvrChannel : dvrChannels.getMediaContainer().getChannels()) {
                            // Records where the channel lives, so later calls can reach it without
                            // listing servers again. Gson turns the record into the channel id
                            // string, and it omits fields that are null.
                            ChannelKey binding = new ChannelKey();
                            binding.serverUrl = connection.getUri();
                            binding.dvrId = dvr.getKey();
                            binding.lineupId = dvr.getEpgIdentifier();
                            binding.channelId = dvrChannel.getId();
                            // Passes the JSON id, then the channel's grid key, title and number, 0
                            // and the thumb, plus a one-element tag array holding the DVR uuid;
                            // the remaining slots are null.
                            channels.add(new Channel(
                                    parser.toJson(binding),
                                    dvrChannel.getGridKey(),
                                    dvrChannel.getTitle(),
                                    dvrChannel.getVcn(),
                                    0,
                                    dvrChannel.getThumb(),
                                    null,
                                    null,
                                    new String[]{dvr.getUuid()},
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null
                            ));
                        }
                    }

                    // Reached only after a connection returned a DVR list, even if some DVR
                    // lineups failed; connections that did not answer were already passed over by
                    // continue.
                    break; //otherwise will repeat for each connection
                }
            }
            // Channels from all servers are concatenated in server order, then DVR order, then
            // lineup order.
            return new ChannelList(channels);
        } catch (Exception e) {
            Log.e("oi.c", "Unhandled exception when getting channels", e);
            // Rethrowing the caught Exception compiles under the IOException clause because Java's
            // precise rethrow sees that only IOException and unchecked exceptions can reach this
            // catch.
            throw e;
        }
    }

    /**
     * Lists each DVR of each server as a Tag with the DVR uuid as its id and the lineup title as
     * its name; fetchChannels puts the same uuid on that DVR's channels.
     */
    @Override
    public ArrayList<Tag> getChannels() throws IOException {
        try {
            ArrayList<Tag> tags = new ArrayList<>();
            for (ServerResource server : getServers()) {
                for (ServerResource.Connection connection : server.getConnections()) {
                    DvrListResponse response = null;
                    try {
                        Request.Builder builder = new Request.Builder();
                        builder.get();
                        builder.url(Uri.parse(connection.getUri())
                                .buildUpon()
                                .appendEncodedPath("livetv/dvrs")
                                .build().toString());
                        builder.addHeader("accept", "application/json");
                        builder.addHeader("X-Plex-Token", getAuthToken());

                        String plexResponse = executeRequest((builder.build()));

                        if (plexResponse != null) {
                            response = new Gson().fromJson(plexResponse, DvrListResponse.class);
                        }
                    } catch (Exception e) {
                        Log.e("oi.c", "Error while getting channel", e);
                    }

                    if (response == null
                            || response.getMediaContainer() == null
                            || response.getMediaContainer().getDvrs() == null) {
                        // no response from this connection
                        continue;
                    }

                    // this connection has the tag list
                    for (DvrListResponse.DvrList.Dvr dvr : response.getMediaContainer().getDvrs()) {
                        // The second argument is the running list size. Example: two servers with
                        // two DVRs and one DVR give the values 0, 1 and 2.
                        tags.add(new Tag(null, tags.size(), null, dvr.getUuid(), dvr.getLineupTitle(), null));
                    }

                    // Ends at the first connection that returned a DVR list, so a server reachable
                    // at several URIs adds its DVRs only once.
                    break;
                }
            }
            return tags;
        } catch (Exception e) {
            Log.e("oi.c", "Unhandled exception when getting channel tags", e);
            throw e;
        }
    }

    /**
     * For each channel, parses its id as a ChannelKey, loads the guide grid for today and tomorrow
     * from the stored connection, and reports that channel's programmes to the listener before
     * moving on to the next channel. All requests are blocking and run on the caller's thread, one
     * per channel per day.
     */
    @Override
    public void deliverPrograms(List<? extends ChannelRef> channels, ProgramListener onProgramsLoaded) {
        try {
            for (ChannelRef programme : channels) {
                // Gson returns null for a null or empty id, and that channel is skipped. Text that
                // is not a JSON object throws instead, which ends the whole batch through the
                // outer catch.
                ChannelKey binding = new Gson().fromJson(programme.id, ChannelKey.class);

                if (binding == null) {
                    // invalid channel
                    continue;
                }

                ArrayList<Program> programs = new ArrayList<>();

                long now = System.currentTimeMillis();
                // Holds the current instant and the instant 24 hours later; once formatted, they
                // give today's and tomorrow's dates, and days after tomorrow are never requested.
                long[] dates = new long[]{
                        now,
                        now + TimeUnit.DAYS.toMillis(1)
                };

                // A SimpleDateFormat without an explicit zone uses the default time zone, so the
                // requested days follow the device's local calendar.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Gson parser = new Gson();

                for (long date : dates) {
                    EpisodeResponse episodeResponse = null;
                    // Holds the formatted yyyy-MM-dd date string that is sent as the date
                    // parameter.
                    String mediaType = dateFormat.format(new Date(date));
                    try {
                        Request.Builder builder = new Request.Builder();
                        builder.get();
                        // The grid path is relative to the channel's lineup identifier on its
                        // stored connection, and the channel's EPG id is sent as channelGridKey.
                        builder.url(Uri.parse(binding.serverUrl)
                                .buildUpon()
                                .appendEncodedPath(binding.lineupId)
                                .appendEncodedPath("grid")
                                .appendQueryParameter("channelGridKey", programme.getEpgId())
                                .appendQueryParameter("date", mediaType)
                                .build().toString());
                        builder.addHeader("accept", "application/json");
                        builder.addHeader("X-Plex-Token", getAuthToken());

                        String plexResponse = executeRequest((builder.build()));

                        if (plexResponse != null) {
                            episodeResponse = parser.fromJson(plexResponse, EpisodeResponse.class);
                        }

                    } catch (Exception e) {
                        Log.e("oi.c", "Error while getting program information for channel", e);
                    }

                    if (episodeResponse == null
                            || episodeResponse.getMediaContainer() == null
                            || episodeResponse.getMediaContainer().getItems() == null) {
                        // no programs for this date
                        continue;
                    }

                    // Each grid item becomes one Program. A day that failed adds nothing, and the
                    // other day's items are still kept.
                    for (EpisodeResponse.EpisodeList.Episode episode : episodeResponse.getMediaContainer().getItems()) {
                        // The title prefers the grandparent title, and the episode title is set
                        // only when it differs from that. Start and duration come from the first
                        // broadcast, with beginsAt converted from seconds to milliseconds, e.g.
                        // 1700000000 becomes 1700000000000. Season and episode numbers are set
                        // only when both indexes are present. Genres go through
                        // EpgSource.mapGenres with the provider's context.
                        programs.add(new Program(
                                episode.getKey(),
                                episode.getGrandparentTitle() != null ? episode.getGrandparentTitle() : episode.getTitle(),
                                episode.getBroadcasts() != null && !episode.getBroadcasts().isEmpty() ? Long.valueOf(TimeUnit.SECONDS.toMillis(episode.getBroadcasts().get(0).getBeginsAt().longValue())) : null,
                                episode.getBroadcasts() != null && !episode.getBroadcasts().isEmpty() ? episode.getBroadcasts().get(0).getDuration() : null,
                                episode.getSummary(),
                                !Objects.equals(episode.getGrandparentTitle(), episode.getTitle()) ? episode.getTitle() : null,
                                episode.getParentIndex() != null && episode.getIndex() != null ? Long.valueOf(episode.getParentIndex().intValue()) : null,
                                episode.getParentIndex() != null && episode.getIndex() != null ? Long.valueOf(episode.getIndex().intValue()) : null,
                                EpgSource.mapGenres(getContext(), episode.getGenres(), null, null),
                                episode.getThumb(),
                                null,
                                null,
                                Boolean.FALSE,
                                null
                        ));
                    }
                }

                // Called once for every channel whose id parsed, even with an empty list when
                // neither day returned items.
                onProgramsLoaded.onProgramsLoaded(programme, programs);
            }

        } catch (Exception e) {
            Log.e("oi.c", "Unhandled exception when getting programs", e);
            // Request failures are caught per day, so only unchecked exceptions reach this point,
            // and the rethrow needs no throws clause.
            throw e;
        }
    }

    /**
     * Reads all library sections from the first answering connection of each server and returns
     * those of type movie as MovieCategory entries whose id is the section key.
     */
    @Override
    public ArrayList<MovieCategory> getSchedules() throws IOException {
        try {
            ArrayList<MovieCategory> tags = new ArrayList<>();
            for (ServerResource server : getServers()) {
                for (ServerResource.Connection connection : server.getConnections()) {
                    DirectoryResponse response = null;
                    try {
                        Request.Builder builder = new Request.Builder();
                        builder.get();
                        builder.url(Uri.parse(connection.getUri())
                                .buildUpon()
                                .appendEncodedPath("library/sections/all")
                                .build().toString());
                        builder.addHeader("accept", "application/json");
                        builder.addHeader("X-Plex-Token", getAuthToken());

                        String plexResponse = executeRequest((builder.build()));

                        if (plexResponse != null) {
                            response = new Gson().fromJson(plexResponse, DirectoryResponse.class);
                        }
                    } catch (Exception e) {
                        Log.e("oi.c", "Error while getting finding movie categories", e);
                    }

                    if (response == null
                            || response.getMediaContainer() == null
                            || response.getMediaContainer().getDirectories() == null) {
                        // no response from this connection
                        continue;
                    }

                    // this connection has tags list
                    for (DirectoryResponse.DirectoryList.Directory broadcaster : response.getMediaContainer().getDirectories()) {
                        // The type comparison is exact and case-sensitive. Sections of type show
                        // from the same listing are returned by getSeriesList.
                        if (!"movie".equals(broadcaster.getType())) {
                            continue;
                        }

                        // As in getChannels, the running list size is passed, so the values are 0,
                        // 1, 2 and so on across all servers.
                        tags.add(new MovieCategory(null, tags.size(), null, broadcaster.getKey(), broadcaster.getTitle(), null));
                    }

                    break;
                }
            }
            return tags;
        } catch (Exception e) {
            Log.e("oi.c", "Unhandled exception when getting movie categories", e);
            throw e;
        }
    }

    /**
     * Returns every item from the all-items listing on the first answering connection of each
     * server, parsed as movies and limited to the configured movie sections when that list is
     * non-empty. Art, thumb and stream URLs are absolute URLs on that connection with the token in
     * the query string.
     */
    @Override
    public MovieSlice getChannelPage() throws IOException {
        try {
            ArrayList<Movie> movies = new ArrayList<>();
            // Read from settings once per call for this provider. An empty list means no section
            // filter (see the check below).
            List<String> movieSections = getSettings().getMovieSections(providerId);
            for (ServerResource server : getServers()) {
                for (ServerResource.Connection connection : server.getConnections()) {
                    MovieResponse response = null;
                    try {
                        Request.Builder builder = new Request.Builder();
                        builder.get();
                        // Sends type 1; getProgramPage uses the same listing path with type 2 and
                        // parses the reply as shows.
                        builder.url(Uri.parse(connection.getUri())
                                .buildUpon()
                                .appendEncodedPath("library")
                                .appendEncodedPath("all")
                                .appendQueryParameter("type", "1")
                                .build()
                                .toString());
                        builder.addHeader("accept", "application/json");
                        builder.addHeader("X-Plex-Token", getAuthToken());

                        String plexResponse = executeRequest((builder.build()));

                        if (plexResponse != null) {
                            response = new Gson().fromJson(plexResponse, MovieResponse.class);
                        }

                    } catch (Exception e) {
                        Log.e("oi.c", "Error while getting finding movies", e);
                    }

                    if (response == null
                            || response.getMediaContainer() == null
                            || response.getMediaContainer().getItems() == null) {
                        // no response from this connection
                        continue;
                    }

                    Gson parser = new Gson();
                    for (MovieResponse.MovieList.Movie metadata : response.getMediaContainer().getItems()) {
                        // Example: with sections ["1", "3"], a movie from section 2 is skipped,
                        // and with an empty list every movie is kept.
                        if (!movieSections.isEmpty() && !movieSections.contains(metadata.getLibrarySectionId())) {
                            continue;
                        }

                        List<String> genres = null;

                        // The genre, director and role lists stay null when the metadata has none,
                        // so the Movie gets null rather than an empty array.
                        if (metadata.getGenres() != null) {
                            for (MovieResponse.MovieList.Movie.Genre genre : metadata.getGenres()) {
                                if (genres == null) {
                                    genres = new ArrayList<>();
                                }
                                genres.add(genre.getTag());
                            }
                        }

                        List<String> directorTags = null;
                        if (metadata.getDirectors() != null) {
                            for (MovieResponse.MovieList.Movie.Director director : metadata.getDirectors()) {
                                if (directorTags == null) {
                                    directorTags = new ArrayList<>();
                                }
                                directorTags.add(director.getTag());
                            }
                        }

                        List<String> roleTags = null;
                        if (metadata.getRoles() != null) {
                            for (MovieResponse.MovieList.Movie.Role role : metadata.getRoles()) {
                                if (roleTags == null) {
                                    roleTags = new ArrayList<>();
                                }
                                roleTags.add(role.getTag());
                            }
                        }

                        // Only the key is stored, so loadSeries gets no server URI for this movie.
                        MovieRef binding = new MovieRef();
                        binding.key = metadata.getKey();
                        // An empty summary becomes null, countries are joined with a comma and a
                        // space, the year becomes a string, and addedAt goes from seconds to
                        // milliseconds. The art, thumb and media part paths lose a leading slash
                        // before appendEncodedPath, which adds its own separator. Example: thumb
                        // /library/metadata/7/thumb on base URI B becomes
                        // B/library/metadata/7/thumb?X-Plex-Token=<token>.
                        movies.add(new Movie(
                                parser.toJson(binding),
                                new String[]{ metadata.getLibrarySectionId() },
                                metadata.getTitle(),
                                !TextUtils.isEmpty(metadata.getSummary()) ? metadata.getSummary() : null,
                                genres != null ? genres.toArray(new String[0]) : null,
                                metadata.getDuration(),
                                metadata.getCountries() != null ? TextUtils.join(", ", metadata.getCountries()) : null,
                                metadata.getYear() != null ? String.valueOf(metadata.getYear()) : null,
                                metadata.getArt() != null ? Uri.parse(connection.getUri())
                                        .buildUpon()
                                        .appendEncodedPath(metadata.getArt().startsWith("/") ? metadata.getArt().substring(1) : metadata.getArt())
                                        .appendQueryParameter("X-Plex-Token", getAuthToken())
                                        .build()
                                        .toString() : null,
                                metadata.getThumb() != null ? Uri.parse(connection.getUri())
                                        .buildUpon()
                                        .appendEncodedPath(metadata.getThumb().startsWith("/") ? metadata.getThumb().substring(1) : metadata.getThumb())
                                        .appendQueryParameter("X-Plex-Token", getAuthToken())
                                        .build()
                                        .toString() : null,
                                directorTags != null ? directorTags.toArray(new String[0]) : null,
                                roleTags != null ? roleTags.toArray(new String[0]) : null,
                                metadata.getAudienceRating(),
                                null,
                                TimeUnit.SECONDS.toMillis(metadata.getAddedAt()),
                                metadata.getMedia() != null && metadata.getMedia().getPart() != null ? Uri.parse(connection.getUri())
                                        .buildUpon()
                                        .appendEncodedPath(metadata.getMedia().getPart().getKey().startsWith("/") ? metadata.getMedia().getPart().getKey().substring(1) : metadata.getMedia().getPart().getKey())
                                        .appendQueryParameter("X-Plex-Token", getAuthToken())
                                        .build()
                                        .toString() : null,
                                null,
                                null,
                                null,
                                null
                        ));
                    }
                    // Reached after the first connection that returned items, even if the section
                    // filter removed all of them.
                    break; //otherwise will repeat for each connection
                }
            }

            // The count passed is the size of this one result list and the offset is 0; each
            // server answers in a single request.
            return new MovieSlice(movies, movies.size(), 0);
        } catch (Exception e) {
            Log.e("oi.c", "Unhandled exception when getting movies", e);
            throw e;
        }
    }

    /**
     * Parses the key as a MovieRef and hands it, with the callback and the value 1, to an
     * ItemCallback started on a new thread. Returns true once the thread starts, and false for a
     * null or empty key or when parsing throws.
     */
    @Override
    public boolean loadSeries(String key, ResultCallback<Movie> onVideoInfoAvailable) {
        try {
            MovieRef binding = new Gson().fromJson(key, MovieRef.class);

            if (binding == null) {
                // invalid movie
                return false;
            }

            (new Thread(new ItemCallback(onVideoInfoAvailable, 1, binding))).start();

            return true;

        } catch (Exception e) {
            Log.e("oi.c", "Unhandled exception when getting movie details", e);
            return false;
        }
    }

    /**
     * Works like getChannelPage, but the all-items listing is queried with type 2, parsed as
     * shows, and filtered by the configured series sections. Each id is a SeriesRef holding the
     * answering connection URI and the show key.
     */
    @Override
    public SeriesSlice getProgramPage() throws IOException {
        try {
            ArrayList<Series> programs = new ArrayList<>();
            List<String> seriesSections = getSettings().getSeriesSections(providerId);

            for (ServerResource server : getServers()) {
                for (ServerResource.Connection connection : server.getConnections()) {
                    ShowResponse response = null;
                    try {
                        Request.Builder builder = new Request.Builder();
                        builder.get();
                        builder.url(Uri.parse(connection.getUri())
                                .buildUpon()
                                .appendEncodedPath("library")
                                .appendEncodedPath("all")
                                .appendQueryParameter("type", "2")
                                .build()
                                .toString());
                        builder.addHeader("accept", "application/json");
                        builder.addHeader("X-Plex-Token", getAuthToken());

                        String plexResponse = executeRequest((builder.build()));

                        if (plexResponse != null) {
                            response = new Gson().fromJson(plexResponse, ShowResponse.class);
                        }

                    } catch (Exception e) {
                        Log.e("oi.c", "Error while getting finding series", e);
                    }

                    if (response == null
                            || response.getMediaContainer() == null
                            || response.getMediaContainer().getItems() == null) {
                        // no response from this connection
                        continue;
                    }

                    Gson parser = new Gson();

                    for (ShowResponse.ShowList.Show metadata : response.getMediaContainer().getItems()) {
                        // An empty series section list keeps every show; otherwise the show's
                        // librarySectionId must appear in it.
                        if (!seriesSections.isEmpty() && !seriesSections.contains(metadata.getLibrarySectionId())) {
                            continue;
                        }

                        List<String> genres = null;

                        if (metadata.getGenres() != null) {
                            for (ShowResponse.ShowList.Show.ShowGenre genre : metadata.getGenres()) {
                                if (genres == null) {
                                    genres = new ArrayList<>();
                                }
                                genres.add(genre.getTag());
                            }
                        }

                        List<String> directorTags = null;

                        if (metadata.getDirectors() != null) {
                            for (ShowResponse.ShowList.Show.ShowDirector director : metadata.getDirectors()) {
                                if (directorTags == null) {
                                    directorTags = new ArrayList<>();
                                }
                                directorTags.add(director.getTag());
                            }
                        }

                        List<String> roleTags = null;

                        if (metadata.getRoles() != null) {
                            for (ShowResponse.ShowList.Show.ShowRole role : metadata.getRoles()) {
                                if (roleTags == null) {
                                    roleTags = new ArrayList<>();
                                }
                                roleTags.add(role.getTag());
                            }
                        }

                        // loadPrograms reads both of these fields back from this JSON id.
                        SeriesRef binding = new SeriesRef();
                        binding.serverUrl = connection.getUri();
                        binding.key = metadata.getKey();

                        // Passes the same fields as the movie listing except duration, added time
                        // and stream URL. Image URLs are built the same way, with the leading
                        // slash dropped and the token in the query, and the trailing slots are
                        // null.
                        programs.add(new Series(
                                parser.toJson(binding),
                                new String[]{ metadata.getLibrarySectionId() },
                                metadata.getTitle(),
                                !TextUtils.isEmpty(metadata.getSummary()) ? metadata.getSummary() : null,
                                genres != null ? genres.toArray(new String[0]) : null,
                                metadata.getCountries() != null ? TextUtils.join(", ", metadata.getCountries()) : null,
                                metadata.getYear() != null ? String.valueOf(metadata.getYear()) : null,
                                metadata.getArt() != null ? Uri.parse(connection.getUri())
                                        .buildUpon()
                                        .appendEncodedPath(metadata.getArt().startsWith("/") ? metadata.getArt().substring(1) : metadata.getArt())
                                        .appendQueryParameter("X-Plex-Token", getAuthToken())
                                        .build()
                                        .toString() : null,
                                metadata.getThumb() != null ? Uri.parse(connection.getUri())
                                        .buildUpon()
                                        .appendEncodedPath(metadata.getThumb().startsWith("/") ? metadata.getThumb().substring(1) : metadata.getThumb())
                                        .appendQueryParameter("X-Plex-Token", getAuthToken())
                                        .build()
                                        .toString() : null,
                                directorTags != null ? directorTags.toArray(new String[0]) : null,
                                roleTags != null ? roleTags.toArray(new String[0]) : null,
                                metadata.getAudienceRating(),
                                null,
                                null,
                                null,
                                null,
                                null,
                                null
                        ));
                    }

                    break; //otherwise will repeat for each connection
                }
            }

            return new SeriesSlice(programs, programs.size(), 0);

        } catch (Exception e) {
            Log.e("oi.c", "Unhandled exception when getting series", e);
            throw e;
        }
    }

    /**
     * Loads a show's episodes asynchronously. It requests the show key, then in the callback
     * fetches each returned child key in turn with blocking calls, turning every child's items
     * into SeriesEpisode entries. Returns false when the key does not parse to a SeriesRef or
     * building the request throws, for example when a key field is null.
     */
    @Override
    public boolean loadPrograms(String key, final ResultCallback<Series> onSeriesInfoAvailable) {
        try {
            SeriesRef binding = new Gson().fromJson(key, SeriesRef.class);

            if (binding == null) {
                // invalid series
                return false;
            }

            final String path = binding.key;

            Request.Builder builder = new Request.Builder();
            builder.get();
            builder.url(Uri.parse(binding.serverUrl)
                    .buildUpon()
                    .appendEncodedPath(path.startsWith("/") ? path.substring(1) : path)
                    .build().toString());
            builder.addHeader("accept", "application/json");
            builder.addHeader("X-Plex-Token", getAuthToken());

            Request requestBuilder = builder.build();

            // The listener runs on the HTTP client's callback thread, and the nested requests
            // below block that thread until every child has been fetched.
            executeRequestAsync(requestBuilder, new StreamProgressListener() {
                @Override
                public void onStreamProgress(Closeable response, int errorStatusCode) {
                    Series programInfo = null;
                    KeyResponse keyResponse;

                    // Gson must read the body stream here, before this method returns, because
                    // executeRequestAsync closes the body afterwards. A null body from an error or
                    // network failure, or a reply without items, goes straight to onResult(null).
                    if (response instanceof ResponseBody
                            && (keyResponse = new Gson().fromJson(((ResponseBody) response).charStream(), KeyResponse.class)) != null
                            && keyResponse.getMediaContainer() != null
                            && keyResponse.getMediaContainer().getItems() != null) {
                        // Stays null until the first episode arrives, so a show whose children all
                        // fail or are empty gives a Series with null episodes.
                        List<SeriesEpisode> episodes = null;

                        for (KeyResponse.KeyItemList.KeyItem keyItem : keyResponse.getMediaContainer().getItems()) {
                            MetadataResponse episodeResponse = null;
                            try {
                                Request.Builder episodesBuilder = new Request.Builder();
                                episodesBuilder.get();
                                // Child keys resolve against the SeriesRef's connection URI. A
                                // child whose request throws is logged and skipped, and the
                                // remaining children are still fetched.
                                episodesBuilder.url(Uri.parse(binding.serverUrl)
                                        .buildUpon()
                                        .appendEncodedPath(keyItem.getKey().startsWith("/") ? keyItem.getKey().substring(1) : keyItem.getKey())
                                        .build().toString());
                                episodesBuilder.addHeader("accept", "application/json");
                                episodesBuilder.addHeader("X-Plex-Token", getAuthToken());

                                String episodesResponse = executeRequest((episodesBuilder.build()));

                                if (episodesResponse != null) {
                                    episodeResponse = new Gson().fromJson(episodesResponse, MetadataResponse.class);
                                }

                            } catch (Exception e) {
                                Log.e("oi.c", "Error while getting finding episodes", e);
                            }

                            if (episodeResponse == null
                                    || episodeResponse.getMediaContainer() == null
                                    || episodeResponse.getMediaContainer().getItems() == null) {
                                // no response from this episode
                                continue;
                            }

                            // this episode has the list
                            // create records for each episode

                            for (MetadataResponse.MetadataList.Metadata episode : episodeResponse.getMediaContainer().getItems()) {
                                if (episodes == null) {
                                    episodes = new ArrayList<>();
                                }

                                // Season and episode indexes become strings, and the thumb and
                                // media part become absolute URLs carrying the token. The episode
                                // key is kept exactly as returned, without the server URI.
                                episodes.add(new SeriesEpisode(
                                        episode.getKey(),
                                        episode.getParentIndex() != null ? String.valueOf(episode.getParentIndex()) : null,
                                        episode.getIndex() != null ? String.valueOf(episode.getIndex()) : null,
                                        episode.getTitle(),
                                        episode.getSummary(),
                                        episode.getDuration(),
                                        episode.getOriginallyAvailableAt(),
                                        episode.getAudienceRating(),
                                        episode.getThumb() != null ? Uri.parse(binding.serverUrl)
                                                .buildUpon()
                                                .appendEncodedPath(episode.getThumb().startsWith("/") ? episode.getThumb().substring(1) : episode.getThumb())
                                                .appendQueryParameter("X-Plex-Token", getAuthToken())
                                                .build()
                                                .toString() : null,
                                        episode.getMedia() != null && episode.getMedia().getPart() != null ? Uri.parse(binding.serverUrl)
                                                .buildUpon()
                                                .appendEncodedPath(episode.getMedia().getPart().getKey().startsWith("/") ? episode.getMedia().getPart().getKey().substring(1) : episode.getMedia().getPart().getKey())
                                                .appendQueryParameter("X-Plex-Token", getAuthToken())
                                                .build()
                                                .toString() : null,
                                        null,
                                        null,
                                        null,
                                        null
                                ));
                            }
                        }

                        // Only the episode list argument is set; every other Series argument is
                        // null.
                        programInfo = new Series(null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                                null, episodes, null, null);
                    }

                    // Reached with null whenever the show request failed or its reply had no
                    // items.
                    onSeriesInfoAvailable.onResult(programInfo);
                }
            });

            return true;

        } catch (Exception e) {
            Log.e("oi.c", "Unhandled exception when getting series details", e);
            return false;
        }
    }

    /**
     * Reads the same section listing as getSchedules, but keeps sections of type show and returns
     * them as SeriesCategory entries whose id is the section key.
     */
    @Override
    public ArrayList<SeriesCategory> getSeriesList() throws IOException {
        try {
            ArrayList<SeriesCategory> tags = new ArrayList<>();
            for (ServerResource server : getServers()) {
                // connections of each server are asked in order until one answers
                for (ServerResource.Connection connection : server.getConnections()) {
                    DirectoryResponse response = null;
                    try {
                        Request.Builder builder = new Request.Builder();
                        builder.get();
                        builder.url(Uri.parse(connection.getUri())
                                .buildUpon()
                                .appendEncodedPath("library/sections/all")
                                .build().toString());
                        builder.addHeader("accept", "application/json");
                        builder.addHeader("X-Plex-Token", getAuthToken());

                        String plexResponse = executeRequest((builder.build()));

                        if (plexResponse != null) {
                            response = new Gson().fromJson(plexResponse, DirectoryResponse.class);
                        }
                    } catch (Exception e) {
                        Log.e("oi.c", "Error while getting finding series categories", e);
                    }

                    // A failure here moves on to the next connection of this server.
                    if (response == null
                            || response.getMediaContainer() == null
                            || response.getMediaContainer().getDirectories() == null) {
                        // no response from this connection
                        continue;
                    }

                    // this connection has tags list
                    for (DirectoryResponse.DirectoryList.Directory broadcaster : response.getMediaContainer().getDirectories()) {
                        if (!"show".equals(broadcaster.getType())) {
                            continue;
                        }

                        // The running list size again gives 0, 1, 2 and so on across all servers,
                        // as in getChannels.
                        tags.add(new SeriesCategory(null, tags.size(), null, broadcaster.getKey(), broadcaster.getTitle(), null));
                    }

                    break; //otherwise will repeat for each connection
                }
            }
            return tags;
        } catch (Exception e) {
            Log.e("oi.c", "Unhandled exception when getting series categories", e);
            throw e;
        }
    }

    /**
     * Starts a PlexServerCheckTask on a new thread with this provider, 0 and the listener, and
     * returns true without waiting for it.
     */
    @Override
    public boolean loadSchedules(final EventListener<RequestParams> onSchedulesAvailableListener) {
        (new Thread(new PlexServerCheckTask(this, 0, onSchedulesAvailableListener))).start();
        return true;
    }

    /**
     * Reports a fixed BackendCapabilities synchronously, before returning true. Nothing is
     * requested from the servers, so the flags and the value 10 are the same for every account.
     */
    @Override
    public boolean loadCategories(ResultCallback<BackendCapabilities> onBackendCapabilitiesLoaded) {
        onBackendCapabilitiesLoaded.onResult(new BackendCapabilities(
                true,
                true,
                false,
                true,
                false,
                false,
                10
        ));

        return true;
    }

    /**
     * Tunes a live channel. It parses the key as a ChannelKey, posts a tune request for that DVR
     * and channel, and in the async callback asks the transcode decision endpoint about the first
     * grab operation's metadata before building an HLS start URL. The callback gets a Programme
     * holding a SubscriptionRef JSON and that URL, or null if any step fails.
     */
    @Override
    public boolean loadEpgEntries(String key, final ResultCallback<Programme> onProgramInfoAvailable) {
        try {
            ChannelKey binding = new Gson().fromJson(key, ChannelKey.class);

            if (binding == null) {
                // invalid channel
                return false;
            }

            Request.Builder builder = new Request.Builder();
            // OkHttp requires a body for POST, so an empty string with no content type is sent.
            builder.method("POST", RequestBody.create("", (MediaType) null));
            // dvrId and channelId go through appendPath, so reserved characters in them are
            // percent-encoded within one segment, while the fixed parts keep their slashes.
            // Example: dvr 3 and channel 5 give livetv/dvrs/3/channels/5/tune.
            builder.url(Uri.parse(binding.serverUrl)
                    .buildUpon()
                    .appendEncodedPath("livetv/dvrs")
                    .appendPath(binding.dvrId)
                    .appendPath("channels")
                    .appendPath(binding.channelId)
                    .appendEncodedPath("tune")
                    .build().toString());
            builder.addHeader("accept", "application/json");
            builder.addHeader("X-Plex-Token", getAuthToken());

            Request requestBuilder = builder.build();

            executeRequestAsync(requestBuilder, new StreamProgressListener() {
                @Override
                public void onStreamProgress(Closeable response, int errorStatusCode) {
                    Programme programInfo = null;

                    // Anything other than a body, meaning an error status or a network failure,
                    // reports null.
                    if (response instanceof ResponseBody) {
                        SubscriptionResponse sub = new Gson().fromJson(((ResponseBody) response).charStream(), SubscriptionResponse.class);

                        // Every link from the subscription list down to the first grab operation's
                        // metadata must exist; any null or empty part leaves programInfo null.
                        // Only the first subscription and its first grab operation are used.
                        if (sub != null
                                && sub.getMediaContainer() != null
                                && sub.getMediaContainer().getSubscriptions() != null
                                && !sub.getMediaContainer().getSubscriptions().isEmpty()
                                && sub.getMediaContainer().getSubscriptions().get(0).getGrabOperations() != null
                                && !sub.getMediaContainer().getSubscriptions().get(0).getGrabOperations().isEmpty()
                                && sub.getMediaContainer().getSubscriptions().get(0).getGrabOperations().get(0).getMetadata() != null) {

                            // The subscription key is stored with the server URI, which gives
                            // loadImages everything it needs to address the DELETE.
                            String subscriptionId = sub.getMediaContainer().getSubscriptions().get(0).getKey();
                            SubscriptionRef sp = new SubscriptionRef();
                            sp.serverUrl = binding.serverUrl;
                            sp.subscriptionId = subscriptionId;

                            // The metadata key is the path parameter for both the decision and
                            // start endpoints; appendQueryParameter encodes it.
                            final String path = sub.getMediaContainer().getSubscriptions().get(0).getGrabOperations().get(0).getMetadata().getKey();

                            try {
                                Request.Builder deciderBuilder = new Request.Builder();
                                deciderBuilder.get();
                                // The token goes in the query here rather than in a header, the
                                // same way as in the start URL built below.
                                deciderBuilder.url(Uri.parse(binding.serverUrl)
                                        .buildUpon()
                                        .appendEncodedPath("video/:/transcode/universal/decision")
                                        .appendQueryParameter("path", path)
                                        .appendQueryParameter("protocol", "hls")
                                        .appendQueryParameter("X-Plex-Token", getAuthToken())
                                        .build().toString());
                                deciderBuilder.addHeader("accept", "application/json");

                                // Blocks the callback thread, and the body is discarded. A
                                // non-success status throws, skipping the URL below and leaving
                                // programInfo null.
                                executeRequest(deciderBuilder.build()); //wait for decider to finish

                                String streamKey = new Gson().toJson(sp);

                                // Repeats the decision request's path and protocol parameters and
                                // embeds the token in the query.
                                String streamUrl = Uri.parse(binding.serverUrl)
                                        .buildUpon()
                                        .appendEncodedPath("video/:/transcode/universal/start.m3u8")
                                        .appendQueryParameter("path", path)
                                        .appendQueryParameter("protocol", "hls")
                                        .appendQueryParameter("X-Plex-Token", getAuthToken())
                                        .build()
                                        .toString();

                                // The first field is the SubscriptionRef JSON that loadImages
                                // parses, and the second is the start URL.
                                programInfo = new Programme(streamKey, streamUrl);

                            } catch (Exception e) {
                                Log.e("oi.c", "Unhandled exception when deciding stream details", e);
                            }
                        }
                    }
                    // Called whether or not the tune succeeded; null means some step failed.
                    onProgramInfoAvailable.onResult(programInfo);
                }
            });

            return true;

        } catch (Exception e) {
            Log.e("oi.c", "Unhandled exception when getting stream details", e);
            // Only failures before the request is queued return false, such as a key that does not
            // parse; later failures arrive as a null Programme.
            return false;
        }
    }

    /**
     * Ignores key and hands url unchanged to a LocalStreamTask on a new thread, which returns it
     * as Programme(null, url); returns true without waiting.
     */
    @Override
    public boolean loadChannelStreams(String key, String url, final ResultCallback<Programme> onStreamInfoAvailable) {
        (new Thread(new LocalStreamTask(url, onStreamInfoAvailable))).start();
        return true;
    }

    /**
     * Same as loadChannelStreams but through ExternalStreamTask; the callback also gets
     * Programme(null, url), and key is ignored.
     */
    @Override
    public boolean loadStreams(String key, String url, final ResultCallback<Programme> onStreamInfoAvailable) {
        (new Thread(new ExternalStreamTask(url, onStreamInfoAvailable))).start();
        return true;
    }

    /**
     * Reports true unconditionally; no token check is made here.
     */
    @Override
    public boolean isAuthenticated() {
        return true;
    }

    /**
     * Parses the key as the SubscriptionRef JSON made by loadEpgEntries and sends a DELETE for
     * that subscription id to the stored server, passing the outcome to a PinCallback that wraps
     * resultHandler. Returns true once the request is queued, and false when the key is null or
     * empty or parsing throws.
     */
    @Override
    public boolean loadImages(String key, BillingResultHandler resultHandler) {
        try {
            SubscriptionRef binding = new Gson().fromJson(key, SubscriptionRef.class);

            if (binding == null) {
                // invalid subscription
                return false;
            }

            Request.Builder builder = new Request.Builder();
            // OkHttp allows DELETE with or without a body; here an empty body with no content type
            // is sent.
            builder.method("DELETE", RequestBody.create(new byte[0], (MediaType) null));
            // appendPath escapes subscriptionId as a single segment under media/subscriptions.
            builder.url(Uri.parse(binding.serverUrl)
                    .buildUpon()
                    .appendEncodedPath("media/subscriptions")
                    .appendPath(binding.subscriptionId)
                    .build()
                    .toString());
            builder.addHeader("accept", "application/json");
            builder.addHeader("X-Plex-Token", getAuthToken());

            Request builder1 = builder.build();

            // PinCallback is used as the StreamProgressListener, so it gets either the open body
            // with code 0 or null with an error code.
            executeRequestAsync(builder1, new PinCallback(resultHandler));

            return true;

        } catch (Exception e) {
            Log.e("oi.c", "Unhandled exception when stopping stream", e);
            return false;
        }
    }

    /**
     * Starts a PlexPinLoginTask on a new thread with this provider and the listener and returns
     * true at once; it returns false only if starting the thread throws an Exception.
     */
    @Override
    public boolean loadSettings(SyncResultCallback listener) {
        try {
            (new Thread(new PlexPinLoginTask(this, listener))).start();
            return true;
        } catch (Exception e) {
            Log.e("oi.c", "Unhandled exception when validating", e);
            return false;
        }
    }

    /**
     * Blocking request on the downloader's OkHttp client that returns the body as a string, or
     * null when the response has no body. The body is read before the status check, so an error
     * body is consumed and thrown away. A non-success status throws IOException with the code,
     * e.g. 404 gives "status code: 404". The listing methods catch this per connection, while
     * getServers lets it propagate.
     */
    public String executeRequest(Request requestBuilder) throws IOException {
        OkHttpClient client = ((WolHttpClient) httpDownloader).client;
        // try-with-resources closes the response on every path, including the throw below.
        try (Response response = client.newCall(requestBuilder).execute()) {
            ResponseBody responseBody = response.body();
            // string() reads the whole body into memory and can be called only once per response.
            String body = (responseBody != null ? responseBody.string() : (String) null);

            if (!response.isSuccessful()) {
                int statusCode = response.code();
                response.close();
                throw new IOException(String.format("status code: %d", Integer.valueOf(statusCode)));
            }

            return body;
        }
    }

    /**
     * Enqueues the request and returns at once; the listener is then called on OkHttp's callback
     * thread. On success it gets the open body with code 0. On a non-success status it gets null
     * with the HTTP status, and on a transport failure null with getErrorCode's value.
     */
    public void executeRequestAsync(Request requestBuilder, final StreamProgressListener streamProgressListener) {
        OkHttpClient client = ((WolHttpClient) httpDownloader).client;
        Call call = client.newCall(requestBuilder);

        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                boolean successful = response.isSuccessful();
                ResponseBody responseBody = response.body();
                if (successful) {
                    // The body closes as soon as the listener returns, so a listener must read it
                    // synchronously; any later read finds it closed.
                    try (ResponseBody body = responseBody) {
                        streamProgressListener.onStreamProgress(body, 0);
                    }
                    return;
                }
                // The error body is closed unread before the listener runs, so the listener gets
                // only the status code.
                int statusCode = response.code();
                responseBody.close();
                streamProgressListener.onStreamProgress(null, statusCode);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // getErrorCode is inherited, and its value is passed on unchanged as the status
                // argument.
                int errorStatusCode = getErrorCode(e);
                streamProgressListener.onStreamProgress(null, errorStatusCode);
            }
        });
    }
}
