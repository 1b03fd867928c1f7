/*
 * Adds XMLTV guide delivery and local DVR timer, schedule and recording handling to an
 * AbstractChannelSource. Guide sources come from getAllEpgSources, which merges the configured
 * list with subclass defaults. deliverPrograms opens each source through openEpgStream, which
 * refreshes the cached file and detects gzip or xz, then parses it with XmltvParser and hands each
 * channel's programmes to the subclass's mergeEpgEntries. Channels served by one source are
 * removed from shared maps, so later sources only fill the gaps, and an Availability that reports
 * available stops the work. The timer, schedule and recording overrides wrap TimerRepository,
 * ScheduleManager and RecordingStore, some on new threads that report through callbacks.
 */
package app.epg2;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.iptv.model.Channel;
import app.iptv.model.ChannelRef;
import app.iptv.model.ContentItem;
import app.iptv.model.Program;
import app.iptv.model.ProgramEntry;
import app.iptv.model.RecordingEntry;
import app.iptv.model.StreamSource;
import app.recording.Recording;
import app.recording.RecordingStore;
import app.recording.ScheduleManager;
import app.recording.Timer;
import app.recording.TimerRepository;
import app.recording.TimerSchedule;
import app.settings2.Availability;
import app.ui.SetupObserver;
import app.xmltv.XmltvParser;

import epg.ProgramData;

import logging.LogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.DateTimeException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import se.elvinix.tvlibrary.core.ui.SetupListener;

public abstract class ScheduleBackend extends AbstractChannelSource {

    public static final int NO_FLAGS = 0;

    /**
     * Guide sources configured for this provider; may be null. getAllEpgSources copies it and
     * never changes it.
     */
    public final List<StreamSource> epgSources;
    /**
     * True only while clearCache deletes guide cache files, and reset in a finally block even if a
     * delete throws.
     */
    public boolean clearingEpgs;

    /**
     * One instance is handed to every XmltvParser created in deliverPrograms, so all parses of
     * this backend share it.
     */
    public final LogHelper taskLimiter = new LogHelper(6);

    public ScheduleBackend(Context context, Availability availability, int providerId, String username, String password, List<StreamSource> epgSources, int ownerUid, String tag, String callingPackage, Map headers, WolHttpClient httpClient) {
        super(context, availability, providerId, username, password, ownerUid, tag, callingPackage, headers, httpClient);
        this.epgSources = epgSources;
    }

    /**
     * Rebuilds sources in place. The defaults come first in their given order, each reusing an
     * internal source with the same URL or else getting a new StreamSource. Every non-internal
     * source then follows in its old order. Internal sources whose URL is not among the defaults
     * are dropped, and a URL listed twice in the defaults yields the same reused object twice. If
     * either argument is null, the list is left untouched.
     */
    public static void mergeSources(List<StreamSource> sources, List<String> defaultSources) {
        if (sources == null || defaultSources == null) {
            return;
        }
        List<StreamSource> newSources = new ArrayList<>();
        for (String url : defaultSources) {
            StreamSource source = null;
            for (int j = 0; j < sources.size(); j++) {
                StreamSource item = sources.get(j);
                if (item.isInternal() && Objects.equals(url, item.getUrl())) {
                    source = item;
                    break;
                }
            }
            if (source != null) {
                newSources.add(source);
            } else {
                newSources.add(new StreamSource(url, true, null, null));
            }
        }
        for (StreamSource source : sources) {
            if (!source.isInternal()) {
                newSources.add(source);
            }
        }
        // Clearing and refilling keeps the caller's list object, which is what getAllEpgSources
        // returns.
        sources.clear();
        sources.addAll(newSources);
    }

