/*
 * Opens the global search screen from the series fragment, passing its sync setting, an optional
 * source and a fixed type value.
 */
package app.calrarex;

import android.content.Intent;
import android.view.View;

import se.elvinix.tvlibrary.core.ui.GlobalSearchActivity;
import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment;

public final class GlobalSearchClickListener implements View.OnClickListener
{
    public final SeriesFragment fragment;

    public GlobalSearchClickListener(SeriesFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v)
    {
        Intent intent = new Intent(fragment.requireActivity(), GlobalSearchActivity.class);
        intent.putExtra("sync_internal", fragment.syncInternal);
        Integer sourceId = fragment.sourceId;
        // The source extra is added only for a non-null sourceId, so otherwise the search screen
        // sees no source key.
        if (sourceId != null)
        {
            intent.putExtra("source", sourceId);
        }
        intent.putExtra("type", 16);
        fragment.startActivity(intent);
    }
}
