package layout;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

/**
 * Posted by ItemList's layout manager after a layout pass while the list has no focus: kind 2
 * aligns the view of the list's selected position without smooth scrolling.
 */
public final class AlignmentTask implements Runnable {

    public final int kind;
    public final Object target;

    public AlignmentTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        if (kind == 2) {
            ItemList.AlignedLinearLayoutManager manager = (ItemList.AlignedLinearLayoutManager) target;
            manager.alignToView(manager.findViewByPosition(manager.itemList.selectedPosition), false);
        }
    }
}
