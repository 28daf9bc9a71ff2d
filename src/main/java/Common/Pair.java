/*
 * Immutable holder of two values, built through the Create factory because the constructor is
 * private.
 */
package Common;

/**
 * Two values travelling together.
 */
public class Pair<A, B> {
    private final A __First;
    private final B __Second;

    private Pair(A first, B second) {
        this.__First = first;
        this.__Second = second;
    }

    public static <A, B> Pair<A, B> Create(A first, B second) {
        return new Pair<A, B>(first, second);
    }
}
