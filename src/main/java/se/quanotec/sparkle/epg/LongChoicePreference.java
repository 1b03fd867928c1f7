/*
 * A preference row for one long-keyed option whose checkable button is checked when the entry's
 * key equals the id given at construction, so the state stays fixed for the life of the row.
 */
package se.quanotec.sparkle.epg;

import android.widget.Checkable;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import java.util.Map;

import se.quanotec.sparkle.R;

/**
 * Long Choice Preference.
 */
public final class LongChoicePreference extends Preference {
    public final Map.Entry entry;
    public final Long selectedId;

    public LongChoicePreference(FragmentActivity context, Map.Entry entry, Long selectedId) {
        super(context);
        this.entry = entry;
        this.selectedId = selectedId;
    }

    @Override
    public final void onBindViewHolder(androidx.preference.PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        Checkable button = holder.itemView.findViewById(R.id.button);
        Long key = (Long)this.entry.getKey();
        // A null selection is compared as 0, and val is boxed to Long for equals, so an entry
        // keyed 0L is checked when nothing is selected.
        long val = (this.selectedId == null) ? 0 : this.selectedId;
        button.setChecked(key.equals(val));
    }
}
