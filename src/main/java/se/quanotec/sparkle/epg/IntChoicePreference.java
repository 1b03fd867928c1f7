/*
 * A preference row for one integer option of a source. Its checkable button shows whether the
 * entry's key equals the source's current channel display-name filter, which is read from the
 * fragment's repository each time the row is bound.
 */
package se.quanotec.sparkle.epg;

import android.widget.Checkable;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import java.util.Map;

import se.quanotec.sparkle.R;

/**
 * Int Choice Preference.
 */
public final class IntChoicePreference extends Preference {
    public final SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment;
    public final Map.Entry entry;

    public IntChoicePreference(SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment, FragmentActivity context, Map.Entry entry) {
        super(context);
        this.fragment = fragment;
        this.entry = entry;
    }

    @Override
    public final void onBindViewHolder(androidx.preference.PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        Checkable button = holder.itemView.findViewById(R.id.button);
        // The entry key must be an Integer. Integer.equals returns false against a null filter, so
        // no row is checked when no filter is stored.
        Integer key = (Integer)this.entry.getKey();
        button.setChecked(key.equals(this.fragment.repository.getChannelDisplayNameFilter(this.fragment.sourceId)));
    }
}
