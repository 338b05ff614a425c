// Bukkit API stand-in, written from its callers.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.LivingEntity;

/**
 * A class here; Bukkit's World is an interface.
 */
public class World {
	private final String name;
	private final List<LivingEntity> livingEntities = new ArrayList<LivingEntity>();

	public World(String name) {
		this.name = name;
	}

	public String getName() { return name; }

	/** The live list: the server adds and removes entities through it. */
	public List<LivingEntity> getLivingEntities() { return livingEntities; }
}
