package app.ui;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import se.elvinix.tvlibrary.core.ui.TextAction;

/**
 * Guided step of settings rows. An edited text row shows its new value (masked where needed) as
 * its description.
 */
public abstract class GuidedSettingsFragment extends GuidedStepSupportFragment {
    @Override
    public void onGuidedActionEdited(GuidedAction action) {
        super.onGuidedActionEdited(action);
        if (action instanceof TextAction) {
            action.setDescription(((TextAction) action).displayText());
            int position = findActionPositionById(action.getId());
            if (position >= 0) {
                notifyActionChanged(position);
            }
        }
    }
}
