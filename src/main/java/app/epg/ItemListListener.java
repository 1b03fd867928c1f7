/*
 * Routes item-list callbacks to the ProgramGuideFragment. Key events go to its back-key handler,
 * and item focus goes to focusNextGroup. Selections become an ItemSelectTask posted on the
 * fragment's update handler. No item view is supplied, and long clicks and selections are never
 * consumed.
 */
package app.epg;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

public final class ItemListListener implements ItemList.ItemListener {
    public final ProgramGuideFragment owner;

    public ItemListListener(ProgramGuideFragment programGuideFragment) {
        this.owner = programGuideFragment;
    }

    @Override // se.elvinix.tvlibrary.core.ui.view.ItemList.ItemListener
    public final View findItemView(int i) {
        return null;
    }

    @Override // se.elvinix.tvlibrary.core.ui.view.ItemList.ItemListener
    public final boolean onItemKeyEvent(int i, Object obj, KeyEvent keyEvent) {
        return ProgramGuideFragment.handleBackKey(this.owner, keyEvent);
    }

    @Override // se.elvinix.tvlibrary.core.ui.view.ItemList.ItemListener
    public final boolean onItemLongClick(Object obj) {
        return false;
    }

    @Override // se.elvinix.tvlibrary.core.ui.view.ItemList.ItemListener
    public final void onItemFocus(View view, int i, Object obj) {
        this.owner.focusNextGroup(view);
    }

    @Override // se.elvinix.tvlibrary.core.ui.view.ItemList.ItemListener
    public final boolean onItemSelect(int position, Object object) {
        ProgramGuideFragment programGuideFragment = this.owner;
        Handler handler = programGuideFragment.updateHandler;
        // Selections are ignored unless the source, category or genre list has focus.
        if (!programGuideFragment.sourceList.hasFocus() && !programGuideFragment.categoryList.hasFocus() && !programGuideFragment.genreList.hasFocus()) {
            return false;
        }
        Long headerId;
        Integer id;
        if (object instanceof app.ui.HeaderItem && (headerId = ((app.ui.HeaderItem) object).id) != null) {
            // A header's Long id is narrowed to int. Items that are not headers, or headers
            // without an id, pass null.
            id = headerId.intValue();
        } else {
            id = null;
        }
        ItemSelectTask task = new ItemSelectTask(this, 0, id);
        // Apply the selection at once after loading, otherwise debounce it.
        int i = 250;
        if (programGuideFragment.genresLoaded) {
            i = 0;
        }
        // Clearing the flag means only the first selection after a load skips the 250 ms wait.
        // Removing earlier callbacks means rapid moves apply only the last selection.
        programGuideFragment.genresLoaded = false;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(task, i);
        return false;
    }
}
