/*
 * Reacts to focus and selection in a program row of the channel guide. Focus tells each row
 * listener to show a program's time. Selection is debounced through the fragment's shared
 * progressHandler, so a burst of selections runs ProgramSelectedRunnable only for the last one.
 */
package app.epg;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import se.elvinix.tvlibrary.core.ui.view.ItemList;
import app.epg.ui.ProgramEntry;
import se.quanotec.sparkle.epg.EpgController;

public final class ItemClickListener implements ItemList.ItemListener {
    public final List listeners;
    public final ProgramGuideManager loader;
    public final ChannelGuideFragment guideFragment;
    public final ViewGroup container;
    public final int index;

    public ItemClickListener(ChannelGuideFragment guideFragment, ViewGroup container, ProgramGuideManager loader, int index, List listeners) {
        this.guideFragment = guideFragment;
        this.container = container;
        this.loader = loader;
        this.index = index;
        this.listeners = listeners;
    }

    @Override
    public final View findItemView(int position) {
        return null;
    }

    @Override
    public final boolean onItemLongClick(Object obj) {
        return false;
    }

    @Override
    public final boolean onItemKeyEvent(int position, Object obj, KeyEvent keyEvent) {
        return false;
    }

    @Override
    public final void onItemFocus(View view, int position, Object obj) {
        if (obj instanceof ProgramEntry) {
            ProgramEntry program = (ProgramEntry) obj;
            // A program is skipped only when it has no catch-up, is not on air and has ended;
            // endTime equal to now already counts as ended, while any future program notifies.
            if (!program.isCatchupAvailable() && !program.isOnAir()) {
                long currentTimeMillis = System.currentTimeMillis();
                if (program.endTime <= currentTimeMillis) {
                    return;
                }
            }
            for (EpgController.EpgRowListener listener : (List<EpgController.EpgRowListener>) this.listeners) {
                listener.showTime(program.id, program);
            }
        }
    }

    @Override
    public final boolean onItemSelect(int position, Object obj) {
        if (obj instanceof ProgramEntry) {
            ProgramSelectedRunnable selectedRunnable = new ProgramSelectedRunnable(this, this.container, this.loader, obj, this.index, this.listeners);
            ChannelGuideFragment fragment = this.guideFragment;
            Handler handler = fragment.progressHandler;
            // The first selection creates the handler on the current thread's looper and runs at
            // once.
            if (handler == null) {
                Handler newHandler = new Handler();
                fragment.progressHandler = newHandler;
                newHandler.post(selectedRunnable);
            } else {
                // Later selections drop every pending message on the handler and wait 100 ms, so
                // fast scrolling ends in one run for the last item.
                handler.removeCallbacksAndMessages(null);
                fragment.progressHandler.postDelayed(selectedRunnable, 100L);
            }
        }
        return false;
    }
}
