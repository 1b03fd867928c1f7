/*
 * Holds one EpgController reference in a public final field and does nothing else.
 */
package se.quanotec.sparkle.epg;

public final class EpgFragmentHolder {
    public final EpgController fragment;

    public EpgFragmentHolder(EpgController fragment) {
        this.fragment = fragment;
    }
}
