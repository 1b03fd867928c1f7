/*
 * Turns a requested item (live channel, catch-up program, recording, movie or series episode) into
 * a queue of playback commands. It resolves each item from the local catalog database and keeps
 * the item's preferred tracks, timing and watch progress. Callers set mediaType and uri, then
 * queuePlayback appends grouped requests. The static open helpers take one queued HttpRequest,
 * reset per-item fields, reuse or replace the provider client and hand the request on, setting
 * status to the error value when a lookup fails. Subclasses supply the actual player (positions,
 * duration, surface, looper, prepare and source loading). The constructor registers a network
 * callback that stays registered until release is called.
 */
package app.playback;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;

import app.catalog.provider.Channel;
import app.catalog.provider.ChannelItem;
import app.catalog.provider.ContentItem;
import app.catalog.provider.Episode;
import app.catalog.provider.MovieRecord;
import app.catalog.provider.Series;
import app.catalog.provider.TvRepository;
import app.db.ChannelContract;
import app.db.ProgramContract;
import app.epg.db.ChannelDao;
import app.epg.db.RecordingMapper;
import app.epg2.EpgSource;
import app.live.EpisodeCallback;
import app.requests.DelimiterRequest;
import app.requests.HttpRequest;
import app.requests.PlaybackRequest;
import app.requests.SeekRequest;
import app.requests.SeparatorRequest;
import app.requests.StateRequest;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import app.settings2.SettingsStore;
import app.sourcefactory.ChannelKind;
import app.vod.MovieResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import se.elvinix.tvlibrary.core.data.ContentHelper;
import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.elvinix.tvlibrary.core.ui.vod.MovieDetailsActivity;
import se.elvinix.tvlibrary.core.ui.vod.SeriesDetailsActivity;
import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;

public abstract class PlaybackController {
    private static final String TAG = "th.w";

    // Media types of the item being played
    private static final int MEDIA_TYPE_CHANNEL = 1;
    private static final int MEDIA_TYPE_PROGRAM = 2;
    private static final int MEDIA_TYPE_RECORDING = 3;
    private static final int MEDIA_TYPE_MOVIE = 4;
    private static final int MEDIA_TYPE_EPISODE = 5;

    // Track types used as keys for the preferred tracks
    private static final int TRACK_TYPE_AUDIO = 1;
    private static final int TRACK_TYPE_VIDEO = 2;
    private static final int TRACK_TYPE_SUBTITLE = 4;

    /**
     * Value written to status when an open helper cannot resolve its item; the constructor starts
     * status at 2.
     */
    private static final int STATUS_ERROR = 4;

    /**
     * Receiver of player events; in this class only onStatusChanged is called: 512 when a resume
     * mark is set, 1024 when the mark is cleared while opening, and 32 then 128 when a recording,
     * movie or episode is opened.
     */
    public interface PlayerListener {
        void onStatusChanged(int code);
        void onError(String details, int status, PlaybackException exception);
        void onPositionChanged(long value);
        void onTracksChanged(ArrayList tracks);
    }

    /**
     * Passed to prepare and loadSource so the subclass can report whether that step finished or
     * was cancelled.
     */
    public interface StateCallback {
        void onSuccess();
        void onCancelled();
    }

    public static final int[] trackOrder = new int[] {4, 2, 0, 1};

    public final Context context;
    /**
     * The no-argument Handler takes the constructing thread's looper, so work posted here runs on
     * that thread; it carries the delayed last-watched update and the network callback's work, and
     * release clears it.
     */
    public final Handler uiHandler = new Handler();
    public final TvRepository database;
    /**
     * Random per-controller id copied into every provider client the open helpers create.
     */
    public final String sessionId;

    /**
     * Provider client for the current item; the open helpers replace it only when its providerId
     * differs from the item's provider, so consecutive items from one provider reuse it.
     */
    public EpgSource mediaClient;
    public String subscriptionId;
    /**
     * Parsed from the uri's preview query parameter: null when absent, 0 when unparsable; bit 2
     * allows progress and last-watched writes.
     */
    public Integer previewFlag;
    /**
     * From the uri's category query parameter: null when absent, 0 when it does not parse as a
     * long.
     */
    public Long categoryId;
    public Uri uri;
    public int mediaType;
    /**
     * Feature bit mask, -1 until set; -1 has every bit set, so the resume check in queuePlayback
     * passes with it.
     */
    public int syncMode = -1;
    /**
     * Preferred track id per TRACK_TYPE key for the open item, taken from the channel row for live
     * items and from settings for the others; values may be null.
     */
    public final HashMap<Integer, String> trackIds = new HashMap<>();

    public int status;
    public PlayerListener listener;
    public boolean released;

    // Mark used to calculate the elapsed time on a channel
    public PositionMark positionMark;

    // Tracking of the clock and the played time
    public long clockValue;
    /**
     * Wall-clock millis when played-time counting resumed, null while not counting; the network
     * callback also treats null as "not started yet".
     */
    public Long startTime;
    public long accumulatedTime;
    /**
     * Start offset for program items; getStartPosition falls back to now or 0 when it is null.
     */
    public Long startPosition;
    /**
     * Time of the last clock request to the provider, used by getCurrentClock to send at most one
     * request a second.
     */
    public long clockUpdateTime;
    /**
     * When set, supplies clockValue directly and no provider request is made.
     */
    public TimeshiftBuffer clockSource;

