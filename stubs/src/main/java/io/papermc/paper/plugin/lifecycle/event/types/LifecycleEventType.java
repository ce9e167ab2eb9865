// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType.
package io.papermc.paper.plugin.lifecycle.event.types;

public class LifecycleEventType<E> {
}
