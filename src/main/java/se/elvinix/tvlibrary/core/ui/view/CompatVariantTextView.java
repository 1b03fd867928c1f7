/*
 * TextView subclass built from XML through the two-argument constructor; its setTextColor override
 * only calls TextView's version, so it adds no behaviour of its own.
 */
package se.elvinix.tvlibrary.core.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.TextView;

public class CompatVariantTextView extends TextView {

    public CompatVariantTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTextColor(ColorStateList color) {
        super.setTextColor(color);
    }
}
