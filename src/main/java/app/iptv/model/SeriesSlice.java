/*
 * Immutable holder pairing a raw ArrayList of items with start and end ints; the constructor
 * stores all three as given, without checks or copying.
 */
package app.iptv.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public final class SeriesSlice {
    public final int start;
    public final int end;
    @NonNull
    public final ArrayList items;

    public SeriesSlice(
            @NonNull ArrayList items,
            int start,
            int end
    ) {
        this.start = start;
        this.end = end;
        this.items = items;
    }
}
