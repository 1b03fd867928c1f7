/*
 * Shows several live channel players at once on a grid of equal cells and handles moving between
 * that grid and the main player. The activity reads the synced channel from its intent and
 * installs the grid fragment. The grid fragment keeps an ordered item list, picks a layout from
 * its layout list, computes each item's size and position in layoutItems and animates the views
 * there. Each item fragment owns a player and opens channel selection and a context menu through
 * activity results. It calls back into the grid through its SelectItemTask listener to relayout,
 * save and refresh the selection, and a back stack entry named "fullscreen" marks fullscreen mode.
 */
package se.elvinix.tvlibrary.core.ui.multiview;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.media3.common.PlaybackException;

import app.catalog.provider.Channel;
import app.catalog.provider.TvRepository;
import app.settings2.DeviceUtils;
import app.settings2.HeightAnimatorListener;
import app.settings2.LayoutRestoreListener;
import app.settings2.MarginStartUpdater;
import app.settings2.SettingsStore;
import app.settings2.TopMarginUpdater;
import app.settings2.WidthAnimatorListener;
import androidx.activity.result.contract.ActivityResultContracts;
import app.ui.PinDialogFragment;
import app.playback.LivePlayer;
import app.playback.PlaybackController;
import app.db.ChannelContract;
import app.tvrating.TvRatingManager;
import app.settings.KeyNavigationActivity;
import app.settings.TvSettings;

