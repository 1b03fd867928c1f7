/*
 * Streams bytes for the media player out of a UriStorage. open picks the stored item by the URI's
 * last path segment, skips to the requested position and works out how many bytes remain. read
 * hands out at most that many, and close releases the stream. The fields opened, bytesRemaining
 * and inputStream carry state from open through read to close, and the base class's transfer
 * callbacks fire in the order initializing, started, then ended.
 */
package app.playback;

import android.net.Uri;

import app.settings2.UriStorage;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class ContentDataSource2 extends androidx.media3.datasource.BaseDataSource {
	public boolean opened;
	public long bytesRemaining;
	public InputStream inputStream;
	/**
	 * Must be set before open; the Factory copies its own storage in only when that storage is
	 * non-null.
	 */
	public UriStorage storage;
	public Uri uri;

	public ContentDataSource2() {
		super(false);
	}

	@Override
	public final void close() throws IOException {
		this.uri = null;
		try {
			InputStream inputStream = this.inputStream;
			if (inputStream == null) {
				return;
			}
			inputStream.close();
		} finally {
			// transferEnded runs only when open reached transferStarted, and it still runs when
			// closing the stream throws.
			if (this.opened) {
				this.opened = false;
				transferEnded();
			}
			this.inputStream = null;
		}
	}

	@Override
	public final long open(androidx.media3.datasource.DataSpec dataSpec) throws IOException {
		try {
			Uri uri = dataSpec.uri;
			long position = dataSpec.position;
			this.uri = uri;
			transferInitializing(dataSpec);
			InputStream sharedInputStream = this.storage.openSharedInputStream(this.uri.getLastPathSegment());
			this.inputStream = sharedInputStream;
			long toSkip = position;
			// skip may return fewer bytes than asked, or zero. On zero, one byte is read to tell a
			// stall from end of stream, and end of stream stops the loop early. For position 1000
			// with skips of 600 then 400, the loop ends after two passes.
			while (toSkip > 0) {
				long skipped = sharedInputStream.skip(toSkip);
				if (skipped <= 0) {
					if (sharedInputStream.read() == -1) {
						break;
					}
					skipped = 1;
				}
				toSkip -= skipped;
			}
			long length = dataSpec.length;
			// -1 means the request carries no length, so the rest of the stored item is used: a
			// 5000-byte item opened at 1000 leaves 4000.
			if (length == -1) {
				length = this.storage.getLength() - position;
			}
			this.bytesRemaining = length;
			if (length < 0) {
				throw new EOFException();
			}
		} catch (Exception e) {
			// Every failure, including the EOFException above, reaches the caller as an
			// IOException, and opened stays false.
			throw new IOException(e);
		}
		this.opened = true;
		transferStarted(dataSpec);
		return this.bytesRemaining;
	}

	@Override
	public final int read(byte[] buffer, int offset, int length) throws IOException {
		int bytesRead;
		if (this.opened) {
			if (length == 0) {
				return 0;
			}
			long remaining = this.bytesRemaining;
			if (remaining != 0) {
				try {
					// Capped at bytesRemaining, so read never returns more than the length open
					// promised; -1 from the stream passes through unchanged.
					bytesRead = this.inputStream.read(buffer, offset, (int) Math.min(remaining, length));
				} catch (IOException e) {
					throw new IOException(e);
				}
				if (bytesRead > 0) {
					this.bytesRemaining -= bytesRead;
					bytesTransferred(bytesRead);
				}
				return bytesRead;
			}
		}
		return -1;
	}

	@Override
	public final Uri getUri() {
		return this.uri;
	}

	public static final class Factory implements androidx.media3.datasource.DataSource.Factory {
		public UriStorage storage;

		@Override
		public final androidx.media3.datasource.DataSource createDataSource() {
			ContentDataSource2 contentDataSource = new ContentDataSource2();
			UriStorage uriStorage = this.storage;
			if (uriStorage != null) {
				contentDataSource.storage = uriStorage;
			}
			return contentDataSource;
		}
	}
}
