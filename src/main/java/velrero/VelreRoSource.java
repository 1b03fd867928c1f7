package velrero;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.epg2.ClientBase;
import app.epg2.EpgSource;
import app.epg2.EventListener;
import app.epg2.ResultCallback;
import app.epg2.ScheduleBackend;
import app.iptv.model.BackendCapabilities;
import app.iptv.model.Channel;
import app.iptv.model.ChannelList;
import app.iptv.model.ChannelRef;
import app.iptv.model.Program;
import app.iptv.model.Programme;
import app.iptv.model.RequestParams;
import app.iptv.model.StreamSource;
import app.settings2.Availability;
import app.settings2.DeviceUtils;
import app.wiring.BillingResultHandler;

import epg.ProgramData;
import epg.SubTitle;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import se.elvinix.tvlibrary.core.sources.velrero.LibVelreRo;
import se.elvinix.tvlibrary.core.ui.SyncResultCallback;

import tuner.guide.DeviceInfo;
import tuner.guide.GuideChannel;

/**
 * Network tuners on the LAN (discover.json, lineup.json). With a host the tuner at host:port is
 * used; without one the tuners are found by discovery (LibVelreRo). Channels come from the
 * lineups, streams from the lineup URLs, and the guide from the tuners (else the XMLTV sources).
 */
public final class VelreRoSource extends ScheduleBackend {

    public final String host;
    public final int port;
    /** Devices found since the last clearCachedDevices. */
    public final ArrayList<DeviceInfo> devices = new ArrayList<>();

    public VelreRoSource(Context context, Availability availability, int providerId, Boolean enabled, String title, String host, List<StreamSource> epgSources, int port, Boolean authentication, Boolean allowInsecure, Boolean streamAuthentication, String username, String password, String userAgent, Map<String, Object> extras, String macAddress, boolean owned) {
        super(context, availability, providerId, title, host, epgSources, port, username, password, extras, createClient(context, providerId, enabled, host, port, authentication, allowInsecure, streamAuthentication, username, password, userAgent, macAddress, extras, owned));
        this.host = host;
        this.port = port;
    }

    // One shared client per source id, initialized with the current settings
    private static DeviceRegistry createClient(Context context, int providerId, Boolean enabled, String host, int port, Boolean authentication, Boolean allowInsecure, Boolean streamAuthentication, String username, String password, String userAgent, String macAddress, Map<String, Object> extras, boolean owned) {
        synchronized (DeviceRegistry.class) {
            if (!DeviceRegistry.instances.containsKey(providerId)) {
                DeviceRegistry.instances.put(providerId, new DeviceRegistry());
            }
        }
        DeviceRegistry client = DeviceRegistry.instances.get(providerId);
        client.initialize(context, enabled, host, port, authentication, allowInsecure, streamAuthentication, username, password, userAgent, macAddress, extras, owned);
        return client;
    }

    public final OkHttpClient httpClient() {
        return ((DeviceRegistry) httpDownloader).client;
    }

