/*
 * Computes SHA-3 hashes on a shared sponge base: the constructor admits only four output bit
 * lengths, and doFinal appends the SHA-3 suffix bits, squeezes the output and resets.
 */
package digest;

/**
 * SHA-3 digest.
 */
public final class SHA3Digest
    extends SpongeDigest
{
    public SHA3Digest(int bitLength)
    {
        super(checkBitLength(bitLength));
    }

    // Validates the bit length before the sponge state is set up.
    private static int checkBitLength(int bitLength)
    {
        // Runs inside the super() argument, so an unsupported length such as 160 throws before any
        // sponge state exists.
        switch (bitLength)
        {
        case 224:
        case 256:
        case 384:
        case 512:
            break;
        default:
            throw new IllegalArgumentException("'bitLength' " + bitLength + " not supported for SHA-3");
        }
        return bitLength;
    }

    @Override
    public final int doFinal(int outOff, byte[] out)
    {
        // SHA-3 domain separation suffix
        absorbBits(0x02, 2);

        squeezeBits(outputLength, out, outOff);

        // Resetting after output lets the same instance hash a new message.
        reset();

        return getDigestSize();
    }

    @Override
    public final String getAlgorithmName()
    {
        return "SHA3-" + outputLength;
    }
}
