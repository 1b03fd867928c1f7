package se.quanotec.sparkle;

import android.widget.Checkable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.y_2;
import androidx.preference.Preference;

import java.util.Map;

public final class LongOptionPreference extends Preference {

    public final Map.Entry entry;
    public final Long selectedId;

    public LongOptionPreference(@NonNull y_2 context, @NonNull Map.Entry entry, @Nullable Long selectedId) {
        super(context);
        this.entry = entry;
        this.selectedId = selectedId;
    }

    @Override
    public void s(f4.h_2 holder) {
        super.s(holder);
        Checkable button = (Checkable) holder.s.findViewById(R.id.button);
        // The entry key must be a Long. A null selectedId compares as 0, so an entry keyed 0 shows
        // checked when nothing is selected.
        button.setChecked(((Long) entry.getKey()).equals(selectedId != null ? selectedId.longValue() : 0L));
    }
}
