// Bukkit API stand-in, written from its callers.
package org.bukkit.event;

/**
 * Bukkit events also need getHandlers, which is absent here.
 */
public abstract class Event {
}
