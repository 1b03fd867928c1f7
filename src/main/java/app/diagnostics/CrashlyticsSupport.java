/*
 * Bundles static helpers: XML tag and attribute checks, HEIF box sniffing, timestamp scaling,
 * chunked map delivery, a main-thread check, and Crashlytics log, exception and collection-setting
 * calls that go through the CrashReporter singleton's core client. Instances are value suppliers
 * whose get picks a flag source by kind, and the three shared constants use kinds 3, 4 and 5.
 */
package app.diagnostics;

import android.content.SharedPreferences;
import android.os.Looper;

import androidx.fragment.app.y_2;

import async.TaskSource;

import checks.Checks;

import collection.GenreCache;
import collection.GenreMap;

import com.bumptech.glide.manager.i_2;
import com.google.android.gms.internal.measurement.hc_2;
import com.google.android.gms.internal.measurement.pd_2;
import com.google.android.gms.internal.measurement.qd_2;
import com.google.android.gms.internal.measurement.sd_2;

import crash.CrashReporter;

import crashlytics.CollectionSettings;
import crashlytics.CrashReportClient;
import crashlytics.LogMessageTask;

import extractors.ExtractorInput;

import functions.Callback;

import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import reporting.ExceptionTask;

import shared.Flags;
import shared.ValueSupplier;

import util.ParsableBuffer;
import util.PlatformUtil;

/**
 * Helpers for HEIF sniffing, XML parsing, Crashlytics logging and threading.
 *
 * <p>Instances supply measurement flag values, chosen by kind.
 */
public final class CrashlyticsSupport implements i_2, ValueSupplier {

	public static final CrashlyticsSupport PRIMARY = new CrashlyticsSupport(3);
	public static final CrashlyticsSupport SECONDARY = new CrashlyticsSupport(4);
	public static final CrashlyticsSupport TERTIARY = new CrashlyticsSupport(5);

	/**
	 * Kinds 3 and 4 each select their own source in get; every other value, including TERTIARY's
	 * 5, uses the default branch.
	 */
	public final int kind;

	public CrashlyticsSupport(int kind) {
		this.kind = kind;
	}

	public static void logException(String message, Exception exception) {
		CrashReportClient client = CrashReporter.getInstance().core;
		// The log entry carries the milliseconds elapsed since the client's start time, and both
		// tasks are queued on the client's worker rather than run here.
		long time = System.currentTimeMillis() - client.startTime;
		client.taskQueue.worker.submit(new LogMessageTask(client, time, message));
		if (exception != null) {
			CrashReportClient client2 = CrashReporter.getInstance().core;
			Map keysAndValues = Collections.EMPTY_MAP;
			client2.taskQueue.worker.submit(new ExceptionTask(client2, exception));
		}
	}

	public static String getAttributeValue(XmlPullParser parser, String name) {

        int count = parser.getAttributeCount();
		for (int i = 0; i < count; i++) {
			if (parser.getAttributeName(i).equals(name)) {
				return parser.getAttributeValue(i);
			}
		}
		return null;
	}

	public static final void putAllChunked(GenreCache map, Callback block) {
		Checks.checkNotNull(map, "map");
		// One chunk map is reused and cleared right after each callback, so a callback must copy
		// any entries it wants to keep. With 2000 entries the callback sees 999, then 999, then 2.
		GenreMap chunk = new GenreCache(999);
		int size = map.size;
		int count = 0;
		for (int i = 0; i < size; i++) {
			chunk.put(map.keyAt(i), map.valueAt(i));
			++count;
			if (count == 999) {
				block.invoke(chunk);
				chunk.clear();
				count = 0;
			}
		}
		// Delivers the final partial batch; an empty map never triggers the callback.
		if (count > 0) {
			block.invoke(chunk);
		}
	}

	public static void setCollectionEnabled(boolean enabled) {
		CrashReportClient client = CrashReporter.getInstance().core;
		Boolean value = enabled;
		CollectionSettings settings = client.collectionSettings;
		// The settings lock makes the override and its persisted copy change together; apply
		// writes the preference to disk asynchronously.
		synchronized (settings) {
			settings.fromManifest = false;
			settings.enabledOverride = value;
			SharedPreferences.Editor editor = settings.preferences.edit();
			editor.putBoolean("firebase_crashlytics_collection_enabled", enabled);
			editor.apply();
			synchronized (settings.taskLock) {
				// The enabled task is completed only once. An enabled state resolves it if it is
				// still open, and a disabled state after completion swaps in a fresh unresolved
				// task, so later waiters wait until collection is enabled again.
				if (settings.isCollectionEnabled()) {
					if (!settings.taskCompleted) {
						settings.enabledTask.setResult(null);
						settings.taskCompleted = true;
					}
				} else if (settings.taskCompleted) {
					settings.enabledTask = new TaskSource<>();
					settings.taskCompleted = false;
				}
			}
		}
	}


