package app.ui;

import android.content.Context;

/**
 * Extends the leanback base item with two integer values and a builder.
 *
 * @see GridPresenterWithBuilder.ConcreteBuilder
 */
public final class GridPresenterWithBuilder extends androidx.leanback.widget.s_2 {
    /**
     * Both values default to 0 unless they are set.
     */
    public int primaryValue;
    public int secondaryValue;

    public GridPresenterWithBuilder() {
        super();
    }

    /**
     * The constructor calls h() as its final step.
     */
    public static final class ConcreteBuilder extends GridPresenterWithBuilder.BaseBuilder<GridPresenterWithBuilder.ConcreteBuilder> {
        public ConcreteBuilder(androidx.fragment.app.FragmentActivity activity) {
            super(activity);
            h();
        }
    }

    public abstract static class BaseBuilder<B extends GridPresenterWithBuilder.BaseBuilder> extends androidx.leanback.widget.s_2.b_2<B> {
        /**
         * These builder fields also default to 0.
         */
        public int primaryValue;
        public int secondaryValue;

        public BaseBuilder(Context context) {
            super(context);
        }
    }
}
