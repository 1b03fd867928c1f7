/*
 * Unchecked UnsupportedOperationException subtype that only passes a message to its parent.
 */
package app.validation;

public final class UnsupportedOperationException2 extends UnsupportedOperationException {
    public UnsupportedOperationException2(String str) {
        super(str);
    }
}
