/*
 * Serves as the base for provider-specific EPG and IPTV backends. It keeps one provider's
 * connection settings and supplies shared logic, while subclasses implement the channel, program,
 * recording and authentication calls. Static helpers turn free-form, possibly translated genre
 * text into fixed category names, using alias tables built from localized string resources and
 * memo maps shared by every instance. Instance helpers copy local documents or remote URLs into
 * streams, expand catch-up URL templates, classify stream URLs and MIME types, and match
 * recordings or programs by ID or within a five-minute window. Per-provider override stores are
 * parsed lazily from JSON in TvSettings and written back by the matching save methods.
 */
package app.epg2;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.collection.GenreCache;
import app.iptv.model.BackendCapabilities;
import app.iptv.model.Channel;
import app.iptv.model.ChannelList;
import app.iptv.model.ChannelRef;
import app.iptv.model.ChannelRegistry;
import app.iptv.model.GenreIndex;
import app.iptv.model.Movie;
import app.iptv.model.MovieSlice;
import app.iptv.model.MovieStore;
import app.iptv.model.Program;
import app.iptv.model.ProgramEntry;
import app.iptv.model.Programme;
import app.iptv.model.RecordingEntry;
import app.iptv.model.RequestParams;
import app.iptv.model.Series;
import app.iptv.model.SeriesEpisode;
import app.iptv.model.SeriesEpisodeStore;
import app.iptv.model.SeriesSlice;
import app.iptv.model.SeriesStore;
import app.iptv.model.StreamSource;
import app.json.JsonParser;
import app.json.JsonParserBuilder;
import app.media.EpgResult;
import app.playback.PlaybackController;
import app.playback.SubscribeCallback;
import app.playback.UnsubscribeCallback;
import app.requests.HttpRequest;
import app.settings.TvSettings;
import app.settings2.Availability;
import app.settings2.DeviceUtils;
import app.settings2.UriStorage;
import app.ui.SetupObserver;
import app.sync.ProgramCollector;
import app.tasks.ChannelTagsTask;
import app.live.EpisodeCallback;
import app.validation.UnsupportedOperationException2;
import app.wiring.BillingResultHandler;
import se.elvinix.tvlibrary.core.ui.SetupListener;
import se.elvinix.tvlibrary.core.ui.SyncResultCallback;
import se.quanotec.sparkle.R;

/**
 * Subclasses must provide the methods declared abstract: channels, channel groups, scheduled
 * programs, the channel lookup, recording control and the load callbacks. The many non-abstract
 * loaders return false, empty lists or empty slices, so a subclass needs to override only the ones
 * it implements.
 */
public abstract class EpgSource {

    private final static String TAG = "wh.i";

    /**
     * Time span in ms within which program start and end times may vary when matching
     */
    public final static long MATCH_TOLERANCE_MS = TimeUnit.MINUTES.toMillis(5);

    /**
     * Smooth Stream manifest pattern
     */
    public final static Pattern SMOOTH_STREAM_PATTERN = Pattern.compile("(?:.*\\.)?isml?(?:/(manifest(.*))?)?", Pattern.CASE_INSENSITIVE);

    /**
     * The pool is created per instance; a cached pool starts threads on demand and reuses idle
     * ones.
     */
    final public ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * The Context is held weakly so the source does not keep it alive. getContext returns null
     * once it has been collected, so callers of getContext must allow for null.
     */
    final public WeakReference<Context> contextRef;
    final public ClientBase httpDownloader;

    /**
     * Created lazily by getSettings. Every override getter and save method reads or writes through
     * it, keyed by providerId.
     */
    public TvSettings settingsStore;
    /**
     * These four are lazy caches: each stays null until its getter parses the provider's JSON
     * override from settings, or creates an empty store, and is then kept for the life of the
     * instance. The three save methods write only caches that were loaded.
     */
    public SeriesEpisodeStore providerConfig;
    public SeriesStore seriesRules;
    /**
     * Filled by matchGenres. A failed parse leaves an empty GenreIndex, so the JSON is not parsed
     * again for this instance.
     */
    public GenreIndex genreMappings;
    public ChannelRegistry channelDetails;
    public MovieStore programDetails;

    final public int providerId;
    final public String displayName;
    final public String normalizedUrl;
    final public Map<String, Object> headers;
    final public String username;
    final public String password;
    final public int flags;
    final public Availability availability;
    /**
     * A new random UUID is created for each instance; it is not derived from the provider
     * settings.
     */
    public String sessionId = UUID.randomUUID().toString();

    /**
     * Maps the lower-case English genre name to the lower-case names of the same string resource
     * in each listed language. It is null until loadGenreTables first runs, and findGenreKey needs
     * it loaded, which mapGenreName ensures.
     */
    public static HashMap<String, List<String>> genreAliases = null;
    /**
     * Static memo from input genre to findGenreKey result, shared by all sources; clearCache
     * empties it.
     */
    public final static GenreCache<String, String> genreCache = new GenreCache<>();
    /**
     * Static memo from mapped genre to category name, including null results for text that matched
     * no keyword. containsKey, not get, tells "unmapped" apart from "not yet seen". It is not
     * cleared anywhere in this class.
     */
    public final static HashMap<String, String> genreCategories = new HashMap<>();

    public EpgSource(Context context, Availability fileStore, int providerId, String displayName, String url, int flags, String username, String password, Map<String, Object> headers, ClientBase httpDownloader) {
        this.contextRef = new WeakReference<>(context);
        this.availability = fileStore;
        this.providerId = providerId;
        this.displayName = displayName;
        // Every match of UrlPatterns.SLASH_PATTERN becomes "//", and a null URL stays null.
        // getDisplayName derives a host label from the result.
        this.normalizedUrl = url == null ? null : url.replaceAll(UrlPatterns.SLASH_PATTERN.pattern(), "//");
        this.flags = flags;
        this.username = username;
        this.password = password;
        this.headers = headers;
        this.httpDownloader = httpDownloader;
    }

    /**
     * Find genre key in aliases
     */
    public static String findGenreKey(String genre) {
        // The input is split on single whitespace characters, and tokens of one or two characters
        // are ignored, so for "a la carte" only "carte" is looked up. An alias list must contain a
        // token exactly. Entries are visited in HashMap order, so when tokens hit aliases of
        // several genres, the first entry reached wins.
        for (Map.Entry<String, List<String>> entry : genreAliases.entrySet()) {
            for (String key : genre.split("\\s")) {
                if (key.length() > 2 && entry.getValue().contains(key)) {
                    return entry.getKey();
                }
            }
        }

        // With no hit the input comes back unchanged, so unknown genres pass on to toGenreCategory
        // as they are.
        return genre;
    }

