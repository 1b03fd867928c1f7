package search;

import android.content.Context;

import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.List;

import app.playback.SubtitleClient;
import app.playback.SubtitleTrack;
import app.playback.TrackSelectionFragment;

/**
 * Receives the OpenSubtitles search results of a TrackSelectionFragment: they become its
 * extraTracks, listed after the track actions with ids that continue from the track count, as
 * the fragment's click handler expects. A failed search (null) lists nothing.
 */
public final class SearchListener implements SubtitleClient.OnSearchListener {
    public final TrackSelectionFragment fragment;

    public SearchListener(TrackSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSearchResult(ArrayList<SubtitleTrack> tracks) {
        onResults(tracks);
    }

    public void onResults(ArrayList results) {
        Context context = fragment.getActivity();
        if (results == null || results.isEmpty() || context == null || fragment.tracks == null) {
            return;
        }
        fragment.extraTracks = results;
        int base = fragment.tracks.size();
        List<GuidedAction> actions = new ArrayList<>(fragment.getActions());
        // After the auto/off action and the track actions (ids -1, -2 and 0..base-1)
        int position = 0;
        for (int i = 0; i < actions.size(); i++) {
            long id = actions.get(i).getId();
            if (id >= -2 && id < base) {
                position = i + 1;
            }
        }
        for (int k = 0; k < results.size(); k++) {
            SubtitleTrack track = (SubtitleTrack) results.get(k);
            actions.add(position + k, new GuidedAction.Builder(context)
                    .id(base + k)
                    .title(track.formatTitle(base + k, context, false))
                    .description(track.language)
                    .checkSetId(1)
                    .build());
        }
        fragment.setActions(actions);
    }
}
