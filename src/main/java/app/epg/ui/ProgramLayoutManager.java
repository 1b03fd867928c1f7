/*
 * LinearLayoutManager in the given orientation, never reversed. Its onRequestChildFocus always
 * returns true, which tells RecyclerView the focus request was handled, so focusing a program cell
 * does not trigger the default scroll to that cell.
 */
package app.epg.ui;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class ProgramLayoutManager extends LinearLayoutManager {
    @Override  // androidx.recyclerview.widget.LinearLayoutManager, androidx.recyclerview.widget.RecyclerView.LayoutManager
    public final boolean onRequestChildFocus(RecyclerView recyclerView, RecyclerView.State state, View view, View view2) {
        return true;
    }

    public ProgramLayoutManager(android.content.Context context, int i) {
        super(context, i, false);
    }
}
