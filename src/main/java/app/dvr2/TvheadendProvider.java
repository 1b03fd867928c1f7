/*
 * Talks to a Tvheadend server over its HTTP JSON API to supply channels, EPG data, recordings and
 * recording rules to the EpgSource machinery. The constructor fixes baseUrl, which prefixes every
 * request. Blocking reads go through fetchBody, parse the body with Gson and map entries into app
 * model types. Actions that report later go through requestAsync and a StatusListener, and both
 * paths use the OkHttpClient held by the WolHttpClient downloader. The list getters rethrow failed
 * fetches unchecked via sneakyThrow, whereas most action methods log the failure and return false.
 * Server times are multiplied by 1000 to give milliseconds.
 */
package app.dvr2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.ui.SetupObserver;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import api.tvheadend.AutorecEntry;
import api.tvheadend.AutorecList;
import api.tvheadend.ChannelTag;
import api.tvheadend.ChannelTagList;
import api.tvheadend.EpgEvent;
import api.tvheadend.EpgEventList;
import api.tvheadend.Recording;
import api.tvheadend.RecordingList;
import api.tvheadend.TimerecList;

import app.iptv.model.BackendCapabilities;
import app.iptv.model.ChannelList;
import app.iptv.model.ContentItem;
import app.iptv.model.Program;
import app.iptv.model.ProgramEntry;
import app.iptv.model.Programme;
import app.iptv.model.RecordingEntry;
import app.iptv.model.RequestParams;
import app.iptv.model.Tag;

import app.media.EpgResult;

import app.epg2.ClientBase;
import app.epg2.EpgSource;
import app.epg2.EventListener;
import app.epg2.ResultCallback;
import app.epg2.WolHttpClient;

import app.settings2.Availability;

import app.enigma2.timers.KeyInterceptor;

import app.wiring.BillingResultHandler;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import se.elvinix.tvlibrary.core.ui.SyncResultCallback;

import requests.AutorecUpdate;
import requests.NodeEnableRequest;
import requests.TimerecCreate;

public final class TvheadendProvider extends EpgSource {
	
	/**
	 * Hands every setting to EpgSource, then keeps flags as defaultPort and derives baseUrl from
	 * the inherited normalizedUrl.
	 */
	public TvheadendProvider(
			Context context,
			Availability availability,
			int id, String packageId, String description,
			int flags, String username, String password, Map headers,
			ClientBase client
			) {
		super(context, availability, id, packageId, description, flags, username, password, headers, client);
		// The host with the port setting, unless the host names its own port.
		defaultPort = flags;
		baseUrl = normalizedUrl != null && Uri.parse(normalizedUrl).getPort() == -1 ? String.format(Locale.ROOT, "%s:%d", normalizedUrl, flags) : normalizedUrl;
	}

	/**
	 * Port used when the host has none; serverUrl is the host with that port (set by ChannelKind).
	 */
	public final int defaultPort;
	public String serverUrl;

	/**
	 * Prefix for every API request and for stream, relative icon and recording URLs; it is set
	 * only in the constructor.
	 */
	public String baseUrl;
	
	/**
	 * Builds the live stream address for a channel UUID, so "abc" becomes baseUrl +
	 * "/stream/channel/abc". Any exception from the Programme constructor is logged and turns into
	 * null, which loadEpgEntries passes on to its callback unchanged.
	 */
	public static Programme buildStreamDetails(TvheadendProvider provider, String uuid) {
		try {
			return new Programme((String) null, provider.baseUrl + "/stream/channel/" + uuid);
		} catch (Exception e) {
			Log.e("ti.f", "Unhandled exception when getting stream details", e);
			return null;
		}
	}
	
	/**
	 * Maps each numeric genre code on its own to one category name. The first matching branch wins
	 * and duplicates are kept, and a code matching no branch adds nothing unless premier is set. A
	 * null array gives an empty array.
	 */
	public static String[] toContentTypes(Integer[] contentTypes, boolean premier) {
		java.util.ArrayList<String> categories = new java.util.ArrayList<>();
		if (contentTypes != null) {
			for (Integer contentType : contentTypes) {
				// 118 and 119 are caught here as MOVIES before the ARTS range 112..119 further
				// down can see them. Codes [16, 17] give ["MOVIES", "MOVIES"].
				if (contentType >= 16 && contentType <= 19 || contentType == 22 || contentType >= 118 && contentType <= 119) {
					categories.add("MOVIES");
				} else if (contentType == 20) {
					categories.add("COMEDY");
				} else if (contentType == 21) {
					categories.add("ENTERTAINMENT");
				} else if (contentType == 23) {
					categories.add("DRAMA");
				} else if (contentType >= 32 && contentType <= 34) {
					categories.add("NEWS");
				} else if (contentType >= 35 && contentType <= 40 || contentType == 86 || contentType >= 90 && contentType <= 93 || contentType >= 120 && contentType <= 121 || contentType == 128  || contentType == 150) {
					categories.add("EDUCATION");
				} else if (contentType >= 48 && contentType <= 51) {
					categories.add("ENTERTAINMENT");
				} else if (contentType == 52 || contentType >= 54 && contentType <= 57 || contentType == 160 || contentType >= 163 && contentType <= 165 || contentType == 167) {
					categories.add("LIFE_STYLE");
				} else if (contentType == 58 || contentType == 166) {
					categories.add("SHOPPING");
				} else if (contentType == 53 || contentType == 161) {
					categories.add("TRAVEL");
				} else if (contentType >= 64 && contentType <= 76) {
					categories.add("SPORTS");
				} else if (contentType >= 80 && contentType <= 85) {
					categories.add("FAMILY_KIDS");
				} else if (contentType == 87 || contentType == 145) {
					categories.add("ANIMAL_WILDLIFE");
				} else if (contentType >= 88 && contentType <= 89 || contentType == 129 || contentType == 144 || contentType >= 146 && contentType <= 148) {
					categories.add("TECH_SCIENCE");
				} else if (contentType >= 96 && contentType <= 102) {
					categories.add("MUSIC");
				} else if (contentType >= 112 && contentType <= 119 || contentType >= 122 && contentType <= 123 || contentType == 162) {
					categories.add("ARTS");
				} else if (premier) {
					categories.add("PREMIER");
				}
			}
		}
		return categories.toArray(new String[categories.size()]);
	}
	
