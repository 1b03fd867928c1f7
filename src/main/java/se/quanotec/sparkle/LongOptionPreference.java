/*
 * A single option row whose check control is set when the entry's Long key equals the selected id.
 */
package se.quanotec.sparkle;

import android.widget.Checkable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.util.Map;

public final class LongOptionPreference extends Preference {

    public final Map.Entry entry;
    public final Long selectedId;

    public LongOptionPreference(@NonNull FragmentActivity context, @NonNull Map.Entry entry, @Nullable Long selectedId) {
        super(context);
        this.entry = entry;
        this.selectedId = selectedId;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        Checkable button = (Checkable) holder.itemView.findViewById(R.id.button);
        // A null selection is compared as 0, so an entry with key 0 shows as checked when nothing
        // is selected; the key must be a Long or this cast fails.
        button.setChecked(((Long) entry.getKey()).equals(selectedId != null ? selectedId.longValue() : 0L));
    }
}
