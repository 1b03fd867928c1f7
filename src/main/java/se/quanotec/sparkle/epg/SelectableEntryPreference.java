/*
 * Preference bound to one map entry that, each time its view is bound, checks the R.id.button view
 * when the entry's key equals the selected id.
 */
package se.quanotec.sparkle.epg;

import android.widget.Checkable;

import androidx.preference.Preference;

import java.util.Map;

import se.quanotec.sparkle.R;

/**
 * Simple preference whose checkable button shows whether its entry is the selected one.
 */
public final class SelectableEntryPreference extends Preference {
  public final Map.Entry entry;
  public final Integer selectedId;

  public SelectableEntryPreference(androidx.fragment.app.FragmentActivity context, Map.Entry entry, Integer selectedId) {
    super(context);
    this.entry = entry;
    this.selectedId = selectedId;
  }

  @Override
  public void onBindViewHolder(androidx.preference.PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);

    Checkable checkbox = holder.itemView.findViewById(R.id.button);
    // With equals on the key, a null selectedId leaves the box unchecked. An Integer key 5 matches
    // selectedId 5, but a Long key 5 would not.
    checkbox.setChecked(entry.getKey().equals(selectedId));
  }
}