	/**
	 * Maps one genre code from a recording or rule to zero, one or two category names. 1 and 9
	 * each give two names, 2 and 8 both give NEWS, and codes outside 1..10 give an empty array.
	 */
	public static String[] toGenres(Integer genre) {
		java.util.ArrayList<String> categories = new java.util.ArrayList<>();
		if (genre == 1) {
			categories.add("MOVIES");
			categories.add("DRAMA");
		} else if (genre == 2) {
			categories.add("NEWS");
		} else if (genre == 3) {
			categories.add("ENTERTAINMENT");
		} else if (genre == 4) {
			categories.add("SPORTS");
		} else if (genre == 5) {
			categories.add("FAMILY_KIDS");
		} else if (genre == 6) {
			categories.add("MUSIC");
		} else if (genre == 7) {
			categories.add("ARTS");
		} else if (genre == 8) {
			categories.add("NEWS");
		} else if (genre == 9) {
			categories.add("EDUCATION");
			categories.add("TECH_SCIENCE");
		} else if (genre == 10) {
			categories.add("LIFE_STYLE");
		}
		return categories.toArray(new String[categories.size()]);
	}
	
	/**
	 * Appends one ProgramEntry per recording to timers and does nothing when the list has no
	 * entries. The start is the later of the real start and the creation time: for startReal 1000
	 * and create 1200 the start is 1,200,000 ms, and the duration is stopReal*1000 minus that.
	 */
	public static void addUpcomingTimers(RecordingList recordingList, java.util.ArrayList<ProgramEntry> timers) {
		if (recordingList.getEntries() != null) {
		for (Recording entry : recordingList.getEntries()) {
			long startTime = entry.getCreate() != null ? Math.max(entry.getStartReal(), entry.getCreate()) * 1000 : entry.getStartReal() * 1000;
			long stopTime = entry.getStopReal() * 1000;
			// The schedule id is the autorec UUID, else the timerec UUID, else null, and the flag
			// after the enabled one is true exactly when one of them is present. A null enabled
			// value counts as enabled, a broadcast of "0" becomes a null program id, and empty
			// text fields become null.
			timers.add(new ProgramEntry(entry.getUuid(), !TextUtils.isEmpty(entry.getAutorec()) ? entry.getAutorec() : !TextUtils.isEmpty(entry.getTimerec()) ? entry.getTimerec() : null, entry.getChannel(), !Boolean.FALSE.equals(entry.getEnabled()), !TextUtils.isEmpty(entry.getAutorec()) || !TextUtils.isEmpty(entry.getTimerec()), new Program(entry.getBroadcast().equals("0") ? null : entry.getBroadcast(), entry.getDispTitle(), startTime, stopTime - startTime, !TextUtils.isEmpty(entry.getDispDescription()) ? entry.getDispDescription() : null, !TextUtils.isEmpty(entry.getDispSubtitle()) ? entry.getDispSubtitle() : null, null, null, toGenres(entry.getContentType()), !TextUtils.isEmpty(entry.getImage()) ? entry.getImage() : null, null, null, Boolean.FALSE, null)));
		}}
	}

