/*
 * LiveData observer whose behavior follows classType. Type 0 moves a NavigationFragment's menu
 * between hidden, collapsed and fully visible states. It starts a delayed transition on the main
 * layout and sets the menu width. Item titles and the background are shown only in the fully
 * visible state, which also focuses the menu. Type 1 tells a ProgramGuideManager it was refreshed
 * for any non-null value, and other types call refreshGenresClock on a SettingsLiveData.
 */
package app.epg;

import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.View;
import android.view.ViewGroup;

import app.settings.TvSettings;
import se.elvinix.tvlibrary.core.ui.view.ItemList;
import se.quanotec.sparkle.R;

public final class ViewListener implements androidx.lifecycle.Observer {

    public final int classType;
    public final Object target;
    public ViewListener(int i, Object target) {
        this.classType = i;
        this.target  = target;
    }

    @Override
    public void onChanged(Object value) {
        Integer mod;
        switch(classType){
            case 0:
                NavigationFragment fragment = (NavigationFragment) target;
                mod = (Integer) value;
                int type = mod;
                // Without a view, for example before it is created or after it is destroyed, the
                // change is ignored.
                if (fragment.getView() != null) {
                    TransitionSet set = new TransitionSet();

                    // Ordering 0 plays the bounds change and the fade together over 250 ms, and a
                    // FragmentTransitionListener receives the transition's events. Children of
                    // main_container are excluded, so they are not animated.
                    Transition transition = set.setOrdering(0)
                        .addTransition(new ChangeBounds())
                        .addTransition(new Fade())
                        .excludeChildren(R.id.main_container, true)
                        .setDuration(250L)
                        .addListener(new FragmentTransitionListener(fragment));

                    ViewGroup root = fragment.getView().<ViewGroup>findViewById(R.id.main_layout);

                    // beginDelayedTransition must run before the layout changes below, so the
                    // framework captures the starting state and animates to the new one.
                    TransitionManager.beginDelayedTransition(root, transition);
                    ItemList mainMenu = (ItemList) fragment.getView().findViewById(R.id.main_menu);
                    View background = fragment.getView().findViewById(R.id.main_menu_background);

                    ViewGroup.LayoutParams params = mainMenu.getLayoutParams();

                    // 0: hidden, 1: collapsed, 2: fully visible
                    switch(type){
                        case 1:
                            params.width = fragment.getResources().getDimensionPixelSize(R.dimen.menu_width_collapsed);
                            break;
                        case 2:
                            params.width = fragment.getResources().getDimensionPixelSize(R.dimen.menu_width_visible);
                            break;
                        case 0:
                            params.width = 0;
                    }

                    // A value outside 0 to 2 keeps the old width, but the params are still set
                    // again, which requests a new layout.
                    mainMenu.setLayoutParams(params);

                    // Only currently attached child rows are updated. Titles show only in state 2,
                    // so collapsed and hidden menus display none.
                    for(int m=0; m < mainMenu.getChildCount(); m++) {
                        View view = mainMenu.getChildAt(m).findViewById(R.id.title);
                        int visible = type == 2 ? View.VISIBLE : View.GONE;
                        view.setVisibility(visible);
                    }

                    int completeTransition = type != 2 ? View.GONE : View.VISIBLE;
                    background.setVisibility(completeTransition);
                    // Focus moves to the menu only when it is fully shown; other states leave
                    // focus where it is.
                    if(type == 2) mainMenu.requestFocus();
                    return;
                }
                return;
            case 1:
                ProgramGuideManager manager = (ProgramGuideManager) target;
                mod = (Integer) value;
                // A null value only checks manager for null. Any Integer, whatever its value,
                // calls notifyRefreshed.
                if(mod == null) {
                    manager.getClass();
                }else{
                    manager.notifyRefreshed();
                }
                break;
            default:
                TvSettings.SettingsLiveData data = (TvSettings.SettingsLiveData) target;
                mod = (Integer) value;
                data.refreshGenresClock();
                return;
        }
    }
}
