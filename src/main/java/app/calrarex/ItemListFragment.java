package app.calrarex;

import android.util.Pair;

import androidx.media3.exoplayer.audio.AudioSink;

import java.util.Iterator;
import java.util.List;

import se.elvinix.tvlibrary.core.ui.vod.CategoryRowKey;

/**
 * Dispatches four unrelated jobs by kind. Receiver and argument must have the types that kind
 * casts to.
 */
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
                CategoryRowKey categoryRowKey = (CategoryRowKey) this.receiver;
                // Reports a single row inserted at the position given in argument.
                categoryRowKey.callback.notifyItemRangeInserted((Integer) this.argument, 1);
                return;
            case 1:
                k5.h_2 state = (k5.h_2) this.argument;
                // Passes state.e to every entry of the list, in list order.
                Iterator it = ((List) this.receiver).iterator();
                while (it.hasNext()) {
                    ((i5.a_2) it.next()).a(state.e);
                }
                return;
            case 2:
                androidx.media3.exoplayer.h_2.a_2 caller = (androidx.media3.exoplayer.h_2.a_2) this.receiver;
                Pair pair = (Pair) this.argument;
                caller.this$0.i.b0((Integer) pair.first, (androidx.media3.exoplayer.source.i_2.b_2) pair.second);
                return;
            default:
                androidx.media3.exoplayer.audio.b_2.a_2 holder = (androidx.media3.exoplayer.audio.b_2.a_2) this.receiver;
                AudioSink.b_2 config = (AudioSink.b_2) this.argument;
                androidx.media3.exoplayer.audio.b_2 owner = holder.b;
                owner.e(config);
                return;
        }
    }
}
