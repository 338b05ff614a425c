// Bukkit API stand-in, written from its callers.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/**
 * Not cancellable here, unlike Bukkit's.
 */
public class EntityDamageEvent extends EntityEvent {
	public EntityDamageEvent(Entity entity) {
		super(entity);
	}
}
