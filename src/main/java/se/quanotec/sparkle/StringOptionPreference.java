package se.quanotec.sparkle;

import android.widget.Checkable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.y_2;
import androidx.preference.Preference;

import java.util.Map;
import java.util.Objects;

public final class StringOptionPreference extends Preference {

    public final Map.Entry entry;
    public final String selectedKey;

    public StringOptionPreference(@NonNull y_2 context, @NonNull Map.Entry entry, @Nullable String selectedKey) {
        super(context);
        this.entry = entry;
        this.selectedKey = selectedKey;
    }

    @Override
    public void s(f4.h_2 holder) {
        super.s(holder);
        Checkable button = (Checkable) holder.s.findViewById(R.id.button);
        // Objects.equals lets a null key match a null selection without throwing.
        button.setChecked(Objects.equals(entry.getKey(), selectedKey));
    }
}
