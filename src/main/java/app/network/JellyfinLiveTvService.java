/*
 * Adapts a media server's REST interface to the EpgSource contract. The constructor wires a
 * per-provider MediaServerClient with a shared authorization header, and most later operations
 * become HTTP calls against baseUrl. Reads such as channels, programmes, libraries, recordings and
 * timers go through the blocking executeRequest and are parsed with Gson into app model objects.
 * Writes, deletes and detail lookups go through sendRequest, which queues the call and answers
 * later through a StatusListener. Server times travel as UTC text and are converted to and from
 * epoch milliseconds, and recording weekdays are converted between day names and a seven-bit mask.
 */
package app.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.api.model.ChannelItem;
import app.api.model.ChannelQueryResult;
import app.api.model.CollectionItem;
import app.api.model.CollectionResult;
import app.api.model.EpisodeItem;
import app.api.model.EpisodeResult;
import app.api.model.ImageTags;
import app.api.model.MovieItem;
import app.api.model.MovieResult;
import app.api.model.Person;
import app.api.model.ProgramItem;
import app.api.model.ProgramResult;
import app.api.model.LatestItem;
import app.api.model.LatestItemResult;
import app.api.model.SeriesItem;
import app.api.model.SeriesResult;
import app.api.model.SeriesTimerInfo;
import app.api.model.SeriesTimerResult;
import app.api.model.TimerInfo;
import app.api.model.TimerResult;

import app.iptv.model.BackendCapabilities;
import app.iptv.model.Channel;
import app.iptv.model.ChannelList;
import app.iptv.model.ContentItem;
import app.iptv.model.SeriesEpisode;
import app.iptv.model.Movie;
import app.iptv.model.MovieCategory;
import app.iptv.model.MovieSlice;
import app.iptv.model.Program;
import app.iptv.model.ProgramEntry;
import app.iptv.model.Programme;
import app.iptv.model.RecordingEntry;
import app.iptv.model.RequestParams;
import app.iptv.model.Series;
import app.iptv.model.SeriesCategory;
import app.iptv.model.SeriesSlice;
import app.iptv.model.Tag;

import app.media.EpgResult;
import app.settings.TvSettings;
import app.settings2.Availability;
import app.settings2.DeviceUtils;
import app.epg2.ClientBase;
import app.epg2.EpgSource;
import app.epg2.EventListener;
import app.epg2.ResultCallback;
import app.epg2.WolHttpClient;
import app.ui.SetupObserver;
import app.wiring.BillingResultHandler;
import se.elvinix.tvlibrary.core.ui.SyncResultCallback;

