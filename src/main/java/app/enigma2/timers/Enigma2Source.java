/*
 * Serves channels, guide data, recordings, timers and stream addresses from a receiver's HTTP
 * interface in the shapes EpgSource expects. XML replies from the /web/ endpoints are read with
 * Simple XML, autotimer and package queries go to the host root, and picon data comes as JSON from
 * /api/ through Gson. Methods that return data block on fetchText and rethrow failures unchecked.
 * Boolean methods queue a request with fetchAsync or start a task thread, report through a
 * callback, and return only whether the work started. Series ids link the timer methods:
 * autotimers keep the receiver's id, repeating timers use serviceReference_name, and
 * deleteRecording routes on the "_".
 */
package app.enigma2.timers;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import app.epg2.ClientBase;
import app.epg2.EpgSource;
import app.epg2.EventListener;
import app.epg2.ResultCallback;
import app.epg2.WolHttpClient;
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
import app.settings2.Availability;
import app.settings2.DeviceUtils;
import app.ui.SetupObserver;
import app.wiring.BillingResultHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;


import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

import se.elvinix.tvlibrary.core.sources.enigma2.responses.AboutResponse;
import se.elvinix.tvlibrary.core.sources.enigma2.responses.AutoTimer;
import se.elvinix.tvlibrary.core.sources.enigma2.responses.AutoTimerList;
import se.elvinix.tvlibrary.core.sources.enigma2.responses.BouquetServices;
import se.elvinix.tvlibrary.core.sources.enigma2.responses.Enigma2Timer;
import se.elvinix.tvlibrary.core.sources.enigma2.responses.Enigma2TimerList;
import se.elvinix.tvlibrary.core.sources.enigma2.responses.EpgEvent;
import se.elvinix.tvlibrary.core.sources.enigma2.responses.EpgEventList;
import se.elvinix.tvlibrary.core.sources.enigma2.responses.LocationList;
import se.elvinix.tvlibrary.core.sources.enigma2.responses.MovieInfo;
import se.elvinix.tvlibrary.core.sources.enigma2.responses.MovieList;
import se.elvinix.tvlibrary.core.sources.enigma2.responses.ServiceInfo;
import se.elvinix.tvlibrary.core.sources.enigma2.responses.ServiceList;
import se.elvinix.tvlibrary.core.sources.enigma2.responses.ServiceRef;
import se.elvinix.tvlibrary.core.sources.enigma2.responses.SimpleResult;
import se.elvinix.tvlibrary.core.sources.enigma2.responses.TimerInclude;
import se.elvinix.tvlibrary.core.ui.SyncResultCallback;

public final class Enigma2Source extends EpgSource {
    /**
     * Finds a reference segment that contains "%3" and runs to a colon not followed by another
     * colon; the greedy .* takes the last such colon. For "a:b:x%3ay:c" the match starts at x,
     * because [^:]* cannot span a colon before "%3", so group 1 is "x%3ay". loadEpgEntries uses
     * this to detect references carrying an encoded stream address, and getChannelLookup uses it
     * to keep such services.
     */
    public static final Pattern STREAM_REF_PATTERN = Pattern.compile("([^:]*%3.*):(?!:)");

    /**
     * Root of the XML endpoints; flags is used throughout this class as the port, both here and in
     * the host-root URLs that other methods build.
     */
    public final String baseUrl;
    /**
     * Handed to every Persister created in this class; the 0 is the Format indent, which matters
     * only when writing XML, and this class only reads.
     */
    public final Format format = new Format(0);

    public Enigma2Source(Context context, Availability availability, int id, Boolean sync, String name, String url, int port, Boolean ssl, Boolean persistentAuthentication, Boolean authentication, String username, String password, String agent, Map<String, Object> headers, String devId, boolean saveFiles) {
        super(context, availability, id, name, url, port, username, password, headers, createClient(context, id, sync, url, port, ssl, persistentAuthentication, authentication, username, password, devId, agent, headers, saveFiles));
        // Reads normalizedUrl and flags only after the super call has run; a normalizedUrl of
        // "box" with flags 8080 gives "box:8080/web/", whose trailing slash fetchText relies on
        // because it joins base and path directly.
        baseUrl = String.format("%s:%d/web/", normalizedUrl, flags);
    }

    // One shared client per source id, created on first use
    private static ClientBase createClient(Context context, int id, Boolean sync, String url, int port, Boolean ssl, Boolean persistentAuthentication, Boolean authentication, String username, String password, String devId, String agent, Map<String, Object> headers, boolean saveFiles) {
        // Double-checked locking on the KeyListener class: the unlocked check skips the lock once
        // an entry exists, and the repeat inside the lock stops two concurrent callers from both
        // creating an instance for the same id.
        ArrayMap<Integer, KeyListener> clients = KeyListener.INSTANCES;
        if (!clients.containsKey(id)) {
            synchronized (KeyListener.class) {
                if (!clients.containsKey(id)) {
                    clients.put(id, new KeyListener());
                }
            }
        }
        KeyListener keyListener = clients.get(id);
        // initialize runs on every construction, not only when the entry is new, so a source
        // rebuilt with changed settings reuses the same client object with the latest address,
        // credentials, headers and options.
        keyListener.initialize(context, sync, url, port, ssl, persistentAuthentication, authentication, username, password, devId, agent, headers, saveFiles);
        return keyListener;
    }

    /**
     * Converts a "minutes:seconds" length to milliseconds, e.g. "45:30" gives 45 × 60000 + 30000 =
     * 2730000. A missing colon makes indexOf return -1 and substring throw, and null or
     * non-numeric parts also throw; each such case is logged and yields 0.
     */
    public static long parseLength(String length) {
        try {
            int extra = length.indexOf(":");
            int minute = Integer.parseInt(length.substring(0, extra));
            int second = Integer.parseInt(length.substring(extra + 1));
            return TimeUnit.MINUTES.toMillis((long) minute) + TimeUnit.SECONDS.toMillis((long) second);
        } catch (Exception e) {
            Log.e("di.o", "Could not parse length");
        }
        return 0L;
    }

