package app.welvaza;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.epg2.ResultCallback;
import app.epg2.XmlHttpBackend;
import app.iptv.model.Channel;
import app.iptv.model.ChannelList;
import app.iptv.model.ContentItem;
import app.iptv.model.Program;
import app.iptv.model.ProgramEntry;
import app.iptv.model.Programme;
import app.iptv.model.Tag;
import app.media.EpgResult;
import app.settings2.Availability;

/**
 * WelvaZa recording service (default port 8089), through its web interface under "api/": version,
 * channel list (grouped), guide per channel, timers (list, add, delete) and recordings (list,
 * delete). Channels stream from "upnp/channelstream/ID.ts". Nothing of this service is left in
 * the tree but its client holder and its port; the calls follow its web interface.
 */
public final class WelvaZaBackend extends XmlHttpBackend {

    @Root(name = "version", strict = false)
    public static class Version {
        @Text(required = false)
        public String text;
    }

    @Root(name = "channels", strict = false)
    public static class Channels {
        @ElementList(entry = "root", inline = true, required = false)
        public List<Root1> roots;
    }

    @Root(name = "root", strict = false)
    public static class Root1 {
        @ElementList(entry = "group", inline = true, required = false)
        public List<Group> groups;
    }

    @Root(name = "group", strict = false)
    public static class Group {
        @Attribute(required = false)
        public String name;
        @ElementList(entry = "channel", inline = true, required = false)
        public List<ChannelEntry> channels;
    }

    @Root(name = "channel", strict = false)
    public static class ChannelEntry {
        @Attribute(name = "nr", required = false)
        public String number;
        @Attribute(name = "name", required = false)
        public String name;
        @Attribute(name = "ID", required = false)
        public String id;
        @Attribute(name = "EPGID", required = false)
        public String epgId;
        @Element(name = "logo", required = false)
        public String logo;
    }

    @Root(name = "epg", strict = false)
    public static class Epg {
        @ElementList(entry = "programme", inline = true, required = false)
        public List<Programme1> programmes;
    }

    @Root(name = "programme", strict = false)
    public static class Programme1 {
        @Attribute(required = false)
        public String start;
        @Attribute(required = false)
        public String stop;
        @Element(required = false)
        public String eventid;
        @ElementList(name = "titles", entry = "title", required = false)
        public List<String> titles;
        @ElementList(name = "events", entry = "event", required = false)
        public List<String> events;
        @ElementList(name = "descriptions", entry = "description", required = false)
        public List<String> descriptions;
    }

    @Root(name = "Timers", strict = false)
    public static class Timers {
        @ElementList(entry = "Timer", inline = true, required = false)
        public List<Timer> timers;
    }

    @Root(name = "Timer", strict = false)
    public static class Timer {
        @Attribute(name = "Enabled", required = false)
        public String enabled;
        @Attribute(name = "Date", required = false)
        public String date;
        @Attribute(name = "Start", required = false)
        public String start;
        @Attribute(name = "Dur", required = false)
        public Long duration;
        @Element(name = "Descr", required = false)
        public String title;
        @Element(name = "Channel", required = false)
        public TimerChannel channel;
        @Element(name = "ID", required = false)
        public String id;
    }

    @Root(name = "Channel", strict = false)
    public static class TimerChannel {
        @Attribute(name = "ID", required = false)
        public String id;
    }

    @Root(name = "recordings", strict = false)
    public static class Recordings {
        @ElementList(entry = "recording", inline = true, required = false)
        public List<RecordingEntry1> recordings;
    }

    @Root(name = "recording", strict = false)
    public static class RecordingEntry1 {
        @Attribute(required = false)
        public String id;
        @Attribute(required = false)
        public String start;
        @Attribute(required = false)
        public String duration;
        @Element(required = false)
        public String channel;
        @Element(required = false)
        public String title;
        @Element(required = false)
        public String desc;
    }

    public WelvaZaBackend(Context context, Availability availability, int id, Boolean sync, String name, String url, int port, Boolean ssl, Boolean persistentAuthentication, Boolean authentication, String username, String password, String agent, Map<String, Object> headers, String macAddress, boolean saveFiles) {
        super(context, availability, id, name, url, port, username, password, headers, sharedClient(ItemCache.items, ItemCache::new, context, id, sync, url, port, ssl, persistentAuthentication, authentication, username, password, agent, macAddress, headers, saveFiles));
    }

