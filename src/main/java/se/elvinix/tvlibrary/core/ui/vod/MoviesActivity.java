/*
 * Hosts the movie browse screen: on first creation it puts a MovieBrowseFragment in the movies
 * container, passing the sync_internal extra, default 0, as its argument.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;

import se.quanotec.sparkle.R;
import app.settings.KeyNavigationActivity;

public class MoviesActivity extends KeyNavigationActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movies);
        // Skipped after recreation, where the fragment manager restores the fragment by itself.
        if (savedInstanceState == null) {
            int syncInternal = getIntent().getIntExtra("sync_internal", 0);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Bundle arguments = androidx.core.os.BundleKt.bundleOf(new kotlin.Pair<>("sync_internal", syncInternal));
            Fragment fragment = new MovieBrowseFragment();
            fragment.setArguments(arguments);
            transaction.replace(R.id.movies, fragment, null);
            transaction.commit();
        }
    }
}
