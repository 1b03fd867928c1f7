package se.elvinix.tvlibrary.core.ui.vod;

import android.os.Bundle;

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;

import se.quanotec.sparkle.R;
import app.settings.KeyNavigationActivity;

public class MoviesActivity extends KeyNavigationActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movies);
        // The fragment is added only on first creation. After recreation the restored fragment is
        // kept, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            int syncInternal = getIntent().getIntExtra("sync_internal", 0);
            BackStackRecord transaction = new BackStackRecord(getSupportFragmentManager());
            Bundle arguments = androidx.fragment.app.o_2.d(syncInternal, "sync_internal");
            Fragment fragment = new MovieBrowseFragment();
            fragment.y1(arguments);
            transaction.e(R.id.movies, fragment, null);
            transaction.g(false);
        }
    }
}