    public final String fetchText(String url) throws IOException {
        try (Response response = httpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(String.format(Locale.ROOT, "status code: %d", response.code()));
            }
            return response.body().string();
        }
    }

    /** Base URLs of the tuners: host:port when a host is set, else those discovery finds. */
    public final List<String> getDeviceUrls() {
        ArrayList<String> urls = new ArrayList<>();
        if (!TextUtils.isEmpty(host)) {
            urls.add(port > 0 ? host + ":" + port : host);
            return urls;
        }
        try {
            if (LibVelreRo.instance == null) {
                LibVelreRo.instance = new LibVelreRo();
            }
            urls.addAll(LibVelreRo.discoverDevices().keySet());
        } catch (Throwable e) {
            Log.e("ei.b", "Device discovery is not available", e);
        }
        return urls;
    }

    /** Reads discover.json of every tuner; tuners that do not answer are left out. */
    public final List<DeviceInfo> discoverDevices() {
        synchronized (devices) {
            if (!devices.isEmpty()) {
                return new ArrayList<>(devices);
            }
            for (String url : getDeviceUrls()) {
                try {
                    DeviceInfo device = new Gson().fromJson(fetchText(url + "/discover.json"), DeviceInfo.class);
                    if (device != null) {
                        devices.add(device);
                    }
                } catch (Exception e) {
                    Log.w("ei.b", "No device answered at " + url, e);
                }
            }
            return new ArrayList<>(devices);
        }
    }

    public final void clearCachedDevices() {
        synchronized (devices) {
            devices.clear();
        }
        ((DeviceRegistry) httpDownloader).entries.clear();
    }

    public final File getLineupCacheFile() {
        return new File(getContext().getCacheDir(), DeviceUtils.md5Hex(providerId + "_lineup"));
    }

    public final void deleteCacheFiles() {
        //noinspection ResultOfMethodCallIgnored
        getLineupCacheFile().delete();
    }

    /** The lineup of the tuner named by the host; null when tuners are found by discovery. */
    public final String getPlaylistUrl() {
        return TextUtils.isEmpty(host) ? null : (port > 0 ? host + ":" + port : host) + "/lineup.json";
    }

    /** Downloads the lineup into the cache file; a lineup that does not parse throws. */
    public final void refreshPlaylist(String url) throws IOException {
        String text = fetchText(url);
        tuner.guide.Channel[] lineup = new Gson().fromJson(text, tuner.guide.Channel[].class);
        if (lineup == null) {
            throw new IOException("Empty lineup");
        }
        downloadToFile(getContext(), url, getLineupCacheFile());
    }

    /** The lineups of all tuners, each channel once (by guide number). */
    public final Map<String, tuner.guide.Channel> getLineup() throws IOException {
        LinkedHashMap<String, tuner.guide.Channel> lineup = new LinkedHashMap<>();
        File cache = getLineupCacheFile();
        if (getPlaylistUrl() != null && isCacheExpired(null, cache, false)) {
            refreshPlaylist(getPlaylistUrl());
        }
        ArrayList<tuner.guide.Channel[]> lists = new ArrayList<>();
        if (getPlaylistUrl() != null) {
            try (Reader reader = new InputStreamReader(new FileInputStream(cache), StandardCharsets.UTF_8)) {
                lists.add(new Gson().fromJson(reader, tuner.guide.Channel[].class));
            }
        } else {
            for (DeviceInfo device : discoverDevices()) {
                if (device.getLineupURL() != null) {
                    lists.add(new Gson().fromJson(fetchText(device.getLineupURL()), tuner.guide.Channel[].class));
                }
            }
        }
        for (tuner.guide.Channel[] list : lists) {
            if (list == null) continue;
            for (tuner.guide.Channel channel : list) {
                if (channel.getGuideNumber() != null && !lineup.containsKey(channel.getGuideNumber())) {
                    lineup.put(channel.getGuideNumber(), channel);
                }
            }
        }
        return lineup;
    }

    /** Channels of the lineups; with ids given, only favourites are kept when "favorites" is asked. */
    @Override
    public final ChannelList fetchChannels(List<String> channelIds) throws IOException {
        ArrayList<Channel> channels = new ArrayList<>();
        for (tuner.guide.Channel channel : getLineup().values()) {
            if (channelIds != null && channelIds.contains("favorites") && !Boolean.TRUE.equals(channel.isFavorite())) {
                continue;
            }
            channels.add(new Channel(channel.getGuideNumber(), channel.getGuideNumber(), channel.getGuideName(), channel.getGuideNumber(), 0, null, null, null, null, null, null, null, null, null, null));
        }
        return new ChannelList(channels);
    }

    @Override
    public final ChannelList getChannelLookup() throws IOException {
        return fetchChannels(getSettings().getChannelIds(providerId));
    }

    /** One tag: the tuner's favourites. */
    @Override
    public final ArrayList getChannels() {
        ArrayList tags = new ArrayList<>();
        tags.add(new app.iptv.model.Tag(null, 0, null, "favorites", "Favorites", null));
        return tags;
    }

    @Override
    public final void mergeEpgEntries(List<ChannelRef> channelRefs, StreamSource source, ArrayList<ProgramData> entries, EpgSource.ProgramListener listener) throws IOException {
        List<ChannelRef> refs = channelRefs == null ? new ArrayList<>() : channelRefs;
        long now = System.currentTimeMillis();
        for (ChannelRef ref : refs) {
            ArrayList<Program> programs = new ArrayList<>();
            for (ProgramData program : entries) {
                long start = ScheduleBackend.parseTimestamp(program.start);
                long end = ScheduleBackend.parseTimestamp(program.stop);
                if (end <= now) continue;
                SubTitle subTitle = program.getSubTitle(Locale.getDefault());
                program.parseEpisodeNumbers();
                program.parseCategories();
                String[] genres = EpgSource.mapGenres(getContext(), Arrays.asList(program.getCategories()), null, null);
                programs.add(new Program(program.channelId + "_" + program.start, program.getTitle(), start, end - start, program.getDescription(), subTitle != null ? subTitle.text : null, program.seasonNumber, program.episodeNumber, genres, program.icon != null ? program.icon.src : null, null, program.getReviewRating(), null, null));
            }
            listener.onProgramsLoaded(ref, programs);
        }
        entries.clear();
    }

    /** The tuners' guide (each asked with its DeviceAuth) for the channels it holds; the other channels from the XMLTV sources. */
    @Override
    public final void deliverPrograms(List<? extends ChannelRef> channels, EpgSource.ProgramListener listener) throws IOException, InterruptedException {
        HashMap<String, GuideChannel> guide = new HashMap<>();
        for (DeviceInfo device : discoverDevices()) {
            try {
                for (GuideChannel channel : new Gson().fromJson(fetchText(device.getBaseURL() + "/guide.json?DeviceAuth=" + Uri.encode(device.getDeviceAuth())), GuideChannel[].class)) {
                    guide.putIfAbsent(channel.getGuideNumber(), channel);
                }
            } catch (Exception e) {
                Log.w("ei.b", "No guide from " + device.getBaseURL(), e);
            }
        }
        ArrayList<ChannelRef> rest = new ArrayList<>();
        for (ChannelRef ref : channels) {
            if (!guide.containsKey(ref.id)) {
                rest.add(ref);
                continue;
            }
            ArrayList<Program> programs = new ArrayList<>();
            for (tuner.guide.Program program : guide.get(ref.id).getGuide()) {
                long start = TimeUnit.SECONDS.toMillis(program.getStartTime());
                programs.add(new Program(ref.id + "_" + program.getStartTime(), program.getTitle(), start, TimeUnit.SECONDS.toMillis(program.getEndTime()) - start, program.getSynopsis(), program.getEpisodeTitle(), null, null, EpgSource.mapGenres(getContext(), program.getFilter(), null, null), program.getImageURL(), null, null, null, null));
            }
            listener.onProgramsLoaded(ref, programs);
        }
        super.deliverPrograms(rest, listener);
    }

    @Override
    public final String getProviderName() {
        return "VelreRo";
    }

    /** The first tuner's model and firmware as server details; 16 when no tuner answers. */
    @Override
    public final boolean loadSchedules(final EventListener<RequestParams> callback) {
        new Thread(() -> {
            List<DeviceInfo> found = discoverDevices();
            if (found.isEmpty()) {
                callback.onEvent(16, null);
                return;
            }
            DeviceInfo device = found.get(0);
            LinkedHashMap<String, String> rows = new LinkedHashMap<>();
            if (device.getDeviceID() != null) rows.put("Device", device.getDeviceID());
            if (device.getTunerCount() != null) rows.put("Tuners", String.valueOf(device.getTunerCount()));
            callback.onEvent(0, new RequestParams(device.getModelNumber(), null, null, rows));
        }).start();
        return true;
    }

    @Override
    public final boolean loadSettings(SyncResultCallback callback) {
        new Thread(new DeviceSetupCheckTask(this, callback)).start();
        return true;
    }

    @Override
    public final boolean loadCategories(ResultCallback<BackendCapabilities> callback) {
        callback.onResult(new BackendCapabilities(true, true, false, true, false, true, 10));
        return true;
    }

    /** The stream of a channel is its lineup URL. */
    @Override
    public final boolean loadEpgEntries(final String channelId, final ResultCallback<Programme> callback) {
        new Thread(() -> {
            Programme programme = null;
            try {
                tuner.guide.Channel channel = getLineup().get(channelId);
                if (channel != null && channel.getURL() != null) {
                    programme = new Programme((String) null, channel.getURL());
                }
            } catch (Exception e) {
                Log.e("ei.b", "Unhandled exception when getting stream", e);
            }
            callback.onResult(programme);
        }).start();
        return true;
    }

    @Override
    public final boolean loadImages(String channelId, BillingResultHandler callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean isAuthenticated() {
        return false;
    }

    @Override
    public final ClientBase getDownloader() {
        return httpDownloader;
    }

    @Override
    public final void clearCache(boolean full) {
        clearCachedDevices();
        deleteCacheFiles();
        super.clearCache(full);
    }
}
