package com.bumptech.glidertx.request.transition;

import com.bumptech.glidertx.load.DataSource;

/**
 * An interface for building {@link Transition}s.
 *
 * @param <R> The type of resource that will be animated by the {@link Transition} the factory
 *            produces.
 */
public interface TransitionFactory<R> {

  /**
   * Should build a {@link Transition} for a request.
   *
   * @param dataSource        Where the resource was loaded from.
   * @param isFirstResource   true indicates that this is the first resource loaded for the given {@link com.bumptech.glidertx.request.Request}.
   */
  Transition<R> build(DataSource dataSource, boolean isFirstResource);
}
