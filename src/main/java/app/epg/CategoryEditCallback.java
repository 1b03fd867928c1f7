/*
 * Connects two callbacks to one owner object, whose type depends on which callback fires. When a
 * PIN is accepted, the owner is treated as a ProgramGuideFragment and the category editor is
 * opened. When an account event arrives, the owner is treated as a ResultCallback and receives the
 * backend capabilities. If the owner has the wrong type for the callback that fires, the cast
 * throws a ClassCastException.
 */
package app.epg;

import android.content.Intent;

import se.quanotec.sparkle.epg.CategoryEditActivity;

public final class CategoryEditCallback implements app.ui.PinDialogFragment.PinResultListener, app.epg2.EventListener {
    public final Object owner;

    public CategoryEditCallback(Object obj) {
        this.owner = obj;
    }

    @Override // app.ui.PinDialogFragment.PinResultListener
    public final void onPinAccepted() {
        ProgramGuideFragment programGuideFragment = (ProgramGuideFragment) this.owner;
        Intent intent = new Intent(programGuideFragment.getActivity(), CategoryEditActivity.class);
        // The editor receives the guide's sync interval and its current source id; the source id
        // uses the upper-case key SOURCE_ID.
        intent.putExtra("sync_internal", programGuideFragment.syncInterval);
        intent.putExtra("SOURCE_ID", programGuideFragment.guideController.getSourceId());
        programGuideFragment.startActivity(intent);
    }

    @Override // app.epg2.EventListener
    public final void onEvent(int i, Object obj) {
        app.epg2.ResultCallback callback = (app.epg2.ResultCallback) this.owner;
        app.xtream.model.AccountInfo userDetails = (app.xtream.model.AccountInfo) obj;
        app.iptv.model.BackendCapabilities backendCapabilities = null;
        // Missing account details or missing user info produce null capabilities. A null
        // max-connections count becomes 0; for example, user info with no limit gives capabilities
        // with 0 connections.
        if (!(userDetails == null || userDetails.getUserInfo() == null)) {
            int intValue = userDetails.getUserInfo().getMaxConnections() != null ? userDetails.getUserInfo().getMaxConnections().intValue() : 0;
            backendCapabilities = new app.iptv.model.BackendCapabilities(true, true, false, true, false, true, intValue);
        }
        callback.onResult(backendCapabilities);
    }
}