	/**
	 * Expands a bit mask in which bit n (0..6) stands for day n+1, so 5 (bits 0 and 2) gives [1,
	 * 3]. A null mask, or one with none of the low seven bits set, gives all seven days, and
	 * higher bits are ignored.
	 */
	public static Integer[] toWeekdays(Integer weekdayMask) {
		if (weekdayMask != null) {
			java.util.ArrayList<Integer> weekdays = new java.util.ArrayList<>();
			if ((weekdayMask & 0x1) != 0) {
				weekdays.add(Integer.valueOf(1));
			}
			if ((weekdayMask & 0x1<<1) != 0) {
				weekdays.add(Integer.valueOf(2));
			}
			if ((weekdayMask & 0x1<<2) != 0) {
				weekdays.add(Integer.valueOf(3));
			}
			if ((weekdayMask & 0x1<<3) != 0) {
				weekdays.add(Integer.valueOf(4));
			}
			if ((weekdayMask & 0x1<<4) != 0) {
				weekdays.add(Integer.valueOf(5));
			}
			if ((weekdayMask & 0x1<<5) != 0) {
				weekdays.add(Integer.valueOf(6));
			}
			if ((weekdayMask & 0x1<<6) != 0) {
				weekdays.add(Integer.valueOf(7));
			}
			if (weekdays.size() > 0) {
				return weekdays.toArray(new Integer[0]);
			}
		}
		Integer[] weekdays = { 1, 2, 3, 4, 5, 6, 7 };
		return weekdays;
	}
	
	/**
	 * Inverse of toWeekdays: [1, 3] gives 5, and values outside 1..7 are skipped.
	 */
	public static Integer toWeekdayMask(Integer[] weekdays) {
		if (weekdays != null) {
			int weekdayMask = 0;
			for (Integer weekday : weekdays) {
				if (weekday == 1)
					weekdayMask |= 0x1;
				if (weekday == 2)
					weekdayMask |= 0x1<<1;
				if (weekday == 3)
					weekdayMask |= 0x1<<2;
				if (weekday == 4)
					weekdayMask |= 0x1<<3;
				if (weekday == 5)
					weekdayMask |= 0x1<<4;
				if (weekday == 6)
					weekdayMask |= 0x1<<5;
				if (weekday == 7)
					weekdayMask |= 0x1<<6;
			}
			// Null is returned both when no day is recognized and when all seven are set (127), so
			// every-day rules carry no mask. toWeekdays turns null back into all seven days, which
			// keeps the round trip intact.
			if (weekdayMask > 0 && weekdayMask != 127) {
				return weekdayMask;
			}
		}
		return null;
	}

	/**
	 * Performs a blocking GET of baseUrl + "/api/" + request on the calling thread and returns the
	 * whole body as a string. A non-2xx reply is closed and raised as an IOException such as
	 * "status code: 404". The request text is appended as given, without encoding.
	 */
	public final String fetchBody(String request) throws java.io.IOException, TimeoutException {
		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url(baseUrl + "/api/" + request);
		// The tag is null here, whereas requestAsync stores its priority as the tag.
		requestBuilder.tag(null);
		Request authenticatedRequest = requestBuilder.build();
		OkHttpClient httpClient = ((WolHttpClient) httpDownloader).client;
		Response response = httpClient.newCall(authenticatedRequest).execute();
		okhttp3.ResponseBody responseBody = response.body();
		if (!response.isSuccessful()) {
			int statusCode = response.code();
			response.close();
			throw new java.io.IOException(String.format("status code: %d", statusCode));
		}
		// The body is read fully before it is closed, so the returned string no longer depends on
		// the connection.
		String responseString = responseBody.string();
		responseBody.close();
		return responseString;
	}
	
	/**
	 * Uses the same URL scheme as fetchBody, but the call is enqueued on OkHttp's dispatcher and
	 * the method returns at once; ResponseHandler receives the outcome together with this provider
	 * and callback. The priority becomes the request tag and is null for every caller here except
	 * loadEpgEntries, which passes 1.
	 */
	public final void requestAsync(String request, Integer priority, StatusListener callback) {
		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url(baseUrl + "/api/" + request);
		requestBuilder.tag(priority);
		Request authenticatedRequest = requestBuilder.build();
		OkHttpClient httpClient = ((WolHttpClient) httpDownloader).client;
		httpClient.newCall(authenticatedRequest).enqueue(new ResponseHandler(this, callback));
	}

	/**
	 * Returns the server's channel tags as Tag objects, skipping disabled and internal ones; a tag
	 * without an index gets priority 0. A failed fetch is logged and rethrown, but a parse failure
	 * is only logged and the tags collected so far are returned.
	 */
	@Override
	public final ArrayList<Tag> getChannels() {

		String body = null;
		ArrayList<Tag> channels = new ArrayList<>();
		try {
			body = fetchBody("channeltag/grid");
			if (body == null)
				return channels;
		} catch (java.util.concurrent.TimeoutException e1) {
			throw sneakyThrow(e1);
		} catch (Exception e) {
			Log.e("ti.f", "Unhandled exception when getting channel tags", e);
			throw sneakyThrow(e);
		}

		try {
			ChannelTagList groupList = new com.google.gson.Gson().fromJson(body, ChannelTagList.class);
			if (groupList != null) {
				for (ChannelTag entry : groupList.getEntries()) {
					if (!entry.getEnabled() || entry.getInternal())
						continue;
					String id = entry.getUuid();
					String description = entry.getName();
					final Integer priority = entry.getIndex() != null ? entry.getIndex() : 0;
					channels.add(new Tag(null, priority, null, id, description, null));
				}
			}
		} catch (Exception e) {
			Log.e("ti.f", "Unhandled exception when parsing channel tags", e);
		}
		return channels;
	}

