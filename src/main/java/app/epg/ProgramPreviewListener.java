package app.epg;

import android.view.ViewGroup;

import androidx.lifecycle.Observer;

import java.util.List;

import se.quanotec.sparkle.R;
import se.quanotec.sparkle.epg.EpgController;

/**
 *  A program preview visibility listener.
 */
public final class ProgramPreviewListener implements Observer
{
    public final ViewGroup container;
    public final List items;

    /**
     * The fragment argument is not kept.
     */
    public ProgramPreviewListener(ChannelGuideFragment fragment, ViewGroup container, List items) {
        this.container = container;
        this.items = items;
    }

    /**
     *  Handles preview visibility changes.
     *
     * @param param The visibility flag.
     */
    @Override
    public final void onChanged(Object param)
    {
        // Get visibility flag
        boolean flag = (Boolean)param;
        // Adjust focus boundaries
        if (flag) {
            // Adjust guide boundaries
            ChannelGuideFragment.notifyLocationChanged(container.findViewById(R.id.program_preview_placeholder), items);
            // A null value fails on unboxing. When true, bounds follow the preview placeholder's
            // location.
            return;
        }
        // Reset guide
        for (EpgController.EpgRowListener item : (List<EpgController.EpgRowListener>) items) {
            // With the preview hidden, every row gets the fixed bounds (-1, -1, 0, 0).
            item.setFocusBounds(-1, -1, 0, 0);
        }
    }
}
