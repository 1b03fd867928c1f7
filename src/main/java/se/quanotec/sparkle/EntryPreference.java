/*
 * List row that ticks its checkable button when its entry's key equals the builder's selected key,
 * recomputing this on every bind so reused row views show the right state.
 */
package se.quanotec.sparkle;

import android.widget.Checkable;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import java.util.Map;
import java.util.Objects;

import androidx.preference.PreferenceViewHolder;

public final class EntryPreference extends Preference {
    public final EntryListBuilder parent;
    public final Map.Entry entry;

    public EntryPreference(EntryListBuilder parent, FragmentActivity context, Map.Entry entry) {
        super(context);
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The row layout must hold a view with id button that implements Checkable.
        final Checkable buttonView = (Checkable) holder.itemView.findViewById(R.id.button);
        buttonView.setChecked(Objects.equals(entry.getKey(), parent.selectedKey));
    }
}
