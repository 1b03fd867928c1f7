/*
 * Turns the controller's tune, seek and track requests into Media3 player calls. tune builds a DRM
 * session manager and a media source for the stream type, or first starts a timeshift buffer on a
 * worker thread, and seekWithCallback installs the source and prepares the player. Player
 * callbacks then drive recovery: a buffering watchdog, and a retune ladder counted in retryCount
 * that runs through onPlaybackStateChanged, onPlayerError and retune. onProgress turns wall-clock
 * seeks into player seeks or into a pendingSeekMs that the seek data sources read when they open.
 * Track choices are stored per type in trackIds and applied both as parameter overrides and by
 * PreferredTrackSelector.
 */
package app.playback;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.AssetDataSource;
import androidx.media3.datasource.ContentDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.RawResourceDataSource;
import androidx.media3.datasource.UdpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource;
import androidx.media3.exoplayer.source.BehindLiveWindowException;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.SingleSampleMediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.ui.SubtitleView;


import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.exoplayer.analytics.PlayerId;
import app.catalog.provider.ContentItem;
import app.db.ChannelContract;
import app.db.ProgramContract;
import app.crash.CrashlyticsSupport;
import app.drm.ClearKeySet;
import app.epg.DispatchListener;
import app.epg.DelayedTask;
import app.epg2.ClientBase;
import app.epg2.EpgSource;
import app.requests.HttpRequest;
import app.wiring.BillingResultHandler;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import app.settings2.SettingsStore;
import app.settings2.UriStorage;
import app.ixvevik.HtspBackend;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.util.DebugTextViewHelper;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.hls.HlsManifest;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import okhttp3.Call;
import com.google.gson.Gson;
import androidx.media3.common.C;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import se.quanotec.sparkle.R;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import ts.TsOptions;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Owns one ExoPlayer and registers itself as its listener. It drives tuning, the retry and
 * retune ladder, timeshift setup, track selection and subtitle cues for one stream at a time.
 */
public final class LivePlayer extends PlaybackController implements Player.Listener {
    // Clear key pairs given as hex "kid":"key" entries
    public static final Pattern keyPairPattern = Pattern.compile("\\{?\"?([^\":\\n]{32,})\"?:\"?([^\"{},\\n]{32,})\"?,?\\}?");
    /**
     * Captures a track id without an optional leading "digits:" prefix, so "2:English" yields
     * "English"; withNormalizedLabel relies on it to give each track a stable key.
     */
    public static final Pattern trackLabelPattern = Pattern.compile("^(?:\\d+:)?([^\\n]+)");
    public final ExoPlayer player;

    /**
     * Handed to the renderers factory; its sampling state is reset whenever the player reports new
     * playback parameters.
     */
    public final FpsEstimator bufferCache;
    /**
     * Baseline selection parameters; saveWatchProgress reapplies them to drop per-stream overrides
     * and disabled types.
     */
    public final DefaultTrackSelector.Parameters trackSelectorParameters;
    /**
     * Extractor factory for media types other than 3, 4 and 5, returned by
     * selectDataSourceFactory.
     */
    public final SubtitleExtractorFactory baseDataSourceFactory;
    /**
     * Used only for playback from the timeshift buffer; TimeshiftOpenCallback sets its mode before
     * each use.
     */
    public final SubtitleExtractorFactory retryDataSourceFactory;
    /**
     * Used for media types 3, 4 and 5; selectDataSourceFactory writes its start time under the
     * tsOptions lock.
     */
    public final SubtitleExtractorFactory timeshiftDataSourceFactory;
    /**
     * Prepares timeshift sources for TimeshiftOpener. It is released on stop and on the timeshift
     * fallback path, and its own player is released in release.
     */
    public final PlayerCacheController streamSession;
    /**
     * Holds the delayed task posted by each seekWithCallback; it is cleared when the player goes
     * idle.
     */
    public final Handler seekHandler2 = new Handler();
    /**
     * Holds the BufferingWatchdog. Every playback state change clears it, so it only fires when
     * buffering lasts retryDelayMs without another state change.
     */
    public final Handler retryHandler = new Handler();
    /**
     * Time allowed in buffering before the watchdog runs; it is derived at the end of the
     * constructor.
     */
    public final int retryDelayMs;
    /**
     * True from saveWatchProgress until unsubscribeTrackUpdates. While it is set,
     * saveWatchProgress does nothing again, and neither an ended stream nor a player error
     * triggers a retune.
     */
    public boolean stopping;
    /**
     * Set at the first rendered frame and cleared when the player goes idle. Once it is set, any
     * player error enters the retune ladder, not only the two parsing error codes.
     */
    public boolean needsRetune;
    /**
     * Set by release; tune then cancels instead of building sources for a released player.
     */
    public boolean released2;
    /**
     * Step in the error ladder: 1 to 3 after plain retunes, 4 to 7 after retries with other stream
     * types. It is reset to 0 on READY and when the ladder gives up.
     */
    public int retryCount;
    /**
     * Seek target read by the position probes of HttpSeekSource and RecordingSeekSource, which
     * clear it after trying. With a timeshift buffer it is an absolute time; otherwise it is an
     * offset from the earliest reachable time.
     */
    public Long pendingSeekMs;
    /**
     * Passed to seekTo instead of the real target, so consecutive live seeks use different
     * positions; it is reset to 0 on stop.
     */
    public long seekSequence;
    /**
     * Last surface given to setSurface. saveWatchProgress only detaches and stops the player when
     * it is set, and unsubscribeTrackUpdates only resumes when it is set.
     */
    public Surface surface;
    /**
     * Set by setPlaybackSpeed and cleared whenever the player reports new playback parameters.
     */
    public Float playbackSpeed;
    /**
     * Runs the ProgramEndTask while a type 2 item plays; it is replaced on each play and cleared
     * on pause.
     */
    public Handler programEndHandler;
    /**
     * Source that seekWithCallback installs; tune, or the timeshift classes, build it before they
     * restart playback.
     */
    public MediaSource mediaSource;
    /**
     * Running debug text updater, if any; attachOverlay toggles it.
     */
    public DebugTextViewHelper overlayUpdater;
    /**
     * Receives cues from onCues; seekWithCallback empties it so old subtitles disappear after a
     * reload.
     */
    public SubtitleView subtitleView2;
    /**
     * Storage session of the last smb or content item. openShareSession replaces it, and release
     * disconnects it in the background.
     */
    public UriStorage shareSession;

