package app.settings2;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.epg2.EpgSource;
import app.settings.TvSettings;
import app.ui.HeaderItem;
import app.ui.PinDialogFragment;
import se.elvinix.tvlibrary.core.ui.DialogActivity;
import se.quanotec.sparkle.MainActivity;
import se.quanotec.sparkle.R;

/**
 * Static helpers shared by the whole app: device facts, formatting, purchase and PIN gates,
 * messages and cache keys.
 */
public final class DeviceUtils {
	/** Set when the user chose to go on with a device that failed the compatibility check */
	public static boolean allowIncompatible;
	/** True while the app is in the foreground */
	public static boolean ready;
	/** Devices that scroll lists with aligned focus rather than animated scrolling */
	public static boolean alignedScrolling = Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
	/** Low-end devices show lists without extra animations */
	public static boolean reducedEffects = Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
	public static boolean enabled = true;
	public static boolean isAndroidTv = true;
	public static boolean isBetaBuild = false;
	/** "Name S01E02", "Name S1 E2": series name, season and episode */
	public static final Pattern episodeCodePattern = Pattern.compile("^(.*?)[\\s._-]*[Ss](\\d{1,3})[\\s._-]*[Ee](\\d{1,4})(.*)$");
	/** A leading "[xx]" or "xx:" tag of a title */
	public static final Pattern titlePrefixPattern = Pattern.compile("^\\s*(\\[[^\\]]*\\]|[A-Za-z]{2,3}\\s*[:|])\\s*(.*)$");
	/** Automatic channel name filter: a leading country or group tag such as "UK: ", "|FR| ", "[DE] " */
	public static final Pattern automaticNamePattern = Pattern.compile("^\\s*(?:\\[[^\\]]{1,12}\\]|\\|[^|]{1,12}\\||[A-Za-z0-9+]{1,6}\\s*[:|])\\s*(.+)$");

	public static final String[] VIDEO_EXTENSIONS = {"mp4", "mkv", "avi", "mov", "m4v", "wmv", "flv", "mpg", "mpeg", "webm", "3gp", "ts"};

	private DeviceUtils() {
	}

	// ---------------------------------------------------------------------------------------
	// App and device

	public static String getAppName(Context context, boolean full) {
		String name = context.getString(R.string.app_name);
		if (full) {
			String version = getAppVersionName(context);
			if (version != null) return name + " " + version;
		}
		return name;
	}

	public static String getAppLabel(Context context, boolean full) {
		return getAppName(context, full);
	}

	public static String getAppDescription(Context context) {
		return getAppName(context, false);
	}