    /**
     * Parses a 14-character timestamp (year, month, day, hour, minute, second) or a 20-character
     * one with an offset sign at index 15 and offset digits at 16 to 19 into epoch milliseconds.
     * The seconds digits are never read, so results fall on whole minutes. Any other length or any
     * parse error returns 0.
     */
    public static long parseTimestamp(String input) {
        try {
            if (input.length() != 14 && input.length() != 20) {
                return 0;
            }
            int year = Integer.parseInt(input.substring(0, 4));
            int month = Integer.parseInt(input.substring(4, 6));
            int day = Integer.parseInt(input.substring(6, 8));
            int hour = Integer.parseInt(input.substring(8, 10));
            int minute = Integer.parseInt(input.substring(10, 12));
            int zoneHours = 0;
            int zoneMins = 0;
            if (input.length() == 20) {
                zoneHours = Integer.parseInt(input.substring(16, 18));
                zoneMins = Integer.parseInt(input.substring(18, 20));
                // A minus sign negates both parts, so -0130 gives -1 hours and -30 minutes, as
                // ZoneOffset.ofHoursMinutes requires both parts to share a sign.
                if (input.charAt(15) == '-') {
                    zoneHours = -zoneHours;
                    zoneMins = -zoneMins;
                }
            }
            // java.time exists only from API 26. An out-of-range field such as month 13, or an
            // offset beyond the allowed range, throws DateTimeException and falls to the lenient
            // Calendar path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    long time = OffsetDateTime.of(year, month, day, hour, minute, 0, 0, ZoneOffset.ofHoursMinutes(zoneHours, zoneMins)).toEpochSecond() * 1000;
                    return time;
                } catch (DateTimeException e) {
                    // Fall back to Calendar below
                }
            }
            // Fallback: the fields are set, the zone is switched to UTC and the offset is
            // subtracted, so +0130 moves the time back 1 hour 30 minutes. Calendar.getInstance
            // keeps the current milliseconds, which the divide and multiply by 1000 strip.
            Calendar cal = Calendar.getInstance();
            cal.set(year, month - 1, day, hour, minute, 0);
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            cal.add(Calendar.HOUR, -zoneHours);
            cal.add(Calendar.MINUTE, -zoneMins);
            return cal.getTimeInMillis() / 1000 * 1000;
        } catch (Exception e) {
            // Malformed timestamp
        }
        return 0;
    }

    /**
     * Hook for built-in guide URLs. Returning null here makes getAllEpgSources keep only the
     * configured sources, unchanged.
     */
    public List<String> getDefaultEpgSources() {
        return null;
    }

    /**
     * Works on a fresh list, so merging defaults never alters epgSources. If epgSources is null,
     * the result is just the defaults, or an empty list when those are null too.
     */
    public final ArrayList<StreamSource> getAllEpgSources() {
        ArrayList<StreamSource> sources = new ArrayList<>();
        if (epgSources != null) {
            sources.addAll(epgSources);
        }
        mergeSources(sources, getDefaultEpgSources());
        return sources;
    }

    /**
     * Receives one guide channel's batch of parsed programmes from deliverPrograms, together with
     * the refs that byId holds for that channel.
     */
    public abstract void mergeEpgEntries(List<ChannelRef> channelRefs, StreamSource source, ArrayList<ProgramData> entries, EpgSource.ProgramListener listener) throws IOException;

    /**
     * Refreshes a stale cache, then opens the file and picks decoding from its leading bytes: gzip
     * magic gives GZIPInputStream, a six-byte header equal to the xz magic gives XZInputStream, and anything
     * else is returned raw. The caller closes the returned stream.
     */
    public final InputStream openEpgStream(File file, String epgUrl) {
        try {
            // When isCacheExpired reports the cached file stale for this URL, it is downloaded
            // again before being opened.
            if (isCacheExpired(epgUrl, file, false)) {
                downloadToFile(getContext(), epgUrl, file);
            }
            // fis is the stream handed back. The headers are peeked through separate streams, so
            // fis still starts at byte 0.
            FileInputStream fis = new FileInputStream(file);
            byte[] buf = new byte[2];
            boolean hasMagic = false;
            FileInputStream fis2 = new FileInputStream(file);
            int count;
            try {
                count = fis2.read(buf, 0, 2);
            } finally {
                fis2.close();
            }
            // A file shorter than two bytes cannot carry either magic and is returned undecoded.
            if (count != 2) {
                return fis;
            }
            // gzip magic bytes
            if (buf[0] == 31 && buf[1] == (byte) 139) {
                hasMagic = true;
            }
            if (hasMagic) {
                // The GZIPInputStream constructor reads the header, so a corrupt header fails here
                // and fis is closed before the error is rethrown.
                try {
                    return new GZIPInputStream(fis);
                } catch (IOException e) {
                    fis.close();
                    throw e;
                }
            }
            byte[] buf2 = new byte[6];
            FileInputStream fis3 = new FileInputStream(file);
            int count2;
            try {
                count2 = fis3.read(buf2, 0, 6);
            } finally {
                fis3.close();
            }
            // A read of fewer than six bytes, or any byte that differs from XZ.HEADER_MAGIC,
            // leaves the file raw.
            if (count2 == 6 && Arrays.equals(buf2, org.tukaani.xz.XZ.HEADER_MAGIC)) {
                try {
                    return new org.tukaani.xz.XZInputStream(fis);
                } catch (IOException e) {
                    fis.close();
                    throw e;
                }
            }
            return fis;
        } catch (IOException e) {
            // Checked IOExceptions from the download, the reads or the decoder setup leave
            // unchecked through sneakyThrow.
            throw sneakyThrow(e);
        }
    }

    /**
     * Bit 0 of profile becomes the first boolean and bit 1 the second, so profile 3 passes true,
     * true and profile 2 passes false, true. Any exception is logged and rethrown.
     */
    @Override
    public final void onListLoaded(int profile, ArrayList schedules) {
        try {
            new ScheduleManager(getContext(), this).refreshTimers(schedules, (profile & 1) != 0, (profile & 2) != 0);
        } catch (Exception e) {
            Log.e("wh.e", "Unhandled exception when applying schedules", e);
            throw e;
        }
    }

    /**
     * Streams guide programmes for the given channels, one source at a time. Channels are indexed
     * two ways: byName by lower-cased EPG id, and bySource by lower-cased channel name. Entries
     * removed from these maps once served stop later sources from delivering the same channels
     * again.
     */
    @Override
    public void deliverPrograms(List<? extends ChannelRef> channels, EpgSource.ProgramListener listener) throws IOException, InterruptedException {
        java.util.HashMap<String, List<ChannelRef>> byName = new java.util.HashMap<>();
        java.util.HashMap<String, List<ChannelRef>> bySource = new java.util.HashMap<>();
        for (ChannelRef channel : channels) {
            String epgId = channel.getEpgId();
            String epgSource = channel.name;
            if (!TextUtils.isEmpty(epgId)) {
                List<ChannelRef> channelRefs = byName.get(channel.getEpgId().toLowerCase());
                if (channelRefs == null) {
                    channelRefs = new ArrayList<>();
                    byName.put(channel.getEpgId().toLowerCase(), channelRefs);
                }
                channelRefs.add(channel);
            }
            if (epgSource != null) {
                List<ChannelRef> idRefs = bySource.get(epgSource.toLowerCase());
                if (idRefs == null) {
                    idRefs = new ArrayList<>();
                    bySource.put(epgSource.toLowerCase(), idRefs);
                }
                Channel channelEntry = getChannelDetails().getChannel(channel.id);
                // Channels whose stored details carry an EPG id stay off the name list, so only id
                // matching applies to them. The name key is still created, possibly with an empty
                // list.
                if (channelEntry == null || channelEntry.getEpgId() == null) {
                    idRefs.add(channel);
                }
            }
        }
        // Sources run in getAllEpgSources order. The loop returns as soon as availability reports
        // available or either map is empty, so one empty map ends delivery even if the other still
        // holds entries.
        for (StreamSource source : getAllEpgSources()) {
            if ((this.availability == null || !this.availability.isAvailable()) && !byName.isEmpty() && !bySource.isEmpty()) {
                // Only an explicit FALSE disables a source; null counts as enabled.
                if (Boolean.FALSE.equals(source.getEnabled())) {
                    continue;
                }
                InputStream stream;
                try {
                    // The open runs inside an EpgSource.RetryTask whose call re-checks
                    // availability and throws InterruptedException when it is on. Any failure,
                    // including that one, is logged and skips to the next source.
                    stream = (InputStream) new EpgSource.RetryTask() {
                        @Override
                        public final Object call() throws InterruptedException {
                            if (ScheduleBackend.this.availability == null || !ScheduleBackend.this.availability.isAvailable()) {
                                String url = source.getUrl();
                                return openEpgStream(source.getCacheFile(getContext()), url);
                            }
                            throw new InterruptedException();
                        }
                    }.execute();
                } catch (Exception e) {
                    Log.e("wh.e", "Could not load epg source " + source.getUrl(), e);
                    continue;
                }
                try {
                    // Per-source copies: matching in onChannel removes entries from byName2 and
                    // bySource2 only. The outer maps change only when programmes are handed over
                    // or after parsing.
                    final java.util.HashMap<String, List<ChannelRef>> byName2 = new java.util.HashMap<>();
                    byName2.putAll(byName);
                    final java.util.HashMap<String, List<ChannelRef>> bySource2 = new java.util.HashMap<>();
                    bySource2.putAll(bySource);
                    // byId maps each guide channel id, with its case as in the file, to every ref
                    // matched to it. programIds collects the display names matched through
                    // bySource2.
                    final java.util.HashMap<String, List<ChannelRef>> byId = new java.util.HashMap<>();
                    final ArrayList<ProgramData> programs = new ArrayList<>();
                    final List<String> programIds = new ArrayList<>();
                    XmltvParser parser = new XmltvParser(taskLimiter);
                    parser.parse(stream, new XmltvParser.XmltvCallback() {
                        // Parsing stops once availability is non-null and reports available, the
                        // same state that ends the source loop.
                        @Override
                        public boolean isCancelled() {
                            return ScheduleBackend.this.availability != null && ScheduleBackend.this.availability.isAvailable();
                        }

                        // Only guide ids that onChannel has already entered into byId are
                        // accepted.
                        @Override
                        public boolean acceptsChannel(String channelId) {
                            return byId.containsKey(channelId);
                        }

                        @Override
                        public void onChannel(epg.Channel ch) {
                            // A lower-cased guide id equal to a ref's EPG id wins. The refs move
                            // from byName2 to byId, their names leave bySource2 so display names
                            // cannot attach them again, and they are detached from any other guide
                            // channel that took them earlier.
                            if (byName2.containsKey(ch.id.toLowerCase())) {
                                List<ChannelRef> channelRefs = byId.get(ch.id);
                                if (channelRefs == null) {
                                    channelRefs = new ArrayList<>();
                                    byId.put(ch.id, channelRefs);
                                }
                                channelRefs.addAll(byName2.get(ch.id.toLowerCase()));
                                reportIcon(ch, byName2.get(ch.id.toLowerCase()));
                                List<ChannelRef> channels = byName2.remove(ch.id.toLowerCase());
                                for (ChannelRef channelRef : channels) {
                                    if (channelRef.name != null) {
                                        bySource2.remove(channelRef.name.toLowerCase());
                                    }
                                    // Drop the reference from other guide channels it was matched to before
                                    Iterator<Map.Entry<String, List<ChannelRef>>> otherEntriesIterator = byId.entrySet().iterator();
                                    while (otherEntriesIterator.hasNext()) {
                                        Map.Entry<String, List<ChannelRef>> otherEntry = otherEntriesIterator.next();
                                        if (!ch.id.equals(otherEntry.getKey())) {
                                            Iterator<ChannelRef> otherRefsIterator = otherEntry.getValue().iterator();
                                            while (otherRefsIterator.hasNext()) {
                                                if (channelRef.equals(otherRefsIterator.next())) {
                                                    otherRefsIterator.remove();
                                                    break;
                                                }
                                            }
                                            // A guide channel left without refs is removed from
                                            // byId, so acceptsChannel rejects it from then on.
                                            if (otherEntry.getValue().isEmpty()) {
                                                otherEntriesIterator.remove();
                                            }
                                        }
                                    }
                                }
                            }
                            // Each display name is looked up as given against byName2's
                            // lower-cased keys. A hit moves the refs to this channel as an id
                            // match does, but does not detach them from other guide channels.
                            for (String id : ch.getDisplayNames()) {
                                if (byName2.containsKey(id)) {
                                    List<ChannelRef> channelRefs2 = byId.get(ch.id);
                                    if (channelRefs2 == null) {
                                        channelRefs2 = new ArrayList<>();
                                        byId.put(ch.id, channelRefs2);
                                    }
                                    channelRefs2.addAll(byName2.get(id));
                                    reportIcon(ch, byName2.get(id));
                                    List<ChannelRef> channels2 = byName2.remove(id);
                                    for (ChannelRef channelRef2 : channels2) {
                                        if (channelRef2.name != null) {
                                            bySource2.remove(channelRef2.name.toLowerCase());
                                        }
                                    }
                                } else {
                                    // Otherwise the display name is tried against channel names.
                                    // These refs are added but stay in bySource2, so other guide
                                    // channels with the same display name can also take them. The
                                    // name is recorded so it can be dropped from the outer
                                    // bySource after parsing.
                                    List<ChannelRef> channelRefs3 = bySource2.get(id);
                                    if (channelRefs3 != null && !channelRefs3.isEmpty()) {
                                        List<ChannelRef> result = byId.get(ch.id);
                                        if (result == null) {
                                            result = new ArrayList<>();
                                            byId.put(ch.id, result);
                                        }
                                        result.addAll(bySource2.get(id));
                                        reportIcon(ch, bySource2.get(id));
                                        programIds.add(id);
                                    }
                                }
                            }
                        }

                        // Passes the guide channel's icon source to listener.onProgramsError once
                        // per ref. A channel without an icon source reports nothing.
                        public final void reportIcon(epg.Channel ch, List<ChannelRef> channels) {
                            if ((ch.icon != null ? ch.icon.src : null) != null) {
                                for (ChannelRef channelRef : channels) {
                                    String logoUrl = ch.icon != null ? ch.icon.src : null;
                                    listener.onProgramsError(channelRef, logoUrl);
                                }
                            }
                        }

                        @Override
                        public void onProgramme(ProgramData programme) {
                            // A new channel starts: hand over the programmes collected so far
                            if (!programs.isEmpty() && !Objects.equals(programme.channelId, programs.get(0).channelId)) {
                                // The finished channel's lower-cased id is removed from the outer
                                // byName, and its refs' names from the outer bySource. Later
                                // sources then skip these channels, and the source loop can end
                                // early.
                                String channelKey = programs.get(0).channelId.toLowerCase();
                                if (byName.containsKey(channelKey)) {
                                    for (ChannelRef channelRef : byName.remove(programs.get(0).channelId.toLowerCase())) {
                                        if (channelRef.name != null) {
                                            bySource.remove(channelRef.name.toLowerCase());
                                        }
                                    }
                                }
                                try {
                                    // Batches follow consecutive channel ids: for programmes on A,
                                    // A, B, the arrival of B hands the collected A batch over with
                                    // the refs byId holds for A.
                                    ScheduleBackend.this.mergeEpgEntries(byId.get(programs.get(0).channelId), source, programs, listener);
                                } catch (Exception e) {
                                    // Continue with the next channel
                                }
                            }
                            programs.add(programme);
                        }
                    });
                    // The last batch gets the same cleanup of the outer maps. Here an exception
                    // from mergeEpgEntries propagates out of deliverPrograms, and the finally
                    // still closes the stream.
                    if (!programs.isEmpty() && byName.containsKey(programs.get(0).channelId.toLowerCase())) {
                        List<ChannelRef> removed = byName.remove(programs.get(0).channelId.toLowerCase());
                        for (ChannelRef channelRef : removed) {
                            if (channelRef.name != null) {
                                bySource.remove(channelRef.name.toLowerCase());
                            }
                        }
                    }
                    if (!programs.isEmpty()) {
                        mergeEpgEntries(byId.get(programs.get(0).channelId), source, programs, listener);
                    }
                    // Names matched only by display name leave the outer bySource, so later
                    // sources stop matching by them.
                    for (String str : programIds) {
                        bySource.remove(str);
                    }
                } finally {
                    // The stream is closed whether parsing completes, is cancelled or throws.
                    stream.close();
                }
            } else {
                // Once availability is on or a map is empty, the remaining sources are never
                // opened.
                return;
            }
        }
    }

    /**
     * Validates synchronously, then creates the schedule on a new thread through ScheduleAddTask,
     * whose result reaches callback. With an EPG event id, only channelId and channelEpgSource are
     * required; without one, startMs and endMs are required too. Returns false only for missing
     * data, and true once the thread is started.
     */
    @Override
    public final boolean scheduleRecording(String channelId, String channelEpgEvent, String channelEpgSource, String title, Long startMs, Long endMs, Integer season, Integer episode, Integer totalEpisodes, String[] categories, String thumbnailUri, String description, Long earlyStartMs, Long lateEndMs, ResultCallback<RecordingEntry> callback) {
        if (channelEpgEvent != null) {
            if (channelId == null || channelEpgSource == null) {
                Log.e("wh.e", "Not enough data to add schedule");
                return false;
            }
        } else if (channelId == null || channelEpgSource == null || startMs == null || endMs == null) {
            Log.e("wh.e", "Not enough data to add schedule");
            return false;
        }
        new Thread(new ScheduleAddTask(this, channelEpgEvent, startMs, endMs, earlyStartMs, lateEndMs, channelId, channelEpgSource, title, season, episode, totalEpisodes, categories, thumbnailUri, description, callback)).start();
        return true;
    }

    /**
     * Converts every stored recording into a ContentItem whose duration is stop minus start; start
     * 1000 and stop 4000 give 3000. Any exception is logged and rethrown.
     */
    @Override
    public final ArrayList<ContentItem> getChannelGroups() throws IOException {
        try {
            ArrayList<ContentItem> items = new ArrayList<>();
            Context context = getContext();
            for (Recording entry : new RecordingStore(context, this).loadRecordings()) {
                ContentItem item = new ContentItem(entry.getStart(), Long.valueOf(entry.getStop() - entry.getStart().longValue()), entry.getSeason(), entry.getEpisode(), entry.getRecordingId(), entry.getChannelId(), entry.getProgramId(), entry.getName(), entry.getDescription(), entry.getUrl(), entry.getEpisodeTitle(), entry.getThumbnail(), null, entry.getContentRating(), entry.getGenre());
                items.add(item);
            }
            return items;
        } catch (Exception e) {
            Log.e("wh.e", "Unhandled exception when getting recordings", e);
            throw e;
        }
    }

    /**
     * On a new thread, either re-enables a matching disabled timer or stores a new one, then looks
     * the programme up and passes it, or null, to callback. The method itself always returns true.
     */
    @Override
    public final boolean searchPrograms(String channelId, String programId, String title, String description, Long start, Long stop, String[] categories, String imageUri, String mediaRating, String episode, Long season, Long episodeNumber, ResultCallback<ProgramEntry> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Integer noProfile = 0;
                int streamId = providerId;
                Timer timer;
                try {
                    TimerRepository timerStore = new TimerRepository(getContext(), ScheduleBackend.this);
                    Iterator<Timer> it = timerStore.loadTimers().iterator();
                    // Scans for a timer on the same channel that is explicitly disabled. With a
                    // programId, the timer must carry that id. Without one, it must have no
                    // programme id and exactly the given start and stop. Enabled timers are never
                    // candidates, and timer stays null if nothing fits.
                    while (true) {
                        if (!it.hasNext()) {
                            timer = null;
                            break;
                        }
                        timer = it.next();
                        if (!timer.getChannelId().equals(channelId)) {
                            continue;
                        } else if (Boolean.FALSE.equals(timer.getEnabled())) {
                            if (programId != null) {
                                if (!programId.equals(timer.getProgramId())) {
                                    continue;
                                } else {
                                    break;
                                }
                            } else if (start != null && stop != null) {
                                if (timer.getProgramId() == null && timer.getStart().equals(start) && timer.getStop().equals(stop)) {
                                    break;
                                }
                            }
                        }
                    }
                    if (timer == null) {
                        // New timers widen the window by the DVR start and stop times for
                        // providerId with profile 0; start 10000 with a start time of 2000 becomes
                        // 8000. A null start or stop fails unboxing here and is only logged.
                        Long start2 = start - ScheduleBackend.this.getSettings().getDvrStartTime(streamId, noProfile).intValue();
                        Long stop2 = stop + ScheduleBackend.this.getSettings().getDvrStopTime(streamId, noProfile).intValue();
                        timerStore.addTimer(new Timer(null, null, null, programId, channelId, title, description, start2, stop2, categories, imageUri, mediaRating, episode, season, episodeNumber, 1, null));
                    } else {
                        Timer.TimerBuilder builder = Timer.toBuilder(timer);
                        builder.enabled = Boolean.TRUE;
                        timerStore.updateTimer(builder.build());
                    }
                } catch (Exception e) {
                    Log.e("wh.e", "Unhandled exception when adding timer data", e);
                }
                ProgramEntry result = null;
                try {
                    // The lookup uses the same widened window. Any failure leaves result null, and
                    // callback runs on this background thread in every case.
                    Long earlyStart = start - ScheduleBackend.this.getSettings().getDvrStartTime(streamId, noProfile).intValue();
                    Long lateEnd = stop + ScheduleBackend.this.getSettings().getDvrStopTime(streamId, noProfile).intValue();
                    result = ScheduleBackend.this.findProgram(channelId, programId, earlyStart, lateEnd);
                } catch (Exception e2) {
                }
                callback.onResult(result);
            }
        }).start();
        return true;
    }

    /**
     * Runs cancelRecording on a new thread and reports its outcome to callback, turning any
     * exception into false. The call itself always returns true.
     */
    @Override
    public final boolean deleteRecording(String channelId, String recordingId, boolean deleteScheduleTimer, ResultCallback<Boolean> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result;
                try {
                    result = cancelRecording(channelId, recordingId, deleteScheduleTimer);
                } catch (Exception e) {
                    Log.e("wh.e", "Unhandled exception when deleting timer", e);
                    result = false;
                }
                callback.onResult(result);
            }
        }).start();
        return true;
    }

    /**
     * Deletes the stored recording whose id is channelId and returns true, or logs and returns
     * false if the store throws.
     */
    @Override
    public final boolean supportsChannel(String channelId) {
        try {
            RecordingStore recordingStore = new RecordingStore(getContext(), this);
            recordingStore.deleteRecording(channelId);
            return true;
        } catch (Exception e) {
            Log.e("wh.e", "Unhandled exception when deleting recording", e);
            return false;
        }
    }

    /**
     * Maps each stored TimerSchedule to a RecordingEntry carrying its margins and weekday mask,
     * with the name, start time, duration and description wrapped in a Program. Failures are
     * logged and rethrown.
     */
    @Override
    public final ArrayList<RecordingEntry> getRecordings() throws IOException {
        try {
            ArrayList<RecordingEntry> entries = new ArrayList<>();
            for (TimerSchedule entry : new ScheduleManager(getContext(), this).loadSchedules()) {
                RecordingEntry schedule = new RecordingEntry(entry.getScheduleId(), entry.getChannelId(), entry.getPreMargin(), entry.getPostMargin(), entry.getWeekdayMask(), new Program(null, entry.getName(), entry.getStartTime(), entry.getDuration(), entry.getDescription(), null, null, null, entry.getGenre(), entry.getThumbnail(), entry.getContentRating(), null, Boolean.FALSE, null));
                entries.add(schedule);
            }
            return entries;
        } catch (Exception e) {
            Log.e("wh.e", "Unhandled exception when getting schedules", e);
            throw e;
        }
    }

    /**
     * Hands the update to ScheduleUpdateTask on a new thread, which reports to observer. The
     * return value is always true and says nothing about success.
     */
    @Override
    public final boolean requestRecording(String recordingId, Long startMillis, Long stopMillis, Integer season, Integer episode, Integer episodeLimit, SetupObserver observer) {
        new Thread(new ScheduleUpdateTask(this, recordingId, season, episode, episodeLimit, startMillis, stopMillis, observer)).start();
        return true;
    }

    /**
     * With deleteScheduleTimer set, recordingId names a schedule that ScheduleManager deletes.
     * Otherwise channelId is compared with timer ids. A matching timer with a schedule id is
     * disabled, and any other match, or no match at all, goes to deleteTimer with that id. Every
     * failure path logs and returns false.
     */
    @Override
    public final boolean cancelRecording(String channelId, String recordingId, boolean deleteScheduleTimer) {
        if (deleteScheduleTimer) {
            if (recordingId == null) {
                Log.e("wh.e", "Not enough data to delete schedule");
                return false;
            }
            try {
                return new ScheduleManager(getContext(), this).deleteSchedule(recordingId);
            } catch (Exception e) {
                Log.e("wh.e", "Unhandled exception when deleting schedule", e);
                return false;
            }
        }
        if (channelId == null) {
            Log.e("wh.e", "Not enough data to delete timer");
            return false;
        }
        try {
            TimerRepository timerRepository = new TimerRepository(getContext(), this);
            Iterator<Timer> iter = timerRepository.loadTimers().iterator();
            while (true) {
                if (!iter.hasNext()) {
                    break;
                }
                Timer entry = iter.next();
                if (entry.getTimerId().equals(channelId)) {
                    // Timers created by a schedule are only disabled
                    if (entry.getScheduleId() != null) {
                        Timer.TimerBuilder builder = Timer.toBuilder(entry);
                        builder.enabled = Boolean.FALSE;
                        return timerRepository.updateTimer(builder.build());
                    }
                    break;
                } else {
                    continue;
                }
            }
            return timerRepository.deleteTimer(channelId);
        } catch (Exception e2) {
            Log.e("wh.e", "Unhandled exception when deleting timer", e2);
            return false;
        }
    }

    /**
     * Lists stored timers except those whose status is 3. A timer counts as enabled unless it is
     * explicitly FALSE, so a null flag counts as enabled. The second flag is true when the timer
     * has a schedule id, and the duration is stop minus start.
     */
    @Override
    public final ArrayList<ProgramEntry> getProgramsList() throws IOException {
        try {
            ArrayList<ProgramEntry> entries = new ArrayList<>();
            for (Timer entry : new TimerRepository(getContext(), this).loadTimers()) {
                if (entry.getStatus() != 3) {
                    ProgramEntry program = new ProgramEntry(entry.getTimerId(), entry.getScheduleId(), entry.getChannelId(), Boolean.valueOf(!Boolean.FALSE.equals(entry.getEnabled())), Boolean.valueOf(entry.getScheduleId() != null), new Program(entry.getProgramId(), entry.getName(), entry.getStart(), Long.valueOf(entry.getStop().longValue() - entry.getStart().longValue()), entry.getDescription(), entry.getEpisodeTitle(), entry.getSeason(), entry.getEpisode(), entry.getGenre(), entry.getThumbnail(), entry.getContentRating(), null, Boolean.FALSE, null));
                    entries.add(program);
                }
            }
            return entries;
        } catch (Exception e) {
            Log.e("wh.e", "Unhandled exception when getting timers", e);
            throw e;
        }
    }

    /**
     * Validation runs in EpgValidationTask on a new thread, which reports to listener. The catch
     * only covers failures to create or start that thread.
     */
    @Override
    public final void setupChannel(StreamSource source, SetupListener listener) {
        try {
            new Thread(new EpgValidationTask(this, source, listener)).start();
        } catch (Exception e) {
            Log.e("wh.e", "Unhandled exception when validating epgs", e);
        }
    }

    /**
     * Deletes the cache file of every configured and default source, ignoring each delete's
     * result, then lets the superclass clear the rest.
     */
    @Override
    public void clearCache(boolean deleteExtra) {
        clearingEpgs = true;
        try {
            List<StreamSource> sources = getAllEpgSources();
            for (StreamSource source : sources) {
                source.getCacheFile(getContext()).delete();
            }
        } finally {
            clearingEpgs = false;
        }
        super.clearCache(deleteExtra);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type lets callers write throw sneakyThrow(e) so the compiler
        // sees a throw. The unchecked cast means the original exception leaves unchanged and never
        // reaches a return.
        throw (T) thrown;
    }
}
