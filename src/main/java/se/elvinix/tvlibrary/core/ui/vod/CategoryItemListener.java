package se.elvinix.tvlibrary.core.ui.vod;

import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Objects;

import app.calrarex.ServerDetailsTask;
import app.ui.HeaderItem;
import se.elvinix.tvlibrary.core.ui.DialogActivity;
import se.elvinix.tvlibrary.core.ui.view.ItemList;
import se.quanotec.sparkle.R;

/**
 * Item callbacks of the movie category column: a selection shows that category after a short
 * delay, a long click opens the category options dialog.
 */
public final class CategoryItemListener implements ItemList.ItemListener {
    public final MovieBrowseFragment fragment;

    public CategoryItemListener(MovieBrowseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final View findItemView(int direction) {
        // Focus moves up from the first category to the search orb
        if (fragment.categoriesList.getSelectedPosition() == 0 && direction == View.FOCUS_UP) {
            return fragment.searchOrb;
        }
        return null;
    }

    @Override
    public final boolean onItemSelect(int position, Object item) {
        if (fragment.categoriesList.hasFocus()) {
            Long categoryId = null;
            if (item instanceof MovieBrowseFragment.CategoryItem
                    && !Objects.equals(((MovieBrowseFragment.CategoryItem) item).movie.movieCategoryId, "49cae091-f714-4520-87fc-a9d2b3b67e0b")) {
                categoryId = ((HeaderItem) item).id;
            }
            Handler handler = fragment.dialogHandler;
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new ServerDetailsTask(this, 0, categoryId), 100L);
        }
        return false;
    }

    @Override
    public final void onItemFocus(View view, int position, Object item) {
        fragment.focusNextGroup(view);
    }

    @Override
    public final boolean onItemKeyEvent(int position, Object item, KeyEvent event) {
        return false;
    }

    @Override
    public final boolean onItemLongClick(Object item) {
        if (!(item instanceof HeaderItem)) {
            return false;
        }
        long id = ((HeaderItem) item).id;
        Intent intent = new Intent(fragment.requireActivity(), DialogActivity.class);
        intent.putExtra("dialog_description", fragment.getString(R.string.series_dialog_category_options));
        ArrayList<DialogActivity.ButtonRow> rows = new ArrayList<>();
        if (fragment.categoryRows.size() > 1) {
            DialogActivity.ButtonRow moveRow = new DialogActivity.ButtonRow();
            moveRow.addButton(fragment.getString(R.string.series_dialog_category_options_move), "category_move");
            rows.add(moveRow);
        }
        DialogActivity.ButtonRow actionsRow = new DialogActivity.ButtonRow();
        if (id > 0) {
            actionsRow.addButton(fragment.getString(R.string.series_dialog_category_options_edit), "category_edit");
        }
        if (fragment.filterCategoryId == null) {
            actionsRow.addButton(fragment.getString(R.string.series_dialog_category_options_create), "category_create");
        }
        rows.add(actionsRow);
        DialogActivity.ButtonRow manageRow = new DialogActivity.ButtonRow();
        manageRow.addButton(fragment.getString(R.string.series_dialog_category_options_manage), "category_manage");
        rows.add(manageRow);
        intent.putExtra("dialog_button_rows", rows);
        if (id > 0) {
            intent.putExtra("dialog_content", id);
        }
        fragment.categoryResultLauncher.launch(intent);
        return true;
    }
}
