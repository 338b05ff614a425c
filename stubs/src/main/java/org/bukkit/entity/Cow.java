// Bukkit API stand-in, written from its callers.
package org.bukkit.entity;

public interface Cow extends Animals {
}
