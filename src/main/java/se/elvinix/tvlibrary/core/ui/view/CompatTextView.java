package se.elvinix.tvlibrary.core.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.TextView;

public class CompatTextView extends TextView {
    /**
     * One-shot: requestLayout clears it on first use, so it must be set again before each call
     * that should stay local.
     */
    public boolean forceLayoutPending;

    public CompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void requestLayout() {
        // While the flag is set, only mark this view for layout once instead of
        // propagating the request to the parents
        if (forceLayoutPending) {
            super.forceLayout();
            forceLayoutPending = false;
        } else {
            super.requestLayout();
        }
    }

    @Override
    public void setTextColor(ColorStateList color) {
        super.setTextColor(color);
    }
}
