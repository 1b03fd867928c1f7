/*
 * Splits parsed playlist entries into JSON cache streams, always passing each callback on to the
 * delegate first when one is set. onChannel sorts each entry into live channels, series episodes
 * or other video entries. It writes the entry as JSON to the matching writer and records each
 * non-empty group name once in the matching name list. Episodes go to one file per series name,
 * which stays open until the name changes or closeSeriesWriter is called. onPlaylist serializes
 * the playlist header into fileWriter; that writer and the three supplied JsonWriters are not
 * closed here.
 */
package app.playlist;

import android.text.TextUtils;

import app.m3u.PlaylistInfo;
import app.m3u.PlaylistStream;

import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Matcher;

import app.settings2.DeviceUtils;

import logging.LogHelper;

import com.google.gson.Gson;

public final class CacheWriter implements PlaylistCache.PlaylistParseCallback {
    public final PlaylistCache cacheStore;
    public final PlaylistCache.PlaylistParseCallback delegate;
    public final Gson writer;
    public final FileWriter fileWriter;
    public final ArrayList tvSeriesNames;
    public final String cacheDir;
    public final JsonWriter moviesWriter;
    public final ArrayList movieNames;
    public final JsonWriter episodesWriter;
    public final ArrayList channelNames;
    public final JsonWriter channelWriter;
    /**
     * Series name of the file currently open in seriesWriter. It stays null until the first series
     * entry, which is how the episodes directory gets created only once.
     */
    public String currentSeries;
    /**
     * Open JSON array for the current series file. It is ended only by a change of series name or
     * by closeSeriesWriter, so without that call the last file has no closing bracket.
     */
    public JsonWriter seriesWriter;

    public CacheWriter(PlaylistCache cacheStore, PlaylistCache.PlaylistParseCallback delegate, Gson writer, FileWriter fileWriter, ArrayList tvSeriesNames, String cacheDir, JsonWriter moviesWriter, ArrayList movieNames, JsonWriter episodesWriter, ArrayList channelNames, JsonWriter channelWriter) {
        this.cacheStore = cacheStore;
        this.delegate = delegate;
        this.writer = writer;
        this.fileWriter = fileWriter;
        this.tvSeriesNames = tvSeriesNames;
        this.cacheDir = cacheDir;
        this.moviesWriter = moviesWriter;
        this.movieNames = movieNames;
        this.episodesWriter = episodesWriter;
        this.channelNames = channelNames;
        this.channelWriter = channelWriter;
        this.currentSeries = null;
        this.seriesWriter = null;
    }

    @Override
    public final void onError(Exception exception) {
        PlaylistCache.PlaylistParseCallback d = this.delegate;
        if (d != null) {
            d.onError(exception);
        }
    }

