/*
 * A RelativeLayout whose key and focus handling can be redirected through optional listeners. Key
 * events reach the intercept listener first, focus search reaches the search listener, and child
 * focus changes are reported before the default handling. The focusables and descendant-focus
 * hooks are tied to playback controls: their listeners are cast to focus.AddFocusablesListener and
 * DescendantFocusHandler, and the presenter to PlaybackControlsPresenter. That steers vertical
 * moves and initial focus to the presenter's ItemList when it is a direct child of the layout.
 */
package se.elvinix.tvlibrary.core.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import focus.DescendantFocusHandler;

import java.util.ArrayList;

import se.quanotec.sparkle.R;

public class NavigationLayout extends RelativeLayout {

    public interface InterceptKeyListener {
        boolean onInterceptKey(KeyEvent event);
    }
    public interface FocusSearchListener {
        View onFocusSearch(View focused, int direction);
    }
    public interface ChildFocusListener {
        void onChildFocusChanged(View focusedChild, View focused);
    }
    // Implementations are cast to their concrete type by this layout
    public interface AddFocusablesListener {
    }
    // Implementations are cast to their concrete type by this layout
    public interface FocusInDescendantsListener {
    }

    /**
     * Each listener is optional; a null listener leaves the RelativeLayout default in place.
     */
    public InterceptKeyListener interceptKeyListener;
    public FocusSearchListener focusSearchListener;
    public ChildFocusListener childFocusListener;
    public AddFocusablesListener addFocusablesListener;
    public FocusInDescendantsListener focusInDescendantsListener;

    public NavigationLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0 ,0);
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        AddFocusablesListener listener = addFocusablesListener;
        if (listener != null) {
            // Any AddFocusablesListener other than focus.AddFocusablesListener throws
            // ClassCastException here.
            focus.AddFocusablesListener editListener = (focus.AddFocusablesListener) listener;
            // The listener carries the presenter, view holder and layout it was built for, each
            // cast to its concrete type here.
            PlaybackControlsPresenter presenter = (PlaybackControlsPresenter) editListener.presenter;
            PlaybackControlsPresenter.PlaybackViewHolder holder = (PlaybackControlsPresenter.PlaybackViewHolder) editListener.viewHolder;
            ViewGroup layout = (NavigationLayout) editListener.layout;
            // Let the item list take focus when moving towards it from the surrounding views
            if (direction == FOCUS_UP) {
                // Moving up from the timeline makes this layout contribute only the item list, so
                // upward focus search from there can land nowhere else inside it.
                if (holder.timeline.hasFocus()) {
                    ItemList itemList = presenter.itemList;
                    // indexOfChild finds direct children only, so a list that is detached or
                    // nested deeper falls through to the default collection.
                    if (itemList != null && layout.indexOfChild(itemList) != -1) {
                        views.add(presenter.itemList);
                        return;
                    }
                }
            } else if (direction == FOCUS_DOWN && !holder.actionButtons.hasFocus() && !holder.actionOptions.hasFocus()) {
                ItemList itemList = presenter.itemList;
                if (itemList != null && layout.indexOfChild(itemList) != -1) {
                    views.add(presenter.itemList);
                    return;
                }
            }
        }
        super.addFocusables(views, direction, focusableMode);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        if (focusSearchListener != null) {
            View searchedView = focusSearchListener.onFocusSearch(focused, direction);
            if (searchedView != null) {
                return searchedView;
            }
        }
        return super.focusSearch(focused, direction);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A listener returning true consumes the event, and children never receive it; this
        // applies to both key down and key up.
        if (interceptKeyListener != null && interceptKeyListener.onInterceptKey(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Try to focus the item list first, then the playback progress view
        FocusInDescendantsListener listener = focusInDescendantsListener;
        if (listener != null) {
            // Initial focus tries the item list first, then the view with id playback_progress if
            // it is focusable, and only then the default search.
            DescendantFocusHandler handler = (DescendantFocusHandler) listener;
            PlaybackControlsPresenter presenter = (PlaybackControlsPresenter) handler.presenter;
            NavigationLayout layout = (NavigationLayout) handler.layout;
            ItemList itemList = presenter.itemList;
            if (itemList != null && layout.indexOfChild(itemList) != -1 && presenter.itemList.requestFocus(direction, previouslyFocusedRect)) {
                return true;
            }
            View progressView = layout.findViewById(R.id.playback_progress);
            if (progressView != null && progressView.isFocusable() && progressView.requestFocus(direction, previouslyFocusedRect)) {
                return true;
            }
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        if (childFocusListener != null) {
            // The listener is told before the request propagates up through the parents.
            childFocusListener.onChildFocusChanged(child, focused);
        }
        super.requestChildFocus(child, focused);
    }

    public void setInterceptKeyListener(InterceptKeyListener interceptKeyListener) {
        this.interceptKeyListener = interceptKeyListener;
    }

    public void setFocusInDescendantsListener(FocusInDescendantsListener listener) {
        focusInDescendantsListener = listener;
    }

    public void setAddFocusablesListener(AddFocusablesListener addFocusablesListener) {
        this.addFocusablesListener = addFocusablesListener;
    }

    public void setFocusSearchListerner(FocusSearchListener focusSearchListener) {
        this.focusSearchListener = focusSearchListener;
    }

    public void setChildFocusListener(ChildFocusListener childFocusListener) {
        this.childFocusListener = childFocusListener;
    }
}
