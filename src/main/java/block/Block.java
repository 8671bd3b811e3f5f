package block;

import app.codec.Flag;

/**
 * A block of data marked with a Flag, either flagged or not.
 */
public abstract class Block
{
    public final boolean flagged;
    public final Flag flag;

    protected Block(boolean flagged, Flag flag)
    {
        this.flagged = flagged;
        this.flag = flag;
    }
}
