package se.elvinix.tvlibrary.core.ui.vod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import se.quanotec.sparkle.R;

/**
 * Sort picker with three actions. Action ids 1–3 correspond to sorting index 0–2: name, added,
 * rating.
 */
public class VodSortFragment extends androidx.leanback.app.GuidedStepSupportFragment {
    public interface SortingListener {
        void onSortingChanged(Integer sortingIndex);
    }

    /**
     * An action is checked when sortingKey equals its id minus one.
     */
    @Override
    public final void O1(final ArrayList actions) {
        androidx.leanback.widget.GuidedAction.Builder listAction = new androidx.leanback.widget.GuidedAction.Builder(requireActivity());
        listAction.b = (1);
        listAction.c = getString(R.string.vod_sort_name);
        listAction.b(10);
        listAction.c(sortingKey == 0);
        actions.add(listAction.m());

        listAction = new androidx.leanback.widget.GuidedAction.Builder(requireActivity());
        listAction.b = (2);
        listAction.c = getString(R.string.vod_sort_added);
        listAction.b(10);
        listAction.c(sortingKey == 1);
        actions.add(listAction.m());

        listAction = new androidx.leanback.widget.GuidedAction.Builder(requireActivity());
        listAction.b = (3);
        listAction.c = getString(R.string.vod_sort_rating);
        listAction.b(10);
        listAction.c(sortingKey == 2);
        actions.add(listAction.m());
    }

    @Override
    public final View Q1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
        view.setBackgroundColor(getResources().getColor(R.color.lb_playback_controls_background_light));
        return view;
    }

    @Override
    public final void T1(androidx.leanback.widget.GuidedAction action) {
        Integer sortingIndex = null;
        // Any unknown id falls back to index 0 (name).
        switch ((int)action.a) {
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

        // The listener is optional; the fragment closes either way.
        if (sortingListener != null) {
            sortingListener.onSortingChanged(sortingIndex);
        }

        getParentFragmentManager().R();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Read before super.d1 so that it is already set if the actions are built there, because
        // O1 reads it.
        sortingKey = requireArguments().getInt("sorting_key", 0);
        super.onCreate(savedInstanceState);
    }

    public final androidx.activity.n_2 backPressedCallback = new androidx.activity.n_2(true) {
        @Override
        public final void a() {
            getParentFragmentManager().R();
        }
    };

    @Override
    public final void o1() {
        super.o1();
        // Added in o1 and detached in p1. While it is attached, back closes only this fragment.
        requireContext().y.b(backPressedCallback);
    }

    @Override
    public final void p1() {
        backPressedCallback.b();
        super.p1();
    }

    public int sortingKey;
    public SortingListener sortingListener;
}
