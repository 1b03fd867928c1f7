/*
 * Program guide screen that embeds a playback fragment alongside the guide. onCreate reads the
 * sync interval and an optional playback URI from the arguments. onCreateView inflates the player
 * layout and, on first creation, attaches an EpgPlaybackFragment whose data manager becomes the
 * guide controller. addPlayerFragment reveals the player and records a single "player" back-stack
 * entry. It runs after view creation when settings or arguments ask for it, and whenever
 * dismissSelf is called.
 */
package app.epg;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.quanotec.sparkle.R;

public class PlayerFragment extends ProgramGuideFragment2 {
    public static final int DEFAULT_MODE;
    public Uri playbackUri;
    public int syncInternal;

    static {
        DEFAULT_MODE = 0;
    }

    @Override
    public final void dismissSelf() {
        addPlayerFragment();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.syncInternal = getArguments().getInt("sync_internal", 0);
        // An empty or missing playback_uri leaves playbackUri null.
        this.playbackUri = !TextUtils.isEmpty(getArguments().getString("playback_uri")) ? Uri.parse(getArguments().getString("playback_uri")) : null;
        // A showFilterFlags observer (kind 1 of a class not in the tree, dj.SettingsObserver) was registered here.
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        ViewGroup viewGroup2 = (ViewGroup) super.onCreateView(layoutInflater, viewGroup, bundle);
        View inflate = layoutInflater.inflate(R.layout.player_layout, viewGroup2, false);
        // Adding at index 0 places the player before the guide's views, so it draws beneath them;
        // otherwise it is appended and draws on top.
        if (new app.settings.TvSettings(getActivity()).isEpgPreviewChannel()) {
            viewGroup2.addView(inflate);
        } else {
            viewGroup2.addView(inflate, 0);
        }
        // This runs only on first creation. After a restore, the child fragment manager brings
        // back the existing tv_fragment, and adding another would create a second instance.
        if (bundle == null) {
            EpgPlaybackFragment newInstance = EpgPlaybackFragment.newInstance(this.syncInternal, this.playbackUri);
            androidx.fragment.app.FragmentManager fragmentManager = getChildFragmentManager();
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.player_fragment_container, newInstance, "tv_fragment");
            // commitNow attaches the fragment before returning, ahead of taking its data manager
            // as the guide controller.
            transaction.commitNow();
            this.guideController = newInstance.dataManager;
            this.listeners.add(newInstance);
        }
        return viewGroup2;
    }

    public final void addPlayerFragment() {
        // Uses the progress view when the layout has one and falls back to the player container
        // otherwise.
        View findViewById = getView().findViewById(R.id.playback_progress);
        if (findViewById == null) {
            findViewById = getView().findViewById(R.id.player_fragment_container);
        }
        showView(findViewById, null);
        findViewById.post(new app.media.UiActionRunnable(2, findViewById));
        // If a "player" entry already exists, the method returns here, so repeated calls leave
        // exactly one such back-stack entry.
        for (int i = 0; i < getChildFragmentManager().getBackStackEntryCount(); i++) {
            if ("player".equals(getChildFragmentManager().getBackStackEntryAt(i).getName())) {
                return;
            }
        }
        androidx.fragment.app.FragmentManager fragmentManager = getChildFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack("player");
        transaction.commit();
    }

    /**
     * Makes the player view visible; the second argument is not used.
     */
    public final void showView(View view, Object unused) {
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // containsKey means even an empty playback_uri shows the player, although playbackUri
        // stays null in that case.
        if (new app.settings.TvSettings(getActivity()).isPlayerVisible() || getArguments().containsKey("playback_uri")) {
            addPlayerFragment();
        }
    }
}
