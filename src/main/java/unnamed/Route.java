/*
 * A key path; keyAt(i) returns the key at depth i and throws ArrayIndexOutOfBoundsException for i
 * outside 0..keys.length-1.
 */
package unnamed;

/** A route: the keys that lead to it in a RouteNode tree, in order. */
public final class Route {
    public final int[] keys;

    public Route(int... keys) {
        this.keys = keys;
    }

    public final int keyAt(int index) {
        return this.keys[index];
    }
}
