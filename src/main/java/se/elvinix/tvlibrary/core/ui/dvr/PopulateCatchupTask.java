/*
 * Loads the menu channel's program list in the background. Then, on the main thread, it adds past
 * programs, a catchup entry when any past rows were added, and upcoming programs to the quick menu
 * header screen. After the rows exist, it registers the fragment as a timer listener so recording
 * icons can be applied to the program rows.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.dvr.BeforeTimePredicate;
import app.dvr.LongAtLeastPredicate;

import se.elvinix.tvlibrary.core.ui.dvr.DvrQuickMenuFragment.DvrQuickMenuContentFragment;
import se.quanotec.sparkle.R;

public final class PopulateCatchupTask extends DvrQuickMenuContentFragment.LoadCatchupTask {
    public final DvrQuickMenuContentFragment fragment;
    public final PreferenceScreen screen;
    public final Preference preference;

    public PopulateCatchupTask(DvrQuickMenuContentFragment fragment, PreferenceScreen screen,
                               Preference preference) {
        // LoadCatchupTask is an inner class, so the fragment is passed as its enclosing instance,
        // and doInBackground fills that fragment's catchupPrograms.
        fragment.super();
        this.fragment = fragment;
        this.screen = screen;
        this.preference = preference;
    }

    @Override
    public final void onPostExecute(Void ignored) {
        screen.setTitle(fragment.channel.displayName);
        if (fragment.catchupPrograms != null) {
            long currentTime = System.currentTimeMillis();
            // Past programs are added first, and the catchup entry follows only when that pass
            // added at least one row. The recordings entry's layout is reused for every added row.
            if (DvrQuickMenuContentFragment.addProgramPreferences(fragment, screen, preference.getLayoutResource(),
                    fragment.catchupPrograms, new BeforeTimePredicate(currentTime)) > 0) {
                Preference archive = new Preference(fragment.activity);
                archive.setKey("catchup");
                archive.setTitle(R.string.catchup_title);
                archive.setIcon(R.drawable.catchup_programs);
                archive.setSelectable(true);
                archive.setEnabled(true);
                archive.setPersistent(true);
                archive.setLayoutResource(preference.getLayoutResource());
                archive.setVisible(true);
                archive.setOnPreferenceClickListener(new DvrHideOptionsListener(this));
                screen.addPreference(archive);
            }
            DvrQuickMenuContentFragment.addProgramPreferences(fragment, screen, preference.getLayoutResource(),
                    fragment.catchupPrograms, new LongAtLeastPredicate(currentTime));
        }

        // Start observing database
        if (fragment.repository != null) {
            fragment.repository.addTimerListener(fragment);
            fragment.repository.registerObservers();
        }
    }
}
