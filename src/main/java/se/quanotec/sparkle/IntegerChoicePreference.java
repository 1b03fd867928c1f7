package se.quanotec.sparkle;

import android.widget.Checkable;

import androidx.fragment.app.y_2;
import androidx.preference.Preference;

import java.util.Map;

import views.PreferenceHolder;

public final class IntegerChoicePreference extends Preference {
    public final Map.Entry entry;
    public final Integer selected;

    public IntegerChoicePreference(y_2 context, Map.Entry entry,
                            Integer selected) {
        super(context);
        this.entry = entry;
        this.selected = selected;
    }

    @Override
    public final void s(PreferenceHolder holder) {
        super.s(holder);
        final Checkable buttonView = (Checkable) holder.s.findViewById(R.id.button);
        // Keys must be Integer, and a null key throws here. A null selected leaves every row
        // unchecked. The layout needs a Checkable view with id button.
        buttonView.setChecked(((Integer) entry.getKey()).equals(selected));
    }
}
