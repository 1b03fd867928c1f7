/*
 * Applies one shift choice from a list screen to the shift preference on the target fragment, then
 * returns to that screen.
 */
package se.elvinix.tvlibrary.core.ui.editor;

import androidx.preference.Preference;

import java.util.Map;

public final class EpgShiftClickListener implements Preference.OnPreferenceClickListener {
    public final ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor;
    public final Map.Entry entry;

    public EpgShiftClickListener(ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor, Map.Entry entry) {
        this.editor = editor;
        this.entry = entry;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // The key goes through callChangeListener so that the preference's own listener checks and
        // stores it; a refusal is ignored and the screen still closes.
        Preference shiftPreference = ((androidx.preference.PreferenceFragmentCompat) editor.getTargetFragment()).findPreference("channel_epg_shift_time");
        if (shiftPreference != null)
            shiftPreference.callChangeListener(entry.getKey());
        editor.getParentFragmentManager().popBackStack();
        return true;
    }
}
