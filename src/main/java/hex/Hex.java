/*
 * Wraps the shared codec call so that any exception it throws reaches callers as a
 * HexDecodeException, with the original exception kept as its cause.
 */
package hex;

import com.google.android.gms.internal.measurement.e0_2;

public final class Hex {
	public static final e0_2 codec = new e0_2(3);

	public static byte[] decode(String input) {
		try {
			// A null input throws NullPointerException at input.length(), and the catch below
			// wraps that too.
			return codec.c(input.length(), input);
		} catch (Exception e) {
			HexDecodeException decodeException = new HexDecodeException(
					"exception decoding Hex string: "+e.getMessage());
			decodeException.cause = e;
			throw decodeException;
		}
	}	

}
