/*
 * A single option row that checks its check control when the option's integer key equals the
 * selected value.
 */
package se.quanotec.sparkle;

import android.widget.Checkable;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.util.Map;

public final class IntOptionPreference extends Preference {

    public final Map.Entry entry;
    public final int selectedValue;

    public IntOptionPreference(@NonNull FragmentActivity context, @NonNull Map.Entry entry, int selectedValue) {
        super(context);
        this.entry = entry;
        this.selectedValue = selectedValue;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The row layout must contain a view with id button that implements Checkable, or this
        // cast fails.
        Checkable button = (Checkable) holder.itemView.findViewById(R.id.button);
        // The entry key must be an Integer; selectedValue is boxed for equals, so key 3 with
        // selectedValue 3 checks the row and any other key unchecks it.
        button.setChecked(((Integer) entry.getKey()).equals(selectedValue));
    }
}
