package se.elvinix.tvlibrary.core.ui.editor;

import android.widget.Checkable;

import androidx.fragment.app.y_2;
import androidx.preference.Preference;

import se.quanotec.sparkle.R;
import view.PreferenceHolder;

import java.util.Map;

public final class EpgEntryPreference extends Preference {
    public final ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor;
    public final Map.Entry entry;

    public EpgEntryPreference(ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor, y_2 context, Map.Entry entry) {
        super(context);
        this.editor = editor;
        this.entry = entry;
    }

    @Override
    public final void s(PreferenceHolder holder) {
        super.s(holder);

        Checkable button = (Checkable)holder.itemView.findViewById(R.id.button);
        // A null selectedId counts as 0, so the entry keyed 0 is checked when nothing is selected.
        // Keys must be Long.
        button.setChecked(((Long)entry.getKey()).equals(editor.target.selectedId != null ? editor.target.selectedId : 0));
    }
}
