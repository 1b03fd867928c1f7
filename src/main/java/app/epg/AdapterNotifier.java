/*
 * Runnable that, when run, tells the list's current adapter that the stored position changed, so
 * that one row is rebound.
 */
package app.epg;

import androidx.recyclerview.widget.RecyclerView;

public final class AdapterNotifier implements Runnable {
    private final RecyclerView list;
    private final int position;

    public AdapterNotifier(RecyclerView list, int position) {
        this.list = list;
        this.position = position;
    }

    @Override
    public void run() {
        list.getAdapter().notifyItemChanged(position);
    }
}
