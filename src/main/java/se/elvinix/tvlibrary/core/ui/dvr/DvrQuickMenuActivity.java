package se.elvinix.tvlibrary.core.ui.dvr;

import android.os.Bundle;

import app.settings.BaseActivity;
import se.quanotec.sparkle.R;

/**
 * Host of DvrQuickMenuFragment (layout dvr_quick): the per-channel quick menu. Extras
 * sync_internal, sync_source_id and sync_channel_id are read by the menu fragment.
 */
public final class DvrQuickMenuActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dvr_quick);
    }
}
