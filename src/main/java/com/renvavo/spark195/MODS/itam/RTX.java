/*
 * Helpers that read the shared portal list SplashRTX.rtxrebrand. loadSources turns each entry into
 * an InputSource, and the two lookups match a URL against the configured entries. A URL matches
 * when it is equal to an entry's URL or extends it at a '/', '?' or '#' boundary, with one
 * trailing slash on the stored URL ignored.
 */
package com.renvavo.spark195.MODS.itam;

import app.epg2.InputSource;
import com.renvavo.spark195.MODS.activity.SplashRTX;

import java.util.Map;

import se.quanotec.sparkle.R;

public class RTX {
	public static boolean autoClicked;

	public static void loadSources(Map<Integer, InputSource> sources) {
		int size;
		// The map is cleared before the list is checked, so a null or empty list leaves the map
		// empty.
		sources.clear();
		// size is read once here and reused as the loop bound.
		if (SplashRTX.rtxrebrand == null || (size = SplashRTX.rtxrebrand.size()) <= 0) {
			return;
		}
		sources.clear();
		Integer xp = 80;
		for (int i = 0; i < size; i++) {
			RTXModle cr = SplashRTX.rtxrebrand.get(i) ;
			String DNSName = cr.DNSName ;
			String DNSUrl = cr.DNSUrl ;
			InputSource inputSource = new InputSource(DNSName, null, null, true, false, true, false, false, true, false, true, true, true, false, true, true, true, true, true, true, true, true, true, true, true, true, false, "http", DNSUrl, xp, true, null, false, true);
			inputSource.titleRes = R.string.setup_input_host;
			inputSource.descriptionRes = R.string.setup_input_playlist_host_description;
			// Keys start at 128 and follow list order, so the third entry (i = 2) is stored under
			// 130.
			sources.put(128 + i, inputSource);
		}
	}

	/**
	 * Returns true when url equals a configured URL or extends one at a boundary, and false for a
	 * null url or a null list.
	 */
	public static boolean isConfiguredPortalUrl(String url) {
		if (url == null || SplashRTX.rtxrebrand == null) {
			return false;
		}
		for (int i = 0; i < SplashRTX.rtxrebrand.size(); i++) {
			String DNSUrl = SplashRTX.rtxrebrand.get(i).DNSUrl;
			if (DNSUrl == null || DNSUrl.length() <= 0) {
				continue;
			}
			if (url.equals(DNSUrl)) {
				return true;
			}
			String normalized = DNSUrl.endsWith("/")
					? DNSUrl.substring(0, DNSUrl.length() - 1)
					: DNSUrl;
			if (url.startsWith(normalized)) {
				int boundaryIndex = normalized.length();
				if (boundaryIndex == url.length()) {
					return true;
				}
				char boundary = url.charAt(boundaryIndex);
				if (boundary == '/' || boundary == '?' || boundary == '#') {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the name of the first entry whose URL matches by the same rule as
	 * isConfiguredPortalUrl, or the url unchanged when none matches, including when url is null.
	 */
	public static String displayNameForUrl(String url) {
		if (url == null || SplashRTX.rtxrebrand == null) {
			return url;
		}
		for (int i = 0; i < SplashRTX.rtxrebrand.size(); i++) {
			RTXModle cr = SplashRTX.rtxrebrand.get(i);
			String DNSUrl = cr.DNSUrl;
			String DNSName = cr.DNSName;
			// Entries with a null URL or a blank name are skipped, so a URL whose entry has no
			// name comes back unchanged.
			if (DNSUrl == null || DNSName == null || DNSName.length() <= 0) {
				continue;
			}
			if (url.equals(DNSUrl)) {
				return DNSName;
			}
			String normalized = DNSUrl.endsWith("/")
					? DNSUrl.substring(0, DNSUrl.length() - 1)
					: DNSUrl;
			if (url.startsWith(normalized)) {
				int boundaryIndex = normalized.length();
				if (boundaryIndex == url.length()) {
					return DNSName;
				}
				char boundary = url.charAt(boundaryIndex);
				if (boundary == '/' || boundary == '?' || boundary == '#') {
					return DNSName;
				}
			}
		}
		return url;
	}

	/**
	 * Implemented in native code.
	 */
	public static native void pushDNS(RTXArry arr, String dns);
}
