package seldavel;

import android.content.Context;
import android.net.Uri;
import android.util.ArrayMap;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;
import app.epg2.WolHttpClient;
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
import app.settings2.DeviceUtils;

import seldavel.xml.ChallengeResponse;
import seldavel.xml.ChannelGroup;
import seldavel.xml.ChannelsResponse;
import seldavel.xml.GroupsResponse;
import seldavel.xml.ListingsResponse;
import seldavel.xml.Recording;
import seldavel.xml.RecordingsResponse;
import seldavel.xml.SessionResponse;
import seldavel.xml.StatusResponse;

/**
 * SeldaVel recording server (default port 8866). Every call is "service?method=…" answered by an
 * <rsp stat="ok"> document. A session starts with session.initiate (a sid and a salt) and
 * session.login with md5(":" + md5(password) + ":" + salt); its sid goes with every call.
 */
public final class SeldaVelBackend extends XmlHttpBackend {

    /** The HTTP client of a source, one per source id. */
    public static final class Client extends WolHttpClient {
        public static final ArrayMap<Integer, Client> instances = new ArrayMap<>();
        public volatile String sid;
    }

    public SeldaVelBackend(Context context, Availability availability, int id, Boolean sync, String name, String url, int port, Boolean ssl, Boolean persistentAuthentication, Boolean authentication, String username, String password, String agent, Map<String, Object> headers, String macAddress, boolean saveFiles) {
        super(context, availability, id, name, url, port, username, password, headers, sharedClient(Client.instances, Client::new, context, id, sync, url, port, ssl, persistentAuthentication, authentication, username, password, agent, macAddress, headers, saveFiles));
    }

    public final Client client() {
        return (Client) httpDownloader;
    }

    /** GET of service?method=… (plus the sid unless it is the session call itself). */
    public final String call(String method, String query, boolean withSession) throws IOException {
        return get("service?method=" + method + (query != null ? "&" + query : "") + (withSession ? "&sid=" + Uri.encode(ensureSession()) : ""));
    }

    /** The session id, logging in first when there is none. */
    public final synchronized String ensureSession() throws IOException {
        Client client = client();
        if (client.sid != null) {
            return client.sid;
        }
        ChallengeResponse challenge = read(ChallengeResponse.class, call("session.initiate", "ver=1.0&device=" + Uri.encode(getProviderName()), false));
        if (challenge == null || !"ok".equals(challenge.getStat()) || challenge.getSid() == null) {
            throw new IOException("No session");
        }
        String secret = password != null ? password : "";
        String hash = DeviceUtils.md5Hex(":" + DeviceUtils.md5Hex(secret) + ":" + challenge.getSalt());
        String sid = challenge.getSid();
        String reply = call("session.login", "sid=" + Uri.encode(sid) + "&md5=" + hash, false);
        SessionResponse session = read(SessionResponse.class, reply);
        if (session == null || !"ok".equals(session.getStat())) {
            throw new IOException("Login failed");
        }
        client.sid = session.getSid() != null ? session.getSid() : sid;
        return client.sid;
    }

    @Override
    public final String getProviderName() {
        return "SeldaVel";
    }

    /** Channel groups as tags. */
    @Override
    public final ArrayList getChannels() throws IOException {
        ArrayList<Tag> tags = new ArrayList<>();
        GroupsResponse groups = read(GroupsResponse.class, call("channel.groups", null, true));
        if (groups != null && groups.getGroups() != null) {
            for (ChannelGroup group : groups.getGroups()) {
                tags.add(new Tag(null, tags.size(), null, group.getId(), group.getName(), null));
            }
        }
        return tags;
    }

    @Override
    public final ChannelList getChannelLookup() throws IOException {
        ArrayList<Channel> channels = new ArrayList<>();
        ChannelsResponse list = read(ChannelsResponse.class, call("channel.list", null, true));
        if (list != null && list.getChannels() != null) {
            for (seldavel.xml.Channel channel : list.getChannels()) {
                channels.add(new Channel(channel.getId(), channel.getId(), channel.getName(), channel.getFormattedNumber(), 0, null, null, null, null, null, null, null, null, null, null));
            }
        }
        return new ChannelList(channels);
    }

    /** Listings of one channel; times arrive in seconds. */
    @Override
    public final EpgResult fetchChannelPrograms(String channelId) throws IOException {
        ArrayList<Program> programs = new ArrayList<>();
        ListingsResponse listings = read(ListingsResponse.class, call("channel.listings", "channel_id=" + Uri.encode(channelId), true));
        if (listings != null && listings.getListings() != null && listings.getListings().getPrograms() != null) {
            for (seldavel.xml.Program program : listings.getListings().getPrograms()) {
                long start = TimeUnit.SECONDS.toMillis(program.getStart());
                long end = TimeUnit.SECONDS.toMillis(program.getEnd());
                String[] genres = program.getGenre() != null ? EpgSource.mapGenres(getContext(), Collections.singletonList(program.getGenre()), null, null) : new String[0];
                programs.add(new Program(program.getId(), program.getName(), start, end - start, program.getDescription(), program.getSubtitle(), program.getSeason(), program.getEpisode(), genres, null, null, null, Boolean.FALSE, null));
            }
        }
        return new EpgResult(2, programs);
    }

