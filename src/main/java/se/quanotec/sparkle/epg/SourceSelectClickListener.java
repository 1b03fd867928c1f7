package se.quanotec.sparkle.epg;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.util.Map;

/**
 * Hands the key of the chosen entry to the preference with the screen's key in the
 * target fragment, then returns to the previous screen.
 */
public final class SourceSelectClickListener implements Preference.OnPreferenceClickListener {
  public final SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment;
  public final PreferenceScreen screen;
  public final Map.Entry entry;

  public SourceSelectClickListener(SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment, PreferenceScreen screen, Map.Entry entry) {
    this.fragment = fragment;
    this.screen = screen;
    this.entry = entry;
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    PreferenceFragmentCompat controller = (PreferenceFragmentCompat) fragment.getTargetFragment();
    // The target is looked up by the screen's key. If it is missing, the choice is dropped but
    // navigation still happens.
    Preference targetPreference = controller.findPreference(screen.getKey());
    if (targetPreference != null) {
      targetPreference.callChangeListener(entry.getKey());
    }
    fragment.getParentFragmentManager().popBackStack();
    // Always true, so the click counts as handled even when no target was found.
    return true;
  }
}