    // Queue of playback commands
    public final LinkedList<PlaybackRequest> commandQueue;
    /**
     * Duration that takes precedence in getEffectiveDuration; every open helper except openProgram
     * clears it.
     */
    public Long overrideDuration;
    /**
     * Lazily cached default duration from settings; the open helpers reset it to null so the
     * setting is read again.
     */
    public Long storedDuration;

    /**
     * Holds the single pending delayed seek; each scheduleSeek cancels it and makes a new one.
     */
    public Handler seekHandler;
    public TextView subtitleView;
    public TrackSelection trackSelection;
    /**
     * True between subscribeTrackUpdates and unsubscribeTrackUpdates, so each call takes effect
     * only once per subscription.
     */
    public boolean subscribed;
    /**
     * Set by openRecording to the recording's start time.
     */
    public Long resumePosition;
    /**
     * Set by openRecording: true while the recording's start plus sortKey is still in the future.
     */
    public Boolean resumed;
    public Handler handler;

    // Listener for networking changes
    public final ConnectivityManager.NetworkCallback networkListener = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // Queue the item again if it was not started yet
            // Called on the system's connectivity thread: the queue and the timing fields are
            // handled on the controller's thread, so the check and the queueing run there.
            uiHandler.post(() -> {
                if (uri != null && startTime == null) {
                    // The preview is null here, and the live position becomes the offset for the
                    // resume seek that queuePlayback may add.
                    queuePlayback(null, getLivePosition());
                }
            });
        }
    };

    public PlaybackController(Context context) {
        this.context = context;
        this.database = new TvRepository(context);
        this.sessionId = UUID.randomUUID().toString();
        this.commandQueue = new LinkedList<>();
        // Initial status; failed opens overwrite it with STATUS_ERROR.
        this.status = 2;
        Handler handler = new Handler();
        // Posted with no delay on a handler for the constructing thread, so it runs only after the
        // constructor has returned.
        handler.postDelayed(new PresenterRef(this, handler), 0L);
        // Start watching for networking changes
        context.getSystemService(ConnectivityManager.class)
                .requestNetwork(new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .build(), networkListener);
    }

    public abstract void onProgress(int requestType, long value);
    public abstract void onError(String details, Exception exception);

    /**
     * Current playback position in millis; saveWatchProgress stores 3000 or less as no position.
     */
    public abstract long getLivePosition();
    /**
     * Used by saveWatchProgress as the duration when the catalog runtime is missing or too short.
     */
    public abstract long getSavedPosition();
    public abstract long getDuration();

    public abstract void setSurface(Surface surface);

    public abstract Looper getLooper();

    public abstract void prepare(Uri uri, String language, String label, Integer type, boolean installed, StateCallback listener);
    public abstract void loadSource(Uri uri, StateCallback listener);

    /**
     * Stores the current position for recordings, movies and episodes, then broadcasts a home
     * screen sync. Channels and programs skip the store but still broadcast. Any early return
     * (preview forbids saving, or a row is not found) skips the broadcast too.
     */
    public void saveWatchProgress() {
        // Check if we are allowed to save progress
        if (previewFlag != null && (previewFlag & 2) == 0) {
            return;
        }

        long time = System.currentTimeMillis();
        long livePosition = getLivePosition();
        Long position = livePosition;
        // Positions of three seconds or less are stored as null, clearing the resume point: 2500
        // ms gives null, 3001 ms is kept.
        if (livePosition <= 3000L) {
            position = null;
        }
        // Check type
        switch (mediaType) {
            case MEDIA_TYPE_RECORDING: {
                // Update the recording
                ChannelItem recording = database.getProgram(uri);
                if (recording == null) {
                    return;
                }
                ChannelItem update = new RecordingMapper.RecordingBuilder()
                        .copyFrom(recording)
                        .setLastWatched(time)
                        .setLastPlaybackPosition(position)
                        .build();
                // Writes the rebuilt row back to the same uri through the content resolver.
                context.getContentResolver().update(uri, RecordingMapper.toContentValues(update), null, null);
                break;
            }
            case MEDIA_TYPE_MOVIE: {
                // Update the movie
                MovieRecord movie = database.queryMovie(uri);
                if (movie == null) {
                    return;
                }
                Integer duration = movie.runtime;
                // A runtime that is missing or not above 300000 is replaced by getSavedPosition,
                // or by null when that is 0 or less; for example 240000 is replaced and 5400000 is
                // kept.
                if (duration == null || duration <= TimeUnit.MINUTES.toMillis(5L)) {
                    duration = getSavedPosition() > 0L ? (int) getSavedPosition() : null;
                }
                MovieRecord update = ContentHelper.updateMovieEntry(mediaClient, movie, new MediaIdsApplier(duration, position));
                // The movie goes with the category found under the fixed id and a flag for whether
                // a position was kept; a non-null result is posted to the movie details holder.
                MovieRecord notify = ContentHelper.updateMovieFavorite(context, update,
                        database.findChannelCategory(null, "21eadd41-ab3c-44a1-ac1e-7d8e686c7e6c"), position != null);
                if (notify != null) {
                    MovieDetailsActivity.MovieDetailsHolder.getInstance().postMovie(notify);
                }
                break;
            }
            case MEDIA_TYPE_EPISODE: {
                // Update the episode
                Episode episode = database.getEpisode(uri);
                if (episode == null) {
                    return;
                }
                Integer duration = episode.runtime;
                if (duration == null || duration <= TimeUnit.MINUTES.toMillis(5L)) {
                    duration = getSavedPosition() > 0L ? (int) getSavedPosition() : null;
                }
                Episode update = ContentHelper.updateEpisode(mediaClient, episode, new RecordingQuery(duration, position, time));
                // No source client yet (the first item opened): nothing to store
                if (update == null) {
                    return;
                }
                // Find series
                Series series = database.getSeries(update.seriesId);
                if (series == null) {
                    return;
                }
                // Check if favorite is needed
                Iterator iterator = database.loadEpisodesForSeries(true, update.seriesId).iterator();
                boolean favorite = false;
                while (iterator.hasNext()) {
                    if (((Episode) iterator.next()).playbackPosition != null) {
                        favorite = true;
                        break;
                    }
                }
                // Update series favorite category
                Series notify = ContentHelper.updateSeriesFavorite(context, series,
                        database.findSeriesCategory(null, "b0ba1bd1-de0f-485f-b968-b9146328e96e"), favorite);
                if (notify != null) {
                    SeriesDetailsActivity.SeriesLiveDataHolder.getInstance().setSeries(notify);
                }
                break;
            }
        }

        // Send sync intent
        Intent intent = new Intent(context, TaskReceiver.class);
        intent.putExtra("sync_internal", syncMode);
        intent.setAction("se.elvinix.intent.TASK_START_HOMESCREEN_SYNC");
        context.sendBroadcast(intent);
    }

    // #################################
    // Command queue
    // #################################

    public final void resetStartPosition(Long position) {
        this.startTime = null;
        this.accumulatedTime = 0L;
        this.startPosition = position;
    }

    /**
     * Appends one group: a separator, one HttpRequest for the current mediaType and uri, and a
     * delimiter. Only program requests carry startPosition. A mediaType outside the five values
     * gives a separator and delimiter with no request. For a non-program item with a positive
     * prepareOffset and all resume-feature bits in syncMode, a second group (state 2, seek,
     * delimiter) follows; a movie with offset 60000 and syncMode -1 therefore queues six commands.
     */
    public final void queuePlayback(final Integer preview, final Long prepareOffset) {
        queueSeparator();
        switch (mediaType) {
            case MEDIA_TYPE_CHANNEL: {
                // Add channel request
                commandQueue.add(new HttpRequest(MEDIA_TYPE_CHANNEL, uri, null, preview));
                break;
            }
            case MEDIA_TYPE_PROGRAM: {
                // Add program request
                commandQueue.add(new HttpRequest(MEDIA_TYPE_PROGRAM, uri, startPosition, preview));
                break;
            }
            case MEDIA_TYPE_RECORDING: {
                // Add recording request
                commandQueue.add(new HttpRequest(MEDIA_TYPE_RECORDING, uri, null, preview));
                break;
            }
            case MEDIA_TYPE_MOVIE: {
                // Add movie request
                commandQueue.add(new HttpRequest(MEDIA_TYPE_MOVIE, uri, null, preview));
                break;
            }
            case MEDIA_TYPE_EPISODE: {
                // Add episode request
                commandQueue.add(new HttpRequest(MEDIA_TYPE_EPISODE, uri, null, preview));
                break;
            }
        }
        queueDelimiter();

        // Seek to position after playback prepare if not a program item
        if (mediaType != MEDIA_TYPE_PROGRAM && prepareOffset > 0L
                && (syncMode & LibUtils.getInstance().featureResume()) == LibUtils.getInstance().featureResume()) {
            queueState(2);
            queueSeek(prepareOffset);
            queueDelimiter();
        }
    }

    public final void queueDelimiter() {
        commandQueue.add(new DelimiterRequest());
    }

    public final void queueSeparator() {
        commandQueue.add(new SeparatorRequest());
    }

    public final void queueState(int state) {
        commandQueue.add(new StateRequest(state));
    }

    public final void queueSeek(long position) {
        // Seeks are always queued with the fixed type 2 and the given position.
        commandQueue.add(new SeekRequest(2, position));
    }

    /**
     * Queues a channel-type request for the uri with no position or preview, and without the
     * separator and delimiter that queuePlayback adds.
     */
    public final void queueUri(Uri uri) {
        commandQueue.add(new HttpRequest(MEDIA_TYPE_CHANNEL, uri, null, null));
    }

    // #################################
    // Track handling
    // #################################

    // Currently selected track of the given type
    public abstract SubtitleTrack getSelectedTrack(int renderIndex);

    /**
     * cycleTrack inserts entries into the returned list, so the list must be modifiable.
     */
    public abstract ArrayList<SubtitleTrack> getTracks(int renderIndex);

    /**
     * Persists a track choice; a null id means automatic. For items other than channels and
     * programs it writes the app-wide preference and returns true even for unknown types. For
     * channels and programs it stores the id in the channel row (the program's channel for
     * programs) and returns false when no row exists or the type is not 1, 2 or 4. Any exception
     * is logged and returns false.
     */
    public boolean selectTrack(int renderIndex, String id) {
        try {
            if (mediaType != MEDIA_TYPE_CHANNEL && mediaType != MEDIA_TYPE_PROGRAM) {
                // No channel, write to preferences
                SettingsStore settings = new TvSettings(context);
                SharedPreferences prefs = settings.preferences;
                // These preferences are stored per track type, not per item, and the recording,
                // movie and episode open helpers read them back into trackIds.
                if (renderIndex == TRACK_TYPE_VIDEO) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (id != null) {
                        editor.putString("preferred_video_track", id);
                    } else {
                        editor.remove("preferred_video_track");
                    }
                    editor.apply();
                    return true;
                } else if (renderIndex == TRACK_TYPE_AUDIO) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (id != null) {
                        editor.putString("preferred_audio_track", id);
                    } else {
                        editor.remove("preferred_audio_track");
                    }
                    editor.apply();
                    return true;
                } else if (renderIndex == TRACK_TYPE_SUBTITLE) {
                    settings.setPreferredSubtitleTrack(id);
                    return true;
                }
                // Other track types store nothing but are still reported as handled.
                return true;
            }

            // Find the channel of the item
            Uri channelUri;
            if (mediaType == MEDIA_TYPE_PROGRAM) {
                ContentItem program = database.getRecording(uri);
                // A program without a database row leaves no channel to update, so the method
                // returns false.
                channelUri = (program != null) ? ContentUris.withAppendedId(ChannelContract.CONTENT_URI, program.channelId) : null;
            } else {
                channelUri = uri;
            }

            if (channelUri != null) {
                Channel info = database.getChannelInfo(channelUri);
                // We have a channel entry, update with new track
                if (info != null) {
                    Channel channel;
                    switch (renderIndex) {
                        case TRACK_TYPE_VIDEO: {
                            Channel.Builder builder = new ChannelDao.ChannelRecordBuilder().from(info);
                            builder.videoTrackId = id;
                            channel = builder.build();
                            break;
                        }
                        case TRACK_TYPE_AUDIO: {
                            Channel.Builder builder = new ChannelDao.ChannelRecordBuilder().from(info);
                            builder.audioTrackId = id;
                            channel = builder.build();
                            break;
                        }
                        case TRACK_TYPE_SUBTITLE: {
                            Channel.Builder builder = new ChannelDao.ChannelRecordBuilder().from(info);
                            builder.subtitleTrackId = id;
                            channel = builder.build();
                            break;
                        }
                        default: {
                            return false;
                        }
                    }
                    ContentResolver contentResolver = context.getContentResolver();
                    // The row is updated under the channel's own id uri, which for a program
                    // differs from the item uri.
                    contentResolver.update(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channel.id),
                            ChannelDao.toContentValuesWithWatch(channel), null, null);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Error while selecting track", e);
            return false;
        }
    }

    // Select the next track of the given type, returns false when nothing changed
    public final boolean cycleTrack(int trackType) {
        // The list cycled through is these tracks, preceded by null (automatic) when the first
        // track is adaptive, plus an off entry for subtitles.
        ArrayList<SubtitleTrack> tracks = getTracks(trackType);
        SubtitleTrack selected = getSelectedTrack(trackType);

        // Found tracks
        if (!tracks.isEmpty()) {
            // Add 'null' track (auto)
            if (tracks.get(0).adaptive) {
                tracks.add(0, null);
            }
            // Add deselect track for subtitles, after the 'auto' track if present
            if (trackType == TRACK_TYPE_SUBTITLE) {
                int index = tracks.get(0) == null ? 1 : 0;
                // The empty id marks the off entry; selectTrack stores that empty string, and the
                // message below checks for it.
                SubtitleTrack disabled = new SubtitleTrack(
                        trackType,
                        "",
                        false,
                        null,
                        null,
                        null,
                        0,
                        -1,
                        -1,
                        -1,
                        -1,
                        -1,
                        -1,
                        0f,
                        1f);
                tracks.add(index, disabled);
            }

            // With nothing selected the search is skipped and the step below lands on index 1. A
            // selected track missing from the list leaves index at the size, which wraps to 0. For
            // example, with [auto, off, A, B] and A selected, index 2 becomes 3 and B is chosen.
            int index = 0;
            if (selected != null) {
                while (index < tracks.size()) {
                    if (Objects.equals(tracks.get(index), selected)) {
                        break;
                    }
                    index++;
                }
            }
            // Wrap around to the first track
            if (++index >= tracks.size()) {
                index = 0;
            }
            SubtitleTrack track = tracks.get(index);
            // Nothing changes when the next entry equals the current selection (a one-entry list)
            // or the store fails.
            if (!Objects.equals(track, selected) && selectTrack(trackType, track != null ? track.id : null)) {
                String message = track != null
                        ? ("".equals(track.id)
                                ? context.getString(R.string.player_closed_captions_off)
                                : track.getDisplayName(trackType == TRACK_TYPE_SUBTITLE ? index - 1 : index, context, false))
                        : context.getString(R.string.player_track_auto);
                DeviceUtils.showMessage(context, message, null);
                return true;
            }
        }
        return false;
    }

    // #################################
    // Time offset and trick play
    // #################################

    public final long getCurrentClock() {
        // Make sure this is a channel or program
        if (mediaType == MEDIA_TYPE_CHANNEL
                || mediaType == MEDIA_TYPE_PROGRAM) {
            // Clock is provided by the buffer
            if (this.clockSource != null) {
                // Update current clock
                this.clockValue = this.clockSource.getOffset();
            }
            // Otherwise request it for a channel, at most once a second
            else if (this.mediaType == MEDIA_TYPE_CHANNEL) {
                // clockUpdateTime is set before the request, so calls within the next second do
                // not request again.
                if (mediaClient != null && subscriptionId != null
                        && System.currentTimeMillis() - this.clockUpdateTime > 1000L) {
                    this.clockUpdateTime = System.currentTimeMillis();
                    // The answer comes back through an EpisodeCallback that holds this controller.
                    mediaClient.loadEpisodes(subscriptionId, new EpisodeCallback(this));
                }
            }
            // Return expected clock time, not later than the actual clock time
            long time = System.currentTimeMillis();
            // Elapsed time and clockValue are offsets behind now and the larger wins; a negative
            // result is clamped to now. With now 10000, elapsed 3000 and clockValue 500 the result
            // is 7000.
            return Math.min(time, time - Math.max(getElapsedTime(), this.clockValue));
        }
        // Default to zero as clock time for media types with no concept of clock time
        else if (mediaType == MEDIA_TYPE_RECORDING
                || mediaType == MEDIA_TYPE_MOVIE
                || mediaType == MEDIA_TYPE_EPISODE) {
            return 0L;
        }
        else {
            // Reached when mediaType is none of the five types, such as the default 0 before any
            // item is opened.
            return Long.MIN_VALUE;
        }
    }

    /**
     * A mark in state 1 holds a start instant and yields the time since then; any other state
     * holds the elapsed value itself; with no mark the result is 0.
     */
    public final long getElapsedTime() {
        PositionMark mark = positionMark;
        if (mark != null) {
            if (mark.state == 1) {
                return System.currentTimeMillis() - positionMark.time;
            }
            return mark.time;
        }
        return 0L;
    }

    /**
     * Accumulated time plus the running span while counting; 5000 accumulated and a start 2000 ms
     * ago give 7000.
     */
    public final long getPlayedTime() {
        long time = accumulatedTime;
        if (startTime != null) {
            return System.currentTimeMillis() - startTime + time;
        }
        return time;
    }

    /**
     * Live items without a start position start at the current wall-clock time, other items at 0.
     */
    public final long getStartPosition() {
        Long position = startPosition;
        if (position != null) {
            return position;
        }
        if (mediaType != MEDIA_TYPE_CHANNEL && mediaType != MEDIA_TYPE_PROGRAM) {
            return 0L;
        }
        return System.currentTimeMillis();
    }

    /**
     * The override comes first, then the settings default cached in storedDuration (0 when unset);
     * settings are read again only after an open helper clears the cache.
     */
    public final long getEffectiveDuration() {
        Long duration = overrideDuration;
        if (duration != null) {
            return duration;
        }
        if (storedDuration == null) {
            SettingsStore settings = new TvSettings(context);
            storedDuration = settings.getDefaultDuration() != null ? settings.getDefaultDuration().longValue() : 0L;
        }
        return storedDuration;
    }

    /**
     * Debounces seeks: any pending one is cancelled and PositionUpdateTask runs with the new value
     * after 500 ms, so only the last call within that window takes effect. The new Handler uses
     * the calling thread's looper.
     */
    public final void scheduleSeek(final long value) {
        synchronized (this) {
            if (seekHandler != null) {
                seekHandler.removeCallbacksAndMessages(null);
                seekHandler = null;
            }
            seekHandler = new Handler();
            seekHandler.postDelayed(new PositionUpdateTask(this, value), 500L);
        }
    }

    /**
     * Maps a trick-play speed to a seek step, for example 32 to 8 and -4 to -3. Speeds not listed,
     * including 0 and -1, log a warning and queue nothing; otherwise state 2 is queued before the
     * step is scheduled.
     */
    public final void setPlaybackSpeed(int speed) {
        // Match speed with seek step
        long seekStep;
        switch (speed) {
            default:
                Log.w(TAG, String.format("Unknown speed '%d' found", speed));
                seekStep = 0;
                break;
            case 1:
                seekStep = 1;
                break;
            case 2:
                seekStep = 2;
                break;
            case 4:
            case 8:
                seekStep = 3;
                break;
            case 12:
            case 32:
                seekStep = 8;
                break;
            case 48:
            case 128:
                seekStep = 30;
                break;
            case -2:
                seekStep = -2;
                break;
            case -4:
            case -8:
                seekStep = -3;
                break;
            case -12:
            case -32:
                seekStep = -8;
                break;
            case -48:
            case -128:
                seekStep = -30;
                break;
        }
        // Start scheduling seek commands
        if (seekStep != 0) {
            queueState(2);
            this.scheduleSeek(seekStep);
        }
    }

    /**
     * Later calls return at once. Clears pending uiHandler work, including a pending last-watched
     * update, and unregisters the callback registered in the constructor.
     */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        subtitleView = null;
        uiHandler.removeCallbacksAndMessages(null);
        context.getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkListener);
    }

    /**
     * Reads preview and category from the uri query. Each becomes null when its parameter is
     * missing or uri is null, and an unparsable value becomes 0; preview=abc gives 0, which blocks
     * progress saving.
     */
    public final void parsePreviewParams(Uri uri) {
        previewFlag = null;
        String preview;
        if (uri != null) {
            preview = uri.getQueryParameter("preview");
        } else {
            preview = null;
        }
        if (preview != null) {
            try {
                previewFlag = Integer.parseInt(preview);
            } catch (NumberFormatException e) {
                previewFlag = 0;
            }
        }
        try {
            Long category;
            if (uri != null && uri.getQueryParameter("category") != null) {
                String value = uri.getQueryParameter("category");
                category = 0L;
                try {
                    category = Long.parseLong(value);
                } catch (NumberFormatException e) {
                    // Keep 0 for an invalid category
                }
            } else {
                category = null;
            }
            categoryId = category;
        } catch (NumberFormatException e) {
            categoryId = null;
        }
    }

    // #################################
    // Item time adapter
    // #################################

    public static final class PositionMark {
        /**
         * State 1 means time is a start instant; any other state means time is the elapsed offset
         * itself.
         */
        public final int state;
        public final long time;

        public PositionMark(int state, long time) {
            this.state = state;
            this.time = time;
        }
    }

    public static final class TrackSelection {
        /**
         * Pairs a chosen track with the uri of the item it was chosen for.
         */
        public final Uri uri;
        public final SubtitleTrack track;

        public TrackSelection(Uri uri, SubtitleTrack track) {
            this.uri = uri;
            this.track = track;
        }
    }

    /**
     * Looks up the channel's recordings in its catch-up window, from now minus catchupDays to now,
     * and sets a state-1 mark at the first one flagged watchNext, never earlier than the window
     * start. For 7 days and a sortKey older than that, the mark starts at the window start.
     * Returns true and reports 512 when a mark is set; with no catchupDays or no flagged program
     * it returns false and leaves the current mark alone.
     */
    public final boolean loadResumeMark(Channel info) {
        Integer retentionDays = info.catchupDays;
        if (retentionDays != null) {
            long time = System.currentTimeMillis();
            Uri uri = ProgramContract.buildChannelTimeUri(info.id, time - TimeUnit.DAYS.toMillis(retentionDays), time);
            PositionMark mark = null;
            ArrayList<ContentItem> programs = database.queryRecordings(uri, null, null);
            if (!programs.isEmpty()) {
                // Mark channel for resume when a matching program is found
                for (ContentItem program : programs) {
                    if (Boolean.TRUE.equals(program.watchNext)) {
                        mark = new PositionMark(1, Math.max(program.sortKey, time - TimeUnit.DAYS.toMillis(retentionDays)));
                        break;
                    }
                }
            }
            if (mark != null) {
                positionMark = mark;
                PlayerListener listener = this.listener;
                if (listener != null) {
                    listener.onStatusChanged(512);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only track type 1 on a channel with a provider client and subscription id subscribes, and
     * only once until unsubscribeTrackUpdates clears the flag.
     */
    public void subscribeTrackUpdates(final int trackType) {
        // Make sure this is a channel
        if ((trackType == 1) && !subscribed
                && mediaClient != null && subscriptionId != null && mediaType == MEDIA_TYPE_CHANNEL) {
            subscribed = true;
            mediaClient.onDownloadProgress(subscriptionId, new SubscribeCallback());
        }
    }

    public void unsubscribeTrackUpdates() {
        // Make sure this is a channel
        if (subscribed && mediaClient != null && subscriptionId != null && mediaType == MEDIA_TYPE_CHANNEL) {
            subscribed = false;
            mediaClient.onProgramLoaded(subscriptionId, new UnsubscribeCallback());
        }
    }

    // #################################
    // Helper methods
    // #################################

    public static void openChannel(PlaybackController presenter, HttpRequest request) {
        // Save context
        Context context = presenter.context;
        // Opening a channel clears tracks, durations, the position mark and the start position,
        // then loads the channel row. A missing row or source sets STATUS_ERROR; otherwise the
        // request goes to SubtitleMatchFilter with a SubtitleResultCallback.
        TvSettings settings = new TvSettings(context);

        // Store uri and type
        presenter.mediaType = request.mediaType;
        Uri uri = request.uri;
        presenter.uri = uri;

        // Reset fields when opening a channel
        presenter.trackIds.clear();
        presenter.overrideDuration = null;
        presenter.storedDuration = null;
        presenter.parsePreviewParams(uri);
        presenter.positionMark = null;
        if (presenter.listener != null) {
            presenter.listener.onStatusChanged(1024);
        }
        presenter.resetStartPosition(null);

        // Load the channel
        Channel channel = presenter.database.getChannelInfo(uri);
        if (channel != null) {
            // Create a new client if the provider differs
            Long providerId = channel.sourceId;
            // Provider ids are compared as ints; a rebuilt client gets this controller's session
            // id.
            if (presenter.mediaClient == null || presenter.mediaClient.providerId != providerId.intValue()) {
                presenter.mediaClient = ChannelKind.createRecord(context, settings, null, providerId.intValue());
                presenter.mediaClient.sessionId = presenter.sessionId;
            }

            // Set preferred tracks
            presenter.trackIds.put(TRACK_TYPE_VIDEO, channel.videoTrackId);
            presenter.trackIds.put(TRACK_TYPE_AUDIO, channel.audioTrackId);
            presenter.trackIds.put(TRACK_TYPE_SUBTITLE, channel.subtitleTrackId);

            // Update 'last watched' if no preview restriction
            Integer preview = presenter.previewFlag;
            // Runs unless the preview flag is set without bit 2. Pending uiHandler work is removed
            // first, so switching through channels leaves only the last channel's update, which
            // fires 3 seconds later.
            if (preview == null || (preview & 2) != 0) {
                Long category = presenter.categoryId;
                Handler uiHandler = presenter.uiHandler;
                uiHandler.removeCallbacksAndMessages(null);
                uiHandler.postDelayed(new LastWatchedUpdater(presenter, context, channel, category), 3000L);
            }

            // Load available resume position
            presenter.loadResumeMark(channel);

            if (channel.sourceId != null) {
                new SubtitleMatchFilter(presenter, channel, request)
                        .execute(new SubtitleResultCallback(presenter, request, settings, channel));
                return;
            }
            Log.w(TAG, "Could not find source channel for uri " + (uri != null ? uri.toString() : "<empty>"));
            presenter.status = STATUS_ERROR;
            return;
        }
        Log.w(TAG, "Could not find channel for uri " + (uri != null ? uri.toString() : "<empty>"));

        // Mark the request as failed
        presenter.status = STATUS_ERROR;
    }

    public static void openProgram(PlaybackController presenter, HttpRequest request) {
        // Save context
        Context context = presenter.context;
        TvRepository database = presenter.database;
        HashMap<Integer, String> trackIds = presenter.trackIds;

        // Remember the uri of a previously opened channel
        Uri oldUri = null;
        // Remembered so that opening a program on the channel already playing keeps its position
        // mark.
        if (presenter.mediaType == MEDIA_TYPE_CHANNEL) {
            oldUri = presenter.uri;
        }

        // Store uri and type
        presenter.mediaType = request.mediaType;
        Uri uri = request.uri;
        presenter.uri = uri;

        trackIds.clear();
        presenter.parsePreviewParams(uri);

        // Load the program
        ContentItem program = database.getRecording(uri);
        if (program != null) {
            // The program's category id is the provider id compared below.
            Long providerId = program.categoryId;
            // Load the associated channel
            Channel channel = database.getChannelInfoById(program.channelId);
            if (channel != null) {
                // Apply preferred tracks
                trackIds.put(TRACK_TYPE_VIDEO, channel.videoTrackId);
                trackIds.put(TRACK_TYPE_AUDIO, channel.audioTrackId);
                trackIds.put(TRACK_TYPE_SUBTITLE, channel.subtitleTrackId);
            }

            TvSettings settings = new TvSettings(context);

            // Create a new client if the provider differs
            if (presenter.mediaClient == null || presenter.mediaClient.providerId != providerId.intValue()) {
                presenter.mediaClient = ChannelKind.createRecord(context, settings, null, providerId.intValue());
                presenter.mediaClient.sessionId = presenter.sessionId;
            }

            // Reset the position mark when another channel is opened without a resume position
            if (channel != null && !ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channel.id).equals(oldUri)
                    && !presenter.loadResumeMark(channel)) {
                presenter.positionMark = null;
                if (presenter.listener != null) {
                    presenter.listener.onStatusChanged(1024);
                }
            }

            // Set start offset
            Long startOffset = request.position == null ? program.sortKey : request.position;
            presenter.resetStartPosition(startOffset);

            // Only programs flagged watchNext are handed on; others fail with STATUS_ERROR.
            if (Boolean.TRUE.equals(program.watchNext)) {
                new ReleaseMatchFilter(presenter, program, request)
                        .execute(new SubtitleSimpleResultCallback(presenter, request, settings));
                return;
            }
            Log.w(TAG, "Could not find program url for uri " + uri.toString());
            presenter.status = STATUS_ERROR;
            return;
        }
        Log.w(TAG, "Could not find program for uri " + uri.toString());

        // Mark the request as failed
        presenter.status = STATUS_ERROR;
    }

    public static void openRecording(PlaybackController presenter, HttpRequest request) {
        // Save context
        Context context = presenter.context;
        SettingsStore settings = new TvSettings(context);

        // Store uri and type
        presenter.mediaType = request.mediaType;
        Uri uri = request.uri;
        presenter.uri = uri;

        // Use the stored preferred tracks
        presenter.trackIds.put(TRACK_TYPE_VIDEO, settings.getPreferredVideoTrack());
        presenter.trackIds.put(TRACK_TYPE_AUDIO, settings.getPreferredAudioTrack());
        presenter.trackIds.put(TRACK_TYPE_SUBTITLE, settings.getPreferredSubtitleTrack());

        // Reset fields when opening an item
        presenter.resumePosition = null;
        presenter.overrideDuration = null;
        presenter.storedDuration = null;
        presenter.parsePreviewParams(uri);
        if (presenter.listener != null) {
            // Reported before any lookup, so listeners hear 32 then 128 even when the open then
            // fails.
            presenter.listener.onStatusChanged(32);
            presenter.listener.onStatusChanged(128);
        }

        // Load the recording
        ChannelItem recording = presenter.database.getProgram(uri);
        if (recording != null) {
            // With a start of 1000 and a sortKey of 5000, resumed stays true until wall-clock time
            // 6000.
            Long startTime = recording.startTime;
            Long programId = recording.programId;

            // Create a new client if the provider differs
            if (presenter.mediaClient == null || presenter.mediaClient.providerId != programId.intValue()) {
                presenter.mediaClient = ChannelKind.createRecord(context, settings, null, programId.intValue());
                presenter.mediaClient.sessionId = presenter.sessionId;
            }

            // Set start offset
            presenter.resumePosition = startTime;
            presenter.resumed = (startTime + recording.sortKey) > System.currentTimeMillis();
            // Recordings need the recordings feature in syncMode; without it, or without a title,
            // the open fails.
            if (DeviceUtils.hasFeature(context, presenter.syncMode, LibUtils.getInstance().featureRecordings(), null)) {
                String title = recording.title;
                if (title != null) {
                    // Load the url
                    presenter.mediaClient.fillRequestFields(title, recording.posterArtUri,
                            new RecordingStreamCallback(presenter, request));
                    return;
                }
                Log.w(TAG, "Could not find source recording details for uri " + uri.toString());
                presenter.status = STATUS_ERROR;
                return;
            }
            presenter.status = STATUS_ERROR;
            return;
        }
        Log.w(TAG, "Could not find recording for uri " + uri.toString());

        // Mark the request as failed
        presenter.status = STATUS_ERROR;
    }

    public static void openMovie(PlaybackController presenter, HttpRequest request) {
        // Save context
        Context context = presenter.context;
        SettingsStore settings = new TvSettings(context);

        // Store uri and type
        presenter.mediaType = request.mediaType;
        Uri uri = request.uri;
        presenter.uri = uri;

        // Use the stored preferred tracks
        presenter.trackIds.put(TRACK_TYPE_VIDEO, settings.getPreferredVideoTrack());
        presenter.trackIds.put(TRACK_TYPE_AUDIO, settings.getPreferredAudioTrack());
        presenter.trackIds.put(TRACK_TYPE_SUBTITLE, settings.getPreferredSubtitleTrack());

        // Reset fields when opening an item
        presenter.overrideDuration = null;
        presenter.storedDuration = null;
        presenter.parsePreviewParams(uri);
        // Movies and episodes reset played time here, while recordings reset resumePosition
        // instead.
        presenter.resetStartPosition(null);
        if (presenter.listener != null) {
            presenter.listener.onStatusChanged(32);
            presenter.listener.onStatusChanged(128);
        }

        // Load and check source movie
        MovieRecord movie = presenter.database.queryMovie(uri);
        if (movie != null) {
            Long sourceId = movie.sourceId;

            // Create a new client if the provider differs
            if (presenter.mediaClient == null || presenter.mediaClient.providerId != sourceId.intValue()) {
                presenter.mediaClient = ChannelKind.createRecord(context, settings, null, sourceId.intValue());
                presenter.mediaClient.sessionId = presenter.sessionId;
            }

            // Check that playback of movies is allowed
            if (DeviceUtils.hasFeature(context, presenter.syncMode, LibUtils.getInstance().featureVod(), null)) {
                if (movie.movieId != null && movie.url != null) {
                    new HashMatchFilter(presenter, movie, request)
                            .execute(new MovieResultCallback(presenter, request));
                    return;
                }
                Log.w(TAG, "Could not find source movie or url for uri " + uri.toString());
                presenter.status = STATUS_ERROR;
                return;
            }
            presenter.status = STATUS_ERROR;
            return;
        }
        Log.w(TAG, "Could not find movie for uri " + uri.toString());

        // Mark the request as failed
        presenter.status = STATUS_ERROR;
    }

    public static void openSeries(PlaybackController presenter, HttpRequest request) {
        TvRepository database = presenter.database;
        // Save context
        Context context = presenter.context;
        SettingsStore settings = new TvSettings(context);

        // Store uri and type
        presenter.mediaType = request.mediaType;
        Uri uri = request.uri;
        presenter.uri = uri;

        // Use the stored preferred tracks
        presenter.trackIds.put(TRACK_TYPE_VIDEO, settings.getPreferredVideoTrack());
        presenter.trackIds.put(TRACK_TYPE_AUDIO, settings.getPreferredAudioTrack());
        presenter.trackIds.put(TRACK_TYPE_SUBTITLE, settings.getPreferredSubtitleTrack());

        // Reset fields when opening an item
        presenter.overrideDuration = null;
        presenter.storedDuration = null;
        presenter.parsePreviewParams(uri);
        presenter.resetStartPosition(null);
        if (presenter.listener != null) {
            presenter.listener.onStatusChanged(32);
            presenter.listener.onStatusChanged(128);
        }

        // Load and check source episode and series
        Episode episode = database.getEpisode(uri);
        // The series is found through the episode's seriesId and supplies the provider id.
        Series series = database.getSeries(episode.seriesId);
        if (series != null) {
            Long sourceId = series.sourceId;

            // Create a new client if the provider differs
            if (presenter.mediaClient == null || presenter.mediaClient.providerId != sourceId.intValue()) {
                presenter.mediaClient = ChannelKind.createRecord(context, settings, null, sourceId.intValue());
                presenter.mediaClient.sessionId = presenter.sessionId;
            }

            // Check that playback of series is allowed
            if (DeviceUtils.hasFeature(context, presenter.syncMode, LibUtils.getInstance().featureVod(), null)) {
                // An episode without its own url can still play when the series has one.
                if (episode.seriesEpisodeId != null && (episode.url != null || series.url != null)) {
                    new SeriesMatchFilter(presenter, episode, series, request)
                            .execute(new DeferredProvider(presenter, request));
                    return;
                }
                Log.w(TAG, "Could not find source series or url for uri "
                        + (uri != null ? uri.toString() : "<empty>"));
                presenter.status = STATUS_ERROR;
                return;
            }
            presenter.status = STATUS_ERROR;
            return;
        }
        Log.w(TAG, "Could not find movie for uri "
                + (uri != null ? uri.toString() : "<empty>"));

        // Mark the request as failed
        presenter.status = STATUS_ERROR;
    }

    // Check if we have two (or more) http requests in the command queue
    public static boolean hasTwoHttpRequests(PlaybackController presenter) {
        boolean found = false;
        // Scans a copy of the queue and stops at the second HttpRequest; separators, delimiters,
        // states and seeks are not counted.
        LinkedList<PlaybackRequest> commands = new LinkedList<>(presenter.commandQueue);
        for (PlaybackRequest request : commands) {
            if (request instanceof HttpRequest) {
                if (found) {
                    return true;
                }
                found = true;
            }
        }
        return false;
    }
}