    /** "yyyyMMddHHmmss", optionally followed by a zone offset such as " +0100". */
    public static long parseTime(String value) {
        if (value == null) return 0L;
        try {
            String text = value.trim();
            if (text.length() > 14) {
                return new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT).parse(text).getTime();
            }
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).parse(text).getTime();
        } catch (ParseException e) {
            Log.w("wi.w", "Unparsable time " + value);
            return 0L;
        }
    }

    public final List<ChannelEntry> fetchChannelEntries() throws IOException {
        ArrayList<ChannelEntry> entries = new ArrayList<>();
        Channels channels = read(Channels.class, get("api/getchannellist.html?logo=1"));
        if (channels != null && channels.roots != null) {
            for (Root1 root : channels.roots) {
                if (root.groups == null) continue;
                for (Group group : root.groups) {
                    if (group.channels != null) entries.addAll(group.channels);
                }
            }
        }
        return entries;
    }

    @Override
    public final String getProviderName() {
        return "WelvaZa";
    }

    /** Channel groups as tags. */
    @Override
    public final ArrayList getChannels() throws IOException {
        ArrayList<Tag> tags = new ArrayList<>();
        Channels channels = read(Channels.class, get("api/getchannellist.html"));
        if (channels != null && channels.roots != null) {
            for (Root1 root : channels.roots) {
                if (root.groups == null) continue;
                for (Group group : root.groups) {
                    tags.add(new Tag(null, tags.size(), null, group.name, group.name, null));
                }
            }
        }
        return tags;
    }

    /** Channels with their guide id (the channel id the guide is asked for). */
    @Override
    public final ChannelList getChannelLookup() throws IOException {
        ArrayList<Channel> channels = new ArrayList<>();
        for (ChannelEntry entry : fetchChannelEntries()) {
            String logo = !TextUtils.isEmpty(entry.logo) ? baseUrl + entry.logo.replace(" ", "%20") : null;
            channels.add(new Channel(entry.id, entry.epgId, entry.name, entry.number, 0, logo, null, null, null, null, null, null, null, null, null));
        }
        return new ChannelList(channels);
    }

    @Override
    public final EpgResult fetchChannelPrograms(String channelId) throws IOException {
        String epgId = channelId;
        for (ChannelEntry entry : fetchChannelEntries()) {
            if (channelId.equals(entry.id) && entry.epgId != null) {
                epgId = entry.epgId;
                break;
            }
        }
        ArrayList<Program> programs = new ArrayList<>();
        Epg epg = read(Epg.class, get("api/epg.html?lvl=2&channel=" + Uri.encode(epgId)));
        if (epg != null && epg.programmes != null) {
            for (Programme1 programme : epg.programmes) {
                long start = parseTime(programme.start);
                long end = parseTime(programme.stop);
                String title = programme.titles != null && !programme.titles.isEmpty() ? programme.titles.get(0) : null;
                String subtitle = programme.events != null && !programme.events.isEmpty() ? programme.events.get(0) : null;
                String description = programme.descriptions != null && !programme.descriptions.isEmpty() ? programme.descriptions.get(0) : null;
                programs.add(new Program(programme.eventid, title, start, end - start, description, subtitle, null, null, new String[0], null, null, null, Boolean.FALSE, null));
            }
        }
        return new EpgResult(2, programs);
    }

    @Override
    public final ArrayList<ContentItem> getChannelGroups() throws IOException {
        ArrayList<ContentItem> items = new ArrayList<>();
        Recordings recordings = read(Recordings.class, get("api/recordings.html?utf8=1"));
        if (recordings != null && recordings.recordings != null) {
            for (RecordingEntry1 recording : recordings.recordings) {
                Long duration = null;
                if (recording.duration != null && recording.duration.length() == 6) {
                    duration = TimeUnit.HOURS.toMillis(Integer.parseInt(recording.duration.substring(0, 2))) + TimeUnit.MINUTES.toMillis(Integer.parseInt(recording.duration.substring(2, 4))) + TimeUnit.SECONDS.toMillis(Integer.parseInt(recording.duration.substring(4)));
                }
                String stream = baseUrl + "upnp/recordings/" + recording.id + ".ts";
                items.add(new ContentItem(parseTime(recording.start), duration, null, null, recording.id, recording.channel, null, recording.title, recording.desc, null, null, stream, null, null, null));
            }
        }
        Collections.sort(items);
        return items;
    }

    @Override
    public final ArrayList<ProgramEntry> getProgramsList() throws IOException {
        ArrayList<ProgramEntry> entries = new ArrayList<>();
        Timers timers = read(Timers.class, get("api/timerlist.html?utf8=1"));
        if (timers != null && timers.timers != null) {
            for (Timer timer : timers.timers) {
                long start = 0L;
                try {
                    start = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ROOT).parse(timer.date + " " + timer.start).getTime();
                } catch (Exception e) {
                    Log.w("wi.w", "Unparsable timer time");
                }
                long duration = timer.duration != null ? TimeUnit.MINUTES.toMillis(timer.duration) : 0L;
                String channelId = timer.channel != null && timer.channel.id != null ? timer.channel.id.split("\\|")[0] : null;
                Program program = new Program(timer.id, timer.title, start, duration, null, null, null, null, new String[0], null, null, null, Boolean.FALSE, null);
                entries.add(new ProgramEntry(timer.id, null, channelId, !"0".equals(timer.enabled), Boolean.FALSE, program));
            }
        }
        return entries;
    }

    /** Adds a timer; day and minutes are counted as the service counts them (days since 1899-12-30). */
    @Override
    public final boolean searchPrograms(final String channelId, String seriesId, final String title, String description, final Long startTime, final Long endTime, String[] keywords, String type, String keyword, String categories, Long minStart, Long maxEnd, final ResultCallback<ProgramEntry> callback) {
        if (channelId == null || startTime == null || endTime == null) {
            Log.e("wi.w", "Not enough data to add timer");
            return false;
        }
        new Thread(() -> {
            ProgramEntry result = null;
            try {
                java.time.ZonedDateTime begin = java.time.Instant.ofEpochMilli(startTime).atZone(java.time.ZoneId.systemDefault());
                long dayNumber = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.of(1899, 12, 30), begin.toLocalDate());
                long startMinute = begin.getHour() * 60L + begin.getMinute();
                long stopMinute = startMinute + TimeUnit.MILLISECONDS.toMinutes(endTime - startTime);
                get("api/timeradd.html?ch=" + Uri.encode(channelId) + "&dor=" + dayNumber + "&start=" + startMinute + "&stop=" + stopMinute
                        + "&title=" + Uri.encode(title != null ? title : "") + "&enable=1");
                for (ProgramEntry entry : getProgramsList()) {
                    if (channelId.equals(entry.channelId) && entry.program.startTime != null && Math.abs(entry.program.startTime - startTime) < TimeUnit.MINUTES.toMillis(1)) {
                        result = entry;
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e("wi.w", "Unhandled exception when adding timer", e);
            }
            callback.onResult(result);
        }).start();
        return true;
    }

    public final boolean deleteTimerNow(String id) {
        try {
            get("api/timerdelete.html?id=" + Uri.encode(id));
            return true;
        } catch (Exception e) {
            Log.e("wi.w", "Unhandled exception when deleting timer", e);
            return false;
        }
    }

    @Override
    public final boolean deleteRecording(final String id, String seriesId, boolean timer, final ResultCallback<Boolean> callback) {
        if (id == null) {
            Log.e("wi.w", "Not enough data to delete timer");
            return false;
        }
        new Thread(() -> callback.onResult(deleteTimerNow(id))).start();
        return true;
    }

    @Override
    public final boolean cancelRecording(String id, String seriesId, boolean timer) {
        return deleteTimerNow(id);
    }

    /** Deletes a recording and its file. */
    @Override
    public final boolean supportsChannel(String id) {
        try {
            get("api/recdelete.html?recid=" + Uri.encode(id) + "&delfile=1");
            return true;
        } catch (Exception e) {
            Log.e("wi.w", "Unhandled exception when deleting recording", e);
            return false;
        }
    }

    @Override
    public final String fetchVersion() throws IOException {
        Version version = read(Version.class, get("api/version.html"));
        return version != null ? version.text : null;
    }

    /** The live stream of a channel. */
    @Override
    public final boolean loadEpgEntries(String channelId, ResultCallback<Programme> callback) {
        callback.onResult(channelId != null ? new Programme((String) null, baseUrl + "upnp/channelstream/" + Uri.encode(channelId) + ".ts") : null);
        return true;
    }
}
