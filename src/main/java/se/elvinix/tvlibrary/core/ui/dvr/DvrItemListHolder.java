/*
 * Wraps a DvrItemListListener so a content fragment can keep and reach it.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

public final class DvrItemListHolder
{
    public final DvrItemListListener listener;

    public DvrItemListHolder(DvrItemListListener listener)
    {
        this.listener = listener;
    }
}
