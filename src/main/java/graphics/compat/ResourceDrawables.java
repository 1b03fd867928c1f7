package graphics.compat;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.WeakHashMap;

import resources.DrawableManager;

/**
 * Loads drawables for resource ids.
 */
public final class ResourceDrawables {

    public static final Object NONE = null;

    // Instances are created here but not kept
    static
    {
        new ThreadLocal<>();
        new WeakHashMap<>(0);
    }

    /**
     * Loads the drawable for the given resource id.
     */
    public static Drawable loadDrawable(Context context, int resId) {
        // Every lookup goes through the shared DrawableManager instance; this class keeps no cache
        // of its own.
        return DrawableManager.getInstance().getDrawable(context, resId);
    }
}
