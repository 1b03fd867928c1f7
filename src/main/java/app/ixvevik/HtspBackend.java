/*
 * Adapts an HTSP server connection to the EpgSource contract. Channel, tag, recording, timer and
 * schedule lists are built from maps held on a per-provider HtspConnection, and edits and playback
 * actions become HTSP messages. Server calls go through that connection's transport, either
 * blocking with request or asynchronous with sendAsync and a callback. Methods that read the
 * cached maps call awaitReady first. For playback, loadEpgEntries allocates a subscription id and
 * stores a TimedValue for it in pendingDeletions, which loadEpisodes and findRecordingKey later
 * read back by the same id.
 */
package app.ixvevik;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.epg2.ClientBase;
import app.epg2.EpgSource;
import app.epg2.EventListener;
import app.epg2.ResultCallback;
import app.iptv.model.BackendCapabilities;
import app.iptv.model.Channel;
import app.iptv.model.ChannelList;
import app.iptv.model.ContentItem;
import app.iptv.model.Program;
import app.iptv.model.ProgramEntry;
import app.iptv.model.Programme;
import app.iptv.model.RecordingEntry;
import app.iptv.model.RequestParams;
import app.iptv.model.Tag;
import app.media.EpgResult;
import app.live.EpisodeCallback;
import app.playback.PlaybackController;
import app.playback.SubscribeCallback;
import app.playback.UnsubscribeCallback;
import app.settings2.Availability;
import app.ui.SetupObserver;
import app.enigma2.timers.KeyInterceptor;
import app.wiring.BillingResultHandler;
import se.elvinix.tvlibrary.core.ui.SyncResultCallback;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class HtspBackend extends EpgSource {
    private static final String TAG = "wi.p";
    /**
     * Five seconds, the longest awaitReady waits for the initial sync before it throws
     * TimeoutException.
     */
    public static final long TIMEOUT_MS = TimeUnit.SECONDS.toMillis(5);
    /**
     * 90 minutes, which is 5400 seconds. loadEpgEntries requests this timeshift period only for
     * one fixed provider uuid.
     */
    public static final long TIMESHIFT_PERIOD_SECONDS = TimeUnit.MINUTES.toSeconds(90);

    /**
     * Looks up the HtspConnection pooled for providerId in the static HtspConnection.connections
     * map and creates one on first use, so all backends for the same provider share one
     * connection. initialize is then called with this backend's settings on every call, whether
     * the connection is new or reused.
     */
    private static HtspConnection connectionFor(
        Context context, int providerId, Boolean enabled, String host, int port,
        Boolean usesHostTls, Boolean useCleartext, Boolean legacyMode,
        String username, String password, String profile,
        Map<String, String> map, String normalizedUrl, boolean interactive
    ) {
        HashMap<Integer, HtspConnection> poolMap = HtspConnection.connections;

        // Both the check and the read happen under the lock, so two threads never create two
        // connections and no read overlaps a write to the shared map.
        HtspConnection connection;
        synchronized (HtspConnection.class) {
            if (!poolMap.containsKey(providerId)) {
                poolMap.put(providerId, new HtspConnection());
            }
            connection = poolMap.get(providerId);
        }

        connection.initialize(
            context, enabled, host, port, usesHostTls,
            useCleartext, legacyMode, username,
            password, profile, normalizedUrl, map, interactive
        );

        return connection;
    }

    /**
     * connectionFor runs before super because its result is a constructor argument. The rest of
     * the class casts httpDownloader to HtspConnection, which would throw ClassCastException if it
     * held anything else.
     */
    public HtspBackend(
        Context context, Availability availability, int providerId,
        Boolean enabled, String name, String host, int port,
        Boolean usesHostTls, Boolean useCleartext, Boolean legacyMode,
        String username, String password, String profile, Map map,
        String normalizedUrl, boolean interactive
    ) {
        super(
            context, availability, providerId, name, host, port, username, password, map,
            connectionFor(
                context, providerId, enabled, host, port, usesHostTls, useCleartext,
                legacyMode, username, password, profile, map, normalizedUrl, interactive
            )
        );
    }

    /**
     * Maps a numeric content type to at most one category label by testing ranges in order, and
     * the first matching branch wins. For example, 65 falls in 64 to 76 and yields SPORTS, while
     * 21 and 48 to 51 all yield ENTERTAINMENT.
     */
    public static String[] getCategories(Long contentType) {
        final ArrayList<String> categoryList = new ArrayList<>();

        if (contentType != null) {
            // MOVIES
            if ((contentType >= 16L && contentType <= 19L)
                || contentType == 22L
                || (contentType >= 118L && contentType <= 119L)) {
                categoryList.add("MOVIES");
            // COMEDY
            } else if (contentType == 20L) {
                categoryList.add("COMEDY");
            // ENTERTAINMENT
            } else if (contentType == 21L) {
                categoryList.add("ENTERTAINMENT");
            // DRAMA
            } else if (contentType == 23L) {
                categoryList.add("DRAMA");
            // NEWS
            } else if (contentType >= 32L && contentType <= 34L) {
                categoryList.add("NEWS");
            // EDUCATION
            } else if ((contentType >= 35L && contentType <= 40L)
                || contentType == 86L
                || (contentType >= 90L && contentType <= 93L)
                || (contentType >= 120L && contentType <= 121L)
                || contentType == 128L
                || contentType == 150L) {
                categoryList.add("EDUCATION");
            // ENTERTAINMENT
            } else if (contentType >= 48L && contentType <= 51L) {
                categoryList.add("ENTERTAINMENT");
            // LIFE_STYLE
            } else if (contentType == 52L
                || (contentType >= 54L && contentType <= 57L)
                || contentType == 160L
                || (contentType >= 163L && contentType <= 165L)
                || contentType == 167L) {
                categoryList.add("LIFE_STYLE");
            // SHOPPING
            } else if (contentType == 58L || contentType == 166L) {
                categoryList.add("SHOPPING");
            // TRAVEL
            } else if (contentType == 53L || contentType == 161L) {
                categoryList.add("TRAVEL");
            // SPORTS
            } else if (contentType >= 64L && contentType <= 76L) {
                categoryList.add("SPORTS");
            // FAMILY_KIDS
            } else if (contentType >= 80L && contentType <= 85L) {
                categoryList.add("FAMILY_KIDS");
            // ANIMAL_WILDLIFE
            } else if (contentType == 87L || contentType == 145L) {
                categoryList.add("ANIMAL_WILDLIFE");
            // TECH_SCIENCE
            } else if ((contentType >= 88L && contentType <= 89L)
                || contentType == 129L
                || contentType == 144L
                || (contentType >= 146L && contentType <= 148L)) {
                categoryList.add("TECH_SCIENCE");
            // MUSIC
            } else if (contentType >= 96L && contentType <= 102L) {
                categoryList.add("MUSIC");
            // ARTS
            } else if ((contentType >= 112L && contentType <= 119L)
                || (contentType >= 122L && contentType <= 123L)
                || contentType == 162L) {
                categoryList.add("ARTS");
            }
        }

        // A null or unmatched content type returns an empty array, never null.
        return categoryList.toArray(new String[categoryList.size()]);
    }

    /**
     * Paths that begin with imagecache/ are streamed through the connection's download method. Any
     * other path, or a null path, goes to the superclass, and the chosen call's boolean is
     * returned.
     */
    @Override
    public boolean writeStream(
        Context context, String path, OutputStream outputStream, Integer sizeHint
    ) throws java.io.IOException {
        if (
            path != null &&
            path.startsWith("imagecache/")
        ) {
            return ((HtspConnection) this.httpDownloader).download(
                path, outputStream, sizeHint
            );
        }

        return super.writeStream(context, path, outputStream, sizeHint);
    }

    /**
     * Returns at once when the latch count is already zero. Otherwise it waits at most TIMEOUT_MS
     * and throws TimeoutException if the latch is still not released; an interrupt while waiting
     * surfaces as InterruptedException.
     */
    public void awaitReady() throws InterruptedException, TimeoutException {
        if (
            ((HtspConnection) this.httpDownloader).initialSyncLatch.getCount() != 0 &&
            !((HtspConnection) this.httpDownloader).initialSyncLatch
                .await(TIMEOUT_MS, TimeUnit.MILLISECONDS)
        ) {
            throw new TimeoutException();
        }
    }

    /**
     * Builds one Tag for each entry of the connection's tags map, with the map key as the id and
     * tagName as the name. The order is tagIndex when that value is a Long, and 0 otherwise.
     */
    @Override
    public ArrayList<Tag> getChannels() throws InterruptedException, TimeoutException {
        try {
            final ArrayList<Tag> tagList = new ArrayList<>();

            awaitReady();

            for (Map.Entry<Long, Map<String, Object>> entrySet :
                ((HtspConnection) this.httpDownloader).tags.entrySet()) {
                String tagId = entrySet.getKey().toString();
                // An entry without tagName throws NullPointerException here, which the catch below
                // logs and rethrows, so one bad tag fails the whole call.
                String tagName = entrySet.getValue().get("tagName").toString();

                Integer order = 0;

                if (entrySet.getValue().get("tagIndex") instanceof Long)
                    order = (int) (long)
                        Long.valueOf(entrySet.getValue().get("tagIndex").toString());

                tagList.add(new Tag(
                    null, order, null, tagId, tagName, null
                ));
            }

            return tagList;
        } catch (Exception e){
            Log.e(TAG, "Unhandled exception when getting channel tags", e);
            throw e;
        }
    }

    /**
     * Builds the sorted channel list from the connection's channels map and applies the provider's
     * tag selection as a filter. Each Channel carries its id, name, display number, icon and its
     * tag ids as strings.
     */
    @Override
    public ChannelList getChannelLookup() throws InterruptedException, TimeoutException {
        try {
            final ArrayList<Channel> channelList = new ArrayList<>();
            // This is read before awaitReady. Its strings are compared against the String.valueOf
            // tag ids built for each channel below.
            final ArrayList<String> hiddenTags = getSettings().getSelectedTags(providerId);

            awaitReady();

            for (Map.Entry<Long, Map<String, Object>> entrySet :
                ((HtspConnection) this.httpDownloader).channels.entrySet()) {
                final ArrayList<String> copiedTags = new ArrayList<>();

                // Every channel entry must carry a tags list; a missing list throws
                // NullPointerException and the whole lookup fails.
                for (Long tagId : (List<Long>) entrySet.getValue().get("tags")) {
                    copiedTags.add(String.valueOf(tagId));
                }

                // When the selection is not empty, a channel is kept only if at least one of its
                // tags is in hiddenTags; an empty selection keeps every channel. For example,
                // selection 3 keeps a channel tagged 3 and 7 and drops one tagged 5.
                if (hiddenTags.size() > 0 && Collections.disjoint(copiedTags, hiddenTags)) {
                    continue;
                }

                String channelId = String.valueOf(entrySet.getKey());
                String displayName = (String) entrySet.getValue().get("channelName");
                String displayNumber;

                // A Long minor number gives major.minor text, so channelNumber 5 with
                // channelNumberMinor 1 gives 5.1. Otherwise only the major number is used.
                if (entrySet.getValue().get("channelNumberMinor") instanceof Long) {
                    displayNumber = String.format(
                        Locale.getDefault(), "%d.%d",
                        (Long) entrySet.getValue().get("channelNumber"),
                        (Long) entrySet.getValue().get("channelNumberMinor")
                    );
                } else {
                    // String.valueOf turns a missing channelNumber into the text null rather than
                    // a null reference.
                    displayNumber = String.valueOf(entrySet.getValue().get("channelNumber"));
                }

                Integer order = 0;
                String logotypeUrl = null;

                // Only a String icon is used; any other type leaves the logo null.
                if (entrySet.getValue().get("channelIcon") instanceof String) {
                    logotypeUrl = (String) entrySet.getValue().get("channelIcon");
                }

                channelList.add(new Channel(
                    channelId, null, displayName, displayNumber, order, logotypeUrl,
                    null, null, copiedTags.toArray(new String[0]), null, null, null,
                    null, null, null
                ));
            }

            // Sort channels by number
            Collections.sort(channelList, new ChannelNumberComparator());
            return new ChannelList(channelList);
        } catch (Exception e){
            Log.e(TAG, "Unhandled exception when getting channels", e);
            throw e;
        }
    }

    @Override
    public ClientBase getDownloader(){
        return (HtspConnection) this.httpDownloader;
    }

    /**
     * Fetches one channel's events with a blocking getEvents request instead of reading the cached
     * maps, so awaitReady is not needed. Server times are in seconds and are converted to
     * milliseconds.
     */
    @Override
    public EpgResult fetchChannelPrograms(String channelId) {
        try {
            final ArrayList<Program> programList = new ArrayList<>();

            final HtspClient transport = ((HtspConnection) this.httpDownloader).transport;
            final HtspMessage request = new PlainMessage("getEvents");
            request.put(Long.parseLong(channelId), "channelId");
            // maxTime is now plus 14 days, in seconds: 14 times 86,400,000 ms, which is
            // 1,209,600,000 ms, is added before dividing by 1000.
            request.put(
                (System.currentTimeMillis() + 14L * 24L * 60L * 60L * 1000L) / 1000L,
                "maxTime"
            );

            // Blocks the calling thread until the transport returns a reply or null.
            final HtspMessage response = transport.request(request);

            // A null reply, or one that carries an error field, falls through to an empty program
            // list, which is still returned as a normal EpgResult.
            if (response == null) {
            } else if (response.fields.containsKey("error")) {
            } else if (response.fields.containsKey("events")) {
                for (final Object obj : response.getList("events")) {
                    final Map<String, Object> map = (Map<String, Object>) obj;

                    // String.valueOf gives the text null for a missing eventId or title, so these
                    // two fields are never null references.
                    String programId = String.valueOf(map.get("eventId"));
                    String title = String.valueOf(map.get("title"));
                    Long start = null;
                    if (map.get("start") instanceof Long) {
                        // Start stays null unless the server value is a Long; 1,200 s becomes
                        // 1,200,000 ms.
                        start = (Long) map.get("start") * 1000L;
                    }
                    Long duration = null;
                    if (
                        map.get("start") instanceof Long &&
                        map.get("stop") instanceof Long
                    ) {
                        // Duration needs both ends as Long values: start 1,000 s and stop 2,800 s
                        // give 1,800,000 ms.
                        duration = ((Long) map.get("stop") -
                            (Long) map.get("start")) * 1000L;
                    }
                    String description = null;
                    if (
                        map.get("description") instanceof String &&
                        !TextUtils.isEmpty(map.get("description").toString())
                    ) {
                        // A non-empty subtitle is prefixed with one space, so subtitle Part 2 and
                        // description The end give Part 2 The end. Without a usable description
                        // the subtitle alone is used, even when it is empty. With neither field,
                        // description stays null.
                        description = String.format(
                            "%s%s",
                            map.get("subtitle") instanceof String &&
                            !TextUtils.isEmpty(map.get("subtitle").toString()) ?
                                map.get("subtitle").toString() + " " :
                            "",
                            map.get("description")
                        );
                    } else if (map.get("subtitle") instanceof String) {
                        description = map.get("subtitle").toString();
                    }
                    Long season = null;
                    if (map.get("seasonNumber") instanceof Long)
                        season = (Long) map.get("seasonNumber");
                    Long episode = null;
                    if (map.get("episodeNumber") instanceof Long)
                        episode = (Long) map.get("episodeNumber");
                    // Defaults to an empty array here, unlike getChannelGroups and
                    // getProgramsList, which leave categories null when contentType is absent.
                    String[] categories = new String[]{};
                    if (map.get("contentType") instanceof Long)
                        categories = getCategories((Long) map.get("contentType"));
                    String logotypeUrl = null;
                    if (map.get("image") instanceof String)
                        logotypeUrl = map.get("image").toString();
                    String ageRating = null;
                    if (map.get("ageRating") instanceof String)
                        ageRating = map.get("ageRating").toString();
                    String starRating = null;
                    if (map.get("starRating") instanceof String)
                        starRating = map.get("starRating").toString();

                    programList.add(new Program(
                        programId, title, start, duration, description, null,
                        season, episode, categories, logotypeUrl, ageRating,
                        starRating, false, null
                    ));
                }
            }

            return new EpgResult(2, programList);
        } catch (Exception e){
            Log.e(TAG, "Unhandled exception when getting epg", e);
            throw e;
        }
    }

    @Override
    public String getProviderName() {
        return "Tvheadend (HTSP)";
    }

    /**
     * Creates either a repeating autorec entry, when scheduleType is non-null, or a timerec entry
     * from explicit start and stop times; callback is used as the entry's name and title. The
     * message goes out with sendAsync and the outcome reaches resultCallback through
     * EntryLookupCallback, so true only means the request was queued. Missing required fields, or
     * any exception such as a non-numeric channelId in Long.parseLong, return false.
     */
    @Override
    public boolean scheduleRecording(
        String channelId, String scheduleType, String callback,
        String daysList, Long startTime, Long stopTime, Integer endHour,
        Integer monthOfYear, Integer devicePrefix, String[] genres,
        String programId, String resolver, Long sharedPreferences,
        Long notificationManager, ResultCallback<RecordingEntry> resultCallback
    ) {
        try {
            HtspMessage response;
            final EntryLookupCallback entryLookupCallback =
                new EntryLookupCallback(HtspBackend.this, resultCallback);

            if (scheduleType != null) {
                if (channelId != null && callback != null) {

                    final HtspMessage message = new AddAutorecEntryMessage(
                        "addAutorecEntry"
                    );
                    message.put(callback, "name");
                    message.put(callback, "title");
                    message.put(Long.parseLong(channelId), "channelId");

                    // Only the fields that were supplied are added; devicePrefix is sent unchanged
                    // as the daysOfWeek value.
                    if (devicePrefix != null) message.put(devicePrefix, "daysOfWeek");

                    // endHour and monthOfYear are treated as milliseconds and sent as whole
                    // minutes, so 300,000 becomes 5 and any value under 60,000 truncates to 0.
                    if (endHour != null)
                        message.put(
                            TimeUnit.MILLISECONDS.toMinutes(endHour),
                            "startExtra"
                        );

                    if (monthOfYear != null)
                        message.put(
                            TimeUnit.MILLISECONDS.toMinutes(monthOfYear),
                            "stopExtra"
                        );

                    ((HtspConnection) this.httpDownloader).transport
                        .sendAsync(message, entryLookupCallback);
                } else {
                    Log.e(TAG, "Not enough data to add repeat timer");
                    return false;
                }
            } else if (
                channelId == null || callback == null || startTime == null ||
                stopTime == null
            ) {
                Log.e(TAG, "Not enough data to add schedule");
                return false;
            } else {
                // This is the raw UTC offset of the configured zone in milliseconds, or 0 when the
                // provider has no zone set.
                long timeZoneOffset = 0L;

                if (
                    getSettings().getTimeZone(providerId) != null
                ) timeZoneOffset = TimeZone.getTimeZone(
                    getSettings().getTimeZone(providerId)
                ).getRawOffset();

                // Each day beginning is UTC midnight of that time minus the zone offset, and
                // AddTimerecEntryMessage sends the distance in minutes. With a +1 h offset of
                // 3,600,000 ms and startTime at 20:00 UTC, the day beginning is 23:00 UTC of the
                // previous day, so start is sent as 1260.
                response = new AddTimerecEntryMessage(
                    callback, channelId, startTime,
                    startTime - (startTime % TimeUnit.HOURS.toMillis(24L)) -
                        timeZoneOffset,
                    stopTime,
                    stopTime - (stopTime % TimeUnit.HOURS.toMillis(24L)) -
                        timeZoneOffset
                );

                if (devicePrefix != null) response.put(devicePrefix, "daysOfWeek");

                ((HtspConnection) this.httpDownloader).transport
                    .sendAsync(response, entryLookupCallback);
            }

            // This is reached only after a message was handed to sendAsync in one of the two
            // branches.
            return true;
        } catch (Exception e){
            Log.e(TAG, "Unhandled exception when adding schedule details", e);
            return false;
        }
    }

    /**
     * Lists finished and in-progress recordings from the connection's dvrEntries map as
     * ContentItems. Each carries start and duration in milliseconds, a combined description, a
     * schedule id, an image and an htsp uri. Entries in any other state, disabled entries, and
     * entries lacking path or dataSize are skipped.
     */
    @Override
    public ArrayList<ContentItem> getChannelGroups() throws InterruptedException, TimeoutException {
        try {
            final ArrayList<ContentItem> contentItemList = new ArrayList<>();

            Long adjustedEnd;
            String id;
            Long start;
            Long stop;
            String channelId;
            String description;
            Long duration;
            String scheduleId;
            String subtitle;
            String[] categories;
            String title;
            String uri;
            String logotypeUrl;

            awaitReady();

            final Long currentTime = System.currentTimeMillis();

            final Iterator<Map.Entry<String, Map<String, Object>>> iterator =
                ((HtspConnection) this.httpDownloader)
                    .dvrEntries.entrySet().iterator();

            Map.Entry<String, Map<String, Object>> entry;
            while (iterator.hasNext()) {
                entry = iterator.next();

                // enabled counts as on when it is absent or non-zero. A present value that is not
                // a Long throws ClassCastException and fails the whole call.
                if (
                    (
                        "recording".equals(entry.getValue().get("state")) ||
                        "completed".equals(entry.getValue().get("state"))
                    ) && 
                    (
                        entry.getValue().get("enabled") == null ||
                        ((Long) entry.getValue().get("enabled")) != 0L
                    ) &&
                    entry.getValue().get("path") != null &&
                    entry.getValue().get("dataSize") != null
                ) {
                    start = null;

                    if (entry.getValue().get("start") instanceof Long) {
                        // Start is pulled back by startExtra minutes: start 1,000 s with
                        // startExtra 2 gives 1,000,000 minus 120,000, which is 880,000 ms.
                        start = (Long) entry.getValue()
                            .get("start") * 1000L;

                        if (entry.getValue().get("startExtra") instanceof Long) {
                            start = start -
                                ((Long) entry.getValue()
                                    .get("startExtra") * 60L * 1000L);
                        }
                    }

                    stop = null;

                    if (entry.getValue().get("stop") instanceof Long) {
                        adjustedEnd = (Long) entry.getValue()
                            .get("stop") * 1000L;

                        if (entry.getValue().get("stopExtra") instanceof Long) {
                            adjustedEnd += ((Long) entry.getValue()
                                .get("stopExtra") * 60L * 1000L);
                        }

                        // Stop is the scheduled end plus stopExtra, capped at now, so a recording
                        // still in progress reports only the time elapsed so far.
                        stop = Math.min(adjustedEnd, currentTime);
                    }

                    description = null;

                    // The server's subtitle goes into description and its description goes into
                    // subtitle; the two are joined below.
                    if (entry.getValue().get("subtitle") instanceof String) {
                        description =
                            (String) entry.getValue().get("subtitle");
                    }

                    subtitle = null;

                    if (entry.getValue().get("description") instanceof String) {
                        subtitle =
                            (String) entry.getValue().get("description");
                    }

                    id = String.valueOf(entry.getKey());
                    channelId = null;

                    if (entry.getValue().get("channel") instanceof Long) {
                        channelId = String.valueOf(
                            entry.getValue().get("channel")
                        );
                    }

                    scheduleId = null;

                    // An autorecId takes precedence over a timerecId when both are strings.
                    if (entry.getValue().get("autorecId") instanceof String) {
                        scheduleId = (String) entry.getValue().get("autorecId");
                    } else if (
                        entry.getValue().get("timerecId") instanceof String
                    ) scheduleId = (String) entry.getValue().get("timerecId");

                    // Recordings without a String title are shown as a single dash.
                    title = "-";

                    if (entry.getValue().get("title") instanceof String) {
                        title = (String) entry.getValue().get("title");
                    }

                    // The server description is appended directly, with no separator, unless it
                    // equals the subtitle. Subtitle Ep 1 with description Pilot gives Ep 1Pilot;
                    // with no subtitle, the description is used alone.
                    if (
                        subtitle != null &&
                        (description == null || !description.equals(subtitle))
                    ) {
                        if (description == null) description = "";

                        description = description + subtitle;
                    }

                    logotypeUrl = null;

                    if (entry.getValue().get("image") instanceof String) {
                        logotypeUrl = (String) entry.getValue().get("image");
                    }

                    duration = null;

                    // Duration is null unless both ends are known, and the capped stop limits it
                    // to the time recorded so far.
                    if (start != null && stop != null) duration = stop - start;

                    // Builds a uri with scheme htsp and path segments source, the provider id,
                    // recording and the entry key, for example source/7/recording/42 for provider
                    // 7 and entry 42.
                    uri = new Uri.Builder()
                        .scheme("htsp").appendPath("source")
                        .appendPath(String.valueOf(providerId))
                        .appendPath("recording")
                        .appendPath(id).toString();

                    categories = null;

                    if (entry.getValue().get("contentType") instanceof Long) {
                        categories = getCategories(
                            (Long) entry.getValue().get("contentType")
                        );
                    }

                    contentItemList.add(new ContentItem(
                        start, duration, null, null, id, channelId, scheduleId,
                        title, description, logotypeUrl, null, uri, null, null,
                        categories
                    ));
                }
            }

            return contentItemList;
        } catch (Exception e){
            Log.e(TAG, "Unhandled exception when getting recordings", e);
            throw e;
        }
    }

    /**
     * Starts an AddTimerTask on a new thread with the given program, schedule and times, and
     * returns true as soon as the thread starts; the outcome arrives later through resultCallback.
     * The response callback built here turns a successful reply into the ProgramEntry found under
     * the returned id.
     */
    @Override
    public boolean searchPrograms(
        String programId, String scheduleType, String callback,
        String daysList, Long startTime, Long stopTime, String[] genres,
        String description, String imageUrl, String seriesId, Long seasonNumber,
        Long episodeNumber, ResultCallback<ProgramEntry> resultCallback
    ) {
        try {
            final HtspClient.ResponseCallback responseCallback;

            responseCallback = new HtspClient.ResponseCallback() {
                @Override
                public void onResponse(HtspMessage response) {
                    ProgramEntry programEntry = null;

                    if (resultCallback != null) {
                        // Only a reply with success equal to 1 and a Long id triggers the lookup.
                        // Any other reply, or a null reply, delivers null to resultCallback.
                        if (
                            response != null &&
                            response.getLong("success") != null &&
                            response.getLong("success") == 1L &&
                            response.getLong("id") != null
                        ) {
                            // The new entry may take a moment to show up; retry a few times
                            int retryCount = 3;
                            // Any exception during the lookups, including an interrupted sleep,
                            // ends polling silently and delivers whatever was found so far, which
                            // is null.
                            try {
                                // At most four lookups are made, with one-second sleeps between
                                // them. retryCount steps 3, 2, 1, 0, and the check after the
                                // fourth miss ends the loop, about three seconds in all.
                                while (true) {
                                    programEntry = findProgramById(
                                        String.valueOf(response.getLong("id"))
                                    );

                                    if (programEntry != null) break;

                                    if (retryCount-- <= 0) break;

                                    Thread.sleep(1000L);
                                }
                            } catch (Exception e) {
                            }
                        }
                        // This runs even when no entry was found, so each reply produces exactly
                        // one onResult call whenever resultCallback is non-null.
                        resultCallback.onResult(programEntry);
                    }
                }
            };

            new Thread(new AddTimerTask(
                HtspBackend.this, programId, scheduleType, startTime,
                stopTime, resultCallback, responseCallback, callback,
                daysList
            )).start();

            return true;
        } catch (Exception e){
            Log.e(TAG,"Unhandled exception when adding timer details", e);
            return false;
        }
    }

    /**
     * Runs cancelRecording, which makes blocking requests, on a new thread and passes its boolean
     * result to resultCallback. true only means the thread started; an exception thrown while
     * delivering the result is only logged.
     */
    @Override
    public boolean deleteRecording(
        String timerId, String scheduleId, boolean isSchedule,
        ResultCallback<Boolean> resultCallback
    ) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        resultCallback.onResult(
                            HtspBackend.this.cancelRecording(timerId, scheduleId, isSchedule)
                        );
                    } catch (Exception e){
                        Log.e(
                            TAG,"Unhandled exception when starting to" +
                            " delete timers", e
                        );
                    }
                }
            }).start();
            return true;
        } catch (Exception e){
            Log.e(TAG, "Unhandled exception when deleting timers", e);
            return false;
        }
    }

    /**
     * Lists schedule rules rather than single recordings: first every enabled autorec entry, then
     * every enabled timerec entry, each as a RecordingEntry wrapping a Program. Autorec entries
     * carry padding and days, while timerec entries carry a start and a duration placed on today's
     * date.
     */
    @Override
    public ArrayList<RecordingEntry> getRecordings() throws InterruptedException, TimeoutException {
        final long timeZoneOffset;

        try {
            final ArrayList<RecordingEntry> entryList = new ArrayList<>();

            awaitReady();

            for (Map.Entry<String, Map<String, Object>> entrySet :
                ((HtspConnection) this.httpDownloader)
                    .autorecEntries.entrySet()) {
                // An entry is skipped only when enabled is present and equal to 0; a missing
                // enabled counts as on.
                if (
                    entrySet.getValue().get("enabled") != null &&
                    ((Long) entrySet.getValue().get("enabled")) == 0L
                ) continue;

                String key = (String) entrySet.getKey();

                String channelId = null;

                if (entrySet.getValue().get("channel") instanceof Long) {
                    channelId = String.valueOf(
                        entrySet.getValue().get("channel")
                    );
                }

                Integer startTime = null;

                // Positive startExtra minutes become milliseconds, so 5 becomes 300,000. Zero, or
                // a value that is not a Long, leaves the field null.
                if (
                    entrySet.getValue().get("startExtra") instanceof Long &&
                    ((Long) entrySet.getValue().get("startExtra")) > 0L
                ) startTime = (int) TimeUnit.MINUTES.toMillis(
                    (Long) entrySet.getValue().get("startExtra")
                );

                Integer startExtraMinutes = null;

                // The stopExtra padding is converted the same way, stored in the variable named
                // startExtraMinutes, and passed as the RecordingEntry's fourth argument.
                if (
                    entrySet.getValue().get("stopExtra") instanceof Long &&
                    ((Long) entrySet.getValue().get("stopExtra")) > 0L
                ) startExtraMinutes = (int) TimeUnit.MINUTES.toMillis(
                    (Long) entrySet.getValue().get("stopExtra")
                );

                Integer days = null;

                // daysOfWeek is kept only when it is positive and not 127, which has all seven low
                // bits set. A value of 0 or 127, or a missing value, gives null; requestRecording
                // sends 127 for null, so the two methods agree.
                if (
                    entrySet.getValue().get("daysOfWeek") instanceof Long &&
                    ((Long) entrySet.getValue().get("daysOfWeek")) > 0 &&
                    ((Long) entrySet.getValue().get("daysOfWeek")) != 127
                ) days = ((Long) entrySet.getValue().get("daysOfWeek"))
                    .intValue();

                String title = null;

                if (
                    entrySet.getValue().get("name") instanceof String
                ) title = (String) entrySet.getValue().get("name");

                String description = null;

                // title becomes the description only when it differs from name, so an entry whose
                // title equals its name has no description.
                if (
                    entrySet.getValue().get("title") instanceof String &&
                    !entrySet.getValue().get("title")
                        .equals(entrySet.getValue().get("name"))
                ) description = (String) entrySet.getValue().get("title");

                entryList.add(new RecordingEntry(
                    key, channelId, startTime, startExtraMinutes, days,
                    new Program(
                        null, title, null, null, description, null,
                        null, null, new String[] {}, null, null, null,
                        false, null
                    ))
                );
            }

            // Computed once for all timerec entries, and 0 when the provider has no time zone set.
            timeZoneOffset = getSettings().getTimeZone(providerId) != null
                ? TimeZone.getTimeZone(getSettings().getTimeZone(providerId)).getRawOffset()
                : 0L;

            for (Map.Entry<String, Map<String, Object>> entrySet :
                ((HtspConnection) this.httpDownloader)
                    .timerecEntries.entrySet()) {
                if (
                    entrySet.getValue().get("enabled") != null &&
                    ((Long) entrySet.getValue().get("enabled")) == 0L
                ) continue;

                Long startTimeMs = null;
                Long duration = null;

                if (entrySet.getValue().get("start") instanceof Long) {
                    Long startTime = System.currentTimeMillis();

                    // Start is today's UTC midnight plus the stored minutes minus the offset. With
                    // a +1 h offset and start 1260, that is midnight plus 75,600,000 minus
                    // 3,600,000 ms, 20:00 UTC today, which reverses the encoding used by
                    // scheduleRecording and requestRecording.
                    startTimeMs = startTime - (
                        startTime % TimeUnit.HOURS.toMillis(24L)
                    ) + (
                        TimeUnit.MINUTES.toMillis(
                            (Long) entrySet.getValue().get("start")
                        )
                    ) - timeZoneOffset;

                    // Stop is placed on the same day and start is subtracted. Start 1380 with stop
                    // 60 gives 60 minus 1380, or -1320 minutes; adding a day makes 120 minutes,
                    // which is 7,200,000 ms.
                    if (entrySet.getValue().get("stop") instanceof Long) {
                        duration = startTime - (
                            startTime % TimeUnit.HOURS.toMillis(24L)
                        ) + (
                            TimeUnit.MINUTES.toMillis(
                                (Long) entrySet.getValue()
                                    .get("stop")
                            )
                        ) - timeZoneOffset - startTimeMs;
                        if (duration <= 0) duration += TimeUnit.DAYS.toMillis(1); // a window past midnight ends the next day
                    }
                }

                String key = (String) entrySet.getKey();

                String channelId = null;

                if (entrySet.getValue().get("channel") instanceof Long) {
                    channelId = String.valueOf(
                        entrySet.getValue().get("channel")
                    );
                }

                Integer days = null;

                if (
                    entrySet.getValue().get("daysOfWeek") instanceof Long &&
                    ((Long) entrySet.getValue().get("daysOfWeek")) > 0 &&
                    ((Long) entrySet.getValue().get("daysOfWeek")) != 127
                ) days = ((Long) entrySet.getValue().get("daysOfWeek"))
                    .intValue();

                String title = null;

                // Timerec entries use name as the title and get no description or categories.
                if (entrySet.getValue().get("name") instanceof String) {
                    title = (String) entrySet.getValue().get("name");
                }

                entryList.add(new RecordingEntry(
                    key, channelId, null, null, days,
                    new Program(
                        null, title, startTimeMs, duration, null, null, null,
                        null, null, null, null, null, false, null
                    ))
                );
            }

            return entryList;
        } catch (Exception e){
            Log.e(TAG, "Unhandled exception when getting schedules", e);
            throw e;
        }
    }

    /**
     * Updates an existing autorec or timerec entry by id and returns true once the update is
     * queued with sendAsync; RecordLookupCallback receives the reply together with callback and
     * the id. Any exception while building or sending returns false.
     */
    @Override
    public boolean requestRecording(
        String timerRecordingId, Long startTime, Long stopTime,
        Integer startExtraMinutes, Integer stopExtraMinutes,
        Integer daysOfWeek, SetupObserver callback
    ) {
        final int providerId = this.providerId;

        try {
            // If either time is non-null, updateTimerecEntry is used; when both are null, the id
            // is treated as an autorec entry.
            boolean isTimerRecording = (
                startTime != null || stopTime != null
            );

            final HtspMessage message = new ChannelRequest(
                (!isTimerRecording) ? "updateAutorecEntry" :
                "updateTimerecEntry"
            );
            message.put(timerRecordingId, "id");

            long timeZoneOffset = 0L;

            if (
                getSettings().getTimeZone(providerId) != null
            ) timeZoneOffset = TimeZone.getTimeZone(
                getSettings().getTimeZone(providerId)
            ).getRawOffset();

            // Start and stop are sent as minutes after the start of the local day
            if (startTime != null) message.put(
                TimeUnit.MILLISECONDS.toMinutes(
                    startTime - (
                        startTime - startTime % TimeUnit.HOURS.toMillis(24L) -
                            timeZoneOffset
                    )
                ),
                "start"
            );

            // As with start, the expression reduces to the UTC time of day plus the offset. 18:00
            // UTC is 64,800,000 ms; adding 3,600,000 for +1 h gives 68,400,000 ms, which is sent
            // as 1140 minutes.
            if (stopTime != null) message.put(
                TimeUnit.MILLISECONDS.toMinutes(
                    stopTime - (
                        stopTime - stopTime % TimeUnit.HOURS.toMillis(24L) -
                            timeZoneOffset
                    )
                ),
                "stop"
            );

            // A null daysOfWeek is sent as 127, which getRecordings reads back as null.
            message.put((daysOfWeek != null) ? daysOfWeek : 127, "daysOfWeek");

            // Padding arrives in milliseconds and is sent in minutes, the inverse of
            // getRecordings, so 300,000 becomes 5.
            if (startExtraMinutes != null)
                message.put(
                    TimeUnit.MILLISECONDS.toMinutes(startExtraMinutes),
                    "startExtra"
                );

            if (stopExtraMinutes != null)
                message.put(
                    TimeUnit.MILLISECONDS.toMinutes(stopExtraMinutes),
                    "stopExtra"
                );

            ((HtspConnection) this.httpDownloader).transport
                .sendAsync(message, new RecordLookupCallback(
                    HtspBackend.this, callback, timerRecordingId
                ));

            return true;
        } catch (Exception e){
            Log.e(TAG, "Unhandled exception when editing schedule", e);
            return false;
        }
    }

    /**
     * Sends an HTSP hello that announces protocol version 34 and the client name and version, and
     * lets ServerVersionCallback handle the reply with listener. Returns true once queued, and
     * false if building or sending throws.
     */
    @Override
    public boolean loadSchedules(EventListener<RequestParams> listener) {
        try {
            final HtspClient transport = ((HtspConnection) this.httpDownloader).transport;
            final HtspMessage message = new GetServerInfoMessage("hello");
            message.put(34, "htspversion");
            message.put(HtspConnection.clientName, "clientname");
            message.put(HtspConnection.clientVersion, "clientversion");
            transport.sendAsync(message,
                new ServerVersionCallback(HtspBackend.this, listener)
            );
            return true;
        } catch (Exception e){
            Log.e(TAG, "Unhandled exception when getting server details", e);
            return false;
        }
    }

    /**
     * Sends the same hello as loadSchedules, but the reply goes to CapabilitiesCallback, which
     * reports seek support only when the server lists timeshift.
     */
    @Override
    public boolean loadCategories(ResultCallback<BackendCapabilities> resultCallback
    ) {
        try {
            final HtspClient transport = ((HtspConnection) this.httpDownloader).transport;
            final HtspMessage message = new GetCapabilitiesMessage("hello");
            message.put(34, "htspversion");
            message.put(HtspConnection.clientName, "clientname");
            message.put(HtspConnection.clientVersion,"clientversion");
            transport.sendAsync(message,
                new CapabilitiesCallback(resultCallback)
            );
            return true;
        } catch (Exception e){
            Log.e(TAG, "Unhandled exception when getting capabilities", e);
            return false;
        }
    }

    /**
     * Sends subscriptionSpeed with speed 0 for the subscription whose id arrives as programId. The
     * reply goes to NullResponseCallback and resultCallback is not used. Failures, including a
     * non-numeric id, are only logged.
     */
    @Override
    public void onDownloadProgress(String programId, SubscribeCallback resultCallback) {
        try {
            final HtspClient transport = ((HtspConnection) this.httpDownloader).transport;
            final HtspMessage message = new TimerRequest("subscriptionSpeed");
            message.put(Long.parseLong(programId), "subscriptionId");
            message.put(0, "speed");
            transport.sendAsync(message,
                new NullResponseCallback()
            );
        } catch (Exception e){
            Log.e(TAG, "Unhandled exception when pausing channel", e);
        }
    }

    /**
     * Starts a live subscription to the channel whose id arrives as programId and reports a
     * Programme holding the subscription id and an htsp session uri. Returns true once the
     * subscribe request is queued; the Programme, or null when the reply is null, reaches
     * resultCallback later.
     */
    @Override
    public boolean loadEpgEntries(String programId, ResultCallback<Programme> resultCallback) {
        long subscriptionId;
        HtspConnection client = (HtspConnection) this.httpDownloader;
        // Incrementing lastActivity under the connection's lock gives each concurrent caller a
        // distinct subscription id; with lastActivity at 41, the next call gets 42.
        synchronized (client) {
            subscriptionId = client.lastActivity + 1L;
            client.lastActivity = subscriptionId;
        }

        try {
            SubscribeMessage msg = new SubscribeMessage("subscribe");
            msg.put(Long.parseLong(programId), "channelId");
            msg.put(subscriptionId, "subscriptionId");
            msg.put(1, "normts");
            // timeshiftPeriod is requested only when the provider's uuid equals this fixed value.
            boolean hasExpirationDate = "0982606d-4edb-4571-afca-7b211cd8908e"
                .equals(getSettings().getProviderUuid(providerId));
            if (hasExpirationDate)
                msg.put(TIMESHIFT_PERIOD_SECONDS, "timeshiftPeriod");

            ((HtspConnection) this.httpDownloader).transport
                .sendAsync(msg, new HtspClient.ResponseCallback() {
                    @Override
                    public void onResponse(HtspMessage msgRes) {
                        Programme programme = null;
                        if (msgRes != null) {
                            programme = new Programme(
                                String.valueOf(subscriptionId),
                                new Uri.Builder()
                                    .scheme("htsp")
                                    .appendPath("source")
                                    .appendPath(String
                                        .valueOf(HtspBackend.this.providerId))
                                    .appendPath("session")
                                    .appendPath(String
                                        .valueOf(subscriptionId))
                                    .toString()
                            );

                            // Expiry is in seconds: the server's timeshiftPeriod if the reply has
                            // one, otherwise 3600.
                            Long expiry = 3600L;
                            if (msgRes.getLong("timeshiftPeriod") != null)
                                expiry = msgRes.getLong("timeshiftPeriod");

                            HtspConnection connection = (HtspConnection) HtspBackend.this.httpDownloader;
                            HtspConnection.TimedValue timedValue = connection
                                .new TimedValue(subscriptionId, expiry);
                            // Stores the subscription under its id with this expiry, where
                            // loadEpisodes and findRecordingKey read it back.
                            connection.pendingDeletions.put(subscriptionId, timedValue);
                        }
                        resultCallback.onResult(programme);
                    }
                });
            return true;
        } catch (Exception e){
            Log.e(TAG, "Unhandled exception when playing channel", e);
            return false;
        }
    }

    /**
     * Lists scheduled and in-progress timers from dvrEntries as ProgramEntry objects whose Program
     * start and duration include the padding. Entries without a start or stop, and entries whose
     * padded stop is already past, are dropped.
     */
    @Override
    public ArrayList<ProgramEntry> getProgramsList() throws InterruptedException, TimeoutException {
        try {
            final ArrayList<ProgramEntry> entryList = new ArrayList<>();

            awaitReady();

            final long now = System.currentTimeMillis();

            final Iterator<Map.Entry<String, Map<String, Object>>> iterator =
                ((HtspConnection) this.httpDownloader)
                    .dvrEntries.entrySet().iterator();

            Map.Entry<String, Map<String, Object>> entry;
            String id;
            String scheduleId;
            String channelId;
            Boolean enabled;
            Boolean isRepeating;
            String programId;
            String title;
            Long duration;
            String description;
            String subtitle;
            String[] categories;
            String logotypeUrl;
            Program program;

            while (iterator.hasNext()) {
                entry = iterator.next();
                if (
                    "scheduled".equals(
                        entry.getValue().get("state")
                    ) || "recording".equals(
                        entry.getValue().get("state")
                    )
                ) {
                    Long start = null;

                    if (entry.getValue().get("start") instanceof Long) {
                        // Start 1,000 s with startExtra 2 gives 880,000 ms, and stop 2,800 s with
                        // stopExtra 3 gives 2,980,000 ms, so the duration below is 2,100,000 ms.
                        start = (Long) entry.getValue().get("start") * 1000L;

                        if (entry.getValue().get("startExtra") instanceof Long)
                            start = start - (
                                (Long) entry.getValue().get("startExtra") * 60L * 1000L
                            );
                    }

                    Long stop = null;

                    if (entry.getValue().get("stop") instanceof Long) {
                        stop = (Long) entry.getValue()
                            .get("stop") * 1000L;

                        if (entry.getValue().get("stopExtra") instanceof Long) {
                            stop = stop + (
                                (Long) entry.getValue().get("stopExtra") * 60L * 1000L
                            );
                        }
                    }

                    // now is taken once before the loop, and an entry whose stop equals now is
                    // still kept.
                    if (
                        start == null ||
                        stop == null ||
                        stop < now
                    ) continue;

                    id = String.valueOf(entry.getKey());
                    scheduleId = null;

                    if (entry.getValue().get("autorecId") instanceof String)
                        scheduleId = (String) entry.getValue().get("autorecId");
                    else if (entry.getValue().get("timerecId") instanceof String)
                        scheduleId = (String) entry.getValue().get("timerecId");

                    channelId = null;

                    if (entry.getValue().get("channel") instanceof Long)
                        channelId = String.valueOf(entry.getValue().get("channel"));

                    // enabled is true only for a Long value of 1. A missing value means false
                    // here, unlike getChannelGroups, where a missing enabled counts as on.
                    enabled = false;

                    if (entry.getValue().get("enabled") instanceof Long) {
                        enabled = ((Long) entry.getValue()
                            .get("enabled")) == 1L;
                    }

                    isRepeating = false;

                    // An entry counts as repeating when it has any non-null autorecId or
                    // timerecId, whatever its type.
                    if (
                        entry.getValue().get("autorecId") != null ||
                        entry.getValue().get("timerecId") != null
                    ) isRepeating = true;

                    programId = null;

                    if (entry.getValue().get("eventId") instanceof Long) {
                        programId = String.valueOf(
                            entry.getValue().get("eventId")
                        );
                    }

                    title = null;

                    if (entry.getValue().get("title") instanceof String)
                        title = (String) entry.getValue().get("title");

                    duration = stop - start;
                    description = null;

                    // Unlike getChannelGroups, description and subtitle keep their server meanings
                    // and are passed to Program separately.
                    if (entry.getValue().get("description") instanceof String) {
                        description = (String) entry.getValue()
                            .get("description");
                    }

                    subtitle = null;

                    if (entry.getValue().get("subtitle") instanceof String) {
                        subtitle = (String) entry.getValue().get("subtitle");
                    }

                    categories = null;

                    if (entry.getValue().get("contentType") instanceof Long) {
                        categories = getCategories(
                            (Long) entry.getValue().get("contentType")
                        );
                    }

                    logotypeUrl = null;

                    if (entry.getValue().get("image") instanceof String)
                        logotypeUrl = (String) entry.getValue().get("image");

                    program = new Program(
                        programId, title, start, duration, description, subtitle,
                        null, null, categories, logotypeUrl, null, null, false, null
                    );

                    entryList.add(new ProgramEntry(
                        id, scheduleId, channelId, enabled,
                        isRepeating, program
                    ));
                }
            }

            return entryList;
        } catch (Exception e){
            Log.e(TAG, "Unhandled exception when getting timers", e);
            throw e;
        }
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    /**
     * Sends subscriptionSpeed with speed 100 for the subscription whose id arrives as channelId,
     * the counterpart of the speed 0 message in onDownloadProgress. The reply goes to
     * IgnoreResponseCallback, and failures are only logged.
     */
    @Override
    public void onProgramLoaded(String channelId, UnsubscribeCallback resultCallback) {
        try {
            final HtspClient transport = ((HtspConnection) this.httpDownloader).transport;
            final HtspMessage message = new DvrRequest("subscriptionSpeed");
            message.put(Long.parseLong(channelId), "subscriptionId");
            message.put(100, "speed");
            transport.sendAsync(message,
                new IgnoreResponseCallback()
            );
        } catch (Exception e) {
            Log.e(TAG, "Unhandled exception when resuming channel", e);
        }
    }

    /**
     * Sends unsubscribe for the given subscription id, and RemoveEntryCallback handles the reply
     * with that id and resultHandler. Returns true once queued, and false if parsing or sending
     * throws.
     */
    @Override
    public boolean loadImages(String subscriptionId, BillingResultHandler resultHandler) {
        try {
            final HtspClient transport = ((HtspConnection) this.httpDownloader).transport;
            final HtspMessage message = new AutorecRequest("unsubscribe");
            message.put(Long.parseLong(subscriptionId), "subscriptionId");
            transport.sendAsync(message,
                new RemoveEntryCallback(
                    HtspBackend.this, subscriptionId, resultHandler
                )
            );
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Unhandled exception when stopping channel", e);
            return false;
        }
    }

    /**
     * Sets the playback controller's clock from how long the subscription has run: the seconds
     * elapsed since its TimedValue timestamp, capped at the expiry, or 0 when no entry exists. A
     * non-numeric id throws NumberFormatException, because nothing here catches it.
     */
    @Override
    public void loadEpisodes(String subscriptionId, EpisodeCallback callback) {
        Long result;

        HtspConnection client = (HtspConnection) this.httpDownloader;
        long id = Long.parseLong(subscriptionId);

        HtspConnection.TimedValue timedValue = client.pendingDeletions.get(id);

        if (timedValue != null) {
            // A subscription started 4,000 s ago with expiry 3600 gives 3600, so clockValue
            // becomes 3,600,000 ms; after 90 s it is 90,000 ms.
            result = Math.min(
                timedValue.expiry,
                (System.currentTimeMillis() - timedValue.timestamp) / 1000L
            );
        } else {
            result = 0L;
        }

        PlaybackController controller = (PlaybackController) callback.controller;
        controller.clockValue = result * 1000L;
        controller.clockUpdateTime = System.currentTimeMillis();
    }

    /**
     * Reports a status code through resultCallback: 12 when normalizedUrl is empty, and 13 when
     * flags is zero. Otherwise it delegates to loadSchedules with a KeyInterceptor wrapping the
     * callback and returns that result. Any exception is logged and returns false.
     */
    @Override
    public boolean loadSettings(SyncResultCallback resultCallback) {
        try {
            if (TextUtils.isEmpty(this.normalizedUrl)) {
                resultCallback.onResult(12);
                return true;
            }

            if (this.flags != 0) return this.loadSchedules(
                new KeyInterceptor(resultCallback, 0));

            resultCallback.onResult(13);
            return true;
        } catch (Exception e){
            Log.e(TAG, "Unhandled exception when validating", e);
            return false;
        }
    }

    /**
     * If the subscription with the given id has a TimedValue, sends a blocking subscriptionSeek
     * with absolute set. Returns 0 whenever it does not throw, and sends no message when no entry
     * is stored.
     */
    @Override
    public Long findRecordingKey(Long seekTime, String subscriptionId) {
        try {
            long id = 0L;
            HtspConnection client = (HtspConnection) this.httpDownloader;
            long parsedId = Long.parseLong(subscriptionId);

            HtspConnection.TimedValue timedValue = 
                client.pendingDeletions.get(parsedId);

            if (timedValue != null) {
                HtspClient transport = client.transport;

                SubscriptionSeekMessage message = new SubscriptionSeekMessage("subscriptionSeek");
                message.put(timedValue.value, "subscriptionId");
                message.put(1, "absolute");

                long elapsedTime = System.currentTimeMillis() - timedValue.timestamp;
                long elapsedExpiry = timedValue.expiry * 1000L;
                // The offset is how far the elapsed time exceeds the expiry window, and it is
                // never negative. After 4,000,000 ms with an expiry of 3600 s (3,600,000 ms) it is
                // 400,000; within the window it is 0. seekTime plus the offset is multiplied by
                // 1000 for the time field.
                long calculatedOffset = Math.max(0L, elapsedTime - elapsedExpiry);

                message.put((seekTime + calculatedOffset) * 1000L, "time");

                HtspMessage response = transport.request(message);

                // A null reply is turned into an exception, which sneakyThrow rethrows unchecked,
                // as it does for every other failure here, parse errors included.
                if (response == null) throw new Exception("Error while seeking");
            }

            return id;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Sends a blocking deleteDvrEntry for the numeric id and reports whether the server answered
     * with success 1.
     */
    @Override
    public boolean supportsChannel(String id) {
        try {
            final HtspMessage message = new DeleteDvrEntryMessage("deleteDvrEntry");
            message.put(Long.parseLong(id), "id");
            final HtspMessage response = ((HtspConnection) this.httpDownloader)
                .transport.request(message);

            // If the reply has no success field, unboxing the null Long throws
            // NullPointerException, which the catch turns into false.
            return response != null && response.getLong("success") == 1;
        } catch (Exception e){
            Log.e(TAG, "Unhandled exception when deleting recording", e);
            return false;
        }
    }

    /**
     * Removes a schedule rule or a single timer with blocking requests, and returns true only when
     * the server reports success 1. Every failure (missing id, null reply, error field or
     * exception) yields false, so callers cannot tell them apart. Because it waits on
     * transport.request, deleteRecording runs it off the caller's thread.
     */
    @Override
    public boolean cancelRecording(String timerId, String scheduleId, boolean isSchedule) {
        try {
            HtspMessage response;
            HtspMessage response2;
            HtspMessage message;
            if (isSchedule) {
                if (scheduleId == null) {
                    Log.e(TAG, "Not enough data to delete schedule");
                    return false;
                }
                message = new DeleteAutorecEntryMessage("deleteAutorecEntry");
                message.put(scheduleId, "id");
                response = ((HtspConnection) this.httpDownloader)
                    .transport.request(message);
                // Not an autorec entry, so try it as a timerec entry
                if (response != null && response.getString("error") != null) {
                    message = new DeleteTimerecEntryMessage("deleteTimerecEntry");
                    message.put(scheduleId, "id");
                    response = ((HtspConnection) this.httpDownloader)
                        .transport.request(message);
                }
                // When the autorec delete reports an error, the same id is retried as a timerec
                // entry. The final reply must carry no error and success 1; a missing success
                // throws on unboxing and ends in the catch as false.
                if (response == null || 
                    response.getString("error") != null || 
                    response.getLong("success") != 1) 
                    return false;
                return true;
            } else if (timerId == null) {
                Log.e(TAG, "Not enough data to delete timer");
                return false;
            } else {
                // The id is looked up so that a timer created by a schedule can be told apart from
                // a standalone one.
                final ProgramEntry programEntry = findProgramById(timerId);

                // Timers created by a schedule are disabled instead of cancelled
                if 
                (
                    programEntry != null &&
                    programEntry.scheduleId != null
                ) {
                    // Timers that belong to a schedule get updateDvrEntry with enabled 0, while
                    // standalone timers get cancelDvrEntry.
                    message = new UpdateDvrEntryMessage("updateDvrEntry");
                    message.put(Long.parseLong(timerId), "id");
                    message.put(0, "enabled");
                } else {
                    message = new CancelDvrEntryMessage("cancelDvrEntry");
                    message.put(Long.parseLong(timerId), "id");
                }
                response2 = ((HtspConnection) this.httpDownloader)
                    .transport.request(message);

                // A null reply or any success other than 1 gives false. A missing success unboxes
                // null, throws, and also ends as false.
                if (response2 == null) return false;
                else if (
                    response2.getLong("success") != 1L
                ) return false;
                else return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Unhandled exception when deleting timer", e);
            return false;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is. At the
        // call site T is inferred as RuntimeException, and the RuntimeException return type only
        // lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
