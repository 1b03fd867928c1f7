/*
 * Runnable whose only handled kind moves a NavigationFragment's main menu to the stored position.
 * Any other kind leaves the view untouched.
 */
package app.epg;

/**
 * Constructor takes position before kind; kind 0 focuses and selects that position in the
 * navigation menu.
 */
public final class FocusTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int position;
    public FocusTask(int position, int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
        this.position = position;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int position = this.position;
        Object target = this.target;
        // There is no default branch, so an unknown kind returns without doing anything.
        switch (kind) {
            case 0:
                NavigationFragment fragment = (NavigationFragment) target;
                fragment.mainMenu.setFocusedPosition(position);
                fragment.mainMenu.setSelectedPosition(position);
                return;
        }
    }
}
