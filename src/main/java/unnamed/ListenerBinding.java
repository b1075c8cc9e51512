/*
 * Pairs a registry with one listener and registers that listener as soon as the binding is built.
 */
package unnamed;

public final class ListenerBinding {
    public final ListenerRegistry bindingRegistry;
    public RegistryListener listener;

    public ListenerBinding(ListenerRegistry registry, RegistryListener listener) {
        this.bindingRegistry = registry;
        this.listener = listener;
        registry.register(listener);
    }
}
