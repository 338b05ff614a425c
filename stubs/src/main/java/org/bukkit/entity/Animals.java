// Bukkit API stand-in, written from its callers.
package org.bukkit.entity;

public interface Animals extends LivingEntity {
	boolean isAdult();
	boolean canBreed();
}
