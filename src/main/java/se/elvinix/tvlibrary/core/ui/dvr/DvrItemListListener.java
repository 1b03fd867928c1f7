/*
 * Reacts to the DVR category list. Selecting a header item replaces the category fragment's
 * content area with a new content fragment for that category. That fragment gets the category id
 * and the category fragment's sync_internal value as arguments, plus a holder that points back at
 * this listener. Focusing an item passes the focused view to the fragment's focusNextGroup. Long
 * clicks, key events and item view lookups are left unhandled.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.ui.HeaderItem;

import se.elvinix.tvlibrary.core.ui.view.ItemList;
import se.quanotec.sparkle.R;

public final class DvrItemListListener implements ItemList.ItemListener
{
    public final DvrActivity.CategoryFragment fragment;

    public DvrItemListListener(DvrActivity.CategoryFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public boolean onItemSelect(int position, Object item)
    {
        // Each selectable item must be a HeaderItem; any other type fails this cast.
        long id = ((HeaderItem)item).id;

        int syncInternal = fragment.syncInternal;
        Bundle arguments = new Bundle();
        arguments.putLong("category_id", id);
        arguments.putInt("sync_internal", syncInternal);

        DvrActivity.CategoryFragment.CategoryContentFragment contentFragment = new DvrActivity.CategoryFragment.CategoryContentFragment();
        contentFragment.setArguments(arguments);
        contentFragment.listenerHolder = new DvrItemListHolder(this);

        FragmentManager fragmentManager = fragment.getChildFragmentManager();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace drops whatever content fragment was shown before, so one category's content
        // occupies the container at a time. A null tag means the fragment cannot be found by tag
        // later.
        fragmentTransaction.replace(R.id.dvr_items_container, contentFragment, null);
        fragmentTransaction.commit();
        return false;
    }

    @Override
    public void onItemFocus(View view, int position, Object item)
    {
        DvrActivity.CategoryFragment.GenreMap genreMap = DvrActivity.CategoryFragment.genreIds;

        fragment.focusNextGroup(view);
    }

    @Override
    public boolean onItemLongClick(Object item)
    {
        return false;
    }

    @Override
    public View findItemView(int resource)
    {
        return null;
    }

    @Override
    public boolean onItemKeyEvent(int keyCode, Object item, KeyEvent keyEvent)
    {
        return false;
    }
}
