/*
 * Provides a focus-aware RecyclerView for TV lists that keeps a focused position and a selected
 * position alongside its adapter's item list. updateItems replaces the adapter's items and diffs
 * old against new with DiffUtil. It then moves focus and selection to where the same items landed,
 * or to a pending item matched by id. ItemAdapter binds each item through a Leanback Presenter
 * chosen by a PresenterSelector. Through listRef it reaches back to the owning list to shift
 * positions on insert and removal, and to re-apply focus and selection when views attach. Focus
 * entry and focus search are overridden so focus returns to the last focused item, can wrap at
 * either end and can be delegated to an ItemListener, while AlignedLinearLayoutManager scrolls a
 * focused child to a fixed slot.
 */
package se.elvinix.tvlibrary.core.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.epg.FocusSelectedTask;
import app.epg.RequestFocusTask;
import layout.AlignmentTask;
import app.ui.MultiActionTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ItemList extends RecyclerView {

    /**
     * Index that updateItems falls back to when autoSelect is on and no earlier position maps into
     * the new list; it is clamped to size - 1, so an empty list turns it into NO_POSITION (-1).
     */
    public static final int DEFAULT_INDEX = 0;

    // Position of currently focused and selected item according to the RecyclerView's adapter
    public int focusedPosition = NO_POSITION;
    /**
     * Both positions use RecyclerView.NO_POSITION (-1) for none. setItemFocused and
     * setItemSelected mirror them into the ItemAdapter fields of the same name, but the
     * NO_POSITION branches of setFocusedPosition, setSelectedPosition and updateItems assign these
     * fields directly and leave the adapter copies as they were.
     */
    public int selectedPosition = NO_POSITION;
    // If this is true when adapter is updated, this will update the focused and selected position
    public boolean autoSelect;
    // Set a pending item to be selected when next update occurs.
    // Needed when updating adapter items, positions might change which will cause them to lose focus.
    // This will try to override that.
    public Object pendingSelectedItem;

    // When set, focus only wraps around the edges if looping is enabled
    public boolean focusSearchLocked;
    // Pad the end of the list so that any item can be scrolled to the start
    public boolean staticPosition;
    // Allow looping over items when focusing over edge
    public boolean looping;

    /**
     * Optional hook consulted before the built-in behaviour: a non-null view from findItemView
     * replaces focus search, and onItemSelect returning true takes selection over completely.
     */
    public ItemListener itemListener;

    /**
     * Reads android:orientation from the XML attributes, vertical when absent, and hands it to an
     * AlignedLinearLayoutManager. Focus preservation across layout and the item view cache are
     * switched off, and padding does not clip children.
     */
    public ItemList(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        new Handler();
        int orientation;
        // The requested attribute array has a single entry, so index 0 below reads orientation;
        // the TypedArray is recycled in finally even if reading fails.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.orientation}, 0, 0);
        try {
            orientation = typedArray.getInt(0, RecyclerView.VERTICAL);
        } finally {
            typedArray.recycle();
        }
        setLayoutManager(new AlignedLinearLayoutManager(orientation, this));
        setClipToPadding(false);
        setPreserveFocusAfterLayout(false);
        setItemViewCacheSize(0);
        setItemAnimator(getDefaultAnimator());
    }

    /**
     * Change animations are off, so a change dispatched by DiffUtil rebinds the existing view
     * rather than cross-fading two holders; resetItemAnimator and the delayed restore in
     * updateItems build their animator through this method.
     */
    private SimpleItemAnimator getDefaultAnimator() {
        SimpleItemAnimator animator = new DefaultItemAnimator();
        animator.setSupportsChangeAnimations(false);
        return animator;
    }

    /**
     * Only records the position here and in the adapter; moving Android focus is done by
     * focusItemView, which calls this afterwards.
     */
    private void setItemFocused(int position) {
        if (position != focusedPosition) {
            focusedPosition = position;
            // Focused position, and selected position is just an indication
            // of the position. Selection state is handled by the view itself
            if (getAdapter() instanceof ItemAdapter) {
                ((ItemAdapter)getAdapter()).focusedPosition = position;
            }
        }
    }

    /**
     * Clears the selected state on the view at the old position (looked up by layout position),
     * records the new position in both the list and the adapter, then marks the view at the new
     * adapter position as selected. Called again with the same position, it still re-applies the
     * view state. When the new position is also the focused one and the list holds focus
     * elsewhere, focus is pulled onto that view.
     */
    private void setItemSelected(int position) {
        // Unset selection from previously selected view, just in case
        RecyclerView.ViewHolder prevSelectedItem = this.findViewHolderForLayoutPosition(selectedPosition);
        if (prevSelectedItem != null) {
            prevSelectedItem.itemView.setSelected(false);
        }
        if (position != selectedPosition) {
            selectedPosition = position;
            // Focused position, and selected position is just an indication
            // of the position. Selection state is handled by the view itself
            if (getAdapter() instanceof ItemAdapter) {
                ((ItemAdapter)getAdapter()).selectedPosition = position;
            }
        }
        RecyclerView.ViewHolder selectedItem = this.findViewHolderForAdapterPosition(position);
        if (selectedItem != null) {
            View selectedView = selectedItem.itemView;
            // Move focus to selected position if it has
            // lost it when the RecyclerView was updated
            if (position == focusedPosition && hasFocus() && !selectedView.hasFocus()) {
                selectedView.requestFocus();
            }
            // Set selection to the actual itemView
            selectedView.setSelected(true);
        }
    }

    @Override
    public View getFocusedChild() {
        // View with focus (if there is one, usually child of itemView)
        View focusedChild = super.getFocusedChild();
        if (focusedChild == null) {
            // If there is no view with focus, try to get focusedPosition if applicable
            // this is useful when there's multiple ItemLists sharing focus
            // for example episode item list that is part of series view
            RecyclerView.ViewHolder focusedHolder = this.findViewHolderForAdapterPosition(getFocusedPosition());
            if (focusedHolder != null) {
                focusedChild = focusedHolder.itemView;
            }
        }
        return focusedChild;
    }

    /**
     * With staticPosition, bottom padding becomes list height minus top padding minus the first
     * visible item's height, so even the last item can scroll to the top. Example: height 1000,
     * top padding 50, item height 200 gives bottom padding 750. Only heights are used, so the
     * padding fits vertical lists.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (staticPosition) {
            if (getChildCount() > 0 && getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
                View view = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
                int position = (view == null ? -1 : layoutManager.getPosition(view));
                RecyclerView.ViewHolder holder = this.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    setPaddingRelative(getPaddingStart(), getPaddingTop(), getPaddingEnd(), getHeight() - getPaddingTop() - holder.itemView.getHeight());
                }
            }
        }
    }

    /**
     * When focus enters the list, the remembered focused item gets it first; the default
     * descendant search runs only if that item has no view or refuses focus.
     */
    @Override
    public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        RecyclerView.ViewHolder focusedHolder = this.findViewHolderForLayoutPosition(getFocusedPosition());
        if (focusedHolder != null) {
            View view = focusedHolder.itemView;
            if (view.hasFocus() || view.requestFocus()) {
                return true;
            }
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    /**
     * A child that is already focused when it attaches causes a FocusSelectedTask for this list to
     * be posted to the message queue rather than run during attach.
     */
    @Override
    public void onChildAttachedToWindow(View child) {
        if (child.hasFocus()) {
            post(new FocusSelectedTask(this));
        }
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        // When focus enters the list, only offer the last focused item
        if (!hasFocus()) {
            // The default collection still runs when the list already has focus, when nothing was
            // focused yet, or when the remembered item has no laid-out view.
            int position = focusedPosition;
            if (position != NO_POSITION) {
                RecyclerView.ViewHolder holder = this.findViewHolderForLayoutPosition(position);
                if (holder != null) {
                    views.add(holder.itemView);
                    return;
                }
            }
        }
        super.addFocusables(views, direction, focusableMode);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // Order of precedence: a view from the listener wins; otherwise wrapping applies only with
        // an ItemAdapter and when looping is on or focusSearchLocked is off.
        if (itemListener != null) {
            // Use focus position to find next item to focus
            // this is instead of focusing search according to layout
            View focusView = itemListener.findItemView(direction);
            if (focusView != null) {
                return focusView;
            }
        }
        if ((!looping && focusSearchLocked) || !(getAdapter() instanceof ItemAdapter)) {
            return super.focusSearch(focused, direction);
        }
        // Backward and forward follow orientation: up and down for a vertical LinearLayoutManager,
        // otherwise left and right. Wrapping tests the selected position, not the focused one.
        int previousDirection = (getLayoutManager() instanceof LinearLayoutManager &&
                ((LinearLayoutManager) getLayoutManager()).getOrientation() == LinearLayoutManager.VERTICAL)
                ? FOCUS_UP : FOCUS_LEFT;
        int nextDirection = (getLayoutManager() instanceof LinearLayoutManager &&
                ((LinearLayoutManager) getLayoutManager()).getOrientation() == LinearLayoutManager.VERTICAL)
                ? FOCUS_DOWN : FOCUS_RIGHT;
        // Moving backward from item 0 selects the last item (10 items gives position 9). Focus
        // stays on the current view for now while a RequestFocusTask is posted.
        // setSelectedPosition scrolls there only when autoSelect is on.
        if (direction == previousDirection && getSelectedPosition() == 0) {
            setSelectedPosition(getAdapter().getItemCount() - 1);
            post(new RequestFocusTask(this));
            return focused;
        }
        // Moving forward from the last item wraps to item 0 in the same way.
        if (direction == nextDirection && getSelectedPosition() == getAdapter().getItemCount() - 1) {
            setSelectedPosition(0);
            post(new RequestFocusTask(this));
            return focused;
        }
        return super.focusSearch(focused, direction);
    }

    /**
     * An ItemAdapter is tied to a single list through listRef. An adapter still pointing at a
     * different list is re-pointed here, so a shared adapter adjusts focus and selection only on
     * the list it was set on last.
     */
    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        if (!(adapter instanceof ItemAdapter)) {
            super.setAdapter(adapter);
            throw new IllegalArgumentException("Adapter must be of type " + ItemAdapter.class.getName());
        }
        // An adapter still linked to another list is linked to this one instead.
        if (((ItemAdapter) adapter).listRef != null && ((ItemAdapter) adapter).listRef.itemList != this) {
            ((ItemAdapter) adapter).listRef = null;
        }
        if (((ItemAdapter) adapter).listRef == null) {
            ((ItemAdapter) adapter).listRef = new ItemListHolder(this);
        }
        super.setAdapter(adapter);
    }

    @Override
    public RecyclerView.Adapter getAdapter() {
        // Lazily installs an empty ItemAdapter, so this never returns null. A fresh adapter has no
        // PresenterSelector until setPresenterSelector is called.
        if (super.getAdapter() == null) {
            setAdapter(new ItemAdapter());
        }
        return super.getAdapter();
    }

    public void setAutoSelect(boolean autoSelect) {
        this.autoSelect = autoSelect;
    }

    public boolean getStaticPosition() {
        return staticPosition;
    }

    public void setStaticPosition(boolean staticPosition) {
        this.staticPosition = staticPosition;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * null switches alignment off in the layout manager. A change only invalidates; the new slot
     * takes effect at the next child focus request or completed layout.
     */
    public void setAlignmentPosition(Integer position) {
        if (getLayoutManager() instanceof AlignedLinearLayoutManager) {
            AlignedLinearLayoutManager layoutManager = (AlignedLinearLayoutManager) getLayoutManager();
            if (!Objects.equals(layoutManager.alignmentPosition, position)) {
                layoutManager.alignmentPosition = position;
                invalidate();
            }
        }
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setPresenterSelector(PresenterSelector presenterSelector) {
        // The selector is read for each item in getItemViewType, so it must be set before any item
        // is bound or a NullPointerException follows.
        if (getAdapter() instanceof ItemAdapter) {
            ((ItemAdapter)getAdapter()).presenterSelector = presenterSelector;
        }
    }

    /**
     * Used by ItemAdapter.insertItem and removeItem to shift positions after a single-item change.
     */
    public static void applySelectedPosition(int position, ItemList view) {
        view.setItemSelected(position);
    }

    public static void applyFocusedPosition(int position, ItemList view) {
        view.setItemFocused(position);
    }

    public static void resetItemAnimator(ItemList view) {
        view.setItemAnimator(view.getDefaultAnimator());
    }

    public int getFocusedPosition() {
        return focusedPosition;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Returns early when the position is unchanged, even if autoSelect would still change the
     * selection. Large values are clamped to the last index (15 with 10 items becomes 9). With a
     * view, focus moves through focusItemView; without one, only positions are stored and
     * bindItemState applies them when the view attaches. Every path except the empty case ends by
     * scrolling to the position.
     */
    public void setFocusedPosition(int position) {
        if (position == focusedPosition || !(getAdapter() instanceof ItemAdapter)) {
            return;
        }
        ArrayList<Object> items = ((ItemAdapter)getAdapter()).items;
        // Clamp number to a correct index
        position = Math.min(position, items.size() - 1);
        // Reached for a request of -1, or for any request on an empty list, where size - 1 is -1.
        if (position == NO_POSITION) {
            // No items, only store the position
            focusedPosition = position;
            if (autoSelect) {
                selectedPosition = position;
            }
            return;
        }
        // Get item view so we can focus it if it exists
        RecyclerView.ViewHolder holder = this.findViewHolderForLayoutPosition(position);
        if (holder != null) {
            View view = holder.itemView;
            focusItemView(view, position, items.get(position));
            if (autoSelect) {
                selectItemView(view, position, items.get(position));
            }
        } else {
            setItemFocused(position);
            if (autoSelect) {
                setItemSelected(position);
            }
        }

        scrollToPosition(position);
    }

    /**
     * Mirrors setFocusedPosition with the roles swapped: selection always changes, while focus
     * follows and scrolling happens only with autoSelect. focusItemView runs before
     * selectItemView, so setItemSelected already sees the new focusedPosition. Selecting through
     * selectItemView lets an ItemListener take the selection over.
     */
    public void setSelectedPosition(int position) {
        if (position == selectedPosition || !(getAdapter() instanceof ItemAdapter)) {
            return;
        }
        ArrayList<Object> items = ((ItemAdapter)getAdapter()).items;
        // Clamp number to a correct index
        position = Math.min(position, items.size() - 1);
        if (position == NO_POSITION) {
            // No items, only store the position
            if (autoSelect) {
                focusedPosition = position;
            }
            selectedPosition = position;
            return;
        }
        // Get item view so we can focus it if it exists
        RecyclerView.ViewHolder holder = this.findViewHolderForLayoutPosition(position);
        if (holder != null) {
            View view = holder.itemView;
            if (autoSelect) {
                focusItemView(view, position, items.get(position));
            }
            selectItemView(view, position, items.get(position));
        } else {
            if (autoSelect) {
                setItemFocused(position);
            }
            setItemSelected(position);
        }

        if (autoSelect) {
            scrollToPosition(position);
        }
    }

    /**
     * Replaces all items with animation; see updateItems.
     */
    public void setItems(List<Object> items) {
        this.updateItems(items, true);
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made to it bypass adapter
     * notifications and position tracking.
     */
    public List<Object> getItems() {
        if (getAdapter() instanceof ItemAdapter) {
            return ((ItemAdapter) getAdapter()).items;
        }
        return null;
    }

    public void setPendingSelectedItem(Object pendingSelectedItem) {
        this.pendingSelectedItem = pendingSelectedItem;
    }

    /**
     * Android focus moves to the view only while the list already holds focus, so a list in the
     * background records the position without taking focus.
     */
    public final void focusItemView(View view, int position, Object item) {
        if (hasFocus() && !view.hasFocus()) {
            view.requestFocus();
        }
        setItemFocused(position);
    }

    /**
     * Focus of an item view reported by its own focus and click handlers: see focusItemView.
     */
    public final void notifyItemFocus(View view, int position, Object item) {
        focusItemView(view, position, item);
    }

    /**
     * Selection of an item view reported by its own focus and click handlers: see selectItemView.
     */
    public final void notifyItemSelect(View view, int position, Object item) {
        // A selection made directly on a view cancels any pending item, so the next updateItems
        // does not steer selection back to it.
        pendingSelectedItem = null;
        selectItemView(view, position, item);
    }

    public final void selectItemView(View view, int position, Object item) {
        // When onItemSelect returns true, the list's selectedPosition is not updated by this call.
        if (itemListener != null) {
            // If listener exists see if it has a system for handling
            // item selection, otherwise set selected position itself
            if (itemListener.onItemSelect(position, item)) {
                return;
            }
        }
        setItemSelected(position);
    }

    /**
     * A snapshot of the old contents is taken, then the adapter's own list is refilled in place
     * from a copy of the argument, so later changes to the caller's list do not reach the adapter.
     */
    public final void updateItems(List<Object> items, boolean animate) {
        if (!(getAdapter() instanceof ItemAdapter)) {
            return;
        }
        ItemAdapter adapter = (ItemAdapter)getAdapter();
        ArrayList<Object> oldItems = new ArrayList<>(adapter.items);
        ArrayList<Object> newItems = adapter.items;
        items = new ArrayList<>(items);
        newItems.clear();
        newItems.addAll(items);
        // Without animation, or when the new list is empty, the animator is removed now and a
        // fresh default one is posted to return after 1000 ms.
        if (!animate || items.isEmpty()) {
            this.setItemAnimator(null);
        }
        // Save items in until we know where they should be placed
        int tempFocusedPosition = focusedPosition, tempSelectedPosition = selectedPosition;
        // A size difference under 500 uses DiffUtil; for example, going from 20 to 700 items skips
        // diffing, rebinds everything, and keeps focus and selection at their old indices, clamped
        // below.
        if (Math.abs(items.size() - oldItems.size()) < 500) {
            // Calculate where old items are placed in the new list
            // to be able to set the correct focus and selected position
            // for items that just have moved in the new list
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ItemDiffCallback(oldItems, items));
            result.dispatchUpdatesTo(adapter);
            // The old index is first clamped into the old list. convertOldPositionToNew gives
            // NO_POSITION when that item was removed, and then autoSelect decides the fallback.
            // Example: old [A, B, C] focused at 2 (C) and new [C, A] gives 0.
            tempFocusedPosition = (focusedPosition != NO_POSITION && !oldItems.isEmpty()) ? result.convertOldPositionToNew(Math.min(focusedPosition, oldItems.size() - 1)) : RecyclerView.NO_POSITION;
            tempSelectedPosition = (selectedPosition != NO_POSITION && !oldItems.isEmpty()) ? result.convertOldPositionToNew(Math.min(selectedPosition, oldItems.size() - 1)) : RecyclerView.NO_POSITION;
        } else {
            // Too many changes to diff, so just rebind everything
            adapter.notifyDataSetChanged();
        }
        // Restore the animator after the items have been set
        if (!animate || items.isEmpty()) {
            postDelayed(() -> ItemList.this.setItemAnimator(ItemList.this.getDefaultAnimator()), 1000L);
        }
        // Calculate where we want to place
        // focus and selection according to items in the list
        if (tempFocusedPosition != NO_POSITION) {
            // A mapped index is clamped to the new size; an empty new list yields -1.
            tempFocusedPosition = Math.min(tempFocusedPosition, items.size() - 1);
        } else if (autoSelect) {
            tempFocusedPosition = Math.min(DEFAULT_INDEX, items.size() - 1);
        }
        if (tempSelectedPosition != NO_POSITION) {
            tempSelectedPosition = Math.min(tempSelectedPosition, items.size() - 1);
        } else if (autoSelect) {
            tempSelectedPosition = Math.min(DEFAULT_INDEX, items.size() - 1);
        }
        // Check if there is a pending item to select, if so, override positions
        if (pendingSelectedItem != null) {
            // The pending item may be an IdentifiedItem or a Long id. The first new item with a
            // matching itemId sets both focus and selection. A match does not clear the pending
            // item, so it keeps steering later updates until notifyItemSelect or
            // setPendingSelectedItem replaces it.
            for (int i = 0; i < items.size(); i++) {
                if ((items.get(i) instanceof IdentifiedItem && pendingSelectedItem instanceof IdentifiedItem &&
                        Objects.equals(((IdentifiedItem)items.get(i)).itemId, ((IdentifiedItem)pendingSelectedItem).itemId)) || (pendingSelectedItem instanceof Long && items.get(i) instanceof IdentifiedItem && Objects.equals(((IdentifiedItem)items.get(i)).itemId, (Long)pendingSelectedItem))) {
                    tempFocusedPosition = i;
                    tempSelectedPosition = i;
                    break;
                }
            }
        }
        // If positions have not changed, or if lists are the same, do nothing
        // otherwise update focused and selected positions and notify view
        if (tempFocusedPosition != focusedPosition || (tempFocusedPosition != NO_POSITION && tempFocusedPosition < items.size() && focusedPosition != NO_POSITION && focusedPosition < oldItems.size() && !Objects.equals(items.get(tempFocusedPosition), oldItems.get(focusedPosition)))) {
            // Besides a changed index, an unchanged index now holding a different item (compared
            // with equals) also reapplies focus, so the new view at that index is focused.
            if (tempFocusedPosition != NO_POSITION) {
                // Get item view so we can focus it if it exists
                RecyclerView.ViewHolder holder = this.findViewHolderForAdapterPosition(tempFocusedPosition);
                if (holder != null) {
                    focusItemView(holder.itemView, tempFocusedPosition, items.get(tempFocusedPosition));
                } else {
                    setItemFocused(tempFocusedPosition);
                }
            } else {
                // Focus position may become -1 here if items is empty
                focusedPosition = tempFocusedPosition;
            }
        }

        // Selection gets the same change test. Only IdentifiedItem entries can be found again
        // later, because pending matching works by id alone.
        if (tempSelectedPosition != selectedPosition || (tempSelectedPosition != NO_POSITION && tempSelectedPosition < items.size() && selectedPosition != NO_POSITION && selectedPosition < oldItems.size() && !Objects.equals(items.get(tempSelectedPosition), oldItems.get(selectedPosition)))) {
            if (pendingSelectedItem == null && selectedPosition != NO_POSITION && selectedPosition < oldItems.size()) {
                // In case we fail to focus item, save this so we can retry next update
                pendingSelectedItem = oldItems.get(selectedPosition);
            }
            if (tempSelectedPosition != NO_POSITION) {
                // Get item view so we can select it if it exists
                RecyclerView.ViewHolder holder = this.findViewHolderForAdapterPosition(tempSelectedPosition);
                if (holder != null) {
                    selectItemView(holder.itemView, tempSelectedPosition, items.get(tempSelectedPosition));
                } else {
                    setItemSelected(tempSelectedPosition);
                }
                // Scroll to the selected item if it is also the focused one
                if (tempSelectedPosition == focusedPosition) {
                    scrollToPosition(tempSelectedPosition);
                }
            } else {
                // selected position may become -1 here if items is empty
                selectedPosition = tempSelectedPosition;
            }
        }
    }

    /**
     * A null from findItemView or false from onItemSelect falls back to the list's own focus
     * search or selection.
     */
    public interface ItemListener {
        View findItemView(int direction);
        boolean onItemSelect(int position, Object item);
        void onItemFocus(View view, int position, Object item);
        boolean onItemKeyEvent(int position, Object item, KeyEvent event);
        boolean onItemLongClick(Object item);
    }

    /**
     * Stores the items itself. View types are indices into presenters, which grows by one entry
     * for each distinct presenter the selector returns.
     */
    public static final class ItemAdapter extends RecyclerView.Adapter {

        public final ArrayList<Presenter> presenters = new ArrayList<>();
        public final ArrayList<Object> items = new ArrayList<>();
        public PresenterSelector presenterSelector;
        public ItemListHolder listRef;

        /**
         * Copies of the list's positions, read by bindItemState when a view attaches or is rebound
         * while attached.
         */
        public int focusedPosition = NO_POSITION;
        public int selectedPosition = NO_POSITION;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is an index produced by getItemViewType, so the presenter is already in the
            // list.
            Presenter presenter = presenters.get(viewType);
            Presenter.ViewHolder presenterHolder = presenter.onCreateViewHolder(parent);
            return new ItemViewHolder(presenterHolder, presenter);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder viewHolder = (ItemViewHolder)holder;
            Object item = items.get(position);
            viewHolder.presenter.onBindViewHolder(viewHolder.presenterHolder, item);
            View view = viewHolder.itemView;
            // Handlers are created on every full bind for the current item and removed again in
            // onViewRecycled.
            view.setOnFocusChangeListener(new FocusChangeHandler(this, viewHolder, item));
            view.setOnClickListener(new ClickHandler(this, viewHolder, item));
            view.setOnLongClickListener(new LongClickHandler(this, viewHolder, item));
            view.setOnKeyListener(new KeyHandler(this, viewHolder, item));
            // A view rebound while already attached gets its focus and selection state applied
            // here; a view not yet attached gets it from onViewAttachedToWindow.
            if (view.isAttachedToWindow()) {
                this.bindItemState(viewHolder);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            ItemViewHolder viewHolder = (ItemViewHolder)holder;
            Object item = items.get(position);
            // Non-empty payloads go to the presenter's partial bind; handlers and item state are
            // left as they are.
            if (!payloads.isEmpty()) {
                // Only bind partial bindings
                viewHolder.presenter.onBindViewHolder(viewHolder.presenterHolder, item, payloads);
                return;
            }
            // If no payloads are present, bind fully
            this.onBindViewHolder(viewHolder, position);
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            this.bindItemState((ItemViewHolder)holder);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            ItemViewHolder viewHolder = (ItemViewHolder)holder;
            View view = viewHolder.itemView;
            view.setOnFocusChangeListener(null);
            view.setOnClickListener(null);
            view.setOnLongClickListener(null);
            view.setOnKeyListener(null);
            viewHolder.presenter.onUnbindViewHolder(viewHolder.presenterHolder);
        }

        @Override
        public int getItemViewType(int position) {
            // Presenters are compared with equals through indexOf. For example, a selector
            // returning P for one kind of item and Q for another yields types 0 and 1 in order of
            // first appearance.
            Object item = items.get(position);
            Presenter presenter = presenterSelector.getPresenter(item);
            int index = presenters.indexOf(presenter);
            if (index < 0) {
                presenters.add(presenter);
                // After add, the new presenter is the last entry, so this is presenters.size() -
                // 1.
                return presenters.indexOf(presenter);
            }
            return index;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // Non-identified items report RecyclerView.NO_ID.
            if (items.get(position) instanceof IdentifiedItem) {
                return ((IdentifiedItem)items.get(position)).itemId;
            }
            return RecyclerView.NO_ID;
        }

        /**
         * Compares the holder's adapter position with the stored positions. Focus is applied by a
         * posted MultiActionTask. Selection is applied by a posted runnable that lets the
         * ItemListener claim it and otherwise calls setItemSelected. A view at neither position
         * loses any leftover selected state.
         */
        public void bindItemState(ItemViewHolder holder) {
            int index = holder.getAdapterPosition();
            View view = holder.itemView;
            Object item = items.get(index);
            // Bind focus first
            if (index == focusedPosition) {
                view.post(new MultiActionTask(this, holder, item, 1));
            }
            // Bind selection
            if (index == selectedPosition) {
                // Bind selection if it's present
                view.post(() -> {
                    // Runs later on the view's queue, so it uses whichever list listRef points at
                    // by then.
                    if (listRef.itemList != null && listRef.itemList.itemListener != null) {
                        // Set selection even if selectItem fails, the position selection needs to be set
                        if (listRef.itemList.itemListener.onItemSelect(index, item)) {
                            return;
                        }
                    }
                    listRef.itemList.setItemSelected(index);
                });
            }
            // Otherwise clear selection just in case
            else if (view.isSelected()) {
                view.setSelected(false);
            }
        }

        /**
         * Inserting at or before the focused or selected index shifts it by one so it stays on the
         * same item: inserting at 2 with focus at 5 moves focus to 6, while inserting at 6 leaves
         * it at 5.
         */
        public void insertItem(int position, Object item) {
            items.add(position, item);
            // Notify insertion
            notifyItemRangeInserted(position, 1);
            // Adjust focus and selected position
            if (listRef != null) {
                ItemList itemList = listRef.itemList;
                if (position != NO_POSITION) {
                    if (position <= itemList.focusedPosition) {
                        applyFocusedPosition(itemList.focusedPosition + 1, itemList);
                    }
                    if (position <= itemList.selectedPosition) {
                        applySelectedPosition(itemList.selectedPosition + 1, itemList);
                    }
                }
            }
        }

        /**
         * Scrolls the list showing this adapter, if any, to the position.
         */
        public void scrollToPosition(int position) {
            if (listRef != null && listRef.itemList != null) {
                listRef.itemList.scrollToPosition(position);
            }
        }

        /**
         * Removes the first item equal to the argument. Removing at or before the focused or
         * selected index shifts it down by one: removing index 2 with selection at 5 gives 4.
         * Removing the selected item itself moves selection to the previous item, and removing
         * index 0 while it is selected gives -1.
         */
        public void removeItem(Object item) {
            int index = items.indexOf(item);
            if (index != -1) {
                items.remove(index);
                // Notify removal
                notifyItemRangeRemoved(index, 1);
                // Adjust focus position and selected position
                if (listRef != null) {
                    ItemList itemList = listRef.itemList;
                    if (index != NO_POSITION) {
                        if (index <= itemList.focusedPosition) {
                            applyFocusedPosition(itemList.focusedPosition - 1, itemList);
                        }
                        if (index <= itemList.selectedPosition) {
                            applySelectedPosition(itemList.selectedPosition - 1, itemList);
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps a Leanback Presenter.ViewHolder so the RecyclerView holder uses the presenter's view
     * and remembers which presenter binds and unbinds it.
     */
    public static final class ItemViewHolder extends RecyclerView.ViewHolder {
        public final Presenter.ViewHolder presenterHolder;
        public final Presenter presenter;

        public ItemViewHolder(Presenter.ViewHolder presenterHolder, Presenter presenter) {
            super(presenterHolder.view);
            this.presenterHolder = presenterHolder;
            this.presenter = presenter;
        }
    }

    /**
     * Base for items carrying a Long id, which may be null. The id drives diff identity, getItemId
     * and pendingSelectedItem matching.
     */
    public static abstract class IdentifiedItem {
        public final Long itemId;

        public IdentifiedItem(Long itemId) {
            this.itemId = itemId;
        }
    }

    public static final class ItemDiffCallback extends DiffUtil.Callback {

        public final ArrayList<Object> oldList;
        public final List<Object> newList;

        public ItemDiffCallback(ArrayList<Object> oldItems, List<Object> newItems) {
            oldList = oldItems;
            newList = newItems;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            Object oldItem = oldList.get(oldItemPosition);
            Object newItem = newList.get(newItemPosition);

            if (oldItem != null && newItem != null) {
                return oldItem.equals(newItem);
            } else return oldItem == null && newItem == null;
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            if (oldList.get(oldItemPosition) instanceof IdentifiedItem && newList.get(newItemPosition) instanceof IdentifiedItem) {
                IdentifiedItem oldItem = (IdentifiedItem)oldList.get(oldItemPosition);
                IdentifiedItem newItem = (IdentifiedItem)newList.get(newItemPosition);
                return oldItem.getClass() == newItem.getClass() && Objects.equals(oldItem.itemId, newItem.itemId);
            }
            Object oldItem = oldList.get(oldItemPosition);
            Object newItem = newList.get(newItemPosition);
            return Objects.equals(oldItem, newItem);
        }
    }

    /**
     * When alignmentPosition is set, scrolls so a focused child's leading edge sits
     * alignmentPosition item lengths past the start padding, taking the first laid-out child's
     * size as the item length.
     */
    public static final class AlignedLinearLayoutManager extends LinearLayoutManager {

        /**
         * null disables alignment; a number counts item slots from the start edge.
         */
        public Integer alignmentPosition;
        public boolean isScrolling;

        public final ItemList itemList;

        public AlignedLinearLayoutManager(int orientation, ItemList recyclerView) {
            super(recyclerView.getContext(), orientation, false);
            itemList = recyclerView;
        }

        @Override
        public void onLayoutCompleted(RecyclerView.State state) {
            super.onLayoutCompleted(state);
            // After a layout in which the list is not focused and the selected item is laid out,
            // an AlignmentTask is posted.
            if (alignmentPosition != null && !itemList.hasFocus() && findViewByPosition(itemList.selectedPosition) != null) {
                itemList.post(new AlignmentTask(2, this));
            }
        }

        @Override
        public boolean onRequestChildFocus(RecyclerView parent, RecyclerView.State state, View child, View focused) {
            // Alignment is tried only when the default handling returns false. Returning true
            // tells RecyclerView the request is handled, so it does not scroll the child into view
            // itself.
            return (super.onRequestChildFocus(parent, state, child, focused) || (alignmentPosition != null && alignToView(child, true)));
        }

        @Override
        public void onScrollStateChanged(int state) {
            // Tracked so a non-smooth alignment can stop an ongoing scroll before jumping.
            isScrolling = state != RecyclerView.SCROLL_STATE_IDLE;
        }

        public final boolean alignToView(View view, boolean smooth) {
            // Too few laid-out children means the slot cannot be measured. Comparing with
            // alignmentPosition unboxes it, so callers pass through only with a non-null value.
            if (view == null || getChildCount() <= alignmentPosition) {
                return false;
            }
            if (!smooth && isScrolling) {
                itemList.stopScroll();
            }
            int dx = 0, dy = 0;
            if (getOrientation() == RecyclerView.HORIZONTAL) {
                int tempStart = getChildAt(0).getLeft();
                int tempEnd = getChildAt(0).getRight();
                // Example: first child 200 px wide, alignmentPosition 2 and left padding 40 give a
                // target left of 440, so a view whose left is 640 scrolls by dx = 200; a view
                // already at 440 gives dx = 0 and no scroll.
                final int delta = (tempEnd - tempStart) * alignmentPosition;
                dx = view.getLeft() - (getPaddingLeft() + delta);
                if (dx == 0) {
                    return false;
                }
            } else if (getOrientation() == RecyclerView.VERTICAL) {
                final int delta = (getChildAt(0).getBottom() - getChildAt(0).getTop()) * alignmentPosition;
                dy = view.getTop() - (getPaddingTop() + delta);
                if (dy == 0) {
                    return false;
                }
            }
            if (smooth) {
                itemList.smoothScrollBy(dx, dy);
            } else {
                itemList.scrollBy(dx, dy);
            }
            return true;
        }
    }
}
