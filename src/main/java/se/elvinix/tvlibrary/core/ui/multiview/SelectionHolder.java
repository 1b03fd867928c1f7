/*
 * Holds a single ItemSelectedListener in a final field and has no behaviour.
 */
package se.elvinix.tvlibrary.core.ui.multiview;

public final class SelectionHolder
{
    public final ItemSelectedListener program;

    public SelectionHolder(ItemSelectedListener program)
    {
        this.program = program;
    }
}
