/*
 * Click handler that opens the main activity on the captured program's channel: it appends
 * program.channelId to ChannelContract.CONTENT_URI and starts, through the presenter's details
 * fragment, the intent DeviceUtils builds from that URI.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.content.ContentUris;
import android.view.View;

import app.db.ChannelContract;
import app.catalog.provider.ContentItem;
import app.settings2.DeviceUtils;

public final class PlayClickListener implements View.OnClickListener {
    public final ProgramDetailsPresenter presenter;
    public final ContentItem program;

    public PlayClickListener(ProgramDetailsPresenter presenter, ContentItem program) {
        this.presenter = presenter;
        this.program = program;
    }

    @Override
    public final void onClick(View view) {
        presenter.detailsFragment.startActivity(DeviceUtils.buildMainActivityIntent(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, program.channelId)));
    }
}
