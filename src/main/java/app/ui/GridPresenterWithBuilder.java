package app.ui;

import android.content.Context;

/**
 * Extends the leanback base item with two integer values and a builder.
 *
 * @see GridPresenterWithBuilder.ConcreteBuilder
 */
public final class GridPresenterWithBuilder extends androidx.leanback.widget.GuidedAction {
    /**
     * Both values default to 0 unless they are set. ScheduleRecordingActivity keeps an hour and a
     * minute in them.
     */
    public int rightPadding;
    public int leftPadding;

    public GridPresenterWithBuilder() {
        super();
    }

    /**
     * The constructor makes the action focusable as its final step.
     */
    public static final class ConcreteBuilder extends GridPresenterWithBuilder.BaseBuilder<GridPresenterWithBuilder.ConcreteBuilder> {
        public ConcreteBuilder(androidx.fragment.app.FragmentActivity activity) {
            super(activity);
            focusable(true);
        }
    }

    public abstract static class BaseBuilder<B extends GridPresenterWithBuilder.BaseBuilder> extends androidx.leanback.widget.GuidedAction.BuilderBase<B> {
        /**
         * These builder fields also default to 0.
         */
        public int rightPadding;
        public int leftPadding;

        public BaseBuilder(Context context) {
            super(context);
        }

        public final void applyValues(GridPresenterWithBuilder action) {
            super.applyValues(action);
        }
    }
}
