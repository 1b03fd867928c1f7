/*
 * Button subclass built from XML through the two-argument constructor; its setTextColor override
 * only forwards to Button, so it behaves like the base class.
 */
package se.elvinix.tvlibrary.core.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.Button;

public class CompatButton extends Button {

    public CompatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTextColor(ColorStateList color) {
        super.setTextColor(color);
    }
}
