/*
 * Creates data sources over a TimeshiftBuffer that turn a pending seek time on the LivePlayer into
 * a byte offset. On open, a binary search maps a pending seek to a segment's offset, and the
 * buffer is moved there. The pending seek is then cleared, and the request is reissued from
 * position 0 of the repositioned buffer.
 */
package app.playback;

import androidx.media3.datasource.HttpDataSource;

public final class SeekableDataSourceFactory implements androidx.media3.datasource.DataSource.Factory {
	public final LivePlayer owner;
	public final TimeshiftBuffer cache;

	public SeekableDataSourceFactory(LivePlayer livePlayer, TimeshiftBuffer timeshiftBuffer) {
		this.owner = livePlayer;
		this.cache = timeshiftBuffer;
	}

	@Override
	public final androidx.media3.datasource.DataSource createDataSource() {
		return new SmbDataSource(this.cache) {
			@Override
			public final long open(androidx.media3.datasource.DataSpec dataSpec) throws HttpDataSource.HttpDataSourceException {
				// A position of 123456789 asks to resume at the player's pending seek time
				// (so does any open while a seek of the player is pending)
				if (dataSpec.position == 123456789 || SeekableDataSourceFactory.this.owner.pendingSeekMs != null) {
					SeekableDataSourceFactory sf = SeekableDataSourceFactory.this;
					Long pendingSeek = sf.owner.pendingSeekMs;
					if (pendingSeek != null) {
						TimeshiftBuffer buffer = sf.cache;
						long seekMs = pendingSeek.longValue();
						long offset;
						// Binary search for the segment at the seek time; otherwise the last probed one is used
						synchronized (buffer.segments) {
							// The search expects segments in ascending timeMs. With times 0, 10000
							// and 20000 and a seek to 15000, mid goes to 1 and then 2, so the
							// offset of the 20000 segment is used; an empty list gives offset 0.
							int high = buffer.segments.size();
							int low = 0;
							int mid = -1;
							while (low < high) {
								mid = (low + high) / 2;
								if (((TimeshiftBuffer.Segment) buffer.segments.get(mid)).timeMs == seekMs) {
									break;
								}
								if (((TimeshiftBuffer.Segment) buffer.segments.get(mid)).timeMs > seekMs) {
									high = mid;
									continue;
								}
								if (((TimeshiftBuffer.Segment) buffer.segments.get(mid)).timeMs < seekMs) {
									low = mid + 1;
								}
							}
							offset = mid == -1 ? 0L : ((TimeshiftBuffer.Segment) buffer.segments.get(mid)).offset;
						}
						try { buffer.seekTo(offset); } catch (java.io.IOException e) { throw new HttpDataSource.HttpDataSourceException(e, dataSpec, 2000, 1); }
						// Cleared so that the next open does not seek again.
						SeekableDataSourceFactory.this.owner.pendingSeekMs = null;
					}
					// Position 0 is used because the buffer itself is now positioned; the
					// requested length is kept.
					dataSpec = new androidx.media3.datasource.DataSpec(dataSpec.uri, 0L, dataSpec.length);
				}
				return super.open(dataSpec);
			}
		};
	}
}
