/*
 * Click handler that calls ProgramDetailsFragment.addTimer with showOptions false, so for the
 * captured program the EPG source's searchPrograms path runs instead of scheduleRecording.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.view.View;

import app.catalog.provider.ContentItem;

public final class AddTimerClickListener implements View.OnClickListener {
    public final ProgramDetailsPresenter presenter;
    public final ContentItem program;

    public AddTimerClickListener(ProgramDetailsPresenter presenter, ContentItem program) {
        this.presenter = presenter;
        this.program = program;
    }

    @Override
    public final void onClick(View view) {
        ProgramActivity.ProgramDetailsFragment.addTimer(presenter.detailsFragment, program, false);
    }
}
