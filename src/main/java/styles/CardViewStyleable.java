package styles;

import se.quanotec.sparkle.R;

/**
 * Attributes VideoCardView reads from its card style; index 0 turns the content text on.
 */
public final class CardViewStyleable {
    public static final int[] ATTRS = {R.attr.showContentText};

    private CardViewStyleable() {
    }
}
