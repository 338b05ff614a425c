// Bukkit API stand-in, written from its callers.
package org.bukkit.entity;

public enum EntityType {
	PIG("Pig", Pig.class), COW("Cow", Cow.class), ZOMBIE("Zombie", Zombie.class), SKELETON("Skeleton", Skeleton.class);

	private final String name;
	private final Class<? extends Entity> entityClass;

	private EntityType(String name, Class<? extends Entity> entityClass) {
		this.name = name;
		this.entityClass = entityClass;
	}

	/** The type with this name, in any case, or null. */
	public static EntityType fromName(String name) {
		for (EntityType type : values()) {
			if (type.name.equalsIgnoreCase(name)) {
				return type;
			}
		}
		return null;
	}

	public Class<? extends Entity> getEntityClass() { return entityClass; }
}
