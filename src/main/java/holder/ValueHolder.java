package holder;

/**
 * Holds a value that an asynchronous callback reads when it completes; clearing it drops the
 * callback's target.
 */
public final class ValueHolder {
    public Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }
}
