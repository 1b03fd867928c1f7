/*
 * Opens the sort menu for the series header. A VodSortFragment receives the current series sort
 * order and the header's sorting listener, then replaces the side menu container in a transaction
 * added to the back stack.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import se.quanotec.sparkle.R;
import app.settings.TvSettings;

public final class SortMenuClickListener implements View.OnClickListener {

    public final SeriesHeaderFragment fragment;

    public SortMenuClickListener(@NonNull SeriesHeaderFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        final Bundle args = new Bundle();
        args.putInt("sorting_key", new TvSettings(fragment.requireActivity()).getSeriesSortOrder());
        VodSortFragment settingsFragment = new VodSortFragment();
        // The listener is passed as a field rather than in the arguments, so it is not restored if
        // the system recreates the sort fragment.
        settingsFragment.sortingListener = fragment.sortingOption;
        settingsFragment.setArguments(args);
        androidx.fragment.app.FragmentManager fragmentManager = fragment.getParentFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.series_side_menu, settingsFragment, null);
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
