/*
 * Mutable long holder that can be used as a Number, with value-based equality, a folded 64-bit
 * hash and numeric ordering.
 */
package app.util.number;

public final class MutableLong extends Number implements Comparable<Object> {

    /**
     * Public and mutable; changing it while the object is a key in a hash-based collection changes
     * its hash.
     */
    public long value;

    @Override
    public int compareTo(Object o) {
        // The unchecked cast throws ClassCastException for anything but a MutableLong.
        final var other = (MutableLong) o;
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
        return o instanceof MutableLong && this.value == ((MutableLong) o).value;
    }

    @Override
    public float floatValue() {
        return this.value;
    }

    @Override
    public int hashCode() {
        final var longValue = this.value;
        // XORs the high and low 32 bits together; e.g. 2^32 + 3 hashes to 1 ^ 3 = 2.
        return (int) (longValue ^ (longValue >>> 32));
    }

    @Override
    public int intValue() {
        // Keeps only the low 32 bits, so 2^32 + 3 gives 3.
        return (int) this.value;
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
