package app.landavo;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.config.Channels;
import app.config.ChannelEpg;
import app.config.EpgSearchResult;
import app.config.Favorite;
import app.config.Favorites;
import app.config.ObjectResponse;
import app.config.RecordedTv;
import app.config.Recording;
import app.config.Recordings;
import app.config.Schedule;
import app.config.Schedules;
import app.config.ServerInfo;
import app.config.StreamInfo;
import app.epg2.ResultCallback;
import app.epg2.WolHttpClient;
import app.epg2.XmlHttpBackend;
import app.iptv.model.BackendCapabilities;
import app.iptv.model.Channel;
import app.iptv.model.ChannelList;
import app.iptv.model.ContentItem;
import app.iptv.model.Program;
import app.iptv.model.ProgramEntry;
import app.iptv.model.Programme;
import app.iptv.model.RecordingEntry;
import app.iptv.model.Tag;
import app.media.EpgResult;
import app.settings2.Availability;
import app.wiring.BillingResultHandler;

import app.ui.SetupObserver;

import landavo.EpgRule;
import landavo.EpgScheduleRequest;
import landavo.EpgSearchRequest;
import landavo.ManualRecording;
import landavo.ManualScheduleRequest;
import landavo.ObjectRequest;
import landavo.ScheduleBase;
import landavo.StopStreamRequest;
import landavo.StreamRequest;
import landavo.TimeshiftSeekRequest;
import landavo.UpdateScheduleRequest;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * LandaVo media server (default port 8100). Every command is a form POST to "cs/" with the fields
 * command and xml_param (a request document in the http://www.dvblogic.com namespace); the answer
 * is a response document with a status_code (0 is success) and the result document as xml_result.
 */
public class LandaVoBackend extends XmlHttpBackend {

    public static final String NAMESPACE = "http://www.dvblogic.com";

    /** The HTTP client of a source, one per source id. */
    public static final class Client extends WolHttpClient {
        public static final ArrayMap<Integer, Client> instances = new ArrayMap<>();
    }

    /** The envelope of every answer. */
    @Root(name = "response", strict = false)
    public static class Envelope {
        @Element(name = "status_code")
        public int statusCode;
        @Element(name = "xml_result", required = false)
        public String xmlResult;
    }

    public final String clientId;

    public LandaVoBackend(Context context, Availability availability, int id, Boolean sync, String name, String url, int port, Boolean ssl, Boolean persistentAuthentication, Boolean authentication, String username, String password, String agent, Map<String, Object> headers, String macAddress, boolean saveFiles) {
        super(context, availability, id, name, url, port, username, password, headers, sharedClient(Client.instances, Client::new, context, id, sync, url, port, ssl, persistentAuthentication, authentication, username, password, agent, macAddress, headers, saveFiles));
        this.clientId = getSettings().getDeviceId();
    }

    public static String write(Object request) throws IOException {
        try {
            StringWriter writer = new StringWriter();
            new Persister().write(request, writer);
            return writer.toString();
        } catch (Exception e) {
            throw new IOException("Unwritable request", e);
        }
    }

    /** Sends one command and returns its result document (null when there is none). */
    public final String command(String command, String xmlParam) throws IOException {
        FormBody body = new FormBody.Builder().add("command", command).add("xml_param", xmlParam).build();
        Request request = new Request.Builder().url(baseUrl + "cs/").post(body).build();
        try (Response response = ((Client) httpDownloader).client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(String.format("status code: %d", response.code()));
            }
            Envelope envelope = read(Envelope.class, response.body().string());
            if (envelope == null || envelope.statusCode != 0) {
                throw new IOException(String.format("status code: %d", envelope != null ? envelope.statusCode : -1));
            }
            return envelope.xmlResult;
        }
    }

    /** An empty request document with the given root. */
    public static String empty(String root) {
        return "<" + root + " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"" + NAMESPACE + "\" />";
    }

    /** A request document with one text element. */
    public static String single(String root, String element, String value) {
        return "<" + root + " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"" + NAMESPACE + "\"><" + element + ">"
                + TextUtils.htmlEncode(value) + "</" + element + "></" + root + ">";
    }

    @Override
    public String getProviderName() {
        return "LandaVo";
    }

    /** The favourite lists (a server without any answers an empty list, which Favorites cannot read). */
    public final List<Favorite> getFavorites() throws IOException {
        String xml = command("get_favorites", empty("favorites"));
        Favorites favorites = xml != null && xml.contains("<favorite>") ? read(Favorites.class, xml) : null;
        return favorites != null && favorites.getFavorite() != null ? favorites.getFavorite() : new ArrayList<>();
    }

    /** Favourite lists as tags. */
    @Override
    public final ArrayList getChannels() throws IOException {
        ArrayList<Tag> tags = new ArrayList<>();
        for (Favorite favorite : getFavorites()) {
            tags.add(new Tag(null, tags.size(), null, favorite.getId(), favorite.getName(), null));
        }
        return tags;
    }

    /** The channels, with their favourite lists as categories; with tags chosen in the settings, only channels of those. */
    @Override
    public final ChannelList getChannelLookup() throws IOException {
        ArrayList<Channel> list = new ArrayList<>();
        List<Favorite> favorites = getFavorites();
        java.util.Collection<String> allowed = getSettings().getAllowedTags(providerId);
        Channels channels = read(Channels.class, command("get_channels", empty("channels")));
        if (channels != null && channels.getChannels() != null) {
            for (app.config.Channel channel : channels.getChannels()) {
                ArrayList<String> tags = new ArrayList<>();
                for (Favorite favorite : favorites) {
                    if (favorite.getChannels() != null && favorite.getChannels().contains(channel.getChannelId())) tags.add(favorite.getId());
                }
                if (allowed.size() > 0 && Collections.disjoint(tags, allowed)) continue;
                String number = channel.getChannelNumber() != null && channel.getChannelSubnumber() != null && channel.getChannelSubnumber() > 0
                        ? channel.getChannelNumber() + "." + channel.getChannelSubnumber() : channel.getChannelNumber();
                list.add(new Channel(channel.getChannelId(), channel.getChannelId(), channel.getChannelName(), number, channel.getChannelType(), channel.getChannelLogo(), null, null, tags.toArray(new String[0]), null, null, null, null, null, null));
            }
        }
        return new ChannelList(list);
    }

    public static Program toProgram(app.config.Program program) {
        long start = TimeUnit.SECONDS.toMillis(program.getStartTime());
        long duration = TimeUnit.SECONDS.toMillis(program.getDuration());
        return new Program(program.getProgramId(), program.getName(), start, duration, program.getShortDesc(), program.getSubname(), program.getSeasonNum(), program.getEpisodeNum(), new String[0], program.getImage(), null, null, Boolean.FALSE, null);
    }

    /** The guide of one channel from now on. */
    @Override
    public final EpgResult fetchChannelPrograms(String channelId) throws IOException {
        EpgSearchRequest search = new EpgSearchRequest();
        search.setChannelsIds(new ArrayList<>(Collections.singletonList(channelId)));
        search.setStartTime(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        ArrayList<Program> programs = new ArrayList<>();
        EpgSearchResult result = read(EpgSearchResult.class, command("search_epg", write(search)));
        if (result != null && result.getChannelEpg() != null) {
            for (ChannelEpg epg : result.getChannelEpg()) {
                if (epg.getLandavoEpg() == null || epg.getLandavoEpg().getProgram() == null) continue;
                for (app.config.Program program : epg.getLandavoEpg().getProgram()) {
                    programs.add(toProgram(program));
                }
            }
        }
        return new EpgResult(2, programs);
    }

    /** Recorded programmes. */
    @Override
    public final ArrayList<ContentItem> getChannelGroups() throws IOException {
        ObjectRequest request = new ObjectRequest();
        request.setObjectId("");
        request.setServerAddress(Uri.parse(normalizedUrl).getHost());
        ArrayList<ContentItem> items = new ArrayList<>();
        ObjectResponse object = read(ObjectResponse.class, command("get_object", write(request)));
        if (object != null && object.getItems() != null && object.getItems().getRecordedTv() != null) {
            for (RecordedTv recorded : object.getItems().getRecordedTv()) {
                Long start = recorded.getVideoInfo() != null && recorded.getVideoInfo().getStartTime() != null ? TimeUnit.SECONDS.toMillis(recorded.getVideoInfo().getStartTime()) : null;
                Long duration = recorded.getVideoInfo() != null && recorded.getVideoInfo().getDuration() != null ? TimeUnit.SECONDS.toMillis(recorded.getVideoInfo().getDuration()) : null;
                String title = recorded.getVideoInfo() != null ? recorded.getVideoInfo().getName() : null;
                String description = recorded.getVideoInfo() != null ? recorded.getVideoInfo().getShortDesc() : null;
                items.add(new ContentItem(start, duration, null, null, recorded.getObjectId(), recorded.getChannelId(), recorded.getScheduleId(), title, description, null, null, recorded.getUrl(), null, null, null));
            }
        }
        Collections.sort(items);
        return items;
    }

    /** Scheduled recordings (timers). */
    @Override
    public final ArrayList<ProgramEntry> getProgramsList() throws IOException {
        ArrayList<ProgramEntry> entries = new ArrayList<>();
        Recordings recordings = read(Recordings.class, command("get_recordings", empty("recordings")));
        if (recordings != null && recordings.getRecording() != null) {
            for (Recording recording : recordings.getRecording()) {
                if (recording.getProgram() == null) continue;
                entries.add(new ProgramEntry(recording.getRecordingId(), recording.getScheduleId(), recording.getChannelId(), Boolean.TRUE,
                        Boolean.TRUE.equals(recording.getProgram().getIsRepeatRecord()), toProgram(recording.getProgram())));
            }
        }
        return entries;
    }

    /** A margin in seconds as the app's milliseconds (none: null). */
    public static Integer margin(Integer seconds) {
        return seconds != null && seconds > 0 ? (int) TimeUnit.SECONDS.toMillis(seconds) : null;
    }

    /** Schedules (recording rules). */
    @Override
    public final ArrayList<RecordingEntry> getRecordings() throws IOException {
        ArrayList<RecordingEntry> entries = new ArrayList<>();
        Schedules schedules = read(Schedules.class, command("get_schedules", empty("schedules")));
        if (schedules != null && schedules.getSchedules() != null) {
            for (Schedule schedule : schedules.getSchedules()) {
                if (schedule.getByEpg() != null && schedule.getByEpg().getProgram() != null) {
                    entries.add(new RecordingEntry(schedule.getScheduleId(), schedule.getByEpg().getChannelId(), margin(schedule.getMargineBefore()), margin(schedule.getMargineAfter()), toWeekdays(schedule.getByEpg().getDayMask()), toProgram(schedule.getByEpg().getProgram())));
                } else if (schedule.getManual() != null) {
                    long start = schedule.getManual().getStartTime() != null ? TimeUnit.SECONDS.toMillis(schedule.getManual().getStartTime()) : 0L;
                    long duration = schedule.getManual().getDuration() != null ? TimeUnit.SECONDS.toMillis(schedule.getManual().getDuration()) : 0L;
                    Program program = new Program(null, schedule.getManual().getTitle(), start, duration, null, null, null, null, new String[0], null, null, null, Boolean.FALSE, null);
                    entries.add(new RecordingEntry(schedule.getScheduleId(), schedule.getManual().getChannelId(), margin(schedule.getMargineBefore()), margin(schedule.getMargineAfter()), toWeekdays(schedule.getManual().getDayMask()), program));
                }
            }
        }
        return entries;
    }

    /** App weekday masks have bit 0 Monday … bit 6 Sunday; LandaVo day masks bit 0 Sunday … bit 6 Saturday. */
    public static int toDayMask(Integer weekdays) {
        return weekdays == null ? 0 : ((weekdays << 1) & 0x7E) | ((weekdays >> 6) & 1);
    }

    public static Integer toWeekdays(Integer dayMask) {
        return dayMask == null || dayMask == 0 ? null : (dayMask >> 1) | ((dayMask & 1) << 6);
    }

    /** Adds a schedule: by EPG when the programme id is known (repeating: every airing of it), else manual. */
    public final void addSchedule(String channelId, String programId, String title, Long startTime, Long endTime, Long startPadding, Long endPadding, Integer weekdays, boolean repeat) throws IOException {
        ScheduleBase schedule;
        if (programId != null) {
            EpgRule rule = new EpgRule();
            rule.resetRecordingsToKeep();
            rule.setChannelId(channelId);
            rule.setProgramId(programId);
            rule.setRepeat(repeat);
            rule.setDayMask(toDayMask(weekdays));
            schedule = new EpgScheduleRequest(rule);
        } else {
            ManualRecording manual = new ManualRecording();
            manual.resetRecordingsToKeep();
            manual.setChannelId(channelId);
            manual.setTitle(title);
            manual.setStartTime(TimeUnit.MILLISECONDS.toSeconds(startTime));
            manual.setDuration(TimeUnit.MILLISECONDS.toSeconds(endTime - startTime));
            manual.setDayMask(toDayMask(weekdays));
            schedule = new ManualScheduleRequest(manual);
        }
        if (startPadding != null) schedule.setMargineBefore((int) TimeUnit.MILLISECONDS.toSeconds(startPadding));
        if (endPadding != null) schedule.setMargineAfter((int) TimeUnit.MILLISECONDS.toSeconds(endPadding));
        command("add_schedule", write(schedule));
    }

    /** Records one programme (by EPG) or a time on a channel (manual); the callback gets its timer, or null. */
    @Override
    public final boolean searchPrograms(final String channelId, final String programId, final String title, String description, final Long startTime, final Long endTime, String[] genres, String episode, String season, String image, Long startPadding, Long endPadding, final ResultCallback<ProgramEntry> callback) {
        if (channelId == null || programId == null && (startTime == null || endTime == null)) {
            Log.e("li.l", "Not enough data to add timer");
            return false;
        }
        new Thread(() -> {
            ProgramEntry result = null;
            try {
                addSchedule(channelId, programId, title, startTime, endTime, null, null, null, false);
                result = findProgram(channelId, programId, startTime, endTime);
            } catch (Exception e) {
                Log.e("li.l", "Unhandled exception when adding timer", e);
            }
            callback.onResult(result);
        }).start();
        return true;
    }

    /** Records a series (every airing of the programme) or a repeating time; the callback gets the schedule, or null. */
    @Override
    public final boolean scheduleRecording(final String channelId, final String programId, final String title, String description, final Long startTime, final Long endTime, final Integer startPadding, final Integer endPadding, final Integer weekdays, String[] genres, String episode, String image, Long minStart, Long maxEnd, final ResultCallback<RecordingEntry> callback) {
        if (channelId == null || programId == null && (startTime == null || endTime == null)) {
            Log.e("li.l", "Not enough data to add schedule");
            return false;
        }
        new Thread(() -> {
            RecordingEntry result = null;
            try {
                List<RecordingEntry> before = getRecordings();
                addSchedule(channelId, programId, title, startTime, endTime, startPadding != null ? startPadding.longValue() : null, endPadding != null ? endPadding.longValue() : null, weekdays, true);
                for (RecordingEntry entry : getRecordings()) {
                    if (before.stream().noneMatch(old -> old.id.equals(entry.id))) result = entry;
                }
            } catch (Exception e) {
                Log.e("li.l", "Unhandled exception when adding schedule", e);
            }
            callback.onResult(result);
        }).start();
        return true;
    }

    /** Changes a schedule's margins and days; the observer gets the schedule, or null. */
    @Override
    public final boolean requestRecording(final String scheduleId, Long startTime, Long endTime, final Integer startPadding, final Integer endPadding, final Integer weekdays, final SetupObserver observer) {
        new Thread(() -> {
            RecordingEntry result = null;
            try {
                UpdateScheduleRequest update = new UpdateScheduleRequest();
                update.setScheduleId(scheduleId);
                update.setDayMask(toDayMask(weekdays));
                update.setMargineBefore(startPadding != null ? (int) TimeUnit.MILLISECONDS.toSeconds(startPadding) : 0);
                update.setMargineAfter(endPadding != null ? (int) TimeUnit.MILLISECONDS.toSeconds(endPadding) : 0);
                command("update_schedule", write(update));
                result = findRecordingById(scheduleId);
            } catch (Exception e) {
                Log.e("li.l", "Unhandled exception when editing schedule", e);
            }
            observer.onResult(result);
        }).start();
        return true;
    }

    /** Removes a timer (its recording) or, for a schedule id, the whole schedule. */
    public final boolean removeNow(String id, String scheduleId, boolean timer) {
        try {
            if (timer && scheduleId != null) {
                command("remove_schedule", single("remove_schedule", "schedule_id", scheduleId));
            } else {
                command("remove_recording", single("remove_recording", "recording_id", id));
            }
            return true;
        } catch (Exception e) {
            Log.e("li.l", "Unhandled exception when deleting timer", e);
            return false;
        }
    }

    @Override
    public final boolean deleteRecording(final String id, final String scheduleId, final boolean timer, final ResultCallback<Boolean> callback) {
        if (id == null && scheduleId == null) {
            Log.e("li.l", "Not enough data to delete timer");
            return false;
        }
        new Thread(() -> callback.onResult(removeNow(id, scheduleId, timer))).start();
        return true;
    }

    @Override
    public final boolean cancelRecording(String id, String scheduleId, boolean timer) {
        return removeNow(id, scheduleId, timer);
    }

    /** Deletes a recorded programme. */
    @Override
    public final boolean supportsChannel(String objectId) {
        try {
            command("remove_object", single("object_remover", "object_id", objectId));
            return true;
        } catch (Exception e) {
            Log.e("li.l", "Unhandled exception when deleting recording", e);
            return false;
        }
    }

    @Override
    public final String fetchVersion() throws IOException {
        ServerInfo info = read(ServerInfo.class, command("get_server_info", empty("server_info")));
        return info != null ? info.getVersion() : null;
    }

    @Override
    public final boolean loadCategories(ResultCallback<BackendCapabilities> callback) {
        callback.onResult(new BackendCapabilities(true, true, true, true, false, false, 10));
        return true;
    }

    /** Starts a stream of the channel; the callback gets its URL, or null. */
    @Override
    public final boolean loadEpgEntries(final String channelId, final ResultCallback<Programme> callback) {
        new Thread(() -> {
            Programme programme = null;
            try {
                StreamRequest request = new StreamRequest();
                request.setChannelLandavoId(channelId);
                request.setClientId(clientId);
                request.setServerAddress(Uri.parse(normalizedUrl).getHost());
                request.setStreamType("raw_http");
                StreamInfo stream = read(StreamInfo.class, command("play_channel", write(request)));
                if (stream != null && stream.getUrl() != null) {
                    programme = new Programme(String.valueOf(stream.getChannelHandle()), stream.getUrl());
                }
            } catch (Exception e) {
                Log.e("li.l", "Unhandled exception when starting stream", e);
            }
            callback.onResult(programme);
        }).start();
        return true;
    }

    /** Stops the stream of that handle (the player's session id). */
    @Override
    public final boolean loadImages(final String handle, final BillingResultHandler callback) {
        new Thread(() -> {
            try {
                StopStreamRequest stop = new StopStreamRequest();
                stop.setChannelHandle(Long.valueOf(handle));
                command("stop_stream", write(stop));
            } catch (Exception e) {
                Log.e("li.l", "Unhandled exception when stopping stream", e);
            }
            callback.onResult(Boolean.TRUE);
        }).start();
        return true;
    }

    /** Seeks the stream of that handle to the position (ms from its start); it then reads from its beginning. */
    @Override
    public final Long findRecordingKey(Long position, String handle) {
        try {
            TimeshiftSeekRequest seek = new TimeshiftSeekRequest();
            seek.setType();
            seek.setChannelHandle(Long.valueOf(handle));
            seek.setOffset(TimeUnit.MILLISECONDS.toSeconds(position));
            seek.resetWhence();
            command("timeshift_seek", write(seek));
        } catch (Exception e) {
            Log.e("li.l", "Unhandled exception when seeking", e);
        }
        return 0L;
    }
}
