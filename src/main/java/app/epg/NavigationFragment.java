/*
 * Hosts a side menu beside a main content container and either swaps the content fragment or
 * starts an activity when a menu item is selected. The menu is built in onStart from a bit mask of
 * visible menus in settings, and the start item is then chosen through selectMenuItem, which posts
 * a focus task. onFocusSearch steers left and right moves between menu and content.
 * onChildFocusChanged keeps a single named back stack entry while content has focus. menuState (0,
 * 1 or 2) is driven by focus and back stack changes and gates the jump back to the menu.
 */
package app.epg;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.transition.Transition;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.core.os.BundleKt;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import androidx.core.view.ViewCompat;
import se.elvinix.tvlibrary.core.ui.dvr.DvrActivity;
import se.elvinix.tvlibrary.core.ui.multiview.MultiviewActivity;
import se.elvinix.tvlibrary.core.ui.view.ItemList;
import se.elvinix.tvlibrary.core.ui.view.NavigationLayout;
import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment;
import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment;
import se.quanotec.sparkle.SearchActivity;
import se.quanotec.sparkle.SettingsActivity;

public class NavigationFragment extends Fragment implements NavigationLayout.FocusSearchListener, NavigationLayout.ChildFocusListener {
    /**
     * Read from the "sync_internal" argument, defaulting to 0, and passed on to every screen or
     * activity the menu opens.
     */
    public int syncInterval;
    /**
     * Optional start URI from the "playback_uri" argument; an empty or missing string gives null.
     */
    public Uri playbackUri;

    /**
     * Set in onCreateView; selectMenuItem returns early while it is still null.
     */
    public ItemList mainMenu;
    /**
     * The menu item whose screen was last opened in the main container, compared by identity
     * rather than equals.
     */
    public Object selectedItem;

    /**
     * Non-null while a fragment transition runs, as set by FragmentTransitionListener.
     */
    public Transition transition;

    /**
     * Starts at 0. It becomes 2 when the back stack empties and 1 when content focus lands on a
     * list, a search orb or a list child; other content focus gives 0.
     */
    public final MutableLiveData<Integer> menuState = new MutableLiveData<>(0);

    // Update menu state on back stack changes
    public final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            if (getView() == null) {
                // No view
                return;
            }
            // The stack empties when onChildFocusChanged pops the content entry as the menu gains
            // focus. With entries left and no navigation container, the state becomes 1; with a
            // navigation container present, it is left unchanged.
            if (getParentFragmentManager().getBackStackEntryCount() == 0) {
                // Back stack is empty
                setMenuState(2);
            } else if (getView().findViewById(se.quanotec.sparkle.R.id.navigation_container) == null) {
                // No navigation container shown
                setMenuState(1);
            }
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null here, or these reads throw.
        syncInterval = getArguments().getInt("sync_internal", 0);

        // Pick up playback URI
        playbackUri = !TextUtils.isEmpty(getArguments().getString("playback_uri")) ? Uri.parse(getArguments().getString("playback_uri")) : null;

        // Observe visible menu options
        TvSettings.SettingsLiveData.getInstance(requireActivity()).visibleMenusData.observe(this, new DispatchListener(0, this));

        // Observe menu state
        menuState.observe(this, new ViewListener(0, this));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(se.quanotec.sparkle.R.layout.navigation, container, false);

