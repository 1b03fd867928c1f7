/*
 * Mirrors a ConstraintLayout helper's visibility and elevation onto the views it refers to. When
 * attached, it copies its visibility to each referenced view the parent returns and adds its
 * positive elevation to their translation Z. setVisibility and setElevation update the helper
 * first, then pass the parent to d.
 */
package app.view;

import android.view.View;
import android.view.ViewParent;

import androidx.constraintlayout.widget.ConstraintHelper;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Extension of the ConstraintHelper element. This class applies its visibility status to all references widgets,
 * and adds its elevation to their translation Z.
 */
public abstract class ConstraintReferenceHelper extends ConstraintHelper {

    @Override
    public final void e(ConstraintLayout container) {
        d(container);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        if (parent instanceof ConstraintLayout) {
            ConstraintLayout layout = (ConstraintLayout) parent;
            int i = getVisibility();
            float f = getElevation();
            // Ids with no view in the parent are skipped.
            for (int k = 0; k < t; k++) {
                int id = s[k];
                View v = layout.s.get(id);
                if (v != null) {
                    v.setVisibility(i);

                    // The elevation is added, not assigned: a view at translation Z 2 under a
                    // helper with elevation 4 ends at 6.
                    if (f > 0) {
                        v.setTranslationZ(v.getTranslationZ() + f);
                    }
                }
            }
        }
    }

    @Override
    public void setElevation(float elevation) {
        super.setElevation(elevation);
        ViewParent parent = getParent();
        // Only a ConstraintLayout parent is passed on; with no parent, the change stays on the
        // helper.
        if (parent != null && parent instanceof ConstraintLayout) {
            d((ConstraintLayout) parent);
        }
    }

    @Override
    public void setVisibility(int i) {
        super.setVisibility(i);
        ViewParent parent = getParent();
        if (parent != null && parent instanceof ConstraintLayout) {
            d((ConstraintLayout) parent);
        }
    }

    protected ConstraintReferenceHelper() {
        super(null);
    }
}