	/**
	 * Loads every channel in one request (limit Integer.MAX_VALUE) and keeps those not explicitly
	 * disabled. When the settings list allowed tags for this provider, a channel must share at
	 * least one of them, and an empty list admits every channel. The result is sorted by channel
	 * number with ChannelComparator, and any failure is logged and rethrown.
	 */
	@Override
	public final ChannelList getChannelLookup() {

		String body = null;
		ArrayList<app.iptv.model.Channel> channels = null;
		try {
			body = fetchBody(java.lang.String.format("channel/grid?limit=%d", Integer.MAX_VALUE));
			api.tvheadend.ChannelList channelList = new com.google.gson.Gson().fromJson(body, api.tvheadend.ChannelList.class);
			java.util.Collection<String> groups = getSettings().getAllowedTags(providerId);
			channels = new ArrayList<app.iptv.model.Channel>();
			for (api.tvheadend.Channel entry : channelList.getEntries()) {
				if (entry.getEnabled() == Boolean.FALSE || groups.size() > 0 && Collections.disjoint(entry.getTags(), groups))
					continue;
				// An absolute icon URL is kept, and a relative one such as "imagecache/7" becomes
				// baseUrl + "/imagecache/7". An unparsable one is logged and the channel gets no
				// icon.
				URI iconUri = null;
				try {
					iconUri = entry.getIconPublicUrl() != null ? new URI(entry.getIconPublicUrl()) : null;
				} catch (URISyntaxException e) {
					Log.e("ti.f", "Error while parsing icon url", e);
				}
				channels.add(new app.iptv.model.Channel(entry.getUuid(), null, entry.getName(), entry.getNumber(), 0, (iconUri != null ? (iconUri.isAbsolute() ? iconUri.toString() : baseUrl + "/" + entry.getIconPublicUrl()) : null), null, null, entry.getTags().toArray(new String[0]), null, null, null, null, null, null));
			}
			Collections.sort(channels, new ChannelComparator());
		} catch (java.util.concurrent.TimeoutException e1) {
			throw sneakyThrow(e1);
		} catch (Exception e) {
			Log.e("ti.f", "Unhandled exception when getting channels", e);
			throw sneakyThrow(e);
		}
		return new ChannelList(channels);
	}

	/**
	 * Casts to WolHttpClient, the same assumption fetchBody and requestAsync make; any other
	 * downloader type fails here with ClassCastException.
	 */
	@Override
	public final ClientBase getDownloader() {
		return (WolHttpClient) httpDownloader;
	}

	/**
	 * Fetches all EPG events for one channel and maps each to a Program, converting start to
	 * milliseconds, with the duration given by (stop - start) * 1000. A timeout propagates as the
	 * declared exception, and any other failure is logged and rethrown unchecked.
	 */
	@Override
	public final EpgResult fetchChannelPrograms(String channel) throws java.util.concurrent.TimeoutException {

		String url = "epg/events/grid?channel=" + channel + "&limit=" + Integer.MAX_VALUE;
		String body = null;
		ArrayList<Program> programmes = new ArrayList<>();
		try {
			body = fetchBody(url);
			EpgEventList epgList = new com.google.gson.Gson().fromJson(body, EpgEventList.class);
			if (epgList != null) {
				for (EpgEvent epgEvent : epgList.getEntries()) {
					java.lang.String id = java.lang.String.valueOf(epgEvent.getEventId());
					String dispTitle = epgEvent.getTitle();
					Long start = epgEvent.getStart() * 1000;
					Long duration = (epgEvent.getStop() - epgEvent.getStart()) * 1000;
					// With an empty description the summary alone is used. Otherwise a non-empty
					// summary is prepended with a space, so summary "A" and description "B" give
					// "A B".
					java.lang.String description = TextUtils.isEmpty(epgEvent.getDescription()) ? epgEvent.getSummary() : (!TextUtils.isEmpty(epgEvent.getSummary()) ? epgEvent.getSummary() + " " : "") + epgEvent.getDescription();
					// The subtitle fills the sixth Program argument, the same position
					// addUpcomingTimers fills with a recording subtitle.
					String categories = epgEvent.getSubtitle();
					Long episode = epgEvent.getEpisodeNumber();
					Long season = epgEvent.getSeasonNumber();
					Integer[] contentTypes = epgEvent.getGenre();
					// Only an isNew value of exactly 1 marks a premiere; null or any other value
					// does not.
					boolean premier = epgEvent.getIsNew() != null ? epgEvent.getIsNew() == 1 : false;
					String image = epgEvent.getImage();
					String authors = null;
					String credits = null;
					Boolean hd = Boolean.FALSE;
					String includeChannels = null;
					Program programme = new Program(id, dispTitle, start, duration, description, categories, episode, season, toContentTypes(contentTypes, premier), image, authors, credits, hd, includeChannels);
					programmes.add(programme);
				}
			}
		} catch (java.util.concurrent.TimeoutException e1) {
			throw e1;
		} catch (Exception e) {
			Log.e("ti.f", "Unhandled exception when getting epg", e);
			throw sneakyThrow(e);
		}

		return new EpgResult(2, programmes);
	}