	public static boolean isStartTag(XmlPullParser parser, String target) throws XmlPullParserException {
		return parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(target);
	}

	public static boolean isEndTag(XmlPullParser parser, String target) throws XmlPullParserException {
		return parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals(target);
	}

	/**
	 * Whether the current thread is the main thread.
	 */
	public static final boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	// Peeks the top-level boxes: the first must be an 'ftyp' box with the 'heic' brand. When findMeta
	// is set, later boxes are skipped until a 'meta' box is found.
	public static boolean sniffHeif(ExtractorInput input, boolean findMeta) {
		ParsableBuffer atomHeader = new ParsableBuffer(16);
		// i is 1 only on the first pass, so the first box gets the 'ftyp' checks and every later
		// box gets the 'meta' search.
		for (int i = 1;; i = 0) {
			atomHeader.reset(8);
			if (!input.peekFullyOrEnd(atomHeader.data, 0, 8, true)) {
				return false;
			}
			long atomSize = atomHeader.readUnsignedInt();
			int atomType = atomHeader.readInt();
			int headerSize = 8;
			// A size of 1 means the real 64-bit size follows in the next eight bytes, which makes
			// the header 16 bytes long.
			if (atomSize == 1) {
				if (!input.peekFullyOrEnd(atomHeader.data, 8, 8, true)) {
					return false;
				}
				atomHeader.setLimit(16);
				atomSize = atomHeader.readUnsignedLongToLong();
				headerSize = 16;
			}
			// Sizes smaller than the header, including 0, are rejected.
			if (atomSize < headerSize) {
				return false;
			}
			int atomDataSize = (int) (atomSize - headerSize);

			if (i != 0) {
				// 'ftyp'
				if (atomType != 1718909296 || atomDataSize < 8)
					return false;
				atomHeader.reset(4);
				// The major brand is the first four bytes of the 'ftyp' payload.
				input.peekFully(atomHeader.data, 0, 4);
				// 'heic'
				if (atomHeader.readInt() != 1751476579)
					return false;
				if (findMeta) {
					// The brand's four bytes were already peeked, so only the rest is skipped: an
					// 'ftyp' of size 24 has 16 data bytes, which leaves 12 to skip.
					atomDataSize -= 4;
					input.advancePeekPosition(atomDataSize);
					continue;
				}
				return true;
			}

			// 'meta'
			if (atomType == 1836086884) {
				return true;
			}
			// Only the peek position moves, so callers must reset it before reading the same
			// bytes.
			if (atomDataSize != 0) {
				input.advancePeekPosition(atomDataSize);
			}
		}
	}

	/**
	 * Scales a 32-bit timestamp difference to microseconds and adds it to a base time.
	 *
	 * @param timescale          The timescale of the timestamps.
	 * @param baseUs             The base time in microseconds.
	 * @param timestamp          The timestamp.
	 * @param referenceTimestamp The timestamp that corresponds to {@code baseUs}.
	 * @return The scaled time in microseconds.
	 */
	public static long scaleTimestamp(int timescale, long baseUs, long timestamp, long referenceTimestamp) {
		String tag = PlatformUtil.TAG;
		// The difference is masked to 32 bits so that wrap-around still gives a small positive
		// span: timestamp 5 against reference 0xFFFFFFFB yields 10. At timescale 90000, a span of
		// 90000 adds 1,000,000 microseconds, rounded down.
		return baseUs + PlatformUtil.scaleLargeValue(timestamp - referenceTimestamp & 0x0000_0000_FFFF_FFFFL,
				1000000L, timescale, RoundingMode.DOWN);
	}

	@Override
	public Object get() {
		switch (kind) {
		case 3: {
			List registered = Flags.registered;
			return hc_2.t.get().U();
		}
		case 4: {
			List registered = Flags.registered;
			return sd_2.t.get().b();
		}
		default: {
			List registered = Flags.registered;
			return ((qd_2) pd_2.t.s.s).a();
		}
		}
	}

	@Override
	public void b(y_2 fragment) {}
}
