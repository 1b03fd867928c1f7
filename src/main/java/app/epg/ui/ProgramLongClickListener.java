/*
 * Long-click handler for a program cell. It calls canScrollTo on every EpgRowListener with the
 * row's channel id and consumes the long click if any of them answers true. The |= operator calls
 * every listener, and with no listeners the result is false.
 */
package app.epg.ui;

import android.view.View;

import java.util.Iterator;

import se.quanotec.sparkle.epg.EpgController;

public final class ProgramLongClickListener implements View.OnLongClickListener {
    public final EpgProgramAdapter.ProgramViewHolder holder;
    public final long programId;

    public ProgramLongClickListener(EpgProgramAdapter.ProgramViewHolder programViewHolder, long j, ProgramEntry programEntry) {
        this.holder = programViewHolder;
        this.programId = j;
    }

    @Override  // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        boolean zCanScrollTo = false;
        Iterator it = this.holder.adapter.epgView.listeners.iterator();
        while(it.hasNext()) {
            zCanScrollTo |= ((EpgController.EpgRowListener) it.next()).canScrollTo(this.programId);
        }
        return zCanScrollTo;
    }
}
