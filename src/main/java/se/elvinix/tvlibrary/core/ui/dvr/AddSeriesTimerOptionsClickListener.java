/*
 * Click handler that passes the captured program and the presenter's details fragment to
 * ProgramDetailsFragment.addSeriesTimer with replace true, a flag that reaches deleteRecording and
 * its callback unchanged.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.view.View;

import app.catalog.provider.ContentItem;

public final class AddSeriesTimerOptionsClickListener implements View.OnClickListener {
    public final ProgramDetailsPresenter presenter;
    public final ContentItem program;

    public AddSeriesTimerOptionsClickListener(ProgramDetailsPresenter presenter, ContentItem program) {
        this.presenter = presenter;
        this.program = program;
    }

    @Override
    public final void onClick(View view) {
        ProgramActivity.ProgramDetailsFragment.addSeriesTimer(presenter.detailsFragment, program, true);
    }
}