	@Override
	public final String getProviderName() {

		return "Tvheadend";
	}

	/**
	 * Creates a recording rule asynchronously and returns true once a request is queued, not when
	 * the server accepts it. With a channel id, a DVR config listing is requested first and
	 * AutorecCreateCallback takes every argument from there. Without one, a time-based rule is
	 * created directly.
	 */
	@Override
	public final boolean scheduleRecording(String programId, String channelId, String title, String description, Long startTime, Long stopTime, Integer startMargin, Integer stopMargin, Integer providerOptions, String[] includeChannels, String excludeChannels, String backendFilter, Long conflictStart, Long conflictStop, ResultCallback<RecordingEntry> callback) {

		try {
			if (channelId != null) {
				requestAsync("dvr/config/grid", null, new AutorecCreateCallback(this, channelId, programId, title, startTime, stopTime, startMargin, stopMargin, providerOptions, callback));
			} else {
				// The time-based path requires programId, title, startTime and stopTime, and
				// programId is the value sent as the rule's channel.
				if (programId != null && title != null && startTime != null && stopTime != null) {
					Calendar calendar1 = Calendar.getInstance();
					calendar1.setTimeInMillis(startTime);
					Calendar calendar2 = Calendar.getInstance();
					calendar2.setTimeInMillis(stopTime);
					TimerecCreate timerecCreate = new TimerecCreate();
					timerecCreate.setName(title);
					timerecCreate.setChannel(programId);
					// Only the local hour and minute are kept, so a start at 21:05 on any date
					// becomes "21:05". The days come from providerOptions, and null means all
					// seven.
					timerecCreate.setStart(java.lang.String.format(Locale.ROOT, "%02d:%02d", calendar1.get(Calendar.HOUR_OF_DAY), calendar1.get(Calendar.MINUTE)));
					timerecCreate.setStop(java.lang.String.format(Locale.ROOT, "%02d:%02d", calendar2.get(Calendar.HOUR_OF_DAY), calendar2.get(Calendar.MINUTE)));
					timerecCreate.setWeekdays(toWeekdays(providerOptions));
					timerecCreate.setTitle(title);
					String config = new com.google.gson.Gson().toJson(timerecCreate);
					// The JSON is URL-encoded into the conf parameter, and RecordingLookupCallback
					// receives the response along with the original details.
					requestAsync("dvr/timerec/create?conf=" + Uri.encode(config), null, new RecordingLookupCallback(this, callback, programId, title, startTime, stopTime));
				} else {
					Log.e("ti.f", "Not enough data to add schedule");
					return false;
				}
			}
		} catch (Exception e) {
			Log.e("ti.f", "Unhandled exception when adding schedule details", e);
			return false;
		}
		return true;
	}

	/**
	 * Returns recorded content as ContentItems sorted by their natural order. Only entries that
	 * have started, are not explicitly disabled, and have a file name and a non-zero size are
	 * included. Fetch or parse failures are logged and rethrown.
	 */
	@Override
	public final ArrayList<ContentItem> getChannelGroups() {

		String body = null;
		ArrayList<ContentItem> entries = new ArrayList<>();
		try {
			body = fetchBody(java.lang.String.format("dvr/entry/grid?limit=%d", Integer.MAX_VALUE));
			RecordingList recordingList = new com.google.gson.Gson().fromJson(body, RecordingList.class);
			if (recordingList != null && recordingList.getEntries() != null) {
				long currentTime = System.currentTimeMillis();
				for (Recording entry : recordingList.getEntries()) {
					if (entry.getStartReal() * 1000 > currentTime || Boolean.FALSE.equals(entry.getEnabled()) || TextUtils.isEmpty(entry.getFilename()) || entry.getFilesize() == 0)
						continue;
					long startTime = entry.getCreate() != null ? Math.max(entry.getStartReal(), entry.getCreate()) * 1000 : entry.getStartReal() * 1000;
					long stopTime = entry.getStopReal() * 1000;
					// An in-progress recording is cut at the current time: start 10:00, stop 11:00
					// and now 10:20 give 20 minutes.
					long duration = Math.min(stopTime, currentTime) - startTime;
					java.lang.String id = entry.getUuid();
					java.lang.String channel = entry.getChannel();
					java.lang.String providerHandle = entry.getAutorec() != null ? entry.getAutorec() : entry.getTimerec();
					java.lang.String title = entry.getDispTitle();
					java.lang.String description = null;
					// Subtitle and description are joined with no separator when the description
					// exists and differs from the subtitle, so "S" and "D" give "SD". Otherwise
					// the subtitle alone is used, which may be null.
					if (entry.getDispDescription() != null && (entry.getDispSubtitle() == null || !entry.getDispSubtitle().equals(entry.getDispDescription()))) {
						description  = (entry.getDispSubtitle() != null ? entry.getDispSubtitle() : "") + (entry.getDispDescription() != null ? entry.getDispDescription() : "");
					} else {
						description = entry.getDispSubtitle();
					}
					java.lang.String iconUrl = !TextUtils.isEmpty(entry.getImage()) ? entry.getImage() : null;
					// The entry's url is taken as relative to baseUrl.
					java.lang.String mediaUrl = baseUrl + "/" + entry.getUrl();
					java.lang.String[] contentGenres = toGenres(entry.getContentType());
					java.lang.String authors = null;
					java.lang.String credits = null;
					entries.add(new ContentItem(startTime, duration, null, null, id, channel, providerHandle, title, description, iconUrl, null, mediaUrl, authors, credits, contentGenres));
				}
				Collections.sort(entries);
			}
		} catch (java.util.concurrent.TimeoutException e1) {
			throw sneakyThrow(e1);
		} catch (Exception e) {
			Log.e("ti.f", "Unhandled exception when getting recordings", e);
			throw sneakyThrow(e);
		}
		return entries;
	}

