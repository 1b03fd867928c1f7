/*
 * Carries up to three arguments to a later guide update. Kind 0, posted by
 * SourceListEventHandler.onItemSelect, stores the chosen ids in the guide controller and then
 * reloads the next level. Other kinds do nothing.
 */
package app.epg;

public final class DeferredAction implements Runnable {

    public final int dispatchKind;

    public final Object firstArg;

    public final Object secondArg;

    public final Object thirdArg;

    public DeferredAction(Object first, Object second, Object third, int kind) {
        this.dispatchKind = kind;
        this.firstArg = first;
        this.secondArg = second;
        this.thirdArg = third;
    }

    @Override
    public final void run() {
        switch(this.dispatchKind) {
        case 0: {
            SourceListEventHandler sourceListEventHandler = (SourceListEventHandler) this.firstArg;
            Long sourceId = (Long) this.secondArg;
            Integer num = (Integer) this.thirdArg;
            ProgramGuideFragment programGuideFragment = sourceListEventHandler.owner;
            // Both ids are set even when null, so choosing one kind of item clears the other. For
            // example, a CategoryItem with id 7 arrives as secondArg null and thirdArg 7.
            programGuideFragment.guideController.setSelectedProviderId(sourceId);
            programGuideFragment.guideController.setSelectedSourceId(num);
            if (programGuideFragment.showCategories) {
                programGuideFragment.loadSources();
            } else if (programGuideFragment.showGenres) {
                programGuideFragment.loadGenres();
            } else {
                programGuideFragment.refreshSelection();
            }
            return;
        }
        default: {
            return;
        }
        }
    }
}
