/*
 * Opens the quick-record screen for one program when its preference is clicked. It passes the
 * program's rowId as sync_program_id together with the quick-menu fragment's sync_internal value.
 * It returns true, so the click counts as handled.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.content.Intent;

import androidx.preference.Preference;

import app.dvr.DvrQuickRecordActivity;
import app.catalog.provider.ContentItem;

public final class DvrOpenProgramListener implements Preference.OnPreferenceClickListener {

    public final DvrQuickMenuFragment.DvrQuickMenuContentFragment fragment;
    public final ContentItem program;

    public DvrOpenProgramListener(DvrQuickMenuFragment.DvrQuickMenuContentFragment fragment, ContentItem program)
    {
        this.fragment = fragment;
        this.program = program;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Open "Quick Record"
        Intent intent = new Intent(fragment.activity, DvrQuickRecordActivity.class);
        intent.putExtra("sync_internal", fragment.syncInternal);
        intent.putExtra("sync_program_id", this.program.rowId);
        fragment.startActivity(intent);

        return true;
    }
}