    public final List<Recording> listRecordings(String filter) throws IOException {
        RecordingsResponse recordings = read(RecordingsResponse.class, call("recording.list", "filter=" + filter, true));
        return recordings != null && recordings.getRecordings() != null ? recordings.getRecordings() : new ArrayList<>();
    }

    /** Finished recordings. */
    @Override
    public final ArrayList<ContentItem> getChannelGroups() throws IOException {
        ArrayList<ContentItem> items = new ArrayList<>();
        for (Recording recording : listRecordings("ready")) {
            Long start = recording.getStartTimeTicks() != null ? TimeUnit.SECONDS.toMillis(recording.getStartTimeTicks()) : null;
            Long duration = recording.getDurationSeconds() != null ? TimeUnit.SECONDS.toMillis(recording.getDurationSeconds()) : null;
            String stream = baseUrl + "live?recording=" + Uri.encode(recording.getId()) + "&sid=" + Uri.encode(ensureSession());
            items.add(new ContentItem(start, duration, null, null, recording.getId(), recording.getChannelId(), null, recording.getName(), recording.getDesc(), null, null, stream, null, null, null));
        }
        Collections.sort(items);
        return items;
    }

    /** Pending recordings (timers). */
    @Override
    public final ArrayList<ProgramEntry> getProgramsList() throws IOException {
        ArrayList<ProgramEntry> entries = new ArrayList<>();
        for (Recording recording : listRecordings("pending")) {
            long start = recording.getStartTimeTicks() != null ? TimeUnit.SECONDS.toMillis(recording.getStartTimeTicks()) : 0L;
            long duration = recording.getDurationSeconds() != null ? TimeUnit.SECONDS.toMillis(recording.getDurationSeconds()) : 0L;
            Program program = new Program(recording.getEpgEventOid(), recording.getName(), start, duration, recording.getDesc(), recording.getSubtitle(), null, null, new String[0], null, null, null, Boolean.FALSE, null);
            String parent = recording.getRecurringParents() != null && !recording.getRecurringParents().isEmpty() ? recording.getRecurringParents().get(0) : null;
            entries.add(new ProgramEntry(recording.getId(), parent, recording.getChannelId(), Boolean.TRUE, Boolean.TRUE.equals(recording.getRecurring()), program));
        }
        return entries;
    }

    /** Adds a timer on the channel for the given time; the callback gets it, or null. */
    @Override
    public final boolean searchPrograms(final String channelId, String seriesId, final String title, String description, final Long startTime, final Long endTime, String[] keywords, String type, String keyword, String categories, Long minStart, Long maxEnd, final ResultCallback<ProgramEntry> callback) {
        if (channelId == null || title == null || startTime == null || endTime == null) {
            Log.e("si.s", "Not enough data to add timer");
            return false;
        }
        new Thread(() -> {
            ProgramEntry result = null;
            try {
                long start = TimeUnit.MILLISECONDS.toSeconds(startTime);
                long duration = TimeUnit.MILLISECONDS.toSeconds(endTime - startTime);
                SessionResponse reply = read(SessionResponse.class, call("recording.save", "channel_id=" + Uri.encode(channelId) + "&name=" + Uri.encode(title) + "&time_t=" + start + "&duration=" + duration, true));
                if (reply != null && "ok".equals(reply.getStat())) {
                    for (ProgramEntry entry : getProgramsList()) {
                        if (channelId.equals(entry.channelId) && entry.program != null && entry.program.startTime != null && TimeUnit.MILLISECONDS.toSeconds(entry.program.startTime) == start) {
                            result = entry;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("si.s", "Unhandled exception when adding timer", e);
            }
            callback.onResult(result);
        }).start();
        return true;
    }

    public final boolean deleteNow(String id) {
        try {
            SessionResponse reply = read(SessionResponse.class, call("recording.delete", "recording_id=" + Uri.encode(id), true));
            return reply != null && "ok".equals(reply.getStat());
        } catch (Exception e) {
            Log.e("si.s", "Unhandled exception when deleting recording", e);
            return false;
        }
    }

    @Override
    public final boolean deleteRecording(final String id, String seriesId, boolean timer, final ResultCallback<Boolean> callback) {
        if (id == null) {
            Log.e("si.s", "Not enough data to delete timer");
            return false;
        }
        new Thread(() -> callback.onResult(deleteNow(id))).start();
        return true;
    }

    /** Deletes a finished recording. */
    @Override
    public final boolean supportsChannel(String id) {
        return deleteNow(id);
    }

    @Override
    public final boolean cancelRecording(String id, String seriesId, boolean timer) {
        return deleteNow(id);
    }

    /** Logs in anew and reads the server version. */
    @Override
    public final String fetchVersion() throws IOException {
        client().sid = null;
        StatusResponse status = read(StatusResponse.class, call("setting.list", null, true));
        return status != null ? status.getSeldaVelVersion() : null;
    }

    /** The live stream of a channel. */
    @Override
    public final boolean loadEpgEntries(final String channelId, final ResultCallback<Programme> callback) {
        new Thread(() -> {
            Programme programme = null;
            try {
                programme = new Programme((String) null, baseUrl + "live?channeloid=" + Uri.encode(channelId) + "&sid=" + Uri.encode(ensureSession()));
            } catch (Exception e) {
                Log.e("si.s", "Unhandled exception when getting stream", e);
            }
            callback.onResult(programme);
        }).start();
        return true;
    }
}
