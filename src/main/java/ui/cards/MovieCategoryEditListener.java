/*
 * Opens the movie category edit screen once a PIN is accepted. It casts owner to the
 * CategoryEditor whose fragment starts the activity and argument to the category id. The
 * fragment's syncInternal flag and the id travel as intent extras.
 */
package ui.cards;

import android.content.Intent;

import app.ui.PinDialogFragment;

import se.elvinix.tvlibrary.core.ui.view.NavigationLayout;
import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment;
import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment.CategoryEditor;
import se.elvinix.tvlibrary.core.ui.vod.MovieCategoriesEditActivity;

public final class MovieCategoryEditListener implements NavigationLayout.FocusInDescendantsListener, PinDialogFragment.PinResultListener {
    public final Object owner;
    public final Object argument;

    public MovieCategoryEditListener(Object owner, Object argument) {
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public void onPinAccepted() {
        // Both casts throw ClassCastException if the listener was built with other types.
        CategoryEditor editor = (CategoryEditor) owner;
        Long id = (Long) argument;
        MovieBrowseFragment frag = editor.fragment;
        Intent actIntent = new Intent(frag.requireActivity(), MovieCategoriesEditActivity.class);
        actIntent.putExtra("sync_internal", frag.syncInternal);
        actIntent.putExtra("movie_category_id", id);
        frag.startActivity(actIntent);
    }
}
