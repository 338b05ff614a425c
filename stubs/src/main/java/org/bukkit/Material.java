// Bukkit API stand-in, written from its callers.
package org.bukkit;

/**
 * Only WHEAT here; Bukkit's Material lists every block and item.
 */
public enum Material {
	WHEAT
}
