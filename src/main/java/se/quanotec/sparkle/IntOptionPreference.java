package se.quanotec.sparkle;

import android.widget.Checkable;

import androidx.annotation.NonNull;
import androidx.fragment.app.y_2;
import androidx.preference.Preference;

import java.util.Map;

/**
 * A row whose checkable shows whether its entry key equals selectedValue.
 */
public final class IntOptionPreference extends Preference {

    public final Map.Entry entry;
    public final int selectedValue;

    public IntOptionPreference(@NonNull y_2 context, @NonNull Map.Entry entry, int selectedValue) {
        super(context);
        this.entry = entry;
        this.selectedValue = selectedValue;
    }

    @Override
    public void s(f4.h_2 holder) {
        super.s(holder);
        Checkable button = (Checkable) holder.s.findViewById(R.id.button);
        // The entry key must be an Integer; equals compares it by value with the boxed int.
        button.setChecked(((Integer) entry.getKey()).equals(selectedValue));
    }
}
