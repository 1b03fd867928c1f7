/*
 * Runs one deferred guide update chosen by kind. Only kind 0 does work: it takes the guide
 * fragment that owns the category options listener, selects the channel passed as the Long
 * argument, then either reloads genres or refreshes the selection.
 */
package app.epg;

public final class ActionTask implements Runnable {

    public final int kind;

    public final Object target;

    public final Object arg;

    public ActionTask(Object obj, int kind, Object obj2) {
        this.kind = kind;
        this.target = obj;
        this.arg = obj2;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object arg = this.arg;
        Object target = this.target;
        switch (kind) {
            case 0: {
                // Kind 0 needs target to be a CategoryOptionsListener and arg to be a Long, or the
                // casts throw ClassCastException.
                CategoryOptionsListener categoryOptionsListener = (CategoryOptionsListener) target;
                Long categoryId = (Long) arg;
                ProgramGuideFragment programGuideFragment = categoryOptionsListener.owner;
                programGuideFragment.guideController.setSelectedChannel(categoryId);
                if (programGuideFragment.showGenres) {
                    programGuideFragment.loadGenres();
                    return;
                } else {
                    programGuideFragment.refreshSelection();
                    return;
                }
            }
            default: {
                return;
            }
        }
    }
}
