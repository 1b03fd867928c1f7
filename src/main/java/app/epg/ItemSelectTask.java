package app.epg;

/**
 * Applies the genre picked in the guide's genre list (kind 0): the id is the index of the genre
 * in ProgramGuideFragment.genreNames, null for all genres; the selection is then refreshed.
 */
public final class ItemSelectTask implements Runnable {
    public final Object owner;
    public final int kind;
    public final Integer id;

    public ItemSelectTask(Object owner, int kind, Integer id) {
        this.owner = owner;
        this.kind = kind;
        this.id = id;
    }

    @Override
    public final void run() {
        ProgramGuideFragment fragment = ((ItemListListener) this.owner).owner;
        Integer index = this.id;
        String genre = index != null && index >= 0 && index < ProgramGuideFragment.genreNames.length
                ? ProgramGuideFragment.genreNames[index] : null;
        fragment.guideController.setGenreFilter(genre);
        fragment.refreshSelection();
    }
}
