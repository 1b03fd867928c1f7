package com.bumptech.glidertx.request.target;

import android.graphics.drawable.Drawable;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glidertx.manager.LifecycleListener;
import com.bumptech.glidertx.request.Request;
import com.bumptech.glidertx.request.transition.Transition;

/**
 * A Target receives callbacks about the status of a load and displays its results.
 *
 * @param <R> The type of resource that will be received by the Target.
 */
public interface Target<R> extends LifecycleListener {
  /** Indicates that we want the original dimensions of the Target. */
  @SuppressWarnings("WeakerAccess")
  int SIZE_ORIGINAL = Integer.MIN_VALUE;

  /**
   * Called when a load has started.
   *
   * @param placeholder The placeholder drawable to optionally show (may be {@code null}).
   */
  @MainThread
  void onLoadStarted(@Nullable Drawable placeholder);

  /**
   * Called when a load completes successfully.
   *
   * @param resource   The loaded resource.
   * @param transition An optional {@link Transition} or {@code null}.
   */
  @MainThread
  void onResourceReady(R resource, @Nullable Transition<? super R> transition);

  /**
   * Called when a load has finished unsuccessfully.
   *
   * @param errorDrawable The error drawable to optionally show (may be null).
   */
  @MainThread
  void onLoadFailed(@Nullable Drawable errorDrawable);

  /**
   * Called when the resource that was previously provided to this target is cleared.
   *
   * @param placeholder The placeholder drawable to optionally show (may be {@code null}).
   */
  @MainThread
  void onLoadCleared(@Nullable Drawable placeholder);

  /**
   * Used to retrieve the size of the target through the given callback.
   */
  void getSize(@NonNull SizeReadyCallback cb);

  /**
   * Remove a callback previously passed to {@link #getSize(SizeReadyCallback)}.
   *
   * @param cb The callback to remove.
   */
  void removeCallback(@NonNull SizeReadyCallback cb);

  /**
   * Replaces the {@link com.bumptech.glidertx.request.Request} associated with this Target.
   *
   * @see #getRequest()
   */
  void setRequest(@Nullable Request request);

  /**
   * Returns the current {@link com.bumptech.glidertx.request.Request} if it exists, or null.
   */
  @Nullable
  Request getRequest();
}
