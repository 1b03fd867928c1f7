/*
 * Carries out one of four deferred tasks chosen by kind, each reading its inputs from target and
 * payload. These tasks are loading a channel item's URI, resetting the EPG timeline to the current
 * half hour, merging pathway clones from a steering manifest into a tracker, and handing an audio
 * sink configuration to an audio component. The steering branch changes the tracker's pathway id
 * set, rendition lists and priorities, and also changes the playlist listener's bundle map when a
 * listener is present. It then schedules a refresh.
 */
package app.media;

import android.net.Uri;

import androidx.media3.exoplayer.audio.AudioSink;

import com.google.android.gms.internal.measurement.v3_2;

import app.epg.ui.DelayedTaskRunnable;
import app.epg.ui.EpgHolder;
import app.epg.ui.TimelineAdapter;

import collections.ArrayBackedList;
import collections.ReadOnlyList;
import collections.ReadOnlyListIterator;
import collections.ReadOnlyMap;

import java.util.HashMap;
import java.util.HashSet;

import se.quanotec.sparkle.epg.EpgController;
import se.quanotec.sparkle.epg.Timeline;

import steering.SteeringController;
import steering.SteeringManifest;

import util.SubtitleAuthInterceptor;

public final class DispatchRunnable implements Runnable {

    public final int kind;
    public final Object target;
    /**
     * Second argument to the selected task; its expected type depends on kind in the same way as
     * target.
     */
    public final Object payload;

