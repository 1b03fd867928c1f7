/*
 * Builds a MAC by feeding input through cipher one block at a time. The most recent block, even
 * when full, is held back in inputBuffer so that doFinal can zero-pad and process it. init must
 * run before any update; it clears the buffer and initialises the cipher for encryption. doFinal
 * copies macSize bytes out, then clears the buffer and resets the cipher.
 */
package mac;

import crypto.CipherParameters;
import crypto.Mac2;
import ciphers.BlockCipher;

/**
 * <p>
 * CBC MAC.
 * </p>
 * <p>
 * The last block is padded to the block size with zero bytes.
 * </p>
 * <p>
 * The MAC is the first 'macSize' bytes of the last cipher output, copied to
 * 'out'.
 * </p>
 */
public final class CbcMac implements Mac2 {
	public BlockCipher cipher;
	public int macSize;
	public byte[] inputBuffer, outputBuffer;
	public int bufferOffset;

	@Override
	public void init(CipherParameters params) {
		for (int i = 0; i < inputBuffer.length; i++) {
			inputBuffer[i] = (byte) 0;
		}

		bufferOffset = 0;

		cipher.reset();
		cipher.init(true, params);
	}

	@Override
	public int getMacSize() {
		return macSize;
	}

	@Override
	public void updateByte(byte in) {
		// A full buffer is flushed only when another byte arrives, so the last block always stays
		// buffered for doFinal.
		if (bufferOffset == inputBuffer.length) {
			cipher.processBlock(0, 0, inputBuffer, outputBuffer);
			bufferOffset = 0;
		}

		inputBuffer[bufferOffset++] = in;
	}

	@Override
	public void update(byte[] in, int inOff, int len) {
		if (len < 0) {
			throw new IllegalArgumentException("Can't have a negative input length!");
		}

		int gapLen = cipher.engine.getBlockSize() - bufferOffset;

		// The test is strictly greater: with a 16-byte block, offset 10 and len 6, the gap is 6,
		// so the bytes are only copied and the buffer is left full for doFinal.
		if (len > gapLen) {
			System.arraycopy(in, inOff, inputBuffer, bufferOffset, gapLen);

			cipher.processBlock(0, 0, inputBuffer, outputBuffer);

			bufferOffset = 0;
			len -= gapLen;
			inOff += gapLen;

			// Also strictly greater: if 32 bytes remain, one block is processed directly from in
			// and the last 16 are buffered.
			while (len > cipher.engine.getBlockSize()) {
				cipher.processBlock(inOff, 0, in, outputBuffer);

				len -= cipher.engine.getBlockSize();
				inOff += cipher.engine.getBlockSize();
			}
		}

		System.arraycopy(in, inOff, inputBuffer, bufferOffset, len);

		bufferOffset += len;
	}

	@Override
	public int doFinal(byte[] out) {
		// With no input at all, a whole block of zero bytes is processed.
		while (bufferOffset < cipher.engine.getBlockSize()) {
			inputBuffer[bufferOffset] = 0;

			bufferOffset++;
		}

		cipher.processBlock(0, 0, inputBuffer, outputBuffer);

		// out must have room for macSize bytes, taken from the start of the last cipher output.
		System.arraycopy(outputBuffer, 0, out, 0, macSize);

		for (int i = 0; i < inputBuffer.length; i++) {
			inputBuffer[i] = 0;
		}

		bufferOffset = 0;

		cipher.reset();

		return macSize;
	}
}
