/*
 * Callbacks through which sync code signals a changed context (with attempt and force flag) or
 * progress (with attempt).
 */
package app.sync;

import app.model.SyncContext;

public interface SyncListener {
    void notifyChanged(SyncContext context, int attempt, boolean force);

    void notifyProgress(SyncContext context, int attempt);
}
