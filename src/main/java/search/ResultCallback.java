package search;

import java.util.concurrent.ExecutorService;

import se.elvinix.tvlibrary.core.ui.editor.SearchEpgActivity;

/**
 * Tells a running EPG search whether it was cancelled: cancelSearch shuts the fragment's executor
 * down (interrupting its threads) and drops it. kind 0 is the only role: owner is the fragment.
 */
public final class ResultCallback {
    public final int kind;
    public final Object owner;

    public ResultCallback(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    public final boolean isCancelled() {
        ExecutorService executor = ((SearchEpgActivity.EpgSearchFragment) this.owner).searchExecutor;
        return Thread.currentThread().isInterrupted() || executor == null || executor.isShutdown();
    }
}
