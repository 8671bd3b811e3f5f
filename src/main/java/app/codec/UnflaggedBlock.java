package app.codec;

import block.Block;
import util.DocumentNameResolver;

public final class UnflaggedBlock extends Block {

    public final byte[] data;

    public UnflaggedBlock(Flag flag, byte[] data)
    {
        // Differs from FlaggedBlock only in passing false to the Block constructor.
        super(false, flag);
        this.data = DocumentNameResolver.copy(data);
    }
}
