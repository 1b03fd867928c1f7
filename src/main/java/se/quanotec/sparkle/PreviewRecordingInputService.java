/*
 * TV input service for recordings: onTune reads the URI's last path segment as a program id and
 * builds a RecordedProgramContract URI with preview=0. It adds that URI to the player's command
 * queue as an HttpRequest whose first argument is 3, followed by a delimiter.
 */
package se.quanotec.sparkle;

import android.content.ContentUris;
import android.media.tv.TvInputManager;
import android.media.tv.TvInputService;
import android.net.Uri;

import app.db.RecordedProgramContract;
import app.epg.TvInputSession;
import app.requests.HttpRequest;

public class PreviewRecordingInputService extends TvInputService
{
	public Session onCreateSession(String id)
	{
		return new RecordingSession(this);
	}

	public final class RecordingSession extends TvInputSession
	{
		public RecordingSession(TvInputService context)
		{
			super(context);
		}

		@Override
		public boolean onTune(Uri recordingUri)
		{
			notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING);

			if (player != null)
			{
				try
				{
					// A null or non-numeric segment makes onTune return false, while a session
					// without a player returns true and queues nothing, as in channel tuning.
					Long programId = Long.valueOf(recordingUri.getLastPathSegment());

					Uri playbackUri = ContentUris.withAppendedId(RecordedProgramContract.CONTENT_URI, programId).buildUpon()
						.appendQueryParameter("preview", String.valueOf(0)).build();
					player.commandQueue.add(new HttpRequest(3, playbackUri, null, null));
					player.queueDelimiter();

					return true;
				}
				catch (NumberFormatException ex)
				{
					return false;
				}
			}

			return true;
		}
	}
}
