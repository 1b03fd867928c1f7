/*
 * Listener for the movie browser's ItemList side list. A long press on any header item opens
 * DialogActivity with a single update button through the fragment's syncResultLauncher. Selecting
 * an item while the sources list has focus schedules an ApplyResultTask with a source id or a
 * category id. Focus changes are passed on to focusNextGroup. findItemView and onItemKeyEvent
 * supply nothing: they return no view and do not consume the event.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import java.util.Objects;

import app.ui.HeaderItem;
import se.elvinix.tvlibrary.core.ui.DialogActivity;
import se.elvinix.tvlibrary.core.ui.view.ItemList;
import se.quanotec.sparkle.R;
import app.calrarex.ApplyResultTask;

/**
 * Handles the item events of the movie browser's side list.
 */
public final class VodItemListener implements ItemList.ItemListener {
    public final MovieBrowseFragment fragment;

    public VodItemListener(MovieBrowseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final View findItemView(int itemPosition) {
        return null;
    }

    @Override
    public final boolean onItemKeyEvent(int itemPosition, Object item, KeyEvent event) {
        return false;
    }

    @Override
    public final boolean onItemLongClick(Object item) {
        // The dialog's button value "source_update" comes back through syncResultLauncher, so the
        // fragment handles it as an activity result.
        if (item instanceof HeaderItem) {
            Intent dialogIntent = new Intent(fragment.requireActivity(), DialogActivity.class);
            dialogIntent.putExtra(
                    "dialog_button_1_text", fragment.requireActivity().getString(R.string.movies_dialog_update));
            dialogIntent.putExtra(
                    "dialog_button_1_value", "source_update");
            fragment.syncResultLauncher.launch(dialogIntent);
            return true;
        }
        return false;
    }

    @Override
    public final boolean onItemSelect(int itemPosition, Object item) {
        final Handler handler = fragment.dialogHandler;
        // Selections made while the sources list lacks focus schedule nothing.
        if (fragment.sourcesList.hasFocus()) {
            Integer sourceId = null;
            Long categoryId = null;
            // A CategoryItem with the one listed movie category id gives no category id. That
            // item, and any item that is neither kind, reaches the task with both ids null.
            if (item instanceof MovieBrowseFragment.CategoryItem && !Objects.equals(((MovieBrowseFragment.CategoryItem) item).movie.movieCategoryId, "49cae091-f714-4520-87fc-a9d2b3b67e0b")) {
                categoryId = ((HeaderItem) item).id;
            } else if (item instanceof MovieBrowseFragment.SourceItem) {
                sourceId = ((HeaderItem) item).id.intValue();
            }
            // Apply the selection after a short delay
            handler.removeCallbacksAndMessages(null);
            // Removing all callbacks on dialogHandler before posting means rapid moves through the
            // list apply only the last selection, 100 ms after it.
            handler.postDelayed(new ApplyResultTask(this, sourceId, categoryId), 100L);
        }
        return false;
    }

    @Override
    public final void onItemFocus(View view, int position, Object item) {
        fragment.focusNextGroup(view);
    }
}
