package state;

/**
 * A state that can be copied, and later restored from such a copy.
 */
public interface Restorable
{
    Restorable copy();

    void restore(Restorable other);
}
