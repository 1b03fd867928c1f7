/*
 * TV input service whose sessions tune a channel URI: the last path segment is taken as a channel
 * id, a ChannelContract content URI with preview=0 is built from it, and that URI is queued on the
 * session's player followed by a delimiter.
 */
package se.quanotec.sparkle;

import android.content.ContentUris;
import android.media.tv.TvInputManager;
import android.media.tv.TvInputService;
import android.net.Uri;

import app.db.ChannelContract;
import app.epg.TvInputSession;

public class PreviewChannelInputService extends TvInputService
{
	public Session onCreateSession(String id)
	{
		return new ChannelSession(this);
	}

	public final class ChannelSession extends TvInputSession
	{
		public ChannelSession(TvInputService context)
		{
			super(context);
		}

		@Override
		public boolean onTune(Uri channelUri)
		{
			notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING);

			if (player != null)
			{
				try
				{
					// A null or non-numeric last segment throws NumberFormatException, and onTune
					// returns false; a session without a player returns true and queues nothing.
					Long channelId = Long.valueOf(channelUri.getLastPathSegment());

					Uri playbackUri = ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelId).buildUpon()
						.appendQueryParameter("preview", String.valueOf(0)).build();
					player.queueUri(playbackUri);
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
