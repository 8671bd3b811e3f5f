/*
 * Pairs a Flag with its own copy of the given bytes, passing true to Block.
 */
package app.codec;

import block.Block;
import org.bouncycastle.util.Arrays;

public final class FlaggedBlock extends Block {

    public final byte[] data;

    public FlaggedBlock(Flag flag, byte[] data)
    {
        super(true, flag);
        this.data = Arrays.clone(data);
    }
}
