/*
 * Decodes single bits and bit trees from a byte array with the adaptive range coding used by LZMA,
 * where each probability is an 11-bit chance of a 0 bit and 1024 means even odds. Each decodeBit
 * first calls normalize, which shifts in at most one byte, so inputPos must point at unread bytes
 * before decoding starts.
 */
package app.lzma;

import java.util.Arrays;

import vg.a_2;
import vg.e_2;

public final class RangeDecoder {
	public int range = 0;
	public int code = 0;

	public final byte[] input;
	public int inputPos;

	public RangeDecoder(final a_2 buffers) {
		this.input = buffers.a(65531);

		// Start with the whole buffer marked as consumed.
		this.inputPos = this.input.length;
	}

	public static final void initProbs(final short[] probs) {
		Arrays.fill(probs, (short) 1024);
	}

	public final int decodeBit(final short[] probs, final int index) throws e_2 {
		normalize();

		final int prob = probs[index];
		// The bound splits range in proportion to prob/2048; e.g. range 0x10000000 and prob 1024
		// give bound 0x8000000, half the range.
		final int newBound = (this.range >>> 11) * prob;

		// Unsigned comparison of the code against the bound.
		if (Integer.compare(this.code ^ 0x80000000, newBound ^ 0x80000000) < 0) {
			this.range = newBound;
			// A 0 bit moves prob 1/32 of the way toward 2048, so 1024 becomes 1056; a 1 bit below
			// turns 1024 into 992.
			probs[index] = (short)
					(prob + ((2048 - prob) >>> 5));
			return 0;
		}

		this.range -= newBound;
		this.code -= newBound;
		probs[index] = (short) (prob - (prob >>> 5));
		return 1;
	}

	public final int decodeBitTree(final short[] probs) throws e_2 {
		int index = 1;

		// Each decoded bit picks a child of node index; with 8 entries three bits take index into
		// 8..15, and the return is 0..7.
		do {
			index = index << 1 | decodeBit(probs, index);
		} while (index < probs.length);

		return index - probs.length;
	}

	// Shifts in the next input byte once the range drops below 2^24.
	public final void normalize() throws e_2 {
		if ((this.range & 0xFF000000) == 0) {
			try {
				this.code = this.code << 8 | this.input[this.inputPos++] & 0xFF;
				this.range <<= 8;
			} catch (final ArrayIndexOutOfBoundsException e) {
				throw new e_2();
			}
		}
	}
}
