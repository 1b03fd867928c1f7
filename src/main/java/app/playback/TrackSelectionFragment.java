/*
 * Shows a leanback guided-step list for choosing a playback track of one type: an automatic or off
 * entry, one checkable entry per track from the arguments, then offset, external-subtitle and
 * caption-settings actions. onCreate reads the arguments and, when external subtitles are allowed,
 * starts a subtitle search by TMDB id or by a cleaned title, season and episode. A click on an
 * entry either selects a track on the player through playerListener, opens the offset dialog,
 * launches a file picker whose result goes through applyTrack, or fetches an extra track's file
 * into the subtitle client's cache before applying it. Offset changes update the offset action and
 * are forwarded to uiListener.
 */
package app.playback;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import api.subtitles.FileRef;
import app.ui.PlaybackFragment;
import search.SearchListener;
import se.elvinix.tvlibrary.core.ui.PathSelectorActivity;
import se.quanotec.sparkle.R;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import app.settings2.SettingsStore;

public class TrackSelectionFragment extends GuidedStepSupportFragment implements OffsetDialogFragment.OffsetListener {

    /**
     * Fixed actions use negative ids so they never clash with track actions, whose ids are their
     * non-negative positions in tracks.
     */
    private final static long ACTION_AUTO = -1;
    private final static long ACTION_OFF = -2;
    private final static long ACTION_CHANGE_OFFSET = -3;
    private final static long ACTION_TRACK_EXTERNAL = -4;
    private final static long ACTION_TRACK_CUSTOMIZE = -5;

    /**
     * Picks a MIME type from the extension of the last path segment, e.g. a path ending in .webvtt
     * gives text/vtt. The check is case-sensitive, so .SRT gives null, as does a URI with no path
     * segment.
     */
    public static String guessSubtitleMime(TrackSelectionFragment instance, String file) {
        Uri uri = Uri.parse(file);
        if (uri.getLastPathSegment() != null) {
            if (uri.getLastPathSegment().endsWith(".srt")) {
                return "application/x-subrip";
            } else if (uri.getLastPathSegment().endsWith(".ssa") || uri.getLastPathSegment().endsWith(".ass")) {
                return "text/x-ssa";
            } else if (uri.getLastPathSegment().endsWith(".ttml")) {
                return "application/ttml+xml";
            } else if (uri.getLastPathSegment().endsWith(".vtt") || uri.getLastPathSegment().endsWith(".webvtt")) {
                return "text/vtt";
            }
        }

        // Unknown extension
        return null;
    }

    /**
     * Only a text track (type 4) with a non-null MIME type is applied: the player selects it by
     * id, stores the file URI and track as its track selection and, when media is loaded, queues
     * playback again at getLivePosition(). The list is popped in every case unless the fragment
     * manager has already saved its state, where popping would throw.
     */
    public static void applyTrack(TrackSelectionFragment instance, String file, SubtitleTrack subtitleTrack) {
        if (instance.playerListener != null) {
            // Track type 4: text
            if (subtitleTrack.type == 4) {
                PlaybackController playerAdapter = instance.playerListener.fragment.player;
                PlaybackController.TrackSelection selection = new PlaybackController.TrackSelection(Uri.parse(file), subtitleTrack);
                // A file whose extension guessSubtitleMime did not recognise is skipped here, but
                // the list still closes below.
                if (subtitleTrack.mimeType != null) {
                    playerAdapter.selectTrack(4, subtitleTrack.id);
                    playerAdapter.trackSelection = selection;
                    if (playerAdapter.uri != null) {
                        playerAdapter.queuePlayback(null, playerAdapter.getLivePosition());
                    }
                }
            }
        }

        if (!instance.getParentFragmentManager().isStateSaved()) {
            instance.getParentFragmentManager().popBackStack();
        }
    }

