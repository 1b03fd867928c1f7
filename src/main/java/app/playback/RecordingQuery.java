/*
 * Edits episode builders for ContentHelper. editEpisode stores channelId in runtime, startTime in
 * watchedTime and scheduleId in playbackPosition, while editSeriesEpisode writes the same fields
 * except startTime. Each method returns the newly built object.
 */
package app.playback;

import app.catalog.provider.Episode;
import app.iptv.model.SeriesEpisode;
import se.elvinix.tvlibrary.core.data.ContentHelper;

public final class RecordingQuery implements ContentHelper.EpisodeEditor {
	public final Integer channelId;
	public final Long scheduleId;
	public final long startTime;

	public RecordingQuery(Integer channelId, Long scheduleId, long startTime) {
		this.channelId = channelId;
		this.scheduleId = scheduleId;
		this.startTime = startTime;
	}

	@Override
	public final Episode editEpisode(Episode.EpisodeBuilder episodeBuilder) {
		episodeBuilder.runtime = this.channelId;
		episodeBuilder.watchedTime = this.startTime;
		episodeBuilder.playbackPosition = this.scheduleId;
		return episodeBuilder.build();
	}

	@Override
	public final SeriesEpisode editSeriesEpisode(SeriesEpisode.SeriesEpisodeBuilder seriesEpisodeBuilder) {
		// No watched time is written for a series episode, so startTime plays no part on this
		// path.
		seriesEpisodeBuilder.runtime = this.channelId;
		seriesEpisodeBuilder.playbackPosition = this.scheduleId;
		return seriesEpisodeBuilder.build();
	}
}
