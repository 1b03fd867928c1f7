/*
 * Click handler that forwards the captured program and the presenter's details fragment to
 * ProgramDetailsFragment.addSeriesTimer with the replace flag false; the clicked view is ignored.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.view.View;

import app.catalog.provider.ContentItem;

public final class AddSeriesTimerClickListener implements View.OnClickListener {
    public final ProgramDetailsPresenter presenter;
    public final ContentItem program;

    public AddSeriesTimerClickListener(ProgramDetailsPresenter presenter, ContentItem program) {
        this.presenter = presenter;
        this.program = program;
    }

    @Override
    public final void onClick(View view) {
        ProgramActivity.ProgramDetailsFragment.addSeriesTimer(presenter.detailsFragment, program, false);
    }
}