    @Override
    public final void onChannel(PlaylistStream item) {
        PlaylistCache.PlaylistParseCallback d = this.delegate;
        PlaylistCache store = this.cacheStore;
        if (d != null) {
            d.onChannel(item);
        }

        // Entries marked as VOD, or unmarked entries with a video URL, go to the series and movies caches
        boolean isVod = Boolean.TRUE.equals(item.isVod());
        // Worked cases: isVod true is never a channel and isVod false always is. With isVod null
        // the entry is a channel unless its URL looks like a video, so a null flag with a video
        // URL takes the series or movie branch.
        boolean isChannel = !isVod && (Boolean.FALSE.equals(item.isVod()) || !DeviceUtils.isVideoUrl(item.getUrl()));
        if (!isChannel) {
            // A title counts as an episode only when the episode pattern is found in it, and group
            // 1 is taken as the series name. For a null title the matcher is null, and the title
            // check on the next line keeps m from being used.
            Matcher m = item.getTitle() != null ? DeviceUtils.episodeCodePattern.matcher(item.getTitle()) : null;
            boolean seriesLike = item.getTitle() != null && m.find() && m.groupCount() >= 3;
            if (seriesLike) {
                // Group names are recorded once each, in the order first seen; null or empty
                // groups are skipped. contains makes each check linear in the list size.
                if (!TextUtils.isEmpty(item.getGroup()) && !this.tvSeriesNames.contains(item.getGroup())) {
                    this.tvSeriesNames.add(item.getGroup());
                }
                try {
                    String newSeries = m.group(1);
                    // Only the previous entry's series name is compared, so a series shares one
                    // file only while its episodes arrive consecutively. Each change of name
                    // writes a new summary entry and opens a new file.
                    if (!Objects.equals(this.currentSeries, newSeries)) {
                        if (this.currentSeries == null) {
                            // Reached only for the first series, so the directory is created once
                            // per writer.
                            File episodesDir = store.getEpisodesFile(this.cacheDir);
                            episodesDir.mkdirs();
                        }

                        PlaylistStream seriesItem = new PlaylistStream();
                        seriesItem.setTitle(m.group(1));
                        seriesItem.setGroup(item.getGroup());
                        seriesItem.setName(m.group(1));
                        seriesItem.setLogo(item.getLogo());
                        // A summary entry for the whole series, using this episode's group and
                        // logo, goes into moviesWriter rather than into the series file.
                        this.moviesWriter.jsonValue(this.writer.toJson(seriesItem));

                        // The previous series writer is finished with endArray() and closed before being
                        // replaced, so only one series file is open at a time.
                        if (this.seriesWriter != null) {
                            this.seriesWriter.endArray();
                            this.seriesWriter.close();
                            this.seriesWriter = null;
                        }

                        // The file name is the MD5 hex of the series name, so any series name maps
                        // to a fixed-length name that can be recomputed from the name alone.
                        String hashedId = DeviceUtils.md5Hex(m.group(1));
                        File episodesDir = new File(store.getEpisodesFile(this.cacheDir), hashedId);
                        // A FileWriter opened this way replaces any existing file of that name.
                        FileWriter fw = new FileWriter(episodesDir);
                        this.seriesWriter = this.writer.newJsonWriter(fw);
                        this.seriesWriter.beginArray();
                        this.currentSeries = m.group(1);
                    }
                    this.seriesWriter.jsonValue(this.writer.toJson(item));
                } catch (IOException e) {
                    LogHelper.error("mi.g", "Unable to write to series cache", e);
                }
            } else {
                if (!TextUtils.isEmpty(item.getGroup()) && !this.movieNames.contains(item.getGroup())) {
                    this.movieNames.add(item.getGroup());
                }
                try {
                    // Entries that are video but not series-like are appended to episodesWriter.
                    this.episodesWriter.jsonValue(this.writer.toJson(item));
                } catch (IOException e) {
                    LogHelper.error("mi.g", "Unable to write to movies cache", e);
                }
            }
        } else {
            if (!TextUtils.isEmpty(item.getGroup()) && !this.channelNames.contains(item.getGroup())) {
                this.channelNames.add(item.getGroup());
            }
            try {
                this.channelWriter.jsonValue(this.writer.toJson(item));
            } catch (IOException e) {
                LogHelper.error("mi.g", "Unable to write to channels cache", e);
            }
        }
    }

    @Override
    public final void onPlaylist(PlaylistInfo playlist) {
        PlaylistCache.PlaylistParseCallback d = this.delegate;
        if (d != null) {
            d.onPlaylist(playlist);
        }
        this.writer.toJson(playlist, this.fileWriter);
    }

    /**
     * Ends and closes the last series file; call it after the final entry has been parsed. A
     * second call does nothing, because seriesWriter is reset to null.
     */
    public final void closeSeriesWriter() {
        try {
            if (this.seriesWriter != null) {
                this.seriesWriter.endArray();
                this.seriesWriter.close();
                this.seriesWriter = null;
            }
        } catch (IOException e) {
            LogHelper.error("mi.g", "Unable to close episodes cache", e);
        }
    }
}
