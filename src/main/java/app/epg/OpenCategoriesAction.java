/*
 * Once the PIN dialog accepts, opens the category management screen from the program guide. It
 * passes the sync interval and whichever source, provider filter and category are currently known.
 */
package app.epg;

import android.content.Intent;

import se.quanotec.sparkle.epg.CategoriesManageActivity;

public final class OpenCategoriesAction implements app.ui.PinDialogFragment.PinResultListener {
    public final Long categoryId;
    public final ProgramGuideFragment owner;

    public OpenCategoriesAction(ProgramGuideFragment guideRowListener, Long l) {
        this.owner = guideRowListener;
        this.categoryId = l;
    }

    @Override // app.ui.PinDialogFragment.PinResultListener
    public final void onPinAccepted() {
        ProgramGuideFragment programGuideFragment = this.owner;
        Intent intent = new Intent(programGuideFragment.getActivity(), CategoriesManageActivity.class);
        intent.putExtra("sync_internal", programGuideFragment.syncInterval);
        // Each optional extra is added only when it is non-null, so the opened screen sees a
        // missing key for an absent value. The selected provider id is sent under
        // filter_category_id.
        if (programGuideFragment.guideController.getSourceId() != null) {
            intent.putExtra("source_id", programGuideFragment.guideController.getSourceId());
        }
        if (programGuideFragment.guideController.getSelectedProviderId() != null) {
            intent.putExtra("filter_category_id", programGuideFragment.guideController.getSelectedProviderId());
        }
        Long l = this.categoryId;
        if (l != null) {
            intent.putExtra("category_id", l);
        }
        programGuideFragment.startActivity(intent);
    }
}
