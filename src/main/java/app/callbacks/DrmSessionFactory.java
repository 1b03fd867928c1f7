/*
 * Single-method contract that builds an androidx.media3.exoplayer.drm.b_2 from a
 * ChildFocusListener.
 */
package app.callbacks;

import common.ChildFocusListener;

public interface DrmSessionFactory {
    androidx.media3.exoplayer.drm.b_2 createSession(ChildFocusListener child);
}