import se.elvinix.tvlibrary.core.data.ContentHelper;
import se.elvinix.tvlibrary.core.ui.DialogActivity;
import se.elvinix.tvlibrary.core.ui.view.NavigationFragment;
import se.elvinix.tvlibrary.core.ui.view.NavigationLayout;
import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/* Activity hosting the MultiviewFragment */
public class MultiviewActivity extends KeyNavigationActivity {
    /**
     * Kept so onKeyDown can scan the grid's items; it stays null until onCreate has run, which
     * onKeyDown checks before using it.
     */
    public MultiviewFragment fragment;
    /**
     * Parsed from the "sync_channel_uri" extra and null when that extra is absent; on back it is
     * compared with each focused item's channel to decide whether to retune.
     */
    public Uri channelUri;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.multiview);

        // Both extras are handed on to the grid fragment's arguments; a missing "sync_internal"
        // becomes 0.
        String channelUri = getIntent().getStringExtra("sync_channel_uri");
        int syncInternal = getIntent().getIntExtra("sync_internal", 0);
        this.channelUri = channelUri != null ? Uri.parse(channelUri) : null;

        fragment = MultiviewFragment.newInstance(syncInternal, this.channelUri);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // replace removes any fragment already in the multiview container before adding the new
        // grid fragment.
        transaction.replace(R.id.multiview, fragment, null);
        transaction.commit();
    }

    /**
     * Only back is intercepted, and only when multiview is enabled and the fragment exists. Items
     * are checked in list order, and the first one whose view holds focus, is not fullscreen and
     * shows a different channel wins. Objects.equals treats two nulls as equal, so an empty item
     * never retunes while the synced uri is also null. Example: synced channel A with focus on an
     * item showing B finishes this screen and opens the main activity tuned to B. Every other case
     * falls through to the superclass.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // On back, leave multiview and tune the channel of the focused item if it differs from the synced channel
        if (keyCode == KeyEvent.KEYCODE_BACK && new TvSettings(this).isMultiviewEnabled() && fragment != null) {
            for (MultiviewItemFragment item : fragment.items) {
                View itemView = item.getView();
                if (itemView != null && itemView.hasFocus() && !item.fullscreen
                        && !java.util.Objects.equals(item.channelUri, channelUri)) {
                    // finish is called before the start, so even when no activity handles the
                    // intent the error is only logged, this screen still closes and true consumes
                    // the back key.
                    finish();
                    try {
                        startActivity(DeviceUtils.buildMainActivityIntent(item.channelUri));
                    } catch (ActivityNotFoundException e) {
                        Log.e("se.elvinix.tvlibrary.core.ui.multiview.MultiviewActivity",
                                "Error while tuning new channel uri", e);
                    }
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Owns the ordered item list and the current layout; every item size and position is derived
     * from the layout at layoutIndex and the real display size.
     */
    public static class MultiviewFragment extends NavigationFragment {
        /**
         * Static, so shared by every item and grid instance in the process; tune writes both, and
         * the label click uses them as defaults for an item that has no channel or category of its
         * own.
         */
        public static Uri selectedChannelUri;
        public static Long selectedCategoryId;
        /**
         * Index into layouts; restored from preferences when remembering is on and otherwise 0,
         * and switchLayout advances it modulo the list size.
         */
        public int layoutIndex;
        /**
         * Channel for the first item when nothing is restored: taken from the arguments, else from
         * the last channel setting, else null for an empty item.
         */
        public Uri channelUri;
        public int syncInternal;
        public TvSettings settings;
        /**
         * Filled in the constructor; its order is the order in which switchLayout cycles.
         */
        public final LayoutList layouts = new LayoutList();
        /**
         * One Fade shared by every show and hide of the configuration view; onViewCreated targets
         * it at that view with a 300 ms duration.
         */
        public final Fade fade = new Fade();
        /**
         * Carries only the delayed hide, so removeCallbacksAndMessages(null) in scheduleHide and
         * onDestroy clears exactly that timer.
         */
        public final Handler handler = new Handler();
        /**
         * Item order is grid order: item i gets weight i of the layout, is placed after item i-1
         * by findSlot, and the saved channel list keeps this order.
         */
        public final ArrayList<MultiviewItemFragment> items = new ArrayList<>();
        /**
         * Non-null only between onStop and the following onStart, holding the channel of each
         * removed item, empty ones included.
         */
        private ArrayList<Uri> stoppedChannelUris;
        /**
         * Runs on every change of the parent back stack. When the top entry is no longer
         * "fullscreen", for example after back popped it, the first item still flagged fullscreen
         * is reset, which shows all players again and relayouts. It is registered in onCreate and
         * removed in onDestroy.
         */
        public final FragmentManager.OnBackStackChangedListener backStackListener2 = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (!isFullscreen(MultiviewFragment.this)) {
                    for (MultiviewItemFragment itemFragment : items) {
                        if (itemFragment.fullscreen) {
                            itemFragment.setFullscreen(false);
                            break;
                        }
                    }
                }
            }
        };

        /**
         * Configures all available layouts
         */
        public MultiviewFragment() {
            // Add layouts
            layouts.add(new LayoutConfig(2, null));
            // Span 2 gives a 2x2 grid with 4 cells and span 3 a 3x3 grid with 9 cells.
            layouts.add(new LayoutConfig(3, null));
            // Span 3 with weights [2]: item 0 covers 2x2 cells and every other item one cell, so
            // switchLayout counts 9 - 3 = 6 slots.
            layouts.add(new LayoutConfig(3, new ArrayList<>(Arrays.asList(2))));
        }

        @Override
        public final List<Integer> getNavigationIds() {
            return Arrays.asList(new Integer[]{R.id.multiview_grid});
        }

        /**
         * channel_uri is only put when non-null, so onCreate reads its null default and falls back
         * to the last tuned channel.
         */
        public static MultiviewFragment newInstance(int syncInternal, Uri channelUri) {
            Bundle arguments = new Bundle();
            if (channelUri != null) {
                arguments.putString("channel_uri", channelUri.toString());
            }
            arguments.putInt("sync_internal", syncInternal);
            MultiviewFragment fragment = new MultiviewFragment();
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public final void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The string argument is read twice, once for the null check and once to parse it.
            channelUri = getArguments().getString("channel_uri", null) != null ? Uri.parse(getArguments().getString("channel_uri", null)) : null;
            syncInternal = getArguments().getInt("sync_internal", 0);

            settings = new TvSettings(getActivity());

            // Fallback builds the channel uri by appending the last channel id to
            // ChannelContract.CONTENT_URI; with no last id the first item starts empty.
            if (channelUri == null && settings.getLastChannelId() != null) {
                channelUri = ContentUris.withAppendedId(ChannelContract.CONTENT_URI, settings.getLastChannelId());
            }

            // Registered on the parent manager because the item fragments and the "fullscreen"
            // back stack entries live there.
            getParentFragmentManager().addOnBackStackChangedListener(backStackListener2);
        }

        @Override
        public final void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            int countChannelUris = 0;

            // With remembering on, the stored layout index (default 0) and channel list are
            // restored, one item per stored uri in stored order. layoutIndex is assigned before
            // any addChannel call because addChannel sizes each new item from the current layout's
            // span.
            if (settings.isMultiviewRememberEnabled()) {
                int savedLayoutIndex = settings.preferences.getInt("multiview_layout_index", 0);
                if (settings.isMultiviewRememberEnabled()) {
                    SharedPreferences.Editor editor = settings.preferences.edit();
                    editor.putInt("multiview_layout_index", savedLayoutIndex);
                    editor.apply();
                }
                layoutIndex = savedLayoutIndex;
                ArrayList<Uri> channelUris = settings.getMultiviewChannelUris();
                if (channelUris != null && channelUris.size() > 0) {
                    countChannelUris = channelUris.size();
                    for (int i = 0; i < countChannelUris; i++) {
                        addChannel(channelUris.get(i));
                    }
                }
            } else {
                // With remembering off, the stored index and channel list are removed, so nothing
                // stale is restored if remembering is turned on later.
                SharedPreferences.Editor editor = settings.preferences.edit();
                editor.remove("multiview_layout_index");
                editor.apply();
                settings.setMultiviewChannelUris(null);
            }

            // Reached when remembering is off or the stored list was null or empty; the single
            // item gets channelUri, which may be null and then yields an empty item.
            if (countChannelUris == 0) {
                addChannel(channelUri);
            }

            // Set the click listeners for the add screen and change layout buttons
            View addScreenButton = view.findViewById(R.id.add_screen_button);
            if (addScreenButton != null) {
                addScreenButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new empty item is added only when DeviceUtils.checkPurchase returns
                        // true; otherwise the click does nothing here.
                        if (DeviceUtils.checkPurchase(getActivity(), syncInternal, LibUtils.getInstance().getNativeValueG(), null)) {
                            addChannel(null);
                        }
                    }
                });
            }
            View changeLayoutButton = view.findViewById(R.id.change_layout_button);
            if (changeLayoutButton != null) {
                changeLayoutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same path as the center key in the key interceptor, but without its
                        // fullscreen check.
                        switchLayout(MultiviewFragment.this);
                    }
                });
            }

            // Add a shared transition to the configuration view
            View configurationView = view.findViewById(R.id.configuration);
            // The fade is only targeted when the layout has a configuration view;
            // setConfigurationVisibility then animates that view with it.
            if (configurationView != null) {
                fade.
                        setDuration(300).
                        addTarget(configurationView);
            }

            // Starts the 10 second timer after which the configuration view fades out unless a key
            // press restarts it.
            scheduleHide();
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The navigation base view comes from NavigationFragment and must contain
            // navigation_container.
            View navigationLayout = super.onCreateView(inflater, container, savedInstanceState);
            ViewGroup navigationContainer = (ViewGroup) navigationLayout.findViewById(R.id.navigation_container);
            // inflate with a non-null root attaches the grid layout to that root and returns the
            // root, so the cast and the key interceptor apply to the navigation container itself.
            NavigationLayout view = (NavigationLayout) inflater.inflate(R.layout.multiview_grid, navigationContainer);
            view.setInterceptKeyListener(new NavigationLayout.InterceptKeyListener() {
                @Override
                public boolean onInterceptKey(KeyEvent event) {

                    // Unhide the config elements
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
                        setConfigurationVisibility(View.VISIBLE);
                    }

                    // getKeyCodeMapping turns the raw event into an action key code; null means
                    // unmapped and the event is passed on unhandled.
                    Integer action = settings.getKeyCodeMapping(event);
                    if (action != null) {
                        switch (action) {
                            // Cycles the locked audio source to the next item. Example with 3
                            // items: item 1 locked gives focus 2, item 2 locked wraps to 0, and
                            // none locked starts at locked = -1 and picks 0. false is returned, so
                            // the key still reaches other handlers.
                            case KeyEvent.KEYCODE_B:
                                if (items.size() > 0) {
                                    // Select the next sound source, the first one if none is locked
                                    int locked = -1;
                                    for (int i = 0; i < items.size(); i++) {
                                        if (items.get(i).audioLocked) {
                                            locked = i;
                                            break;
                                        }
                                    }
                                    int focus = locked + 1 >= items.size() ? 0 : locked + 1;
                                    items.get(focus).setAudioLocked(true);
                                }
                                return false;
                            // The center key switches layout only outside fullscreen and is then
                            // consumed; in fullscreen it is passed on.
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                                // Switch between multiview layouts
                                if (!isFullscreen(MultiviewFragment.this)) {
                                    switchLayout(MultiviewFragment.this);
                                    return true;
                                }
                                return false;
                        }
                    }
                    return false;
                }
            });
            return navigationLayout;
        }

        @Override
        public final void onDestroy() {
            // Clears the pending hide so it cannot run after the fragment is gone, then removes
            // the listener that onCreate registered.
            handler.removeCallbacksAndMessages(null);
            getParentFragmentManager().removeOnBackStackChangedListener(backStackListener2);
            super.onDestroy();
        }

        @Override
        public final void onStop() {
            // Iterates over a copy because items is shrunk inside the loop. Each item's channel,
            // null included, is recorded in order before the item is dropped from the list and
            // removed in its own transaction. commitAllowingStateLoss is used because onStop can
            // run after the activity state has been saved.
            ArrayList<MultiviewItemFragment> deletecopy = new ArrayList<>(items);
            stoppedChannelUris = new ArrayList<>();
            for (MultiviewItemFragment fragment : deletecopy) {
                stoppedChannelUris.add(fragment.channelUri);
                items.remove(fragment);
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commitAllowingStateLoss();
            }

            // super.onStop runs only after every item removal has been committed.
            super.onStop();
        }

        @Override
        public final void onStart() {
            super.onStart();
            // Recreates the items removed in onStop, in their previous order.
            if (stoppedChannelUris != null) {
                // The field is cleared before re-adding, so a second onStart without an onStop in
                // between adds nothing; null entries come back as empty items.
                ArrayList<Uri> uris = stoppedChannelUris;
                stoppedChannelUris = null;
                for (Uri uri : uris) {
                    addChannel(uri);
                }
            }
        }

        /**
         * Adds a new item for the provided channel uri
         */
        public final void addChannel(Uri channelUri) {
            Point screenSize = DeviceUtils.getRealDisplaySize(getActivity());
            Point cellSize = computeCellSize(layouts.get(layoutIndex).span, screenSize);
            final MultiviewItemFragment fragment = new MultiviewItemFragment(getActivity(), syncInternal, cellSize.x, cellSize.y);
            fragment.listener = new SelectItemTask(this, fragment);

            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.add(R.id.multiview_grid, fragment, null);
            transaction.runOnCommit(new AddItemRunnable(this, fragment, channelUri));
            transaction.commit();
        }

        /**
         * A layout with a span and optional weights, an item with weight n covers n * n cells
         */
        public static final class LayoutConfig {
            public final int span;
            /**
             * Null means every item has weight 1; entry i applies to item i, and items beyond the
             * list get 1.
             */
            public final List<Integer> weights;

            public LayoutConfig(int span, ArrayList<Integer> weights) {
                this.span = span;
                this.weights = weights;
            }

            /**
             * Returns the weight for a specific index, the default weight is 1
             */
            public final int getWeight(int index) {
                // Example with weights [2]: index 0 gives 2, and index 1 gives 1 because size - 1
                // = 0 is below 1; null weights always give 1.
                return weights != null && weights.size() - 1 >= index ? weights.get(index) : 1;
            }
        }
        
        /**
         * Computes the width (.x) and height (.y) of a view when dividing the total width and height
         * according to the provided span value, i.e if a screen is 1920 * 1080 and the layout is 2x2 the resulting
         * dimension would be 960 * 540, the resulting dimension is rounded down
         *
         * @param span The number of cells per row and per column
         * @param screenSize The total screen size
         */
        public static Point computeCellSize(int span, Point screenSize) {
            // Example: span 3 on 1366x768 gives 455x256, since 1366 / 3 = 455.33 is floored; the
            // pixel left over at the edge is absorbed by the centering offsets in layoutItems.
            return new Point((int) Math.floor(screenSize.x / (double) span), (int) Math.floor(screenSize.y / (double) span));
        }

        /**
         * Stores all the current selected channel uris if remembering multiview is enabled
         */
        public static void saveChannelUris(MultiviewFragment fragment) {
            // Empty items (null uri) are skipped, so they are not restored, and the others keep
            // grid order; nothing is written while remembering is off. It is called after tune,
            // close and move.
            if (fragment.settings.isMultiviewRememberEnabled()) {
                ArrayList<Uri> uris = new ArrayList<>();
                for(MultiviewItemFragment item : fragment.items) {
                    if (item.channelUri != null) {
                        uris.add(item.channelUri);
                    }
                }
                fragment.settings.setMultiviewChannelUris(uris);
            }
        }

        /**
         * @return Whether or not a fullscreen item is active currently
         */
        public static boolean isFullscreen(MultiviewFragment fragment) {
            // Only the top back stack entry counts; setFullscreen pushes it with the name
            // "fullscreen".
            int count = fragment.getParentFragmentManager().getBackStackEntryCount();
            if (count > 0) {
                FragmentManager.BackStackEntry backStackEntry = fragment.getParentFragmentManager().getBackStackEntryAt(count - 1);
                return "fullscreen".equals(backStackEntry.getName());
            }
            return false;
        }

        /**
         * Switches to the next layout that has room for all current items
         */
        public static void switchLayout(MultiviewFragment fragment) {
            // Advances to the next layout, repeating until one has at least as many slots as there
            // are items, and stores each visited index while remembering is on. Example with 5
            // items starting at layout 2: layout 0 has 4 slots and is too small, so layout 1 with
            // 9 slots is kept.
            int countNewItems;
            do {
                // Move to the next layout
                int newLayoutIndex = (fragment.layoutIndex + 1) % fragment.layouts.size();
                if (fragment.settings.isMultiviewRememberEnabled()) {
                    SharedPreferences.Editor editor = fragment.settings.preferences.edit();
                    editor.putInt("multiview_layout_index", newLayoutIndex);
                    editor.apply();
                }
                fragment.layoutIndex = newLayoutIndex;
                LayoutConfig layout = fragment.layouts.get(newLayoutIndex);

                // Count the cells that fit on the screen
                final Point screenSize = DeviceUtils.getRealDisplaySize(fragment.getActivity());
                final Point cellSize = computeCellSize(layout.span, screenSize);
                countNewItems = 0;
                // Counts the cells whose far edge fits on screen; with floored cell sizes this
                // equals span * span, for example x at 640, 1280 and 1920 gives 3 columns for span
                // 3 on 1920 wide.
                for (int y = cellSize.y; y <= screenSize.y; y += cellSize.y) {
                    for (int x = cellSize.x; x <= screenSize.x; x += cellSize.x) {
                        countNewItems++;
                    }
                }

                // Adjust the item count by the size of the grid
                if (layout.weights != null) {
                    for (int weight : layout.weights) {
                        // An item of weight w covers w * w cells instead of one, losing w * w - 1
                        // slots, so weight 2 removes 3.
                        countNewItems -= (weight * weight) - 1;
                    }
                }
            } while (countNewItems < fragment.items.size());

            // Relayout all current items
            fragment.layoutItems();
        }

        /**
         * Animates the view's size and margins to the provided values
         */
        public static void animateLayout(View view, final int width, int height, int marginStart, int topMargin) {
            // Width and height of -1 mean the parent's current size at start. The view must carry
            // FrameLayout.LayoutParams and have a View parent, because both are cast. Four
            // animators run together for 500 ms from the current params to the targets, and
            // LayoutRestoreListener receives the final values.
            final int ANIMATION_DURATION = 500;
            final FrameLayout.LayoutParams viewLayoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            final View parentView = (View) view.getParent();
            final ValueAnimator widthAnimator = ValueAnimator.ofInt(viewLayoutParams.width, width == -1 ? parentView.getWidth() : width);
            widthAnimator.addUpdateListener(new WidthAnimatorListener(viewLayoutParams, view));
            final ValueAnimator heightAnimator = ValueAnimator.ofInt(viewLayoutParams.height, height == -1 ? parentView.getHeight() : height);
            heightAnimator.addUpdateListener(new HeightAnimatorListener(viewLayoutParams, view));
            final ValueAnimator startMarginAnimator = ValueAnimator.ofInt(viewLayoutParams.getMarginStart(), marginStart);
            startMarginAnimator.addUpdateListener(new MarginStartUpdater(viewLayoutParams, view));
            final ValueAnimator topMarginAnimator = ValueAnimator.ofInt(viewLayoutParams.topMargin, topMargin);
            topMarginAnimator.addUpdateListener(new TopMarginUpdater(viewLayoutParams, view));
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(ANIMATION_DURATION);
            animatorSet.playTogether(widthAnimator, heightAnimator, startMarginAnimator, topMarginAnimator);
            animatorSet.addListener(new LayoutRestoreListener(view, width, height, marginStart, topMargin));
            animatorSet.start();
        }

        /**
         * Scheduled hide task for configuration layout
         */
        public final void scheduleHide() {
            // Clears any earlier timer first, so only the newest hide is pending and the view
            // hides 10 seconds after the last trigger.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setConfigurationVisibility(View.INVISIBLE);
                }
            }, 10000);
        }

        /**
         * Changes configuration visibility
         */
        public final void setConfigurationVisibility(int visibility) {

            // A configuration view that is GONE is left untouched, so keys cannot bring it back
            // while it is suppressed by fullscreen or by lack of room; only layoutItems sets it
            // visible again directly. VISIBLE restarts the hide timer and falls through to the
            // fade, INVISIBLE only fades, and any other value is ignored.
            Activity activity = getActivity();
            if (activity != null) {
                View configView = activity.findViewById(R.id.configuration);
                if (configView != null && configView.getVisibility() != View.GONE) {
                    switch (visibility) {
                        case View.VISIBLE:
                            scheduleHide();
                            // fall through
                        case View.INVISIBLE:
                            TransitionManager.beginDelayedTransition((ViewGroup) configView.getParent(), fade);
                            configView.setVisibility(visibility);
                            break;
                    }
                }
            }
        }

        /**
         * Finds a free x, y coordinate for the item fragment
         */
        public final Point findSlot(LayoutConfig layout, Point screenSize, Point cellSize, int itemIndex) {
            // Item 0 sits at the origin. Every other item starts right of the previous one on the
            // same row. If its weighted width would pass the right edge, or an earlier item covers
            // the cell at its right edge, it moves to the next row start and steps right past
            // occupied cells. Example with span 3, weights [2] and 640x360 cells: item 0 at (0,0)
            // and item 1 at (1280,0). Item 2 starts at (1920,0), is too wide, drops to (0,360),
            // which item 0 covers, and steps to (1280,360). Item 3 then lands at (0,720).
            Point nextPos = new Point(0, 0);
            if (itemIndex > 0) {
                MultiviewItemFragment prevItem = items.get(itemIndex - 1);
                nextPos = new Point(prevItem.x + prevItem.width, prevItem.y);
                while (nextPos.x + (cellSize.x * layout.getWeight(itemIndex)) > screenSize.x || isSlotOccupied(itemIndex, new Point(nextPos.x + (cellSize.x * layout.getWeight(itemIndex)) - 1, nextPos.y))) {
                    nextPos = new Point(0, nextPos.y + cellSize.y);
                    while (isSlotOccupied(itemIndex, nextPos)) {
                        nextPos = new Point(nextPos.x + cellSize.x, nextPos.y);
                    }
                }
            }
            return nextPos;
        }

        /**
         * Checks if there is an existing item that occupies the specified x, y coordinate
         */
        public final boolean isSlotOccupied(int maxIndex, Point nextPos) {
            // Only items before maxIndex count, so positions of later items still being recomputed
            // are ignored; the size bound lets findSlot ask for the slot after the last item. Each
            // item covers x up to but not including x + width, and the same for y.
            for (int i = 0; i < maxIndex && i < items.size(); i++) {
                MultiviewItemFragment item = items.get(i);
                if (item.x <= nextPos.x && item.x + item.width > nextPos.x && item.y <= nextPos.y && item.y + item.height > nextPos.y) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Run through all added items and calculate the dimensions and position of each existing item.
         * The items are centered on the screen.
         */
        public final void layoutItems() {
            // Works in two passes. The first pass assigns each item's slot and size and records
            // centering offsets: for each row top, the smallest half of the free width right of
            // the row's items, and one vertical offset that is the smallest half of the free
            // height below any item. The second pass shifts every item by these offsets and
            // animates those that changed. The configuration view then takes the next free slot.
            LayoutConfig layout = layouts.get(layoutIndex);
            final Point screenSize = DeviceUtils.getRealDisplaySize(getActivity());
            final Point cellSize = computeCellSize(layout.span, screenSize);

            LinkedHashMap<Integer, Integer> xOffsets = new LinkedHashMap<>();
            Integer yOffset = null;

            // Traverse over every item
            int i = 0;
            for(; i < items.size(); i++) {

                // Find position of the new item
                final Point nextPos = findSlot(layout, screenSize, cellSize, i);

                // Assign new item dimensions
                MultiviewItemFragment item = items.get(i);
                item.width = cellSize.x * layout.getWeight(i);
                item.height = cellSize.y * layout.getWeight(i);

                // Assign position
                item.x = nextPos.x;
                item.y = nextPos.y;

                // Store offset per row
                for(int w = 0; w < layout.getWeight(i); w++) {
                    final int rowIndex = item.y + (w * cellSize.y);
                    // Rows below the top row of a taller item get offset 0, because that item
                    // stays fixed there. Example with span 2 on 1920x1080 and 3 items: row 0 gets
                    // min(480, 0) = 0 and row 540 gets 480, so the lone last item moves to x = 480
                    // and is centered.
                    xOffsets.put(rowIndex, w == 0 ? Math.min(xOffsets.containsKey(rowIndex) ? xOffsets.get(rowIndex) : screenSize.x, (screenSize.x - (item.x + item.width)) / 2) : 0);
                }
                // Example continued: the items give 270, 270 and 0, so yOffset is 0 and the full
                // grid stays at the top.
                yOffset = Math.min((yOffset != null ? yOffset : Integer.MAX_VALUE), (screenSize.y - (item.y + item.height)) / 2);
            }

            // Compute the next position this position will be used by the configuration view
            final Point configPos = findSlot(layout, screenSize, cellSize, i);

            // Position and animate the item to the new position
            for(MultiviewItemFragment item : items) {

                // Align to center
                if(xOffsets.containsKey(item.y)) {
                    item.x += xOffsets.get(item.y);
                }
                if(yOffset != null) {
                    item.y += yOffset;
                }

                // Items whose view does not exist yet keep their computed values in the fields
                // only.
                View itemView = item.getView();
                if (itemView != null) {
                    FrameLayout.LayoutParams viewLayoutParams = (FrameLayout.LayoutParams) itemView.getLayoutParams();
                    // Only views whose params differ are animated, so unchanged items are not
                    // restarted.
                    if (viewLayoutParams.width != item.width ||
                            viewLayoutParams.height != item.height ||
                            viewLayoutParams.getMarginStart() != item.x ||
                            viewLayoutParams.topMargin != item.y) {
                        animateLayout(itemView, item.width, item.height, item.x, item.y);
                    }
                }
            }

            // Position and animate configuration view
            View configurationView = getActivity().findViewById(R.id.configuration);
            if (configurationView != null) {
                // Measuring with 0 for both specs (unspecified) gives the view's natural size,
                // which is used to center it.
                configurationView.measure(0, 0);
                int width = configurationView.getMeasuredWidth();
                int height = configurationView.getMeasuredHeight();
                // If the configuration slot shares a row with items, it moves with that row's
                // offset and is centered vertically in the cell; on an empty row it is centered
                // horizontally. With no items at all yOffset is null and it is centered vertically
                // too.
                if (xOffsets.containsKey(configPos.y)) {
                    configPos.x += xOffsets.get(configPos.y);
                    configPos.y += (cellSize.y - height) / 2;
                } else {
                    configPos.x = (screenSize.x - width) / 2;
                }
                if (yOffset != null) {
                    configPos.y += yOffset;
                } else {
                    configPos.y = (screenSize.y - height) / 2;
                }

                // When the view would extend past the bottom, for example on a full grid, it is
                // set GONE, which also stops key presses from showing it.
                if (configPos.y + height <= screenSize.y) {
                    configurationView.setVisibility(View.VISIBLE);
                    animateLayout(configurationView, width, height, configPos.x, configPos.y);
                    scheduleHide();
                } else {
                    configurationView.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Custom fragment for player items
     */
    public static final class MultiviewItemFragment extends Fragment implements PlaybackController.PlayerListener {
        /**
         * Set by addChannel; it links this item to the grid (listener.activity) and to itself
         * (listener.item). While it is null, fullscreen, move, close, audio lock and selection
         * updates do nothing.
         */
        public SelectItemTask listener;
        /**
         * Set by setFullscreen; read by the back key handler, the long click and the grid's back
         * stack listener.
         */
        public boolean fullscreen;
        public Uri channelUri;
        public Long categoryId;
        /**
         * Set by the move menu entry; while true the label's key listener consumes every key, and
         * it ends on focus loss or on back, center or enter.
         */
        public boolean moving;
        /**
         * setAudioLocked clears it on every item before setting one, so it leaves at most one item
         * locked.
         */
        public boolean audioLocked;
        /**
         * Pixel position inside the grid assigned by layoutItems, including the centering offsets.
         */
        public int x;
        public int y;

        /**
         * Registered in a field initializer, which runs before the fragment is created, as the
         * result API requires. The result action is the value of the DialogActivity button that
         * was pressed. Close removes the item from the list before saving, so the saved channels
         * exclude it. It then removes the fragment, focuses the first item after the commit and
         * relayouts the rest at once.
         */
        public final ActivityResultLauncher<Intent> contextMenuLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult activityResult) {
                if (activityResult != null && activityResult.getData() != null && activityResult.getResultCode() == Activity.RESULT_OK && activityResult.getData().getAction() != null) {
                    if ("context_fullscreen".equals(activityResult.getData().getAction())) {
                        View itemView = getView();
                        if (itemView != null && itemView.findViewById(R.id.multiview_item_text) != null) {
                            getView().findViewById(R.id.multiview_item_text).requestFocus();
                        }
                        setFullscreen(true);
                    } else if ("context_move".equals(activityResult.getData().getAction())) {
                        if (listener != null) {
                            listener.item.moving = true;
                        }
                    } else if ("context_lock_audio".equals(activityResult.getData().getAction())) {
                        setAudioLocked(true);
                    } else if ("context_unlock_audio".equals(activityResult.getData().getAction())) {
                        setAudioLocked(false);
                    } else if ("context_close".equals(activityResult.getData().getAction())) {
                        if (listener != null) {
                            listener.activity.items.remove(listener.item);
                            MultiviewFragment.saveChannelUris(listener.activity);
                            FragmentManager fm = listener.activity.getParentFragmentManager();
                            FragmentTransaction transaction = fm.beginTransaction();
                            transaction.remove(listener.item);
                            transaction.runOnCommit(new FocusFirstItemRunnable(listener));
                            transaction.commitAllowingStateLoss();
                            listener.activity.layoutItems();
                        }
                    }
                }
            }
        });
        /**
         * The chosen channel comes back as the result intent's action string. A missing
         * category_id defaults to 0, so tune always receives a non-null category from this path.
         */
        public final ActivityResultLauncher<Intent> channelLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult activityResult) {
                if (activityResult != null && activityResult.getResultCode() == Activity.RESULT_OK && activityResult.getData() != null) {
                    Uri channelUri = Uri.parse(activityResult.getData().getAction());
                    Long categoryId = activityResult.getData().getLongExtra("category_id", 0);
                    tune(channelUri, categoryId);
                }
            }
        });
        /**
         * Passed to the player's sync mode and on to ChannelSelectorActivity.
         */
        public final int syncInternal;
        /**
         * Initially one cell from addChannel; layoutItems replaces both with the weighted size.
         */
        public int width;
        public int height;
        /**
         * One player per item, created in the constructor and released in onStop; it is never
         * recreated, and the grid builds new items with new players in onStart.
         */
        public final LivePlayer player;

        public MultiviewItemFragment(FragmentActivity context, int syncInternal, int width, int height) {
            this.syncInternal = syncInternal;
            this.width = width;
            this.height = height;
            player = new LivePlayer(context);
            player.syncMode = syncInternal;
            // Notify the previous listener before replacing it
            PlaybackController.PlayerListener previousListener = player.listener;
            if (previousListener != null) {
                previousListener.onStatusChanged(32);
            }
            // From here on, errors and other callbacks of this player arrive at this fragment.
            player.listener = this;
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

            // Create the view and set up the video surface
            final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.multiview_item, container,false);
            // Gives each item view its own id, since every item inflates the same layout.
            view.setId(View.generateViewId());
            // Starts at the cell size, and layoutItems then animates it to its slot.
            view.setLayoutParams(new LinearLayout.LayoutParams(width, height));

            final SurfaceView surfaceView = view.findViewById(R.id.multiview_surface);
            if (surfaceView != null && surfaceView.getHolder() != null) {
                // Binds player output to the surface lifetime: the surface is attached when
                // created and replaced with null when destroyed.
                surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        player.setSurface(holder.getSurface());
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        surfaceView.getVisibility();
                        player.setSurface(null);
                    }
                });
            }

            // Setup listeners for the label (call to select channel and context menu capability)
            final TextView label = view.findViewById(R.id.multiview_item_text);
            if (label != null) {
                label.setText(R.string.multiview_select_channel);
                // Gaining focus refreshes the selection state through the listener, and losing it
                // ends move mode.
                label.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus) {

                            // Refresh the selection state of the items
                            if (listener != null) {
                                listener.updateSelection();
                            }
                        } else {
                            moving = false;
                        }
                    }
                });
                // Opens the channel selector, prefilled with this item's channel and category or,
                // when unset, with the values last tuned in any item. The choice returns through
                // channelLauncher to tune.
                label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ChannelSelectorActivity.class);
                        String channelUriString = channelUri != null ? channelUri.toString() : null;
                        channelUriString = channelUriString == null && MultiviewFragment.selectedChannelUri != null ? MultiviewFragment.selectedChannelUri.toString() : channelUriString;
                        intent.putExtra("channel_uri", channelUriString);
                        Long categoryId = MultiviewItemFragment.this.categoryId;
                        categoryId = categoryId == null && MultiviewFragment.selectedCategoryId != null ? MultiviewFragment.selectedCategoryId : categoryId;
                        if(categoryId != null) {
                            intent.putExtra("category_id", categoryId);
                        }
                        intent.putExtra("sync_internal", syncInternal);
                        channelLauncher.launch(intent);
                    }
                });
                // Disabled in fullscreen, returning false so the event is not consumed. The
                // description is the channel's display name passed through that source's filter
                // and pattern, and it is left out when the channel is unknown. Each button value
                // matches an action handled by contextMenuLauncher, and the third button offers
                // unlock or lock depending on the current state.
                label.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (fullscreen) {
                            return false;
                        }
                        String title = null;
                        if (channelUri != null) {
                            TvRepository tvRepo = new TvRepository(getActivity());
                            SettingsStore settings = new TvSettings(getActivity());
                            Channel channelInfo = tvRepo.getChannelInfo(channelUri);
                            title = channelInfo != null ? DeviceUtils.extractByPattern(channelInfo.displayName, settings.getChannelDisplayNameFilter(channelInfo.sourceId.intValue()), settings.getChannelNamePattern(channelInfo.sourceId.intValue()), null) : null;
                        }
                        Intent intent = new Intent(getActivity(), DialogActivity.class);
                        if (title != null) {
                            intent.putExtra("dialog_description", title);
                        }
                        intent.putExtra("dialog_button_1_text", getActivity().getString(R.string.multiview_context_menu_fullscreen));
                        intent.putExtra("dialog_button_1_value", "context_fullscreen");
                        intent.putExtra("dialog_button_2_text", getActivity().getString(R.string.multiview_context_menu_move));
                        intent.putExtra("dialog_button_2_value", "context_move");
                        if(audioLocked) {
                            intent.putExtra("dialog_button_3_text", getActivity().getString(R.string.multiview_context_menu_unlock_audio));
                            intent.putExtra("dialog_button_3_value", "context_unlock_audio");
                        } else {
                            intent.putExtra("dialog_button_3_text", getActivity().getString(R.string.multiview_context_menu_lock_audio));
                            intent.putExtra("dialog_button_3_value", "context_lock_audio");
                        }
                        intent.putExtra("dialog_button_4_text", getActivity().getString(R.string.multiview_context_menu_close));
                        intent.putExtra("dialog_button_4_value", "context_close");
                        contextMenuLauncher.launch(intent);

                        return true;
                    }
                });

                // In move mode every key is consumed. Back, center and enter end the move on both
                // down and up. On release of an arrow key, focusSearch from the label finds the
                // neighbor in that direction. If its parent is another item's root view, the two
                // items swap places in the list and relayout, so this item takes the neighbor's
                // slot. FOCUS_DOWN is the default and covers the down key.
                label.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (moving) {
                            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                                moving = false;
                            }
                            if (event.getAction() == KeyEvent.ACTION_UP && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)) {
                                if (listener != null) {
                                    int direction = View.FOCUS_DOWN;
                                    switch (event.getKeyCode()) {
                                        case KeyEvent.KEYCODE_DPAD_LEFT:
                                            direction = View.FOCUS_LEFT;
                                            break;
                                        case KeyEvent.KEYCODE_DPAD_UP:
                                            direction = View.FOCUS_UP;
                                            break;
                                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                                            direction = View.FOCUS_RIGHT;
                                            break;
                                    }

                                    View next = label.focusSearch(direction);
                                    if (next != null) {
                                        ArrayList<MultiviewItemFragment> items = listener.activity.items;
                                        for(MultiviewItemFragment item : items) {
                                            if(item.getView() == next.getParent()) {
                                                Collections.swap(items, items.indexOf(listener.item), items.indexOf(item));
                                                listener.activity.layoutItems();
                                                break;
                                            }
                                        }
                                        // Saves whenever a neighbor view was found, even when it
                                        // belonged to no item and nothing moved.
                                        MultiviewFragment.saveChannelUris(listener.activity);
                                    }
                                }
                            }
                            return true;
                        }
                        return false;
                    }
                });
            }
            return view;
        }

        @Override
        public final void onDestroyView() {
            // The focus listener is detached before teardown, so focus changes while the view is
            // destroyed no longer call updateSelection or reset moving.
            TextView label = getView().findViewById(R.id.multiview_item_text);
            label.setOnFocusChangeListener(null);
            super.onDestroyView();
        }

        @Override
        public final void onStop() {
            // The player is released when the item stops, which matches the grid removing all
            // items in its own onStop.
            super.onStop();
            if(player != null) {
                player.enableTrackType();
                player.queueSeparator();
                player.release();
            }
        }

        /**
         * Tunes channel
         */
        public final void tune(Uri channelUri, Long categoryId) {
            // The statics make the next empty item's selector open on this channel. channelUri
            // must be non-null, since buildUpon is called on it. The queued uri gets the query
            // parameter preview=2.
            MultiviewFragment.selectedChannelUri = channelUri;
            MultiviewFragment.selectedCategoryId = categoryId;
            MultiviewItemFragment.this.channelUri = channelUri;
            MultiviewItemFragment.this.categoryId = categoryId;
            final Uri uri = channelUri.buildUpon().appendQueryParameter("preview", String.valueOf(2)).build();
            player.queueSeparator();
            player.queueUri(uri);
            player.queueDelimiter();

            if (listener != null) {
                // Saved after the fields are updated, so the stored list holds the new channel.
                MultiviewFragment.saveChannelUris(listener.activity);
            }

            // Check if we should block the channel
            ArrayList<String> ratingValues = null;
            // Category names are looked up only when rating control is enabled; otherwise null is
            // passed to isRatingListBlocked.
            if (TvRatingManager.getInstance().isEnabled(getActivity())) {
                Channel channelInfo = new TvRepository(getActivity()).getChannelInfo(this.channelUri);
                ratingValues = ContentHelper.getChannelCategoryNames(getActivity(), channelInfo, null);
            }

            // A blocked channel hides the surface behind a message and opens a PIN dialog. Only an
            // accepted PIN shows the video and passes the ratings to addBlockedRatings.
            if (TvRatingManager.getInstance().isRatingListBlocked(getActivity(), ratingValues)) {
                player.enableTrackType();
                showMessage(getString(R.string.epg_blocked_channel));
                final ArrayList<String> ratings = ratingValues;
                final PinDialogFragment pinDialog = new PinDialogFragment(1, new PinDialogFragment.PinResultListener() {
                    @Override
                    public void onPinAccepted() {
                        showVideo();
                        TvRatingManager.getInstance().addBlockedRatings(getActivity(), ratings);
                    }
                });
                pinDialog.show(getParentFragmentManager(), null);
            } else {
                showVideo();
            }
        }

        /**
         * Swap between fullscreen and non-fullscreen for this item
         */
        public final void setFullscreen(boolean fullscreen) {
            // The flag is stored even without a listener, but the view changes need one. Entering
            // fullscreen hides the other items and their surfaces, sets the configuration view
            // GONE and animates this view to the full display size. It then pushes an empty back
            // stack entry named "fullscreen", so back pops it and the grid's listener calls
            // setFullscreen(false).
            this.fullscreen = fullscreen;
            if(listener != null) {
                if (fullscreen) {
                    View fullscreenView = getView();
                    // Hide all players (except the fullscreen one)
                    for (MultiviewItemFragment otherFragment : listener.activity.items) {
                        if (!fullscreenView.equals(otherFragment.getView())) {
                            SurfaceView videoView = otherFragment.getView().findViewById(R.id.multiview_surface);
                            if (videoView != null) {
                                videoView.setVisibility(View.INVISIBLE);
                            }
                            otherFragment.getView().setVisibility(View.INVISIBLE);
                        }
                    }

                    // Hide the configuration view
                    View configView = listener.activity.getActivity().findViewById(R.id.configuration);
                    if (configView != null) {
                        configView.setVisibility(View.GONE);
                    }

                    // Set fullscreen dimensions
                    Point screenSize = DeviceUtils.getRealDisplaySize(listener.activity.getActivity());
                    MultiviewFragment.animateLayout(fullscreenView, screenSize.x, screenSize.y, 0, 0);
                    TextView titleView = fullscreenView.findViewById(R.id.multiview_item_text);
                    if (titleView != null) {
                        titleView.setBackground(null);
                    }

                    FragmentTransaction transaction = listener.activity.getParentFragmentManager().beginTransaction();
                    transaction.addToBackStack("fullscreen");
                    transaction.commit();
                } else {
                    // Leaving fullscreen shows every item and surface again. The configuration
                    // view becomes INVISIBLE rather than GONE, so a key press can show it again.
                    // The label background is restored and layoutItems moves this view back to its
                    // grid slot.
                    View fullscreenView = getView();
                    // Show all players
                    for (MultiviewItemFragment otherFragment : listener.activity.items) {
                        otherFragment.getView().setVisibility(View.VISIBLE);
                        SurfaceView videoView = otherFragment.getView().findViewById(R.id.multiview_surface);
                        if (videoView != null) {
                            videoView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Hide the configuration view
                    View configView = listener.activity.getActivity().findViewById(R.id.configuration);
                    if (configView != null) {
                        configView.setVisibility(View.INVISIBLE);
                    }

                    // Restore layout
                    TextView titleView = fullscreenView.findViewById(R.id.multiview_item_text);
                    if (titleView != null) {
                        titleView.setBackground(listener.activity.getActivity().getDrawable(R.drawable.multiview_item));
                    }
                    listener.activity.layoutItems();
                }
            }
        }

        /**
         * Shows the video surface and clears the label
         */
        public final void showVideo() {
            // Clears the label text so only the video shows, after refreshing the selection state;
            // it needs the view to exist.
            if (listener != null) {
                listener.updateSelection();
            }
            View videoView = getView().findViewById(R.id.multiview_surface);
            if (videoView != null) {
                videoView.setVisibility(View.VISIBLE);
            }
            TextView titleView = getView().findViewById(R.id.multiview_item_text);
            if (titleView != null) {
                titleView.setText("");
            }
        }

        /**
         * Shows a message
         */
        public final void showMessage(String description) {
            // The message replaces the video: the surface is set GONE and the text goes in the
            // label, and nothing happens once the view is gone.
            View itemView = getView();
            if (itemView != null) {
                View videoView = itemView.findViewById(R.id.multiview_surface);
                if (videoView != null) {
                    videoView.setVisibility(View.GONE);
                }
                TextView titleView = getView().findViewById(R.id.multiview_item_text);
                if (titleView != null) {
                    titleView.setText(description);
                }
            }
        }

        /**
         * Clears the flag on every item first, then sets it on listener.item, so unlocking leaves
         * no item locked and locking leaves exactly one. The selection is refreshed afterwards.
         */
        public final void setAudioLocked(boolean locked) {
            if(listener != null) {

                // Unlock all
                for(MultiviewItemFragment item : listener.activity.items) {
                    item.audioLocked = false;
                }

                // Lock this item
                listener.item.audioLocked = locked;
                listener.updateSelection();
            }
        }

        @Override
        public final void onTracksChanged(ArrayList headers) {

        }

        @Override
        public final void onStatusChanged(int eventType) {

        }

        @Override
        public final void onError(String link, int privilegesType, PlaybackException e) {
            // Shows the exception's simple class name, or "Unknown" when none is given, which
            // hides the video surface.
            String name = e != null ? e.getClass().getSimpleName() : "Unknown";
            showMessage("Error: " + name);
        }

        @Override
        public final void onPositionChanged(long time) {}
    }

}
