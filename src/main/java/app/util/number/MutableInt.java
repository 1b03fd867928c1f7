/*
 * Mutable int holder that can be used as a Number, with value-based equality, a hash equal to the
 * value and numeric ordering.
 */
package app.util.number;

public final class MutableInt extends Number implements Comparable<Object> {

    /**
     * Public and mutable; changing it while the object is a key in a hash-based collection changes
     * its hash.
     */
    public int value;

    @Override
    public int compareTo(Object o) {
        // The unchecked cast throws ClassCastException for anything but a MutableInt. Comparing
        // with < rather than subtracting keeps Integer.MIN_VALUE ordered below 1.
        final var other = (MutableInt) o;
        final var val = this.value;
        final var otherVal = other.value;
        if (val == otherVal) {
            return 0;
        }
        if (val < otherVal) {
            return -1;
        }
        return 1;
    }

    @Override
    public double doubleValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableInt && this.value == ((MutableInt) o).value;
    }

    @Override
    public float floatValue() {
        return this.value;
    }

    @Override
    public int hashCode() {
        return this.value;
    }

    @Override
    public int intValue() {
        return this.value;
    }

    @Override
    public long longValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }

}
