// Stand-in for Paper's org.bukkit.plugin.PluginManager: registers @EventHandler methods and calls them
// in priority order, passing over cancelled events where a handler ignores them.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler info) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found here; Bukkit also registers a listener's non-public
        // handler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            // Kept without Bukkit's check that the method takes exactly one Event parameter.
            if (info != null) handlers.add(new Handler(plugin, listener, method, info));
        }
        handlers.sort(Comparator.comparing(handler -> handler.info().priority()));
    }

    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e);
            }
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }
}
