/*
 * Computes an MD5 hash over input supplied as 32-bit words. Each update call stores one word in
 * wordBuffer, and every sixteenth word triggers processBlock, which mixes the block into the four
 * chaining values stateA to stateD and clears the buffer. setBitLength places a 64-bit length in
 * words 14 and 15. digest calls the inherited finish, writes the four state words as 16 output
 * bytes and resets. copy, restore and copyStateFrom duplicate the chaining values, buffer and fill
 * count together with the base state held by GeneralDigest.
 */
package crypto.digest;

import androidx.datastore.preferences.protobuf.f_2;

import crypto.ServicePurpose;
import crypto.ServiceRegistrar;
import util.Copyable;

/**
 * Implementation of the MD5 message digest.
 * <p>
 * MD5 is a byte oriented algorithm, producing a 128 bit hash value from a variable length
 * message.
 * </p>
 * Based on GeneralDigest
 */
public final class MD5Digest
    extends GeneralDigest
{
    /**
     * Four 32-bit chaining values carried from block to block; reset sets their starting values
     * and processBlock adds each block's result into them.
     */
    public int     stateA;
    public int     stateB;
    public int     stateC;
    public int     stateD;

    /**
     * Number of words already stored in wordBuffer for the current block. Between calls it stays
     * within 0 to 15, because reaching 16 triggers processBlock, which sets it back to 0.
     */
    public int     bufferLength;
    /**
     * Sixteen 32-bit words forming one block; null in an instance made by the copy constructor
     * until copy assigns it.
     */
    public int[]   wordBuffer;

    /**
     * Standard constructor
     */
    public MD5Digest()
    {
        super(ServicePurpose.ANY);
        // Allocated before reset runs, since reset zeroes every element and would fail on a null
        // array.
        wordBuffer = new int[16];

        // createDigest only reads the digest length and name before returning a NullDigest, so
        // this check happens before reset sets the chaining values.
        ServiceRegistrar.check(DigestFactory.createDigest(this));

        reset();
    }

    /**
     * Copy constructor, only the base state is taken over here.
     */
    public MD5Digest(GeneralDigest other)
    {
        // wordBuffer stays null and the chaining values stay zero here, so the instance needs a
        // buffer and a copyStateFrom call, as copy does, before use.
        super(other);
    }

    public static int f(int u, int v, int w)
    {
        // Bitwise choose: each result bit comes from v where u has a 1 and from w where u has a 0;
        // for u=1100, v=1010, w=0110 in binary the result is 1010.
        return (u & v) | (~u & w);
    }

    public static int g(int u, int v, int w)
    {
        // Choose with w as selector: bits come from u where w is 1 and from v where w is 0; for
        // u=1010, v=0101, w=1100 the result is 1001.
        return (u & w) | (v & ~w);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getAlgorithmName()
    {
        return "MD5";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getDigestLength()
    {
        // Bytes written by digest: four 32-bit state words.
        return 16;
    }

    @Override
    public final Copyable copy()
    {
        // The copy constructor leaves wordBuffer null, so a fresh array is needed before
        // copyStateFrom's arraycopy writes into it.
        MD5Digest copy = new MD5Digest(this);
        copy.wordBuffer = new int[16];

        copy.copyStateFrom(this);

        return copy;
    }

    @Override
    public final void restore(Copyable other)
    {
        // Throws ClassCastException unless other is an MD5Digest; the whole word buffer and its
        // fill count are overwritten.
        copyStateFrom((MD5Digest)other);
    }

    @Override
    public final void setBitLength(long byteLength)
    {
        // Only 15 is possible here, since bufferLength stays below 16. Words 14 and 15 must be
        // free for the length, so a block holding 15 words is processed first and the length goes
        // into an otherwise empty block. With 14 words stored, the length fits in the same block.
        if (bufferLength > 14)
        {
            processBlock();
        }

        // The 64-bit value is split low half first: 0x100000005 puts 5 in word 14 and 1 in word
        // 15. bufferLength is left unchanged.
        wordBuffer[14] = (int)(byteLength);
        wordBuffer[15] = (int)(byteLength >>> 32);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int digest(int inOff, byte[] out)
    {
        finish();

        // The four state words fill 16 bytes starting at out[inOff], at inOff, inOff+4, inOff+8
        // and inOff+12; inOff is the output offset here.
        f_2.v(out, stateA, inOff);
        f_2.v(out, stateB, inOff + 4);
        f_2.v(out, stateC, inOff + 8);
        f_2.v(out, stateD, inOff + 12);

        // Resetting after output leaves the object ready for a new message; the result exists only
        // in out.
        reset();

        return 16;
    }

    /**
     * reset the chaining variables
     */
    @Override
    public final void reset()
    {
        // super.reset clears the state kept by GeneralDigest; the MD5 fields below are cleared
        // separately.
        super.reset();

        /*
         * initial chaining values
         */
        stateA = 0x67452301;
        stateB = 0xefcdab89;
        stateC = 0x98badcfe;
        stateD = 0x10325476;

        bufferLength = 0;

        // Clearing here as well as in processBlock means a reset in the middle of a block discards
        // any words already stored.
        for (int i = 0; i != wordBuffer.length; i++)
        {
            wordBuffer[i] = 0;
        }
    }

    //
    // round 1 left rotates
    //
    private static final int S11 = 7;
    private static final int S12 = 12;
    private static final int S13 = 17;
    private static final int S14 = 22;

    //
    // round 2 left rotates
    //
    private static final int S21 = 5;
    private static final int S22 = 9;
    private static final int S23 = 14;
    private static final int S24 = 20;

    //
    // round 3 left rotates
    //
    private static final int S31 = 4;
    private static final int S32 = 11;
    private static final int S33 = 16;
    private static final int S34 = 23;

    //
    // round 4 left rotates
    //
    private static final int S41 = 6;
    private static final int S42 = 10;
    private static final int S43 = 15;
    private static final int S44 = 21;

    //
    // 32 bit left rotation.
    //
    private static int rotateLeft(
            int     x,
            int     n)
    {
        // For each shift used here (4 to 23), bits pushed out on the left return on the right;
        // rotating 0x80000001 by 4 gives 0x00000018.
        return (x << n) | (x >>> (32 - n));
    }

    @Override
    public final void processBlock()
    {
        // Works on local copies, so stateA to stateD change only once, at the end, after all 64
        // steps.
        int    a = stateA;
        int    b = stateB;
        int    c = stateC;
        int    d = stateD;

        //
        // Round 1 - f
        //
        a = rotateLeft(a + f(b, c, d) + wordBuffer[0] + 0xd76aa478, S11) + b;
        // Every step follows one pattern: add the round function of the other three variables, one
        // buffer word and a step constant, rotate, then add the following variable. int sums wrap
        // modulo 2^32. Round 1 reads words 0 to 15 in order.
        d = rotateLeft(d + f(a, b, c) + wordBuffer[1] + 0xe8c7b756, S12) + a;
        c = rotateLeft(c + f(d, a, b) + wordBuffer[2] + 0x242070db, S13) + d;
        b = rotateLeft(b + f(c, d, a) + wordBuffer[3] + 0xc1bdceee, S14) + c;
        a = rotateLeft(a + f(b, c, d) + wordBuffer[4] + 0xf57c0faf, S11) + b;
        d = rotateLeft(d + f(a, b, c) + wordBuffer[5] + 0x4787c62a, S12) + a;
        c = rotateLeft(c + f(d, a, b) + wordBuffer[6] + 0xa8304613, S13) + d;
        b = rotateLeft(b + f(c, d, a) + wordBuffer[7] + 0xfd469501, S14) + c;
        a = rotateLeft(a + f(b, c, d) + wordBuffer[8] + 0x698098d8, S11) + b;
        d = rotateLeft(d + f(a, b, c) + wordBuffer[9] + 0x8b44f7af, S12) + a;
        c = rotateLeft(c + f(d, a, b) + wordBuffer[10] + 0xffff5bb1, S13) + d;
        b = rotateLeft(b + f(c, d, a) + wordBuffer[11] + 0x895cd7be, S14) + c;
        a = rotateLeft(a + f(b, c, d) + wordBuffer[12] + 0x6b901122, S11) + b;
        d = rotateLeft(d + f(a, b, c) + wordBuffer[13] + 0xfd987193, S12) + a;
        c = rotateLeft(c + f(d, a, b) + wordBuffer[14] + 0xa679438e, S13) + d;
        b = rotateLeft(b + f(c, d, a) + wordBuffer[15] + 0x49b40821, S14) + c;

        //
        // Round 2 - g
        //
        a = rotateLeft(a + g(b, c, d) + wordBuffer[1] + 0xf61e2562, S21) + b;
        // Round 2 reads words starting at 1 and advancing by 5 modulo 16: 1, 6, 11, 0, 5 and so
        // on.
        d = rotateLeft(d + g(a, b, c) + wordBuffer[6] + 0xc040b340, S22) + a;
        c = rotateLeft(c + g(d, a, b) + wordBuffer[11] + 0x265e5a51, S23) + d;
        b = rotateLeft(b + g(c, d, a) + wordBuffer[0] + 0xe9b6c7aa, S24) + c;
        a = rotateLeft(a + g(b, c, d) + wordBuffer[5] + 0xd62f105d, S21) + b;
        d = rotateLeft(d + g(a, b, c) + wordBuffer[10] + 0x02441453, S22) + a;
        c = rotateLeft(c + g(d, a, b) + wordBuffer[15] + 0xd8a1e681, S23) + d;
        b = rotateLeft(b + g(c, d, a) + wordBuffer[4] + 0xe7d3fbc8, S24) + c;
        a = rotateLeft(a + g(b, c, d) + wordBuffer[9] + 0x21e1cde6, S21) + b;
        d = rotateLeft(d + g(a, b, c) + wordBuffer[14] + 0xc33707d6, S22) + a;
        c = rotateLeft(c + g(d, a, b) + wordBuffer[3] + 0xf4d50d87, S23) + d;
        b = rotateLeft(b + g(c, d, a) + wordBuffer[8] + 0x455a14ed, S24) + c;
        a = rotateLeft(a + g(b, c, d) + wordBuffer[13] + 0xa9e3e905, S21) + b;
        d = rotateLeft(d + g(a, b, c) + wordBuffer[2] + 0xfcefa3f8, S22) + a;
        c = rotateLeft(c + g(d, a, b) + wordBuffer[7] + 0x676f02d9, S23) + d;
        b = rotateLeft(b + g(c, d, a) + wordBuffer[12] + 0x8d2a4c8a, S24) + c;

        //
        // Round 3 - h
        //
        a = rotateLeft(a + (b ^ c ^ d) + wordBuffer[5] + 0xfffa3942, S31) + b;
        // Round 3 uses the XOR of the three variables and reads words starting at 5 and stepping
        // by 3: 5, 8, 11, 14, 1.
        d = rotateLeft(d + (a ^ b ^ c) + wordBuffer[8] + 0x8771f681, S32) + a;
        c = rotateLeft(c + (d ^ a ^ b) + wordBuffer[11] + 0x6d9d6122, S33) + d;
        b = rotateLeft(b + (c ^ d ^ a) + wordBuffer[14] + 0xfde5380c, S34) + c;
        a = rotateLeft(a + (b ^ c ^ d) + wordBuffer[1] + 0xa4beea44, S31) + b;
        d = rotateLeft(d + (a ^ b ^ c) + wordBuffer[4] + 0x4bdecfa9, S32) + a;
        c = rotateLeft(c + (d ^ a ^ b) + wordBuffer[7] + 0xf6bb4b60, S33) + d;
        b = rotateLeft(b + (c ^ d ^ a) + wordBuffer[10] + 0xbebfbc70, S34) + c;
        a = rotateLeft(a + (b ^ c ^ d) + wordBuffer[13] + 0x289b7ec6, S31) + b;
        d = rotateLeft(d + (a ^ b ^ c) + wordBuffer[0] + 0xeaa127fa, S32) + a;
        c = rotateLeft(c + (d ^ a ^ b) + wordBuffer[3] + 0xd4ef3085, S33) + d;
        b = rotateLeft(b + (c ^ d ^ a) + wordBuffer[6] + 0x04881d05, S34) + c;
        a = rotateLeft(a + (b ^ c ^ d) + wordBuffer[9] + 0xd9d4d039, S31) + b;
        d = rotateLeft(d + (a ^ b ^ c) + wordBuffer[12] + 0xe6db99e5, S32) + a;
        c = rotateLeft(c + (d ^ a ^ b) + wordBuffer[15] + 0x1fa27cf8, S33) + d;
        b = rotateLeft(b + (c ^ d ^ a) + wordBuffer[2] + 0xc4ac5665, S34) + c;

        //
        // Round 4 - k
        //
        a = rotateLeft(a + (c ^ (b | (d ^ -1))) + wordBuffer[0] + 0xf4292244, S41) + b;
        // x ^ -1 equals ~x, so the round 4 function in the first step is c ^ (b | ~d); words start
        // at 0 and step by 7: 0, 7, 14, 5, 12.
        d = rotateLeft(d + (b ^ (a | (c ^ -1))) + wordBuffer[7] + 0x432aff97, S42) + a;
        c = rotateLeft(c + (a ^ (d | (b ^ -1))) + wordBuffer[14] + 0xab9423a7, S43) + d;
        b = rotateLeft(b + (d ^ (c | (a ^ -1))) + wordBuffer[5] + 0xfc93a039, S44) + c;
        a = rotateLeft(a + (c ^ (b | (d ^ -1))) + wordBuffer[12] + 0x655b59c3, S41) + b;
        d = rotateLeft(d + (b ^ (a | (c ^ -1))) + wordBuffer[3] + 0x8f0ccc92, S42) + a;
        c = rotateLeft(c + (a ^ (d | (b ^ -1))) + wordBuffer[10] + 0xffeff47d, S43) + d;
        b = rotateLeft(b + (d ^ (c | (a ^ -1))) + wordBuffer[1] + 0x85845dd1, S44) + c;
        a = rotateLeft(a + (c ^ (b | (d ^ -1))) + wordBuffer[8] + 0x6fa87e4f, S41) + b;
        d = rotateLeft(d + (b ^ (a | (c ^ -1))) + wordBuffer[15] + 0xfe2ce6e0, S42) + a;
        c = rotateLeft(c + (a ^ (d | (b ^ -1))) + wordBuffer[6] + 0xa3014314, S43) + d;
        b = rotateLeft(b + (d ^ (c | (a ^ -1))) + wordBuffer[13] + 0x4e0811a1, S44) + c;
        a = rotateLeft(a + (c ^ (b | (d ^ -1))) + wordBuffer[4] + 0xf7537e82, S41) + b;
        d = rotateLeft(d + (b ^ (a | (c ^ -1))) + wordBuffer[11] + 0xbd3af235, S42) + a;
        c = rotateLeft(c + (a ^ (d | (b ^ -1))) + wordBuffer[2] + 0x2ad7d2bb, S43) + d;
        b = rotateLeft(b + (d ^ (c | (a ^ -1))) + wordBuffer[9] + 0xeb86d391, S44) + c;

        // Adding the block result into the chaining values, rather than replacing them, carries
        // every earlier block forward.
        stateA += a;
        stateB += b;
        stateC += c;
        stateD += d;

        //
        // reset the offset and clean out the word buffer.
        //
        bufferLength = 0;
        // processBlock reads all sixteen words, so clearing them makes any word not refilled for
        // the next block read as zero. For example, setBitLength writes only words 14 and 15.
        for (int i = 0; i != wordBuffer.length; i++)
        {
            wordBuffer[i] = 0;
        }
    }

    /**
     * add one little-endian word of the input to the word buffer.
     *
     * @param inOff the offset of the word in the input.
     * @param in the input bytes.
     */
    @Override
    public final void update(
            int     inOff,
            byte[]  in)
    {
        // One call adds one word. The sixteenth fills the block, and processBlock folds it into
        // the state at once, which keeps bufferLength below 16.
        wordBuffer[bufferLength++] = f_2.w(inOff, in);

        if (bufferLength == 16)
        {
            processBlock();
        }
    }

    public final void copyStateFrom(MD5Digest other)
    {
        // copyBaseState copies the GeneralDigest part; the fields below cover the MD5 part.
        copyBaseState(other);

        this.stateA = other.stateA;
        this.stateB = other.stateB;
        this.stateC = other.stateC;
        this.stateD = other.stateD;

        // Copies all of other's words, not only the filled ones, so this wordBuffer must already
        // exist with room for them. An instance made only by the copy constructor has no buffer.
        System.arraycopy(other.wordBuffer, 0, wordBuffer, 0, other.wordBuffer.length);
        this.bufferLength = other.bufferLength;
    }
}
