/*
 * Deferred runnable with two jobs chosen by kind. Kind 0 focuses an EditText and asks the input
 * method manager to show the keyboard for it. Any other kind passes an ArrayList to a
 * SearchListener's onListReady.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;

import app.search.SearchListener;

public final class ShowSoftInputTask implements Runnable {
    /**
     * 0 expects an activity host and an EditText view; other values expect a SearchListener host
     * and an ArrayList.
     */
    public final int kind;
    public final Object host;
    public final Object view;
    public ShowSoftInputTask(Object host,int kind,Object view) {
        this.kind=kind;
        this.host=host;
        this.view=view;
    }
    public final void run() {
        switch(kind) {
            default:
                ((SearchListener)this.host).onListReady((ArrayList)this.view);
                return;

            case 0:
                Context host=(androidx.fragment.app.FragmentActivity)this.host;
                View view=(EditText)this.view;
                InputMethodManager mgr = (InputMethodManager) host.getSystemService("input_method");
                // Focus is requested first because showSoftInput acts on the focused view.
                view.requestFocus();
                mgr.showSoftInput(view, 0);
        }
    }
}
