package digest;

import org.bouncycastle.crypto.digests.KeccakDigest;

/**
 * Keccak sponge shared by SHA-3 and SHAKE: bcprov's KeccakDigest absorbs and permutes, and each
 * subclass adds its domain suffix before squeezing.
 */
public abstract class SpongeDigest
    extends KeccakDigest
{
    /**
     * The bit length the sponge was built for: the output size of SHA-3, the strength of SHAKE.
     */
    protected final int outputLength;

    protected SpongeDigest(int bitLength)
    {
        super(bitLength);
        this.outputLength = bitLength;
    }

    /**
     * Writes the digest at outOff and resets the state; returns the number of bytes written.
     */
    public abstract int doFinal(int outOff, byte[] out);

    /**
     * KeccakDigest's own finish would skip the subclass's domain suffix.
     */
    @Override
    public final int doFinal(byte[] out, int outOff)
    {
        return doFinal(outOff, out);
    }

    /**
     * Pads the absorbed input on first use, then draws the given number of bits into out.
     */
    protected final void squeezeBits(long bits, byte[] out, int outOff)
    {
        squeeze(out, outOff, bits);
    }
}