    /**
     * Extract genre category from genre
     */
    public static String toGenreCategory(String genre) {
        // The checks run in order, and the first keyword found as a substring decides. For
        // example, "crime drama" becomes MOVIES because "crime" is tested before "drama". Keywords
        // are lower case, so callers lower-case first, as mapGenres does. Each result, null
        // included, is stored, so a genre string is classified only once.
        if (!genreCategories.containsKey(genre)) {
            if (genre.contains("movie")
                    || genre.contains("cinema")
                    || genre.contains("thriller")
                    || genre.contains("adventure")
                    || genre.contains("horror")
                    || genre.contains("action")
                    || genre.contains("crime")
                    || genre.contains("sci-fi")
                    || genre.contains("mystery")) {
                genreCategories.put(genre, "MOVIES");
            } else if (genre.contains("drama") || genre.contains("soap")) {
                genreCategories.put(genre, "DRAMA");
            } else if (genre.contains("comedy") || genre.contains("sitcom") || genre.contains("standup")) {
                genreCategories.put(genre, "COMEDY");
            } else if (genre.contains("news") || genre.contains("current affairs")) {
                genreCategories.put(genre, "NEWS");
            } else if (genre.contains("event")
                    || genre.contains("entertainment")
                    || genre.contains("talk show")
                    || genre.contains("reality")
                    || genre.contains("awards")) {
                genreCategories.put(genre, "ENTERTAINMENT");
            } else if (genre.contains("travel")) {
                genreCategories.put(genre, "TRAVEL");
            } else if (genre.contains("shop")) {
                genreCategories.put(genre, "SHOPPING");
            } else if (genre.contains("game") || genre.contains("gaming")) {
                genreCategories.put(genre, "GAMING");
            } else if (genre.contains("sports")
                    || genre.contains("hockey")
                    || genre.contains("golf")
                    || genre.contains("studio")
                    || genre.contains("soccer")
                    || genre.contains("football")
                    || genre.contains("motorsport")
                    || genre.contains("fishing")
                    || genre.contains("surfing")
                    || genre.contains("tennis")
                    || genre.contains("basketball")
                    || genre.contains("horse racing")) {
                genreCategories.put(genre, "SPORTS");
            } else if (genre.contains("children")
                    || genre.contains("cartoon")
                    || genre.contains("family")
                    || genre.contains("kids")
                    || genre.contains("animation")) {
                genreCategories.put(genre, "FAMILY_KIDS");
            } else if (genre.contains("documentary")
                    || genre.contains("documentaries")
                    || genre.contains("education")
                    || genre.contains("fly-on-the-wall")
                    || genre.contains("history")
                    || genre.contains("war")) {
                genreCategories.put(genre, "EDUCATION");
            } else if (genre.contains("technology") || genre.contains("science")) {
                genreCategories.put(genre, "TECH_SCIENCE");
            } else if (genre.contains("nature")
                    || genre.contains("animal")
                    || genre.contains("wildlife")
                    || genre.contains("pets")) {
                genreCategories.put(genre, "ANIMAL_WILDLIFE");
            } else if (genre.contains("music")
                    || genre.contains("radio")
                    || genre.contains("pop")
                    || genre.contains("rock")
                    || genre.contains("opera")) {
                genreCategories.put(genre, "MUSIC");
            } else if (genre.contains("culture")
                    || genre.contains("fashion")
                    || genre.contains("art")
                    || genre.contains("arts")
                    || genre.contains("religion")) {
                genreCategories.put(genre, "ARTS");
            } else if (genre.contains("leisure")
                    || genre.contains("cooking")
                    || genre.contains("garden")
                    || genre.contains("health")
                    || genre.contains("lifestyle")
                    || genre.contains("renovation")
                    || genre.contains("make-over")
                    || genre.contains("home improvement")
                    || genre.contains("exercise")
                    || genre.contains("how-to")) {
                genreCategories.put(genre, "LIFE_STYLE");
            } else {
                // Storing null marks the genre as seen but unmapped; the final get returns null
                // for it, and mapGenres drops it.
                genreCategories.put(genre, null);
            }
        }

        return genreCategories.get(genre);
    }

