/*
 * Holds one static method that takes no arguments and does nothing.
 */
package app.ui;

public final class Stubs {
    public static void doNothing() {
    }
}
