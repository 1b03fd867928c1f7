/*
 * Caches a parsed M3U playlist as seven JSON files in the app cache directory and reads them back;
 * each file is named by an MD5 hex of a caller key plus a fixed suffix. writeCache opens all seven
 * files, starts three streamed JSON arrays and runs parsePlaylist with a CacheWriter built from
 * those writers and lists. It then ends the arrays and writes the three category lists.
 * parsePlaylist reads the source line by line, gathers directives on one mutable stream object and
 * hands it on when a URL line arrives. isCacheMissing, the read methods and clearCache find the
 * files from the same key, so every call must pass the same key.
 */
package app.playlist;

import android.content.Context;
import android.text.TextUtils;

import logging.LogHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.settings2.DeviceUtils;

import com.google.gson.stream.JsonWriter;

import app.m3u.PlaylistStream;
import app.m3u.PlaylistInfo;

import com.google.gson.Gson;

/**
 * Keeps no per-playlist state: every path is recomputed from the key on each call, so one instance
 * can serve many playlists.
 */
public final class PlaylistCache {
    public final Context context;
    public final LogHelper log;
    public static final int DEFAULT_VERSION = 0;

    public PlaylistCache(Context context, LogHelper log) {
        this.context = context;
        this.log = log;
    }

    /**
     * str is the cache key and file the M3U source. The seven writers are closed by
     * try-with-resources even when parsing throws. Any checked exception, including a failure to
     * create one of the files, escapes unchecked through sneakyThrow.
     */
    public final void writeCache(String str, File file, PlaylistParseCallback progressCallback) {
        try {
            File playlistFile = getPlaylistFile(str);
            File categoriesFile = getCategoriesFile(str);
            File channelsFile = getChannelsFile(str);
            File movieCategoriesFile = getMovieCategoriesFile(str);
            File moviesFile = getMoviesFile(str);
            File seriesCategoriesFile = getSeriesCategoriesFile(str);
            File seriesFile = getSeriesFile(str);
            Gson jsonParser = new Gson();
            // The channels, movies and series files are written as streamed JSON arrays. The three
            // category files are plain writers that each get one whole list at the end.
            try (FileWriter fileWriter = new FileWriter(playlistFile);
                 FileWriter fileWriter2 = new FileWriter(categoriesFile);
                 JsonWriter channelsWriter = jsonParser.newJsonWriter(new FileWriter(channelsFile));
                 FileWriter fileWriter3 = new FileWriter(movieCategoriesFile);
                 JsonWriter moviesWriter = jsonParser.newJsonWriter(new FileWriter(moviesFile));
                 FileWriter fileWriter4 = new FileWriter(seriesCategoriesFile);
                 JsonWriter seriesWriter = jsonParser.newJsonWriter(new FileWriter(seriesFile))) {
                // These lists go to CacheWriter during parsing. As the toJson calls below show,
                // arrayList ends up in the categories file, arrayList2 in movie categories and
                // arrayList3 in series categories.
                ArrayList arrayList = new ArrayList();
                ArrayList arrayList2 = new ArrayList();
                ArrayList arrayList3 = new ArrayList();
                // The arrays are opened before the writers are handed to CacheWriter and ended
                // only after parsing returns. Anything written to them during parsing therefore
                // falls inside one JSON array per file.
                channelsWriter.beginArray();
                moviesWriter.beginArray();
                seriesWriter.beginArray();
                parsePlaylist(file, new CacheWriter(this, progressCallback, jsonParser, fileWriter, arrayList3,
                        str, seriesWriter, arrayList2, moviesWriter, arrayList, channelsWriter));
                channelsWriter.endArray();
                moviesWriter.endArray();
                seriesWriter.endArray();
                // Category lists are serialized only after parsing, so they hold whatever was
                // gathered across the whole file.
                jsonParser.toJson(arrayList, fileWriter2);
                jsonParser.toJson(arrayList2, fileWriter3);
                jsonParser.toJson(arrayList3, fileWriter4);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns false only when all seven files written by writeCache exist. The episodes entry is
     * not checked, so a missing episodes directory does not count as a miss.
     */
    public final boolean isCacheMissing(String str) {
        if (getPlaylistFile(str).exists() && getCategoriesFile(str).exists() && getChannelsFile(str).exists() && getMovieCategoriesFile(str).exists() && getMoviesFile(str).exists() && getSeriesCategoriesFile(str).exists()) {
            if (getSeriesFile(str).exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each delete result is ignored, so absent files are simply skipped.
     */
    public final void clearCache(String str) {
        getPlaylistFile(str).delete();
        getCategoriesFile(str).delete();
        getChannelsFile(str).delete();
        getMovieCategoriesFile(str).delete();
        getMoviesFile(str).delete();
        getSeriesCategoriesFile(str).delete();
        getSeriesFile(str).delete();
        // The episodes path is handled as a directory. Its direct entries are deleted first
        // because File.delete removes a directory only when it is empty.
        File episodesFile = getEpisodesFile(str);
        if (episodesFile.isDirectory()) {
            for (File file : episodesFile.listFiles()) {
                if (file != null) {
                    file.delete();
                }
            }
        }
        episodesFile.delete();
    }

    /**
     * The suffix keeps each kind of data under a different name for the same key: for key "abc"
     * this hashes "abc:categories", while getChannelsFile hashes "abc:channels".
     */
    public final File getCategoriesFile(String str) {
        return new File(this.context.getCacheDir(), DeviceUtils.md5Hex(str + ":categories"));
    }

    public final File getChannelsFile(String str) {
        return new File(this.context.getCacheDir(), DeviceUtils.md5Hex(str + ":channels"));
    }

    public final File getMovieCategoriesFile(String str) {
        return new File(this.context.getCacheDir(), DeviceUtils.md5Hex(str + ":movie_categories"));
    }

    public final File getMoviesFile(String str) {
        return new File(this.context.getCacheDir(), DeviceUtils.md5Hex(str + ":movies"));
    }

    public final File getPlaylistFile(String str) {
        return new File(this.context.getCacheDir(), DeviceUtils.md5Hex(str + ":playlist"));
    }

    public final File getSeriesCategoriesFile(String str) {
        return new File(this.context.getCacheDir(), DeviceUtils.md5Hex(str + ":series_categories"));
    }

    /**
     * Unlike the other paths, clearCache treats this one as a directory, and isCacheMissing does
     * not check it.
     */
    public final File getEpisodesFile(String str) {
        return new File(this.context.getCacheDir(), DeviceUtils.md5Hex(str + ":episodes"));
    }

    public final File getSeriesFile(String str) {
        return new File(this.context.getCacheDir(), DeviceUtils.md5Hex(str + ":series"));
    }

    /**
     * Parses the whole file as one PlaylistInfo. The reader is closed on both the success and
     * failure paths. A failure while closing after an error is attached as suppressed, so the
     * first error is kept. A missing file surfaces as the FileReader's FileNotFoundException,
     * rethrown unchanged.
     */
    public final PlaylistInfo readPlaylist(String str) throws FileNotFoundException {
        try {
            File playlistFile = getPlaylistFile(str);
            FileReader fileReader = new FileReader(playlistFile);
            try {
                Gson jsonParser = new Gson();
                PlaylistInfo playlist = jsonParser.fromJson(fileReader, PlaylistInfo.class);
                fileReader.close();
                return playlist;
            } catch (Throwable th) {
                try {
                    fileReader.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * When Gson yields null, as for a file holding JSON null, this returns null rather than an
     * empty list. Arrays.asList wraps the parsed array, so the result is fixed-size.
     */
    public final List<String> readCategories(String str) throws FileNotFoundException {
        try {
            File categoriesFile = getCategoriesFile(str);
            FileReader fileReader = new FileReader(categoriesFile);
            try {
                Gson jsonParser = new Gson();
                String[] strArr = jsonParser.fromJson(fileReader, String[].class);
                fileReader.close();
                if (strArr != null) {
                    return Arrays.asList(strArr);
                }
                return null;
            } catch (Throwable th) {
                try {
                    fileReader.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns channels keyed by getId in file order. Unlike readCategories, a null parse result
     * gives an empty map. If two entries share an id, put keeps that key's first position but
     * stores the later entry: entries A1, B, A2, with A1 and A2 sharing id a, give keys a then b,
     * and A2 is stored under a.
     */
    public final LinkedHashMap readChannels(String str) {
        try {
            File channelsFile = getChannelsFile(str);
            FileReader fileReader = new FileReader(channelsFile);
            try {
                Gson jsonParser = new Gson();
                PlaylistStream[] channelArr = jsonParser.fromJson(fileReader, PlaylistStream[].class);
                fileReader.close();
                LinkedHashMap linkedHashMap = new LinkedHashMap();
                if (channelArr != null) {
                    for (PlaylistStream channel : channelArr) {
                        linkedHashMap.put(channel.getId(), channel);
                    }
                }
                return linkedHashMap;
            } catch (Throwable th) {
                try {
                    fileReader.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns true when the whole file was read and onPlaylist was called. Any exception,
     * including a missing file, is logged, passed to onError and gives false. Attributes from
     * #EXTINF and from the directive lines before a URL line all build up on one PlaylistStream.
     * That object is handed to onChannel when the URL line arrives and then replaced, so
     * directives may come before or after #EXTINF as long as they precede the URL.
     */
    public final boolean parsePlaylist(File file, CacheWriter playlistParseCallback) {
        Scanner scanner = null;
        try {
            try {
                // Flag 8 is Pattern.MULTILINE. Alternatives are tried in order: groups 1-2 for
                // #EXTM3U and its rest, group 3 for #EXTINF (duration in 4, rest in 5), group 6
                // for any other # line, and group 7 for anything else, taken as a URL. The last
                // alternative matches at position 0 of any non-empty line, so a line with spaces
                // before # counts as a URL line. Blank lines match nothing and are skipped.
                // #EXTINF without an integer duration falls to group 6.
                Pattern patternCompile = Pattern.compile("(#EXTM3U[ ]*([^\\n\\r]*))|(#EXTINF:[ ]*(-?\\d+)[ ]*([^\\n\\r]*))|(#[^\\n\\r]*)|([^\\n\\r]+)", 8);
                // Group 1 is a key whose value comes from a double-quoted (2), single-quoted (3)
                // or bare word (4) form. Group 5 takes everything after a comma where no key=value
                // form matched and serves as the title. For tvg-id="a" group-title="News",BBC One
                // the matches are tvg-id=a, group-title=News, then the title BBC One.
                Pattern patternCompile2 = Pattern.compile("([^=\\s]+)=(?:\"([^\"]*)\"|'([^']*)'|(\\w+))|,([^\\^]+)");
                // These directive patterns run only after a startsWith check, so each sees a line
                // already known to carry its prefix.
                Pattern patternCompile3 = Pattern.compile("#KODIPROP:([^=]+)=([^\\n\\r]+)");
                Pattern patternCompile4 = Pattern.compile("#EXTVLCOPT:([^=]+)=([^\\n\\r]+)");
                Pattern patternCompile5 = Pattern.compile("#EXTGRP:\\s*([^\\n\\r]+)?");
                Pattern patternCompile6 = Pattern.compile("#EXT-X-PLAYLIST-TYPE:([^\\n\\r]+)");
                scanner = new Scanner(file);
                PlaylistInfo playlist = new PlaylistInfo();
                PlaylistStream channel = new PlaylistStream();
                // Holds getUniqueKey values of channels already passed to onChannel, so repeats
                // can be flagged.
                HashSet hashSet = new HashSet();
                // Counts #EXTINF lines seen so far. A channel's index is the count before its own
                // #EXTINF, so the first gets 0. The count still rises for entries that are later
                // dropped.
                int lineIndex = 0;
                while (scanner.hasNextLine()) {
                    Matcher matcher = patternCompile.matcher(scanner.nextLine());
                    if (matcher.find()) {
                        if (matcher.group(1) != null && matcher.group(2) != null) {
                            // #EXTM3U header attributes
                            Matcher matcher2 = patternCompile2.matcher(matcher.group(2));
                            if (matcher2.groupCount() == 5) {
                                while (matcher2.find()) {
                                    // The value is the first non-null of the double-quoted,
                                    // single-quoted and bare forms. For a comma-title match all
                                    // three are null, so that match is skipped in the header.
                                    String strGroup = matcher2.group(2) != null ? matcher2.group(2) : matcher2.group(3) != null ? matcher2.group(3) : matcher2.group(4) != null ? matcher2.group(4) : null;
                                    if (matcher2.group(1) != null && strGroup != null) {
                                        String strTrim = strGroup.trim();
                                        // Keys are compared in lower case. url-tvg or x-tvg-url
                                        // set the EPG URL, tvg-shift and catchup-correction are
                                        // parsed as floats, and other header keys are ignored. A
                                        // non-numeric value only logs a warning and leaves the
                                        // field as it was.
                                        if (!matcher2.group(1).toLowerCase().equals("url-tvg") && !matcher2.group(1).toLowerCase().equals("x-tvg-url")) {
                                            if (matcher2.group(1).toLowerCase().equals("tvg-shift")) {
                                                try {
                                                    playlist.setShift(Float.valueOf(strTrim));
                                                } catch (Exception e7) {
                                                    LogHelper.warn("Playlist shift time was not a number", e7);
                                                }
                                            } else if (matcher2.group(1).toLowerCase().equals("catchup-correction")) {
                                                try {
                                                    playlist.setCatchupCorrection(Float.valueOf(strTrim));
                                                } catch (Exception e8) {
                                                    LogHelper.warn("Playlist catchup correction was not a number", e8);
                                                }
                                            }
                                        } else {
                                            playlist.setEpgUrl(strTrim);
                                        }
                                    }
                                }
                            }
                        } else if (matcher.group(3) != null) {
                            // #EXTINF channel entry
                            int i = lineIndex + 1;
                            channel.setIndex(lineIndex);
                            if (matcher.group(4) != null) {
                                try {
                                    // The regex admits only an optional minus and digits here, so
                                    // the parse fails only on overflow: 99999999999 exceeds the
                                    // int range, logs a warning and leaves the duration unchanged.
                                    channel.setDuration(Integer.valueOf(matcher.group(4).trim()));
                                } catch (Exception e9) {
                                    LogHelper.warn("Playlist track time was not a number", e9);
                                }
                            }
                            if (matcher.group(6) != null) {
                                channel.setName(matcher.group(6).trim());
                            }
                            // Attribute matches are applied in line order, so later ones can
                            // overwrite earlier ones. With tvg-name="X",Y the name is first X,
                            // then the comma title Y replaces it: tvg-name only fills an empty
                            // name, while the title always sets it.
                            if (matcher.group(5) != null) {
                                Matcher matcher3 = patternCompile2.matcher(matcher.group(5));
                                if (matcher3.groupCount() == 5) {
                                    while (matcher3.find()) {
                                        if (matcher3.group(5) != null) {
                                            channel.setName(matcher3.group(5).trim());
                                        } else {
                                            String strGroup2 = matcher3.group(2) != null ? matcher3.group(2) : matcher3.group(3) != null ? matcher3.group(3) : matcher3.group(4) != null ? matcher3.group(4) : null;
                                            if (matcher3.group(1) != null && strGroup2 != null) {
                                                String strTrim2 = strGroup2.trim();
                                                // tvg-id and cuid always set the EPG id, even after
                                                // tvg-name set one, whereas tvg-name sets it only
                                                // when none exists. tvgId is skipped when the raw
                                                // double-quoted value is already among the seen
                                                // unique keys.
                                                if (matcher3.group(1).equalsIgnoreCase("tvg-id") || matcher3.group(1).equalsIgnoreCase("cuid")) {
                                                    if (!hashSet.contains(matcher3.group(2))) {
                                                        channel.setTvgId(strTrim2);
                                                    }
                                                    channel.setEpgId(strTrim2);
                                                } else if (matcher3.group(1).toLowerCase().equals("group-title")) {
                                                    channel.setGroup(strTrim2);
                                                } else if (matcher3.group(1).toLowerCase().equals("tvg-chno")) {
                                                    channel.setChannelNumber(strTrim2);
                                                } else if (matcher3.group(1).toLowerCase().equals("tvg-logo") || matcher3.group(1).toLowerCase().equals("logo")) {
                                                    channel.setLogo(strTrim2);
                                                } else if (matcher3.group(1).toLowerCase().equals("tvg-name")) {
                                                    if (TextUtils.isEmpty(channel.getName())) {
                                                        channel.setName(strTrim2);
                                                    }
                                                    if (!channel.hasEpgId()) {
                                                        channel.setEpgId(strTrim2);
                                                    }
                                                } else if (matcher3.group(1).toLowerCase().equals("tvg-shift")) {
                                                    try {
                                                        channel.setShift(Float.valueOf(strTrim2));
                                                    } catch (Exception e10) {
                                                        LogHelper.warn("Playlist channel shift time was not a number", e10);
                                                    }
                                                } else if (matcher3.group(1).toLowerCase().equals("catchup") || matcher3.group(1).toLowerCase().equals("catchup-type")) {
                                                    // catchup and catchup-type always set the type.
                                                    // catchup-source and the day counts below only fill
                                                    // it when still null, with "default" or "shift". So
                                                    // catchup-days=3 then catchup="append" ends with
                                                    // type append, and the reverse order does too.
                                                    channel.setCatchupType(strTrim2);
                                                } else if (matcher3.group(1).toLowerCase().equals("catchup-source")) {
                                                    channel.setCatchupSource(strTrim2);
                                                    if (channel.getCatchupType() == null) {
                                                        channel.setCatchupType("default");
                                                    }
                                                } else if (matcher3.group(1).toLowerCase().equals("catchup-days") || matcher3.group(1).toLowerCase().equals("tvg-rec")) {
                                                    try {
                                                        channel.setCatchupDays(Integer.valueOf(strTrim2));
                                                        if (channel.getCatchupType() == null) {
                                                            channel.setCatchupType("shift");
                                                        }
                                                    } catch (Exception e11) {
                                                        LogHelper.warn("Playlist channel catchup days was not a number", e11);
                                                    }
                                                } else if (matcher3.group(1).toLowerCase().equals("catchup-correction")) {
                                                    try {
                                                        channel.setCatchupCorrection(Float.valueOf(strTrim2));
                                                    } catch (Exception e12) {
                                                        LogHelper.warn("Playlist channel catchup correction was not a number", e12);
                                                    }
                                                } else if (matcher3.group(1).toLowerCase().equals("timeshift")) {
                                                    try {
                                                        channel.setCatchupDays(Integer.valueOf(strTrim2));
                                                        if (channel.getCatchupType() == null) {
                                                            channel.setCatchupType("shift");
                                                        }
                                                    } catch (Exception e13) {
                                                        LogHelper.warn("Playlist channel timeshift was not a number", e13);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            lineIndex = i;
                        } else {
                            // Lines starting with # other than #EXTM3U and #EXTINF land here.
                            // Prefixes are matched case-sensitively, and unknown ones are ignored
                            // without clearing the pending channel.
                            if (matcher.group(6) != null) {
                                if (matcher.group(6).startsWith("#EXTGRP")) {
                                    Matcher matcher7 = patternCompile5.matcher(matcher.group(6));
                                    if (matcher7.find() && matcher7.groupCount() == 1) {
                                        // A "#EXTGRP:" line with nothing after the colon still
                                        // matches with an absent group, so the group is set to
                                        // null, replacing any group-title set earlier.
                                        channel.setGroup(matcher7.group(1));
                                    }
                                } else if (matcher.group(6).startsWith("#KODIPROP:")) {
                                    Matcher matcher4 = patternCompile3.matcher(matcher.group(6));
                                    if (matcher4.groupCount() == 2) {
                                        while (matcher4.find()) {
                                            if (matcher4.group(1) != null && matcher4.group(2) != null) {
                                                // Only the license type and key are kept; names are
                                                // compared in lower case and values trimmed. The
                                                // name ends at the first = and the value takes the
                                                // rest of the line, so a key URL such as x?a=b stays
                                                // whole.
                                                if (matcher4.group(1).toLowerCase().equals("inputstream.adaptive.license_type")) {
                                                    channel.setLicenseType(matcher4.group(2).trim());
                                                } else if (matcher4.group(1).toLowerCase().equals("inputstream.adaptive.license_key")) {
                                                    channel.setLicenseKey(matcher4.group(2).trim());
                                                }
                                            }
                                        }
                                    }
                                } else if (matcher.group(6).startsWith("#EXTVLCOPT:")) {
                                    Matcher matcher5 = patternCompile4.matcher(matcher.group(6));
                                    if (matcher5.groupCount() == 2) {
                                        while (matcher5.find()) {
                                            if (matcher5.group(1) != null && matcher5.group(2) != null) {
                                                // Only http-user-agent and http-referrer are kept;
                                                // other options are ignored.
                                                if (matcher5.group(1).toLowerCase().equals("http-user-agent")) {
                                                    channel.setUserAgent(matcher5.group(2).trim());
                                                } else if (matcher5.group(1).toLowerCase().equals("http-referrer")) {
                                                    channel.setReferrer(matcher5.group(2).trim());
                                                }
                                            }
                                        }
                                    }
                                } else if (matcher.group(6).startsWith("#EXT-X-PLAYLIST-TYPE:")) {
                                    Matcher matcher6 = patternCompile6.matcher(matcher.group(6));
                                    if (matcher6.find()) {
                                        // Only the exact values EVENT and VOD change the flag; any
                                        // other type leaves it as it was.
                                        if ("EVENT".equals(matcher6.group(1))) {
                                            channel.setVod(Boolean.FALSE);
                                        } else if ("VOD".equals(matcher6.group(1))) {
                                            channel.setVod(Boolean.TRUE);
                                        }
                                    }
                                }
                            }
                            // Group 7 is set only by the last alternative, so this line has no #
                            // prefix.
                            if (matcher.group(7) != null) {
                                // URL line completes the current channel
                                if (channel.getId() != null) {
                                    channel.setUrl(matcher.group(7).trim());
                                    // The first entry with a given unique key passes unmarked.
                                    // Later entries with the same key are still passed to
                                    // onChannel, but marked as duplicates.
                                    if (!hashSet.contains(channel.getUniqueKey())) {
                                        hashSet.add(channel.getUniqueKey());
                                    } else {
                                        channel.markDuplicate();
                                    }
                                    playlistParseCallback.onChannel(channel);
                                }
                                channel = new PlaylistStream();
                            }
                        }
                    }
                }
                // Reached only after every line is processed, so the header data goes out after
                // all channels.
                playlistParseCallback.onPlaylist(playlist);
            } catch (Exception e) {
                LogHelper.error("mi.g", "Error while parsing playlist", e);
                playlistParseCallback.onError(e);
                return false;
            }
        } finally {
            if (scanner != null) {
                scanner.close();
            }
            // Runs on both the normal and the error path, after the scanner is closed.
            playlistParseCallback.closeSeriesWriter();
        }
        return true;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the inferred T is unchecked and erased, so the original throwable is thrown
        // as is. The RuntimeException return type lets callers write throw sneakyThrow(...), so
        // the compiler treats the call as ending the method.
        throw (T) thrown;
    }

    /**
     * parsePlaylist does not take this interface. writeCache passes the caller's implementation
     * into the CacheWriter, and parsePlaylist calls same-named methods on that CacheWriter:
     * onChannel for each emitted entry, onPlaylist once at the end, onError on failure.
     */
    public interface PlaylistParseCallback {
        void onChannel(PlaylistStream channel);

        void onError(Exception exc);

        void onPlaylist(PlaylistInfo playlist);
    }
}
