// Stand-in for Paper's org.bukkit.event.Event; it also keeps the flag of the events that are Cancellable.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
