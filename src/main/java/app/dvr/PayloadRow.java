/*
 * A Leanback row that carries one arbitrary payload object.
 */
package app.dvr;

import androidx.leanback.widget.Row;

public final class PayloadRow extends Row {
    public final Object payload;

    public PayloadRow(Object payload) {
        this.payload = payload;
    }
}
