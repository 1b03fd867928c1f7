/*
 * Preference row for one entry of an EPG shift choice list; its bound button shows whether that
 * entry is the editor's current shift.
 */
package se.elvinix.tvlibrary.core.ui.editor;

import android.widget.Checkable;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import se.quanotec.sparkle.R;
import androidx.preference.PreferenceViewHolder;

import java.util.Map;

public final class EpgEntryPreference extends Preference {
    public final ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor;
    public final Map.Entry entry;

    public EpgEntryPreference(ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor, FragmentActivity context, Map.Entry entry) {
        super(context);
        this.editor = editor;
        this.entry = entry;
    }

    @Override
    public final void onBindViewHolder(androidx.preference.PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        Checkable button = (Checkable)holder.itemView.findViewById(R.id.button);
        // Checked only when the entry's Long key equals the editor's epgShiftTime; a null shift
        // compares as 0, so an entry keyed 0 starts checked before any shift is chosen.
        button.setChecked(((Long)entry.getKey()).equals(editor.epgShiftTime != null ? editor.epgShiftTime : 0));
    }
}
