// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager; the server fires the events.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class LifecycleEventManager {
    private final Map<LifecycleEventType<?>, List<Consumer<?>>> handlers = new HashMap<>();

    public <E> void registerEventHandler(LifecycleEventType<E> type, Consumer<E> handler) {
        handlers.computeIfAbsent(type, k -> new ArrayList<>()).add(handler);
    }

    @SuppressWarnings("unchecked")
    public <E> void fire(LifecycleEventType<E> type, E event) {
        handlers.getOrDefault(type, List.of()).forEach(handler -> ((Consumer<E>) handler).accept(event));
    }
}
