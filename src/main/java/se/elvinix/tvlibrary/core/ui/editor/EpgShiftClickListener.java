package se.elvinix.tvlibrary.core.ui.editor;

import androidx.preference.Preference;

import java.util.Map;

public final class EpgShiftClickListener implements Preference.d_2 {
    public final ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor;
    public final Map.Entry entry;

    public EpgShiftClickListener(ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor, Map.Entry entry) {
        this.editor = editor;
        this.entry = entry;
    }

    /**
     * Writes this entry's key into the "channel_epg_shift_time" preference, then calls R() on the
     * fragment manager. R() still runs when that preference is missing.
     */
    @Override
    public final boolean a(Preference preference) {
        Preference shiftPreference = ((androidx.preference.b_2) editor.U0(true)).x("channel_epg_shift_time");
        if (shiftPreference != null)
            shiftPreference.a(entry.getKey());
        editor.Q0().R();
        return true;
    }
}
