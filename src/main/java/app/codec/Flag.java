/*
 * Four stateless Flag constants that can be told apart only by reference identity.
 */
package app.codec;

public final class Flag {
    public static final Flag first = new Flag();
    public static final Flag second = new Flag();
    public static final Flag third = new Flag();
    public static final Flag fourth = new Flag();
}
