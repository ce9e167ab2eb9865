// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface ReloadableRegistrarEvent<R> {
    R registrar();
}
