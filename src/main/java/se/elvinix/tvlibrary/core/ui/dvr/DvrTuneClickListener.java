/*
 * Tunes live playback to a program when its quick-menu preference is clicked. It first runs the
 * purchase check, and if that fails it returns false and does nothing more. Otherwise it
 * broadcasts a tune request with the program's rowId, channel id and sortKey as the start time. It
 * then sets RESULT_OK on the host activity and finishes it.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.app.Activity;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;

import app.settings2.DeviceUtils;
import app.catalog.provider.ContentItem;

import se.elvinix.utils.LibUtils;

public final class DvrTuneClickListener implements Preference.OnPreferenceClickListener
{
    public final DvrQuickMenuFragment.DvrQuickMenuContentFragment fragment;
    public final ContentItem program;

    public DvrTuneClickListener(DvrQuickMenuFragment.DvrQuickMenuContentFragment fragment, ContentItem program)
    {
        this.fragment = fragment;
        this.program = program;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference)
    {
        int syncInternal = fragment.syncInternal;
        boolean isValid = DeviceUtils.checkPurchase(fragment.requireActivity(), syncInternal, LibUtils.getInstance().getNativeIntU(), null);
        if (!isValid)
            return false;

        // Tune to program
        Intent intent = new Intent("se.elvinix.intent.LIVESESSION_TUNE_TO");
        intent.putExtra("program_id", this.program.rowId);
        intent.putExtra("channel_id", this.program.channelId);
        intent.putExtra("start_time", this.program.sortKey);
        // LocalBroadcastManager delivers only to receivers registered with it in this process, not
        // to other apps.
        LocalBroadcastManager.getInstance(fragment.activity).sendBroadcast(intent);

        // The result is set before finish, so whoever started the activity sees RESULT_OK.
        fragment.requireActivity().setResult(Activity.RESULT_OK);
        fragment.requireActivity().finish();
        return true;
    }
}