	/**
	 * Runs TimerAddTask on a new thread and returns true once the thread starts; the outcome
	 * reaches callback from that task.
	 */
	@Override
	public final boolean searchPrograms(String programId, String channelId, String title, String description, Long startTime, Long stopTime, String[] includeChannels, String excludeChannels, String backendFilter, String providerOptions, Long conflictStart, Long conflictStop, ResultCallback<ProgramEntry> callback) {

		try {
			new Thread(new TimerAddTask(this, programId, channelId, startTime, stopTime, callback, title)).start();
			return true;
		} catch (Exception e) {
			Log.e("ti.f", "Unhandled exception when adding timer details", e);
			return false;
		}
	}

	/**
	 * Runs cancelRecording on a new thread, passes its boolean to callback, and returns true once
	 * the thread starts. An exception thrown inside the thread, for example by callback, is only
	 * logged.
	 */
	@Override
	public final boolean deleteRecording(String timerId, String providerHandle, boolean providerOptions, ResultCallback<Boolean> callback) {

		try {
			new Thread(new Runnable() {
				@Override
				public final void run() {
					try {
						boolean status = cancelRecording(timerId, providerHandle, providerOptions);
						callback.onResult(status);
					} catch (Exception e) {
						Log.e("ti.f", "Unhandled exception when starting to delete timers", e);
					}
				}
			}).start();
			return true;
		} catch (Exception e) {
			Log.e("ti.f", "Unhandled exception when deleting timer", e);
			return false;
		}
	}

