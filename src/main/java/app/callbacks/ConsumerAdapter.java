/*
 * Listener event whose invoke branches on kind: kind 3 calls onChanged on a Player.BaseListener,
 * and every other kind only null-checks a PlaybackListener. It also carries small static helpers
 * for offsets, string joining and collecting leanback items.
 */
package app.callbacks;

import analytics.PlaybackListener;

import com.google.android.gms.internal.measurement.x8_2;

import common.Player;

import java.util.ArrayList;

import util.ListenerSet;

// Listener event that notifies a listener, chosen by kind.
public final class ConsumerAdapter implements ListenerSet.Event {

    public final int kind;

    public ConsumerAdapter(int kind) {
        this.kind = kind;
    }

    public static int computeOffset(int index, int start, int end) {
        return x8_2.B(index) + start + end;
    }

    public static String concat(String a, String b) {
        return new StringBuilder(a).append(b).toString();
    }

    public static void collectItem(androidx.leanback.widget.s_2.a_2 holder, int position, ArrayList items) {
        holder.l(position);
        items.add(holder.m());
    }

    @Override
    public void invoke(Object target) {
        switch (
            kind
        ) {
            case 3: {
                Player.BaseListener listener = (Player.BaseListener) target;
                listener.onChanged();
                break;
            }
            default: {
                PlaybackListener callback = (PlaybackListener) target;
                // getClass throws for a null callback; nothing else is done with it.
                callback.getClass();
                break;
            }
        }
    }

    public ConsumerAdapter(PlaybackListener.EventInfo outer, boolean outerAccess, int placeholder) {
        // All three arguments are ignored, so instances made this way always take the default
        // branch of invoke.
        this.kind = 4;
    }
}
