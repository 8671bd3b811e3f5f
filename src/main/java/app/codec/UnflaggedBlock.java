/*
 * Pairs a Flag with its own copy of the given bytes, passing false to Block.
 */
package app.codec;

import block.Block;
import org.bouncycastle.util.Arrays;

public final class UnflaggedBlock extends Block {

    public final byte[] data;

    public UnflaggedBlock(Flag flag, byte[] data)
    {
        super(false, flag);
        this.data = Arrays.clone(data);
    }
}