        mainMenu = root.findViewById(se.quanotec.sparkle.R.id.main_menu);
        // Only ResourceLabelItem gets a presenter, and populateMenu adds nothing else to the menu.
        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        presenterSelector.addClassPresenter(ResourceLabelItem.class, new MenuItemPresenter());
        mainMenu.setPresenterSelector(presenterSelector);
        mainMenu.setItemListener(new ItemList.ItemListener() {
            @Override
            public boolean onItemKeyEvent(int itemType, Object item, KeyEvent event) {
                return false;
            }

            @Override
            public boolean onItemLongClick(Object item) {
                return false;
            }

            @Override
            public View findItemView(int itemType) {
                return null;
            }

            @Override
            public void onItemFocus(View view, int itemType, Object item) {
                // Moving onto the entry whose screen is already shown hands focus straight to the
                // content instead of staying in the menu.
                if (item == selectedItem) {
                    // Focus content
                    focusContent();
                }
            }

            @Override
            public boolean onItemSelect(int itemType, Object item) {
                // savedInstanceState is the one captured when the view was created. A view built
                // from restored state takes its first selection as the restored screen's.
                if (savedInstanceState != null && selectedItem == null) {
                    selectedItem = item;
                }
                // Returning true here leaves selectedItem unchanged. The isStateSaved check keeps
                // the commits below from running after state is saved, where
                // FragmentTransaction.commit would throw.
                if (item == selectedItem || !isAdded() || isDetached() || getParentFragmentManager().isStateSaved()) {
                    // Ignore unchanged selection, restored state or inactive fragment
                    return true;
                }

                if (item instanceof ItemList.IdentifiedItem) {
                    // Ids match those set in populateMenu: 1 search, 2 live TV, 3 multiview, 4
                    // DVR, 5 movies, 6 series, 7 settings.
                    int itemId = ((ItemList.IdentifiedItem) item).itemId.intValue();
                    if (itemId == 2) {
                        Bundle data = BundleKt.bundleOf(new kotlin.Pair<>("sync_internal", syncInterval));
                        if (playbackUri != null) {
                            data.putString("playback_uri", playbackUri.toString());
                        }
                        Fragment playerFragment = new PlayerFragment();
                        playerFragment.setArguments(data);
                        FragmentManager fragmentManager = getParentFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        // replace is committed without addToBackStack, so Back never undoes a
                        // screen swap; the only back stack entry is the one onChildFocusChanged
                        // records.
                        ft.replace(se.quanotec.sparkle.R.id.main_container, playerFragment, null);
                        ft.commit();
                        // Cleared after handing it over, so a later Live selection opens a player
                        // without the start URI.
                        playbackUri = null;
                    } else if (itemId == 5) {
                        Bundle data = BundleKt.bundleOf(new kotlin.Pair<>("sync_internal", syncInterval));
                        Fragment movieFragment = new MovieBrowseFragment();
                        movieFragment.setArguments(data);
                        FragmentManager fragmentManager = getParentFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.replace(se.quanotec.sparkle.R.id.main_container, movieFragment, null);
                        ft.commit();
                    } else if (itemId == 6) {
                        Bundle data = BundleKt.bundleOf(new kotlin.Pair<>("sync_internal", syncInterval));
                        Fragment seriesFragment = new SeriesFragment();
                        seriesFragment.setArguments(data);
                        FragmentManager fragmentManager = getParentFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.replace(se.quanotec.sparkle.R.id.main_container, seriesFragment, null);
                        ft.commit();
                    } else if (itemId == 4) {
                        Bundle data = BundleKt.bundleOf(new kotlin.Pair<>("sync_internal", syncInterval));
                        Fragment dvrFragment = new DvrActivity.DvrFragment();
                        dvrFragment.setArguments(data);
                        FragmentManager fragmentManager = getParentFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.replace(se.quanotec.sparkle.R.id.main_container, dvrFragment, null);
                        ft.commit();
                    } else if (itemId == 3) {
                        MultiviewActivity.MultiviewFragment multiviewFragment = MultiviewActivity.MultiviewFragment.newInstance(syncInterval, null);
                        FragmentManager fragmentManager = getParentFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.replace(se.quanotec.sparkle.R.id.main_container, multiviewFragment, null);
                        ft.commit();
                    } else if (itemId == 1) {
                        Intent intent = new Intent(getActivity(), SearchActivity.class);
                        intent.putExtra("sync_internal", syncInterval);
                        intent.putExtra("type", 31);
                        startActivity(intent);
                        // Search and settings open separate activities and return before
                        // selectedItem is updated, so the content screen stays the selection.
                        return true;
                    } else if (itemId == 7) {
                        Intent intent = new Intent(getActivity(), SettingsActivity.class);
                        intent.putExtra("sync_internal", syncInterval);
                        startActivity(intent);
                        return true;
                    }
                }

                // Fragment screens, unknown ids and items without an id all become the selection
                // here.
                selectedItem = item;
                return false;
            }
        });
        return root;
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Listen to back stack changes
        getParentFragmentManager().addOnBackStackChangedListener(backStackListener);