	/**
	 * Lists recording rules from two requests in order: autorec rules first, then time-based
	 * rules, skipping any that are explicitly disabled. A failure in either request or in parsing,
	 * including a malformed time, is logged and rethrown, so no partial list is returned.
	 */
	@Override
	public final ArrayList<RecordingEntry> getRecordings() {

		String body = null;
		ArrayList<RecordingEntry> entries = new ArrayList<RecordingEntry>();
		try {
			body = fetchBody(java.lang.String.format("dvr/autorec/grid?limit=%d", Integer.MAX_VALUE));
			AutorecList autorecList = new com.google.gson.Gson().fromJson(body, AutorecList.class);
			if (autorecList != null && autorecList.getEntries() != null) {
				for (AutorecEntry entry : autorecList.getEntries()) {
					if (Boolean.FALSE.equals(entry.getEnabled()))
						continue;
					java.lang.String uuid = entry.getUuid();
					java.lang.String ref = entry.getChannel();
					// Margins arrive in minutes and are passed on in milliseconds only when
					// positive: 5 becomes 300000, while 0 or null becomes null.
					Integer startMargin = entry.getStartExtra() != null && entry.getStartExtra() > 0 ? (int) TimeUnit.MINUTES.toMillis(entry.getStartExtra()) : null;
					Integer stopMargin = entry.getStopExtra() != null && entry.getStopExtra() > 0 ? (int) TimeUnit.MINUTES.toMillis(entry.getStopExtra()) : null;
					Integer weekdays = toWeekdayMask(entry.getWeekdays());
					java.lang.String title = entry.getName();
					java.lang.String[] genres = toGenres(entry.getContentType());
					entries.add(new RecordingEntry(uuid, ref, startMargin, stopMargin, weekdays, new Program(null, title, null, null, null, null, null, null, genres, null, null, null, Boolean.FALSE, null)));
				}
			}
			body = fetchBody(java.lang.String.format("dvr/timerec/grid?limit=%d", Integer.MAX_VALUE));
			TimerecList timerecList = new com.google.gson.Gson().fromJson(body, TimerecList.class);
			if (timerecList != null && timerecList.getEntries() != null) {
				for (TimerecList.Timerec entry : timerecList.getEntries()) {
					if (Boolean.FALSE.equals(entry.getEnabled()))
						continue;
					Long startTime = null;
					Long stopTime = null;
					// A "HH:mm" start is placed on today's date in local time. The duration is
					// computed only when the stop also has a colon; otherwise it stays null.
					if (entry.getStart() != null && entry.getStart().contains(":")) {
						String[] startHourMinute = entry.getStart().split(":");
						Calendar calendar = Calendar.getInstance();
						calendar.clear(Calendar.MINUTE);
						calendar.clear(Calendar.SECOND);
						calendar.clear(Calendar.MILLISECOND);
						calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startHourMinute[0]));
						calendar.set(Calendar.MINUTE, Integer.parseInt(startHourMinute[1]));
						startTime = calendar.getTimeInMillis();
						if (entry.getStop() != null && entry.getStop().contains(":")) {
							String[] stopHourMinute = entry.getStop().split(":");
							calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(stopHourMinute[0]));
							calendar.set(Calendar.MINUTE, Integer.parseInt(stopHourMinute[1]));
							stopTime = calendar.getTimeInMillis();
							// stopTime now holds the window length, not an end time. 23:30 to
							// 00:30 gives -23 hours, which the next step turns into 1 hour, and
							// equal start and stop give 24 hours.
							stopTime -= startTime;
							if (stopTime <= 0) // a window past midnight ends the next day
								stopTime += TimeUnit.DAYS.toMillis(1);
						}
					}
					java.lang.String uuid = entry.getUuid();
					java.lang.String ref = entry.getChannel();
					Integer weekdays = toWeekdayMask(entry.getWeekdays());
					java.lang.String title = entry.getName();
					// The fourth Program argument therefore gets a duration, matching how the
					// other Program builders here pass stop minus start.
					entries.add(new RecordingEntry(uuid, ref, null, null, weekdays, new Program(null, title, startTime, stopTime, null, null, null, null, null, null, null, null, Boolean.FALSE, null)));
				}
			}
		} catch (java.util.concurrent.TimeoutException e1) {
			throw sneakyThrow(e1);
		} catch(Exception e) {
			Log.e("ti.f", "Unhandled exception when getting schedules", e);
			throw sneakyThrow(e);
		}
		return entries;
	}

	/**
	 * Updates an existing autorec rule identified by providerHandle through idnode/save and
	 * returns true once the request is queued; ScheduleFetchCallback receives the reply. A null
	 * providerOptions writes all seven weekdays, because toWeekdays expands null that way.
	 */
	@Override
	public final boolean requestRecording(String providerHandle, Long startTime, Long stopTime, Integer startMargin, Integer stopMargin, Integer providerOptions, final SetupObserver callback) {

		try {
			AutorecUpdate recording = new AutorecUpdate();
			recording.setUuid(providerHandle);
			recording.setWeekdays(toWeekdays(providerOptions));
			// Margins go back from milliseconds to whole minutes, truncating, so 300000 gives 5
			// and 90000 gives 1. Null margins are set as null, and a null start or stop is not set
			// at all.
			recording.setStartExtra(startMargin != null ? (int) TimeUnit.MILLISECONDS.toMinutes(startMargin) : null);
			recording.setStopExtra(stopMargin != null ? (int) TimeUnit.MILLISECONDS.toMinutes(stopMargin) : null);
			if (startTime != null) {
				Calendar calendar1 = Calendar.getInstance();
				calendar1.setTimeInMillis(startTime);
				// Start and stop keep only the local hour and minute, as in scheduleRecording.
				recording.setStart(java.lang.String.format(Locale.ROOT, "%02d:%02d", calendar1.get(Calendar.HOUR_OF_DAY), calendar1.get(Calendar.MINUTE)));
			}
			if (stopTime != null) {
				Calendar calendar2 = Calendar.getInstance();
				calendar2.setTimeInMillis(stopTime);
				recording.setStop(java.lang.String.format(Locale.ROOT, "%02d:%02d", calendar2.get(Calendar.HOUR_OF_DAY), calendar2.get(Calendar.MINUTE)));
			}
			java.lang.String config = new com.google.gson.Gson().toJson(recording);
			requestAsync("idnode/save?node=" + config, null, new ScheduleFetchCallback(this, callback, providerHandle));
			return true;
		} catch (Exception e) {
			Log.e("ti.f", "Unhandled exception when editing schedule", e);
			return false;
		}
	}

	/**
	 * Requests server info, and ServerInfoCallback reports the status code and software version to
	 * callback. Returns true once the request is queued.
	 */
	@Override
	public final boolean loadSchedules(EventListener<RequestParams> callback) {

		try {
			requestAsync("serverinfo",  null, new ServerInfoCallback(callback));
			return true;
		} catch (Exception e) {
			Log.e("ti.f", "Unhandled exception when getting server details", e);
			return false;
		}
	}

	/**
	 * Requests the capability list, which CapabilitiesCallback turns into a BackendCapabilities or
	 * null for callback.
	 */
	@Override
	public final boolean loadCategories(ResultCallback<BackendCapabilities> callback) {

		try {
			requestAsync("config/capabilities", null, new CapabilitiesCallback(callback));
			return true;
		} catch (Exception e) {
			Log.e("ti.f", "Unhandled exception when getting capabilities", e);
			return false;
		}
	}

	/**
	 * A null callback means nothing is reported. The Programme delivered is null if
	 * buildStreamDetails failed.
	 */
	@Override
	public final boolean loadEpgEntries(String channel, ResultCallback<Programme> callback) {

		try {
			// With no wake-on-LAN address for this provider, the URL is built straight away on a new
			// thread. Otherwise a capabilities request is made first, and the URL is delivered
			// whatever status it returns.
			if (getSettings().getWakeOnLanMacAddress(providerId, null) == null) {
				new Thread(new Runnable() {
					@Override
					public final void run() {
						if (callback != null)
							callback.onResult(buildStreamDetails(TvheadendProvider.this, channel));
					}
				}).start();
			} else {
				requestAsync("config/capabilities", 1, new StatusListener() {
					@Override
					public final void onStatus(int statusCode, String responseBody) {
						if (callback != null)
							callback.onResult(buildStreamDetails(TvheadendProvider.this, channel));
					}
				});
			}
			return true;
		} catch (Exception e) {
			Log.e("ti.f", "Unhandled exception when getting stream details", e);
			return false;
		}
	}

	/**
	 * Fetches all upcoming DVR entries and converts them with addUpcomingTimers; failures are
	 * logged and rethrown.
	 */
	@Override
	public final ArrayList<ProgramEntry> getProgramsList() {

		ArrayList<ProgramEntry> entries = new ArrayList<>();
		String body = null;

		try {
			body = fetchBody(String.format("dvr/entry/grid_upcoming?limit=%d", Integer.MAX_VALUE));
			RecordingList recordingList = new com.google.gson.Gson().fromJson(body, RecordingList.class);
			addUpcomingTimers(recordingList, entries);
		} catch (java.util.concurrent.TimeoutException e1) {
			throw sneakyThrow(e1);
		} catch (Exception e) {
			Log.e("ti.f", "Unhandled exception when getting timers", e);
			throw sneakyThrow(e);
		}

		return entries;
	}

	/**
	 * Reports true without contacting the server.
	 */
	@Override
	public final boolean isAuthenticated() {

		return true;
	}

	@Override
	public final boolean loadImages(String uuid, BillingResultHandler handler) {

		throw new UnsupportedOperationException();
	}

	@Override
	public final boolean loadSettings(SyncResultCallback callback) {

		String url = normalizedUrl;
		try {
			if (TextUtils.isEmpty(url)) {
				callback.onResult(12);
				return true;
			}
			Uri uri = Uri.parse(url);
			int port = uri.getPort() != -1 ? uri.getPort() : flags;
			if (port == 0) {
				callback.onResult(13);
				return true;
			}
			return loadSchedules(new KeyInterceptor(callback, 1));
		} catch (Exception e) {
			Log.e("ti.f", "Unhandled exception when validating", e);
			return false;
		}
	}

	/**
	 * Removes the DVR entry with the given UUID through a blocking dvr/entry/remove request, and
	 * true means the request succeeded. A timeout or other failure gives false, and only the
	 * latter is logged.
	 */
	@Override
	public final boolean supportsChannel(String provider) {

		try {
			fetchBody("dvr/entry/remove?uuid=" + provider);
		} catch (java.util.concurrent.TimeoutException te) { 
			return false;
		} catch (Exception e) {
			Log.e("ti.f", "Unhandled exception when deleting recording", e);
			return false;
		}
		return true;
	}

	/**
	 * Blocking removal with three outcomes. With providerOptions set, the rule whose UUID is
	 * providerId is deleted outright. Otherwise the entry timerId is looked up with
	 * findProgramById: if it belongs to a schedule, it is only disabled through idnode/save,
	 * leaving the rule in place; if not, it is cancelled. A missing id logs and returns false.
	 */
	@Override
	public final boolean cancelRecording(String timerId, String providerId, boolean providerOptions) {

		// The providerId parameter hides the inherited providerId field used elsewhere in this
		// class, so here it is the rule UUID.
		try {
			if (providerOptions) {
				if (providerId == null) {
					Log.e("ti.f", "Not enough data to delete schedule");
					return false;
				}
				fetchBody("idnode/delete?uuid=" + providerId);
			} else {
				if (timerId == null) {
					Log.e("ti.f", "Not enough data to delete timer");
					return false;
				}
				ProgramEntry program = findProgramById(timerId);
				if (program != null && program.scheduleId != null) {
					NodeEnableRequest timerToggle = new NodeEnableRequest();
					timerToggle.setUuid(timerId);
					timerToggle.setEnabled(Boolean.FALSE);
					String config = new com.google.gson.Gson().toJson(timerToggle);
					fetchBody("idnode/save?node=" + config);
				} else {
					fetchBody("dvr/entry/cancel?uuid=" + timerId);
				}
			}
		} catch (java.util.concurrent.TimeoutException te) { 
			return false;
		} catch (Exception e) {
			Log.e("ti.f", "Unhandled exception when deleting timer", e);
			return false;
		}
		return true;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call sites, so the unchecked cast is erased and
		// the original exception, such as a TimeoutException, propagates unchanged. The
		// RuntimeException return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}

}