	public static String getAppVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			return null;
		}
	}

	public static Drawable getIcon(Context context, boolean banner) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			if (banner) {
				Drawable drawable = context.getPackageManager().getApplicationBanner(info);
				if (drawable != null) return drawable;
			}
			return context.getPackageManager().getApplicationIcon(info);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getDeviceName(Context context) {
		String name = null;
		try {
			name = Settings.Global.getString(context.getContentResolver(), "device_name");
		} catch (Exception ignored) {
		}
		if (TextUtils.isEmpty(name)) {
			name = Build.MODEL;
		}
		return name;
	}

	public static boolean isCompatibleDevice(Context context) {
		if (allowIncompatible || new TvSettings(context).preferences.getBoolean("allow_incompatible", false)) {
			return true;
		}
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		return (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
				|| context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
	}

	/** Whether the app may write the storage it records to */
	public static boolean isPermissionGranted(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean supportsPictureInPicture(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
	}

	public static boolean isSelectKeyCode(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A;
	}

	public static Point getDisplaySize(Context context) {
		Point size = new Point();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
		return size;
	}

	public static Point getRealDisplaySize(Context context) {
		Point size = new Point();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
		return size;
	}

	public static boolean isSourceEnabled(Context context, int sourceId) {
		return Boolean.TRUE.equals(new TvSettings(context).isSourceEnabled(sourceId));
	}

	/** Whether any enabled source offers movies or series */
	public static boolean hasAnySelectedChannel(Context context) {
		return isVodSupported(context);
	}

	/** Whether a source is enabled and offers movies or series */
	public static boolean isSelectedChannel(Context context, Integer sourceId) {
		if (sourceId == null || !isSourceEnabled(context, sourceId)) return false;
		TvSettings settings = new TvSettings(context);
		return settings.getIncludeVod(sourceId) || settings.getIncludeSeries(sourceId);
	}

	public static boolean isVodEnabled(Context context) {
		return isVodSupported(context);
	}

	/** Whether some enabled source offers movies or series */
	public static boolean isVodSupported(Context context) {
		TvSettings settings = new TvSettings(context);
		for (int sourceId : settings.getSourceIds(true)) {
			if (settings.getIncludeVod(sourceId) || settings.getIncludeSeries(sourceId)) return true;
		}
		return false;
	}

	public static Intent buildMainActivityIntent(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setClassName("se.quanotec.sparkle", MainActivity.class.getName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public static Intent getLiveTvIntent(Uri uri) {
		return buildMainActivityIntent(uri);
	}

	public static Uri resourceUri(Context context, int resourceId) {
		return new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
				.authority(context.getResources().getResourcePackageName(resourceId))
				.appendPath(context.getResources().getResourceTypeName(resourceId))
				.appendPath(context.getResources().getResourceEntryName(resourceId))
				.build();
	}

	// ---------------------------------------------------------------------------------------
	// Purchases and PIN

	/**
	 * Whether the purchase flags hold all bits of the feature. When they do not and a message is
	 * given, the message is shown.
	 */
	public static boolean checkPurchase(Context context, int purchaseFlags, int feature, String message) {
		if ((purchaseFlags & feature) == feature) {
			return true;
		}
		if (message != null && context instanceof Activity) {
			showMessage(context, message, null);
		}
		return false;
	}

	public static boolean hasFeature(Context context, int purchaseFlags, int feature, String message) {
		return checkPurchase(context, purchaseFlags, feature, message);
	}

	public static boolean isPlaybackAllowed(Context context, int purchaseFlags, int feature, String message) {
		return checkPurchase(context, purchaseFlags, feature, message);
	}

	public static boolean isFreeVersion(Context context) {
		// The purchase flags travel with the intent that started the screen
		return !(context instanceof Activity) || ((Activity) context).getIntent() == null
				|| ((Activity) context).getIntent().getIntExtra("sync_internal", 0) == 0;
	}

	/** The price of the upgrade as the billing service reported it, or "?" before it did */
	public static String getPlusPrice(Context context, boolean yearly) {
		return new TvSettings(context).preferences.getString(yearly ? "plus_price_yearly" : "plus_price", "?");
	}

	/**
	 * Runs the action at once, or after the PIN was entered when parental controls protect the
	 * given part of the settings.
	 */
	public static void requirePlusFeature(FragmentActivity activity, FragmentManager fragmentManager, int protectFlag,
			PinDialogFragment.PinResultListener listener) {
		TvSettings settings = new TvSettings(activity);
		if (settings.isParentalControlsEnabled()
				&& (settings.getParentalControlsProtectSettings() & protectFlag) == protectFlag) {
			new PinDialogFragment(1, listener).show(fragmentManager, "pin_dialog");
		} else if (listener != null) {
			listener.onPinAccepted();
		}
	}

	public static void runProtected(FragmentActivity activity, FragmentManager fragmentManager, int protectFlag,
			PinDialogFragment.PinResultListener listener) {
		requirePlusFeature(activity, fragmentManager, protectFlag, listener);
	}

	// ---------------------------------------------------------------------------------------
	// Messages

	/** Shows a message with an optional second line in the app's toast */
	public static void showMessage(Context context, String message, String details) {
		if (context == null || message == null) return;
		ToastHelper.show(context, message, details, true, true);
	}

	public static void showNotification(Context context, String message, String details) {
		showMessage(context, message, details);
	}

	public static void showToast(Context context, String message, String details) {
		showMessage(context, message, details);
	}

	/** Shows an error with its details in the app's dialog */
	public static void showErrorDialog(Context context, String title, String details) {
		Intent intent = new Intent(context, DialogActivity.class);
		intent.putExtra("dialog_title", title);
		// DialogActivity shows only the description: the title leads it
		intent.putExtra("dialog_description", details == null ? "<b>" + Html.escapeHtml(title) + "</b>"
				: "<b>" + Html.escapeHtml(title) + "</b><br>" + Html.escapeHtml(details));
		intent.putExtra("dialog_button_1_text", context.getString(android.R.string.ok));
		intent.putExtra("dialog_button_1_value", "dialog_result_ok");
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** "name (number, description)", leaving out what is null */
	public static String buildMessage(String name, String number, String description, String suffix) {
		StringBuilder builder = new StringBuilder();
		if (name != null) builder.append(name);
		String extra = number != null && description != null ? number + ", " + description
				: number != null ? number : description;
		if (extra != null) builder.append(builder.length() > 0 ? " (" + extra + ")" : extra);
		if (suffix != null) builder.append(suffix);
		return builder.toString();
	}

	// ---------------------------------------------------------------------------------------
	// Text and numbers

	/**
	 * Applies a channel's name filter: 1 removes a leading tag, 2 keeps the first group of the
	 * custom pattern (or removes what it matches when it has no group). An empty result gives the
	 * fallback, or the name when the fallback is null.
	 */
	public static String extractByPattern(String name, int filter, Pattern pattern, String fallback) {
		if (name == null) return fallback;
		String result = name;
		Pattern used = filter == 1 ? automaticNamePattern : filter == 2 ? pattern : null;
		if (used != null) {
			try {
				Matcher matcher = used.matcher(name);
				if (matcher.find()) {
					if (matcher.groupCount() >= 1 && matcher.group(1) != null && used != automaticNamePattern) {
						result = matcher.group(1);
					} else if (used == automaticNamePattern) {
						result = matcher.group(1);
					} else {
						result = matcher.replaceFirst("");
					}
				}
			} catch (Exception e) {
				result = name;
			}
		}
		result = result.trim();
		if (result.isEmpty()) return fallback != null ? fallback : name;
		return result;
	}

	/** Hides the user name and password of URLs in a text */
	public static String maskCredentials(String text) {
		if (text == null) return null;
		return text.replaceAll("(?i)([a-z][a-z0-9+.-]*://)[^/@\\s:]+(:[^/@\\s]*)?@", "$1***@")
				.replaceAll("(?i)((?:username|password|user|pass|token)=)[^&\\s]*", "$1***");
	}

	public static String md5Hex(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, hash));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String getCacheFileName(String url) {
		return md5Hex(url);
	}

	public static String getHostLabel(String url) {
		if (url == null) return null;
		Uri uri = Uri.parse(url);
		return uri.getHost() != null ? uri.getHost() : url;
	}

	/** A URL without its scheme's default port and trailing slash, for display */
	public static String formatUrl(String url) {
		if (url == null) return null;
		String result = maskCredentials(url.trim());
		while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
		return result;
	}

	public static boolean isVideoUrl(String url) {
		if (url == null) return false;
		String path = Uri.parse(url).getLastPathSegment();
		if (path == null) return false;
		int dot = path.lastIndexOf('.');
		if (dot < 0) return false;
		String extension = path.substring(dot + 1).toLowerCase(Locale.ROOT);
		for (String video : VIDEO_EXTENSIONS) {
			if (video.equals(extension) && !"ts".equals(extension)) return true;
		}
		return false;
	}

	public static Integer parseInt(String value) {
		if (value == null) return null;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static int parseIntOrZero(String value) {
		Integer result = parseInt(value);
		return result != null ? result : 0;
	}

	/** The leading number of a text such as "2" or "Season 2", or 0 */
	public static int parseNumber(String value) {
		if (value == null) return 0;
		Matcher matcher = Pattern.compile("(\\d+)").matcher(value);
		if (matcher.find()) {
			try {
				return Integer.parseInt(matcher.group(1));
			} catch (NumberFormatException ignored) {
			}
		}
		return 0;
	}

	/** The digits of an id such as "tt0123456" or "tmdb:123", or 0 */
	public static int toInt(String value) {
		return parseNumber(value);
	}

	public static float safeDivide(Float numerator, float denominator) {
		if (numerator == null || numerator == 0f) return denominator;
		return denominator / numerator;
	}

	public static float safeDivide(Float numerator, Float denominator) {
		return safeDivide(numerator, denominator != null ? denominator.floatValue() : 0f);
	}

	public static float scaleRatio(Float previous, float current) {
		if (previous == null || previous == 0f) return current;
		return current / previous;
	}

	/** 0 to 100 percent transparency to a 255 to 0 alpha */
	public static int percentToAlpha(int percent) {
		return Math.round(255f * (100 - Math.max(0, Math.min(100, percent))) / 100f);
	}

	// ---------------------------------------------------------------------------------------
	// Views

	/** Multiplies the text size of text views and the size of other views by a factor */
	public static void applyTextScale(float factor, List<? extends View> views) {
		applyScale(factor, views);
	}

	public static void applyScale(float factor, List<? extends View> views) {
		if (factor == 1f) return;
		for (View view : views) {
			if (view == null) continue;
			if (view instanceof TextView) {
				TextView textView = (TextView) view;
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * factor);
			} else if (view.getLayoutParams() != null) {
				if (view.getLayoutParams().width > 0) view.getLayoutParams().width = Math.round(view.getLayoutParams().width * factor);
				if (view.getLayoutParams().height > 0) view.getLayoutParams().height = Math.round(view.getLayoutParams().height * factor);
				view.requestLayout();
			}
		}
	}

	/** Applies the text size the user chose */
	public static void applyUserTextScale(Context context, List<? extends View> views) {
		applyScale(new TvSettings(context).getTextScale(), views);
	}

	/** Applies the user's text size and the guide's transparency to an overlay */
	public static void applyViewStyle(Context context, List<? extends View> views) {
		TvSettings settings = new TvSettings(context);
		applyScale(settings.getTextScale(), views);
		for (View view : views) {
			if (view != null && view.getBackground() != null) {
				view.getBackground().mutate().setAlpha(percentToAlpha(settings.getEpgTransparency()));
				break;
			}
		}
	}

	/** A list item for a source: its id and display name */
	public static HeaderItem toHeaderItem(EpgSource source) {
		return new HeaderItem(source.displayName, source.providerId);
	}

	public static HeaderItem toScheduleEntry(EpgSource source) {
		return toHeaderItem(source);
	}

	// ---------------------------------------------------------------------------------------
	// Dates and times

	public static String formatTime(Context context, long time) {
		return DateFormat.getTimeFormat(context).format(new Date(time));
	}

	public static String formatTime(Context context, Long time) {
		return time != null ? formatTime(context, time.longValue()) : "";
	}

	public static String formatDateTime(Context context, long time) {
		return DateUtils.formatDateTime(context, time,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
	}

	public static String formatDateTime(Context context, Long time) {
		return time != null ? formatDateTime(context, time.longValue()) : "";
	}

	/** "Today", "Tomorrow", "Yesterday" or the weekday and date */
	public static String formatRelativeDay(Context context, long time) {
		Calendar today = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(time);
		long days = TimeUnit.MILLISECONDS.toDays(startOfDay(day) - startOfDay(today));
		if (Math.abs(days) <= 1) {
			return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
		}
		return formatWeekday(false, time) + " " + formatDayMonth(time);
	}

	private static long startOfDay(Calendar calendar) {
		Calendar copy = (Calendar) calendar.clone();
		copy.set(Calendar.HOUR_OF_DAY, 0);
		copy.set(Calendar.MINUTE, 0);
		copy.set(Calendar.SECOND, 0);
		copy.set(Calendar.MILLISECOND, 0);
		return copy.getTimeInMillis();
	}

	public static String formatWeekday(boolean full, long time) {
		return new SimpleDateFormat(full ? "EEEE" : "EEE", Locale.getDefault()).format(new Date(time));
	}

	public static String formatDayMonth(long time) {
		return new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "dMMM"), Locale.getDefault()).format(new Date(time));
	}

	public static String formatDayMonth(Long time) {
		return time != null ? formatDayMonth(time.longValue()) : "";
	}

	public static String formatDayOfMonth(long time) {
		return new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEdMMM"), Locale.getDefault()).format(new Date(time));
	}

	public static String formatDayOfMonth(Long time) {
		return time != null ? formatDayOfMonth(time.longValue()) : "";
	}

	public static String formatDate(long time) {
		return java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(new Date(time));
	}

	public static String formatDateLong(long time) {
		return java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG).format(new Date(time));
	}

	/** An offset in milliseconds as "UTC+01:30" */
	public static String formatUtcOffset(long offset) {
		long minutes = Math.abs(TimeUnit.MILLISECONDS.toMinutes(offset));
		return String.format(Locale.ROOT, "UTC%s%02d:%02d", offset < 0 ? "-" : "+", minutes / 60, minutes % 60);
	}

	// ---------------------------------------------------------------------------------------
	// Image cache keys

	/** Changes with every guide synchronization, so cached images are loaded again after one */
	public static String getEpgSyncKey(Context context) {
		return String.valueOf(new TvSettings(context).preferences.getLong("epg_last_sync", 0L));
	}

	public static String getEpgSyncKeyOr(Context context, Long version) {
		return version != null ? String.valueOf(version) : getEpgSyncKey(context);
	}

	public static String getImageKey(Context context, int sourceId, String url, Long version) {
		return String.format("%d:%s:%s", sourceId, url, version != null ? version : getEpgSyncKey(context));
	}

	public static String getMoviesCacheKey(Context context, int sourceId, String url, Long version) {
		return getImageKey(context, sourceId, url, version);
	}

	public static String getSeriesCacheKey(Context context, int sourceId, String url, Long version) {
		return getImageKey(context, sourceId, url, version);
	}

	/**
	 * The home screen aspect ratio of an image: 0 16:9, 1 3:2, 2 4:3, 3 1:1, 4 2:3; null when the
	 * image cannot be read.
	 */
	public static Integer getImageAspectRatioKey(Context context, Uri uri) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			BitmapFactory.decodeStream(in, null, options);
		} catch (Exception e) {
			return null;
		}
		if (options.outWidth <= 0 || options.outHeight <= 0) return null;
		float ratio = options.outWidth / (float) options.outHeight;
		if (ratio >= 1.6f) return 0;
		if (ratio >= 1.42f) return 1;
		if (ratio >= 1.17f) return 2;
		if (ratio >= 0.83f) return 3;
		return 4;
	}

	// ---------------------------------------------------------------------------------------
	// Checks run off the main thread

	/**
	 * Checks on a worker thread whether a source can record now: one keeping its timers on the
	 * device (a ScheduleBackend) when its DVR location can be written, any other at the source.
	 * Reports on the main thread.
	 */
	public static class ProgramChecker extends Thread {
		public interface ResultCallback {
			void onResult(boolean result);
		}

		public final Context context;
		public final EpgSource source;
		public final ResultCallback callback;

		public ProgramChecker(Context context, EpgSource source, ResultCallback callback) {
			this.context = context;
			this.source = source;
			this.callback = callback;
		}

		@Override
		public void run() {
			boolean available = false;
			try {
				available = source != null && !(source instanceof app.epg2.ScheduleBackend) || isLocationAvailable(context, source);
			} catch (Exception e) {
				Log.w("DeviceUtils", "Location check failed", e);
			}
			final boolean result = available;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onResult(result);
				}
			});
		}
	}

	public static boolean isLocationAvailable(Context context, EpgSource source) {
		if (source == null) return false;
		String location = new TvSettings(context).getDvrLocation(source.providerId);
		if (TextUtils.isEmpty(location)) return false;
		return new UriStorage(context, location).getAvailability() == 0;
	}

	public static class AsyncCheck extends ProgramChecker {
		public interface ResultCallback extends ProgramChecker.ResultCallback {
		}

		public AsyncCheck(Context context, EpgSource source, ResultCallback callback) {
			super(context, source, callback);
		}
	}

	public static class RecordingCheckThread extends ProgramChecker {
		public RecordingCheckThread(Context context, EpgSource source, ProgramChecker.ResultCallback callback) {
			super(context, source, callback);
		}
	}
}
