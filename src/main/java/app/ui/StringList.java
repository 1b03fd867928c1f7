/*
 * An ArrayList of strings under its own type name; it adds no behaviour of its own.
 */
package app.ui;

import java.util.ArrayList;

public final class StringList extends ArrayList<String> {
}