    /**
     * Map genres to categories
     */
    public static String[] mapGenres(Context context, List<String> programCategories, String programGenre, ArrayList<GenreIndex.Genre> themeCategories) {
        // A non-empty category list takes precedence over the single genre string, and theme
        // genres are appended in both cases. Duplicates are kept, so two categories that both map
        // to DRAMA give DRAMA twice.
        ArrayList<String> result = new ArrayList<>();

        if (programCategories != null && programCategories.size() > 0) {
            for (String category : programCategories) {
                // Null or empty entries are skipped before lower-casing, which would throw on
                // null.
                if (TextUtils.isEmpty(category)) {
                    continue;
                }

                // Mapping takes two steps: mapGenreName turns a translated name into its English
                // key, then toGenreCategory turns that key into a category name or null.
                category = mapGenreName(context, category.toLowerCase());
                category = toGenreCategory(category);

                if (category != null) {
                    result.add(category);
                }
            }
        } else if (programGenre != null) {
            programGenre = mapGenreName(context, programGenre.toLowerCase());
            programGenre = toGenreCategory(programGenre);

            if (programGenre != null) {
                result.add(programGenre);
            }
        }

        if (themeCategories != null) {
            for (GenreIndex.Genre theme : themeCategories) {
                // Theme names are added as getName returns them, without the lower-casing and
                // mapping applied to program genres.
                result.add(theme.getName());
            }
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Prefix the path with the given scheme when it has none
     */
    public static String resolveUrl(final String path, final String base) {
        if (!TextUtils.isEmpty(base) && !Pattern.compile("^.+?:\\/\\/").matcher(path).find()) {
            return base + "://" + path;
        }

        return path;
    }

    /**
     * Load genre table
     */
    public static void loadGenreTables(Context context) {
        // The table is built only once; later calls return at once.
        if (genreAliases == null) {
            // Load English translations
            genreAliases = new HashMap<String, List<String>>();
            // An English-locale context gives the key for each string resource, whatever the
            // device language.
            Configuration configEn = new Configuration(context.getResources().getConfiguration());
            configEn.setLocale(new Locale("en"));
            Context contextEn = context.createConfigurationContext(configEn);

            // Add related genres in other languages
            for (String language : new String[]{
                    "en", "de", "es", "fr", "it", "nl", "pl", "pt", "sv", "tr", "uk"
            }) {
                Configuration config = new Configuration(context.getResources().getConfiguration());
                config.setLocale(new Locale(language));

                Context contextTr = context.createConfigurationContext(config);

                for (int stringId : new int[]{
                        R.string.recording_browse_genre_family_kids,
                        R.string.recording_browse_genre_sports,
                        R.string.recording_browse_genre_shopping,
                        R.string.recording_browse_genre_movies,
                        R.string.recording_browse_genre_comedy,
                        R.string.recording_browse_genre_travel,
                        R.string.recording_browse_genre_drama,
                        R.string.recording_browse_genre_education,
                        R.string.recording_browse_genre_animal_wildlife,
                        R.string.recording_browse_genre_news,
                        R.string.recording_browse_genre_gaming,
                        R.string.recording_browse_genre_arts,
                        R.string.recording_browse_genre_entertainment,
                        R.string.recording_browse_genre_life_style,
                        R.string.recording_browse_genre_music,
                        R.string.recording_browse_genre_premier,
                        R.string.recording_browse_genre_tech_science,
                }) {
                    String name = contextEn.getString(stringId).toLowerCase();
                    List<String> aliases = genreAliases.get(name);
                    if (aliases == null) {
                        aliases = new ArrayList<>();
                        genreAliases.put(name, aliases);
                    }

                    String alias = contextTr.getString(stringId).toLowerCase();
                    aliases.add(alias);
                }
            }
        }
    }

    /**
     * Map a translated genre to its English name
     */
    public static String mapGenreName(Context context, String genre) {
        // Any failure, including one while building the tables, is logged and the genre is
        // returned unchanged, so the exception does not reach the caller.
        try {
            loadGenreTables(context);

            // The memo stores the key for every input seen, so each distinct string runs
            // findGenreKey only once until clearCache.
            if (!genreCache.containsKey(genre)) {
                String key = findGenreKey(genre);
                genreCache.put(genre, key);
            }

            return genreCache.get(genre);
        } catch (Exception e) {
            Log.e(TAG, "Error while mapping genre", e);
            return genre;
        }
    }

    /**
     * Download file, removing it when the download fails
     */
    public final void downloadToFile(Context context, final String targetUrl, File tempFile) throws IOException {
        // The FileOutputStream is opened here, so the file is created or truncated before anything
        // is read; writeStream closes it. Only an IOException deletes the file, and it is then
        // rethrown. A false return from writeStream leaves the file in place.
        try {
            writeStream(context, targetUrl, new FileOutputStream(tempFile), null);
        } catch (IOException e) {
            if (tempFile.exists()) {
                tempFile.delete();
            }
            throw e;
        }
    }

    /**
     * Write the content of a local document or a remote URL to the stream
     */
    public boolean writeStream(Context context, final String targetUrl, OutputStream os, Integer connectTimeout) throws IOException {
        try {
            boolean success = false;
            // Local schemes (file, smb, content, or none) are read through UriStorage. Any other
            // scheme goes to the downloader with the given connect timeout, which downloadToFile
            // passes as null.
            Uri uri = Uri.parse(targetUrl);

            if ("file".equals(uri.getScheme()) || uri.getScheme() == null || "smb".equals(uri.getScheme()) || "content".equals(uri.getScheme())) {
                InputStream inputStream;
                UriStorage documentFile;
                // The URI string is split into a base path, with the text of the last segment
                // removed, and the last segment as the file name passed to openInputStream2.
                String path = uri.toString().replace(uri.getLastPathSegment(), "");
                String fileName = uri.getLastPathSegment();

                // Handle documents
                documentFile = new UriStorage(context, path);

                try {
                    inputStream = documentFile.openInputStream2(fileName);
                    if (inputStream != null) {
                        try {
                            // The copy runs in 8 KB chunks until read returns zero or less.
                            // success is set only after the whole copy, so a read or write failure
                            // ends in an exception instead.
                            int read;
                            byte[] bytes = new byte[8192];
                            while ((read = inputStream.read(bytes)) > 0) {
                                os.write(bytes, 0, read);
                            }

                            success = true;
                            os.flush();
                            os.close();
                        } finally {
                            inputStream.close();
                            os.close();
                        }
                    } else {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        os.close();
                    }
                } finally {
                    // The document handle is closed even when opening or copying fails.
                    documentFile.close2();
                }
            } else {
                success = getDownloader().download(targetUrl, os, connectTimeout);
            }

            return success;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            // The output stream is closed on every path, including failures before the copy
            // starts.
            os.close();
        }
    }

    /**
     * Return provider name
     */
    abstract public String getProviderName();

    /**
     * Return list of channels
     */
    abstract public ArrayList getChannels() throws IOException, InterruptedException, TimeoutException;

    /**
     * Check if channel is supported
     */
    public abstract boolean supportsChannel(String channelId);

    /**
     * Return list of channel groups
     */
    public abstract ArrayList getChannelGroups() throws IOException, InterruptedException, TimeoutException;

    /**
     * Return list of programs for channel
     */
    @Deprecated
    public EpgResult fetchChannelPrograms(String channelId) throws IOException, TimeoutException {
        // The base version throws UnsupportedOperationException2. deliverPrograms calls it for
        // each channel, so a subclass that uses loadChannelPrograms or the base deliverPrograms
        // must override it.
        throw new UnsupportedOperationException2("Method not implmemented");
    }

    /**
     * Return program schedules
     */
    public ArrayList getSchedules() throws IOException {
        return new ArrayList<>();
    }

    /**
     * Return programs scheduled
     */
    abstract public ArrayList<ProgramEntry> getProgramsList() throws IOException, InterruptedException, TimeoutException;

    /**
     * Return recorded programs
     */
    public ArrayList<RecordingEntry> getRecordings() throws IOException, InterruptedException, TimeoutException {
        return new ArrayList<>();
    }

    /**
     * Find recording of a program
     *
     * @param startTime Start time in milliseconds
     * @param endTime   End time in milliseconds
     * @param channelId Channel ID
     * @param programId Program ID
     * @param title     Program title
     */
    public RecordingEntry findMatchingRecording(Long startTime, Long endTime, String channelId, String programId, String title) throws IOException, InterruptedException, TimeoutException {
        // Matching scans the current getRecordings list, returns the first hit and skips
        // recordings on other channels. With a program ID, the ID alone decides. With both times,
        // the title must be equal and both start and end (start plus duration) must lie within
        // MATCH_TOLERANCE_MS. Otherwise, a recording matches only when its title is equal and it
        // has neither start time nor duration.
        for (RecordingEntry recording : getRecordings()) {
            Program program = recording.program;
            Long duration = program.duration;
            String programTitle = program.title;
            Long startTime2 = program.startTime;

            if (recording.channelId != null && recording.channelId.equals(channelId)) {
                if (programId != null) {
                    if (!programId.equals(program.programId)) {
                        continue;
                    }
                } else if (startTime != null && endTime != null) {
                    // Match programs without ID using title and time interval
                    if (!programTitle.equals(title)) {
                        continue;
                    } else if (Math.abs(startTime2 - startTime) > MATCH_TOLERANCE_MS ||
                            Math.abs((startTime2 + duration) - endTime) > MATCH_TOLERANCE_MS) {
                        continue;
                    }
                } else if (!programTitle.equals(title) || startTime2 != null || duration != null) {
                    continue;
                }

                return recording;
            }
        }

        return null;
    }

    public final RecordingEntry findRecordingById(String id) throws IOException, InterruptedException, TimeoutException {
        // A linear scan of a fresh getRecordings result returns the first recording whose id
        // equals the argument, or null. id must not be null.
        for (RecordingEntry recording : getRecordings()) {
            if (id.equals(recording.id)) {
                return recording;
            }
        }

        return null;
    }

    public final ProgramEntry findProgramById(String id) throws IOException, InterruptedException, TimeoutException {
        // The same linear scan, over a fresh getProgramsList result by entry id.
        for (ProgramEntry program : getProgramsList()) {
            if (id.equals(program.id)) {
                return program;
            }
        }

        return null;
    }

    public final ProgramEntry findProgram(String channelId, String programId, Long startTime, Long endTime) throws IOException, InterruptedException, TimeoutException {
        // Unlike findMatchingRecording, titles are not compared. Within the channel, a given
        // program ID must be equal. Otherwise, start and end must each lie within
        // MATCH_TOLERANCE_MS of the requested times, which must then be non-null.
        for (ProgramEntry program : getProgramsList()) {
            Long startTime2 = program.program.startTime;
            if (program.channelId.equals(channelId)) {
                if (programId != null) {
                    if (!programId.equals(program.program.programId)) {
                        continue;
                    }
                } else {
                    // Match programs without ID using time interval
                    if (Math.abs(startTime2 - startTime) > MATCH_TOLERANCE_MS ||
                            Math.abs((startTime2 + program.program.duration) - endTime) > MATCH_TOLERANCE_MS) {
                        continue;
                    }
                }

                return program;
            }
        }

        return null;
    }

    /**
     * Find recording key from start time and program name
     */
    public Long findRecordingKey(Long startTime, String summary) {
        return null;
    }

    /**
     * Expand URL template
     *
     * @param startTime Start time in milliseconds
     * @param endTime   End time in milliseconds
     * @param url       Template string
     */
    public final String expandUrlTemplate(long startTime, long endTime, String url) {
        // A per-provider catch-up offset in milliseconds shifts both ends before any field is
        // filled, so every placeholder sees the shifted times. Duration is unaffected by the shift
        // and is clamped to at least 1 ms.
        Long offset = getSettings().getCatchupOffset(providerId);

        if (offset != null) {
            startTime += offset;
            endTime += offset;
        }

        long created = System.currentTimeMillis();
        long duration = Math.max(1, endTime - startTime);
        String timezone = getSettings().getTimezone(providerId);

        // Map date field symbols to Java SimpleDateFormat
        HashMap<String, String> fields = new HashMap<>();
        fields.put("Y", "yyyy");
        fields.put("m", "MM");
        fields.put("d", "dd");
        fields.put("H", "HH");
        fields.put("M", "mm");
        fields.put("S", "ss");

        // Replace date fields with date string with specified locale
        SimpleDateFormat dateFormatter = new SimpleDateFormat("", Locale.getDefault());

        // Timezone is not set explicitly, use device default
        if (timezone != null) {
            dateFormatter.setTimeZone(TimeZone.getTimeZone(timezone));
        } else {
            dateFormatter.setTimeZone(TimeZone.getDefault());
        }

        // Bare date placeholders are filled from the shifted start time; for example, "{H}{M}"
        // becomes "1405" for a start at 14:05 in the chosen zone.
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            dateFormatter.applyPattern(entry.getValue());
            url = url.replace("{" + entry.getKey() + "}", dateFormatter.format(new Date(startTime)));
        }

        // The "{...}" and "${...}" spellings map to the same instant. {lutc}, ${now} and
        // ${timestamp} all use the moment of expansion.
        HashMap<String, Long> fieldList = new HashMap<>();
        fieldList.put("{utc}", startTime);
        fieldList.put("${start}", startTime);
        fieldList.put("{utcend}", endTime);
        fieldList.put("${end}", endTime);
        fieldList.put("{lutc}", created);
        fieldList.put("${now}", created);
        fieldList.put("${timestamp}", created);

        // Replace time fields, optionally with a date format
        Pattern pattern = Pattern.compile("(\\$?)\\{([^:}]+):?([^}]*)\\}");
        Matcher matcher = pattern.matcher(url);
        while (matcher.find()) {
            // Rebuilds the placeholder without its format part, so "${start:Y}" is looked up as
            // "${start}".
            String oldStyleField = (!TextUtils.isEmpty(matcher.group(1)) ? "$" : "") + "{" + matcher.group(2) + "}";
            if (fieldList.containsKey(oldStyleField)) {
                if (!TextUtils.isEmpty(matcher.group(3))) {
                    String dateTemplate = matcher.group(3);
                    Pattern datePattern = Pattern.compile("[YmdHMS]");
                    Matcher dateMatcher = datePattern.matcher(dateTemplate);

                    // Replace date fields with specified date string format
                    while (dateMatcher.find() && fields.containsKey(dateMatcher.group())) {
                        dateFormatter.applyPattern(fields.get(dateMatcher.group()));
                        dateTemplate = dateTemplate.replace(dateMatcher.group(), dateFormatter.format(new Date(fieldList.get(oldStyleField))));
                    }

                    // The matcher walks the original string while url changes, and replace swaps
                    // every identical copy of the placeholder at once.
                    url = url.replace(matcher.group(), dateTemplate);
                } else {
                    url = url.replace(matcher.group(), String.valueOf(fieldList.get(oldStyleField) / 1000));
                }
            }
        }

        // Offset is how far the start lies in the past, in whole seconds, and is negative for a
        // future start; a start 90 minutes before now gives 5400.
        long offsetSeconds = (created - startTime) / 1000;
        // Plain duration placeholders get whole seconds, truncated; the unit forms below round up
        // instead.
        url = url.replace("${duration}", String.valueOf(duration / 1000));
        url = url.replace("{duration}", String.valueOf(duration / 1000));
        url = url.replace("${offset}", String.valueOf(offsetSeconds));

        // Replace relative duration fields
        Pattern durationPattern = Pattern.compile("(\\{(.*?):(\\d+)\\})"); // 'duration' or 'offset'
        Matcher durationMatcher = durationPattern.matcher(url);
        StringBuffer sb = new StringBuffer();
        while (durationMatcher.find() && durationMatcher.groupCount() == 3) {
            Integer unit = 1;

            try {
                // A unit below 1 becomes 1, so there is no division by zero. Digits too long for
                // an int fall back to 1.
                unit = Math.max(1, Integer.parseInt(durationMatcher.group(3)));
            } catch (NumberFormatException e) {
                // Keep default unit
            }

            if ("duration".equals(durationMatcher.group(2))) {
                durationMatcher.appendReplacement(sb, String.valueOf((int) Math.ceil(duration / 1000f / unit)));
            } else if ("offset".equals(durationMatcher.group(2))) {
                durationMatcher.appendReplacement(sb, String.valueOf(offsetSeconds / unit));
            }
        }
        durationMatcher.appendTail(sb);

        // After appendTail, sb holds the whole rewritten string, so the result has the same
        // content in either branch.
        return !sb.toString().equals(url) ? sb.toString() : url;
    }

    /**
     * Cancel recording
     */
    abstract public boolean cancelRecording(final String id, final String channelId, boolean done);

    /**
     * Removes a recording from the server (each source implements it as supportsChannel).
     */
    public boolean removeRecording(String id) {
        return supportsChannel(id);
    }

    /**
     * Delete recording
     */
    abstract public boolean deleteRecording(final String id, final String channelId, boolean done, ResultCallback<Boolean> handler);

    /**
     * Schedule program
     */
    abstract public boolean searchPrograms(String channelId, String programId, String title, String description, Long startTime, Long endTime, String[] genres, String episode, String season, String image, Long startPadding, Long endPadding, ResultCallback<ProgramEntry> result);

    /**
     * Schedule recording
     */
    public boolean scheduleRecording(String channelId, String programId, String title, String description, Long startTime, Long endTime, Integer priority, Integer retention, Integer repeat, String[] genres, String episode, String image, Long startPadding, Long endPadding, ResultCallback<RecordingEntry> result) {
        // By default this reports that no recording was scheduled and never calls result.
        return false;
    }

    /**
     * Load programs of a channel
     *
     * @param channelId Channel ID
     * @param result    Receiver of the programs
     */
    public final void loadChannelPrograms(final String channelId, ProgramCollector result) throws IOException, InterruptedException, TimeoutException {
        // An unknown channel is logged, and the call returns without invoking result, so it
        // receives neither programs nor an error.
        Channel channel = getChannelLookup().findByChannelId(channelId);

        if (channel == null) {
            Log.w(TAG, "Could not find channel '" + channelId + "' while getting programs");

            return;
        }

        // The user's channel override, when present, supplies the EPG ID and name; each falls back
        // separately to the provider's channel value.
        ChannelRegistry channelDetails = getChannelDetails();
        Channel channelDetail = channelDetails.getChannel(channelId);
        String channelId2 = channelDetail != null && channelDetail.getEpgId() != null ? channelDetail.getEpgId() : channel.getEpgId();
        String channelName = channelDetail != null && channelDetail.getName() != null ? channelDetail.getName() : channel.getName();

        // result serves as the ProgramListener, so the programs arrive through its
        // onProgramsLoaded on the calling thread.
        deliverPrograms(Arrays.asList(new ChannelRef(channelId, channelId2, channelName)), result);
    }

    /**
     * Load schedules
     */
    abstract public boolean loadSchedules(final EventListener<RequestParams> handler);

    /**
     * Load settings
     */
    abstract public boolean loadSettings(final SyncResultCallback result);

    /**
     * Load categories from provider
     *
     * @param handler Call handler
     */
    abstract public boolean loadCategories(ResultCallback<BackendCapabilities> handler);

    /**
     * Load EPG entries
     *
     * @param programId Program ID
     * @param result    Call handler
     */
    abstract public boolean loadEpgEntries(final String programId, ResultCallback<Programme> result);

    public void onListLoaded(int categoryId, ArrayList programs) {
        // Do nothing
    }

    /**
     * Load programs of each channel and hand them to the listener
     */
    public void deliverPrograms(List<? extends ChannelRef> livePrograms, ProgramListener delegate) throws IOException, InterruptedException, TimeoutException {
        // Channels are fetched one after another on the calling thread. An exception from any
        // fetch stops the loop, so later channels get no callback, and onProgramsError is not
        // called here.
        for (ChannelRef program : livePrograms) {
            delegate.onProgramsLoaded(program, (ArrayList) fetchChannelPrograms(program.id).programs);
        }
    }

    public boolean loadStreams(final String channelId, final String streamUrl, ResultCallback<Programme> result) {
        return false;
    }

    abstract public boolean loadImages(final String channelId, BillingResultHandler result);

    /**
     * Return whether or not provider is authenticated
     */
    abstract public boolean isAuthenticated();

    /**
     * Return series episode overrides
     */
    public final SeriesEpisodeStore getProviderConfig() {
        // Parsed once per instance; empty or missing JSON gives an empty store. ChannelTypeAdapter
        // is registered for SeriesEpisode elements before parsing.
        if (providerConfig == null) {
            String json2 = getSettings().getSeriesEpisodeOverride(providerId);
            if (!TextUtils.isEmpty(json2)) {
                JsonParserBuilder jsonParserBuilder = new JsonParserBuilder();
                jsonParserBuilder.registerAdapter(new ChannelTypeAdapter(), SeriesEpisode.class);
                JsonParser jsonParser = jsonParserBuilder.build();
                providerConfig = (SeriesEpisodeStore) jsonParser.parse(SeriesEpisodeStore.class, json2);
            } else {
                providerConfig = new SeriesEpisodeStore();
            }
        }

        return providerConfig;
    }

    /**
     * Return series rules
     */
    public final SeriesStore getSeriesRules() {
        // The same lazy pattern as getProviderConfig, with SeriesTypeAdapter for Series entries;
        // saveSeriesRules writes this cache back.
        if (seriesRules == null) {
            String json2 = getSettings().getSeriesOverride(providerId);
            if (!TextUtils.isEmpty(json2)) {
                JsonParserBuilder jsonParserBuilder = new JsonParserBuilder();
                jsonParserBuilder.registerAdapter(new SeriesTypeAdapter(), Series.class);
                JsonParser jsonParser = jsonParserBuilder.build();
                seriesRules = (SeriesStore) jsonParser.parse(SeriesStore.class, json2);
            } else {
                seriesRules = new SeriesStore();
            }
        }

        return seriesRules;
    }

    /**
     * Return channel details
     */
    public final ChannelRegistry getChannelDetails() {
        // Parsed with a plain JsonParser and no adapters. Edits to the returned registry persist
        // only through saveChannelDetails.
        if (channelDetails == null) {
            String json = getSettings().getChannelOverride(providerId);
            if (!TextUtils.isEmpty(json)) {
                channelDetails = (ChannelRegistry) new JsonParser().parse(ChannelRegistry.class, json);
            } else {
                channelDetails = new ChannelRegistry();
            }
        }

        return channelDetails;
    }

    /**
     * Return program details
     */
    public final MovieStore getProgramDetails() {
        // The same lazy load for movie overrides; saveProgramDetails writes it back.
        if (programDetails == null) {
            String json = getSettings().getMovieOverride(providerId);
            if (!TextUtils.isEmpty(json)) {
                programDetails = (MovieStore) new JsonParser().parse(MovieStore.class, json);
            } else {
                programDetails = new MovieStore();
            }
        }

        return programDetails;
    }

    public void onDownloadProgress(String path, SubscribeCallback callback) {
        // Do nothing
    }

    public void onProgramLoaded(String path, UnsubscribeCallback callback) {
        // Do nothing
    }

    public void setupChannel(StreamSource channel, SetupListener listener) {
        // Do nothing
    }

    /**
     * Return stream type
     *
     * @param u URL to analyze
     */
    public final Integer getStreamType(Uri u) {
        // A URI for which the downloader reports no redirect yields null, since resolveRedirect
        // returns null rather than the input. Later checks use the redirected URI.
        if (u == null) {
            return null;
        } else if ((u = resolveRedirect(u)) == null) {
            return null;
        }

        // The scheme is checked first, so an rtsp URL ending in .m3u8 still gives 3.
        if ("rtsp".equalsIgnoreCase(u.getScheme())) {
            return 3;
        } else if ("htsp".equalsIgnoreCase(u.getScheme())) {
            return 5;
        }

        // Parse last path component
        String name = u.getLastPathSegment();

        // Return extension based streaming method
        if (name != null) {
            // Only the text after the last dot counts, compared in lower case. "ism" and "isml"
            // give 1, "mpd" 0, "m3u8" 2 and "ts" 4, the same codes getStreamTypeFromMime gives for
            // the matching MIME types. Other extensions fall through to the path pattern.
            int pos = name.lastIndexOf(".");

            if (pos >= 0) {
                // Extension based formats
                switch (name.substring(pos + 1).toLowerCase()) {
                    case "ism":
                    case "isml":
                        return 1;
                    case "mpd":
                        return 0;
                    case "m3u8":
                        return 2;
                    case "ts":
                        return 4;
                }
            }
        }

        // Parse path with a regexp
        if (u.getPath() != null) {
            // Covers manifest paths whose last segment has no usable extension.
            // "/live/ch1.isml/manifest(format=m3u8-aapl)" has no dot in its last segment, matches
            // the pattern, and its captured "(format=m3u8-aapl)" gives 2. With no format hint, the
            // result is 1.
            Matcher matcher = SMOOTH_STREAM_PATTERN.matcher(u.getPath());

            if (matcher.matches()) {
                String query = matcher.group(2);
                if (query != null) {
                    if (query.contains("format=mpd-time-csf")) {
                        return 0;
                    } else if (query.contains("format=m3u8-aapl")) {
                        return 2;
                    }
                }

                return 1;
            }
        }

        // Null means the type could not be told from the URI.
        return null;
    }

    /**
     * Return stream type from MIME type
     */
    public final Integer getStreamTypeFromMime(String mimeType) {
        if (mimeType == null) {
            return null;
        }

        // The switch compares exact, case-sensitive strings. "text/plain" is treated like the
        // HLS-style types and gets 2.
        switch (mimeType) {
            case "application/dash+xml":
                return 0;
            case "application/vnd.ms-sstr+xml":
                return 1;
            case "application/x-mpegURL":
            case "application/vnd.apple.mpegurl":
            case "application/m3u8":
            case "text/plain":
                return 2;
            case "video/mp2t":
                return 4;
            default:
                // Anything else is parsed as a URI and classified by getStreamType, which also
                // goes through resolveRedirect.
                return getStreamType(Uri.parse(mimeType));
        }
    }

    public boolean loadChannelStreams(final String channelId, final String url, ResultCallback<Programme> result) {
        return false;
    }

    public boolean loadProgramsInRange(String channelId, long start, long end, Long limit, String orderBy, ResultCallback<Programme> result) {
        return false;
    }

    public boolean loadPrograms(final String channelId, ResultCallback<Series> result) {
        return false;
    }

    public boolean loadTags(final int type, ResultCallback<List<String>> result) {
        return false;
    }

    public boolean loadSeries(final String programId, ResultCallback<Movie> repo) {
        return false;
    }

    public boolean requestRecording(String channelId, Long startTime, Long endTime, Integer limit, Integer offset, Integer type, SetupObserver observer) {
        // The observer is always called with null before returning false, so it must not be null.
        observer.onResult(null);
        return false;
    }

    public void loadEpisodes(final String channelId, EpisodeCallback repo) {
        // Do nothing
    }

    public ArrayList getSeriesList() throws IOException {
        return new ArrayList<>();
    }

    public SeriesSlice getProgramPage() throws IOException {
        return new SeriesSlice(new ArrayList<>(), 0, 0);
    }

    public SeriesSlice getProgramPageFiltered(int offset, Integer categoryId, String channelId) {
        return new SeriesSlice(new ArrayList<>(), 0, 0);
    }

    public SeriesSlice getProgramPageByChannel(String channelId) {
        return new SeriesSlice(new ArrayList<>(), 0, 0);
    }

    public MovieSlice getChannelPage() throws IOException {
        return new MovieSlice(new ArrayList<>(), 0, 0);
    }

    public MovieSlice getChannelPageFiltered(int offset, Integer categoryId, String channelId) {
        return new MovieSlice(new ArrayList<>(), 0, 0);
    }

    public MovieSlice getChannelPageByTag(String categoryId) {
        return new MovieSlice(new ArrayList<>(), 0, 0);
    }

    /**
     * Load channel tags in a background thread
     */
    public final void loadChannelTags(final ResultCallback handler) {
        try {
            // The task runs on a new thread outside the executor, and this method returns at once.
            // The catch covers only creating and starting the thread, not failures inside the
            // task.
            new Thread(new ChannelTagsTask(this, handler)).start();
        } catch (Exception e) {
            Log.e(TAG, "Unhandled exception when getting channel tags", e);
        }
    }

    /**
     * Load movie categories and hand them to the callback, or null on failure
     */
    public final void loadMovieCategories(final ResultCallback handler) {
        // Runs synchronously on the caller's thread. handler is called exactly once, with
        // getSchedules' list or with null after a logged failure.
        Object categories = null;
        try {
            categories = getSchedules();
        } catch (Exception e) {
            Log.e(TAG, "Unhandled exception when getting movie categories", e);
        }
        handler.onResult(categories);
    }

    /**
     * Load series categories and hand them to the callback, or null on failure
     */
    public final void loadSeriesCategories(final ResultCallback handler) {
        // The same contract as loadMovieCategories, using getSeriesList.
        Object categories = null;
        try {
            categories = getSeriesList();
        } catch (Exception e) {
            Log.e(TAG, "Unhandled exception when getting series categories", e);
        }
        handler.onResult(categories);
    }

    /**
     * Point the request at an external URL and reset its other stream fields
     */
    public void fillRequestFields(String cast, final String expanded, final app.playback.RecordingStreamCallback result) {
        HttpRequest request = result.request;
        // Every stream field except uri and streamType is cleared, so no DRM info, headers,
        // subtitles or extras from an earlier request carry over. An empty expanded URL leaves uri
        // null.
        request.drmInfo = null;
        request.uri = !TextUtils.isEmpty(expanded) ? Uri.parse(expanded) : null;
        request.mimeType = null;
        request.headers = null;
        // Equivalent to copying defaultStreamType, whether null or not.
        request.streamType = request.defaultStreamType == null ? null : request.defaultStreamType;
        request.subtitles = null;
        request.extras = null;

        PlaybackController controller = result.controller;
        controller.status = 4;
    }

    /**
     * Match genre
     */
    public final ArrayList matchGenres(String genre, String key) {
        // Loaded once. A missing setting and a parse failure both end in an empty GenreIndex, so
        // findGenres runs on an empty index.
        if (genreMappings == null) {
            try {
                String json = getSettings().getGenreMappings(providerId);
                if (!TextUtils.isEmpty(json)) {
                    JsonParser jsonParser = new JsonParser();
                    genreMappings = (GenreIndex) jsonParser.parse(GenreIndex.class, json);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while loading genre mappings", e);
            }

            if (genreMappings == null) {
                genreMappings = new GenreIndex();
            }
        }

        return genreMappings != null ? genreMappings.findGenres(genre, key) : null;
    }

    /**
     * Save channel details
     */
    public final void saveChannelDetails() {
        if (channelDetails != null) {
            // Empty entries are pruned first. If nothing is left, the override is written as null
            // instead of an empty JSON document. Nothing is written when getChannelDetails was
            // never called.
            channelDetails.removeEmptyChannels();

            if (channelDetails.hasChannels()) {
                JsonParser jsonParser = new JsonParser();
                String json = jsonParser.toJson(channelDetails);
                getSettings().setChannelOverride(providerId, json);
            } else {
                getSettings().setChannelOverride(providerId, null);
            }
        }
    }

    /**
     * Save program details
     */
    public final void saveProgramDetails() {
        if (programDetails != null) {
            // The same prune-then-save rule as saveChannelDetails, applied to movie overrides.
            programDetails.removeEmpty();

            if (programDetails.hasMovies()) {
                JsonParser jsonParser = new JsonParser();
                String json = jsonParser.toJson(programDetails);
                getSettings().setMovieOverride(providerId, json);
            } else {
                getSettings().setMovieOverride(providerId, null);
            }
        }
    }

    /**
     * Save series rules
     */
    public final void saveSeriesRules() {
        if (seriesRules != null) {
            // The same prune-then-save rule, applied to series rules.
            seriesRules.removeEmpty();

            if (seriesRules.hasSeries()) {
                JsonParser jsonParser = new JsonParser();
                String json = jsonParser.toJson(seriesRules);
                getSettings().setSeriesOverride(providerId, json);
            } else {
                getSettings().setSeriesOverride(providerId, null);
            }
        }
    }

    /**
     * The client's live offset: where a stream opens when no position could be probed.
     */
    public long getLiveOffset() {
        // Follows getDelayMillis, so a subclass that overrides only that method changes both
        // values.
        return getDelayMillis();
    }

    /**
     * Return delay
     */
    public long getDelayMillis() {
        // No delay by default.
        return 0;
    }

    /**
     * Clear genre cache and reset the downloader
     */
    public void clearCache(boolean b) {
        // genreCache is static, so this clears the mapping memo for every source; genreCategories
        // and genreAliases are kept. The downloader is then reset through reset2.
        genreCache.clear();
        getDownloader().reset2();
    }

    /**
     * Check if cached file is missing, from another host or outdated
     */
    public final boolean isCacheExpired(String url, File file, boolean checkTuples) {
        // The file counts as expired when it is missing, or when checkTuples is set and url
        // differs from the value stored under providerId followed by "_downloaded_host". Otherwise
        // its age decides.
        if (!file.exists() || (checkTuples && !url.equals(getSettings().preferences.getString(providerId + "_downloaded_host", null)))) {
            return true;
        } else if (file.exists()) {
            long lastModified = file.lastModified();
            // The sync interval falls back to one day (86,400,000 ms) when the setting gives 0.
            // Thirty seconds are then subtracted, so a one-day interval expires files older than
            // 86,370,000 ms. An interval of 30 s or less ends up not positive, and age never
            // expires the file. Math.abs also counts a modification time in the future as age.
            long timeout = getSettings().getSynchronizationInterval(1000l * 60 * 60 * 24); // 1 day

            if (timeout == 0) {
                timeout = 1000l * 60 * 60 * 24; // 1 day
            }

            // Subtract for safety if used to poll
            timeout -= TimeUnit.SECONDS.toMillis(30l);

            if (timeout > 0 && Math.abs(System.currentTimeMillis() - lastModified) > timeout) {
                return true;
            }
        }

        return false;
    }

    /**
     * Return user agent
     */
    public final String getUserAgent(Uri uri) {
        // A "user-agent" header parsed from the URI wins when non-empty. Otherwise, and for a null
        // URI, the downloader's default for the current Context is used. The key is looked up in
        // lower case only.
        Map<String, String> headers = uri != null ? getDownloader().parseHeaders(uri.toString()) : Collections.<String, String>emptyMap();
        String userAgent = !TextUtils.isEmpty(headers.get("user-agent")) ? headers.get("user-agent") : null;

        return userAgent != null ? userAgent : getDownloader().getUserAgent(getContext());
    }

    /**
     * Request headers of one URI without the user agent (as getHeadersForUris)
     */
    public final HashMap<String, String> getHeaders(Uri uri) {
        // Unlike getUserAgent, this drops the user agent.
        return getHeadersForUris(uri);
    }

    /**
     * The HTTP client holder of this source (the downloader)
     */
    public final ClientBase<?> getClientBase() {
        return getDownloader();
    }

    /**
     * Return request headers of the URIs without the user agent
     */
    public final HashMap<String, String> getHeadersForUris(Uri... uris) {
        // Headers from later URIs overwrite earlier ones with the same name. user-agent is removed
        // afterwards, so the result never holds it. A null array gives an empty map.
        HashMap<String, String> result = new HashMap<>();
        if (uris != null) {
            for (Uri uri : uris) {
                result.putAll(getDownloader().parseHeaders(uri.toString()));
            }
        }
        result.remove("user-agent");
        return result;
    }

    /**
     * Return request headers of the non-empty URLs without the user agent
     */
    public final HashMap<String, String> getHeadersForUrls(String... urls) {
        // Null and empty strings are skipped, so a call with only empty URLs returns an empty map.
        // urls itself must not be null.
        ArrayList<Uri> uris = new ArrayList<>();
        for (String url : urls) {
            if (!TextUtils.isEmpty(url)) {
                uris.add(Uri.parse(url));
            }
        }
        return getHeadersForUris(uris.toArray(new Uri[0]));
    }

    /**
     * Return redirected URI
     */
    public final Uri resolveRedirect(Uri uri) {
        // Returns null when the input is null or when the downloader reports no redirect URL;
        // there is no fallback to the original URI.
        if (uri != null) {
            String url = uri.toString();
            String redirected = getDownloader().getRedirectUrl(url);
            if (redirected != null) {
                return Uri.parse(redirected);
            }
        }
        return null;
    }

    /**
     * Return configured name, or one derived from the URL
     */
    public final String getDisplayName() {
        // A non-empty configured name wins; otherwise the host label of normalizedUrl is used. The
        // label is computed in both cases.
        String hostLabel = DeviceUtils.getHostLabel(normalizedUrl);
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        return hostLabel;
    }

    /**
     * The source's name as the settings screens show it beside the provider name.
     */
    public final String getSourceName() {
        return getDisplayName();
    }

    /**
     * Return error code for the exception
     */
    public int getErrorCode(IOException e) {
        if (e != null) {
            // Checks the exception and its direct cause only. Unknown host gives 3 and is tested
            // first, socket timeout gives 1, any other exception 4, and a null exception 0.
            if (!(e instanceof UnknownHostException) && !(e.getCause() instanceof UnknownHostException)) {
                if (!(e instanceof SocketTimeoutException) && !(e.getCause() instanceof SocketTimeoutException)) {
                    return 4;
                }
                return 1;
            }
            return 3;
        }
        return 0;
    }

    /**
     * Return channel lookup
     */
    public abstract ChannelList getChannelLookup() throws IOException, InterruptedException, TimeoutException;

    /**
     * Return settings
     */
    public final TvSettings getSettings() {
        // Created on first use from the current Context; later calls reuse it even after the
        // Context reference clears.
        if (settingsStore == null) {
            settingsStore = new TvSettings(getContext());
        }
        return settingsStore;
    }

    public final Context getContext() {
        return contextRef.get();
    }

    /**
     * Return downloader client
     */
    public ClientBase<?> getDownloader() {
        // Returns the client passed to the constructor. Subclasses may override this, and every
        // download, header and redirect helper here goes through it.
        return httpDownloader;
    }

    /**
     * Receives per-channel program lists from deliverPrograms, with one onProgramsLoaded call per
     * channel.
     */
    public interface ProgramListener {
        void onProgramsError(ChannelRef channel, String message);

        void onProgramsLoaded(ChannelRef channel, ArrayList programs);
    }

    /**
     * Request whose callback is wrapped to retry
     */
    public abstract static class AsyncLoader<T> {
        public static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3L);
        public int attempt;

        public final void load(ResultCallback callback) {
            // Reset on every start, so the same request object can be started again. The caller's
            // callback is wrapped in RetryingResultCallback before fetch runs.
            attempt = 0;
            fetch((ResultCallback<T>) new RetryingResultCallback(this, callback));
        }

        /**
         * The default treats any non-null result as valid; subclasses can narrow it.
         */
        public boolean isValid(T result) {
            return result != null;
        }

        public abstract boolean fetch(ResultCallback<T> callback);
    }

    /**
     * Call repeated until it returns a result, with growing delay between attempts
     */
    public abstract static class RetryTask<T> {
        public static final long DEFAULT_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(3L);
        public final int maxRetries;
        public final long retryDelay;

        public RetryTask() {
            this(3, DEFAULT_RETRY_DELAY_MS);
        }

        public RetryTask(int maxRetries) {
            this(maxRetries, DEFAULT_RETRY_DELAY_MS);
        }

        public RetryTask(int maxRetries, long retryDelay) {
            this.maxRetries = maxRetries;
            this.retryDelay = retryDelay;
        }

        public final T execute() throws IOException, InterruptedException, TimeoutException {
            T result = null;
            int retries = 0;
            // A null result repeats the call at once and does not count against maxRetries. Each
            // exception sleeps retries × retryDelay before the next call. With the defaults, the
            // waits are 0, 3 and 6 seconds, and the fourth failure is rethrown.
            while (result == null) {
                try {
                    result = call();
                } catch (InterruptedException e) {
                    // Interruption is rethrown at once and never retried.
                    throw e;
                } catch (Exception e) {
                    int next = retries + 1;
                    if (next > maxRetries) {
                        throw e;
                    }
                    // The sleep itself can throw InterruptedException, which leaves the loop.
                    Thread.sleep(retries * retryDelay);
                    retries = next;
                }
            }
            return result;
        }

        public abstract T call() throws IOException, InterruptedException, TimeoutException;
    }

    public interface StreamProgressListener {
        void onStreamProgress(Closeable is, int totalRead);
    }

    public interface ErrorListener {
        void onError(int code, String message);
    }

    /**
     * Receives the HTTP status code and the response body, which is null on failure
     */
    public interface StatusListener {
        void onStatus(int code, String result);
    }
}
