/*
 * ImageView subclass that only adds the XML inflation constructor, passing context and attributes
 * straight to ImageView.
 */
package se.elvinix.tvlibrary.core.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CompatImageView extends ImageView {

    public CompatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
