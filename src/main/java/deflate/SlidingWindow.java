/*
 * Holds a fixed-size byte buffer whose length equals the window size, which must lie between 1 and
 * 256 inclusive.
 */
package deflate;

import com.google.android.gms.internal.measurement.f8_2;

public
final
class SlidingWindow {

    public   final    int       distance;

    public   final
             byte[]    items;


    public
    SlidingWindow(final int windowSize) {

        if ((windowSize < 1) || (windowSize > (1 << 8)))
            throw new IllegalArgumentException(f8_2.c(windowSize, "Invalid distance: "));

        distance  = windowSize;
        items     = new byte[ windowSize ];
    }
}
