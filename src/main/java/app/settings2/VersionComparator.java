package app.settings2;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compare version strings. See {@link #compareVersions(String, String)} for
 * details on the comparison algorithm.
 *
 */
public class VersionComparator<T> implements Comparator<T>, Serializable {
	public VersionComparator() {
	}

	/**
	 * Compares version a to version b.
	 *
	 * @param a first version; only values of type {@link String} are compared,
	 *          anything else compares as equal
	 * @param b second version
	 * @return negative if a &lt; b, positive if a &gt; b and zero if equal
	 */
	@Override
	public int compare(T a, T b) {
		String aVersion = null;
		String bVersion = null;

		if (a instanceof String) {
			aVersion = (String) a;
			bVersion = (String) b;
		}

		return compareVersions(aVersion, bVersion);
	}

	/**
	 * Compares two version strings. Use this instead of
	 * {@link String#compareTo(String)} for a non-lexicographical comparison that
	 * works for version strings. e.g. "1.10".compareTo("1.6").
	 *
	 * @param version1 a string of ordinal numbers separated by decimal points.
	 * @param version2 a string of ordinal numbers separated by decimal points.
	 * @return The result is a negative integer if version1 precedes version2. The
	 *         result is a positive integer if version1 follows version2. The
	 *         result is zero if the strings are equal.
	 */
	public static int compareVersions(String version1, String version2) {
		if (version1 == null && version2 == null) {
			return 0;
		} else if (version1 == null && version2 != null) {
			return -1;
		} else if (version1 != null && version2 == null) {
			return 1;
		}

		int index1 = 0;
		int index2 = 0;
		int result = 0;
		int len1 = version1.length();
		int len2 = version2.length();

		while ((result == 0) && (index1 < len1) && (index2 < len2)) {
			String part1 = nextChunk(version1, len1, index1);
			String part2 = nextChunk(version2, len2, index2);

			index1 += part1.length();
			index2 += part2.length();

			if (isDigit(part1.charAt(0)) && isDigit(part2.charAt(0))) {
				int value1 = part1.length();
				int value2 = part2.length();
				result = value1 - value2;

				if (result == 0) {
					for (int i = 0; i < value1; i++) {
						result = part1.charAt(i) - part2.charAt(i);

						if (result != 0) {
							break;
						}
					}
				}
			} else {
				result = part1.compareTo(part2);
			}
		}

		return (result != 0) ? result : len1 - len2;
	}

	public static String nextChunk(String text, int length, int offset) {
		StringBuilder builder = new StringBuilder();
		char ch = text.charAt(offset);

		builder.append(ch);
		offset++;

		if (isDigit(ch)) {
			while (offset < length) {
				ch = text.charAt(offset);

				if (!isDigit(ch)) {
					break;
				}

				builder.append(ch);
				offset++;
			}
		} else {
			while (offset < length) {
				ch = text.charAt(offset);

				if (isDigit(ch)) {
					break;
				}

				builder.append(ch);
				offset++;
			}
		}

		return builder.toString();
	}

	public static boolean isDigit(char ch) {
		return ch >= 48 && ch <= 57;
	}
}
