/*
 * A single option row whose check control is on when the entry's key equals the selected string
 * key.
 */
package se.quanotec.sparkle;

import android.widget.Checkable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.util.Map;
import java.util.Objects;

public final class StringOptionPreference extends Preference {

    public final Map.Entry entry;
    public final String selectedKey;

    public StringOptionPreference(@NonNull FragmentActivity context, @NonNull Map.Entry entry, @Nullable String selectedKey) {
        super(context);
        this.entry = entry;
        this.selectedKey = selectedKey;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        Checkable button = (Checkable) holder.itemView.findViewById(R.id.button);
        // Objects.equals treats two nulls as equal, so an entry with a null key is checked when no
        // key is selected.
        button.setChecked(Objects.equals(entry.getKey(), selectedKey));
    }
}
