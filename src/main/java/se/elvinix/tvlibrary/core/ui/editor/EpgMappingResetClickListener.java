/*
 * Handles a click on a channel's reset preference by editing the channel details map held by the
 * editor's channel object, persisting that map, and starting a sync of the channel from its
 * source.
 */
package se.elvinix.tvlibrary.core.ui.editor;

import android.content.ContentUris;

import androidx.preference.Preference;

import app.settings.TvSettings;
import app.db.ChannelContract;
import app.iptv.model.Channel;

import java.util.Objects;

/**
 * Resets the edited channel's stored override, keeping only its categories, and clears the startup
 * channel URI when it points at this channel.
 */
public final class EpgMappingResetClickListener implements Preference.OnPreferenceClickListener {
    public final TvSettings source;
    public final ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor;

    public EpgMappingResetClickListener(ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor, TvSettings source) {
        this.editor = editor;
        this.source = source;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // An override exists when the details map has an entry for the edited channel id.
        boolean isActive = editor.channel.getChannelDetails().getChannels().containsKey(editor.channelEdit.channelId);
        // With no override and the startup URI pointing elsewhere there is nothing to reset, so
        // the click is refused and nothing changes.
        if (!isActive &&
                !Objects.equals(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, editor.channelId), source.getStartupChannelUri()))
            return false;

        editor.setBusy(false);
        // The old entry is read before removal so that its categories can survive in the
        // replacement below.
        Channel oldChannel = editor.channel.getChannelDetails().getChannels().get(editor.channelEdit.channelId);
        editor.channel.getChannelDetails().getChannels().remove(editor.channelEdit.channelId);
        if (Objects.equals(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, editor.channelId), source.getStartupChannelUri()))
            source.setStartupChannelUri(null);
        // Without an earlier override no replacement entry is added, so the channel is left with
        // no entry at all.
        if (oldChannel != null) {
            editor.channel.getChannelDetails().getChannels().put(
                    editor.channelEdit.channelId,
                    new Channel(
                            null, null, null, null,
                            null, null, null, null,
                            oldChannel.getCategories(), null, null, null,
                            null, null, null));
        }
        editor.channel.saveChannelDetails();

        // The sync starts only after the details are saved, so it sees the reduced entry; the
        // source id is unboxed here and must be non-null.
        editor.startChannelSync(editor.channelEdit.sourceId.intValue(), editor.channelEdit.channelId,
                null, true);
        return true;
    }
}