    /**
     * Maps a numeric genre id to category labels by testing the branches in order, so the first
     * matching range wins. Two movie ids add a second label: 0x14 gives [MOVIES, COMEDY] and 0x15
     * gives [MOVIES, DRAMA]. A null or unlisted id, such as 0x00, gives an empty array, never
     * null.
     */
    public static String[] toCategories(Integer genre) {
        ArrayList<String> categories = new ArrayList<>();
        if (genre != null) {
            if (genre >= 0x50 && genre <= 0x55) {
                categories.add("FAMILY_KIDS");
            } else if (genre >= 0x40 && genre <= 0x4c) {
                categories.add("SPORTS");
            } else if (genre == 0x3a) {
                categories.add("SHOPPING");
            } else if (genre >= 0x10 && genre <= 0x18) {
                categories.add("MOVIES");
                if (genre == 0x14) {
                    categories.add("COMEDY");
                } else if (genre == 0x15 || genre == 0x17) {
                    categories.add("DRAMA");
                }
            } else if (genre == 0x35) {
                categories.add("TRAVEL");
            } else if (genre == 0x54 || genre == 0x56 || genre == 0x5c) {
                categories.add("EDUCATION");
            } else if (genre == 0x57) {
                categories.add("ANIMAL_WILDLIFE");
            } else if (genre >= 0x20 && genre <= 0x28) {
                categories.add("NEWS");
            } else if (genre >= 0x30 && genre <= 0x31) {
                categories.add("GAMING");
            } else if (genre >= 0x70 && genre <= 0x7a) {
                categories.add("ARTS");
            } else if (genre >= 0x32 && genre <= 0x34) {
                categories.add("ENTERTAINMENT");
            } else if (genre == 0x7b) {
                categories.add("LIFE_STYLE");
            } else if (genre >= 0x60 && genre <= 0x66) {
                categories.add("MUSIC");
            } else if (genre >= 0x58 && genre <= 0x5d) {
                categories.add("TECH_SCIENCE");
            }
        }
        return categories.toArray(new String[categories.size()]);
    }

    /**
     * Builds a seven-bit day mask from the include entries whose where value is "dayofweek":
     * content n from 0 to 6 sets bit 1 << n, so contents "0" and "6" give 0x01 | 0x40 = 65. Other
     * where values, null content and numbers outside 0 to 6 add nothing.
     */
    public static Integer toDayOfWeekMask(List<TimerInclude> days) {
        if (days != null) {
            int mask = 0;
            for (TimerInclude day : days) {
                if ("dayofweek".equals(day.getWhere()) && day.getContent() != null) {
                    // Non-numeric content throws NumberFormatException out of this method;
                    // getRecordings, its caller here, then logs it and rethrows, which fails the
                    // whole listing.
                    int i = Integer.parseInt(day.getContent());
                    if (i == 0x0) {
                        mask |= 0x1;
                    } else if (i == 0x1) {
                        mask |= 0x2;
                    } else if (i == 0x2) {
                        mask |= 0x4;
                    } else if (i == 0x3) {
                        mask |= 0x8;
                    } else if (i == 0x4) {
                        mask |= 0x10;
                    } else if (i == 0x5) {
                        mask |= 0x20;
                    } else if (i == 0x6) {
                        mask |= 0x40;
                    }
                }
            }
            // A null list and a list with no usable day both return null, so callers cannot tell
            // them apart.
            if (mask > 0) {
                return mask;
            }
        }
        return null;
    }

    /**
     * Inverse of toDayOfWeekMask as a query fragment: each set bit from 0x01 to 0x40 becomes one
     * dayofweek parameter, so 5 (0x01 | 0x04) gives "&dayofweek=0&dayofweek=2". Bits above 0x40
     * are ignored, and null or no set bits give an empty string, letting callers append the result
     * unconditionally.
     */
    public static String dayOfWeekParam(Integer days) {
        if (days != null) {
            ArrayList<String> includes = new ArrayList<>();
            if ((days & 0x1) != 0x0) { includes.add("0"); }
            if ((days & 0x2) != 0x0) { includes.add("1"); }
            if ((days & 0x4) != 0x0) { includes.add("2"); }
            if ((days & 0x8) != 0x0) { includes.add("3"); }
            if ((days & 0x10) != 0x0) { includes.add("4"); }
            if ((days & 0x20) != 0x0) { includes.add("5"); }
            if ((days & 0x40) != 0x0) { includes.add("6"); }
            if (includes.size() > 0) {
                StringBuilder mask = new StringBuilder();
                for (Iterator<String> iterator = includes.iterator(); iterator.hasNext(); ) {
                    String include = iterator.next();
                    mask.append(include);
                    if (iterator.hasNext()) {
                        mask.append("&dayofweek=");
                    }
                }
                return "&dayofweek=" + mask.toString();
            }
        }
        return "";
    }

    /**
     * Blocking GET of base + path through the OkHttp client held by the WolHttpClient downloader,
     * returning the body text; the calling thread waits until the whole reply is read.
     */
    public final String fetchText(String base, String stringUrl) {
        try {
            Request.Builder builder = new Request.Builder();
            builder.url(base + stringUrl);
            Request request = builder.build();
            OkHttpClient client = ((WolHttpClient) this.httpDownloader).client;
            Response result = client.newCall(request).execute();
            boolean successful = result.isSuccessful();
            ResponseBody body = result.body();
            // A non-success status closes the response before throwing, releasing the connection;
            // the message holds the code, e.g. "status code: 404", and the IOException reaches
            // callers through rethrow.
            if (!successful) {
                int code = result.code();
                result.close();
                String message = String.format("status code: %d", Integer.valueOf(code));
                throw new IOException(message);
            }
            String text = body.string();
            body.close();
            return text;
        } catch (Exception e) {
            // Every failure, checked or not, leaves through rethrow unchanged, so callers see the
            // original exception without this method declaring it.
            throw rethrow(e);
        }
    }

    /**
     * Non-blocking counterpart of fetchText: the request is queued and this method returns at
     * once, and the reply is handled later by a PresenterRef built from this source and the
     * listener.
     */
    public final void fetchAsync(String str, String str2, EpgSource.StatusListener statusListener) {
        Request.Builder builder = new Request.Builder();
        builder.url(str + str2);
        Request request = builder.build();
        OkHttpClient client = ((WolHttpClient) this.httpDownloader).client;
        client.newCall(request).enqueue(new PresenterRef(this, statusListener));
    }

