/*
 * After the PIN is accepted, starts the source edit screen from the guide fragment held in
 * handler, passing its syncInterval as sync_internal and the int source id as SOURCE_ID; the
 * fragment must still be attached at that point.
 */
package app.epg;

import android.content.Intent;

import se.quanotec.sparkle.epg.SourceEditActivity;

public final class OpenSourceEditCallback implements app.ui.PinDialogFragment.PinResultListener {
    public final ProgramGuideFragment handler;
    public final int sourceId;

    public OpenSourceEditCallback(ProgramGuideFragment handler, int sourceId) {
        this.handler = handler;
        this.sourceId = sourceId;
    }

    @Override
    public final void onPinAccepted() {
        ProgramGuideFragment fragment = this.handler;
        Intent intent = new Intent(fragment.getActivity(), SourceEditActivity.class);
        intent.putExtra("sync_internal", fragment.syncInterval);
        intent.putExtra("SOURCE_ID", this.sourceId);
        fragment.startActivity(intent);
    }
}
