/*
 * Click handler for a program cell that passes the channel id and the bound ProgramEntry to
 * showTime on every EpgRowListener of the adapter's EpgController. EpgProgramAdapter creates it on
 * each bind, so the entry is the one shown at that bind.
 */
package app.epg.ui;

import android.view.View;

import java.util.Iterator;

import se.quanotec.sparkle.epg.EpgController;

public final class ProgramClickListener implements View.OnClickListener {
    public final EpgProgramAdapter.ProgramViewHolder holder;
    public final ProgramEntry entry;
    /**
     * Receives the row's channel id from EpgProgramAdapter.
     */
    public final long programId;

    public ProgramClickListener(EpgProgramAdapter.ProgramViewHolder programViewHolder, long j, ProgramEntry programEntry) {
        this.holder = programViewHolder;
        this.programId = j;
        this.entry = programEntry;
    }

    @Override  // android.view.View.OnClickListener
    public final void onClick(View view) {
        Iterator it = this.holder.adapter.epgView.listeners.iterator();
        while(it.hasNext()) {
            ((EpgController.EpgRowListener) it.next()).showTime(this.programId, this.entry);
        }
    }
}