    public LivePlayer(final Context appContext) {
        super(appContext);

        SettingsStore settings = new TvSettings(appContext);
        this.bufferCache = new FpsEstimator(this);
        // The renderers factory reports getCachedDuration converted to microseconds as its start
        // position, so 2000 ms becomes 2000000 µs.
        DefaultRenderersFactory renderersFactory = new RecorderRenderersFactory(appContext, bufferCache) {
            @Override
            public final long getStartPosition() {
                return TimeUnit.MILLISECONDS.toMicros(LivePlayer.this.getCachedDuration());
            }
        };
        // An audio decoder setting of 1 selects Media3 extension renderer mode 2 (prefer
        // extensions). Any other value selects mode 1, where extensions are used after platform
        // decoders.
        renderersFactory.setExtensionRendererMode(settings.getAudioDecoder() == 1 ? 2 : 1);

        DefaultTrackSelector.Parameters.Builder params = new DefaultTrackSelector.Parameters.Builder();
        params.setAllowVideoMixedMimeTypeAdaptiveness(true);
        params.setAllowVideoNonSeamlessAdaptiveness(true);
        params.setAllowAudioMixedMimeTypeAdaptiveness(true);
        params.setAllowAudioMixedSampleRateAdaptiveness(true);
        params.setAllowAudioMixedChannelCountAdaptiveness(true);
        params.setAllowMultipleAdaptiveSelections(true);
        params.setTunnelingEnabled(settings.preferences.getBoolean("use_tunneling", false));
        // Preferred audio languages are the device language followed by English; on an English
        // device "eng" is listed only once.
        ArrayList list = new ArrayList<>();
        list.add(Locale.getDefault().getISO3Language());
        if (!"eng".equals(Locale.getDefault().getISO3Language())) {
            list.add("eng");
        }
        params.setPreferredAudioLanguages((String[]) list.toArray(new String[0]));
        // With no subtitle language set, no text language is preferred and tracks of undetermined
        // language are not picked by language. Role flag 1 prefers main tracks.
        String subtitleLanguage = settings.getSubtitleLanguage();
        if (subtitleLanguage == null) {
            params.setPreferredTextLanguages(new String[0]);
        } else {
            params.setPreferredTextLanguages(new String[]{subtitleLanguage});
        }
        params.setSelectUndeterminedTextLanguage(settings.getSubtitleLanguage() != null);
        params.setPreferredTextRoleFlags(1);
        this.trackSelectorParameters = params.build();

        HashMap loadControlFlags = new HashMap<>();
        loadControlFlags.put(PlayerId.UNSET.name, 144179200);
        int userBufferMs = settings.getPlayerBuffer();
        int defaultBufferMs = 2000;
        int rebufferMs;
        Boolean customBuffer;
        int bufferMs;
        int liveRebufferMs;
        int minLiveBufferMs;
        // A buffer setting B gives B ms before playback starts and max(500, 2B) ms after a
        // rebuffer. For example, B = 1500 gives 1500 and 3000, and B = 100 gives 100 and 500. A
        // negative setting uses 1000 and 2000.
        if (userBufferMs >= 0) {
            liveRebufferMs = Math.max(500, userBufferMs * 2);
            // The builder checks the values and throws on a setting it cannot use.
            new DefaultLoadControl.Builder().setBufferDurationsMs(50000, 50000, userBufferMs, liveRebufferMs);
            // Reached only when the check passed. A setting of 30000 asks for 60000 ms after a
            // rebuffer, which is above the 50000 ms minimum buffer, so the constructor throws
            // instead.
            customBuffer = Boolean.TRUE;
            bufferMs = userBufferMs;
            rebufferMs = liveRebufferMs;
            minLiveBufferMs = 50000;
        } else {
            customBuffer = null;
            minLiveBufferMs = 1000;
            liveRebufferMs = 1000;
            bufferMs = 1000;
            rebufferMs = 2000;
        }

        // The three extractor factories share the track-timeout setting and differ only in where
        // they are used; see the fields.
        this.baseDataSourceFactory = new SubtitleExtractorFactory();
        this.baseDataSourceFactory.applyDefaults();
        this.baseDataSourceFactory.setMode(1);
        this.baseDataSourceFactory.setTrackTimeout(settings.getPlayerTrackTimeout());
        this.retryDataSourceFactory = new SubtitleExtractorFactory();
        this.retryDataSourceFactory.applyDefaults();
        this.retryDataSourceFactory.setMode(1);
        this.retryDataSourceFactory.setTrackTimeout(settings.getPlayerTrackTimeout());
        this.timeshiftDataSourceFactory = new SubtitleExtractorFactory();
        this.timeshiftDataSourceFactory.applyDefaults();
        this.timeshiftDataSourceFactory.setMode(1);

        // Written under the options object's lock, the same lock selectDataSourceFactory takes
        // when it sets the start time.
        TsOptions tsOptions = this.timeshiftDataSourceFactory.tsOptions;
        synchronized (tsOptions) {
            tsOptions.timestampSearchBytes = 564000;
        }

        this.timeshiftDataSourceFactory.setTrackTimeout(settings.getPlayerTrackTimeout());
        ExoPlayer.Builder builder = new ExoPlayer.Builder(appContext);
        builder.setRenderersFactory(renderersFactory);
        // The selector checks trackIds before falling back to the default selection rules.
        PreferredTrackSelector trackSelector = new PreferredTrackSelector(this.trackSelectorParameters, new AdaptiveTrackSelection.Factory());
        builder.setTrackSelector(trackSelector);
        int liveBufferMs = bufferMs;
        DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
        boolean useDefaults;
        // A target byte size of -1 leaves the size to Media3's default. A custom buffer lets that
        // size limit stop loading before the time thresholds are met; with the defaults, time
        // thresholds take priority.
        if (customBuffer != null && customBuffer) {
            minLiveBufferMs = 50000;
            liveBufferMs = bufferMs;
            liveRebufferMs = rebufferMs;
            useDefaults = false;
        } else {
            useDefaults = true;
        }
        // Media3 1.8.0 has one set of buffer durations for live and non-live streams and no
        // per-player target sizes, so the non-live values are used.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setAllocator(allocator)
                .setBufferDurationsMs(50000, 50000, bufferMs, rebufferMs).setTargetBufferBytes(-1)
                .setPrioritizeTimeOverSizeThresholds(useDefaults).build();
        builder.setLoadControl(loadControl);
        this.player = builder.build();
        // Registering here routes every callback below to this instance until release removes it.
        this.player.addListener(this);

        // Errors from timeshift preparation are reported like a failed open: the command queue
        // gets a separator, and the listener gets status 8 and the described message.
        this.streamSession = new PlayerCacheController(appContext, new PlayerCacheController.PlayerListener() {
            @Override
            public final void onFinished() {
            }

            @Override
            public final void onError(PlaybackException error) {
                Log.e("th.a1", "Error while opening stream", error);
                CrashlyticsSupport.logException("Error while opening stream", error);
                PlaybackController controller = LivePlayer.this;
                controller.queueSeparator();
                PlaybackController.PlayerListener listener = controller.listener;
                if (listener != null) {
                    listener.onStatusChanged(8);
                    controller.listener.onError(describeError(error), error.errorCode, error);
                }
            }
        });

        // A buffer setting of 1500 gives 1500 × 2 + 5000 = 8000 ms; a negative setting gives 2000
        // + 5000 = 7000 ms.
        this.retryDelayMs = (userBufferMs >= 0 ? userBufferMs * 2 : defaultBufferMs) + 5000;
    }

    /**
     * Converts a Media3 format into a SubtitleTrack using the app's type bits 1 (audio), 2 (video)
     * and 4 (text), and copies only the fields that matter for that kind. A missing id becomes
     * "0". Other track types return null, which getTracks2 skips.
     */
    public static SubtitleTrack toTrackInfo(Format format, boolean adaptive) {
        String formatType = format.sampleMimeType;
        int bitrate = format.bitrate;
        String formatName = format.label;
        String formatId = format.id;
        SubtitleTrack.Builder builder;
        switch (MimeTypes.getTrackType(formatType)) {
            case 1:
                builder = new SubtitleTrack.Builder(1, formatId == null ? "0" : formatId, adaptive);
                builder.mimeType = formatType;
                builder.channelCount = format.channelCount;
                builder.audioBitrate = bitrate;
                builder.sampleRate = format.sampleRate;
                builder.label = formatName;
                break;
            case 2:
                builder = new SubtitleTrack.Builder(2, formatId == null ? "0" : formatId, adaptive);
                builder.mimeType = formatType;
                builder.width = format.width;
                builder.height = format.height;
                builder.videoBitrate = bitrate;
                builder.pixelRatio = format.pixelWidthHeightRatio;
                builder.frameRate = format.frameRate;
                builder.label = formatName;
                break;
            case 3:
                builder = new SubtitleTrack.Builder(4, formatId == null ? "0" : formatId, adaptive);
                builder.mimeType = formatType;
                builder.label = formatName;
                builder.language = format.language;
                break;
            default:
                Log.w("th.a1", "Unsupported type: " + formatType);
                return null;
        }

        return new SubtitleTrack(builder.type, builder.id, builder.adaptive, builder.label, builder.language, builder.mimeType, 0,
                builder.audioBitrate, builder.channelCount, builder.sampleRate, builder.width, builder.height, builder.videoBitrate,
                builder.frameRate, builder.pixelRatio);
    }

