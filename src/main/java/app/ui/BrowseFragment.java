package app.ui;

import androidx.leanback.app.VideoSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.PlaybackControlsRow;

import app.playback.PlaybackControlGlue;
import app.playback.PlaybackTicker;
import se.elvinix.tvlibrary.core.ui.view.ItemList;

/**
 * Base of the player fragment (PlaybackFragment): the controls glue and the actions of its
 * controls row.
 */
public abstract class BrowseFragment extends VideoSupportFragment {

    public static final int recordActionId = PlaybackControls.SLOT_RECORD;

    /**
     * Controls glue of the player: the actions of the controls row and the seek state.
     */
    public static class PlaybackControls extends PlaybackControlGlue<PlaybackTicker> {
        public static final int SLOT_SKIP_PREVIOUS = 0;
        public static final int SLOT_RECORD = 1;
        public static final int SLOT_SKIP_NEXT = 2;
        public static final int SLOT_AUDIO_TRACK = 3;
        public static final int SLOT_CAPTION = 4;
        public static final int SLOT_DISPLAY_MODE = 5;
        public static final int SLOT_PIP = 6;
        public static final int SLOT_GO_LIVE = 7;
        public static final int SLOT_VIDEO_TRACK = 8;

        public final PlaybackFragment fragment;
        public final PlaybackFragment outer;

        public final PlaybackControlsRow.SkipPreviousAction skipPreviousAction;
        public final PlaybackControlsRow.SkipNextAction skipNextAction;
        public final RecordAction recordAction;
        public final AudioTrackAction audioTrackAction;
        public final PlaybackControlsRow.ClosedCaptioningAction captionAction;
        public final Action displayModeAction;
        public final PlaybackControlsRow.PictureInPictureAction pipAction;
        public final GoLiveAction goLiveAction;
        public final VideoTrackAction videoTrackAction;

        public boolean controlsVisible;
        public boolean overlayShown;
        public long hideDelay;
        public Integer pendingSeekSteps;
        public long pendingSeekOffset;
        public ProgressAction progressAction;
        public Object pendingItem;

        public PlaybackControls(PlaybackFragment fragment, PlaybackTicker player) {
            super(fragment.requireActivity(), player);
            this.fragment = fragment;
            this.outer = fragment;
            skipPreviousAction = new PlaybackControlsRow.SkipPreviousAction(fragment.requireActivity());
            skipNextAction = new PlaybackControlsRow.SkipNextAction(fragment.requireActivity());
            recordAction = new RecordAction();
            audioTrackAction = new AudioTrackAction();
            captionAction = new PlaybackControlsRow.ClosedCaptioningAction(fragment.requireActivity());
            displayModeAction = new Action(SLOT_DISPLAY_MODE);
            pipAction = new PlaybackControlsRow.PictureInPictureAction(fragment.requireActivity());
            toggleAction = new PlaybackControlsRow.PlayPauseAction(fragment.requireActivity());
            progressAction = new ProgressAction();
            // The transport buttons; the options row takes the actions an item offers
            progressAction.mainRow = new ItemList.ItemAdapter();
            progressAction.mainRow.items.add(skipPreviousAction);
            progressAction.mainRow.items.add(toggleAction);
            progressAction.mainRow.items.add(skipNextAction);
            progressAction.extraRow = new ItemList.ItemAdapter();
            controls = progressAction;
            goLiveAction = new GoLiveAction();
            videoTrackAction = new VideoTrackAction();
            pendingItem = goLiveAction;
        }

        /**
         * Index in list at which the action of the given slot goes: after every action of a lower
         * slot already in the list.
         */
        public static int findInsertIndex(PlaybackControls controls, ItemList.ItemAdapter list, int slot) {
            int index = 0;
            for (Object item : list.items) {
                int itemSlot = controls.slotOf(item);
                if (itemSlot >= 0 && itemSlot < slot) {
                    index++;
                }
            }
            return Math.min(index, list.items.size());
        }

        public final int slotOf(Object item) {
            if (item == skipPreviousAction) return SLOT_SKIP_PREVIOUS;
            if (item == recordAction) return SLOT_RECORD;
            if (item == skipNextAction) return SLOT_SKIP_NEXT;
            if (item == audioTrackAction) return SLOT_AUDIO_TRACK;
            if (item == captionAction) return SLOT_CAPTION;
            if (item == displayModeAction) return SLOT_DISPLAY_MODE;
            if (item == pipAction) return SLOT_PIP;
            if (item == videoTrackAction) return SLOT_VIDEO_TRACK;
            return -1;
        }

        public final void seekTo(long position) {
            pendingSeekSteps = null;
            pendingSeekOffset = 0L;
            player.seekTo(position);
        }

        public final void seekTo(Long position) {
            if (position != null) {
                seekTo(position.longValue());
            }
        }

        public final void setRecording(boolean recording) {
            recordAction.setIndex(recording ? 1 : 0);
        }

        /**
         * The offset of a track type was changed in the offset dialog; applied at once.
         */
        public final void onOffsetChanged(int trackType, long offsetMs) {
            onOffsetApplied(trackType, offsetMs);
        }

        public final void onOffsetApplied(int trackType, long offsetMs) {
            fragment.playbackAdapter.offsetMs = offsetMs;
        }
    }

    /**
     * Record action: index 0 record, 1 stop recording.
     */
    public static final class RecordAction extends PlaybackControlsRow.MultiAction {
        public RecordAction() {
            super(PlaybackControls.SLOT_RECORD);
        }
    }

    /**
     * Opens the audio track choice.
     */
    public static final class AudioTrackAction extends Action {
        public AudioTrackAction() {
            super(PlaybackControls.SLOT_AUDIO_TRACK);
        }
    }

    /**
     * Jumps back to the live position; shown (at the front of the row) while playback lags
     * behind live.
     */
    public static final class GoLiveAction extends Action {
        public GoLiveAction() {
            super(PlaybackControls.SLOT_GO_LIVE);
        }
    }

    /**
     * Opens the video track choice.
     */
    public static final class VideoTrackAction extends Action {
        public VideoTrackAction() {
            super(PlaybackControls.SLOT_VIDEO_TRACK);
        }
    }

    /**
     * Asks the window for the given display mode.
     */
    public final void applyDisplayMode(android.view.Display.Mode mode) {
        android.view.Window window = requireActivity().getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.preferredDisplayModeId = mode.getModeId();
        window.setAttributes(params);
    }

    /**
     * Sets the visibility (View.VISIBLE, INVISIBLE or GONE) of the clock view, when the layout has
     * one.
     */
    public final void setClockVisibility(int visibility) {
        android.view.View clock = getView() != null ? getView().findViewById(se.quanotec.sparkle.R.id.clock) : null;
        if (clock != null) {
            clock.setVisibility(visibility);
        }
    }
}
