/*
 * Hosts a playback fragment in player_container. It copies the playback extras and the data URI
 * from the starting intent into an arguments bundle. The fragment is added under
 * "player_fragment_tag" only on first creation. Subclasses supply a different fragment by
 * overriding createPlayerFragment.
 */
package se.elvinix.tvlibrary.core.ui;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.settings.KeyNavigationActivity;
import app.ui.PlaybackFragment;
import se.quanotec.sparkle.R;

public class PlayerActivity extends KeyNavigationActivity {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * Initialize the view.
		 */
		setContentView(R.layout.player);

		// Missing extras default to 0, which the fragment receives unchanged.
		int syncInterval = getIntent().getIntExtra("sync_internal", 0);
		int playbackType = getIntent().getIntExtra("playback_type", 0);
		long playbackPosition = getIntent().getLongExtra("playback_position", 0);
		Uri videoUri = getIntent().getData();

		Bundle playbackArguments = new Bundle();
		playbackArguments.putInt("sync_internal", syncInterval);
		playbackArguments.putInt("playback_type", playbackType);
		playbackArguments.putLong("playback_position", playbackPosition);
		// The URI is passed on as a string.
		playbackArguments.putString("playback_uri", videoUri.toString());

		/*
		 * Initialize and run the player.
		 */
		if (savedInstanceState != null) {
			return;
		}
		Fragment fragment = createPlayerFragment();
		fragment.setArguments(playbackArguments);
		FragmentManager fragmentManager = getSupportFragmentManager();
		androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.player_container, fragment,
				"player_fragment_tag");
		fragmentTransaction.commit();
	}
	
	/**
	 * Create a player fragment. Override if using a different fragment.
	 */
	public PlaybackFragment createPlayerFragment() {
		return new PlaybackFragment();
	}
}
