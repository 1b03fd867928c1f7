/*
 * Keeps the related row in the details adapter only while the related adapter has items. The
 * indexOf check stops the row from being added twice when this runs repeatedly, and an empty
 * related adapter removes the row.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

public final class RecordingRowRunnable implements Runnable
{
    public final RecordingActivity.RecordingDetailsFragment activity;

    public RecordingRowRunnable(RecordingActivity.RecordingDetailsFragment activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Show the related row only while it has items
        if (activity.relatedAdapter.size() > 0)
        {
            if (activity.adapter.indexOf(activity.relatedRow) == -1)
            {
                activity.adapter.add(activity.relatedRow);
                activity.adapter.notifyArrayItemRangeChanged(0, 1);
            }
        }
        else
        {
            activity.adapter.remove(activity.relatedRow);
            activity.adapter.notifyArrayItemRangeChanged(0, 1);
        }
    }
}