    /**
     * Taken from the first track, or 4 (text) when the list is empty; it decides which trailing
     * actions onCreateActions adds.
     */
    public int trackType;
    public ArrayList<SubtitleTrack> tracks;
    /**
     * Holds tracks beyond the argument list; a click on an action id at or past tracks.size()
     * reads the entry at id minus tracks.size().
     */
    public ArrayList extraTracks;
    /**
     * A null id marks the automatic or off entry as checked instead of a track.
     */
    public String selectedTrackId;
    public Boolean allowAutomaticTrack;
    public Boolean allowDisableTrack;
    public Boolean allowExternalSubtitles;
    public SubtitleClient subtitleSearcher;
    /**
     * playerListener reaches the player for track changes, while uiListener only receives the
     * offset callbacks.
     */
    public PlaybackFragment.PlaybackControls playerListener;
    public PlaybackFragment.PlaybackControls uiListener;

    /**
     * Offset in milliseconds shown on the offset action and passed to the offset dialog when it
     * opens.
     */
    public long offsetMs;

    @Override
    public final void onOffsetApplied(int trackType, long offsetMs) {
        if (uiListener != null) {
            uiListener.onOffsetApplied(trackType, offsetMs);
        }
    }

    @Override
    public final void onOffsetChanged(int trackType, long offsetMs) {
        this.offsetMs = offsetMs;

        GuidedAction action = findActionById(ACTION_CHANGE_OFFSET);
        if (action != null) {
            action.setDescription(OffsetDialogFragment.formatOffset(getActivity(), offsetMs));
            int actionPosition = findActionPositionById(action.getId());
            notifyActionChanged(actionPosition);
        }

        if (uiListener != null) {
            uiListener.onOffsetChanged(trackType, offsetMs);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The arguments must contain tracks_key; the list read here is dereferenced straight away
        // by isEmpty().
        Bundle b = getArguments();
        tracks = b.getParcelableArrayList("tracks_key");
        selectedTrackId = b.getString("selected_track_key");
        offsetMs = b.getLong("offset_key", 0);
        allowAutomaticTrack = b.getBoolean("allow_automatic_track", false);
        allowDisableTrack = b.getBoolean("allow_disable_track", false);
        allowExternalSubtitles = b.getBoolean("allow_external_subtitles", false);
        trackType = !tracks.isEmpty() ? tracks.get(0).type : 4;

        if (allowExternalSubtitles) {
            SettingsStore settings = new TvSettings(getActivity());

            String username = null;
            String password = null;
            // Credentials are passed only when authentication is switched on and both username and
            // password are non-empty; otherwise the client gets two nulls.
            if (settings.preferences.getBoolean("subtitle_external_opensubtitles_authentication", false)) {
                String configuredUsername = settings.getOpenSubtitlesUsername();
                String configuredPassword = settings.getOpenSubtitlesPassword();
                if (!TextUtils.isEmpty(configuredUsername) && !TextUtils.isEmpty(configuredPassword)) {
                    username = settings.getOpenSubtitlesUsername();
                    password = settings.getOpenSubtitlesPassword();
                }
            }

            // Falls back to the device's language code, e.g. en, when no subtitle language is
            // configured.
            String locale = settings.getOpenSubtitlesLanguage();
            if (locale == null) {
                locale = Locale.getDefault().getLanguage();
            }

            // The search starts right away, and its results go to a SearchListener bound to this
            // fragment.
            SearchListener searchListener = new SearchListener(this);
            subtitleSearcher = new SubtitleClient(getActivity(), username, password, locale);

            // A TMDB id takes precedence: when one is present the title, season and episode are
            // never read and only the ids are searched.
            Integer tmdbId = null;
            Integer tmdbParentId = null;
            if (b.containsKey("search_external_track_tmdb_id")) {
                tmdbId = b.getInt("search_external_track_tmdb_id");
            }
            if (b.containsKey("search_external_track_parent_tmdb_id")) {
                tmdbParentId = b.getInt("search_external_track_parent_tmdb_id");
            }
            if (tmdbId != null) {
                if (tmdbParentId != null) {
                    subtitleSearcher.searchSubtitles(tmdbId, tmdbParentId, null, null, null, searchListener);
                } else {
                    subtitleSearcher.searchSubtitles(tmdbId, null, null, null, null, searchListener);
                }
            } else {
                // Without an id, the title is cut to the first group of titlePrefixPattern when it
                // matches, then every parenthesised part and the whitespace before it is removed,
                // e.g. "Heat (1995)" becomes "Heat".
                String title = null;
                if (b.containsKey("search_external_track_title")) {
                    title = b.getString("search_external_track_title");
                    Pattern p = DeviceUtils.titlePrefixPattern;
                    Matcher matcher = p.matcher(title);
                    if (matcher.find() && matcher.groupCount() > 0) {
                        String prefix = matcher.group(1);
                        if (prefix != null) {
                            title = prefix;
                        }
                    }
                    // Strip parenthesized parts from title
                    title = title.replaceAll("\\s*\\([^\\)]+\\)", "");
                }
                // Season and episode stay null when absent, so the search is not narrowed by them.
                Integer season = null;
                if (b.containsKey("search_external_track_season")) {
                    season = b.getInt("search_external_track_season");
                }
                Integer episode = null;
                if (b.containsKey("search_external_track_episode")) {
                    episode = b.getInt("search_external_track_episode");
                }

                // The parent id still goes along with a title search when only the item's own id
                // is missing.
                if (tmdbParentId != null) {
                    subtitleSearcher.searchSubtitles(null, tmdbParentId, title, season, episode, searchListener);
                } else {
                    subtitleSearcher.searchSubtitles(null, null, title, season, episode, searchListener);
                }
            }
        }

        // super.onCreate comes last because GuidedStepSupportFragment builds its action list there
        // through onCreateActions, which needs tracks and the flags read above.
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The background is the standard guided-step layout, recoloured with the light
        // playback-controls colour.
        View messageBoxView = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
        messageBoxView.setBackgroundColor(getResources().getColor(R.color.lb_playback_controls_background_light));
        return messageBoxView;
    }

    @Override
    public final void onCreateActions(java.util.List<GuidedAction> list, Bundle savedInstanceState) {
        // Auto wins over off: when both are allowed only auto is added. Either one is checked when
        // no track id is selected.
        if (allowAutomaticTrack) {
            GuidedAction.Builder action = new GuidedAction.Builder(getActivity());
            action.id(ACTION_AUTO);
            action.title(getString(R.string.player_track_auto));
            action.checkSetId(1);
            action.checked(selectedTrackId == null);
            list.add(action.build());
        } else if (allowDisableTrack) {
            // Add off action before track actions
            GuidedAction.Builder action = new GuidedAction.Builder(getActivity());
            action.id(ACTION_OFF);
            action.title(getString(R.string.player_closed_captions_off));
            action.checkSetId(1);
            action.checked(selectedTrackId == null);
            list.add(action.build());
        }

        for (int i = 0; i < tracks.size(); i++) {
            boolean selected = TextUtils.equals(tracks.get(i).id, selectedTrackId);

            SubtitleTrack subtitleTrack = tracks.get(i);
            GuidedAction.Builder optionAction = new GuidedAction.Builder(getActivity());
            // The action id is the track's index i, which onGuidedActionClicked maps back into
            // tracks.
            optionAction.id(i);

            // If another track has the same title, use the detailed title
            String formatted = subtitleTrack.formatTitle(i, getActivity(), false);
            // Compares this track's short title with every other track's; e.g. two tracks that
            // both format to the same language name both switch to the detailed form, while a
            // unique title keeps the short form. formatTitle runs once per pair, so the work grows
            // with the square of the track count.
            boolean duplicate = false;
            for (int j = 0; j < tracks.size(); j++) {
                if (i != j) {
                    String otherFormatted = tracks.get(j).formatTitle(j, getActivity(), false);
                    if (Objects.equals(formatted, otherFormatted)) {
                        duplicate = true;
                        break;
                    }
                }
            }
            optionAction.title(subtitleTrack.formatTitle(i, getActivity(), duplicate));

            optionAction.checkSetId(1);
            optionAction.checked(selected);
            list.add(optionAction.build());
        }

        // Add offset change action last (track type 1: audio)
        if (!tracks.isEmpty() && trackType == 1) {
            String title = trackType == 1 ? getString(R.string.player_audio_offset) : getString(R.string.player_closed_captions_offset);
            // The description starts with the current offsetMs and is later rewritten by
            // onOffsetChanged.
            String description = OffsetDialogFragment.formatOffset(getActivity(), offsetMs);

            GuidedAction action = new GuidedAction.Builder(getActivity()).id(ACTION_CHANGE_OFFSET).title(title).description(description).build();
            list.add(action);
        }

        // Add custom closed captions actions (track type 4: text)
        if (trackType == 4) {
            // The external-file action needs both a text list and permission for external
            // subtitles; its description lists the same extensions the picker filters on.
            if (allowExternalSubtitles) {
                String title = getString(R.string.player_closed_captions_external);
                String description = getString(R.string.player_closed_captions_external_description, ".ass, .srt, .ssa, .ttml, .vtt, .webvtt");

                GuidedAction action = new GuidedAction.Builder(getActivity()).id(ACTION_TRACK_EXTERNAL).title(title).description(description).build();
                list.add(action);
            }

            // Caption customisation is offered in every text list, with or without external
            // subtitles.
            String title = getString(R.string.player_closed_captions_customize);
            String description = getString(R.string.player_closed_captions_customize_description);

            GuidedAction action = new GuidedAction.Builder(getActivity()).id(ACTION_TRACK_CUSTOMIZE).title(title).description(description).build();
            list.add(action);
        }
    }

    @Override
    public final void onGuidedActionFocused(GuidedAction action) {
    }

    /**
     * Moves the list selection to the checked actions.
     */
    public final void restoreSelection() {
        // When several actions are checked, the last one in list order ends up selected, since
        // each match overwrites the grid's selected position.
        for (GuidedAction action : getActions()) {
            if (action.isChecked()) {
                int position = findActionPositionById(action.getId());
                getGuidedActionsStylist().getActionsGridView().setSelectedPosition(position);
            }
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs once the view exists, because the selection is set on the actions grid view.
        restoreSelection();
    }

    /**
     * Registered in a field initializer, so registration happens while the fragment is
     * constructed, before it starts, as the Activity Result API needs. The picker returns the
     * chosen path in the result intent's action string. A track is built from it with md5Hex of
     * the path as id, no title or language, -1 for the unknown audio and video properties, and is
     * handed to applyTrack.
     */
    public final androidx.activity.result.ActivityResultLauncher trackPicker = (androidx.activity.result.ActivityResultLauncher) registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> {
        androidx.activity.result.ActivityResult activityResult = result;
        if (activityResult != null && activityResult.getResultCode() == Activity.RESULT_OK) {
            Intent data = activityResult.getData();
            if (data != null && data.getAction() != null) {
                String file = data.getAction();

                // Uses the list's own track type; applyTrack ignores any type but 4.
                int trackType = this.trackType;
                String id = DeviceUtils.md5Hex(data.getAction());
                String title = null;
                String language = null;
                // A null MIME type from an unknown extension makes applyTrack skip the track.
                String mimeType = guessSubtitleMime(this, file);
                int selectionFlags = 0;
                int selectedAudioIndex = -1;
                int channelCount = -1;
                int sampleRate = -1;
                int width = -1;
                int height = -1;
                int bitRateVideo = -1;
                float frameRate = 0.0F;
                float pixelWidthHeightRatio = 1.0F;
                SubtitleTrack track = new SubtitleTrack(trackType, id, false, title, language, mimeType, selectionFlags, selectedAudioIndex, channelCount, sampleRate, width, height, bitRateVideo, frameRate, pixelWidthHeightRatio);

                applyTrack(this, file, track);
            }
        }
    });

    @Override
    public final void onGuidedActionClicked(GuidedAction action) {
        // Negative ids pick one of the fixed actions; any other id is a track index.
        int itemId = (int) action.getId();
        if (itemId == ACTION_CHANGE_OFFSET) {
            Bundle args = new Bundle();
            args.putLong("offset_key", offsetMs);

            OffsetDialogFragment dialogFragment = new OffsetDialogFragment();
            dialogFragment.setArguments(args);
            dialogFragment.listener = this;
            dialogFragment.show(getParentFragmentManager(), null);
        } else if (itemId == ACTION_TRACK_EXTERNAL) {
            // Opens the path selector limited to subtitle extensions; the chosen file comes back
            // through trackPicker.
            Intent intent = new Intent(getActivity(), PathSelectorActivity.class);
            intent.putExtra("select_mode", 1);
            intent.putExtra("select_description", getString(R.string.player_closed_captions_external));
            ArrayList<String> extensions = new ArrayList<>(Arrays.asList("ass", "srt", "ssa", "ttml", "vtt", "webvtt"));
            intent.putStringArrayListExtra("file_filter", extensions);
            trackPicker.launch(intent);
        } else if (itemId == ACTION_TRACK_CUSTOMIZE) {
            // Opens the system caption settings, shows a message if no activity handles them, and
            // closes this list either way.
            Intent intent = new Intent(Settings.ACTION_CAPTIONING_SETTINGS);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                DeviceUtils.showMessage(getActivity(), getString(R.string.player_closed_captions_customize_fail), null);
            }
            getParentFragmentManager().popBackStack();
        } else {
            // id ends as null for automatic selection, an empty string to turn the track type off,
            // or the chosen track's id.
            String id = null;
            if (itemId == ACTION_AUTO) {
                id = null;
            } else if (itemId == ACTION_OFF) {
                id = "";
            } else {
                // Indices past the argument list address extraTracks, e.g. with 3 tracks action 4
                // reads the entry at index 1. That branch fetches a file and returns before the
                // direct selection below.
                if (itemId < tracks.size()) {
                    id = tracks.get(itemId).id;
                } else {
                    SubtitleTrack extraTrack = (SubtitleTrack) extraTracks.get(itemId - tracks.size());
                    if (extraTrack != null) {
                        SubtitleClient client = subtitleSearcher;
                        // The extra track's id must be a numeric file id, or Integer.parseInt
                        // throws.
                        int fileId = Integer.parseInt(extraTrack.id);
                        SubtitleClient.OnFetchListener fetchListener = new SubtitleClient.OnFetchListener() {
                            @Override
                            public void onResult(int result, SubtitleClient.CachedFile file) {
                                // Results that arrive after the fragment is detached are dropped,
                                // because handling them needs getActivity and the fragment
                                // manager.
                                if (!TrackSelectionFragment.this.isAdded()) {
                                    return;
                                }
                                // Result 1: fetched, 3: quota exceeded, 4: unauthorized
                                if (result == 1 && file != null && file.file != null) {
                                    // Turns the file's absolute path into a file-scheme URI
                                    // string, so guessSubtitleMime can read the extension from its
                                    // last path segment.
                                    String fileUri = String.format("%s://%s", ContentResolver.SCHEME_FILE, file.file.getAbsoluteFile());

                                    int trackType = extraTrack.type;
                                    String id = extraTrack.id;
                                    String title = extraTrack.label;
                                    String language = extraTrack.language;
                                    String mimeType = guessSubtitleMime(TrackSelectionFragment.this, fileUri);
                                    int selectionFlags = extraTrack.selectionFlags;
                                    int channelCount = -1;
                                    int sampleRate = -1;
                                    int width = -1;
                                    int height = -1;
                                    int bitRate = -1;
                                    float frameRate = 0.0F;
                                    float pixelWidthHeightRatio = 1.0F;
                                    boolean selected = false;

                                    // Audio and video properties are copied only for the matching
                                    // track type; other types keep the -1, 0 and 1 defaults set
                                    // above.
                                    int selectedAudioIndex = -1;
                                    // Track type 1: audio, 2: video
                                    if (trackType == 1) {
                                        selectedAudioIndex = extraTrack.getAudioIndex();
                                        channelCount = extraTrack.channelCount;
                                        sampleRate = extraTrack.sampleRate;
                                    } else if (trackType == 2) {
                                        width = extraTrack.getWidth();
                                        height = extraTrack.getHeight();
                                        bitRate = extraTrack.videoBitRate;
                                        frameRate = extraTrack.getFrameRate();
                                        pixelWidthHeightRatio = extraTrack.getPixelWidthHeightRatio();
                                    }
                                    SubtitleTrack subtitleTrack = new SubtitleTrack(trackType, id, selected, title, language, mimeType, selectionFlags, selectedAudioIndex, channelCount, sampleRate, width, height, bitRate, frameRate, pixelWidthHeightRatio);

                                    applyTrack(TrackSelectionFragment.this, fileUri, subtitleTrack);
                                } else {
                                    // Any result other than 1, or a missing file, shows an error:
                                    // 3 and 4 get their own messages and every other code the
                                    // generic one.
                                    int messageId;
                                    if (result == 3) {
                                        messageId = R.string.notification_subtitles_error_quota_exceeded;
                                    } else if (result == 4) {
                                        messageId = R.string.notification_subtitles_error_unauthorized;
                                    } else {
                                        messageId = R.string.notification_subtitles_error_unknown;
                                    }
                                    DeviceUtils.showMessage(getActivity(), getString(R.string.notification_subtitles_error), getString(messageId));
                                }
                            }
                        };

                        // Use a cached download when available
                        String fileKey = DeviceUtils.md5Hex(String.valueOf(fileId));
                        // Cached files whose names start with md5Hex of the file id are checked
                        // first; otherwise the client's cache path for that id is used.
                        File[] cachedFiles = client.cacheDir.listFiles(new PrefixFileFilter(fileKey));
                        File subtitleFile;
                        if (cachedFiles != null && cachedFiles.length > 0) {
                            subtitleFile = cachedFiles[0];
                        } else {
                            // That path is also the file handed to DownloadCallback below when
                            // nothing exists there yet.
                            subtitleFile = client.getCacheFile(fileId, null);
                        }
                        // An existing file is reported as result 1 through the client's handler,
                        // so the listener runs later rather than inside this click.
                        if (subtitleFile.exists()) {
                            client.handler.post(() -> fetchListener.onResult(1, new SubtitleClient.CachedFile(subtitleFile)));
                            return;
                        }

                        // Otherwise the file id goes as a JSON body in a POST to the subtitle
                        // service's download endpoint, using the client's headers and HTTP client.
                        // DownloadCallback gets the listener, target file and id along with the
                        // response.
                        String body = new com.google.gson.Gson().toJson(new FileRef(fileId));
                        okhttp3.MediaType mediaType = SubtitleClient.JSON_MEDIA_TYPE;
                        okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(body, mediaType);
                        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
                        requestBuilder.url(Uri.parse("https://api.opensubtitles.com/api/v1/").buildUpon()
                                .appendEncodedPath("download").build().toString());
                        requestBuilder.headers(client.getHeaders());
                        requestBuilder.method("POST", requestBody);
                        okhttp3.Request request = requestBuilder.build();
                        okhttp3.OkHttpClient httpClient = client.client;
                        httpClient.newCall(request).enqueue(new DownloadCallback(client, fetchListener, subtitleFile, fileId));
                    }
                    // Returns without popping, so the list stays open after a failed fetch and is
                    // closed by applyTrack after a successful one.
                    return;
                }
            }

            // Tracks from the argument list, auto and off are selected on the player by type and
            // id, then the list closes.
            if (playerListener != null) {
                playerListener.fragment.player.selectTrack(trackType, id);
            }

            getParentFragmentManager().popBackStack();
        }
    }
}
