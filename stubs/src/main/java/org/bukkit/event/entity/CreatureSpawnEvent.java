// Bukkit API stand-in, written from its callers.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends EntityEvent {
	/**
	 * Three reasons only; Bukkit's SpawnReason has many more.
	 */
	public enum SpawnReason {
		NATURAL, SPAWNER, BREEDING
	}

	private final SpawnReason spawnReason;

	public CreatureSpawnEvent(LivingEntity entity, SpawnReason spawnReason) {
		super(entity);
		this.spawnReason = spawnReason;
	}

	public SpawnReason getSpawnReason() { return spawnReason; }
}
