package app.ui;

import android.content.ContentUris;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.leanback.app.PlaybackSupportFragmentGlueHost;
import androidx.leanback.app.VideoSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.lifecycle.MutableLiveData;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;

import app.playback.LivePlayer;
import app.playback.PlaybackControlGlue;
import app.playback.PlaybackController;
import app.playback.PlaybackTicker;
import se.elvinix.tvlibrary.core.ui.view.ItemList;

/**
 * Full-screen player fragment. It plays the "playback_uri" argument through a LivePlayer on the
 * video surface and shows the playback controls. PlayerActivity hosts it for movies, episodes and
 * recordings (arguments sync_internal, playback_type, playback_position, playback_uri);
 * EpgPlaybackFragment extends it for live TV.
 */
public class PlaybackFragment extends BrowseFragment implements View.OnKeyListener {

    /**
     * Id of the container the playback fragment is added to; BrowsableChangeHandler looks the
     * fragment up by it.
     */
    public static final int PLAYBACK_FRAGMENT_ID = se.quanotec.sparkle.R.id.player_container;
    public static final int errorContainerId = PLAYBACK_FRAGMENT_ID;

    public int syncInterval;
    public int playbackType;
    public long playbackPosition;
    public Uri currentUri;
    /** The "playback_uri" argument, played once the view exists; currentUri is what plays. */
    public Uri startUri;

    public PlaybackController player;
    public ExoPlayer mediaPlayer;
    public PlaybackTicker playbackAdapter;
    public PlaybackControls playbackControls;
    public ActionHelper actionHelper;
    public SurfaceView videoView;

    public boolean controlsVisible;
    /** Set while the video is laid out at explicit bounds; null while a resize is being applied. */
    public Long lastResizeTime;
    /** Guide offsets that arrived before the video had explicit bounds. */
    public final ArrayList<Point> pendingOffsets = new ArrayList<>();
    /** Channel number typed so far, or null. */
    public String channelInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        syncInterval = arguments.getInt("sync_internal", 0);
        playbackType = arguments.getInt("playback_type", 0);
        playbackPosition = arguments.getLong("playback_position", 0L);
        startUri = !TextUtils.isEmpty(arguments.getString("playback_uri")) ? Uri.parse(arguments.getString("playback_uri")) : null;

