package se.elvinix.tvlibrary.core.ui.multiview;

import java.util.ArrayList;

/**
 * List of the available layouts, the next one is chosen each time the layout is changed
 */
public final class LayoutList extends ArrayList<MultiviewActivity.MultiviewFragment.LayoutConfig> {
}
