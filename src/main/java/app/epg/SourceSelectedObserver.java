package app.epg;

import java.util.ArrayList;

import se.quanotec.sparkle.epg.SourceEditActivity;

/**
 * Kind 0 of the merged class ResultDispatcher: passes a selected source on to the guide's
 * listeners.
 */
public final class SourceSelectedObserver implements androidx.lifecycle.Observer {
    public final ProgramGuideManager target;

    public SourceSelectedObserver(ProgramGuideManager target) {
        this.target = target;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        ProgramGuideManager programGuideManager = this.target;
        SourceEditActivity.SourceSelectionHolder.SourceSelectedEvent sourceSelectedEvent = (SourceEditActivity.SourceSelectionHolder.SourceSelectedEvent) obj;
        if (!(sourceSelectedEvent == null || sourceSelectedEvent.sourceId < 0)) {
            // Listeners are iterated over a copy, so one can add or remove listeners
            // during dispatch.
            for (ProgramGuideManager.GuideListener guideListener : new ArrayList<ProgramGuideManager.GuideListener>(programGuideManager.listeners)) {
                guideListener.onSourceSelected(Integer.valueOf(sourceSelectedEvent.sourceId));
            }
        }
    }
}
