/*
 * Dispatcher whose behaviour depends on kind and target. As an observer, kind 0 forwards a
 * selected source id to the ProgramGuideManager's listeners, and other kinds refresh a settings
 * live data's genres clock. As a change listener, it passes a data item's value to the given list
 * listener.
 */
package app.epg;

import java.util.ArrayList;

import se.quanotec.sparkle.epg.SourceEditActivity;

public final class ResultDispatcher implements androidx.lifecycle.r_2, q1.AdapterHelper.ChangeListener {
    public final int kind;
    public final Object target;

    public ResultDispatcher(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // androidx.lifecycle.r_2
    public final void g(Object obj) {
        switch (this.kind) {
            case 0:
                ProgramGuideManager programGuideManager = (ProgramGuideManager) this.target;
                SourceEditActivity.Events.SourceSelectedEvent sourceSelectedEvent = (SourceEditActivity.Events.SourceSelectedEvent) obj;
                // Null events and negative source ids are ignored.
                if (!(sourceSelectedEvent == null || sourceSelectedEvent.sourceId < 0)) {
                    // Iterating over a copy lets a listener register or unregister during dispatch
                    // without disturbing the loop.
                    for (ProgramGuideManager.GuideListener guideListener : new ArrayList<ProgramGuideManager.GuideListener>(programGuideManager.listeners)) {
                        guideListener.onSourceSelected(Integer.valueOf(sourceSelectedEvent.sourceId));
                    }
                    return;
                }
                return;
            default:
                app.settings.TvSettings.SettingsLiveData settingsLiveData = (app.settings.TvSettings.SettingsLiveData) this.target;
                Boolean bool = (Boolean) obj;
                settingsLiveData.refreshGenresClock();
                return;
        }
    }

    @Override // q1.AdapterHelper.ChangeListener
    public final void onResult(Object obj) {
        v1.DataItem dataItem = (v1.DataItem) this.target;
        ((n1.DataSource.ListListener) obj).onDataChanged(dataItem.getValue());
    }
}
