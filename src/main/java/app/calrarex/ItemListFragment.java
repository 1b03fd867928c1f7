/*
 * Runnable that, for kind 0, tells the adapter held by a CategoryRowKey that one row changed,
 * taking the row position from argument as an Integer. Any other kind does nothing.
 */
package app.calrarex;

import android.util.Pair;

import androidx.media3.exoplayer.audio.AudioSink;

import java.util.Iterator;
import java.util.List;

import se.elvinix.tvlibrary.core.ui.vod.CategoryRowKey;

public final class ItemListFragment implements Runnable {

    public final int kind;
    public final Object receiver;
    public final Object argument;

    public ItemListFragment(Object receiver, int kind, Object argument) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // For kind 0 the receiver must be a CategoryRowKey and the argument a non-null
                // Integer; otherwise the cast or the unboxing throws.
                CategoryRowKey categoryRowKey = (CategoryRowKey) this.receiver;
                // Reports the single row at the position given in argument as changed.
                categoryRowKey.adapter.notifyItemRangeChanged((Integer) this.argument, 1);
                return;
        }
    }
}
