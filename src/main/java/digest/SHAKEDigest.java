/*
 * Computes SHAKE extendable-output hashes on the sponge base. The main constructor admits
 * strengths 128 and 256. squeeze adds the SHAKE suffix bits unless squeezing has begun, extracts
 * the requested bytes and resets. doFinal is squeeze with a fixed size.
 */
package digest;

import crypto.ExtendableOutput;
import crypto.ServiceProperties;
import support.NamedProperties;

public final class SHAKEDigest
    extends SpongeDigest
    implements ExtendableOutput
{
    public SHAKEDigest(int bitStrength)
    {
        super(checkBitStrength(bitStrength));
    }

    // Skips the bit strength check.
    public SHAKEDigest(int bitStrength, int unusedFlag)
    {
        super(bitStrength);
    }

    // Validates the bit strength before the sponge state is set up.
    private static int checkBitStrength(int bitStrength)
    {
        switch (bitStrength)
        {
        case 128:
        case 256:
            break;
        default:
            throw new IllegalArgumentException("'bitStrength' " + bitStrength + " not supported for SHAKE");
        }
        return bitStrength;
    }

    @Override
    public final int doFinal(int outOff, byte[] out)
    {
        // Default size is outputLength / 4 bytes; for example 256 gives 64.
        int outLen = outputLength / 4;

        return squeeze(outOff, out, outLen);
    }

    @Override
    public final String getAlgorithmName()
    {
        return "SHAKE" + outputLength;
    }

    @Override
    public final int getDigestSize()
    {
        return outputLength / 4;
    }

    @Override
    public final ServiceProperties serviceProperties()
    {
        return new NamedProperties(getAlgorithmName(), 1);
    }

    /**
     * Returns outLen, the byte count written starting at outOff.
     */
    public final int squeeze(int outOff, byte[] out, int outLen)
    {
        if (!squeezing)
        {
            // SHAKE domain separation suffix, added once before squeezing starts
            absorbBits(0x0F, 4);
        }

        // Bytes are widened to a long bit count, so a large outLen times 8 cannot overflow int.
        squeezeBits(outLen * 8L, out, outOff);

        // The state is reset after each call.
        reset();

        return outLen;
    }
}
