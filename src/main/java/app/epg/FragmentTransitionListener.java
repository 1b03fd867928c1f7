/*
 * Tracks the running transition on a NavigationFragment. The fragment's transition field is set
 * when a transition starts and cleared when it ends, and the fragment skips focus search and back
 * stack handling while the field is non-null.
 */
package app.epg;

import android.transition.Transition;

public final class FragmentTransitionListener implements Transition.TransitionListener {
    public final NavigationFragment fragment;

    public FragmentTransitionListener(NavigationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTransitionStart(Transition transition) {
        fragment.transition = transition;
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        fragment.transition = null;
    }

    /**
     * Cancel, pause and resume leave the fragment's transition field as it is.
     */
    @Override
    public void onTransitionCancel(Transition transition) {
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }
}
