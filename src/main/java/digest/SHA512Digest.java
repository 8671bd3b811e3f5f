/*
 * Computes 64-byte SHA-512 digests over the eight 64-bit chaining words kept by LongDigest.
 * Creating an instance and copying one both run the strength and constraint checks. doFinal
 * completes padding, writes the words out big-endian and resets, so the instance can be reused.
 */
package digest;

import crypto.ConstraintChecker;
import org.bouncycastle.util.Pack;
import state.Restorable;
import util.SecurityStrength;

/**
 * SHA-512 digest.
 */
public final class SHA512Digest
    extends LongDigest
{
    public SHA512Digest()
    {
        SecurityStrength.checkStrength(256, this);
        ConstraintChecker.check();

        reset();
    }

    @Override
    public final Restorable copy()
    {
        // The copy constructor runs no checks, so they are applied to the new copy here.
        SHA512Digest copy = new SHA512Digest(this);

        SecurityStrength.checkStrength(256, copy);
        ConstraintChecker.check();

        return copy;
    }

    @Override
    public final int doFinal(int outOff, byte[] out)
    {
        finish();

        // Each word takes 8 bytes, h0 at outOff through h7 at outOff+56, so out needs 64 bytes
        // from outOff.
        Pack.longToBigEndian(h0, out, outOff);
        Pack.longToBigEndian(h1, out, outOff + 8);
        Pack.longToBigEndian(h2, out, outOff + 16);
        Pack.longToBigEndian(h3, out, outOff + 24);
        Pack.longToBigEndian(h4, out, outOff + 32);
        Pack.longToBigEndian(h5, out, outOff + 40);
        Pack.longToBigEndian(h6, out, outOff + 48);
        Pack.longToBigEndian(h7, out, outOff + 56);

        reset();

        return 64;
    }

    @Override
    public final String getAlgorithmName()
    {
        return "SHA-512";
    }

    @Override
    public final int getDigestSize()
    {
        return 64;
    }

    @Override
    public final void restore(Restorable t)
    {
        // The cast throws ClassCastException if t is any other Restorable type.
        copyFrom((SHA512Digest)t);
    }

    @Override
    public final void reset()
    {
        // The LongDigest reset runs first, then the chaining words are reloaded.
        super.reset();

        /*
         * SHA-512 initial hash value The first 64 bits of the fractional parts of the square roots
         * of the first eight prime numbers
         */
        h0 = 0x6A09E667F3BCC908L;
        h1 = 0xBB67AE8584CAA73BL;
        h2 = 0x3C6EF372FE94F82BL;
        h3 = 0xA54FF53A5F1D36F1L;
        h4 = 0x510E527FADE682D1L;
        h5 = 0x9B05688C2B3E6C1FL;
        h6 = 0x1F83D9ABFB41BD6BL;
        h7 = 0x5BE0CD19137E2179L;
    }

    /**
     * Copies the state of t without the strength and constraint checks that the public constructor
     * runs.
     */
    public SHA512Digest(LongDigest t)
    {
        super(t);
    }
}
