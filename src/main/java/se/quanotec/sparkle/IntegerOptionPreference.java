/*
 * Row for one integer value that shows itself as checked when its entry key equals the selected
 * Integer; the comparison is redone on each bind, and a null selection leaves it unchecked.
 */
package se.quanotec.sparkle;

import android.widget.Checkable;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import java.util.Map;

import androidx.preference.PreferenceViewHolder;

public final class IntegerOptionPreference extends Preference {
    public final Map.Entry entry;
    public final Integer selected;

    public IntegerOptionPreference(FragmentActivity context, Map.Entry entry,
                            Integer selected) {
        super(context);
        this.entry = entry;
        this.selected = selected;
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final Checkable buttonView = (Checkable) holder.itemView.findViewById(R.id.button);
        // The key must be a non-null Integer; the row layout must contain a Checkable with id
        // button.
        buttonView.setChecked(((Integer) entry.getKey()).equals(selected));
    }
}
