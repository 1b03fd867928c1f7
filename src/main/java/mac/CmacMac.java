package mac;

import crypto.CipherParameters;
import crypto.Mac2;
import ciphers.BlockCipher;

/**
 * <p>
 * CMAC.
 * </p>
 * <p>
 * An incomplete last block is padded with 0x80 and zero bytes and XORed with
 * the second subkey; a complete last block is XORed with the first subkey.
 * </p>
 */
public final class CmacMac implements Mac2 {
	public byte[] rb;

	public byte[] buffer, workBuffer, subkey1, subkey2, macOutput;
	public BlockCipher cipher;
	public int bufferOffset, macSize;

	@Override
	public void init(CipherParameters params) {
		cipher.init(true, params);

		// L is the encryption of the zero block
		byte[] encryptedZero = new byte[workBuffer.length];
		cipher.processBlock(0, 0, workBuffer, encryptedZero);

		// The two subkeys derived from L
		subkey1 = generateSubkey(encryptedZero); // Used when the last block is complete
		subkey2 = generateSubkey(subkey1); // Used when the last block is padded

		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = 0;
		}

		cipher.reset();

		bufferOffset = 0;
	}

	@Override
	public int getMacSize() {
		return macSize;
	}

	@Override
	public void updateByte(byte in) {
		if (bufferOffset == buffer.length) {
			cipher.processBlock(0, 0, buffer, macOutput);

			bufferOffset = 0;
		}

		buffer[bufferOffset++] = in;
	}

	@Override
	public void update(byte[] in, int inOff, int len) {
		if (len < 0) {
			throw new IllegalArgumentException("Can't have a negative input length!");
		}

		int gapLen = cipher.engine.getBlockSize() - bufferOffset;

		if (len > gapLen) {
			System.arraycopy(in, inOff, buffer, bufferOffset, gapLen);

			cipher.processBlock(0, 0, buffer, macOutput);

			bufferOffset = 0;
			len -= gapLen;
			inOff += gapLen;

			while (len > cipher.engine.getBlockSize()) {
				cipher.processBlock(inOff, 0, in, macOutput);

				len -= cipher.engine.getBlockSize();
				inOff += cipher.engine.getBlockSize();
			}
		}

		System.arraycopy(in, inOff, buffer, bufferOffset, len);

		bufferOffset += len;
	}

	@Override
	public int doFinal(byte[] out) {
		boolean paddingNeeded = cipher.engine.getBlockSize() == bufferOffset ? false : true;

		if (paddingNeeded) {
			// Padding requires one bit plus as many zeros as needed to fill the block.
			// Sets byte at bufferOffset to be 0b10000000
			buffer[bufferOffset] = (byte) 0x80;
			// Sets the rest of the bytes after bufferOffset to 0
			for (bufferOffset++; bufferOffset < buffer.length; bufferOffset++) {
				buffer[bufferOffset] = 0;
			}
		}

		byte[] toUse = paddingNeeded ? subkey2 : subkey1;
		// Xor operation with toUse for each byte
		for (int k = 0; k < macOutput.length; k++)
			buffer[k] ^= toUse[k];
		// Then encode
		cipher.processBlock(0, 0, buffer, macOutput);

		System.arraycopy(macOutput, 0, out, 0, macSize);

		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = 0;
		}

		bufferOffset = 0;

		cipher.reset();

		return macSize;
	}

	public byte[] generateSubkey(byte[] k) {
		byte[] ret = new byte[k.length];
		int b, carry = 0;
		// Shift every element to calculate K1.
		// K1 = L << 1 and K2 = K1 << 1
		for (int i = k.length; --i >= 0;) {
			b = k[i] & 0xff;
			// Handle and store carry using variable
			ret[i] = (byte) ((b << 1) | carry);
			carry = (b >>> 7) & 0x1;
		}

		carry = -carry & 0xff;
		// Get 3 last bytes and xor them
		ret[ret.length - 3] ^= ((rb[1] & carry));
		ret[ret.length - 2] ^= ((rb[2] & carry));
		ret[ret.length - 1] ^= ((rb[3] & carry));

		return ret;
	}
}
