/*
 * A GuidedAction that also carries an array of choice strings and the index of the chosen one. Its
 * builder turns on the editable activator view as soon as it is created.
 */
package se.elvinix.tvlibrary.core.ui;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.GuidedAction;

public final class ChoiceAction extends GuidedAction {
    public int selectedIndex;
    public String[] values;

    /**
     * The self-typed parameter B lets the inherited builder methods return the concrete builder,
     * so calls can be chained.
     */
    public abstract static class ChoiceActionBaseBuilder<B extends ChoiceActionBaseBuilder<B>> extends GuidedAction.BuilderBase<B> {
        public int selectedIndex;
        public String[] values;

        public ChoiceActionBaseBuilder(Context context) {
            super(context);
        }
    }

    public static final class ChoiceActionBuilder extends ChoiceActionBaseBuilder<ChoiceActionBuilder> {
        public ChoiceActionBuilder(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
            hasEditableActivatorView(true);
        }

        /**
         * applyValues copies the base settings first. values and selectedIndex are then copied as
         * given, with no range check, so an untouched builder yields null values and index 0.
         */
        public final ChoiceAction build() {
            ChoiceAction choiceAction = new ChoiceAction();
            super.applyValues(choiceAction);
            choiceAction.values = this.values;
            choiceAction.selectedIndex = this.selectedIndex;
            return choiceAction;
        }
    }
}