    /**
     * Returns DRM_UNSUPPORTED unless both scheme and license are given and the scheme resolves to
     * a UUID.
     */
    public static DrmSessionManager createDrmSessionManager(String drmScheme, String drmLicense, ClientBase clients,
            boolean alternateClient, HashMap headers, String userAgent) {
        String scheme = drmScheme;
        String license = drmLicense;
        // Schemes are reduced by substring, so "com.widevine.alpha" becomes "widevine". Any other
        // scheme must parse as a UUID string, or the method returns DRM_UNSUPPORTED.
        if (drmScheme != null && drmLicense != null) {
            if (drmScheme.contains("widevine")) {
                scheme = "widevine";
            } else if (drmScheme.contains("playready")) {
                scheme = "playready";
            } else if (drmScheme.contains("clearkey")) {
                scheme = "clearkey";
            }
            UUID drmUuid;
            switch (com.google.common.base.Ascii.toLowerCase(scheme)) {
                case "playready":
                    drmUuid = C.PLAYREADY_UUID;
                    break;
                case "widevine":
                    drmUuid = C.WIDEVINE_UUID;
                    break;
                case "clearkey":
                    drmUuid = C.CLEARKEY_UUID;
                    break;
                default:
                    drmUuid = null;
                    try {
                        drmUuid = UUID.fromString(scheme);
                    } catch (RuntimeException e) {
                    }
                    break;
            }
            if (drmUuid != null) {
                MediaDrmCallback drmCallback;
                // A license that is a valid URL is fetched per key request. The headers argument
                // is only applied when the client is not an Call.Factory.
                if (URLUtil.isValidUrl(drmLicense)) {
                    Object client = clients.getHttpClient(alternateClient);
                    if (client instanceof Call.Factory) {
                        HttpDataSourceFactory licenseFactory = new HttpDataSourceFactory((Call.Factory) client, userAgent);
                        drmCallback = new HttpMediaDrmCallback(drmLicense, licenseFactory);
                    } else {
                        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
                        httpFactory.setDefaultRequestProperties(headers);
                        httpFactory.setUserAgent(userAgent);
                        drmCallback = new HttpMediaDrmCallback(drmLicense, httpFactory);
                    }
                } else {
                    // Inline clear keys are converted from hex to base64url JSON
                    if ("clearkey".equals(scheme)) {
                        // Each match yields a key id and a key in hex. They are encoded with
                        // Base64 flags 11 (URL_SAFE, NO_WRAP, NO_PADDING) and kept in the order
                        // found. If nothing matches, the license text is passed on unchanged.
                        Matcher matcher = keyPairPattern.matcher(drmLicense);
                        Map<String, String> keys = new LinkedHashMap<>();
                        while (matcher.find()) {
                            if (matcher.groupCount() == 2 && matcher.group(1) != null && matcher.group(2) != null) {
                                keys.put(Base64.encodeToString(hexToBytes(matcher.group(1).trim()), 11),
                                        Base64.encodeToString(hexToBytes(matcher.group(2).trim()), 11));
                            }
                        }
                        if (!keys.isEmpty()) {
                            license = new Gson().toJson(new ClearKeySet(keys));
                        }
                    }
                    // Any inline license, converted or not, goes to LocalMediaDrmCallback, which
                    // answers every key request with these bytes.
                    byte[] bytes = license.getBytes();
                    drmCallback = new LocalMediaDrmCallback(bytes);
                }
                // The manager uses no extra key request parameters and no DRM sessions for clear
                // tracks. It uses multiple sessions and the default load retry count (-1).
                HashMap keyRequestParameters = new HashMap<>();
                int[] useDrmSessionsForClearContentTrackTypes = new int[0];
                DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy(-1);
                return new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(drmUuid, FrameworkMediaDrm.DEFAULT_PROVIDER).setKeyRequestParameters(keyRequestParameters)
                        .setUseDrmSessionsForClearContent(useDrmSessionsForClearContentTrackTypes).setMultiSession(true).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy).build(drmCallback);
            }
        }
        return DrmSessionManager.DRM_UNSUPPORTED;
    }

    /**
     * For codes 2001, 2002 and 2004 with an Exception cause, only the cause's message is shown.
     * Other nonzero codes get the code name appended in parentheses. Code 0, which onError(String,
     * Exception) uses, shows the bare message. Every call also logs the error to the crash
     * reporter.
     */
    public static String describeError(PlaybackException error) {
        int errorCode = error.errorCode;
        String message;
        if (errorCode != 0) {
            if (errorCode != 2004 && errorCode != 2001 && errorCode != 2002 || !(error.getCause() instanceof Exception)) {
                message = error.getMessage() + " (" + error.getErrorCodeName() + ")";
            } else {
                message = error.getCause().getMessage();
            }
        } else {
            message = error.getMessage();
        }
        CrashlyticsSupport.logException(message, error);
        return message;
    }

    /**
     * Two characters make one byte, so "0aff" gives {0x0a, 0xff}. With an odd length, reading the
     * last pair fails and the loop stops, so "0af" gives {0x0a}.
     */
    public static byte[] hexToBytes(String string) {
        if (string == null) {
            throw new IllegalArgumentException();
        }
        int len = string.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            try {
                data[i / 2] = (byte) ((Character.digit(string.charAt(i), 16) << 4)
                    + Character.digit(string.charAt(i + 1), 16));
            } catch (Exception e) {
                Log.d("th.a1", "Unknown error when parsing hex", e);
                break;
            }
        }
        return data;
    }

    /**
     * Produces the id used as the track key by trackIds, findTrack, getSelectedTrack, getTracks2
     * and PreferredTrackSelector. A prefixed id such as "3:eng" becomes "eng", an unprefixed id is
     * kept, and a null id becomes "groupIndex/index", for example "1/0" when both indexes are
     * given. A null format returns null.
     */
    public static Format withNormalizedLabel(Format format, Integer groupIndex, Integer index) {
        if (format == null) {
            return null;
        }
        String id = format.id;
        if (id != null) {
            // Strip an optional "index:" prefix from the track id
            Matcher matcher = trackLabelPattern.matcher(id);
            if (matcher.find() && !Objects.equals(matcher.group(1), id)) {
                Format.Builder builder = format.buildUpon();
                builder.setId(matcher.group(1));
                return builder.build();
            }
        } else if (groupIndex != null && index != null) {
            Format.Builder builder = format.buildUpon();
            builder.setId(groupIndex + "/" + index);
            return builder.build();
        }
        return format;
    }

    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
    }

    /**
     * Seeks to a wall-clock time for types 1 and 2, or to a media position for types 3 to 5, then
     * passes the clamped value to resetStartPosition. Some branches return before that call.
     */
    @Override
    public final void onProgress(int streamType, long timestamp) {
        int type = mediaType;
        ExoPlayer exoPlayer = this.player;
        if (type == 1) {
            long currentTime = System.currentTimeMillis();
            // The window is what the timeshift buffer holds, else the server's (clockValue)
            long window = clockSource != null ? clockSource.getLength() : clockValue;
            // Clamps the target into [earliestTime, now]. For example, with now at 12:00, 30
            // minutes elapsed and a 10-minute window, a target of 11:00 becomes 11:30.
            long earliestTime = currentTime - Math.max(getElapsedTime(), window);
            timestamp = Math.min(currentTime, Math.max(earliestTime, timestamp));
            // Inside the window, seekTo only gets the sequence counter, and the real target
            // reaches the data source through pendingSeekMs. In the example above, 11:30 is older
            // than 11:50, so the program lookup runs instead.
            if (timestamp >= currentTime - window) {
                if (clockSource != null) {
                    pendingSeekMs = timestamp;
                    exoPlayer.seekTo(seekSequence++);
                } else if (mediaClient != null) {
                    // Without a buffer the target is sent as an offset from earliestTime. A target
                    // of 11:55 with earliestTime 11:30 gives 25 minutes in ms.
                    pendingSeekMs = timestamp - earliestTime;
                    exoPlayer.seekTo(seekSequence++);
                }
            } else if (!jumpToProgram(streamType, timestamp, uri)) {
                // With no program to jump to, an HLS playlist marked by onTimelineChanged (state
                // 2) is seeked directly. A state 1 mark or a missing mark ends here without
                // updating the start position.
                PositionMark storedPosition = positionMark;
                if (storedPosition == null) {
                    return;
                }
                int markType = storedPosition.state;
                if (markType == 2) {
                    // Assumes the playlist ends now, so the target maps to timestamp − (now −
                    // duration). A 60-minute playlist and a target 20 minutes ago give 40 minutes
                    // in, capped at the playlist length and floored at 0.
                    long bufferStartPosition = Math.max(0L, timestamp - (currentTime - storedPosition.time));
                    exoPlayer.seekTo(Math.min(positionMark.time, bufferStartPosition));
                } else if (markType == 1) {
                    return;
                }
            }
        } else if (type == 3 || type == 4 || type == 5) {
            // Types 3 to 5 treat the value as a media position clamped to [0, duration]. An
            // unknown duration (C.TIME_UNSET) leaves only the lower bound.
            long startTime = Math.max(0L, timestamp);
            long duration = exoPlayer.getDuration();
            timestamp = duration != -9223372036854775807L ? Math.min(startTime, duration) : startTime;
            exoPlayer.seekTo(timestamp);
        } else if (type == 2) {
            // For type 2 the item's program record decides. A target within 2 s of now queues a
            // switch to the record's channel URI; a target inside the program seeks within it;
            // otherwise another program of the channel is looked up.
            ContentItem record = database.getRecording(uri);
            if (record != null) {
                Long endTime = record.endTime;
                String resource = record.internalProviderId;
                Long channelId = record.channelId;
                Long startTime = record.startTime;
                if (Math.abs(System.currentTimeMillis() - timestamp) < 2000L) {
                    queueSeparator();
                    long id = channelId;
                    queueUri(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, id));
                    queueDelimiter();
                } else if (resource != null && timestamp >= startTime && timestamp < endTime) {
                    // A program starting at 10:00 with a target of 10:15 seeks 15 minutes in,
                    // never beyond the program length.
                    long offset = Math.max(0L, timestamp - startTime.longValue());
                    exoPlayer.seekTo(Math.min(endTime.longValue() - startTime.longValue(), offset));
                } else if (resource != null || streamType == 2) {
                    long id = channelId;
                    if (!jumpToProgram(streamType, timestamp, ContentUris.withAppendedId(ChannelContract.CONTENT_URI, id))) {
                        return;
                    }
                }
            }
        }
        resetStartPosition(timestamp);
    }

    /**
     * Stops the current stream at most once until unsubscribeTrackUpdates clears stopping. It
     * resets seek state, restores the baseline track parameters, detaches the surface, stops the
     * player and the cache controller, closes the timeshift buffer, and then settles the session
     * with the client by media type.
     */
    @Override
    public final void saveWatchProgress() {
        ExoPlayer exoPlayer = this.player;
        if (!stopping) {
            stopping = true;
            seekSequence = 0L;
            pendingSeekMs = null;
            super.saveWatchProgress();
            try {
                if (surface != null) {
                    // Records whether track type 1 (audio in Media3) was disabled, because
                    // reapplying the baseline parameters enables it again; enableTrackType then
                    // disables it once more.
                    Iterator iterator = exoPlayer.getTrackSelectionParameters().disabledTrackTypes.iterator();
                    boolean videoDisabled = false;
                    while (iterator.hasNext()) {
                        if (((Integer) iterator.next()).intValue() == 1) {
                            videoDisabled = true;
                            break;
                        }
                    }

                    exoPlayer.setTrackSelectionParameters(trackSelectorParameters);
                    if (videoDisabled) {
                        enableTrackType();
                    }

                    exoPlayer.clearVideoSurface();
                    exoPlayer.stop();
                }
            } catch (Exception e) {
            }
            // Runs even if the player calls above threw, since their exception is ignored here.
            streamSession.release();
            closeTimeshift();
            EpgSource client = mediaClient;
            // With a subscription id: type 1 hands it to loadImages with a BillingResultHandler
            // and leaves status unchanged. Type 3 drops the id and sets status 2. Types 2, 4 and 5
            // keep both. Any other type drops the id with a warning and sets status 2.
            if (client != null) {
                String id = subscriptionId;
                if (id != null) {
                    int type = mediaType;
                    if (type == 1) {
                        client.loadImages(id, new BillingResultHandler(this));
                        return;
                    }
                    if (type == 3) {
                        subscriptionId = null;
                        status = 2;
                        return;
                    }
                    if (type == 2 || type == 4 || type == 5) {
                        return;
                    }
                    subscriptionId = null;
                    Log.w("th.w", "Session was reset but could not be stopped since no endpoint was found");
                    status = 2;
                    return;
                }
            }
            // Without a client or id, a type 1 item also zeroes clockValue and clockUpdateTime, so
            // later window calculations do not use the old values.
            if (mediaType == 1) {
                clockValue = 0L;
                clockUpdateTime = 0L;
                status = 2;
            } else {
                status = 2;
            }
        }
    }

    @Override
    public final void onIsLoadingChanged(boolean isLoading) {
    }

    @Override
    public final void onDeviceVolumeChanged(int volume, boolean muted) {
    }

    @Override
    public final void onVolumeChanged(float volume) {
    }

    /**
     * Applies a choice given in the app's type bits (1, 2, 4) as Media3 parameters for track types
     * 1, 2 and 3. Returns false when the base class refuses or the type has no Media3 counterpart.
     */
    @Override
    public final boolean selectTrack(int type, String id) {
        if (super.selectTrack(type, id)) {
            Integer rendererType;
            if (type == 1) {
                rendererType = 1;
            } else if (type == 2) {
                rendererType = 2;
            } else if (type == 4) {
                rendererType = 3;
            } else {
                rendererType = null;
            }
            if (rendererType != null) {
                ExoPlayer exoPlayer = this.player;
                TrackSelectionParameters.Builder parameters = exoPlayer.getTrackSelectionParameters().buildUpon();
                Integer key = type;
                HashMap ids = trackIds;
                // If a stored choice for this type still resolves and the new id is null,
                // default-flagged text tracks lose their priority (ignored flag 1); otherwise no
                // flags are ignored.
                if (ids.containsKey(key) && findTrack(type, (String) ids.get(type)) != null && id == null) {
                    parameters.setIgnoredTextSelectionFlags(1);
                } else {
                    parameters.setIgnoredTextSelectionFlags(0);
                }
                // An empty id turns the whole type off. A null id clears the overrides and leaves
                // the choice to the selector.
                parameters.setTrackTypeDisabled(rendererType, "".equals(id));
                int trackType = rendererType;
                parameters.clearOverridesOfType(trackType);
                TrackSelectionOverride override = findTrack(type, id);
                if (override != null) {
                    parameters.addOverride(override);
                }
                // The stored id is removed once the override carries the choice, so
                // PreferredTrackSelector falls back to its defaults for this type.
                ids.remove(Integer.valueOf(type));
                exoPlayer.setTrackSelectionParameters(parameters.build());
                return true;
            }
        }
        return false;
    }

    /**
     * Passing the current surface again only logs a warning; null detaches video output.
     */
    @Override
    public final void setSurface(Surface surface) {
        if (surface != this.surface) {
            this.surface = surface;
            ExoPlayer exoPlayer = this.player;
            if (surface != null) {
                exoPlayer.setVideoSurface(surface);
                return;
            }
            exoPlayer.clearVideoSurface();
            return;
        }
        Log.w("th.a1", "Redundant surface assignment/clearing");
    }

    /**
     * Maps Media3 states to listener status codes: idle gives 1, buffering 4 and ready 2. Ended
     * gives 8 unless the end leads to a retune.
     */
    @Override
    public final void onPlaybackStateChanged(int state) {
        Handler retryHandler = this.retryHandler;
        retryHandler.removeCallbacksAndMessages(null);
        // Idle ends the current attempt, so the first-frame flag and the pending seek task are
        // cleared.
        if (state == 1) {
            needsRetune = false;
            seekHandler2.removeCallbacksAndMessages(null);
            PlaybackController.PlayerListener listener = this.listener;
            if (listener != null) {
                listener.onStatusChanged(1);
            }
        } else if (state == 2) {
            PlaybackController.PlayerListener listener = this.listener;
            if (listener != null) {
                listener.onStatusChanged(4);
            }
            Uri uri = this.uri;
            // The watchdog gets the URI that was playing when buffering started; any later state
            // change cancels it through the first line of this method.
            retryHandler.postDelayed(new BufferingWatchdog(this, uri), retryDelayMs);
        } else if (state == 3) {
            PlaybackController.PlayerListener listener = this.listener;
            if (listener != null) {
                listener.onStatusChanged(2);
            }
            // Reaching READY restarts the error ladder.
            retryCount = 0;
        } else if (state == 4) {
            ExoPlayer exoPlayer = this.player;
            if (exoPlayer != null) {
                int type = mediaType;
                // Types 1 and 2 retune on any end. Other types retune only when more than 3 s of
                // duration remains after the live position, for example duration 60000 and
                // position 50000. The last check excludes type 3, so a type 3 item always reports
                // status 8.
                if ((type == 1 || type == 2 || type == 3 || exoPlayer.getDuration() - getLivePosition() > 3000L) && !stopping && mediaType != 3) {
                    CrashlyticsSupport.logException("Unexpected stop - retuning!", null);
                    Log.w("th.a1", "Unexpected stop - retuning!");
                    retune();
                    return;
                }
            }
            PlaybackController.PlayerListener listener = this.listener;
            if (listener != null) {
                listener.onStatusChanged(8);
            }
        }
    }

    /**
     * The error is wrapped with code 0, so the parsing-code branches of onPlayerError never apply.
     * It retunes only when needsRetune is set or retryCount is already above 0.
     */
    @Override
    public final void onError(String message, Exception e) {
        onPlayerError(new PlaybackException(message, e, 0));
    }

    @Override
    public final void onMediaItemTransition(MediaItem mediaItem, int reason) {
    }

    /**
     * 7 combines all three type bits.
     */
    @Override
    public final void onTracksChanged(Tracks tracks) {
        PlaybackController.PlayerListener listener = this.listener;
        if (listener != null) {
            listener.onTracksChanged(getTracks2(7));
        }
    }

    /**
     * clockSource is cleared after the close attempt even when close fails, so later tunes and
     * onProgress treat timeshift as off.
     */
    public final void closeTimeshift() {
        TimeshiftBuffer buffer = clockSource;
        if (buffer != null) {
            try {
                buffer.close();
            } catch (IOException e) {
                Log.e("th.a1", "Error while closing timeshift buffer", e);
            }
            clockSource = null;
        }
    }

    @Override
    public final void onMetadata(Metadata metadata) {
    }

    /**
     * Builds the source for one stream. Stream types 0 to 3 choose DASH, SmoothStreaming, HLS and
     * RTSP. Otherwise file, smb and content URIs, stream type 5 and plain HTTP each get a
     * progressive source with their own data source. The scheme is checked before type 5, so a
     * file URI is read from disk whatever its stream type.
     */
    public final MediaSource createMediaSource(Uri uri, DrmSessionManager drm, boolean timeshiftMode, Integer streamType) {
        Context context = this.context;
        TvSettings settings = new TvSettings(context);
        MediaSource.Factory schemeFactory;
        if (Objects.equals(streamType, Integer.valueOf(0))) {
            // The adaptive formats share one setup: the media client's HTTP client picked by the
            // alternate-client setting, plus the client's headers and user agent for this URI.
            Call.Factory callFactory = (Call.Factory) mediaClient.getClientBase().getHttpClient(settings.isAlternateClient());
            OkHttpDataSource.Factory httpSourceFactory = new OkHttpDataSource.Factory(callFactory);
            HashMap headers = mediaClient.getHeaders(uri);
            httpSourceFactory.setDefaultRequestProperties(headers);
            httpSourceFactory.setUserAgent(mediaClient.getUserAgent(uri));
            schemeFactory = new DashMediaSource.Factory(httpSourceFactory);
        } else if (Objects.equals(streamType, Integer.valueOf(1))) {
            Call.Factory callFactory = (Call.Factory) mediaClient.getClientBase().getHttpClient(settings.isAlternateClient());
            OkHttpDataSource.Factory httpSourceFactory = new OkHttpDataSource.Factory(callFactory);
            HashMap headers = mediaClient.getHeaders(uri);
            httpSourceFactory.setDefaultRequestProperties(headers);
            httpSourceFactory.setUserAgent(mediaClient.getUserAgent(uri));
            schemeFactory = new SsMediaSource.Factory(httpSourceFactory);
        } else if (Objects.equals(streamType, Integer.valueOf(2))) {
            Call.Factory callFactory = (Call.Factory) mediaClient.getClientBase().getHttpClient(settings.isAlternateClient());
            OkHttpDataSource.Factory httpSourceFactory = new OkHttpDataSource.Factory(callFactory);
            HashMap headers = mediaClient.getHeaders(uri);
            httpSourceFactory.setDefaultRequestProperties(headers);
            httpSourceFactory.setUserAgent(mediaClient.getUserAgent(uri));
            HlsMediaSource.Factory hlsSourceFactory = new HlsMediaSource.Factory(httpSourceFactory);
            schemeFactory = hlsSourceFactory;
            // Chunkless preparation is off, so track formats come from loaded segments. The
            // extractor factory gets TS flags 1 and exposes CEA-608 captions even when the
            // playlist does not declare them.
            hlsSourceFactory.setAllowChunklessPreparation(false);
            int trackTimeout = settings.getPlayerTrackTimeout();
            // Media3 1.8.0 has no track timeout for the HLS extractor; trackTimeout is not applied
            // to HLS.
            hlsSourceFactory.setExtractorFactory(new DefaultHlsExtractorFactory(1, true));
        } else if (Objects.equals(streamType, Integer.valueOf(3))) {
            RtspMediaSource.Factory mediaSourceFactory = new RtspMediaSource.Factory();
            schemeFactory = mediaSourceFactory;
            // RTP is forced over TCP.
            mediaSourceFactory.setForceUseRtpTcp(true);
        } else if ("file".equals(uri.getScheme())) {
            FileDataSource.Factory fileDataSourceFactory = new FileDataSource.Factory();
            SubtitleExtractorFactory extractorSourceFactory = selectDataSourceFactory();
            schemeFactory = new ProgressiveMediaSource.Factory(fileDataSourceFactory, extractorSourceFactory);
        } else if ("smb".equals(uri.getScheme())) {
            // Each smb or content source replaces the share session and disconnects the previous
            // one in the background.
            UriStorage storage = openShareSession(uri);
            ContentDataSource3.Factory smbDataSourceFactory = new ContentDataSource3.Factory();
            smbDataSourceFactory.storage = storage;
            SubtitleExtractorFactory extractorSourceFactory = selectDataSourceFactory();
            schemeFactory = new ProgressiveMediaSource.Factory(smbDataSourceFactory, extractorSourceFactory);
        } else if ("content".equals(uri.getScheme())) {
            UriStorage storage = openShareSession(uri);
            ContentDataSource2.Factory contentDataSourceFactory = new ContentDataSource2.Factory();
            contentDataSourceFactory.storage = storage;
            SubtitleExtractorFactory extractorSourceFactory = selectDataSourceFactory();
            schemeFactory = new ProgressiveMediaSource.Factory(contentDataSourceFactory, extractorSourceFactory);
        } else if (Objects.equals(streamType, Integer.valueOf(5))) {
            // timeshiftMode turns on position probing in the recording seek source.
            RecordingDataSourceFactory recordingSourceFactory = new RecordingDataSourceFactory(this, uri, timeshiftMode);
            SubtitleExtractorFactory extractorSourceFactory = selectDataSourceFactory();
            schemeFactory = new ProgressiveMediaSource.Factory(recordingSourceFactory, extractorSourceFactory);
        } else {
            // timeshiftMode becomes the factory's probeEnabled, which gates HttpPositionProbe.
            HttpDataSource.BaseFactory httpSourceFactory = new HttpSourceFactory(this, settings, uri, timeshiftMode);
            HashMap headers = mediaClient.getHeaders(uri);
            httpSourceFactory.setDefaultRequestProperties(headers);
            SubtitleExtractorFactory extractorSourceFactory = selectDataSourceFactory();
            schemeFactory = new ProgressiveMediaSource.Factory(httpSourceFactory, extractorSourceFactory);
        }
        // Loads are retried at least 3 times before an error is final. DRM for every item comes
        // from the given manager through DispatchListener.
        MediaSource.Factory configuredFactory = schemeFactory.setDrmSessionManagerProvider(new DispatchListener(3, drm))
                .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(3));
        MediaItem.ClippingConfiguration.Builder clippingBuilder = new MediaItem.ClippingConfiguration.Builder();
        List streamKeys = Collections.EMPTY_LIST;
        ImmutableList subtitleConfigurations = ImmutableList.of();
        MediaItem.LiveConfiguration.Builder liveBuilder = new MediaItem.LiveConfiguration.Builder();
        MediaItem.RequestMetadata requestMetadata = MediaItem.RequestMetadata.EMPTY;
        // The URI actually played is whatever the client's resolveRedirect returns; when it
        // returns null the item gets no URI.
        Uri streamUri = mediaClient.resolveRedirect(uri);
        Long startPositionMs;
        // Only a resumed type 3 item passes its resume position, attached as a microsecond tag
        // (90000 ms becomes 90000000). An unresumed type 3 item gets its position through
        // selectDataSourceFactory instead.
        if (mediaType == 3 && Boolean.TRUE.equals(resumed)) {
            startPositionMs = resumePosition;
        } else {
            startPositionMs = null;
        }
        Long startPositionUs;
        if (startPositionMs != null) {
            startPositionUs = TimeUnit.MILLISECONDS.toMicros(startPositionMs);
        } else {
            startPositionUs = null;
        }
        MediaItem.Builder itemBuilder = new MediaItem.Builder().setMediaId("").setClippingConfiguration(clippingBuilder.build());
        if (streamUri != null) itemBuilder.setUri(streamUri).setStreamKeys(streamKeys).setSubtitleConfigurations(subtitleConfigurations).setTag(startPositionUs);
        MediaSource timeshiftSource = configuredFactory.createMediaSource(itemBuilder.setLiveConfiguration(liveBuilder.build())
                .setMediaMetadata(MediaMetadata.EMPTY).setRequestMetadata(requestMetadata).build());
        TrackSelection selection = trackSelection;
        if (selection != null) {
            SubtitleTrack subtitleTrack = selection.track;
            // External subtitle file merged alongside the stream
            if (subtitleTrack.type == 4) {
                Uri subtitleUri = selection.uri;
                // The subtitle URI may be a file, smb, content or HTTP address. RoutingDataSource
                // picks the reader, and HTTP goes through the same client, headers and user agent
                // as the stream.
                MediaItem.SubtitleConfiguration.Builder subtitleConfigBuilder = new MediaItem.SubtitleConfiguration.Builder(subtitleUri);
                subtitleConfigBuilder.setId(subtitleTrack.id);
                subtitleConfigBuilder.setMimeType(MimeTypes.normalizeMimeType(subtitleTrack.mimeType));
                subtitleConfigBuilder.setLanguage(subtitleTrack.language);
                subtitleConfigBuilder.setLabel(subtitleTrack.getDisplayName(-1, context, false));
                MediaItem.SubtitleConfiguration subtitleConfig = subtitleConfigBuilder.build();
                Call.Factory callFactory = (Call.Factory) mediaClient.getClientBase().getHttpClient(settings.isAlternateClient());
                OkHttpDataSource.Factory httpFactory = new OkHttpDataSource.Factory(callFactory);
                HashMap headers = mediaClient.getHeaders(uri);
                httpFactory.setDefaultRequestProperties(headers);
                httpFactory.setUserAgent(mediaClient.getUserAgent(uri));
                RoutingDataSource.Factory routingFactory = new RoutingDataSource.Factory(context, httpFactory);
                DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy(-1);
                // Subtitle loads use the default retry count and an unset duration.
                SingleSampleMediaSource subtitleSource = new SingleSampleMediaSource.Factory(routingFactory).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy).createMediaSource(subtitleConfig, C.TIME_UNSET);
                return new MergingMediaSource(timeshiftSource, subtitleSource);
            }
        }
        return timeshiftSource;
    }

    public final UriStorage openShareSession(Uri uri) {
        String sharePath = uri != null && uri.getLastPathSegment() != null
                ? uri.toString().replace(uri.getLastPathSegment(), "") : null;
        UriStorage previous = shareSession;
        if (previous != null) {
            new CloseShareTask().execute(new UriStorage[]{shareSession});
        }
        return shareSession = new UriStorage(context, sharePath);
    }

    /**
     * Sets positionMark only while it is null, when the current window's manifest is an HLS
     * playlist with a positive duration. The mark has state 2 and the duration in ms (3600000000
     * µs gives 3600000), and the listener gets status 512. onProgress and retune act on this mark.
     */
    @Override
    public final void onTimelineChanged(Timeline changedTimeline, int reason) {
        if (positionMark == null) {
            ExoPlayer exoPlayer = this.player;
            Timeline timeline = exoPlayer.getCurrentTimeline();
            boolean empty = timeline.isEmpty();
            Object noManifest = null;
            if ((empty ? null : timeline.getWindow(exoPlayer.getCurrentMediaItemIndex(), new Timeline.Window(), 0L).manifest) instanceof HlsManifest) {
                Timeline currentTimeline = exoPlayer.getCurrentTimeline();
                long markTime = ((HlsManifest) (!currentTimeline.isEmpty()
                        ? currentTimeline.getWindow(exoPlayer.getCurrentMediaItemIndex(), new Timeline.Window(), 0L).manifest
                        : noManifest)).mediaPlaylist.durationUs / 1000;
                if (markTime > 0L) {
                    positionMark = new PositionMark(2, markTime);
                    PlaybackController.PlayerListener listener = this.listener;
                    if (listener != null) {
                        listener.onStatusChanged(512);
                    }
                }
            }
        }
    }

    /**
     * The start time is written into the shared options before the factory is returned, so it
     * applies to the extractors the factory creates next. It is C.TIME_UNSET unless a type 3 item
     * has a resume position and resumed is not TRUE, the case createMediaSource leaves out.
     */
    public final SubtitleExtractorFactory selectDataSourceFactory() {
        int type = mediaType;
        if (type != 3 && type != 4 && type != 5) {
            return baseDataSourceFactory;
        }
        SubtitleExtractorFactory targetFactory = this.timeshiftDataSourceFactory;
        long startTimeMs = type == 3 && resumePosition != null && !Boolean.TRUE.equals(resumed)
                ? resumePosition.longValue() : -9223372036854775807L;
        TsOptions options = targetFactory.tsOptions;
        synchronized (options) {
            options.startTimeMs = startTimeMs;
        }
        return targetFactory;
    }


    public final void onSeekProcessed() {
    }

    /**
     * Searches the mapped tracks of the renderers matching the app type (Media3 renderer types 1,
     * 2, 3 map to bits 1, 2, 4). Returns an override for the first track whose normalized id
     * equals trackId. Returns null when tracks are not mapped yet, the selector is not a
     * DefaultTrackSelector, or trackId is null or empty.
     */
    public final TrackSelectionOverride findTrack(int trackType, String trackId) {
        ExoPlayer exoPlayer = this.player;
        MappingTrackSelector.MappedTrackInfo trackGroups;
        if (exoPlayer.getTrackSelector() instanceof DefaultTrackSelector) {
            trackGroups = ((DefaultTrackSelector) exoPlayer.getTrackSelector()).getCurrentMappedTrackInfo();
        } else {
            trackGroups = null;
        }
        if (trackGroups != null && !TextUtils.isEmpty(trackId)) {
            for (int rendererIndex = 0; rendererIndex < trackGroups.getRendererCount(); rendererIndex++) {
                int rendererType = trackGroups.getRendererType(rendererIndex);
                Integer type;
                if (rendererType == 1) {
                    type = 1;
                } else if (rendererType == 2) {
                    type = 2;
                } else if (rendererType == 3) {
                    type = 4;
                } else {
                    type = null;
                }
                if (type != null && trackType == type.intValue()) {
                    TrackGroupArray groupArray = trackGroups.getTrackGroups(rendererIndex);
                    for (int groupIndex = 0; groupIndex < groupArray.length; groupIndex++) {
                        TrackGroup group = groupArray.get(groupIndex);
                        for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                            if (Objects.equals(withNormalizedLabel(group.getFormat(trackIndex), Integer.valueOf(groupIndex), Integer.valueOf(trackIndex)).id, trackId)) {
                                return new TrackSelectionOverride(group, ImmutableList.of(trackIndex));
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * After the first frame, every player error goes through the retune ladder in onPlayerError.
     */
    @Override
    public final void onRenderedFirstFrame() {
        needsRetune = true;
    }

    /**
     * trackType is a mask of the app's bits, so 7 lists all tracks and 4 only text.
     */
    public final ArrayList getTracks2(int trackType) {
        ArrayList tracks = new ArrayList<>();
        for (int i = 0; i < this.player.getCurrentTracks().getGroups().size(); i++) {
            Tracks.Group group = this.player.getCurrentTracks().getGroups().get(i);
            int groupType = group.getMediaTrackGroup().type;
            // Media3 types 1, 2 and 3 map to bits 1, 2 and 4; any other type maps to 0 and is
            // never listed.
            int trackGroupType = groupType != 1 ? groupType != 2 ? groupType != 3 ? 0 : 4 : 2 : 1;
            if ((trackGroupType & trackType) != 0) {
                for (int j = 0; j < group.length; j++) {
                    Format track = withNormalizedLabel(group.getMediaTrackGroup().getFormat(j), i, j);
                    // Unsupported audio and video tracks are still listed; unsupported text tracks
                    // are not.
                    if (group.isTrackSupported(j) || MimeTypes.getTrackType(track.sampleMimeType) == 2 || MimeTypes.getTrackType(track.sampleMimeType) == 1) {
                        SubtitleTrack info = toTrackInfo(track, group.isAdaptiveSupported());
                        if (info != null) {
                            tracks.add(info);
                        }
                    }
                }
            }
        }
        return tracks;
    }

    @Override
    public final void onCues(List cues) {
    }

    /**
     * Picks the notification text by comparing the exception message with the disk-space text and
     * the unavailable and not-supported strings; any other message gives the unknown-error text.
     * tune, TimeshiftStarter and TimeshiftOpenCallback pass exceptions whose messages are matched
     * here.
     */
    public final void showTimeshiftError(IOException error) {
        boolean noSpace = "Out of disk space".equals(error.getMessage());
        Context context = this.context;
        if (noSpace) {
            DeviceUtils.showNotification(context, context.getString(R.string.notification_timeshift_error),
                    context.getString(R.string.notification_timeshift_error_no_space));
            return;
        }
        if (error.getMessage().equals(context.getString(R.string.notification_timeshift_error_unavailable))) {
            DeviceUtils.showNotification(context, context.getString(R.string.notification_timeshift_error),
                    context.getString(R.string.notification_timeshift_error_unavailable));
            return;
        }
        if (error.getMessage().equals(context.getString(R.string.notification_timeshift_error_not_supported))) {
            DeviceUtils.showNotification(context, context.getString(R.string.notification_timeshift_error),
                    context.getString(R.string.notification_timeshift_error_not_supported));
            return;
        }
        DeviceUtils.showNotification(context, context.getString(R.string.notification_timeshift_error),
                context.getString(R.string.notification_timeshift_error_unknown));
    }

    @Override
    public final void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    }

    @Override
    public final void onDeviceInfoChanged(DeviceInfo deviceInfo) {
    }

    @Override
    public final void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
    }

    /**
     * Reinstalls mediaSource and prepares the player. A null timestamp keeps the current position,
     * 0 resets to the default position, and any other value starts at that position in ms. The
     * callback hears success as soon as prepare is called, not when playback starts.
     */
    public final void seekWithCallback(Long timestamp, PlaybackController.StateCallback callback) {
        Handler seekHandler = this.seekHandler2;
        seekHandler.removeCallbacksAndMessages(null);
        // A new call cancels the previous delayed task before posting its own after 100 ms.
        seekHandler.postDelayed(new DelayedTask(1, this), 100L);
        SubtitleView view = this.subtitleView2;
        if (view != null) {
            view.setCues(null);
        }
        ExoPlayer exoPlayer = this.player;
        exoPlayer.setPlayWhenReady(true);
        if (timestamp == null) {
            exoPlayer.setMediaSource(this.mediaSource, false);
        } else if (timestamp.longValue() == 0L) {
            exoPlayer.setMediaSource(this.mediaSource, true);
        } else {
            MediaSource source = this.mediaSource;
            long position = timestamp;
            List sources = Collections.singletonList(source);
            exoPlayer.setMediaSources(sources, 0, position);
        }
        exoPlayer.prepare();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * Marks the instance released first, so a later tune cancels. It then stops the overlay,
     * detaches and releases both players, and disconnects any share session in the background.
     */
    @Override
    public final void release() {
        released2 = true;
        DebugTextViewHelper overlayHandler = this.overlayUpdater;
        if (overlayHandler != null) {
            overlayHandler.stop();
            this.overlayUpdater = null;
        }
        if (subtitleView2 != null) {
            subtitleView2 = null;
        }
        ExoPlayer exoPlayer = this.player;
        exoPlayer.removeListener(this);
        exoPlayer.release();
        PlayerCacheController session = streamSession;
        ExoPlayer cachePlayer = session.player;
        if (cachePlayer != null) {
            cachePlayer.release();
            session.player = null;
        }
        if (shareSession != null) {
            new CloseShareTask().execute(new UriStorage[]{shareSession});
        }
        super.release();
    }

    @Override
    public final void onPlayerErrorChanged(PlaybackException error) {
    }

    /**
     * true reloads at the default position; false keeps the current one.
     */
    public final void restartPlayback(boolean restore, PlaybackController.StateCallback callback) {
        seekWithCallback(restore ? Long.valueOf(0L) : null, callback);
    }

    /**
     * Any parameter change clears the requested speed and restarts the estimator's sampling.
     */
    @Override
    public final void onPlaybackParametersChanged(PlaybackParameters parameters) {
        playbackSpeed = null;
        FpsEstimator estimator = bufferCache;
        if (estimator != null) {
            estimator.timestamps.clear();
            estimator.lastTimestamp = null;
            estimator.ready = true;
        }
    }

    /**
     * The duration the controller caches from settings (getEffectiveDuration), in ms.
     */
    public final long getCachedDuration() {
        return getEffectiveDuration();
    }

    /**
     * Reloads after a failure. A type 1 item with an HLS mark (state 2), or any item when the
     * client is an HtspBackend set to that timeshift location id, seeks to the position computed
     * at the end. Otherwise types 2 to 5 reload at their current position and all other types
     * restart at the default position.
     */
    public final void retune() {
        if (!(mediaClient instanceof HtspBackend)
                || !"0982606d-4edb-4571-afca-7b211cd8908e".equals(new TvSettings(context).getTimeshiftLocation(mediaClient.providerId))) {
            int type = mediaType;
            PositionMark storedPosition;
            if (type != 1 || (storedPosition = positionMark) == null || storedPosition.state != 2) {
                if (type != 2 && type != 3 && type != 4 && type != 5) {
                    restartPlayback(true, null);
                    return;
                }
                seekWithCallback(null, null);
                return;
            }
        }
        // Jump back to the position reached before the retune
        seekWithCallback(getLivePosition() - (System.currentTimeMillis() - clockValue), null);
    }

    /**
     * Marks track type 1 (audio in Media3) as disabled; saveWatchProgress calls it to carry that
     * state over the parameter reset.
     */
    public final void enableTrackType() {
        ExoPlayer exoPlayer = this.player;
        exoPlayer.setTrackSelectionParameters(exoPlayer.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(1, true).build());
    }

    @Override
    public final void onRepeatModeChanged(int repeatMode) {
    }

    /**
     * A non-null value is stored, and the track list is sent to the listener on the main thread.
     * PlayerThreadTask is posted on the player's looper in every case, including null.
     */
    public final void setPlaybackSpeed(Float value) {
        if (value != null) {
            this.playbackSpeed = value;
            new Handler(Looper.getMainLooper()).post(() -> { if (listener != null) listener.onTracksChanged(getTracks2(7)); });
        }
        new Handler(player.getApplicationLooper()).post(new PlayerThreadTask(this));
    }

    /**
     * Only type 3 reports a duration; other types return C.TIME_UNSET.
     */
    @Override
    public final long getDuration() {
        if (mediaType == 3) {
            return player.getDuration();
        }
        return -9223372036854775807L;
    }

    /**
     * Cancels when released. Builds DRM with credentials stripped from the license URL, then takes
     * the stream type from the client when none is given. An unrecognised type becomes null, which
     * createMediaSource treats by URI scheme or as plain HTTP.
     */
    public final void tune(Uri uri, String drmScheme, String drmLicenseUrl, Integer inputStreamType, boolean timeshift, boolean firstPlay,
            PlaybackController.StateCallback listener) {
        Integer recordingType = 5;
        Integer rtspType = 3;
        Integer hlsType = 2;
        Integer dashType = 0;
        Integer ssType = 1;
        if (released2) {
            listener.onCancelled();
            return;
        }
        Context context = this.context;
        SettingsStore settings = new TvSettings(context);
        String deviceId = settings.getTimeshiftLocation(this.mediaClient.providerId);
        DrmSessionManager drmManager = createDrmSessionManager(drmScheme,
                this.mediaClient.getClientBase().stripCredentials(drmLicenseUrl),
                this.mediaClient.getClientBase(),
                settings.isAlternateClient(),
                this.mediaClient.getHeadersForUrls(uri.toString(), drmLicenseUrl),
                this.mediaClient.getUserAgent(uri));
        Integer streamType;
        if (inputStreamType == null) {
            if (Objects.equals(this.mediaClient.getStreamType(uri), dashType)) {
                streamType = dashType;
            } else if (Objects.equals(this.mediaClient.getStreamType(uri), ssType)) {
                streamType = ssType;
            } else if (Objects.equals(this.mediaClient.getStreamType(uri), hlsType)) {
                streamType = hlsType;
            } else if (Objects.equals(this.mediaClient.getStreamType(uri), rtspType)) {
                streamType = rtspType;
            } else if (!Objects.equals(this.mediaClient.getStreamType(uri), recordingType)) {
                streamType = null;
            } else {
                streamType = recordingType;
            }
        } else {
            streamType = inputStreamType;
        }
        int type = mediaType;
        // Timeshift starts on a worker thread for items that are not types 2 to 5, ask for
        // timeshift, are not DASH or SmoothStreaming, and are not set to that location id.
        // TimeshiftStarter then finishes the tune.
        if (type != 3 && type != 2 && type != 4 && type != 5 && timeshift && !Objects.equals(streamType, dashType)
                && !Objects.equals(streamType, ssType) && !"0982606d-4edb-4571-afca-7b211cd8908e".equals(deviceId)) {
            new Thread(new TimeshiftStarter(this, uri, drmManager, streamType, firstPlay, listener)).start();
            return;
        }
        // For a type 1 item asking for timeshift, this is reached only when the stream is DASH or
        // SmoothStreaming. The user is notified and status 256 is sent before plain playback
        // starts.
        if (mediaType == 1 && timeshift && !"0982606d-4edb-4571-afca-7b211cd8908e".equals(deviceId)) {
            showTimeshiftError(new IOException(context.getString(R.string.notification_timeshift_error_not_supported)));
            PlaybackController.PlayerListener stateListener = this.listener;
            if (stateListener != null) {
                stateListener.onStatusChanged(256);
            }
        }
        // timeshiftMode is true only for the special location id, which makes the seek data
        // sources probe for their positions.
        mediaSource = createMediaSource(uri, drmManager, timeshift && "0982606d-4edb-4571-afca-7b211cd8908e".equals(deviceId), streamType);
        restartPlayback(firstPlay, listener);
    }

    @Override
    public final void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public final void onSurfaceSizeChanged(int width, int height) {
    }

    /**
     * Looks up the program airing 1 s after offset on the channel whose numeric id ends uri. Only
     * a program flagged watchNext is queued: a delimiter, a separator, a type 2 request with the
     * offset, state 2, a seek when it has a provider id, and another delimiter for trackType 2.
     * Returns whether anything was queued.
     */
    public final boolean jumpToProgram(int trackType, long offset, Uri uri) {
        long time = offset + 1000L;
        Uri programsUri = ProgramContract.buildChannelTimeUri(ContentUris.parseId(uri), time, time);
        ContentItem nextRecord = database.getRecording(programsUri);
        if (nextRecord != null && Boolean.TRUE.equals(nextRecord.watchNext)) {
            queueDelimiter();
            queueSeparator();
            long programId = nextRecord.rowId;
            Uri programUri = ContentUris.withAppendedId(ProgramContract.CONTENT_URI, programId);
            Long seekTime = offset;
            HttpRequest action = new HttpRequest(2, programUri, seekTime, null);
            commandQueue.add(action);
            queueState(2);
            if (nextRecord.internalProviderId != null) {
                queueSeek(offset);
            }
            if (trackType == 2) {
                queueDelimiter();
            }
            return true;
        }
        return false;
    }

    @Override
    public final void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
    }

    /**
     * Toggles the debug text. A running overlay is stopped and its view hidden; otherwise a given
     * view is shown and updated from the player. A null view with no overlay running does nothing.
     */
    public final void attachOverlay(TextView textureView) {
        DebugTextViewHelper overlayHandler = this.overlayUpdater;
        if (overlayHandler != null) {
            overlayHandler.stop();
            this.overlayUpdater = null;
            if (textureView != null) {
                textureView.setVisibility(View.GONE);
            }
        } else if (textureView != null) {
            textureView.setVisibility(View.VISIBLE);
            DebugTextViewHelper textUpdater = new DebugTextViewHelper(player, textureView);
            this.overlayUpdater = textUpdater;
            textUpdater.start();
        }
    }

    /**
     * Marks track type 1 (audio in Media3) as enabled again.
     */
    public final void disableTrackType() {
        ExoPlayer exoPlayer = this.player;
        exoPlayer.setTrackSelectionParameters(exoPlayer.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(1, false).build());
    }

    /**
     * A resumed type 3 item returns its resume position; everything else returns the player's
     * duration.
     */
    @Override
    public final long getSavedPosition() {
        if (mediaType == 3 && Boolean.TRUE.equals(resumed)) {
            Long position = resumePosition;
            if (position != null) {
                return position;
            }
        }
        return player.getDuration();
    }

    @Override
    public final void onAvailableCommandsChanged(Player.Commands commands) {
    }

    @Override
    public final Looper getLooper() {
        return player.getApplicationLooper();
    }

    /**
     * Cues reach the screen only once a subtitle view is attached.
     */
    @Override
    public final void onCues(CueGroup cueGroup) {
        SubtitleView view = subtitleView2;
        if (view != null) {
            view.setCues(cueGroup.cues);
        }
    }

    /**
     * On play, records the start time and the start position once (now for types 1 and 2, 0
     * otherwise), and for type 2 schedules ProgramEndTask. On pause, adds the played interval to
     * accumulatedTime and cancels that task.
     */
    @Override
    public final void onIsPlayingChanged(boolean playing) {
        if (playing) {
            long currentTime = System.currentTimeMillis();
            if (startTime == null) {
                startTime = currentTime;
            }
            if (startPosition == null) {
                int type = mediaType;
                startPosition = type != 1 && type != 2 ? 0L : currentTime;
            }
            if (mediaType == 2) {
                ContentItem record = database.getRecording(uri);
                if (record != null) {
                    // Act when the current program ends
                    Handler handler = programEndHandler = new Handler(player.getApplicationLooper());
                    ProgramEndTask task = new ProgramEndTask(this, record);
                    long endTime = record.endTime;
                    long start = getStartPosition();
                    // The delay is the program end minus the current position, so a program ending
                    // at 11:00 with position 10:50 fires in 10 minutes; a negative delay runs the
                    // task at once.
                    handler.postDelayed(task, endTime - (getPlayedTime() + start));
                }
            }
        } else {
            if (startTime != null) {
                long played = accumulatedTime;
                // Playing from 10:00:00 to 10:00:30 after 60 s already played gives a total of 90
                // s.
                accumulatedTime = System.currentTimeMillis() - startTime + played;
                startTime = null;
            }
            if (mediaType == 2) {
                Handler handler = programEndHandler;
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                    programEndHandler = null;
                }
            }
        }
    }

    /**
     * For groups of the Media3 type matching the app bit, returns the first track that is in the
     * group's override, is selected in a non-adaptive group, or has the id stored in trackIds.
     * Types other than 1, 2 and 4 return null.
     */
    @Override
    public final SubtitleTrack getSelectedTrack(int trackType) {
        for (int i = 0; i < this.player.getCurrentTracks().getGroups().size(); i++) {
            ExoPlayer exoPlayer = this.player;
            Integer type = null;
            Tracks.Group group = exoPlayer.getCurrentTracks().getGroups().get(i);
            if (trackType == 1) {
                type = 1;
            } else if (trackType == 2) {
                type = 2;
            } else if (trackType == 4) {
                type = 3;
            }
            TrackGroup trackGroup = group.getMediaTrackGroup();
            boolean adaptive = group.isAdaptiveSupported();
            if (Objects.equals(type, Integer.valueOf(trackGroup.type))) {
                TrackSelectionOverride selectedTrackOverride = exoPlayer.getTrackSelectionParameters().overrides.get(trackGroup);
                for (int j = 0; j < group.length; j++) {
                    Format format = withNormalizedLabel(trackGroup.getFormat(j), i, j);
                    if (selectedTrackOverride != null && selectedTrackOverride.trackIndices.contains(j)) {
                        return toTrackInfo(format, adaptive);
                    }
                    if (!adaptive && group.isTrackSelected(j)) {
                        return toTrackInfo(format, false);
                    }
                    if (Objects.equals(format.id, trackIds.get(Integer.valueOf(trackType)))) {
                        return toTrackInfo(format, adaptive);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Types 1 and 2 clamp start position plus played time into [now − max(elapsed, clockValue),
     * now]. With now 12:00, 30 minutes elapsed and a sum of 11:20, the result is 11:30. Types 3 to
     * 5 return the sum unclamped; other types return Long.MIN_VALUE.
     */
    @Override
    public final long getLivePosition() {
        int type = mediaType;
        if (type != 1 && type != 2) {
            if (type != 3 && type != 4 && type != 5) {
                return Long.MIN_VALUE;
            }
            long start = getStartPosition();
            return getPlayedTime() + start;
        }
        long currentTime = System.currentTimeMillis();
        long elapsed = Math.max(getElapsedTime(), clockValue);
        long start = getStartPosition();
        return Math.min(currentTime, Math.max(currentTime - elapsed, getPlayedTime() + start));
    }

    @Override
    public final ArrayList<SubtitleTrack> getTracks(int trackType) {
        return getTracks2(trackType);
    }

    /**
     * A BehindLiveWindowException anywhere in the cause chain reloads at the default position
     * without touching the ladder. A repeated 3003 error retunes at counts 1 to 3, switches stream
     * type at counts 4 to 7, and is reported on the eighth failure; trackOrder must hold at least
     * four entries.
     */
    @Override
    public final void onPlayerError(PlaybackException e) {
        Throwable throwable = e.getCause();
        while (throwable != null) {
            if (!(throwable instanceof BehindLiveWindowException)) {
                throwable = throwable.getCause();
                continue;
            }
            if (this.player != null) {
                restartPlayback(true, null);
                return;
            }
            return;
        }
        int errorCode;
        // The first three failures retune, provided the stream is not stopping and either a frame
        // was shown, the ladder is already running, or the error is 3002 or 3003.
        if (!stopping && (needsRetune || this.retryCount > 0 || (errorCode = e.errorCode) == 3002 || errorCode == 3003)) {
            int count = this.retryCount;
            if (count < 3) {
                String message = "Error - retune attempt " + (this.retryCount = count + 1) + " of 3";
                CrashlyticsSupport.logException(message, e);
                Log.w("th.a1", message, e);
                retune();
                return;
            }
        }
        // Only 3002 and 3003 go on to retry with trackOrder entries 0 to 3, each time from the
        // current live position.
        int code = e.errorCode;
        if (code == 3002 || code == 3003) {
            int count = this.retryCount;
            // After the plain retunes, try the other stream types in turn
            if (count >= 3 && count < 7) {
                int[] streamTypes = PlaybackController.trackOrder;
                String message = "Error - retune with different type " + streamTypes[count - 3];
                CrashlyticsSupport.logException(message, e);
                Log.w("th.a1", message, e);
                queuePlayback(streamTypes[this.retryCount++ - 3], getLivePosition());
                return;
            }
        }
        // Giving up resets the ladder and reports status 8 with the described message.
        this.retryCount = 0;
        Log.e("th.a1", "Error while opening stream", e);
        CrashlyticsSupport.logException("Error while opening stream", e);
        queueSeparator();
        PlaybackController.PlayerListener listener = this.listener;
        if (listener != null) {
            listener.onStatusChanged(8);
            this.listener.onError(describeError(e), e.errorCode, e);
        }
    }

    /**
     * For a type 1 item asked for type 1 updates, with a state 1 mark and no timeshift buffer,
     * this seeks to 2.1 s before now and queues state 1 instead of pausing. Every other call
     * pauses the player.
     */
    @Override
    public final void subscribeTrackUpdates(int types) {
        super.subscribeTrackUpdates(types);
        if (mediaType == 1 && types == 1) {
            PositionMark storedPosition = positionMark;
            if (storedPosition != null && storedPosition.state == 1 && clockSource == null) {
                onProgress(2, System.currentTimeMillis() - 2100L);
                queueState(1);
                return;
            }
        }
        ExoPlayer exoPlayer = this.player;
        exoPlayer.setPlayWhenReady(false);
    }

    /**
     * Clears stopping, which lets saveWatchProgress run again, and resumes playback only when a
     * surface is attached.
     */
    @Override
    public final void unsubscribeTrackUpdates() {
        super.unsubscribeTrackUpdates();
        stopping = false;
        if (surface != null) {
            ExoPlayer exoPlayer = this.player;
            exoPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * First-play tune with the given DRM and stream type; a missing URI or media client cancels
     * instead.
     */
    @Override
    public final void prepare(Uri uri, String drmScheme, String drmLicenseUrl, Integer streamType, boolean timeshift,
            PlaybackController.StateCallback listener) {
        if (uri != null && mediaClient != null) {
            tune(uri, drmScheme, drmLicenseUrl, streamType, timeshift, true, listener);
            return;
        }
        listener.onCancelled();
    }

    @Override
    public final void onPlaybackSuppressionReasonChanged(int reason) {
    }

    /**
     * Tune with timeshift requested, no DRM, a detected stream type and firstPlay false, so
     * restartPlayback keeps the current position.
     */
    @Override
    public final void loadSource(Uri uri, PlaybackController.StateCallback listener) {
        if (uri != null && mediaClient != null) {
            tune(uri, null, null, null, true, false, listener);
            return;
        }
        listener.onCancelled();
    }

    /**
     * Applies trackIds when the player selects tracks. An empty stored id turns the type off, a
     * stored id that matches a current track wins, and anything else falls back to
     * DefaultTrackSelector.
     */
    public final class PreferredTrackSelector extends DefaultTrackSelector {
        public PreferredTrackSelector(DefaultTrackSelector.Parameters parameters, AdaptiveTrackSelection.Factory trackSelectionFactory) {
            super(parameters, trackSelectionFactory);
        }

        @Override
        public final Pair<ExoTrackSelection.Definition, Integer> selectVideoTrack(MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
                int[][][] formatSupport, int[] mixedMimeTypeAdaptationSupports, DefaultTrackSelector.Parameters params, String selectedAudioLanguage) throws androidx.media3.exoplayer.ExoPlaybackException {
            HashMap ids = LivePlayer.this.trackIds;
            Integer key = 2;
            if (ids.get(key) != null) {
                if ("".equals(ids.get(key))) {
                    return null;
                }
                Pair<ExoTrackSelection.Definition, Integer> defSelection = findPreferredTrack(2, (String) ids.get(key), mappedTrackInfo);
                if (defSelection != null) {
                    return defSelection;
                }
            }
            return super.selectVideoTrack(mappedTrackInfo, formatSupport, mixedMimeTypeAdaptationSupports, params, selectedAudioLanguage);
        }

        @Override
        public final Pair<ExoTrackSelection.Definition, Integer> selectTextTrack(MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
                int[][][] formatSupport, DefaultTrackSelector.Parameters params, String selectedAudioLanguage) throws androidx.media3.exoplayer.ExoPlaybackException {
            HashMap ids = LivePlayer.this.trackIds;
            Integer key = 4;
            if (ids.get(key) != null) {
                if ("".equals(ids.get(key))) {
                    return null;
                }
                // Text is stored under app bit 4 but matched against Media3 renderer type 3.
                Pair<ExoTrackSelection.Definition, Integer> pair = findPreferredTrack(3, (String) ids.get(key), mappedTrackInfo);
                if (pair != null) {
                    return pair;
                }
            }
            return super.selectTextTrack(mappedTrackInfo, formatSupport, params, selectedAudioLanguage);
        }

        @Override
        public final Pair<ExoTrackSelection.Definition, Integer> selectAudioTrack(MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
                int[][][] formatSupport, int[] mixedMimeTypeAdaptationSupports, DefaultTrackSelector.Parameters params) throws androidx.media3.exoplayer.ExoPlaybackException {
            HashMap ids = LivePlayer.this.trackIds;
            Integer key = 1;
            if (ids.get(key) != null) {
                if ("".equals(ids.get(key))) {
                    return null;
                }
                Pair<ExoTrackSelection.Definition, Integer> chosen = findPreferredTrack(1, (String) ids.get(key), mappedTrackInfo);
                if (chosen != null) {
                    return chosen;
                }
            }
            return super.selectAudioTrack(mappedTrackInfo, formatSupport, mixedMimeTypeAdaptationSupports, params);
        }

        /**
         * Returns a fixed single-track selection, with its renderer index, for the first track
         * whose normalized id equals id among renderers of the given Media3 type; returns null
         * when nothing matches.
         */
        public final Pair<ExoTrackSelection.Definition, Integer> findPreferredTrack(int trackType, String id,
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo) {
            if (id != null) {
                for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                    if (mappedTrackInfo.getRendererType(i) == trackType) {
                        TrackGroupArray groups = mappedTrackInfo.getTrackGroups(i);
                        for (int j = 0; j < groups.length; j++) {
                            TrackGroup group = groups.get(j);
                            for (int k = 0; k < group.length; k++) {
                                if (Objects.equals(LivePlayer.withNormalizedLabel(group.getFormat(k), Integer.valueOf(j), Integer.valueOf(k)).id, id)) {
                                    return Pair.create(new ExoTrackSelection.Definition(group, new int[]{k}, 0), i);
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Opens each URI with a reader chosen by scheme. file or no scheme uses a FileDataSource, smb
     * and content use storage-backed sources rooted at the URI's parent, and anything else uses
     * the upstream HTTP source. Readers are created once and reused, so the share root comes from
     * the first smb or content URI opened.
     */
    public static final class RoutingDataSource implements DataSource {
        public FileDataSource fileSource;
        public ContentDataSource3 smbSource;
        public ContentDataSource2 contentSource;
        public DataSource activeSource;
        public UriStorage shareSession;
        public final Context context;
        public final DataSource upstream;
        /**
         * Transfer listeners added so far, replayed onto readers created later by addListenersTo.
         */
        public final ArrayList listeners;

        public RoutingDataSource(Context appContext, DataSource upstream) {
            this.context = appContext;
            this.upstream = upstream;
            this.listeners = new ArrayList<>();
        }

        public final void addListenersTo(BaseDataSource target) {
            for (int i = 0; i < this.listeners.size(); i++) {
                target.addTransferListener((TransferListener) this.listeners.get(i));
            }
        }

        /**
         * Closes the active reader, then disconnects the share session; the finally blocks clear
         * both fields even when closing throws.
         */
        @Override
        public final void close() throws IOException {
            DataSource source = this.activeSource;
            if (source != null) {
                try {
                    source.close();
                } finally {
                    this.activeSource = null;
                }
            }
            UriStorage session = this.shareSession;
            if (session != null) {
                try {
                    session.disconnect();
                } finally {
                    this.shareSession = null;
                }
            }
        }

        @Override
        public final long open(DataSpec dataSpec) throws IOException {
            Uri dataUri = dataSpec.uri;
            String scheme = dataUri.getScheme();
            if (!"file".equals(scheme) && !TextUtils.isEmpty(scheme)) {
                Context context = this.context;
                if ("smb".equals(scheme)) {
                    if (this.smbSource == null) {
                        this.smbSource = new ContentDataSource3();
                        UriStorage storage = this.shareSession = new UriStorage(context, dataUri.toString()
                            .replace(dataUri.getLastPathSegment(), ""));
                        ContentDataSource3 source = this.smbSource;
                        source.storage = storage;
                        this.addListenersTo(source);
                    }
                    this.activeSource = this.smbSource;
                } else if ("content".equals(scheme)) {
                    if (this.contentSource == null) {
                        this.contentSource = new ContentDataSource2();
                        UriStorage storage = this.shareSession = new UriStorage(context, dataUri.toString()
                            .replace(dataUri.getLastPathSegment(), ""));
                        ContentDataSource2 source = this.contentSource;
                        source.storage = storage;
                        this.addListenersTo(source);
                    }
                    this.activeSource = this.contentSource;
                } else {
                    this.activeSource = this.upstream;
                }
            } else {
                if (this.fileSource == null) {
                    this.addListenersTo(this.fileSource = new FileDataSource());
                }
                this.activeSource = this.fileSource;
            }
            return this.activeSource.open(dataSpec);
        }

        /**
         * Always empty, even when the upstream HTTP source is active.
         */
        @Override
        public final Map getResponseHeaders() {
            return Collections.EMPTY_MAP;
        }

        /**
         * Valid only after open has chosen a reader.
         */
        @Override
        public final int read(byte[] buffer, int offset, int length) throws IOException, AssetDataSource.AssetDataSourceException,
                ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
                HttpDataSource.HttpDataSourceException, RawResourceDataSource.RawResourceDataSourceException,
                UdpDataSource.UdpDataSourceException, EOFException {
            return this.activeSource.read(buffer, offset, length);
        }

        @Override
        public final Uri getUri() {
            DataSource source = this.activeSource;
            if (source != null) {
                return source.getUri();
            }
            return null;
        }

        /**
         * Also given to the file and smb readers when they already exist; readers created later
         * get it through listeners.
         */
        @Override
        public final void addTransferListener(TransferListener listener) {
            this.upstream.addTransferListener(listener);
            this.listeners.add(listener);
            BaseDataSource sourceChain = this.fileSource;
            if (sourceChain != null) {
                sourceChain.addTransferListener(listener);
            }
            BaseDataSource smbChain = this.smbSource;
            if (smbChain != null) {
                smbChain.addTransferListener(listener);
            }
        }

        /**
         * Each data source gets a fresh HTTP source from the OkHttp factory.
         */
        public static final class Factory implements DataSource.Factory {
            public final Context context;
            public final OkHttpDataSource.Factory sourceFactory;

            public Factory(Context appContext, OkHttpDataSource.Factory sourceFactory) {
                this.context = appContext;
                this.sourceFactory = sourceFactory;
            }

            @Override
            public final DataSource createDataSource() {
                DataSource upstream = this.sourceFactory.createDataSource();
                Context context = this.context;
                return new RoutingDataSource(context, upstream);
            }
        }
    }

    /**
     * Disconnects a single storage session on AsyncTask's background thread; any other number of
     * arguments is ignored.
     */
    public static final class CloseShareTask extends AsyncTask {
        @Override
        public final Object doInBackground(Object[] params) {
            UriStorage[] storages = (UriStorage[]) params;
            if (storages.length == 1) {
                UriStorage storage = storages[0];
                if (storage != null) {
                    storage.disconnect();
                }
            }
            return null;
        }
    }
}
