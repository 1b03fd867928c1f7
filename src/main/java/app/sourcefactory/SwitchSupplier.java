/*
 * Producer whose get switches on kind: kind 0 returns the stored value as a ProvidedValue, and any
 * other kind treats it as a ValueHolder and returns ValueWrapper.wrap of its value. A value of the
 * wrong class throws ClassCastException on get.
 */
package app.sourcefactory;

import functions.Producer;
import lazyvalues.ValueHolder;
import lazyvalues.ValueWrapper;
import values.ProvidedValue;

public final class SwitchSupplier implements Producer {
    public final int kind;
    public final Object value;

    public SwitchSupplier(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override // functions.Producer
    public final Object get() {
        switch (kind) {
            case 0:
                return (ProvidedValue) this.value;
            default:
                ValueHolder holder = (ValueHolder) this.value;
                return ValueWrapper.wrap(holder.value);
        }
    }
}
