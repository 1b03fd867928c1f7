/*
 * Starts SearchEpgActivity for the edited channel's source with request code 0; the chosen channel
 * comes back through the editor fragment's activity result.
 */
package se.elvinix.tvlibrary.core.ui.editor;

import android.content.Intent;

import androidx.preference.Preference;

public final class OpenEpgSearchClickListener implements Preference.OnPreferenceClickListener {
    public final ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor;

    public OpenEpgSearchClickListener(ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor) {
        this.editor = editor;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(editor.requireActivity(), SearchEpgActivity.class);
        // Passed as an int; the activity treats a missing extra as -1.
        intent.putExtra("SOURCE_ID", editor.channelEdit.sourceId.intValue());
        editor.startActivityForResult(intent, 0);
        return true;
    }
}
