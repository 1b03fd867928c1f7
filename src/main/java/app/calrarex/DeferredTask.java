/*
 * Runnable that dispatches on a kind code. For kind 0 it treats the payload as a
 * CategoryDeleteClickListener and finishes the activity hosting its edit fragment; any other kind
 * does nothing.
 */
package app.calrarex;

import se.elvinix.tvlibrary.core.ui.vod.CategoryDeleteClickListener;

public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object payload;

    public DeferredTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((CategoryDeleteClickListener) this.payload).editFragment.requireActivity().finish();
                return;
        }
    }
}
