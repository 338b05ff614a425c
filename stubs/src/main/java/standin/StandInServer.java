// A plain stand-in for a Minecraft server, which no registry serves: it loads the plug-in that plugin.yml
// on the class path names, and plays the host's part from console lines (see the README). Every message
// to a player or the console is printed as "<name> <- <message>".
package standin;

import java.io.*;
import java.lang.reflect.*;
import java.util.*;

import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/** The server, its plug-in manager, its scheduler and the console sender, for the one plug-in it loads. */
public class StandInServer implements Server, PluginManager, BukkitScheduler, CommandSender {
	private final PrintStream out;
	private final List<World> worlds = Arrays.asList(new World("world"), new World("nether"));
	private final List<Player> players = new ArrayList<Player>();
	private final Map<String, CraftEntity> entities = new HashMap<String, CraftEntity>();
	private final Map<String, Integer> spawned = new HashMap<String, Integer>();
	private final Map<Method, Listener> handlers = new LinkedHashMap<Method, Listener>();
	private final List<Task> tasks = new ArrayList<Task>();
	private Map<String, Map<String, Object>> commands;
	private Map<String, Map<String, Object>> permissions;
	private JavaPlugin plugin;
	private long now;
	private int taskCount;

	public StandInServer(PrintStream out) {
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(System.out);
		server.load();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			try {
				server.line(line);
			} catch (RuntimeException e) {
				System.out.println("error: " + e);
			}
		}
		server.disablePlugin(server.plugin);
	}

	/** Reads plugin.yml, creates its main class and enables it. */
	@SuppressWarnings("unchecked")
	public void load() throws Exception {
		Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
		commands = (Map<String, Map<String, Object>>) description.get("commands");
		permissions = (Map<String, Map<String, Object>>) description.get("permissions");
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, (String) description.get("name"));
		enablePlugin(plugin);
	}

	/** Runs one console line. */
	public void line(String line) {
		String[] words = line.trim().split("\\s+");
		List<String> options = Arrays.asList(words);
		if (words[0].equals("join")) {
			CraftPlayer player = place(new CraftPlayer(), words[1], options);
			player.op = options.contains("op");
			players.add(player);
		} else if (words[0].equals("spawn")) {
			CraftEntity entity = create(words[1]);
			place(entity, words[1] + spawned.merge(words[1], 1, Integer::sum), options).adult = !options.contains("baby");
			out.println(entity.id);
			// The event fires after the mob is already in its world and cannot stop the spawn;
			// Bukkit fires it first and lets a handler cancel it.
			call(new CreatureSpawnEvent((LivingEntity) entity, options.contains("spawner") ? SpawnReason.SPAWNER : options.contains("breeding") ? SpawnReason.BREEDING : SpawnReason.NATURAL));
		} else if (words[0].equals("hit")) {
			Entity attacker = entity(words[1]);
			call(new EntityDamageByEntityEvent(options.contains("arrow") ? new CraftArrow((LivingEntity) attacker) : attacker, entity(words[2])));
		} else if (words[0].equals("click")) {
			CraftPlayer player = (CraftPlayer) entity(words[1]);
			player.hand = options.contains("wheat") ? new ItemStack(Material.WHEAT) : null;
			call(new PlayerInteractEntityEvent(player, entity(words[2])));
		} else if (words[0].equals("kill")) {
			CraftEntity entity = entity(words[1]);
			call(new EntityDeathEvent((LivingEntity) entity));
			entity.dead = true;
			entity.getWorld().getLivingEntities().remove(entity);
		} else if (words[0].equals("deny")) {
			((CraftPlayer) entity(words[1])).denied.add(words[2]);
		} else if (words[0].equals("tick")) {
			for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
				tick();
			}
		} else if (words[0].equals("list")) {
			for (World world : worlds) {
				for (LivingEntity entity : world.getLivingEntities()) {
					Location l = entity.getLocation();
					out.println(((CraftEntity) entity).id + " " + world.getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ() + " " + l.getYaw() + " " + l.getPitch());
				}
			}
		} else if (words.length > 1 && words[1].startsWith("/")) {
			dispatch(words[0].equals("console") ? this : (CraftPlayer) entity(words[0]), words[1].substring(1), Arrays.copyOfRange(words, 2, words.length));
		} else if (!words[0].isEmpty()) {
			out.println("unknown line: " + line);
		}
	}

	private CraftEntity create(String kind) {
		switch (kind) {
		case "pig": return new CraftPig();
		case "cow": return new CraftCow();
		case "zombie": return new CraftZombie();
		case "skeleton": return new CraftSkeleton();
		default: throw new IllegalArgumentException("no such mob: " + kind);
		}
	}

	/** Puts the entity at words 2 to 4, in the world named among the words, or the first. */
	private <T extends CraftEntity> T place(T entity, String id, List<String> words) {
		World world = worlds.get(0);
		for (World each : worlds) {
			if (words.contains(each.getName())) {
				world = each;
			}
		}
		entity.id = id;
		entity.location = new Location(world, Double.parseDouble(words.get(2)), Double.parseDouble(words.get(3)), Double.parseDouble(words.get(4)), 0, 0);
		world.getLivingEntities().add((LivingEntity) entity);
		entities.put(id, entity);
		return entity;
	}

	private CraftEntity entity(String id) {
		if (!entities.containsKey(id)) {
			throw new IllegalArgumentException("no such entity: " + id);
		}
		return entities.get(id);
	}

	private void dispatch(CommandSender sender, String label, String[] args) {
		for (Map.Entry<String, Map<String, Object>> command : commands.entrySet()) {
			Object aliases = command.getValue().get("aliases");
			if (command.getKey().equalsIgnoreCase(label) || aliases instanceof List && ((List<?>) aliases).contains(label.toLowerCase())) {
				// The command permission from plugin.yml is not checked here; Bukkit refuses a
				// sender who lacks it before onCommand runs.
				if (!plugin.onCommand(sender, new Command(command.getKey()), label, args)) {
					// With no usage declared this prints null; Bukkit's default usage is a slash
					// followed by the command name.
					sender.sendMessage(String.valueOf(command.getValue().get("usage")).replace("<command>", label));
				}
				return;
			}
		}
		sender.sendMessage("Unknown command: /" + label);
	}

	private void call(Event event) {
		// Handlers run in registration order; Bukkit orders them by EventPriority.
		for (Map.Entry<Method, Listener> handler : new ArrayList<Map.Entry<Method, Listener>>(handlers.entrySet())) {
			if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
				try {
					handler.getKey().invoke(handler.getValue(), event);
				} catch (InvocationTargetException e) {
					// A handler's exception ends the event and reaches the caller; Bukkit logs it
					// and still runs the other handlers.
					throw new RuntimeException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	private void tick() {
		now++;
		for (Task task : new ArrayList<Task>(tasks)) {
			if (task.due <= now && tasks.remove(task)) {
				task.runnable.run();
			}
		}
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		for (Method method : listener.getClass().getDeclaredMethods()) {
			if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes().length == 1) {
				method.setAccessible(true);
				handlers.put(method, listener);
			}
		}
	}

	public void enablePlugin(Plugin plugin) {
		plugin.onEnable();
	}

	/** Disables the one plug-in: its listeners and tasks are dropped. */
	public void disablePlugin(Plugin plugin) {
		plugin.onDisable();
		handlers.clear();
		tasks.clear();
	}

	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) {
		return scheduleSyncDelayedTask(plugin, task, 0);
	}

	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
		tasks.add(new Task(task, now + Math.max(1, delay)));
		return ++taskCount;
	}

	public PluginManager getPluginManager() {
		return this;
	}

	public BukkitScheduler getScheduler() {
		return this;
	}

	public Player[] getOnlinePlayers() {
		return players.toArray(new Player[players.size()]);
	}

	public List<World> getWorlds() {
		return worlds;
	}

	public String getName() {
		return "console";
	}

	public boolean isOp() {
		return true;
	}

	public void sendMessage(String message) {
		out.println(getName() + " <- " + message);
	}

	private static class Task {
		final Runnable runnable;
		final long due;

		Task(Runnable runnable, long due) {
			this.runnable = runnable;
			this.due = due;
		}
	}

	/** The plug-in names a mob by its class name less "Craft", and matches the interfaces the class itself implements. */
	private abstract class CraftEntity implements Entity {
		String id;
		Location location;
		boolean adult = true;
		boolean dead;

		public World getWorld() {
			return location.getWorld();
		}

		public Location getLocation() {
			return location;
		}

		public boolean teleport(Location location) {
			this.location = location;
			return true;
		}

		public boolean isDead() {
			return dead;
		}

		public boolean isAdult() {
			return adult;
		}

		public boolean canBreed() {
			// Every adult can breed here; in Bukkit, an adult cannot breed while its breeding
			// cooldown runs.
			return adult;
		}
	}

	private class CraftPig extends CraftEntity implements Pig {
	}

	private class CraftCow extends CraftEntity implements Cow {
	}

	private class CraftZombie extends CraftEntity implements Zombie {
	}

	private class CraftSkeleton extends CraftEntity implements Skeleton {
	}

	private class CraftArrow extends CraftEntity implements Projectile {
		private final LivingEntity shooter;

		CraftArrow(LivingEntity shooter) {
			this.shooter = shooter;
		}

		public LivingEntity getShooter() {
			return shooter;
		}
	}

	private class CraftPlayer extends CraftEntity implements Player {
		boolean op;
		ItemStack hand;
		Set<String> denied = new HashSet<String>();

		public String getName() {
			return id;
		}

		public boolean isOp() {
			return op;
		}

		public void sendMessage(String message) {
			out.println(id + " <- " + message);
		}

		/** Permissions that plugin.yml declares with default true, and for ops those with default op (or undeclared). */
		public boolean hasPermission(String name) {
			Object given = permissions.containsKey(name) ? permissions.get(name).get("default") : "op";
			// A default of notop grants nothing here, while Bukkit gives such permissions to every
			// non-op.
			return !denied.contains(name) && (Boolean.TRUE.equals(given) || op && "op".equals(given));
		}

		public ItemStack getItemInHand() {
			return hand;
		}
	}
}
