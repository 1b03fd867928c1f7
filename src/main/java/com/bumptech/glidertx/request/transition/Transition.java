package com.bumptech.glidertx.request.transition;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * An interface for transitioning from the current drawable to a new resource.
 *
 * @param <R> The type of resource this Transition captures.
 */
public interface Transition<R> {
  /**
   * An interface for interacting with {@link android.view.View Views} and {@link
   * android.graphics.drawable.Drawable Drawables}.
   */
  interface ViewAdapter {
    /**
     * Should return the currently displayed {@link android.graphics.drawable.Drawable} or null.
     */
    @Nullable
    Drawable getCurrentDrawable();

    /**
     * Should replace the displayed {@link android.graphics.drawable.Drawable} with a new one.
     *
     * @param drawable The {@link android.graphics.drawable.Drawable} subclass or null.
     */
    void setDrawable(Drawable drawable);

    /**
     * Returns the underlying {@link android.view.View} or {@code null}.
     */
    @Nullable
    View getView();
  }

  /**
   * Applies the transition for the given resource.
   *
   * @param current The current resource or null.
   * @param adapter An interface to the view the resource is displayed in.
   */
  boolean transition(R current, ViewAdapter adapter);
}
