/*
 * Makes mobs send chat lines to nearby players. loadConfig turns the "talks" config section into
 * arrays of lines keyed by entity class and TalkType, with one map for adults and one for babies.
 * Event handlers and the self-rescheduling run task pick a random line through getRandomTalk, fill
 * the placeholders of messageFormat, and send the result via broadcast or straight to one player.
 * Two weak sets limit ATTACKED and ATTACKING lines to once per mob, and a per-player timestamp map
 * throttles interaction lines. loadConfig has to run before any handler, since every message is
 * built from messageFormat.
 */
package net.allebex.mobtalk;

import java.io.File;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class MobTalkPlugin extends JavaPlugin implements Listener, Runnable {

	/**
	 * Shared by every random pick: lines, mobs, worlds and delays.
	 */
	private static Random random = new Random();
	/**
	 * Keys are entity classes from EntityType, matched in getRandomTalk against the interfaces of
	 * a mob's runtime class.
	 */
	private Map<Class<? extends Entity>, Map<TalkType, String[]>> talks = new HashMap<Class<? extends Entity>, Map<TalkType, String[]>>();
	/**
	 * Same layout, filled only from config keys starting with "Baby" and used for animals that are
	 * not adult.
	 */
	private Map<Class<? extends Entity>, Map<TalkType, String[]>> babyTalks = new HashMap<Class<? extends Entity>, Map<TalkType, String[]>>();
	// Weak keys, so mobs that unload or despawn without dying are not kept.
	private Set<Entity> saidAttackingMessageList = Collections.newSetFromMap(new WeakHashMap<Entity, Boolean>());
	private Set<Entity> saidAttackedMessageList = Collections.newSetFromMap(new WeakHashMap<Entity, Boolean>());
	/**
	 * Holds the System.currentTimeMillis value of each player's last interaction that had a line;
	 * entries stay until a reload.
	 */
	private Map<Player, Long> interactDelayMap = new HashMap<Player, Long>();
	private String messageFormat;
	/**
	 * minimumDelay and maximumDelay are scheduler ticks, maximumDistance is in blocks and
	 * interactDelay is in milliseconds.
	 */
	private long minimumDelay;
	private long maximumDelay;
	private long maximumDistance;
	private long interactDelay;

	public void onEnable() {
		// The config is loaded before listeners are registered, so messageFormat and the maps are
		// ready; the undelayed task starts the random chatter loop on the next tick.
		this.loadConfig();
		getServer().getPluginManager().registerEvents(this, this);
		getServer().getScheduler().scheduleSyncDelayedTask(this, this);
	}

	public void loadConfig() {
		// saveDefaultConfig writes the bundled defaults only when the file is missing, and
		// copyDefaults together with the saveConfig at the end adds missing keys to an existing
		// file.
		this.reloadConfig();
		FileConfiguration config = this.getConfig();
		File configFile = new File("plugins/MobTalk", "config.yml");
		if (!configFile.exists()) {
			this.saveDefaultConfig();
		}
		config.options().copyDefaults(true);
		// A reload starts from empty maps and also resets the once-per-mob markers and cooldowns.
		this.talks.clear();
		this.babyTalks.clear();
		this.saidAttackedMessageList.clear();
		this.saidAttackingMessageList.clear();
		this.interactDelayMap.clear();
		// & becomes the § color sign, so "&a" in the config shows as green.
		this.messageFormat = this.getConfig().getString("messageFormat").replace('&', '§');
		this.minimumDelay = this.getConfig().getLong("minimumDelay", 20);
		this.maximumDelay = this.getConfig().getLong("maximumDelay", 160);
		this.maximumDistance = this.getConfig().getLong("maximumDistance", 16);
		this.interactDelay = this.getConfig().getLong("interactDelay", 5000);
		Set<String> mobs = this.getConfig().getConfigurationSection("talks").getKeys(false);
		for (String mob : mobs) {
			// Define baby
			boolean baby = false;
			// "BabyPig" is flagged as baby, stripped to "Pig" for the EntityType lookup, then
			// rebuilt so the path "talks.BabyPig" still matches.
			if (mob.startsWith("Baby")) {
				baby = true;
			}
			mob = mob.replace("Baby", "");
			Class<? extends Entity> mobClass = EntityType.fromName(mob).getEntityClass();
			if (baby) {
				mob = "Baby" + mob;
			}
			
			// The map is stored before it is filled, so the lines added below end up in the chosen
			// adult or baby map.
			Map<TalkType, String[]> talksByType = new HashMap<TalkType, String[]>();
			(baby ? this.babyTalks : this.talks).put(mobClass, talksByType);
			Set<String> mobTalkTypes = this.getConfig().getConfigurationSection("talks." + mob).getKeys(false);
			for (String mobTalkType : mobTalkTypes) {
				// A type name that matches no constant gives null and is stored under a null key.
				TalkType talkType = TalkType.fromName(mobTalkType);
				List<String> talkList = this.getConfig().getStringList("talks." + mob + "." + mobTalkType);
				// Going through a HashSet drops duplicate lines and their order; order does not
				// matter, since lines are picked at random.
				Set<String> talkSet = new HashSet<String>();
				for (String talk : talkList) {
					talkSet.add(talk.replace('&', '§'));
				}
				talksByType.put(talkType, talkSet.toArray(new String[] {}));
			}
		}
		this.saveConfig();
	}

	/**
	 * Each constant carries the lowercase key used under a mob in the config, such as "interact"
	 * for INTERACTED.
	 */
	public enum TalkType {

		RANDOM("random"), INTERACTED("interact"), SUMMONED("summoned"), BREED("breed"), BORN("born"), BABYATTACKED("babyattacked"), ATTACKED("attacked"), ATTACKING("attacking"), KILLED("killed");

		private String name;
		private TalkType(String name) {
			this.name = name;
		}

		private static final Map<String, TalkType> mapping = new HashMap<String, TalkType>();
		static {
			for (TalkType type : EnumSet.allOf(TalkType.class))
				mapping.put(type.name, type);
		}

		/**
		 * Returns null for a key that matches no constant.
		 */
		private static TalkType fromName(String talkName) {
			return mapping.get(talkName);
		}
	}

	public void onDisable() {

	}

	@Override
	public void run() {
		LivingEntity randomEntity;
		String talk = null;
		// Gives up after 100 picks with no mob that has random lines, until the next turn.
		int tries = 0;
		// Each pass picks a random world and then a random living entity in it; talk is assigned
		// inside the loop condition, and the loop stops on the first mob that passes isValidEntity
		// and has a RANDOM line.
		do {
			randomEntity = this.getRandomLivingEntity();
			if (randomEntity == null) {
				// An empty world gives null, which fails isValidEntity and uses up one try.
				Thread.yield();
			}
		} while ((!this.isValidEntity(randomEntity) || (talk = this.getRandomTalk(randomEntity, TalkType.RANDOM)) == null) && ++tries < 100);
		if (talk != null) {
			this.broadcast(randomEntity, this.messageFormat.replaceAll("%mobname%", this.getEntityName(randomEntity)).replace("%message%", talk));
		}
		int playerCount = this.getServer().getOnlinePlayers().length;
		// Both bounds are divided by online players plus one using integer division. With 20 and
		// 160 ticks and 3 players, the next talk comes after a random 20/4 to 160/4 ticks, so more
		// players means more frequent chatter.
		this.getServer().getScheduler().scheduleSyncDelayedTask(this, this, this.minimumDelay / (playerCount + 1) + MobTalkPlugin.random.nextInt((int) (this.maximumDelay / (playerCount + 1) - this.minimumDelay / (playerCount + 1)) + 1));
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Non-ops get false back, which lets Bukkit show the command usage.
		if (!command.getName().equalsIgnoreCase("mobtalk") && !command.getName().equalsIgnoreCase("mt")) {
			return false;
		}
		if (!sender.isOp()) {
			return false;
		}
		if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
			// Disabling and re-enabling runs onEnable again, which calls loadConfig and schedules
			// the run task anew.
			getServer().getPluginManager().disablePlugin(this);
			super.reloadConfig();
			getServer().getPluginManager().enablePlugin(this);
			sender.sendMessage("§aReloaded MobTalk successfully.");
			return true;
		}
		return false;
	}

	@EventHandler
	private void onEntityDeath(EntityDeathEvent event) {
		// The dying mob is dropped from both once-per-mob sets right away, without waiting for its
		// weak key to clear.
		if (this.saidAttackingMessageList.contains(event.getEntity())) {
			this.saidAttackingMessageList.remove(event.getEntity());
		}
		if (this.saidAttackedMessageList.contains(event.getEntity())) {
			this.saidAttackedMessageList.remove(event.getEntity());
		}
		// KILLED is spoken by the dying mob itself and is looked up using its adult or baby state
		// at death.
		String talk = this.getRandomTalk(event.getEntity(), TalkType.KILLED);
		if (talk != null) {
			this.broadcast(event.getEntity(), this.messageFormat.replaceAll("%mobname%", this.getEntityName(event.getEntity())).replace("%message%", talk));
		}
	}

	@EventHandler
	private void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
		// Wheat used on an animal that cannot breed selects BREED; any other right-click selects
		// INTERACTED, and both share one cooldown.
		if (event.getPlayer().getItemInHand() != null && event.getPlayer().getItemInHand().getType() == Material.WHEAT && event.getRightClicked() instanceof Animals && !((Animals) event.getRightClicked()).canBreed()) {
			String talk = this.getRandomTalk(event.getRightClicked(), TalkType.BREED);
			// A player with no stored time gets the line at once; otherwise more than
			// interactDelay ms must have passed. With 5000 ms, clicks at 0 and 6000 ms both show
			// lines.
			if (talk != null && this.interactDelayMap.containsKey(event.getPlayer())) {
				if (System.currentTimeMillis() - this.interactDelayMap.get(event.getPlayer()) > this.interactDelay) {
					// The mob turns toward the player, and the line goes only to that player, not
					// through broadcast.
					MobTalkPlugin.faceEntity(event.getRightClicked(), event.getPlayer());
					event.getPlayer().sendMessage(this.messageFormat.replaceAll("%mobname%", this.getEntityName(event.getRightClicked())).replace("%message%", talk).replaceAll("%player%", event.getPlayer().getName()));
				}
			} else if (talk != null) {
				MobTalkPlugin.faceEntity(event.getRightClicked(), event.getPlayer());
				event.getPlayer().sendMessage(this.messageFormat.replaceAll("%mobname%", this.getEntityName(event.getRightClicked())).replace("%message%", talk).replaceAll("%player%", event.getPlayer().getName()));
			}
			// The time is stored whenever a line exists, even when the cooldown held it back, so a
			// click 3000 ms after the last one restarts the wait.
			if (talk != null) {
				this.interactDelayMap.put(event.getPlayer(), System.currentTimeMillis());
			}
		} else {
			String talk = this.getRandomTalk(event.getRightClicked(), TalkType.INTERACTED);
			if (talk != null && this.interactDelayMap.containsKey(event.getPlayer())) {
				if (System.currentTimeMillis() - this.interactDelayMap.get(event.getPlayer()) > this.interactDelay) {
					MobTalkPlugin.faceEntity(event.getRightClicked(), event.getPlayer());
					event.getPlayer().sendMessage(this.messageFormat.replaceAll("%mobname%", this.getEntityName(event.getRightClicked())).replace("%message%", talk).replaceAll("%player%", event.getPlayer().getName()));
				}
			} else if (talk != null) {
				MobTalkPlugin.faceEntity(event.getRightClicked(), event.getPlayer());
				event.getPlayer().sendMessage(this.messageFormat.replaceAll("%mobname%", this.getEntityName(event.getRightClicked())).replace("%message%", talk).replaceAll("%player%", event.getPlayer().getName()));
			}
			if (talk != null) {
				this.interactDelayMap.put(event.getPlayer(), System.currentTimeMillis());
			}
		}
	}

	@EventHandler
	private void onEntityDamage(EntityDamageEvent event) {
		if (event instanceof EntityDamageByEntityEvent) {
			EntityDamageByEntityEvent battleEvent = (EntityDamageByEntityEvent) event;
			Entity attacker = battleEvent.getDamager();
			Entity victim = battleEvent.getEntity();

			// A projectile hit counts as a hit by its shooter.
			if (attacker instanceof Projectile) {
				attacker = ((Projectile) attacker).getShooter();
			}

			if (attacker instanceof Player && !(victim instanceof Player)) {
				// Each victim says its ATTACKED line at most once until it dies, unloads or the
				// config is reloaded.
				if (!this.saidAttackedMessageList.contains(victim) && !victim.isDead()) {
					// When a baby animal is hit, the first adult of its class found by getParent
					// speaks BABYATTACKED from its own position; a null parent yields no line.
					if (victim instanceof Animals && !((Animals) victim).isAdult()) {
						Entity parent = this.getParent(victim);
						String talk = this.getRandomTalk(parent, TalkType.BABYATTACKED);
						if (talk != null) {
							this.broadcast(parent, this.messageFormat.replaceAll("%mobname%", this.getEntityName(parent)).replace("%message%", talk.replaceAll("%attacker%", ((Player) attacker).getName())));
						}
					}
					String talk = this.getRandomTalk(victim, TalkType.ATTACKED);
					if (talk != null) {
						this.broadcast(victim, this.messageFormat.replaceAll("%mobname%", this.getEntityName(victim)).replace("%message%", talk.replaceAll("%attacker%", ((Player) attacker).getName())));
					}
					// The victim is marked even when it has no ATTACKED line, so this branch is
					// skipped for it afterwards.
					this.saidAttackedMessageList.add(victim);
				}
			} else if (victim instanceof Player && !(attacker instanceof Player)) {
				// The same once-per-mob rule applies to the ATTACKING line, keyed by the attacker.
				if (!this.saidAttackingMessageList.contains(attacker)) {
					String talk = this.getRandomTalk(attacker, TalkType.ATTACKING);
					if (talk != null) {
						this.broadcast(attacker, this.messageFormat.replaceAll("%mobname%", this.getEntityName(attacker)).replace("%message%", talk.replaceAll("%victim%", ((Player) victim).getName())));
					}
					this.saidAttackingMessageList.add(attacker);
				}
			}
		}
	}

	@EventHandler
	private void onCreatureSpawn(CreatureSpawnEvent event) {
		// A baby animal's spawn makes a nearby adult speak BORN; the broadcast is centred on the
		// baby, but the name shown is the adult's.
		if (event.getEntity() instanceof Animals && !((Animals) event.getEntity()).isAdult()) {
			Entity parent = this.getParent(event.getEntity());
			String talk = this.getRandomTalk(parent, TalkType.BORN);
			if (talk != null) {
				this.broadcast(event.getEntity(), this.messageFormat.replaceAll("%mobname%", this.getEntityName(parent)).replace("%message%", talk));
			}
		} else {
			// Mobs from spawners stay silent; any other spawn of an adult animal or a non-animal
			// mob may speak SUMMONED.
			if (event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.SPAWNER) {
				String talk = this.getRandomTalk(event.getEntity(), TalkType.SUMMONED);
				if (talk != null) {
					this.broadcast(event.getEntity(), this.messageFormat.replaceAll("%mobname%", this.getEntityName(event.getEntity())).replace("%message%", talk));
				}
			}
		}
	}

	/**
	 * Each recipient needs mobtalk.receive, must be in the mob's world, and must be strictly
	 * closer than maximumDistance; %player% is filled in per recipient.
	 */
	private void broadcast(Entity entity, String message) {
		for (Player player : this.getServer().getOnlinePlayers()) {
			if (player.hasPermission("mobtalk.receive") && entity.getWorld() == player.getWorld()) {
				if (player.getLocation().distance(entity.getLocation()) < this.maximumDistance) {
					player.sendMessage(message.replaceAll("%player%", player.getName()));
				}
			}
		}
	}

	/**
	 * Returns the first adult of the same runtime class within 8 blocks, in the world's entity
	 * order, or null for non-animals or when none is near.
	 */
	private Entity getParent(Entity entity) {
		if (!(entity instanceof Animals)) {
			return null;
		}
		for (Entity ent : entity.getWorld().getLivingEntities()) {
			if (ent instanceof Animals && ent.getClass() == entity.getClass() && ((Animals) ent).isAdult()) {
				if (entity.getLocation().distance(ent.getLocation()) < 8D) {
					return ent;
				}
			}
		}
		return null;
	}

	private String getEntityName(Entity entity) {
		// A runtime class named CraftCow gives "Cow"; non-adult animals get "Baby " in front.
		String name = entity.getClass().getSimpleName().replace("Craft", "");
		if (entity instanceof Animals) {
			name = (((Animals) entity).isAdult() ? "" : "Baby ") + name;
		}
		return name;
	}

	/**
	 * The entity keeps its coordinates and is teleported to them with a new yaw and pitch; nothing
	 * happens across worlds.
	 */
	private static void faceEntity(Entity entity, Entity target) {
		if (entity.getWorld() != target.getWorld()) {
			return;
		}
		Location entityLoc = entity.getLocation();
		Location targetLoc = target.getLocation();
		double xDiff = targetLoc.getX() - entityLoc.getX();
		double yDiff = targetLoc.getY() - entityLoc.getY();
		double zDiff = targetLoc.getZ() - entityLoc.getZ();
		double x = entityLoc.getX();
		double y = entityLoc.getY();
		double z = entityLoc.getZ();
		double distanceXZ = Math.sqrt(xDiff * xDiff + zDiff * zDiff);
		double distance = Math.sqrt(distanceXZ * distanceXZ + yDiff * yDiff);
		// acos gives 0 to 180 degrees measured from +X; a target straight along +X gives 0, so the
		// yaw becomes -90.
		double yawToRotate = Math.acos(xDiff / distanceXZ) * 180 / Math.PI;
		// A level target gives acos(0) = 90 and a pitch of 0; a target above gives a negative
		// pitch.
		double pitchToRotate = Math.acos(yDiff / distance) * 180 / Math.PI - 90;
		// acos cannot tell +Z from -Z, so a negative zDiff mirrors the angle: 90 becomes 270, and
		// after subtracting 90 the yaw is 180, facing -Z.
		if (zDiff < 0) {
			yawToRotate += Math.abs(180 - yawToRotate) * 2;
		}
		float yaw = (float) yawToRotate - 90;
		float pitch = (float) pitchToRotate;
		entity.teleport(new Location(entity.getWorld(), x, y, z, yaw, pitch));
	}

	private String getRandomTalk(Entity entity, TalkType talkType) {
		// No parent nearby or no shooter
		if (entity == null) {
			return null;
		}
		Map<TalkType, String[]> classPossibilities = null;
		boolean baby = false;
		// Babies are looked up only in babyTalks and adults only in talks; the other map is not
		// tried.
		if (entity instanceof Animals) {
			baby = !((Animals) entity).isAdult();
		}
		// Only the direct interfaces of the runtime class are compared; if several match, the last
		// one wins.
		for (Class<?> interfaceClass : entity.getClass().getInterfaces()) {
			if ((baby ? this.babyTalks : this.talks).keySet().contains(interfaceClass)) {
				classPossibilities = (baby ? this.babyTalks : this.talks).get(interfaceClass);
			}
		}
		if (classPossibilities == null) {
			return null;
		}
		String[] possibilities = classPossibilities.get(talkType);
		if (possibilities == null) {
			return null;
		}
		// Every line in the array is equally likely; an empty array gives null.
		return possibilities.length > 0 ? possibilities[MobTalkPlugin.random.nextInt(possibilities.length)] : null;
	}

	private LivingEntity getRandomLivingEntity() {
		// The world is chosen first, with each world equally likely, so a mob in a sparse world is
		// picked more often than one in a crowded world.
		List<LivingEntity> entities = this.getRandomWorld().getLivingEntities();
		if (entities.isEmpty()) {
			return null;
		}
		return entities.get(MobTalkPlugin.random.nextInt(entities.size()));
	}

	private World getRandomWorld() {
		List<World> worlds = this.getServer().getWorlds();
		return worlds.get(MobTalkPlugin.random.nextInt(worlds.size()));
	}

	private boolean isValidEntity(LivingEntity livingEntity) {
		if (livingEntity == null) {
			return false;
		}
		// Only the adult talks map is consulted, with no check of TalkType; run checks for a
		// RANDOM line separately.
		for (Class<?> interfaceClass : livingEntity.getClass().getInterfaces()) {
			if (this.talks.keySet().contains(interfaceClass)) {
				return true;
			}
		}
		return false;
	}
}
