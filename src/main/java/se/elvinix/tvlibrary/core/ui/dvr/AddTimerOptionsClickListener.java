/*
 * Click handler that calls ProgramDetailsFragment.addTimer with showOptions true, taking the
 * scheduleRecording path with a ProgramRecordCallback for the captured program instead of
 * searchPrograms.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.view.View;

import app.catalog.provider.ContentItem;

public final class AddTimerOptionsClickListener implements View.OnClickListener {
    public final ProgramDetailsPresenter presenter;
    public final ContentItem program;

    public AddTimerOptionsClickListener(ProgramDetailsPresenter presenter, ContentItem program) {
        this.presenter = presenter;
        this.program = program;
    }

    @Override
    public final void onClick(View view) {
        ProgramActivity.ProgramDetailsFragment.addTimer(presenter.detailsFragment, program, true);
    }
}
