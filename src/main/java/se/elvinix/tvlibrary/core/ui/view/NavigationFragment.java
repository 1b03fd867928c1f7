/*
 * Base fragment for a row of navigation groups, listed in order by getNavigationIds, plus content
 * outside them. The NavigationLayout calls onChildFocusChanged and onFocusSearch. A focus change
 * collapses the groups before the focused one, expands the rest and keeps one child back stack
 * entry per group to its left. Focus search moves across groups and expands the one being entered.
 * The back callback pops that stack, and the back stack listener then refocuses the matching
 * group, while setGroupExpanded animates ItemList widths and margins and notifies epgFragment when
 * set.
 */
package se.elvinix.tvlibrary.core.ui.view;

import android.os.Bundle;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.FocusFinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;

import app.epg.ProgramGuideFragment;

import ui.cards.FocusMoveClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import androidx.core.view.ViewCompat;

import se.quanotec.sparkle.R;
import se.quanotec.sparkle.epg.EpgController;

public abstract class NavigationFragment extends Fragment implements NavigationLayout.FocusSearchListener,
        NavigationLayout.ChildFocusListener {

    /**
     * Static, so every instance shares one id generated once per process; View.generateViewId does
     * not collide with build-time resource ids.
     */
    public static final int expanderId = View.generateViewId();

    /**
     * Optional; when set, setGroupExpanded reports width, visibility and margin changes to it.
     */
    public ProgramGuideFragment epgFragment;

    /**
     * Navigation index of the last focused group, or the id count when focus went outside all
     * groups; null until the first focus change.
     */
    public Integer lastFocusedIndex;
    /**
     * Non-null from the start to the end of an expand or collapse animation; while set, focus
     * search and adjacent lookups are refused.
     */
    public Transition transition;
    /**
     * True when the container's tag is the string navigation_container; expanded lists then get a
     * start margin.
     */
    public boolean collapsedMargin;

    /**
     * With no custom back handler and a nonzero getChildFragmentManager().getBackStackEntryCount(), getChildFragmentManager().popBackStack() is called. Otherwise the
     * activity's own back handling runs.
     */
    public final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            NavigationFragment fragment = NavigationFragment.this;
            if (!fragment.hasBackHandler() && fragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                fragment.getChildFragmentManager().popBackStack();
            } else {
                // Disable this callback so the activity handles the back press itself
                setEnabled(false);
                fragment.requireActivity().onBackPressed();
                setEnabled(true);
            }
        }
    };

    /**
     * When getChildFragmentManager().getBackStackEntryCount() drops below lastFocusedIndex, the group at that count is expanded and focused.
     * Because lastFocusedIndex is at most the id count, the lookup stays in range. Example:
     * lastFocusedIndex 3 and count 1 focus navigationIds[1].
     */
    public final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            NavigationFragment fragment = NavigationFragment.this;
            if (fragment.getView() != null) {
                int backStackCount = fragment.getChildFragmentManager().getBackStackEntryCount();
                if (fragment.lastFocusedIndex != null && backStackCount < fragment.lastFocusedIndex) {
                    View view = fragment.getView().findViewById(fragment.getNavigationIds().get(backStackCount));
                    if (view != null && !view.hasFocus()) {
                        fragment.setGroupExpanded(view, true);
                        view.requestFocus();
                    }
                }
            }
        }
    };

    /**
     * Only leaf views change; nested groups are walked but keep their own visibility, and leaves
     * that are GONE stay GONE.
     */
    public static void setVisibilityRecursive(ViewGroup vg, int visibility) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            if (vg.getChildAt(i) instanceof ViewGroup) {
                setVisibilityRecursive((ViewGroup) vg.getChildAt(i), visibility);
            } else if(vg.getChildAt(i).getVisibility() != View.GONE){
                vg.getChildAt(i).setVisibility(visibility);
            }
        }
    }

    /**
     * Order matters: a group's position here is its navigation index, and child back stack entries
     * are named by these ids as strings.
     */
    public abstract List<Integer> getNavigationIds();

    /**
     * Returning true stops backPressedCallback from popping the child back stack.
     */
    public boolean hasBackHandler() {
        return false;
    }

    /**
     * Returning true makes onViewCreated add the expander image and setGroupExpanded toggle it.
     */
    public boolean hasExpander() {
        return false;
    }

    /**
     * Returns focused itself when its id is listed, else the nearest ancestor group with a listed
     * id, else null; a listed id must belong to a ViewGroup or the cast fails.
     */
    public final ViewGroup findNavigationGroup(View focused) {
        if (focused == null) {
            return null;
        }
        List<Integer> navigationGroups = getNavigationIds();
        if (navigationGroups.contains(focused.getId())) {
            return (ViewGroup) focused;
        }
        ViewParent parent = focused.getParent();
        while (parent != null) {
            if (parent instanceof ViewGroup) {
                ViewGroup parentViewGroup = (ViewGroup) parent;
                int parentId = parentViewGroup.getId();
                if (navigationGroups.contains(parentId)) {
                    return parentViewGroup;
                }
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Only directions -1 and 1 are accepted. Example: ids [A, B, C] with focus inside B give C for
     * 1 and A for -1; from C, 1 gives index 3, which is out of range, so null.
     */
    public final View findAdjacentView(View focusedView, int direction) {
        if (getView() != null && focusedView != null && !isTransitioning()
                && (direction == -1 || direction == 1)) {
            ViewGroup group = findNavigationGroup(focusedView);
            if (group != null) {
                List<Integer> navigationIds = getNavigationIds();
                int index = navigationIds.indexOf(group.getId());
                if (index != -1) {
                    int newIndex = index + direction;
                    if (newIndex >= 0 && newIndex < navigationIds.size()) {
                        View newFocusedView = getView().findViewById(navigationIds.get(newIndex));
                        if (newFocusedView != null) {
                            return newFocusedView;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * onChildFocusChanged runs first with no focused view, so the back stack and expansion are
     * updated for the next group before it takes focus.
     */
    public final void focusNextGroup(View currentView) {
        View nextView = findAdjacentView(currentView, 1);
        if (nextView != null) {
            onChildFocusChanged(nextView, null);
            nextView.requestFocus();
        }
    }

    public final boolean isTransitioning() {
        return transition != null;
    }

    /**
     * ItemLists animate between navigation_list_width and zero width, with the
     * navigation_list_collapsed_margin start margin only when expanding with collapsedMargin set;
     * other views switch between VISIBLE and GONE. The casts need RelativeLayout params on the
     * list and FrameLayout params on its parent.
     */
    public void setGroupExpanded(View view, boolean expand) {
        if (view instanceof ItemList) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            FrameLayout.LayoutParams marginParams =
                    (FrameLayout.LayoutParams)((View) view.getParent()).getLayoutParams();
            int width = expand ? getResources().getDimensionPixelSize(R.dimen.navigation_list_width) : 0;
            int margin = collapsedMargin && expand ?
                    getResources().getDimensionPixelSize(R.dimen.navigation_list_collapsed_margin) :
                    0;
            boolean widthChanged = layoutParams.width != width;
            boolean marginChanged = marginParams.getMarginStart() != margin;
            // Nothing changed, so no transition starts and the expander check at the end is
            // skipped too.
            if (!widthChanged && !marginChanged) {
                return;
            }
            ViewGroup parent = (ViewGroup) view.getParent();
            if (view instanceof ViewGroup) {
                // Sets the start state for the transition: children hidden before expanding, shown
                // before collapsing. After the layout change they get the opposite, so Fade
                // animates the contents in or out while ChangeBounds resizes the list, which is
                // excluded from the fade.
                setVisibilityRecursive((ViewGroup) view, expand ? View.INVISIBLE : View.VISIBLE);
            }
            TransitionManager.beginDelayedTransition(parent, new TransitionSet()
                    .setOrdering(TransitionSet.ORDERING_TOGETHER)
                    .addTransition(new ChangeBounds())
                    .addTransition(new Fade()
                            .excludeTarget(view, true))
                    .setDuration(250)
                    .addListener(new Transition.TransitionListener() {
                        @Override
                        public void onTransitionStart(Transition transition) {
                            NavigationFragment.this.transition = transition;
                        }

                        @Override
                        public void onTransitionEnd(Transition transition) {
                            // Once the animation ends, each zero-width ItemList that is not yet
                            // INVISIBLE is hidden as a whole and its children are restored, ready
                            // for the next expand.
                            NavigationFragment.this.transition = null;
                            View view = NavigationFragment.this.getView();
                            if (view != null) {
                                for (Integer groupId : getNavigationIds()) {
                                    View group = view.findViewById(groupId);
                                    if (group instanceof ItemList
                                            && group.getLayoutParams().width == 0
                                            && group.getVisibility() != View.INVISIBLE) {
                                        group.setVisibility(View.INVISIBLE);
                                        setVisibilityRecursive((ViewGroup) group, View.VISIBLE);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onTransitionCancel(Transition transition) {

                        }

                        @Override
                        public void onTransitionPause(Transition transition) {

                        }

                        @Override
                        public void onTransitionResume(Transition transition) {

                        }
                    }));
            layoutParams.width = width;
            view.setLayoutParams(layoutParams);

            // The margin sits on the list's parent, so the parent's params are the ones changed.
            marginParams.setMarginStart(margin);
            parent.setLayoutParams(marginParams);

            if (view instanceof ViewGroup) {
                setVisibilityRecursive((ViewGroup) view, expand ? View.VISIBLE : View.INVISIBLE);
            }
            // Undoes the INVISIBLE that onTransitionEnd sets on a collapsed list.
            if (expand) {
                view.setVisibility(View.VISIBLE);
            }
            if (epgFragment != null) {
                if (widthChanged) {
                    epgFragment.updateChannelFocus(view);
                }
                // Row listeners get the collapsed margin as a positive value when the margin was
                // just applied and as a negative one when it was removed. Example: a collapsed
                // margin of 48 px gives 48 on expand with collapsedMargin set and -48 on the next
                // collapse to 0.
                if (marginChanged && epgFragment.resumed
                        && epgFragment.settings.isMarginShiftEnabled()) {
                    final int guideMarginChanged = margin;
                    for (EpgController.EpgRowListener listener : epgFragment.listeners) {
                        listener.setScrollState(guideMarginChanged == epgFragment.getResources()
                                .getDimensionPixelSize(R.dimen.navigation_list_collapsed_margin) ?
                                epgFragment.getResources().getDimensionPixelSize(R.dimen.navigation_list_collapsed_margin) :
                                -epgFragment.getResources().getDimensionPixelSize(R.dimen.navigation_list_collapsed_margin));
                    }
                }
            }
        } else {
            // Non-list views change at once; the guide is told only when the visibility really
            // changes.
            int visible = expand ? View.VISIBLE : View.GONE;
            if (view.getVisibility() != visible) {
                view.setVisibility(visible);
                if (epgFragment != null) {
                    epgFragment.updateChannelFocus(view);
                }
            }
        }
        // The expander shows only while the first group is narrower than full width, and hides
        // when that group can't be found.
        if (hasExpander() && getView() != null && getNavigationIds().size() != 0) {
            View expander = getView().findViewById(expanderId);
            if (expander != null) {
                View firstView = getView().findViewById(getNavigationIds().get(0));
                expander.setVisibility(firstView == null
                        || firstView.getLayoutParams().width ==
                            getResources().getDimensionPixelSize(R.dimen.navigation_list_width) ?
                        View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public void onChildFocusChanged(View child, View focused) {
        // Ignored once the view is gone, child state is saved or the fragment is being removed.
        if (getView() != null && !getChildFragmentManager().isStateSaved() && !isRemoving()) {
            if (child != null) {
                List<Integer> navigationIds = getNavigationIds();
                int index;
                if (navigationIds.contains(child.getId())) {
                    index = navigationIds.indexOf(child.getId());
                } else {
                    // Focus outside every group gets the id count as its index, so every group
                    // counts as before it.
                    index = navigationIds.size();
                }
                // During an animation only focus leaving the groups is handled; moves between
                // groups are dropped.
                if (!isTransitioning() || index == navigationIds.size()) {
                    // A focus change that keeps the same index does nothing.
                    if (!Objects.equals(lastFocusedIndex, index)) {
                        lastFocusedIndex = index;

                        // Remove fragments
                        List<String> backStackNames = new ArrayList<>();
                        // Names are captured before the pop below and are used by both loops.
                        for (int i = 0; i < getChildFragmentManager().getBackStackEntryCount(); i++) {
                            backStackNames.add(getChildFragmentManager().getBackStackEntryAt(i).getName());
                        }
                        // Only the first id at or after index that is present in the names is
                        // passed to getChildFragmentManager().popBackStack.
                        for (int i = index; i < navigationIds.size(); i++) {
                            if (backStackNames.contains(String.valueOf(navigationIds.get(i)))) {
                                // Inclusive, so that entry and every entry after it are removed.
                                getChildFragmentManager().popBackStack(String.valueOf(navigationIds.get(i)), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                break;
                            }
                        }

                        // Add fragments
                        for (int i = getChildFragmentManager().getBackStackEntryCount(); i < navigationIds.size() && i <= index; i++) {
                            if (i > 0 && !backStackNames.contains(String.valueOf(navigationIds.get(i-1)))) {
                                FragmentManager navigationManager = getChildFragmentManager();
                                androidx.fragment.app.FragmentTransaction transaction = navigationManager.beginTransaction();
                                transaction.addToBackStack(String.valueOf(navigationIds.get(i - 1)));
                                transaction.commitAllowingStateLoss();
                            }
                        }

                        // Groups before index collapse and the rest expand. Example: index 1
                        // collapses A and expands B and C; the id count collapses all.
                        for (int i = 0; i < navigationIds.size(); i++) {
                            setGroupExpanded(getView().findViewById(navigationIds.get(i)), i >= index);
                        }

                        // The whole container is hidden while focus is outside the groups.
                        if (!navigationIds.contains(child.getId())) {
                            getView().findViewById(R.id.navigation_container)
                                    .setVisibility(View.GONE);
                        } else {
                            getView().findViewById(R.id.navigation_container)
                                    .setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    @Override
    public View onFocusSearch(View focused, int direction) {
        if (getView() != null && !isTransitioning()) {
            // forwardDirection is FOCUS_LEFT in LTR and FOCUS_RIGHT in RTL and steps to the
            // previous group index; backwardDirection steps to the next.
            int forwardDirection = ViewCompat.getLayoutDirection(focused) == View.LAYOUT_DIRECTION_RTL ?
                    View.FOCUS_RIGHT : View.FOCUS_LEFT;
            int backwardDirection = forwardDirection == View.FOCUS_RIGHT ?
                    View.FOCUS_LEFT : View.FOCUS_RIGHT;
            ViewGroup navigationGroup = findNavigationGroup(focused);
            List<Integer> navigationIds = getNavigationIds();
            int currentNavigationIndex = navigationGroup != null ?
                    navigationIds.indexOf(navigationGroup.getId()) :
                        -1;
            // Focus outside any group counts as being in the last group and skips the in-group
            // search; with an empty id list the index stays -1 and nothing below runs.
            if (currentNavigationIndex == -1) {
                currentNavigationIndex = navigationIds.size() - 1;
            } else {
                // A target inside the same group wins over switching groups.
                View newFocus = FocusFinder.getInstance().findNextFocus(navigationGroup, focused, direction);
                if (newFocus != null) {
                    return newFocus;
                }
            }
            if (currentNavigationIndex != -1) {
                if (direction == forwardDirection) {
                    if (currentNavigationIndex == 0) {
                        return null;
                    }
                    // The previous group is expanded before it is returned; at index 0 null is
                    // returned instead. Example: LTR, ids [A, B, C], left from C with no target
                    // inside C expands and returns B.
                    View prev = getView().findViewById(navigationIds.get(currentNavigationIndex - 1));
                    setGroupExpanded(prev, true);
                    return prev;
                } else if (direction == backwardDirection) {
                    if (currentNavigationIndex < navigationIds.size()-1) {
                        // No expansion is needed here, since onChildFocusChanged keeps every group
                        // from the focused index on expanded.
                        return getView().findViewById(navigationIds.get(currentNavigationIndex + 1));
                    }
                }
            }
        }
        return focused;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Makes this fragment the NavigationLayout's focus search and child focus listener;
        // collapsedMargin depends on the container's tag.
        final View root = inflater.inflate(R.layout.navigation_frame, container, false);
        NavigationLayout navigationLayout = (NavigationLayout) root.findViewById(R.id.navigation_container);
        navigationLayout.setFocusSearchListerner(this);
        navigationLayout.setChildFocusListener(this);
        collapsedMargin = "navigation_container".equals(container.getTag());
        return root;
    }

    @Override
    public void onDestroyView() {
        // Listeners are cleared before super so the layout no longer refers to this fragment
        // through them.
        NavigationLayout navigationList = (NavigationLayout) getView().findViewById(R.id.navigation_container);
        navigationList.setChildFocusListener(null);
        navigationList.setFocusSearchListerner(null);
        navigationList.setInterceptKeyListener(null);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop; the two must stay paired.
        getChildFragmentManager().addOnBackStackChangedListener(backStackListener);
        requireActivity().getOnBackPressedDispatcher().addCallback(backPressedCallback);
    }

    @Override
    public void onStop() {
        // Removing these in onStop means back presses and back stack changes are handled only
        // while the fragment is started.
        backPressedCallback.remove();
        getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ViewGroup rootNavigationGroup = (ViewGroup) view.findViewById(R.id.navigation_container);
        // The expander is added only when enabled, when the container exists and when there is at
        // least one group.
        if (hasExpander() && rootNavigationGroup != null && getNavigationIds().size() != 0) {
            List<Integer> navigationIds = getNavigationIds();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.navigation_list_expander_size),
                    getResources().getDimensionPixelSize(R.dimen.navigation_list_expander_size));
            layoutParams.addRule(RelativeLayout.END_OF, navigationIds.get(0));
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            ImageView expander = new ImageView(requireActivity());
            expander.setId(expanderId);
            expander.setImageResource(R.drawable.navigation_list_expander);
            expander.setLayoutParams(layoutParams);
            expander.setPaddingRelative(
                    0,
                    getResources().getDimensionPixelSize(R.dimen.navigation_list_expander_padding),
                    getResources().getDimensionPixelSize(R.dimen.navigation_list_expander_padding),
                    getResources().getDimensionPixelSize(R.dimen.navigation_list_expander_padding));
            expander.setOnClickListener(new FocusMoveClickListener(this, navigationIds, rootNavigationGroup));
            // Not focusable, so D-pad focus never lands on it; it acts only on click.
            expander.setFocusable(false);
            expander.setFocusableInTouchMode(false);
            rootNavigationGroup.addView(expander);
        }
    }

}