        LivePlayer livePlayer = new LivePlayer(requireActivity());
        livePlayer.syncMode = syncInterval;
        livePlayer.listener = new PlayerStateListener(this);
        player = livePlayer;
        mediaPlayer = livePlayer.player;
        playbackAdapter = createPlayerAdapter(livePlayer);
        mediaPlayer.addListener(playbackAdapter.playerListener);
        playbackControls = new PlaybackControls(this, playbackAdapter);
        playbackControls.setHost(new PlaybackSupportFragmentGlueHost(this));
        setOnKeyInterceptListener(this);
        setBackgroundType(BG_NONE);
        // Playback settings that change while playing restart the item with the new settings.
        final Long changedBefore = PlaybackLiveState.getInstance().playbackChanged.getValue();
        PlaybackLiveState.getInstance().playbackChanged.observe(this, value -> {
            if (value != null && !value.equals(changedBefore)) {
                restartPlayback();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        videoView = getSurfaceView();
        // The player adapter attaches the surface and tracks whether one exists.
        videoView.getHolder().addCallback(playbackAdapter.playerListener);
        // The player's subtitles are drawn over the video
        androidx.media3.ui.SubtitleView subtitles = new androidx.media3.ui.SubtitleView(requireContext());
        ((ViewGroup) videoView.getParent()).addView(subtitles, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((LivePlayer) player).subtitleView2 = subtitles;
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onPlayerViewReady();
        // Live TV without a uri resumes its default channel (EpgPlaybackFragment.playUri)
        if (savedInstanceState == null || currentUri == null) {
            playUri(startUri);
        }
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    /**
     * Builds the leanback player adapter for the controls. Subclasses return their own ticker.
     */
    public PlaybackTicker createPlayerAdapter(LivePlayer player) {
        return new PlaybackTicker(player);
    }

    /**
     * Called once the view exists; sets up the controls row.
     */
    public void onPlayerViewReady() {
        initControlsView((ViewGroup) getView());
        initOverlayView((ViewGroup) getView());
    }

    public void initControlsView(ViewGroup root) {
        if (root != null) {
            root.setOnKeyListener(this);
        }
    }

    public void initOverlayView(ViewGroup root) {
        hideControlsOverlay(false);
    }

    public void playUri(Uri uri) {
        setCurrentUri(uri);
        // The details of what is on now (channel and programme) load with the item
        getCurrentProgram(uri);
        startPlayback(uri);
    }

    public void setCurrentUri(Uri uri) {
        this.currentUri = uri;
    }

    /**
     * Queues the item on the player: a separator, the item and a delimiter, then the resume seek
     * when a position was passed in. playback_type names the item (1 recording, 2 movie, 3
     * episode); without one the uri is a channel or a program of the guide.
     */
    public void startPlayback(Uri uri) {
        if (uri == null) {
            return;
        }
        player.uri = uri;
        player.mediaType = playbackType > 0 ? playbackType + 2 : app.settings.UriHelper.isProgramUri(uri) ? 2 : 1;
        player.queuePlayback(null, playbackPosition);
        // The queued delimiter starts playback: the controls' play/pause state follows it
        playbackAdapter.started = true;
        playbackPosition = 0L;
    }

    public void restartPlayback() {
        if (currentUri != null) {
            startPlayback(currentUri);
        }
    }

    public void resumePlayback() {
        playbackAdapter.play();
    }

    /**
     * The player reports its status codes here (2 playing, 4 ended, 8 error).
     */
    public void onPlayerStateChanged(int state) {
        playbackControls.updateControls();
        if (state == 4) {
            maybeShowNextEpisode();
        }
    }

    public void maybeShowNextEpisode() {
    }

    public void onPlaybackPrepared() {
        playbackControls.updateControls();
    }

    public void onPlaybackPaused() {
    }

    public void onCustomAction() {
    }

    public void onMenuSettingsChanged() {
    }

    public void onThemeChanged() {
    }

    /**
     * End of the item playing now, for skip next; null when there is none.
     */
    public Long getProgramEnd() {
        return null;
    }

    /**
     * Start of the item before the given time, for skip previous; null when there is none.
     */
    public Long getPreviousProgramStart(long time) {
        return null;
    }

    public ContentInfo loadContentInfo(Uri uri, long time) {
        return null;
    }

    public ContentInfo getCurrentProgram(Uri uri) {
        return loadContentInfo(uri, System.currentTimeMillis());
    }

    public void showDetails(ContentInfo details) {
        updateDetailsView(details);
    }

    /**
     * Binds the details to the details view; returns it, or null when nothing is shown.
     */
    public View updateDetailsView(ContentInfo details) {
        return null;
    }

    public View bindProgramDetails(ContentInfo details) {
        return updateDetailsView(details);
    }

    public boolean isPreviewMode() {
        View view = getView();
        return view != null && view.getLayoutParams() instanceof FrameLayout.LayoutParams
                && view.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Lays the player out at the given size and margins; -1, -1 restores full screen.
     */
    public void setVideoBounds(int width, int height, int left, int top) {
        View view = getView();
        if (view == null || !(view.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.width = width;
        params.height = height;
        params.setMarginStart(left);
        params.topMargin = top;
        view.setLayoutParams(params);
        updateVideoLayout();
    }

    public void updateVideoLayout() {
        if (videoView != null) {
            videoView.requestLayout();
        }
    }

    /**
     * With hide true the controls overlay is hidden, otherwise it is shown.
     */
    public void onControlsVisibilityChanged(boolean hide) {
        if (hide) {
            hideControlsOverlay(true);
        } else {
            showControlsOverlay(true);
        }
        controlsVisible = !hide;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // The audio track and captions keys (mappings 14 and 15) open the track choice
        Integer mapping = new app.settings.TvSettings(requireActivity()).getKeyAction(event);
        if (mapping != null && (mapping == 14 || mapping == 15)) {
            showTrackSelection(mapping == 14 ? 1 : 4);
            return true;
        }
        return playbackControls.onKey(view, keyCode, event);
    }

    /**
     * The title an external subtitle search asks for, or null.
     */
    public String getSearchTitle() {
        return null;
    }

    /**
     * Opens the choice of the player's tracks of a type (1 audio, 2 video, 4 text) over the player;
     * text can also come from a file or an OpenSubtitles search for getSearchTitle.
     */
    public void showTrackSelection(int trackType) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("tracks_key", player.getTracks(trackType));
        app.playback.SubtitleTrack selected = player.getSelectedTrack(trackType);
        args.putString("selected_track_key", selected != null ? selected.id : null);
        args.putBoolean("allow_automatic_track", trackType != 4);
        args.putBoolean("allow_disable_track", trackType == 4);
        args.putBoolean("allow_external_subtitles", trackType == 4);
        if (getSearchTitle() != null) {
            args.putString("search_external_track_title", getSearchTitle());
        }
        app.playback.TrackSelectionFragment fragment = new app.playback.TrackSelectionFragment();
        fragment.setArguments(args);
        fragment.playerListener = playbackControls;
        fragment.uiListener = playbackControls;
        androidx.leanback.app.GuidedStepSupportFragment.add(getParentFragmentManager(), fragment);
    }

    /**
     * One extra action offered once per playback (the timeshift action of live channels).
     */
    public static final class ActionHelper {
        public boolean actionShown;
        public Action action;
        public Action selectedAction;
        public app.player.PlayerControls.ControlsHolder controls;

        /**
         * Selects the given action in the action row, when it is there.
         */
        public final void select(Action selected) {
            ItemList.ItemAdapter adapter = controls != null ? controls.actionAdapter : null;
            int position = adapter != null ? adapter.items.indexOf(selected) : -1;
            if (position >= 0) {
                int previous = adapter.selectedPosition;
                adapter.selectedPosition = position;
                if (previous >= 0) {
                    adapter.notifyItemChanged(previous);
                }
                adapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Process-wide playback state: whether tunneled video works on this device, and a signal that
     * playback settings changed.
     */
    public static final class PlaybackLiveState {
        public static PlaybackLiveState instance;

        public final MutableLiveData<Boolean> tunnelingSupported = new MutableLiveData<>();
        public final MutableLiveData<Long> playbackChanged = new MutableLiveData<>();

        public static synchronized PlaybackLiveState getInstance() {
            if (instance == null) {
                instance = new PlaybackLiveState();
            }
            return instance;
        }

        public final void notifyPlaybackChanged() {
            playbackChanged.postValue(System.currentTimeMillis());
        }
    }

    /**
     * Forwards the player's status to the fragment.
     */
    public static final class PlayerStateListener implements PlaybackController.PlayerListener {
        public final PlaybackFragment fragment;

        public PlayerStateListener(PlaybackFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onStatusChanged(int code) {
            // Reported from other threads too (a timeshift buffer that could not be made): the
            // player and the views are the main thread's
            if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> onStatusChanged(code));
                return;
            }
            fragment.onPlayerStateChanged(code);
        }

        @Override
        public void onError(String details, int status, PlaybackException exception) {
            fragment.onPlayerStateChanged(8);
            if (fragment.getActivity() != null) {
                app.settings2.DeviceUtils.showMessage(fragment.getActivity(), fragment.getString(se.quanotec.sparkle.R.string.notification_error), details);
            }
        }

        @Override
        public void onPositionChanged(long value) {
        }

        @Override
        public void onTracksChanged(ArrayList tracks) {
        }
    }
}