import dto.PlaybackInfoRequest;
import dto.SeriesTimerRequest;
import dto.TimerRequest;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.google.gson.Gson;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class JellyfinLiveTvService extends EpgSource {
    public static final int LOG_MARKER = 0;
    /**
     * Used for genre mapping through EpgSource.mapGenres; the superclass receives the same
     * context.
     */
    public final Context context;
    /**
     * Prefix for every request, image and stream URL: the host string joined to the port with a
     * colon and no trailing slash, so each appended path starts with "/".
     */
    public final String baseUrl;

    /**
     * initClient runs as an argument of the super call, so the client is created and configured
     * before any superclass code receives it.
     */
    public JellyfinLiveTvService(Context context, Availability limitTracker, int i, Boolean bool, String str, String str2, int i2, Boolean bool2, Boolean bool3, Boolean bool4, String str3, String str4, String str5, Map<String, Object> map, String str6, boolean z) {
        super(context, limitTracker, i, str, str2, i2, str3, str4, map, initClient(context, i, bool, str2, i2, bool2, bool3, bool4, str3, str4, str5, str6, map, z));
        this.context = context;
        // Locale.US keeps the port in ASCII digits whatever the device locale; a host "h" with
        // port 8096 gives "h:8096".
        this.baseUrl = String.format(Locale.US, "%s:%d", str2, Integer.valueOf(i2));
    }

    /**
     * Returns the MediaServerClient registered for provider id i, creating it on first use, and
     * refreshes its connection settings on every call.
     */
    private static ClientBase initClient(Context context, int i, Boolean bool, String str, int i2, Boolean bool2, Boolean bool3, Boolean bool4, String str2, String str3, String str4, String str5, Map<String, Object> map, boolean z) {
        // Double-checked creation: the unlocked check skips the lock in the common case, and the
        // second check inside the class lock keeps two threads from both putting a new client for
        // the same id.
        if (!MediaServerClient.instances.containsKey(i)) {
            synchronized (MediaServerClient.class) {
                if (!MediaServerClient.instances.containsKey(i)) {
                    MediaServerClient.instances.put(i, new MediaServerClient());
                }
            }
        }
        MediaServerClient mediaServerClient = MediaServerClient.instances.get(i);
        // initialize runs for an existing client too, so a reused provider id picks up the latest
        // connection settings.
        mediaServerClient.initialize(context, bool, str, i2, bool2, bool3, bool4, str2, str3, str4, str5, map, z);
        // The authorization header is static and shared by all clients: it is built the first time
        // through and rebuilt only when z is true.
        if (MediaServerClient.httpHeaders == null || z) {
            String installationId = new TvSettings(context).getInstallationId();
            String appName = DeviceUtils.getAppName(context, true);
            String deviceName = DeviceUtils.getDeviceName(context);
            // Without a stored installation id, the device model is used as DeviceId, so devices
            // of the same model would report the same id.
            if (installationId == null) {
                installationId = Build.MODEL;
            }
            // The app version is looked up once per client and cached in appVersion; if it still
            // can't be found, the header carries "?".
            if (mediaServerClient.appVersion == null) {
                mediaServerClient.appVersion = DeviceUtils.getAppVersionName(context);
            }
            String str6 = mediaServerClient.appVersion;
            if (str6 == null) {
                str6 = "?";
            }
            // Gives text such as "MediaBrowser Client=A, Device=B, DeviceId=C, Version=1.0",
            // stored as the single entry of the shared headers.
            String authorization = new StringBuilder("MediaBrowser Client=").append(appName).append(", Device=").append(deviceName).append(", DeviceId=").append(installationId).append(", Version=").append(str6).toString();
            Headers.Builder builder = new Headers.Builder();
            builder.add("x-emby-authorization", authorization);
            MediaServerClient.httpHeaders = builder.build();
        }
        // These are static fields, so the most recently constructed service sets URL and port for
        // every client, whatever its provider id.
        MediaServerClient.serverUrl = str;
        MediaServerClient.serverPort = i2;
        return mediaServerClient;
    }

    /**
     * Collects the names, not ids, of people whose type equals str exactly, keeping list order and
     * duplicates; a null list gives an empty result. Callers pass "Director" or "Actor".
     */
    public static ArrayList filterIdsByType(JellyfinLiveTvService jellyfinLiveTvService, List list, String str) {
        ArrayList arrayList = new ArrayList();
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                Person person = (Person) it.next();
                if (str.equals(person.getType())) {
                    arrayList.add(person.getName());
                }
            }
        }
        return arrayList;
    }

    /**
     * Turns server UTC text into epoch milliseconds, or 0 when it can't be parsed; a null argument
     * becomes the text "null" and so also yields 0.
     */
    public static long parseUtcTime(String str) {
        try {
            // A new formatter per call keeps SimpleDateFormat's mutable parse state out of shared
            // use; the zone is forced to UTC because the trailing Z is matched as a literal, not
            // read as a zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // SimpleDateFormat reads the S field as a whole count of milliseconds, so the fraction
            // is first cut to three digits: ".1234567Z" becomes ".123Z" and adds 123 ms, where all
            // seven digits would add 1,234,567 ms, about 20.6 minutes.
            return simpleDateFormat.parse(String.valueOf(str).replaceFirst("(\\.\\d{3})\\d*Z$", "$1Z")).getTime();
        } catch (ParseException unused) {
            Log.w("gi.a", "Could not convert local time " + str + " to utc timestamp");
            // Returning 0 instead of throwing lets list building carry on past one unreadable
            // date.
            return 0L;
        }
    }

    /**
     * Formats epoch milliseconds as UTC text in the same pattern, for query parameters and timer
     * bodies; the literal Z is right only because the zone is set to UTC.
     */
    public static String formatUtcTime(long j) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(new Date(j));
    }

    // Bit 0 is Monday up to bit 6 for Sunday; no or empty mask means every day.
    public static String[] toDayNames(Integer num) {
        // Each set bit adds its day in Monday-to-Sunday order: 5 (binary 101) gives Monday and
        // Wednesday, 96 gives Saturday and Sunday.
        if (num != null) {
            ArrayList arrayList = new ArrayList();
            if ((num.intValue() & 1) != 0) {
                arrayList.add("Monday");
            }
            if ((num.intValue() & 2) != 0) {
                arrayList.add("Tuesday");
            }
            if ((num.intValue() & 4) != 0) {
                arrayList.add("Wednesday");
            }
            if ((num.intValue() & 8) != 0) {
                arrayList.add("Thursday");
            }
            if ((num.intValue() & 16) != 0) {
                arrayList.add("Friday");
            }
            if ((num.intValue() & 32) != 0) {
                arrayList.add("Saturday");
            }
            if ((num.intValue() & 64) != 0) {
                arrayList.add("Sunday");
            }
            // A mask with none of the low seven bits set, such as 0 or 128, falls through to the
            // all-days array.
            if (arrayList.size() > 0) {
                return (String[]) arrayList.toArray(new String[0]);
            }
        }
        return new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    }

    // Returns null when no day or every day is selected.
    public static Integer toDayBitmask(String[] strArr) {
        // ORs one bit per recognised name, so repeats and unknown names change nothing: {"Monday",
        // "Friday"} gives 1 | 16 = 17.
        if (strArr != null) {
            int i = 0;
            for (String str : strArr) {
                if (str.equals("Monday")) {
                    i |= 1;
                }
                if (str.equals("Tuesday")) {
                    i |= 2;
                }
                if (str.equals("Wednesday")) {
                    i |= 4;
                }
                if (str.equals("Thursday")) {
                    i |= 8;
                }
                if (str.equals("Friday")) {
                    i |= 16;
                }
                if (str.equals("Saturday")) {
                    i |= 32;
                }
                if (str.equals("Sunday")) {
                    i |= 64;
                }
            }
            // 127 is all seven bits, so an every-day list collapses to null, the value toDayNames
            // expands back to all seven days.
            if (i > 0 && i != 127) {
                return Integer.valueOf(i);
            }
        }
        return null;
    }

    /**
     * Blocking request: sends method str with no body to baseUrl plus path str2 and returns the
     * whole response body as text; a non-2xx status closes the response and throws IOException
     * with the code, e.g. "status code: 404".
     */
    public final String executeRequest(String str, String str2) throws IOException, TimeoutException {
        Request.Builder builder = new Request.Builder();
        builder.method(str, null);
        builder.url(this.baseUrl + str2);
        builder.tag(null);
        Request request = builder.build();
        // The OkHttp client comes from the superclass httpDownloader, which this cast requires to
        // be a WolHttpClient.
        OkHttpClient client = ((WolHttpClient) this.httpDownloader).client;
        Response response = client.newCall(request).execute();
        boolean z = response.isSuccessful();
        ResponseBody responseBody = response.body();
        if (!z) {
            int i = response.code();
            response.close();
            throw new IOException(String.format("status code: %d", Integer.valueOf(i)));
        }
        // string() reads the full body into memory; closing afterwards releases the connection.
        String string = responseBody.string();
        responseBody.close();
        return string;
    }

    /**
     * Non-blocking counterpart of executeRequest: the call is queued on the OkHttp dispatcher and
     * this returns at once, and HttpCallback later reports the outcome to statusListener. num
     * becomes the request tag; loadEpgEntries passes 1 and every other caller passes null.
     */
    public final void sendRequest(String str, RequestBody requestBody, String str2, Integer num, EpgSource.StatusListener statusListener) throws TimeoutException {
        Request.Builder builder = new Request.Builder();
        builder.method(str, requestBody);
        builder.url(this.baseUrl + str2);
        builder.tag(num);
        Request request = builder.build();
        OkHttpClient client = ((WolHttpClient) this.httpDownloader).client;
        client.newCall(request).enqueue(new HttpCallback(this, statusListener));
    }

    /**
     * Uses only the first backdrop tag, with str as the item id; null or empty tags give null
     * rather than a URL without a tag.
     */
    public final String getBackdropUrl(String[] strArr, String str) {
        if (strArr == null || strArr.length <= 0) {
            return null;
        }
        return this.baseUrl + "/Items/" + str + "/Images/Backdrop?tag=" + strArr[0];
    }

    /**
     * Uses only the primary tag of the ImageTags; null tags or a missing primary tag give null.
     */
    public final String getImageUrl(String str, ImageTags imageTags) {
        if (imageTags == null) {
            return null;
        }
        return imageTags.getPrimary() != null ? getPrimaryImageUrl(str, imageTags.getPrimary()) : null;
    }

    /**
     * Builds the primary image URL of item str for tag str2; callers call it directly to point at
     * a series or parent image when an item has no image of its own.
     */
    public final String getPrimaryImageUrl(String str, String str2) {
        if (str2 != null) {
            return this.baseUrl + "/Items/" + str + "/Images/Primary?tag=" + str2;
        }
        return null;
    }

    /**
     * Appends one ProgramEntry for a timer unless its status is "Cancelled", so the enabled flag
     * it sets is true for every entry added. The entry counts as part of a series when the timer
     * has a series timer id. Duration is end minus start, e.g. an end 1,800,000 ms after the start
     * gives 30 minutes. Episode numbers, genres, image and rating come from the nested programme
     * info and are null or empty when it is absent.
     */
    public final void addTimerEntry(TimerInfo timerInfo, ArrayList arrayList) {
        if ("Cancelled".equals(timerInfo.getStatus())) {
            return;
        }
        arrayList.add(new ProgramEntry(timerInfo.getId(), timerInfo.getSeriesTimerId(), timerInfo.getChannelId(), Boolean.valueOf(!"Cancelled".equals(timerInfo.getStatus())), Boolean.valueOf(timerInfo.getSeriesTimerId() != null), new Program(timerInfo.getProgramId(), timerInfo.getName(), Long.valueOf(parseUtcTime(timerInfo.getStartDate())), Long.valueOf(parseUtcTime(timerInfo.getEndDate()) - parseUtcTime(timerInfo.getStartDate())), timerInfo.getOverview(), null, timerInfo.getProgramInfo() != null ? timerInfo.getProgramInfo().getParentIndexNumber() : null, timerInfo.getProgramInfo() != null ? timerInfo.getProgramInfo().getIndexNumber() : null, timerInfo.getProgramInfo() != null && timerInfo.getProgramInfo().getGenres() != null ? EpgSource.mapGenres(this.context, timerInfo.getProgramInfo().getGenres(), null, null) : new String[0], timerInfo.getProgramInfo() != null ? getImageUrl(timerInfo.getProgramId(), timerInfo.getProgramInfo().getImageTags()) : null, timerInfo.getProgramInfo() != null ? timerInfo.getProgramInfo().getOfficialRating() : null, null, Boolean.FALSE, null)));
    }

    /**
     * Offers exactly one channel tag, "Favorites", whose index comes from the list size before
     * adding it, so 0.
     */
    @Override
    public final ArrayList getChannels() {
        try {
            ArrayList arrayList = new ArrayList();
            Integer valueOf = Integer.valueOf(arrayList.size());
            arrayList.add(new Tag(null, valueOf, null, "0", "Favorites", null));
            return arrayList;
        } catch (Exception e) {
            Log.e("gi.a", "Unhandled exception when getting channel tags", e);
            throw e;
        }
    }

    @Override
    public final ChannelList getChannelLookup() throws IOException, TimeoutException {
        try {
            // Any stored channel tag for this provider, and "Favorites" is the only one offered,
            // narrows the request to the user's favourite channels on the server.
            String executeRequest = executeRequest("GET", "/LiveTv/Channels?userId={UserId}".concat(getSettings().getChannelTags(this.providerId).size() > 0 ? "&isFavorite=true" : ""));
            ChannelQueryResult channelQueryResult = new Gson().fromJson(executeRequest, ChannelQueryResult.class);
            ArrayList arrayList = new ArrayList();
            for (ChannelItem channelItem : channelQueryResult.getItems()) {
                String id = channelItem.getId();
                String name = channelItem.getName();
                String channelNumber = channelItem.getChannelNumber();
                Integer num = 0;
                String imageUrl = getImageUrl(channelItem.getId(), channelItem.getImageTags());
                arrayList.add(new Channel(id, null, name, channelNumber, num, imageUrl, null, null, new String[0], null, null, null, null, null, null));
            }
            // Channels end up ordered by channel number with ChannelComparator's version-style
            // comparison, not in server order.
            Collections.sort(arrayList, new ChannelComparator());
            return new ChannelList(arrayList);
        } catch (TimeoutException e) {
            throw e;
        } catch (Exception e2) {
            Log.e("gi.a", "Unhandled exception when getting channels", e2);
            throw e2;
        }
    }

    @Override
    public final ClientBase getDownloader() {
        return (WolHttpClient) this.httpDownloader;
    }

    /**
     * Fetches programmes of channel str from now up to 14 days ahead (1209600000 ms is 14 ×
     * 86,400,000 ms), with overview, rating and genres. Filtering on end date at or after now
     * keeps the programme already on air.
     */
    @Override
    public final EpgResult fetchChannelPrograms(String str) throws IOException, TimeoutException {
        try {
            String executeRequest = executeRequest("GET", "/LiveTv/Programs?channelIds=" + str + "&minEndDate=" + formatUtcTime(System.currentTimeMillis()) + "&maxStartDate=" + formatUtcTime(System.currentTimeMillis() + 1209600000L) + "&enableImages=true&fields=Overview,CustomRating,Genres");
            ArrayList arrayList = new ArrayList();
            ProgramResult programResult = new Gson().fromJson(executeRequest, ProgramResult.class);
            // A null parse result, as Gson gives for an empty body, yields an empty list instead
            // of an error.
            if (programResult != null) {
                for (ProgramItem programItem : programResult.getItems()) {
                    long parseUtcTime = parseUtcTime(programItem.getStartDate());
                    long parseUtcTime2 = parseUtcTime(programItem.getEndDate());
                    // Duration is end minus start in ms, and the image URL uses the programme's
                    // own id.
                    arrayList.add(new Program(programItem.getId(), programItem.getName(), Long.valueOf(parseUtcTime), Long.valueOf(parseUtcTime2 - parseUtcTime), programItem.getOverview(), programItem.getEpisodeTitle(), programItem.getParentIndexNumber(), programItem.getIndexNumber(), EpgSource.mapGenres(this.context, programItem.getGenres(), null, null), getImageUrl(programItem.getId(), programItem.getImageTags()), programItem.getOfficialRating(), null, Boolean.FALSE, null));
                }
            }
            return new EpgResult(2, arrayList);
        } catch (TimeoutException e) {
            throw e;
        } catch (Exception e2) {
            Log.e("gi.a", "Unhandled exception when getting epg", e2);
            throw e2;
        }
    }

    /**
     * Lists the user's library views whose collection type is "movies" as MovieCategory entries,
     * numbered 0, 1, 2 in server order by the list size at each add. A timeout is wrapped in
     * IOException because this override declares only IOException.
     */
    @Override
    public final ArrayList getSchedules() throws IOException {
        try {
            ArrayList arrayList = new ArrayList();
            CollectionResult collectionResult = new Gson().fromJson(executeRequest("GET", "/UserViews?userId={UserId}"), CollectionResult.class);
            if (collectionResult != null && collectionResult.getItems() != null) {
                for (CollectionItem collectionItem : (List<CollectionItem>) collectionResult.getItems()) {
                    if ("movies".equals(collectionItem.getCollectionType())) {
                        String id = collectionItem.getId();
                        String name = collectionItem.getName();
                        arrayList.add(new MovieCategory(null, Integer.valueOf(arrayList.size()), null, id, name, null));
                    }
                }
            }
            return arrayList;
        } catch (TimeoutException e) {
            throw new IOException(e);
        } catch (Exception e2) {
            Log.e("gi.a", "Unhandled exception when getting movie categories", e2);
            throw e2;
        }
    }

    /**
     * Builds one unpaged slice of every movie in the selected movie libraries, where an empty
     * selection in settings means all libraries. Each library costs one recursive /Items request,
     * run one after another, and a failure in any library aborts the whole list. Each movie
     * carries its library id as its only category.
     */
    @Override
    public final MovieSlice getChannelPage() throws IOException {
        try {
            ArrayList arrayList = new ArrayList();
            ArrayList movieCategories = getSettings().getMovieCategories(this.providerId);
            Iterator it = getSchedules().iterator();
            while (it.hasNext()) {
                MovieCategory movieCategory = (MovieCategory) it.next();
                try {
                    if (movieCategories.isEmpty() || movieCategories.contains(movieCategory.getMovieCategoryId())) {
                        MovieResult movieResult = new Gson().fromJson(executeRequest("GET", "/Items?parentId=" + movieCategory.getMovieCategoryId() + "&includeItemTypes=Movie&Recursive=true"), MovieResult.class);
                        if (movieResult != null && movieResult.getItems() != null) {
                            for (MovieItem movieItem : (List<MovieItem>) movieResult.getItems()) {
                                String id = movieItem.getId();
                                String[] strArr = {movieCategory.getMovieCategoryId()};
                                String name = movieItem.getName();
                                String overview = movieItem.getOverview();
                                String[] genres = movieItem.getGenres();
                                // Run time ticks are 100 ns units
                                Integer valueOf = movieItem.getRunTimeTicks() != null ? Integer.valueOf((int) (movieItem.getRunTimeTicks().longValue() / 10000)) : null;
                                // The run time above becomes ms, e.g. 72,000,000,000 ticks / 10000
                                // = 7,200,000 ms, two hours; the int cast holds up to about 24.8
                                // days.
                                String num = movieItem.getProductionYear() != null ? movieItem.getProductionYear().toString() : null;
                                String id2 = movieItem.getId();
                                String backdropUrl = getBackdropUrl(movieItem.getBackdropImageTags(), id2);
                                String imageUrl = getImageUrl(movieItem.getId(), movieItem.getImageTags());
                                String communityRating = movieItem.getCommunityRating();
                                // The added date is 0 when dateCreated is missing or unreadable.
                                Long valueOf2 = Long.valueOf(parseUtcTime(movieItem.getDateCreated()));
                                // Direct stream URL for the item, reusing the item id as
                                // mediaSourceId.
                                String str = this.baseUrl + "/Videos/" + movieItem.getId() + "/stream?static=true&mediaSourceId=" + movieItem.getId();
                                arrayList.add(new Movie(id, strArr, name, overview, genres, valueOf, null, num, backdropUrl, imageUrl, null, null, communityRating, null, valueOf2, str, null, null, null, null));
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("gi.a", "Unhandled exception when parsing movies", e);
                    throw e;
                }
            }
            // The slice holds the full list with its size and 0; nothing is paged.
            return new MovieSlice(arrayList, arrayList.size(), 0);
        } catch (TimeoutException e2) {
            throw new IOException(e2);
        } catch (Exception e3) {
            Log.e("gi.a", "Unhandled exception when getting movies", e3);
            throw e3;
        }
    }

    @Override
    public final String getProviderName() {
        return "Jellyfin";
    }

    /**
     * Creates a recording rule by posting a TimerRequest to /LiveTv/SeriesTimers. Without str2 the
     * request needs str, str3, start l and end l2; with str2 it needs str, l and l2 and carries
     * str2 too. true only means the request was queued: once the server answers, resultCallback
     * gets the RecordingEntry that findMatchingRecording finds for the same values, or null.
     */
    @Override
    public final boolean scheduleRecording(final String str, final String str2, final String str3, String str4, final Long l, final Long l2, Integer num, Integer num2, Integer num3, String[] strArr, String str5, String str6, Long l3, Long l4, final ResultCallback<RecordingEntry> resultCallback) {
        String json;
        if (str2 == null) {
            try {
                if (str == null || str3 == null || l == null || l2 == null) {
                    Log.e("gi.a", "Not enough data to add schedule");
                    return false;
                }
                Gson jsonParser = new Gson();
                String formatUtcTime = formatUtcTime(l.longValue());
                String formatUtcTime2 = formatUtcTime(l2.longValue());
                Integer valueOf = 0;
                // Explicit paddings are milliseconds converted to seconds, e.g. 120000 becomes
                // 120, and so is the stored setting used without them. A null day mask
                // sends all seven days.
                json = jsonParser.toJson(new TimerRequest(str, null, str3, str4, formatUtcTime, formatUtcTime2, valueOf, num != null ? (int) TimeUnit.MILLISECONDS.toSeconds(num.intValue()) : (int) TimeUnit.MILLISECONDS.toSeconds(getSettings().getDvrStartTime(this.providerId, valueOf).intValue()), num2 != null ? (int) TimeUnit.MILLISECONDS.toSeconds(num2.intValue()) : (int) TimeUnit.MILLISECONDS.toSeconds(getSettings().getDvrStopTime(this.providerId, valueOf).intValue()), Boolean.FALSE, Boolean.FALSE, "UntilDeleted", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, valueOf, Boolean.TRUE, toDayNames(num3), "Emby"));
            } catch (Exception e) {
                Log.e("gi.a", "Unhandled exception when adding schedule details", e);
                return false;
            }
        } else {
            try {
                if (str == null || l == null || l2 == null) {
                    Log.e("gi.a", "Not enough data to add timer");
                    return false;
                }
                Gson jsonParser2 = new Gson();
                String formatUtcTime3 = formatUtcTime(l.longValue());
                String formatUtcTime4 = formatUtcTime(l2.longValue());
                Integer valueOf2 = 0;
                json = jsonParser2.toJson(new TimerRequest(str, str2, str3, str4, formatUtcTime3, formatUtcTime4, valueOf2, num != null ? (int) TimeUnit.MILLISECONDS.toSeconds(num.intValue()) : (int) TimeUnit.MILLISECONDS.toSeconds(getSettings().getDvrStartTime(this.providerId, valueOf2).intValue()), num2 != null ? (int) TimeUnit.MILLISECONDS.toSeconds(num2.intValue()) : (int) TimeUnit.MILLISECONDS.toSeconds(getSettings().getDvrStopTime(this.providerId, valueOf2).intValue()), Boolean.FALSE, Boolean.FALSE, "UntilDeleted", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, valueOf2, Boolean.TRUE, toDayNames(num3), "Emby"));
            } catch (Exception e) {
                Log.e("gi.a", "Unhandled exception when adding schedule details", e);
                return false;
            }
        }
        try {
            // The listener ignores the status code, so resultCallback also runs after a failed
            // post, with whatever the lookup then finds.
            sendRequest("POST", RequestBody.create(json, MediaType.get("application/json; charset=utf-8")), "/LiveTv/SeriesTimers", null, new EpgSource.StatusListener() {
                @Override
                public final void onStatus(int i, String result) {
                    if (resultCallback != null) {
                        RecordingEntry recording = null;
                        try {
                            // A lookup exception is swallowed so the callback still receives a
                            // value, null in that case.
                            recording = JellyfinLiveTvService.this.findMatchingRecording(l, l2, str, str2, str3);
                        } catch (Exception unused2) {
                        }
                        resultCallback.onResult(recording);
                    }
                }
            });
            return true;
        } catch (TimeoutException unused2) {
            return false;
        } catch (Exception e2) {
            Log.e("gi.a", "Unhandled exception when adding schedule details", e2);
            return false;
        }
    }

    /**
     * Lists finished recordings for the user, with overview, genres, air time and creation date,
     * as ContentItem entries; a null parse result returns an empty list without sorting.
     */
    @Override
    public final ArrayList getChannelGroups() throws IOException, TimeoutException {
        try {
            LatestItemResult recordingResult = new Gson().fromJson(executeRequest("GET", "/LiveTv/Recordings?userId={UserId}&fields=Overview,Genres,AirTime,DateCreated"), LatestItemResult.class);
            ArrayList arrayList = new ArrayList();
            if (recordingResult != null) {
                for (LatestItem recordingItem : recordingResult.getItems()) {
                    // Creation time is also the base of the fallback duration: a recording without
                    // ticks created 600,000 ms ago reports 600,000 ms.
                    long parseUtcTime = parseUtcTime(recordingItem.getDateCreated());
                    // Duration is run time ticks / 10000 ms, e.g. 36,000,000,000 ticks gives
                    // 3,600,000 ms. Without ticks, it is the time since creation. The episode
                    // title gains a "Series - " prefix unless it already starts with the series
                    // name. Without its own primary image, the series primary image is used.
                    // The slots as every source fills them: 6th the channel's id (the DVR sync finds
                    // the channel by it), 8th the title, 11th the episode title.
                    arrayList.add(new ContentItem(Long.valueOf(parseUtcTime), recordingItem.getRunTimeTicks() != null ? Long.valueOf(recordingItem.getRunTimeTicks().longValue() / 10000) : Long.valueOf(System.currentTimeMillis() - parseUtcTime), recordingItem.getIndexNumber(), recordingItem.getParentIndexNumber(), recordingItem.getId(), recordingItem.getChannelId(), recordingItem.getSeriesId(), recordingItem.getName(), recordingItem.getOverview(), (recordingItem.getImageTags() == null || recordingItem.getImageTags().getPrimary() == null) ? getPrimaryImageUrl(recordingItem.getSeriesId(), recordingItem.getSeriesPrimaryImageTag()) : getImageUrl(recordingItem.getId(), recordingItem.getImageTags()), (recordingItem.getEpisodeTitle() == null || recordingItem.getSeriesName() == null || recordingItem.getEpisodeTitle().startsWith(recordingItem.getSeriesName())) ? recordingItem.getEpisodeTitle() : recordingItem.getSeriesName() + " - " + recordingItem.getEpisodeTitle(), null, null, null, EpgSource.mapGenres(this.context, recordingItem.getGenres(), null, null)));
                }
                // Collections.sort relies on ContentItem being Comparable; the order is whatever
                // its compareTo defines.
                Collections.sort(arrayList);
            }
            return arrayList;
        } catch (TimeoutException e) {
            throw e;
        } catch (Exception e2) {
            Log.e("gi.a", "Unhandled exception when getting recordings", e2);
            throw e2;
        }
    }

    /**
     * Creates a timer by posting a SeriesTimerRequest to /LiveTv/Timers. Without str2 the body
     * carries str3, str4 and the start and end times and needs str, str3, l and l2; with str2 only
     * str and str2 are required and sent, and the times stay null. As in scheduleRecording, true
     * means queued, and resultCallback later gets findProgram's result for str, str2, l and l2, or
     * null.
     */
    @Override
    public final boolean searchPrograms(final String str, final String str2, String str3, String str4, final Long l, final Long l2, String[] strArr, String str5, String str6, String str7, Long l3, Long l4, final ResultCallback<ProgramEntry> resultCallback) {
        String json;
        if (str2 == null) {
            try {
                if (str == null || str3 == null || l == null || l2 == null) {
                    Log.e("gi.a", "Not enough data to add timer");
                    return false;
                }
                Gson jsonParser = new Gson();
                String formatUtcTime = formatUtcTime(l.longValue());
                String formatUtcTime2 = formatUtcTime(l2.longValue());
                Integer valueOf = 0;
                // Paddings here always come from settings, converted from milliseconds; there are no caller
                // overrides.
                json = jsonParser.toJson(new SeriesTimerRequest(str, null, str3, str4, formatUtcTime, formatUtcTime2, valueOf, (int) TimeUnit.MILLISECONDS.toSeconds(getSettings().getDvrStartTime(this.providerId, valueOf).intValue()), (int) TimeUnit.MILLISECONDS.toSeconds(getSettings().getDvrStopTime(this.providerId, valueOf).intValue()), Boolean.FALSE, Boolean.FALSE, "UntilDeleted", "Emby"));
            } catch (Exception e) {
                Log.e("gi.a", "Unhandled exception when adding timer details", e);
                return false;
            }
        } else {
            try {
                // Here the second identifier alone stands in for str3, str4 and the times, so no
                // time check is needed.
                if (str == null) {
                    Log.e("gi.a", "Not enough data to add timer");
                    return false;
                }
                Gson jsonParser2 = new Gson();
                Integer valueOf2 = 0;
                json = jsonParser2.toJson(new SeriesTimerRequest(str, str2, null, null, null, null, valueOf2, (int) TimeUnit.MILLISECONDS.toSeconds(getSettings().getDvrStartTime(this.providerId, valueOf2).intValue()), (int) TimeUnit.MILLISECONDS.toSeconds(getSettings().getDvrStopTime(this.providerId, valueOf2).intValue()), Boolean.FALSE, Boolean.FALSE, "UntilDeleted", "Emby"));
            } catch (Exception e) {
                Log.e("gi.a", "Unhandled exception when adding timer details", e);
                return false;
            }
        }
        try {
            // As in scheduleRecording, the listener runs whatever the status, and a lookup error
            // delivers null.
            sendRequest("POST", RequestBody.create(json, MediaType.get("application/json; charset=utf-8")), "/LiveTv/Timers", null, new EpgSource.StatusListener() {
                @Override
                public final void onStatus(int i, String result) {
                    if (resultCallback != null) {
                        ProgramEntry program = null;
                        try {
                            program = JellyfinLiveTvService.this.findProgram(str, str2, l, l2);
                        } catch (Exception unused2) {
                        }
                        resultCallback.onResult(program);
                    }
                }
            });
            return true;
        } catch (TimeoutException unused2) {
            return false;
        } catch (Exception e2) {
            Log.e("gi.a", "Unhandled exception when adding timer details", e2);
            return false;
        }
    }

    /**
     * z selects what to delete: true removes series timer str2, false removes single timer str,
     * each through a queued DELETE. A missing id for the chosen kind logs and returns false
     * without a request.
     */
    @Override
    public final boolean deleteRecording(String str, String str2, boolean z, ResultCallback<Boolean> resultCallback) {
        try {
            if (z) {
                if (str2 == null) {
                    Log.e("gi.a", "Not enough data to delete schedule");
                    return false;
                }
                // Both delete callbacks report true on any answer, so resultCallback does not
                // learn whether the server accepted the delete.
                sendRequest("DELETE", null, "/LiveTv/SeriesTimers/" + str2, null, new DeleteSeriesTimerCallback(resultCallback));
                return true;
            } else if (str == null) {
                Log.e("gi.a", "Not enough data to delete timer");
                return false;
            } else {
                sendRequest("DELETE", null, "/LiveTv/Timers/" + str, null, new DeleteTimerCallback(resultCallback));
                return true;
            }
        } catch (TimeoutException unused) {
        } catch (Exception e) {
            Log.e("gi.a", "Unhandled exception when deleting timer", e);
        }
        return false;
    }

    /**
     * Lists recording rules from /LiveTv/SeriesTimers as RecordingEntry values with the rule id,
     * channel id, padding seconds, day mask and a Program summary.
     */
    @Override
    public final ArrayList getRecordings() throws IOException, TimeoutException {
        try {
            SeriesTimerResult seriesTimerResult = new Gson().fromJson(executeRequest("GET", "/LiveTv/SeriesTimers"), SeriesTimerResult.class);
            ArrayList arrayList = new ArrayList();
            if (seriesTimerResult != null) {
                for (SeriesTimerInfo seriesTimerInfo : seriesTimerResult.getItems()) {
                    String id = seriesTimerInfo.getId();
                    String channelId = seriesTimerInfo.getChannelId();
                    Integer prePaddingSeconds = seriesTimerInfo.getPrePaddingSeconds();
                    Integer postPaddingSeconds = seriesTimerInfo.getPostPaddingSeconds();
                    // Day names become toDayBitmask's mask, so a rule for every day, or for none,
                    // reads back as null.
                    Integer dayBitmask = toDayBitmask(seriesTimerInfo.getDays());
                    String programId = seriesTimerInfo.getProgramId();
                    // Title falls back to the rule's name.
                    String title = seriesTimerInfo.getTitle() != null ? seriesTimerInfo.getTitle() : seriesTimerInfo.getName();
                    Long duration = null;
                    // Start and duration are set only for rules without a programme id that have
                    // both dates, e.g. dates 3,600,000 ms apart give a one-hour duration; rules
                    // with a programme id leave both null.
                    Long startTime = seriesTimerInfo.getProgramId() == null && seriesTimerInfo.getStartDate() != null && seriesTimerInfo.getEndDate() != null ? Long.valueOf(parseUtcTime(seriesTimerInfo.getStartDate())) : null;
                    if (seriesTimerInfo.getProgramId() == null && seriesTimerInfo.getStartDate() != null && seriesTimerInfo.getEndDate() != null) {
                        duration = Long.valueOf(parseUtcTime(seriesTimerInfo.getEndDate()) - parseUtcTime(seriesTimerInfo.getStartDate()));
                    }
                    String overview = seriesTimerInfo.getOverview();
                    // Without its own primary tag, the image uses the parent primary tag keyed by
                    // the programme id; when that tag is null too, there is no image.
                    String imageUrl = (seriesTimerInfo.getImageTags() == null || seriesTimerInfo.getImageTags().getPrimary() == null) ? getPrimaryImageUrl(seriesTimerInfo.getProgramId(), seriesTimerInfo.getParentPrimaryImageTag()) : getImageUrl(seriesTimerInfo.getId(), seriesTimerInfo.getImageTags());
                    arrayList.add(new RecordingEntry(id, channelId, prePaddingSeconds, postPaddingSeconds, dayBitmask, new Program(programId, title, startTime, duration, overview, null, null, null, new String[0], imageUrl, null, null, Boolean.FALSE, null)));
                }
            }
            return arrayList;
        } catch (TimeoutException e) {
            throw e;
        } catch (Exception e2) {
            Log.e("gi.a", "Unhandled exception when getting schedules", e2);
            throw e2;
        }
    }

    /**
     * Edits existing series timer str by posting fresh paddings and days to
     * /LiveTv/SeriesTimers/str; every other field in the body is null or a fixed default. A
     * padding of 300000 ms is sent as 300 seconds.
     */
    @Override
    public final boolean requestRecording(String str, Long l, Long l2, Integer num, Integer num2, Integer num3, SetupObserver setupObserver) {
        try {
            Gson jsonParser = new Gson();
            Integer valueOf = 0;
            Integer prePadding = num != null ? (int) TimeUnit.MILLISECONDS.toSeconds(num.intValue()) : (int) TimeUnit.MILLISECONDS.toSeconds(getSettings().getDvrStartTime(this.providerId, valueOf).intValue());
            Integer postPadding = num2 != null ? (int) TimeUnit.MILLISECONDS.toSeconds(num2.intValue()) : (int) TimeUnit.MILLISECONDS.toSeconds(getSettings().getDvrStopTime(this.providerId, valueOf).intValue());
            Boolean bool = Boolean.FALSE;
            String[] dayNames = toDayNames(num3);
            String json = jsonParser.toJson(new TimerRequest(null, null, null, null, null, null, valueOf, prePadding, postPadding, bool, bool, "UntilDeleted", Boolean.TRUE, Boolean.TRUE, bool, valueOf, Boolean.TRUE, dayNames, "Emby"));
            // UserCallback is given setupObserver and the timer id to report the server's answer.
            sendRequest("POST", RequestBody.create(json, MediaType.get("application/json; charset=utf-8")), "/LiveTv/SeriesTimers/" + str, null, new UserCallback(this, setupObserver, str));
            return true;
        } catch (TimeoutException unused) {
            return false;
        } catch (Exception e) {
            Log.e("gi.a", "Unhandled exception when editing schedule", e);
            return false;
        }
    }

    /**
     * Mirrors getChannelPage for series: library views of type "tvshows", filtered by the stored
     * series categories, one recursive /Items request each, and a failure in any library aborts
     * the whole list. These Series carry list fields only; loadPrograms supplies details and
     * episodes.
     */
    @Override
    public final SeriesSlice getProgramPage() throws IOException {
        try {
            ArrayList arrayList = new ArrayList();
            ArrayList seriesCategories = getSettings().getSeriesCategories(this.providerId);
            Iterator it = getSeriesList().iterator();
            while (it.hasNext()) {
                SeriesCategory seriesCategory = (SeriesCategory) it.next();
                try {
                    if (seriesCategories.isEmpty() || seriesCategories.contains(seriesCategory.getSeriesCategoryId())) {
                        SeriesResult seriesResult = new Gson().fromJson(executeRequest("GET", "/Items?parentId=" + seriesCategory.getSeriesCategoryId() + "&includeItemTypes=Series&Recursive=true"), SeriesResult.class);
                        if (seriesResult != null && seriesResult.getItems() != null) {
                            for (SeriesItem seriesItem : (List<SeriesItem>) seriesResult.getItems()) {
                                arrayList.add(new Series(seriesItem.getId(), new String[]{seriesCategory.getSeriesCategoryId()}, seriesItem.getName(), null, null, null, seriesItem.getProductionYear() != null ? seriesItem.getProductionYear().toString() : null, getBackdropUrl(seriesItem.getBackdropImageTags(), seriesItem.getId()), getImageUrl(seriesItem.getId(), seriesItem.getImageTags()), null, null, seriesItem.getCommunityRating(), null, null, null, null, null, null));
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("gi.a", "Unhandled exception when parsing movies", e);
                    throw e;
                }
            }
            return new SeriesSlice(arrayList, arrayList.size(), 0);
        } catch (TimeoutException e2) {
            throw new IOException(e2);
        } catch (Exception e3) {
            Log.e("gi.a", "Unhandled exception when getting series", e3);
            throw e3;
        }
    }

    /**
     * Fetches one item's details by id in a queued request and answers with a partial Movie
     * holding only id, overview, genres, directors, actors and the getTmdb provider id as a
     * number. resultCallback is called without a null check, and receives null when the body is
     * missing or can't be parsed.
     */
    @Override
    public final boolean loadSeries(String str, final ResultCallback<Movie> resultCallback) {
        try {
            sendRequest("GET", null, "/Items/" + str + "?userId={UserId}", null, new EpgSource.StatusListener() {
                @Override
                public final void onStatus(int i, String result) {
                    JellyfinLiveTvService service = JellyfinLiveTvService.this;
                    Movie movie = null;
                    if (result != null) {
                        try {
                            MovieItem movieItem = new Gson().fromJson(result, MovieItem.class);
                            if (movieItem != null) {
                                String id = movieItem.getId();
                                String overview = movieItem.getOverview();
                                String[] genres = movieItem.getGenres();
                                // People are split by type, and people of any other type are
                                // dropped.
                                String[] directors = (String[]) filterIdsByType(service, movieItem.getPeople(), "Director").toArray(new String[0]);
                                String[] actors = (String[]) filterIdsByType(service, movieItem.getPeople(), "Actor").toArray(new String[0]);
                                // The provider id text goes through DeviceUtils.toInt; it stays
                                // null when the item has no such id.
                                Integer externalId = movieItem.getProviderIds() != null && movieItem.getProviderIds().getTmdb() != null ? Integer.valueOf(DeviceUtils.toInt(movieItem.getProviderIds().getTmdb())) : null;
                                movie = new Movie(id, null, null, overview, genres, null, null, null, null, null, directors, actors, null, null, null, null, null, externalId, null, null);
                            }
                        } catch (Exception e) {
                            Log.e("gi.a", "Unhandled exception when parsing movie details", e);
                        }
                    }
                    resultCallback.onResult(movie);
                }
            });
            return true;
        } catch (TimeoutException unused) {
        } catch (Exception e) {
            Log.e("gi.a", "Unhandled exception when getting movie details", e);
        }
        return false;
    }

    /**
     * Fetches series str, then, inside the listener, its episodes with a second, blocking request,
     * and answers with a Series holding only details and episodes. A failed episode fetch is
     * logged and yields a series without episodes; a missing or unparsable series body yields
     * null.
     */
    @Override
    public final boolean loadPrograms(final String str, final ResultCallback<Series> resultCallback) {
        try {
            sendRequest("GET", null, "/Items/" + str + "?userId={UserId}", null, new EpgSource.StatusListener() {
                @Override
                public final void onStatus(int i, String result) {
                    JellyfinLiveTvService service = JellyfinLiveTvService.this;
                    SeriesItem seriesItem;
                    Series series;
                    if (result != null && (seriesItem = parseSeriesItem(result)) != null) {
                        ArrayList episodes = new ArrayList();
                        EpisodeResult episodeResult;
                        try {
                            // executeRequest blocks the thread running this listener until the
                            // episode list arrives.
                            String response = service.executeRequest("GET", "/Shows/" + str + "/Episodes?userId={UserId}");
                            episodeResult = new Gson().fromJson(response, EpisodeResult.class);
                        } catch (Exception e) {
                            Log.e("gi.a", "Unhandled exception when getting episodes", e);
                            episodeResult = null;
                        }
                        if (episodeResult != null && episodeResult.getItems() != null) {
                            for (EpisodeItem episodeItem : (List<EpisodeItem>) episodeResult.getItems()) {
                                String id = episodeItem.getId();
                                // The season slot is filled with the season name text.
                                String seasonId = episodeItem.getSeasonName();
                                String indexNumber = episodeItem.getIndexNumber() != null ? episodeItem.getIndexNumber().toString() : null;
                                String name = episodeItem.getName();
                                String overview = episodeItem.getOverview();
                                // Same ticks-to-ms division as for movies: 27,000,000,000 ticks
                                // give 2,700,000 ms, 45 minutes.
                                Integer duration = episodeItem.getRunTimeTicks() != null ? Integer.valueOf((int) (episodeItem.getRunTimeTicks().longValue() / 10000)) : null;
                                // The air date exists only when a premiere date is present; it is
                                // parsed to ms, then formatted by DeviceUtils.formatDate.
                                String airDate = episodeItem.getPremiereDate() != null ? DeviceUtils.formatDate(parseUtcTime(episodeItem.getPremiereDate())) : null;
                                String communityRating = episodeItem.getCommunityRating();
                                String imageUrl = service.getImageUrl(episodeItem.getId(), episodeItem.getImageTags());
                                String streamUrl = service.baseUrl + "/Videos/" + episodeItem.getId() + "/stream?static=true&mediaSourceId=" + episodeItem.getId();
                                episodes.add(new SeriesEpisode(id, seasonId, indexNumber, name, overview, duration, airDate, communityRating, imageUrl, streamUrl, null, null, null, null));
                            }
                        }
                        String overview = seriesItem.getOverview();
                        String[] genres = seriesItem.getGenres();
                        String[] directors = (String[]) filterIdsByType(service, seriesItem.getPeople(), "Director").toArray(new String[0]);
                        String[] actors = (String[]) filterIdsByType(service, seriesItem.getPeople(), "Actor").toArray(new String[0]);
                        // An empty episode list is passed on as null, not as an empty list.
                        ArrayList episodeList = !episodes.isEmpty() ? episodes : null;
                        Integer externalId = seriesItem.getProviderIds() != null && seriesItem.getProviderIds().getTmdb() != null ? Integer.valueOf(DeviceUtils.toInt(seriesItem.getProviderIds().getTmdb())) : null;
                        series = new Series(null, null, null, overview, genres, null, null, null, null, directors, actors, null, null, null, null, episodeList, externalId, null);
                    } else {
                        series = null;
                    }
                    resultCallback.onResult(series);
                }
            });
            return true;
        } catch (TimeoutException unused) {
        } catch (Exception e) {
            Log.e("gi.a", "Unhandled exception when getting series details", e);
        }
        return false;
    }

    /**
     * Returns null instead of throwing on malformed JSON, so loadPrograms treats a bad body like a
     * missing one.
     */
    private static SeriesItem parseSeriesItem(String result) {
        try {
            return new Gson().fromJson(result, SeriesItem.class);
        } catch (Exception e) {
            Log.e("gi.a", "Unhandled exception when parsing series details", e);
            return null;
        }
    }

    /**
     * Same as getSchedules but for views of type "tvshows", numbered by their position in the
     * result.
     */
    @Override
    public final ArrayList getSeriesList() throws IOException {
        try {
            ArrayList arrayList = new ArrayList();
            CollectionResult collectionResult = new Gson().fromJson(executeRequest("GET", "/UserViews?userId={UserId}"), CollectionResult.class);
            if (collectionResult != null && collectionResult.getItems() != null) {
                for (CollectionItem collectionItem : (List<CollectionItem>) collectionResult.getItems()) {
                    if ("tvshows".equals(collectionItem.getCollectionType())) {
                        String id = collectionItem.getId();
                        String name = collectionItem.getName();
                        arrayList.add(new SeriesCategory(null, Integer.valueOf(arrayList.size()), null, id, name, null));
                    }
                }
            }
            return arrayList;
        } catch (TimeoutException e) {
            throw new IOException(e);
        } catch (Exception e2) {
            Log.e("gi.a", "Unhandled exception when getting series categories", e2);
            throw e2;
        }
    }

    /**
     * Queues GET /System/Info, and ServerInfoCallback passes the server version to eventListener;
     * true only means the request was queued.
     */
    @Override
    public final boolean loadSchedules(EventListener<RequestParams> eventListener) {
        try {
            sendRequest("GET", null, "/System/Info", null, new ServerInfoCallback(eventListener));
            return true;
        } catch (TimeoutException unused) {
        } catch (Exception e) {
            Log.e("gi.a", "Unhandled exception when getting server details", e);
        }
        return false;
    }

    /**
     * Answers at once, on the caller's thread, with a fixed BackendCapabilities; no request is
     * made.
     */
    @Override
    public final boolean loadCategories(ResultCallback<BackendCapabilities> resultCallback) {
        resultCallback.onResult(new BackendCapabilities(true, true, false, true, false, false, 10));
        return true;
    }

    /**
     * Posts a playback-info request for item str, with the literal "{UserId}" as user id in the
     * body; PlaybackInfoCallback answers with the first media source's live stream id and path.
     */
    @Override
    public final boolean loadEpgEntries(String str, ResultCallback<Programme> resultCallback) {
        try {
            String json = new Gson().toJson(new PlaybackInfoRequest("{UserId}", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, Boolean.TRUE));
            sendRequest("POST", RequestBody.create(json, MediaType.get("application/json; charset=utf-8")), "/Items/" + str + "/PlaybackInfo", 1, new PlaybackInfoCallback(resultCallback));
            return true;
        } catch (TimeoutException unused) {
        } catch (Exception e) {
            Log.e("gi.a", "Unhandled exception when getting stream details", e);
        }
        return false;
    }

    /**
     * Needs no request: str2 is handed back as a Programme on a new thread, so resultCallback does
     * not run on the caller's thread.
     */
    @Override
    public final boolean loadChannelStreams(String str, String str2, ResultCallback<Programme> resultCallback) {
        new Thread(new ChannelStreamInfoRunnable(str2, resultCallback)).start();
        return true;
    }

    /**
     * Lists single timers from /LiveTv/Timers in server order; addTimerEntry drops the cancelled
     * ones.
     */
    @Override
    public final ArrayList getProgramsList() throws IOException, TimeoutException {
        try {
            TimerResult timerResult = new Gson().fromJson(executeRequest("GET", "/LiveTv/Timers"), TimerResult.class);
            ArrayList arrayList = new ArrayList();
            for (TimerInfo timerInfo : timerResult.getItems()) {
                addTimerEntry(timerInfo, arrayList);
            }
            return arrayList;
        } catch (TimeoutException e) {
            throw e;
        } catch (Exception e2) {
            Log.e("gi.a", "Unhandled exception when getting timers", e2);
            throw e2;
        }
    }

    /**
     * Same playback-info request as loadEpgEntries, but untagged and answered through
     * StreamDetailsCallback, which is given this service and callback. If queuing fails, the
     * failure is only logged and callback is not called.
     */
    @Override
    public final void fillRequestFields(String str, String str2, app.playback.RecordingStreamCallback callback) {
        try {
            String json = new Gson().toJson(new PlaybackInfoRequest("{UserId}", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, Boolean.TRUE));
            sendRequest("POST", RequestBody.create(json, MediaType.get("application/json; charset=utf-8")), "/Items/" + str + "/PlaybackInfo", null, new StreamDetailsCallback(this, callback));
        } catch (TimeoutException unused) {
        } catch (Exception e) {
            Log.e("gi.a", "Unhandled exception when getting recording stream details", e);
        }
    }

    /**
     * Like loadChannelStreams, hands str2 back on a new thread, here through
     * RecordingStreamInfoRunnable, without a request.
     */
    @Override
    public final boolean loadStreams(String str, String str2, ResultCallback<Programme> resultCallback) {
        new Thread(new RecordingStreamInfoRunnable(str2, resultCallback)).start();
        return true;
    }

    /**
     * Always true; no login step is checked here.
     */
    @Override
    public final boolean isAuthenticated() {
        return true;
    }

    /**
     * Closes live stream str by posting an empty JSON body to /LiveStreams/Close, with
     * TokenCallback reporting to billingResultHandler; true means only that the request was
     * queued.
     */
    @Override
    public final boolean loadImages(String str, BillingResultHandler billingResultHandler) {
        try {
            sendRequest("POST", RequestBody.create("", MediaType.get("application/json; charset=utf-8")), "/LiveStreams/Close?liveStreamId=" + str, null, new TokenCallback(billingResultHandler));
            return true;
        } catch (TimeoutException unused) {
            return false;
        } catch (Exception e) {
            Log.e("gi.a", "Unhandled exception when stopping stream", e);
            return false;
        }
    }

    /**
     * Checks the setup in three cases: an empty normalizedUrl reports 12 at once, a zero flags
     * value reports 13 at once, and otherwise the server info request runs and SetupResultReporter
     * relays its outcome to syncResultCallback.
     */
    @Override
    public final boolean loadSettings(SyncResultCallback syncResultCallback) {
        try {
            if (TextUtils.isEmpty(this.normalizedUrl)) {
                syncResultCallback.onResult(12);
            } else {
                if (this.flags != 0) {
                    // Returns loadSchedules' result, so false when the request could not be
                    // queued.
                    return loadSchedules(new SetupResultReporter(syncResultCallback));
                }
                syncResultCallback.onResult(13);
            }
            return true;
        } catch (Exception e) {
            Log.e("gi.a", "Unhandled exception when validating", e);
            return false;
        }
    }

    /**
     * Deletes recording str with a blocking DELETE; true only when the server answers with a
     * success status, false on timeout or any other error.
     */
    @Override
    public final boolean supportsChannel(String str) {
        try {
            executeRequest("DELETE", "/LiveTv/Recordings/" + str);
            return true;
        } catch (TimeoutException unused) {
            return false;
        } catch (Exception e) {
            Log.e("gi.a", "Unhandled exception when deleting recording", e);
            return false;
        }
    }

    /**
     * Deletes single timer str with a blocking DELETE, the synchronous form of deleteRecording's
     * timer branch; a null str logs and returns false.
     */
    @Override
    public final boolean cancelRecording(String str, String str2, boolean z) {
        try {
            if (str == null) {
                Log.e("gi.a", "Not enough data to delete timer");
                return false;
            }
            executeRequest("DELETE", "/LiveTv/Timers/" + str);
            return true;
        } catch (TimeoutException unused) {
            return false;
        } catch (Exception e) {
            Log.e("gi.a", "Unhandled exception when deleting timer", e);
            return false;
        }
    }
}
