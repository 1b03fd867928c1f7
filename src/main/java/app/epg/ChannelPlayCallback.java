package app.epg;

import android.os.Handler;
import android.os.Looper;

import java.util.Objects;

import app.catalog.provider.Channel;
import app.catalog.provider.ContentItem;
import app.player.PlayerControls;
import app.ui.PlaybackFragment;
import app.ui.ShowActionTask;
import app.settings2.DeviceUtils;
import se.elvinix.tvlibrary.core.ui.view.ItemList;

/**
 *  A channel playback check callback.
 */
public final class ChannelPlayCallback implements DeviceUtils.AsyncCheck.ResultCallback
{
    /**
     * The fields are untyped because two callbacks share them: onResult reads them as fragment,
     * channel and program, and b reads them as parameters, language and label.
     */
    public final Object owner;
    public final Object channel;
    public final Comparable program;

    /**
     *  Creates a new channel playback check callback.
     *
     * @param owner The managing object.
     * @param channel The first value.
     * @param program The second value.
     */
    public ChannelPlayCallback(Object owner, Object channel, Comparable program) {
        this.owner = owner;
        this.channel = channel;
        this.program = program;
    }

    /**
     *  Handles the playback decision after the check.
     *
     * @param timeshift The check result flag.
     */
    @Override
    public void onResult(boolean timeshift)
    {
        PlaybackFragment playbackFragment = (EpgPlaybackFragment) owner;
        Channel channel = (Channel) this.channel;
        ContentItem item = (ContentItem) this.program;
        // The action is offered only for an unlocked channel whose program has a status other than
        // 1, timeshift available and an end time still ahead. Otherwise playback resumes.
        if (channel != null && !channel.isRecordingProhibited() && item != null
                && timeshift && item.durationMillis > System.currentTimeMillis())
        {
            // Show the action once
            PlaybackFragment.ActionHelper helper = playbackFragment.actionHelper;
            // actionShown limits this to once per helper.
            if (helper != null && !helper.actionShown) {
                PlayerControls.ControlsHolder controls = helper.controls;
                if (controls != null) {
                    ItemList.ItemAdapter adapter = controls.actionAdapter;
                    if (adapter != null) {
                        if (!adapter.items.contains(helper.action)) {
                            // The add is posted to the main looper while select runs at once, so
                            // select can happen before the action is in the list.
                            new Handler(Looper.getMainLooper()).post(new ShowActionTask(helper, adapter));
                        }
                        helper.select(helper.selectedAction);
                        helper.actionShown = true;
                    }
                }
            }
            return;
        }
        playbackFragment.resumePlayback();
    }
}