        // Setup listeners
        View view = getView();
        // A missing view or layout just skips registration.
        NavigationLayout layout = view != null ? view.findViewById(se.quanotec.sparkle.R.id.main_layout) : null;
        if (layout != null) {
            // Registered here and cleared in onPause, so the layout never holds this fragment after onPause.
            layout.setFocusSearchListerner(this);
            layout.setChildFocusListener(this);
        }
    }

    @Override
    public final void onPause() {
        // Remove listeners
        View view = getView();
        NavigationLayout layout = view != null ? view.findViewById(se.quanotec.sparkle.R.id.main_layout) : null;
        if (layout != null) {
            layout.setFocusSearchListerner(null);
            layout.setChildFocusListener(null);
        }

        // Stop listening to back stack changes
        getParentFragmentManager().removeOnBackStackChangedListener(backStackListener);

        // super.onPause runs only after the listeners are removed.
        super.onPause();
    }

    @Override
    public final void onStart() {
        // visibleMenusData may hold null, and populateMenu then leaves the menu as it is.
        super.onStart();
        // Populate menu
        populateMenu(TvSettings.SettingsLiveData.getInstance(requireActivity()).visibleMenusData.getValue());
    }

    /**
     * Prefers the navigation container when it exists and is shown, otherwise the main container;
     * without a view it does nothing.
     */
    public final void focusContent() {
        View view = getView();
        if (view == null) {
            return;
        }
        View delegate = view.findViewById(se.quanotec.sparkle.R.id.navigation_container);
        if (delegate != null && delegate.isShown()) {
            delegate.requestFocus();
        } else {
            view.findViewById(se.quanotec.sparkle.R.id.main_container).requestFocus();
        }
    }

    /**
     * Scans for the first ResourceLabelItem whose id equals menuItemId; an id not in the menu does
     * nothing.
     */
    public final void selectMenuItem(int menuItemId) {
        if (mainMenu == null) {
            return;
        }
        List<Object> items = mainMenu.getItems();
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof ResourceLabelItem && ((ResourceLabelItem) items.get(i)).itemId.longValue() == menuItemId) {
                if (items.get(i) == selectedItem) {
                    // No changes, just focus content
                    focusContent();
                } else {
                    // Pops the entry named after main_container's id, the one onChildFocusChanged
                    // adds, together with everything above it.
                    if (getParentFragmentManager().getBackStackEntryCount() > 0) {
                        // Clear back stack
                        getParentFragmentManager().popBackStack(String.valueOf(se.quanotec.sparkle.R.id.main_container), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                    // Select item position
                    new Handler().post(new FocusTask(i, 0, this));
                }
                // populateMenu adds each id once, so the first match ends the scan.
                break;
            }
        }
    }

    /**
     * Writes only on a real change so observers are not woken for repeats: with the state at 1,
     * setMenuState(1) does nothing while setMenuState(2) notifies. LiveData.setValue must run on
     * the main thread.
     */
    public final void setMenuState(int newState) {
        if (menuState.getValue() == null || menuState.getValue() != newState) {
            menuState.setValue(newState);
        }
    }

    /**
     * A null mask leaves the menu unchanged. Bits: 2 search, 4 multiview, 1 DVR, 8 movies, 0x10
     * series; live TV and settings are always added. Example: mask 0x0B (8 + 2 + 1) gives search,
     * live, DVR, movies when a channel is selected, and settings.
     */
    public final void populateMenu(Integer menuFlags) {
        if (menuFlags != null) {
            ArrayList<Object> items = new ArrayList<>();

            // Search
            if ((menuFlags & 2) != 0) {
                items.add(new ResourceLabelItem(1, se.quanotec.sparkle.R.drawable.icon_search, se.quanotec.sparkle.R.string.main_menu_options_item_search));
            }

            // Live
            items.add(new ResourceLabelItem(2, se.quanotec.sparkle.R.drawable.icon_tv, se.quanotec.sparkle.R.string.main_menu_options_item_live_tv));

            // Multiview
            if ((menuFlags & 4) != 0) {
                items.add(new ResourceLabelItem(3, se.quanotec.sparkle.R.drawable.icon_multiview, se.quanotec.sparkle.R.string.main_menu_options_item_multiview));
            }

            // DVR
            if ((menuFlags & 1) != 0) {
                items.add(new ResourceLabelItem(4, se.quanotec.sparkle.R.drawable.icon_dvr, se.quanotec.sparkle.R.string.main_menu_options_item_dvr));
            }

            // Movies and series appear only when DeviceUtils reports a selected channel, whatever
            // their bits say.
            if (DeviceUtils.hasAnySelectedChannel(requireActivity())) {
                // Movies
                if ((menuFlags & 8) != 0) {
                    items.add(new ResourceLabelItem(5, se.quanotec.sparkle.R.drawable.icon_movies, se.quanotec.sparkle.R.string.main_menu_options_item_movies));
                }

                // Series
                if ((menuFlags & 0x10) != 0) {
                    items.add(new ResourceLabelItem(6, se.quanotec.sparkle.R.drawable.icon_series, se.quanotec.sparkle.R.string.main_menu_options_item_series));
                }
            }

            // Settings
            items.add(new ResourceLabelItem(7, se.quanotec.sparkle.R.drawable.icon_settings, se.quanotec.sparkle.R.string.main_menu_options_item_settings));

            // mainMenu comes from onCreateView; onStart, which calls this, runs after the view
            // exists.
            mainMenu.setItems(items);

            // Select start item
            if (mainMenu.getSelectedPosition() == -1) {
                selectMenuItem(getArguments() != null && getArguments().containsKey("start_item") ? getArguments().getInt("start_item") : 2);
            }
        }
    }

    /**
     * Returning focused keeps focus where it is, which is what happens without a view or during a
     * transition.
     */
    @Override
    public View onFocusSearch(View focused, int direction) {
        if (getView() == null || transition != null) {
            return focused;
        }
        // Left and right are swapped for right-to-left layouts, so moving toward the menu follows
        // the reading direction.
        int focusDirectionLeft = ViewCompat.getLayoutDirection(focused) == View.LAYOUT_DIRECTION_RTL ? View.FOCUS_RIGHT : View.FOCUS_LEFT;
        int focusDirectionRight = ViewCompat.getLayoutDirection(focused) == View.LAYOUT_DIRECTION_RTL ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
        if (direction == focusDirectionLeft) {
            // State 2 blocks the jump to the menu, and focus stays put.
            if (menuState.getValue() == null || menuState.getValue() != 2) {
                // Towards the menu, change focus to main menu
                return getView().findViewById(se.quanotec.sparkle.R.id.main_menu);
            }
        } else if (direction == focusDirectionRight) {
            if (getView().findViewById(se.quanotec.sparkle.R.id.navigation_container) != null && !getView().findViewById(se.quanotec.sparkle.R.id.navigation_container).hasFocus()) {
                // Away from the menu, change to navigation if available
                return getView().findViewById(se.quanotec.sparkle.R.id.navigation_container);
            } else if (!getView().findViewById(se.quanotec.sparkle.R.id.main_container).hasFocus()) {
                // Otherwise change to main container
                return getView().findViewById(se.quanotec.sparkle.R.id.main_container);
            }
        }
        // Vertical moves, and horizontal moves no branch above handles, keep the current focus.
        return focused;
    }

    /**
     * Keeps one back stack entry, named after main_container's id, while content has focus, and
     * none while the menu has focus, so a Back press from content pops that entry first. After
     * that, the state becomes 1 when the focused child and its parent are not tagged "exclude" and
     * the child is an ItemList, a SearchOrbView or a direct child of an ItemList. For example, a
     * card inside a list gives 1 and a plain button gives 0.
     */
    @Override
    public void onChildFocusChanged(View parent, View child) {
        // Focus changes during a transition, or while getParentFragmentManager().isStateSaved() is set, leave the back stack and menu
        // state untouched.
        if (transition != null || getParentFragmentManager().isStateSaved()) {
            return;
        }
        if (parent.getId() == se.quanotec.sparkle.R.id.main_menu) {
            // Change focus, clear back stack
            if (getParentFragmentManager().getBackStackEntryCount() > 0) {
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry.
                getParentFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } else if (parent.getId() == se.quanotec.sparkle.R.id.main_container) {
            // Change focus, set back stack
            if (getParentFragmentManager().getBackStackEntryCount() == 0) {
                // Empty back stack, create entry
                getParentFragmentManager().popBackStack(String.valueOf(parent.getId()), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // The transaction holds no fragment operations; it only records the named entry
                // for Back to pop.
                FragmentManager fragmentManager = getParentFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.addToBackStack(String.valueOf(parent.getId()));
                transaction.commit();
            }
            // Update menu state
            setMenuState(child != null && !"exclude".equals(child.getTag())
                            && !"exclude".equals(((View) child.getParent()).getTag())
                            && (child instanceof ItemList
                            || child instanceof SearchOrbView
                            || child.getParent() instanceof ItemList) ? 1 : 0);
        }
    }
}
