package unnamed;

import android.util.SparseArray;

/** Tree node keyed by the values of a route; the node at the end of a route holds it. */
public final class RouteNode {
    public final SparseArray<RouteNode> children;
    public Route handler;

    public RouteNode(int capacity) {
        this.children = new SparseArray<>(capacity);
    }

    /**
     * Inserts one level per key, from start through end inclusive. The node for the key at end
     * stores the route and replaces any earlier route there.
     */
    public final void addRoute(Route route, int start, int end) {
        int key = route.keyAt(start);
        SparseArray<RouteNode> nodes = this.children;
        RouteNode child = nodes == null ? null : nodes.get(key);
        if (child == null) {
            // New child nodes start with capacity 1.
            child = new RouteNode(1);
            this.children.put(route.keyAt(start), child);
        }
        if (end > start) {
            child.addRoute(route, start + 1, end);
        } else {
            child.handler = route;
        }
    }
}