    public DispatchRunnable(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ChannelItem channelItem = (ChannelItem) target;
                ItemListFragment itemListFragment = (ItemListFragment) payload;
                MediaHost.Callback callback = channelItem.callback;
                Uri uri = itemListFragment.uri;
                // The URI comes from the fragment passed as payload, not from the channel item;
                // the item only provides the callback whose outer loader does the loading.
                callback.outer.loader.load(uri);
                return;
            }
            case 1: {
                TimelineAdapter timelineAdapter = (TimelineAdapter) target;
                EpgHolder epgHolder = (EpgHolder) payload;
                timelineAdapter.o();
                EpgController epgController = epgHolder.controller;
                // The delayed task is posted to the content view, so it runs on a later pass of
                // the UI thread, after this method has finished its timeline updates.
                epgController.contentView.post(new DelayedTaskRunnable(0, epgHolder));
                long currentTimeMillis = System.currentTimeMillis();
                // The visible window starts at the current half hour.
                long halfHour = 1800000L;
                long startTime = currentTimeMillis - (currentTimeMillis % halfHour);
                Timeline timeline = epgController.timeline;
                // The end time is the timeline width converted to milliseconds at hourWidth pixels
                // per hour. For example, at 10:47 the start rounds down to 10:30, and with a width
                // of 1200 and an hourWidth of 400 the window spans 3 hours, so it ends at 13:30.
                long endTime = ((timeline.getWidth() * 3600000L) / EpgController.hourWidth) + startTime;
                TimelineAdapter controllerAdapter = epgController.adapter;
                // currentTime is set on every run, but startTime and endTime are only written when
                // one of them differs from the stored window.
                controllerAdapter.currentTime = startTime;
                if (startTime != controllerAdapter.startTime || endTime != controllerAdapter.endTime) {
                    controllerAdapter.startTime = startTime;
                    controllerAdapter.endTime = endTime;
                }
                // The scroll position is measured from originTime, so the offset is the distance
                // of the new start from that origin rather than an absolute time.
                timeline.scrollToOffset(EpgController.timeToOffset(controllerAdapter.startTime - controllerAdapter.originTime), false);
                return;
            }
            case 2: {
                SteeringController.ManifestCallback manifestCallback = (SteeringController.ManifestCallback) target;
                SteeringManifest manifest = (SteeringManifest) payload;
                SteeringTracker.ManifestListener listener = manifestCallback.outer.listener;
                // getClass() is called only to throw NullPointerException here if the callback has
                // no listener.
                listener.getClass();
                SteeringTracker tracker = listener.outer;
                v3_2.u(tracker.active);
                ReadOnlyList<SteeringManifest.PathwayClone> clones = manifest.pathwayClones;
                HashSet pathwayIds = tracker.pathwayIds;
                ReadOnlyListIterator iterator = clones.listIterator(0);
                while (iterator.hasNext()) {
                    SteeringManifest.PathwayClone clone = (SteeringManifest.PathwayClone) iterator.next();
                    String baseId = clone.baseId;
                    SteeringManifest.UriReplacement replacement = clone.uriReplacement;
                    String cloneId = clone.id;
                    // A clone is applied only if its base pathway is already known and its own id
                    // is not, so a manifest that repeats a clone adds nothing the second time.
                    if (pathwayIds.contains(baseId) && !pathwayIds.contains(cloneId)) {
                        ReadOnlyList.Builder cloneUris = new ReadOnlyList.Builder();
                        ReadOnlyList.Builder baseUris = new ReadOnlyList.Builder();
                        ReadOnlyMap<String, Uri> perVariantUris = replacement.perVariantUris;
                        for (androidx.media3.exoplayer.hls.playlist.d_2 variant : tracker.variants) {
                            // One pair of URIs is gathered for each variant, so index i of
                            // cloneUris and baseUris always refer to the same variant. The base
                            // pathway must have a URI in every variant; otherwise getClass()
                            // throws.
                            Uri baseUri = variant.b.get(baseId);
                            String variantId = variant.a.b;
                            baseUri.getClass();
                            Uri cloneUri;
                            // An explicit per-variant URI from the manifest takes priority. Only
                            // when none is given is the clone URI derived by applying the
                            // replacement rules to the base URI.
                            if (perVariantUris.containsKey(variantId)) {
                                cloneUri = perVariantUris.get(variantId);
                                cloneUri.getClass();
                            } else {
                                cloneUri = SteeringTracker.replaceUri(baseUri, replacement).build();
                            }
                            if (cloneUri != null) {
                                cloneUris.add(cloneUri);
                                baseUris.add(baseUri);
                            }
                        }
                        // The same paired lists are applied to the video, audio and subtitle
                        // rendition lists, so all three media types gain the clone pathway
                        // together.
                        SteeringTracker.addClones(clone, tracker.videoRenditions, cloneUris, baseUris);
                        SteeringTracker.addClones(clone, tracker.audioRenditions, cloneUris, baseUris);
                        SteeringTracker.addClones(clone, tracker.subtitleRenditions, cloneUris, baseUris);
                        // Recording the clone id here marks it as known for the check above, both
                        // for later clones in this manifest and for later manifests.
                        pathwayIds.add(cloneId);
                        androidx.media3.exoplayer.hls.playlist.a_2.a_3 playlistListener = tracker.playlistListener;
                        if (playlistListener != null) {
                            ArrayBackedList builtCloneUris = cloneUris.build();
                            ArrayBackedList builtBaseUris = baseUris.build();
                            HashMap<Uri, androidx.media3.exoplayer.hls.playlist.a_2.d_2> bundles = playlistListener.this$0.v;
                            v3_2.u(builtCloneUris.size == builtBaseUris.size);
                            for (int index = 0; index < builtCloneUris.size; index++) {
                                // Each clone URI is attached to the bundle already registered for
                                // its base URI. It is then registered under the clone URI as well,
                                // so either URI finds the same bundle.
                                androidx.media3.exoplayer.hls.playlist.a_2.d_2 bundle = bundles.get(builtBaseUris.get(index));
                                bundle.getClass();
                                Uri clonedUri = (Uri) builtCloneUris.get(index);
                                bundle.a.b.put(cloneId, clonedUri);
                                HashMap entries = bundle.b;
                                androidx.media3.exoplayer.hls.playlist.a_2.c_2 entry = (androidx.media3.exoplayer.hls.playlist.a_2.c_2) entries.get(clonedUri);
                                // If two clone ids produce the same URI, the second clone id is
                                // added to the existing entry instead of creating a new entry that
                                // would replace it.
                                if (entry == null) {
                                    entries.put(clonedUri, bundle.this$0.new c_2(clonedUri, cloneId));
                                } else {
                                    entry.t.add(cloneId);
                                }
                                bundles.put(clonedUri, bundle);
                            }
                        }
                    }
                }
                // Priorities are replaced wholesale on every manifest, even when no new clone was
                // added.
                tracker.pathwayPriorities = manifest.pathwayPriorities;
                tracker.scheduleRefresh(-9223372036854775807L);
                return;
            }
            default: {
                androidx.media3.exoplayer.audio.b_2.a_2 sinkHolder = (androidx.media3.exoplayer.audio.b_2.a_2) target;
                AudioSink.b_2 sinkConfig = (AudioSink.b_2) payload;
                androidx.media3.exoplayer.audio.b_2 audioComponent = sinkHolder.b;
                String tag = SubtitleAuthInterceptor.TAG;
                audioComponent.c(sinkConfig);
                return;
            }
        }
    }
}
