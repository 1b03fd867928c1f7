package app.dvr;

import androidx.leanback.widget.d1_2;

/**
 * A row that carries one arbitrary object; nothing stops the payload from being null.
 */
public final class PayloadRow extends d1_2 {
    public final Object payload;

    public PayloadRow(Object payload) {
        this.payload = payload;
    }
}