    /**
     * Accepts the superclass result when it has one. Otherwise it fetches every schedule through
     * getRecordings and returns the first on the same channel whose program title equals the
     * description argument and whose start and end, formatted by DeviceUtils.formatTime, equal the
     * requested ones. The name argument is not used in this fallback.
     */
    @Override
    public final RecordingEntry findMatchingRecording(Long startTime, Long endTime, String channelId, String name, String description) throws IOException, InterruptedException, TimeoutException {
        RecordingEntry preprocessedMatch = super.findMatchingRecording(startTime, endTime, channelId, name, description);
        if (preprocessedMatch != null) {
            return preprocessedMatch;
        }
        String formattedStartTime = null;
        String formattedEndTime = null;
        // Formatting both sides with the same formatter makes the comparison only as precise as
        // that format. When either requested time is null the formatted strings stay null, every
        // recording is skipped and the result is null.
        if (startTime != null && endTime != null) {
            formattedStartTime = DeviceUtils.formatTime(getContext(), startTime);
            formattedEndTime = DeviceUtils.formatTime(getContext(), endTime);
        }
        for (RecordingEntry recording : this.getRecordings()) {
            String recordingId = recording.channelId;
            Program match = recording.program;
            Long matchStartTime = match.startTime;
            if (recordingId == null || !recordingId.equals(channelId)) {
                continue;
            }
            if (formattedStartTime == null || formattedEndTime == null) {
                continue;
            }
            if (!match.title.equals(description)) {
                continue;
            }
            if (!formattedStartTime.equals(DeviceUtils.formatTime(this.getContext(), matchStartTime))) {
                continue;
            }
            if (!formattedEndTime.equals(DeviceUtils.formatTime(this.getContext(), matchStartTime + match.duration))) {
                continue;
            }
            return recording;
        }
        return null;
    }

    /**
     * Lists the top-level bouquets from getservices as Tag objects whose number is their
     * zero-based position in the reply, so the third bouquet gets 2. A parse failure is logged and
     * the tags gathered so far are returned; a fetch failure is logged and rethrown.
     */
    @Override
    public final ArrayList<Tag> getChannels() {
        try {
            String path = fetchText(baseUrl, "getservices");
            ArrayList<Tag> tags = new ArrayList<>();
            if (path == null) {
                return tags;
            }
            try {
                Serializer serializer = new Persister(format);
                ServiceList serviceList = serializer.read(ServiceList.class, path);
                if (serviceList != null) {
                    if (serviceList.getE2service() != null) {
                        for (ServiceRef service : serviceList.getE2service()) {
                            String id = service.getE2servicereference();
                            String name = service.getE2servicename();
                            Integer number = tags.size();
                            tags.add(new Tag(null, number, null, id, name, null));
                        }
                    }
                }
                return tags;
            } catch (Exception e) {
                Log.e("di.o", "Unhandled exception when parsing channel tags", e);
                return tags;
            }
        } catch (Exception e) {
            Log.e("di.o", "Unhandled exception when getting channel tags", e);
            throw rethrow(e);
        }
    }

