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
        args.putInt("sorting_key", new TvSettings(fragment.M0()).getSeriesSortOrder());
        VodSortFragment settingsFragment = new VodSortFragment();
        settingsFragment.sortingListener = fragment.sortingOption;
        settingsFragment.y1(args);
        androidx.fragment.app.k0_2 fragmentManager = fragment.Q0();
        androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
        transaction.e(R.id.series_side_menu, settingsFragment, null);
        transaction.c(null);
        transaction.g(false);
    }
}
