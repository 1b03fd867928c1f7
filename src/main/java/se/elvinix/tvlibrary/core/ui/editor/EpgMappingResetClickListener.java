package se.elvinix.tvlibrary.core.ui.editor;

import android.content.ContentUris;

import androidx.preference.Preference;

import app.settings.TvSettings;
import app.db.ChannelContract;
import model.Channel;

import java.util.Objects;

/**
 * Resets the edited channel's stored override, keeping only its categories, and clears the startup
 * channel URI.
 */
public final class EpgMappingResetClickListener implements Preference.d_2 {
    public final TvSettings source;
    public final ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor;

    public EpgMappingResetClickListener(ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor, TvSettings source) {
        this.editor = editor;
        this.source = source;
    }

    @Override
    public final boolean a(Preference preference) {
        boolean isActive = editor.source.getChannelData().getChannels().containsKey(editor.target.key);
        // Does nothing unless the channel has a stored entry or is the startup channel.
        if (!isActive &&
                !Objects.equals(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, editor.channelId), source.getStartupChannelUri()))
            return false;

        editor.setBusy(false);
        Channel oldChannel = editor.source.getChannelData().getChannels().get(editor.target.key);
        editor.source.getChannelData().getChannels().remove(editor.target.key);
        source.setStartupChannelUri(null);
        // The replacement has every field null except categories, so categories survive the reset.
        if (oldChannel != null) {
            editor.source.getChannelData().getChannels().put(
                    editor.target.key,
                    new Channel(
                            null, null, null, null,
                            null, null, null, null,
                            oldChannel.getCategories(), null, null, null,
                            null, null, null));
        }
        editor.source.saveChannels();

        editor.applyChannel(editor.target.sourceId.intValue(), editor.target.key,
                null, true);
        return true;
    }
}
