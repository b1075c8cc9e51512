/*
 * Collects RegistryListener instances in the order they register. register appends without
 * checking for null or duplicates.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Keeps the listeners that bindings register with it. */
public final class ListenerRegistry {
    public final List<RegistryListener> listeners = new ArrayList<>();

    public final void register(RegistryListener listener) {
        this.listeners.add(listener);
    }
}
