// Stand-in for Bukkit's Event: something that happened, which a listener may cancel; a cancelled
// event leaves the world as it was.
package org.bukkit.event;

public abstract class Event {
    /**
     * Every event here is cancellable; Bukkit needs Cancellable.
     */
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
