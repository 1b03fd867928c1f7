/*
 * Key handler for a program cell. The key event is mapped through the controller settings, and
 * only a mapping of 16 is consumed, by calling onTimeChanged with the row's channel id on every
 * EpgRowListener. Unmapped keys and other values return false, so normal key handling continues.
 */
package app.epg.ui;

import android.view.KeyEvent;
import android.view.View;

import java.util.Iterator;

import se.quanotec.sparkle.epg.EpgController;

public final class ProgramKeyListener implements View.OnKeyListener {
    public final EpgProgramAdapter.ProgramViewHolder holder;
    public final long programId;

    public ProgramKeyListener(EpgProgramAdapter.ProgramViewHolder programViewHolder, long j) {
        this.holder = programViewHolder;
        this.programId = j;
    }

    @Override  // android.view.View.OnKeyListener
    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        EpgProgramAdapter epgProgramAdapter = this.holder.adapter;
        Integer keyCodeMapping = epgProgramAdapter.epgView.settings.getKeyCodeMapping(keyEvent);
        if(keyCodeMapping == null || keyCodeMapping.intValue() != 16) {
            return false;
        }
        Iterator it = epgProgramAdapter.epgView.listeners.iterator();
        while(it.hasNext()) {
            ((EpgController.EpgRowListener) it.next()).onTimeChanged(this.programId);
        }
        return true;
    }
}
