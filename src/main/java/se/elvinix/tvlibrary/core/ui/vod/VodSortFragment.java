/*
 * Offers three sort choices as one radio group in a guided step and reports the picked one as an
 * index from 0 to 2. The initial check mark comes from the "sorting_key" argument. A click
 * notifies sortingListener and pops the back stack, and a back callback added in onStart and
 * removed in onStop pops it as well.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import se.quanotec.sparkle.R;

public class VodSortFragment extends androidx.leanback.app.GuidedStepSupportFragment {
    public interface SortingListener {
        void onSortingChanged(Integer sortingIndex);
    }

    @Override
    public final void onCreateActions(final java.util.List<androidx.leanback.widget.GuidedAction> actions, Bundle savedInstanceState) {
        androidx.leanback.widget.GuidedAction.Builder listAction = new androidx.leanback.widget.GuidedAction.Builder(requireActivity());
        listAction.id(1);
        listAction.title(getString(R.string.vod_sort_name));
        // All three actions share check set 10, which makes them mutually exclusive. A sortingKey
        // outside 0 to 2 leaves none checked.
        listAction.checkSetId(10);
        listAction.checked(sortingKey == 0);
        actions.add(listAction.build());

        listAction = new androidx.leanback.widget.GuidedAction.Builder(requireActivity());
        listAction.id(2);
        listAction.title(getString(R.string.vod_sort_added));
        listAction.checkSetId(10);
        listAction.checked(sortingKey == 1);
        actions.add(listAction.build());

        listAction = new androidx.leanback.widget.GuidedAction.Builder(requireActivity());
        listAction.id(3);
        listAction.title(getString(R.string.vod_sort_rating));
        listAction.checkSetId(10);
        listAction.checked(sortingKey == 2);
        actions.add(listAction.build());
    }

    @Override
    public final View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
        view.setBackgroundColor(getResources().getColor(R.color.lb_playback_controls_background_light));
        return view;
    }

    @Override
    public final void onGuidedActionClicked(androidx.leanback.widget.GuidedAction action) {
        Integer sortingIndex = null;
        // Action ids 1, 2 and 3 map to indices 0, 1 and 2, so clicking action 3 reports 2. Any
        // other id falls back to 0.
        switch ((int)action.getId()) {
            case 2:
                sortingIndex = 1;
                break;
            case 3:
                sortingIndex = 2;
                break;
            case 1:
            default:
                sortingIndex = 0;
                break;
        }

        // With no listener set, the choice is dropped and only the screen closes.
        if (sortingListener != null) {
            sortingListener.onSortingChanged(sortingIndex);
        }

        getParentFragmentManager().popBackStack();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, because GuidedStepSupportFragment builds its actions during
        // onCreate and onCreateActions needs the key.
        sortingKey = requireArguments().getInt("sorting_key", 0);
        super.onCreate(savedInstanceState);
    }

    public final androidx.activity.OnBackPressedCallback backPressedCallback = new androidx.activity.OnBackPressedCallback(true) {
        @Override
        public final void handleOnBackPressed() {
            getParentFragmentManager().popBackStack();
        }
    };

    @Override
    public final void onStart() {
        super.onStart();
        // Registering on start and removing on stop means back presses are consumed only while
        // this fragment is started.
        requireActivity().getOnBackPressedDispatcher().addCallback(backPressedCallback);
    }

    @Override
    public final void onStop() {
        backPressedCallback.remove();
        super.onStop();
    }

    public int sortingKey;
    public SortingListener sortingListener;
}