    /**
     * Builds the merged channel list. Bouquets from getservices are filtered by the selected tags,
     * each bouquet's services are fetched, and each service is enriched with picon and position
     * data from the /api/ JSON listing on the host root. A service found in several bouquets
     * becomes one Channel whose categories list every bouquet it appears in. Any exception is
     * logged and rethrown.
     */
    @Override
    public final ChannelList getChannelLookup() {
        try {
            // An empty selection means no filter: every bouquet passes the check below.
            ArrayList<String> allowedBouquets = getSettings().getSelectedTags(providerId);
            HashMap<String, Channel> channelMap = new HashMap<>();
            Serializer serializer = new Persister(format);
            ServiceList serviceList = serializer.read(ServiceList.class, fetchText(baseUrl, "getservices"));
            int pos = 0;
            ArrayList<Channel> list = new ArrayList<>();
            if (serviceList != null) {
                if (serviceList.getE2service() != null) {
                    for (ServiceRef bouquet : serviceList.getE2service()) {
                        if (allowedBouquets.size() <= 0 || allowedBouquets.contains(bouquet.getE2servicereference())) {
                            String bouquetId = bouquet.getE2servicereference();
                            // This fetch sits outside the try below, so its failure aborts the
                            // whole lookup, unlike the picon fetch.
                            ServiceList services = serializer.read(ServiceList.class, fetchText(baseUrl, "getservices?sRef=" + bouquetId));
                            HashMap<String, ServiceInfo> picons = new HashMap<>();
                            // Any failure fetching or parsing the JSON listing is swallowed: the
                            // bouquet's channels are still built, only without icons and numbered
                            // by running position instead of the listed pos.
                            try {
                                String api = "/api/";
                                String bouquetServiceUrl = String.format("%s:%d" + api, normalizedUrl, flags);
                                String streamServicesUrl = "getservices?sRef=" + bouquet.getE2servicereference() + "&picon=1";
                                String streamServices = fetchText(bouquetServiceUrl, streamServicesUrl);
                                BouquetServices bouquetServices = new com.google.gson.Gson().fromJson(streamServices, BouquetServices.class);
                                if (bouquetServices != null) {
                                    for (ServiceInfo service : bouquetServices.getServices()) {
                                        picons.put(service.getServicereference(), service);
                                    }
                                }
                            } catch (Exception e) {
                                /* ignore */
                            }
                            if (services != null) {
                                if (services.getE2service() != null) {
                                    // Numbering within a bouquet starts from the count before it
                                    int bouquetStart = pos;
                                    for (ServiceRef service : services.getE2service()) {
                                        ServiceInfo picon = picons.get(service.getE2servicereference());
                                        // A service is dropped only when its JSON entry exists and
                                        // reports program 0 and its reference does not match
                                        // STREAM_REF_PATTERN; services without a JSON entry, or
                                        // carrying an encoded stream address, are kept.
                                        boolean noPositionInfo = picon != null && picon.getProgram() == 0;
                                        boolean regstrations = !STREAM_REF_PATTERN.matcher(service.getE2servicereference()).find();
                                        if (noPositionInfo && regstrations) {
                                            /* ignore */
                                        } else {
                                            // The first bouquet listing a reference creates its
                                            // Channel; later bouquets only add their reference to
                                            // its categories, keeping the first number and icon.
                                            Channel channel = channelMap.get(service.getE2servicereference());
                                            if (channel == null) {
                                                String id = service.getE2servicereference();
                                                String tvId = service.getE2servicereference();
                                                String displayName = service.getE2servicename();
                                                String number = null;
                                                // The listed pos is offset by the services counted
                                                // before this bouquet; without it the running count
                                                // plus one is used. Example: after a first bouquet
                                                // of 10 kept services, bouquetStart is 10, so pos 3
                                                // gives "13", and a service with no pos that is the
                                                // twelfth kept overall gives "12".
                                                if (picon != null && picon.getPos() != null) {
                                                    number = String.valueOf(picon.getPos() + bouquetStart);
                                                } else {
                                                    number = String.valueOf(pos + 1);
                                                }
                                                String portString = "";
                                                String icon = null;
                                                // An icon URL is built only for a picon path not
                                                // ending in default_picon.png. The port is written
                                                // only when it is not 80, so host "box", port 8080
                                                // and picon "/picon/x.png" give
                                                // "box:8080/picon/x.png".
                                                if (picon != null && picon.getPicon() != null && !picon.getPicon().endsWith("default_picon.png")) {
                                                    if (flags != 80) {
                                                        portString = String.format(":%d", flags);
                                                    }
                                                    icon = normalizedUrl + portString + picon.getPicon();
                                                }
                                                String[] tags = {bouquet.getE2servicereference()};
                                                channelMap.put(id, new Channel(tvId, null, displayName, number, 0, icon, null, null, tags, null, null, null, null, null, null));
                                            } else {
                                                ArrayList<String> categoryList = new ArrayList<>(Arrays.asList(channel.getCategories()));
                                                categoryList.add(bouquet.getE2servicereference());
                                                String[] categories = categoryList.toArray(new String[0]);
                                                String id = channel.getChannelId();
                                                Channel.Builder builder = Channel.toBuilder(channel);
                                                builder.categories = categories;
                                                channelMap.put(id, builder.build());
                                            }
                                            // pos counts every kept service, including ones
                                            // already in the map, so duplicates still advance the
                                            // numbering for later services.
                                            pos++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only reached when the top-level reply has a service element; otherwise the
                    // empty list is returned. Ordering follows ChannelNumberComparator on the
                    // number strings, not the map's order.
                    list = new ArrayList<Channel>(channelMap.values());
                    Collections.sort(list, new ChannelNumberComparator());
                }
            }
            return new ChannelList(list);
        } catch (Exception e) {
            Log.e("di.o", "Unhandled exception when getting channels", e);
            throw rethrow(e);
        }
    }

    @Override
    public final ClientBase getDownloader() {
        return (WolHttpClient) httpDownloader;
    }

    /**
     * Fetches up to 14 days of guide events for one service and turns each into a Program with
     * millisecond times, mapped categories and recordable set to false. Any failure is logged and
     * rethrown.
     */
    @Override
    public final EpgResult fetchChannelPrograms(String channelId) {
        try {
            // Fourteen days expressed in minutes: 14 × 86400000 ms converts to 20160, which is
            // sent as endTime.
            long duration = TimeUnit.MILLISECONDS.toMinutes(14 * TimeUnit.DAYS.toMillis(1));
            String path = "epgservice?sRef=" + channelId + "&endTime=" + duration;
            String programsText = fetchText(baseUrl, path);
            Serializer serializer = new Persister(format);
            EpgEventList list = serializer.read(EpgEventList.class, programsText);
            ArrayList<Program> programs = new ArrayList<>();
            if (list != null) {
                if (list.getE2event() != null) {
                    for (EpgEvent event : list.getE2event()) {
                        String programId = event.getE2eventid();
                        String title = event.getE2eventtitle() != null ? event.getE2eventtitle() : "";
                        // Start and duration arrive in seconds; multiplying by 1000 gives
                        // milliseconds, e.g. 5400 s becomes 5400000 ms.
                        Long startTimeMs = event.getE2eventstart() * 1000L;
                        Long durationMs = event.getE2eventduration() * 1000L;
                        // Short and extended text are joined with a newline when both exist;
                        // otherwise whichever is present is used, and the result is null when
                        // neither is.
                        String description = event.getE2eventdescriptionextended() == null ? event.getE2eventdescription() : (event.getE2eventdescription() != null ? event.getE2eventdescription() + "\n" + event.getE2eventdescriptionextended() : event.getE2eventdescriptionextended());
                        String[] categories = event.getE2eventgenre() != null ? toCategories(event.getE2eventgenre().getId()) : new String[0];
                        Boolean recorable = Boolean.FALSE;
                        programs.add(new Program(programId, title, startTimeMs, durationMs, description, null, null, null, categories, null, null, null, recorable, null));
                    }
                }
            }
            return new EpgResult(2, programs);
        } catch (Exception e) {
            Log.e("di.o", "Unhandled exception when getting epg", e);
            throw rethrow(e);
        }
    }

    @Override
    public final String getProviderName() {
        return "Enigma2";
    }

    /**
     * Adds either a one-off timer (no seriesId) or an autotimer rule (seriesId given). Both
     * requests are queued through fetchAsync, so true means only that the request was sent, and
     * the outcome reaches callback through AddTimerCallback or RepeatTimerStatusListener. False
     * means missing data or an exception before sending.
     */
    @Override
    public final boolean scheduleRecording(String channelId, String seriesId, String title, String description, Long startTime, Long endTime, Integer startExtra, Integer endExtra, Integer daysOfWeek, final String[] keywords, String type, String packageType, Long minStart, Long maxEnd, final ResultCallback<RecordingEntry> callback) {
        // A one-off timer needs channel, title and both times; an autotimer rule needs only the
        // channel.
        if (seriesId == null) {
            if (channelId == null || title == null || startTime == null || endTime == null) {
                Log.e("di.o", "Not enough data to add timer");
                return false;
            }
            try {
                long startSecond = TimeUnit.MILLISECONDS.toSeconds(startTime);
                long endSecond = TimeUnit.MILLISECONDS.toSeconds(endTime);
                // With no day mask the timer is sent with 127, which sets all seven day bits that
                // toDayOfWeekMask reads.
                int days = daysOfWeek == null ? 127 : daysOfWeek;
                // Times go out in whole seconds; only the title is URL-encoded, and the service
                // reference is inserted as given.
                String path = "timeradd?sRef=" + channelId + "&name=" + URLEncoder.encode(title, "utf-8") + "&begin=" + startSecond + "&end=" + endSecond + "&repeated=" + days;
                String url = baseUrl;
                AddTimerCallback listener = new AddTimerCallback(this, startTime, endTime, channelId, seriesId, title, callback);
                fetchAsync(url, path, listener);
                return true;
            } catch (Exception e) {
                Log.e("di.o", "Unhandled exception when adding schedule details", e);
                return false;
            }
        } else if (channelId == null) {
            Log.e("di.o", "Not enough data to add timer");
            return false;
        }
        try {
            String url = String.format("%s:%d/", normalizedUrl, flags);
            // Nothing above checks title on this path, so a null title makes URLEncoder.encode
            // throw and the method returns false.
            String encodedTitle = URLEncoder.encode(title, "utf-8");
            Object offset = "";
            if (startExtra != null || endExtra != null) {
                // startExtra and endExtra arrive in milliseconds and are sent in whole minutes as
                // "before,after", with a missing side left empty: 300000 and null give "5,"; both
                // null leave offset empty.
                Object before = startExtra != null ? TimeUnit.MILLISECONDS.toMinutes(startExtra) : "";
                Object after = endExtra != null ? TimeUnit.MILLISECONDS.toMinutes(endExtra) : "";
                offset = String.format("%s,%s", before, after);
            }
            // The rule matches the exact title case-insensitively on the single given service,
            // followed by the day parameters, which are empty when daysOfWeek is null.
            String path = "autotimer/edit?match=" + encodedTitle + "&searchType=exact&searchCase=insensitive&services=" + channelId + "&offset=" + offset + dayOfWeekParam(daysOfWeek);
            RepeatTimerStatusListener listener = new RepeatTimerStatusListener(this, callback);
            fetchAsync(url, path, listener);
        } catch (Exception e) {
            Log.e("di.o", "Unhandled exception when adding repeat timer", e);
            return false;
        }
        // The autotimer path returns true once the request has been sent.
        return true;
    }

    /**
     * Lists the saved recordings from movielist as ContentItems sorted by their natural order.
     * Each item is linked to a channel by service name, takes seriesId from the tags, converts
     * time to milliseconds and length with parseLength, and gets a file URL on the host root.
     * Failures are logged and rethrown.
     */
    @Override
    public final ArrayList<ContentItem> getChannelGroups() {
        try {
            String path = fetchText(baseUrl, "movielist");
            Serializer serializer = new Persister(format);
            MovieList movieList = serializer.read(MovieList.class, path);
            ArrayList<ContentItem> contentItems = new ArrayList<>();
            if (movieList != null) {
                if (movieList.getE2movies() != null) {
                    // The full channel lookup, with all its network requests, runs once per call
                    // and only when the reply holds movies.
                    ChannelList channels = this.getChannelLookup();
                    for (MovieInfo movie : movieList.getE2movies()) {
                        // Matching is by display name, so a recording whose service is not in the
                        // current channel lookup gets a null channelId.
                        Channel channel = channels.findByName(movie.getE2servicename());
                        String id = movie.getE2servicereference();
                        String channelId = channel != null ? channel.getChannelId() : null;
                        String seriesId = movie.getE2tags();
                        String title = movie.getE2title();
                        // Unlike the guide, short and extended descriptions are joined here with
                        // no separator.
                        String description = movie.getE2descriptionextended() == null ? movie.getE2description() : (movie.getE2description() != null ? movie.getE2description() + movie.getE2descriptionextended() : movie.getE2descriptionextended());
                        Long timestamp = movie.getE2time() * 1000L;
                        Long length = parseLength(movie.getE2length());
                        // The stream address uses the host root and always writes the port, even
                        // 80, followed by /file?file=/ and the file name.
                        String stream = normalizedUrl + ":" + flags + "/file?file=/" + movie.getE2filename();
                        contentItems.add(new ContentItem(timestamp, length, null, null, id, channelId, seriesId, title, description, null, null, stream, null, null, null));
                    }
                    Collections.sort(contentItems);
                }
            }
            return contentItems;
        } catch (Exception e) {
            Log.e("di.o", "Unhandled exception when getting recordings", e);
            throw rethrow(e);
        }
    }

    /**
     * Checks the same required fields as scheduleRecording, then hands the work to an AddTimerTask
     * on a new thread; true means the thread started, and results come later through callback.
     */
    @Override
    public final boolean searchPrograms(String channelId, String seriesId, String title, String description, Long startTime, Long endTime, String[] keywords, String type, String keyword, String categories, Long minStart, Long maxEnd, ResultCallback<ProgramEntry> callback) {
        try {
            if (seriesId == null) {
                if (channelId == null || title == null || startTime == null || endTime == null) {
                    Log.e("di.o", "Not enough data to add timer");
                    return false;
                }
            } else if (channelId == null) {
                Log.e("di.o", "Not enough data to add timer");
                return false;
            }
            AddTimerTask task = new AddTimerTask(this, startTime, endTime, channelId, seriesId, title, callback);
            new Thread(task).start();
            return true;
        } catch (Exception e) {
            Log.e("di.o", "Unhandled exception when adding timer details", e);
            return false;
        }
    }

    /**
     * Routes a delete by kind. With timer set, seriesId is required: one without "_" is treated as
     * an autotimer id, while one with "_" (the serviceReference_name form from getRecordings) goes
     * to TimerDeleteTask. Without timer, id is required and goes to ToggleTimerCallback. Each runs
     * on its own thread and reports through callback.
     */
    @Override
    public final boolean deleteRecording(String id, String seriesId, boolean timer, ResultCallback<Boolean> callback) {
        if (timer) {
            if (seriesId == null) {
                Log.e("di.o", "Not enough data to delete schedule");
                return false;
            } else if (!seriesId.contains("_")) {
                DeleteAutoTimerCallback task = new DeleteAutoTimerCallback(this, seriesId, callback);
                new Thread(new SourceTask(this, 0, task)).start();
            } else {
                try {
                    // An exception creating or starting this task is only logged, and the method
                    // still returns true.
                    TimerDeleteTask task = new TimerDeleteTask(this, seriesId, callback, 0);
                    new Thread(task).start();
                } catch (Exception e) {
                    Log.e("di.o", "Unhandled exception when deleting repeating timer.", e);
                }
            }
        } else if (id == null) {
            Log.e("di.o", "Not enough data to delete timer");
            return false;
        } else {
            ToggleTimerCallback task = new ToggleTimerCallback(this, id, callback);
            new Thread(new SourceTask(this, 0, task)).start();
        }
        return true;
    }

    /**
     * Merges two kinds of schedule into one list: enabled autotimer rules from the host root's
     * autotimer reply, then repeating timers from the /web/ timerlist. Autotimer entries carry
     * padding and a day mask but only a title as program; timer entries carry time, duration and
     * description but no padding. Any failure, including a bad day or offset number, is logged and
     * rethrown.
     */
    @Override
    public final ArrayList<RecordingEntry> getRecordings() {
        try {
            Serializer serializer = new Persister(format);
            String url = String.format("%s:%d/", normalizedUrl, flags);
            String path = fetchText(url, "autotimer");
            AutoTimerList autoTimerList = serializer.read(AutoTimerList.class, path);
            ArrayList<RecordingEntry> entries = new ArrayList<>();
            if (autoTimerList != null) {
                if (autoTimerList.getTimers() != null) {
                    for (AutoTimer autoTimer : autoTimerList.getTimers()) {
                        if (!"yes".equals(autoTimer.getEnabled())) {
                            continue;
                        }
                        Integer before = null;
                        Integer after = null;
                        if (autoTimer.getOffset() != null) {
                            // Offset text is "before,after" in minutes, stored as milliseconds:
                            // "5,10" gives 300000 and 600000; ",10" gives null and 600000; "5,"
                            // gives 300000 and null, because split drops trailing empty fields.
                            String[] offsets = autoTimer.getOffset().split(",");
                            if (offsets.length > 0 && !TextUtils.isEmpty(offsets[0])) {
                                int offset = Integer.parseInt(offsets[0]);
                                before = (int) TimeUnit.MINUTES.toMillis(offset);
                            }
                            if (offsets.length > 1) {
                                int offset = Integer.parseInt(offsets[1]);
                                after = (int) TimeUnit.MINUTES.toMillis(offset);
                            }
                        }
                        String seriesId = autoTimer.getId();
                        String channelId = autoTimer.getE2service() != null ? autoTimer.getE2service().getE2servicereference() : null;
                        Integer daysOfWeek = toDayOfWeekMask(autoTimer.getIncludes());
                        Program program = new Program(null, autoTimer.getName(), null, null, null, null, null, null, null, null, null, null, null, null);
                        entries.add(new RecordingEntry(seriesId, channelId, before, after, daysOfWeek, program));
                    }
                }
            }
            Enigma2TimerList enigma2TimerList = serializer.read(Enigma2TimerList.class, fetchText(baseUrl, "timerlist"));
            if (enigma2TimerList != null) {
                if (enigma2TimerList.getTimers() != null) {
                    for (Enigma2Timer enigma2Timer : enigma2TimerList.getTimers()) {
                        // Kept timers have disabled 0, justPlay not 1, state other than 3 and a
                        // non-zero repeated value; timers with repeated 0 are listed by
                        // getProgramsList instead.
                        if (enigma2Timer.getDisabled() != 0) {
                            continue;
                        }
                        if (enigma2Timer.getJustPlay() == 1) {
                            continue;
                        }
                        if (enigma2Timer.getState() == 3) {
                            continue;
                        }
                        if (enigma2Timer.getRepeated() == 0) {
                            continue;
                        }
                        // seriesId is serviceReference + "_" + name, the form deleteRecording
                        // recognises by its "_"; two repeating timers with the same service and
                        // name get the same id.
                        String seriesId = enigma2Timer.getServiceReference() + "_" + enigma2Timer.getName();
                        String channelId = enigma2Timer.getServiceReference();
                        Integer daysOfWeek = enigma2Timer.getRepeated();
                        Long startTime = TimeUnit.SECONDS.toMillis(enigma2Timer.getTimeBegin());
                        Long duration = TimeUnit.SECONDS.toMillis(enigma2Timer.getDuration());
                        // The short description is preferred; the extended text is used only when
                        // the short one is null.
                        String description = enigma2Timer.getDescription() != null ? enigma2Timer.getDescription() : enigma2Timer.getDescriptionExtended();
                        Program program = new Program(null, enigma2Timer.getName(), startTime, duration, description, null, null, null, null, null, null, null, null, null);
                        entries.add(new RecordingEntry(seriesId, channelId, null, null, daysOfWeek, program));
                    }
                }
            }
            return entries;
        } catch (Exception e) {
            Log.e("di.o", "Unhandled exception when getting schedules", e);
            throw rethrow(e);
        }
    }

    /**
     * With no start or end time, edits autotimer id by sending new padding and days through the
     * autotimer edit request, using the same minute conversion as scheduleRecording. Otherwise the
     * change goes to UpdateRepeatingTimerTask on a new thread. True means the request or thread
     * was started; false only when an exception occurs first.
     */
    @Override
    public final boolean requestRecording(String id, Long startTime, Long endTime, Integer startExtra, Integer endExtra, Integer daysOfWeek, final SetupObserver callback) {
        try {
            // Only both times null selects the autotimer path; a single null time still goes to
            // the task.
            if (startTime == null && endTime == null) {
                String url = String.format("%s:%d/", normalizedUrl, flags);
                Object offset = "";
                if (startExtra != null || endExtra != null) {
                    Object before = startExtra != null ? TimeUnit.MILLISECONDS.toMinutes(startExtra) : "";
                    Object after = endExtra != null ? TimeUnit.MILLISECONDS.toMinutes(endExtra) : "";
                    offset = String.format("%s,%s", before, after);
                }
                String path = "autotimer/edit?id=" + id + "&offset=" + offset + dayOfWeekParam(daysOfWeek);
                TimerEditCallback listener = new TimerEditCallback(this, callback);
                fetchAsync(url, path, listener);
                return true;
            }
            final UpdateRepeatingTimerTask task = new UpdateRepeatingTimerTask(this, id, startTime, endTime, daysOfWeek, callback);
            new Thread(task).start();
            return true;
        } catch (Exception e) {
            Log.e("di.o", "Unhandled exception when editing schedule", e);
            return false;
        }
    }

    /**
     * Requests /web/about and, when the listener runs, passes its status code and a RequestParams
     * holding the reported version to callback. Entries are null when the body is null, fails to
     * parse or lacks an about element; true only means the request was queued.
     */
    @Override
    public final boolean loadSchedules(final EventListener<RequestParams> callback) {
        try {
            EpgSource.StatusListener listener = new EpgSource.StatusListener() {
                @Override
                public final void onStatus(int code, String result) {
                    RequestParams entries = null;
                    if (result != null) {
                        try {
                            Serializer serializer = new Persister(format);
                            AboutResponse about = serializer.read(AboutResponse.class, result);
                            if (about != null) {
                                if (about.getE2about() != null) {
                                    entries = new RequestParams(about.getE2about().getE2enigmaversion(), null, null, null);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("di.o", "Unhandled exception when parsing server details", e);
                        }
                    }
                    callback.onEvent(code, entries);
                }
            };
            fetchAsync(baseUrl, "about", listener);
            return true;
        } catch (Exception e) {
            Log.e("di.o", "Unhandled exception when getting server details", e);
            return false;
        }
    }

    /**
     * Chains two requests to decide capabilities: getlocations on the XML interface, then a
     * package info query on the host root for the autotimer extension. callback gets null when the
     * first reply is null or cannot be parsed; otherwise the second reply decides.
     */
    @Override
    public final boolean loadCategories(final ResultCallback<BackendCapabilities> callback) {
        try {
            EpgSource.StatusListener listener = new EpgSource.StatusListener() {
                @Override
                public final void onStatus(int code, String result) {
                    if (result != null) {
                        try {
                            Serializer serializer = new Persister(format);
                            final LocationList list = serializer.read(LocationList.class, result);
                            // The second request is sent from inside the first listener, so the
                            // two run in order and the location list is captured for use when the
                            // package reply arrives.
                            fetchAsync(String.format("%s:%d/", normalizedUrl, flags), "ipkg?command=info&package=enigma2-plugin-extensions-autotimer", new EpgSource.StatusListener() {
                                @Override
                                public final void onStatus(int code, String result) {
                                    BackendCapabilities capabilities = null;
                                    try {
                                        boolean extension = false;
                                        if (!TextUtils.isEmpty(result)) {
                                            Map<String, String> map = new HashMap<>();
                                            // Reads "key: value<br>" lines followed by a line
                                            // break into a lower-cased map, stopping at the first
                                            // non-match; e.g. "Status: install ok installed<br>\n"
                                            // maps status to "install ok installed".
                                            Matcher matcher = Pattern.compile("(.+?):\\s?(.+?)<br>[\\r\\n]").matcher(result);
                                            while (true) {
                                                if (matcher.find()) {
                                                    if (matcher.groupCount() == 2 && !TextUtils.isEmpty(matcher.group(1)) && !TextUtils.isEmpty(matcher.group(2))) {
                                                        map.put(matcher.group(1).toLowerCase(), matcher.group(2).toLowerCase());
                                                        continue;
                                                    }
                                                }
                                                break;
                                            }
                                            // The extension counts as present only when the
                                            // package name matches and the status is one of the
                                            // two installed values.
                                            if (map.containsKey("package") && map.get("package").equals("enigma2-plugin-extensions-autotimer") && map.containsKey("status") && (map.get("status").equals("install ok installed") || map.get("status").equals("install user installed"))) {
                                                extension = true;
                                            }
                                        }
                                        if (list != null) {
                                            // The first flag is true when at least one location is
                                            // reported, and the second also needs the extension;
                                            // with a null location list the capabilities stay
                                            // null.
                                            capabilities = new BackendCapabilities(list.getE2location() != null && list.getE2location().size() > 0, list.getE2location() != null && list.getE2location().size() > 0 && extension, false, false, false, false, 10);
                                        }
                                    } catch (Exception e) {
                                        Log.e("di.o", "Unhandled exception when parsing package details", e);
                                    }
                                    callback.onResult(capabilities);
                                }
                            });
                            // Returning here stops the fall-through to the null result below, so
                            // callback is called once, from the inner listener.
                            return;
                        } catch (Exception e) {
                            Log.e("di.o", "Unhandled exception when parsing server details", e);
                        }
                    }
                    callback.onResult(null);
                }
            };
            fetchAsync(baseUrl, "getlocations", listener);
            return true;
        } catch (Exception e) {
            Log.e("di.o", "Unhandled exception when getting streaming capabilities", e);
            return false;
        }
    }

    /**
     * Resolves how to play a service. References carrying an encoded stream address are decoded
     * locally and handed to TimerSearchTask on a new thread; all others get a playlist from
     * stream.m3u, whose first non-comment line StreamDetailsCallback delivers. True means the work
     * was started.
     */
    @Override
    public final boolean loadEpgEntries(String channelId, final ResultCallback<Programme> callback) {
        try {
            Matcher matcher = STREAM_REF_PATTERN.matcher(channelId);
            if (matcher.find() && matcher.groupCount() >= 1) {
                // Only the lowercase "%3a" is turned back into ":", so "x%3ay" becomes "x:y" while
                // an uppercase "%3A" stays as it is.
                String url = matcher.group(1).replace("%3a", ":");
                TimerSearchTask task = new TimerSearchTask(callback, 0, url);
                new Thread(task).start();
                return true;
            }
            String path = "stream.m3u?ref=" + channelId + "&name=play";
            StreamDetailsCallback listener = new StreamDetailsCallback(callback);
            fetchAsync(baseUrl, path, listener);
            return true;
        } catch (Exception e) {
            Log.e("di.o", "Unhandled exception when getting stream details", e);
            return false;
        }
    }

    /**
     * Lists one-off timers from timerlist as ProgramEntry objects, skipping justPlay timers and
     * repeating ones, which getRecordings covers. Each is linked to a schedule when one has the
     * same service and a title equal to the timer name. Failures are logged and rethrown.
     */
    @Override
    public final ArrayList<ProgramEntry> getProgramsList() {
        try {
            String path = fetchText(baseUrl, "timerlist");
            Serializer serializer = new Persister(format);
            Enigma2TimerList timerList = serializer.read(Enigma2TimerList.class, path);
            ArrayList<ProgramEntry> entries = new ArrayList<>();
            if (timerList != null) {
                if (timerList.getTimers() != null) {
                    List<RecordingEntry> recordings = null;
                    for (Enigma2Timer enigma2Timer : timerList.getTimers()) {
                        String id;
                        if (enigma2Timer.getJustPlay() == 1) {
                            continue;
                        }
                        if (enigma2Timer.getRepeated() > 0) {
                            continue;
                        }
                        // getRecordings makes two more requests, so it runs at most once per call
                        // and only when some timer passes the filters.
                        if (recordings == null) {
                            recordings = getRecordings();
                        }
                        String seriesId = null;
                        // The first matching schedule wins; with none, seriesId stays null and the
                        // has-recording flag is false.
                        for (RecordingEntry recording : recordings) {
                            if (recording.channelId != null && recording.channelId.equals(enigma2Timer.getServiceReference()) && recording.program.title.equals(enigma2Timer.getName())) {
                                seriesId = recording.id;
                                break;
                            }
                        }
                        // The entry id is serviceReference + "_" + eit, the event id that also
                        // serves as programId.
                        id = enigma2Timer.getServiceReference() + "_" + enigma2Timer.getEit();
                        String channelId = enigma2Timer.getServiceReference();
                        // This argument is true when the timer's disabled value is 0.
                        Boolean disabled = enigma2Timer.getDisabled() == 0;
                        Boolean hasRecording = seriesId != null;
                        String programId = enigma2Timer.getEit();
                        String title = enigma2Timer.getName();
                        Long startTime = TimeUnit.SECONDS.toMillis(enigma2Timer.getTimeBegin());
                        Long duration = TimeUnit.SECONDS.toMillis(enigma2Timer.getDuration());
                        // Short and extended descriptions are joined with no separator when both
                        // exist.
                        String description = enigma2Timer.getDescriptionExtended() == null ? enigma2Timer.getDescription() : (enigma2Timer.getDescription() != null ? enigma2Timer.getDescription() + enigma2Timer.getDescriptionExtended() : enigma2Timer.getDescriptionExtended());
                        String[] categories = new String[0];
                        Boolean recording = Boolean.FALSE;
                        Program program = new Program(programId, title, startTime, duration, description, null, null, null, categories, null, null, null, recording, null);
                        entries.add(new ProgramEntry(id, seriesId, channelId, disabled, hasRecording, program));
                    }
                }
            }
            return entries;
        } catch (Exception e) {
            Log.e("di.o", "Unhandled exception when getting timers", e);
            throw rethrow(e);
        }
    }

    /**
     * Always reports authenticated without contacting the receiver.
     */
    @Override
    public final boolean isAuthenticated() {
        return true;
    }

    /**
     * Not supported by this source; every call throws UnsupportedOperationException.
     */
    @Override
    public final boolean loadImages(String url, final BillingResultHandler callback) {
        throw new UnsupportedOperationException();
    }

    /**
     * Validates the configured address: an empty URL reports 12 and a port of 0 reports 13 through
     * callback, each returning true without a request. Otherwise the about request from
     * loadSchedules is sent with a KeyInterceptor around callback, and its return value is passed
     * on.
     */
    @Override
    public final boolean loadSettings(final SyncResultCallback callback) {
        try {
            if (TextUtils.isEmpty(normalizedUrl)) {
                callback.onResult(12);
                return true;
            } else if (flags == 0) {
                callback.onResult(13);
                return true;
            }
            return this.loadSchedules(new KeyInterceptor(callback, 0));
        } catch (Exception e) {
            Log.e("di.o", "Unhandled exception when validating", e);
            return false;
        }
    }

    /**
     * Sends moviedelete for the given reference and returns true only when the reply's e2state is
     * exactly "True"; a fetch or parse error, or a null result, gives false.
     */
    @Override
    public final boolean supportsChannel(String channelId) {
        try {
            String path = "moviedelete?sRef=" + channelId;
            String xml = fetchText(baseUrl, path);
            Serializer serializer = new Persister(format);
            SimpleResult result = serializer.read(SimpleResult.class, xml);
            return result != null && result.getE2state().equals("True");
        } catch (Exception e) {
            Log.e("di.o", "Unhandled exception when deleting recording", e);
            return false;
        }
    }

    /**
     * Blocking wrapper around deleteRecording: it waits on a latch until the callback runs and
     * returns whether the callback reported TRUE. It returns false at once when deleteRecording
     * refuses, and on interruption or any other exception.
     */
    @Override
    public final boolean cancelRecording(String id, String seriesId, boolean timer) {
        try {
            final CountDownLatch latch = new CountDownLatch(1);
            // A one-element array lets the anonymous callback store its result, since captured
            // locals must be effectively final.
            final boolean[] deleted = new boolean[1];
            boolean started = deleteRecording(id, seriesId, timer, new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean success) {
                    deleted[0] = Boolean.TRUE.equals(success);
                    latch.countDown();
                }
            });
            if (!started) {
                return false;
            }
            // await has no timeout, so this call returns only after the callback counts down.
            latch.await();
            return deleted[0];
        } catch (Exception e) {
            Log.e("di.o", "Unhandled exception when deleting timer", e);
            return false;
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is; at
        // call sites T is inferred as RuntimeException, which hides checked types from the
        // compiler. The RuntimeException return is never produced and only lets callers write
        // throw rethrow(e).
        throw (T) throwable;
    }
}
