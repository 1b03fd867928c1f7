/*
 * Click handler for the watch button on an ended watchNext program; it opens the main activity on
 * the program's own row URI, built from program.rowId and ProgramContract.CONTENT_URI.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.content.ContentUris;
import android.view.View;

import app.db.ProgramContract;
import app.catalog.provider.ContentItem;
import app.settings2.DeviceUtils;

import se.elvinix.utils.LibUtils;

public final class RemoveTimerClickListener implements View.OnClickListener {
    public final ProgramDetailsPresenter presenter;
    public final ContentItem program;

    public RemoveTimerClickListener(ProgramDetailsPresenter presenter, ContentItem program) {
        this.presenter = presenter;
        this.program = program;
    }

    /**
     * The purchase check gets no message here, unlike the timer paths, and a false result makes
     * the click do nothing.
     */
    @Override
    public final void onClick(View view) {
        if (DeviceUtils.checkPurchase(presenter.detailsFragment.requireActivity(), presenter.detailsFragment.syncInternal, LibUtils.getInstance().getNativeIntV(), null)) {
            presenter.detailsFragment.startActivity(DeviceUtils.buildMainActivityIntent(ContentUris.withAppendedId(ProgramContract.CONTENT_URI, program.rowId)));
        }
    }
}
