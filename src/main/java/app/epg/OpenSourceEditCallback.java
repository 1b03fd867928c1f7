package app.epg;

import android.content.Intent;

import se.quanotec.sparkle.epg.SourceEditActivity;

public final class OpenSourceEditCallback implements dialogs.PinDialog.PinResultListener {
    public final SourcesFragment.SourceClickHandler handler;
    public final int sourceId;

    public OpenSourceEditCallback(SourcesFragment.SourceClickHandler handler, int sourceId) {
        this.handler = handler;
        this.sourceId = sourceId;
    }

    @Override
    public final void onPinAccepted() {
        SourcesFragment fragment = this.handler.this$0;
        Intent intent = new Intent(fragment.M0(), SourceEditActivity.class);
        intent.putExtra("sync_internal", fragment.syncInternal);
        intent.putExtra("SOURCE_ID", this.sourceId);
        fragment.A1(intent);
    }
}
