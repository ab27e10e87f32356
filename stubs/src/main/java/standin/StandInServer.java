/*
 * Stand-in for a Minecraft server: not the real host. It loads the plug-in that plugin.yml names,
 * passes it players, their events and typed commands, and prints what the players are sent.
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
	public final JavaPlugin plugin;
	private final PrintStream out;
	private final Map<String, Map<String, Object>> commands;
	private final List<Listener> listeners = new ArrayList<>();
	private final Map<String, Player> players = new HashMap<>();
	private final CommandSender console = new Sender("CONSOLE");

	@SuppressWarnings("unchecked")
	public StandInServer(PrintStream out) throws Exception {
		this.out = out;
		Map<String, Object> description;
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		commands = (Map<String, Map<String, Object>>) description.get("commands");
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.setServer(this);
		plugin.onEnable();
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
			server.console(line.trim());
		}
		server.plugin.onDisable();
		System.exit(0);
	}

	/** One console line: "join NAME", "quit NAME", "NAME /command args" or "/command args". */
	public synchronized void console(String line) {
		String[] words = line.split("\\s+", 2);
		if (line.startsWith("/")) {
			type(console, line);
		} else if (words.length < 2) {
			if (!line.isEmpty()) out.println("Lines: join NAME, quit NAME, NAME /command, /command, stop");
		} else if (words[0].equals("join")) {
			join(words[1]);
		} else if (words[0].equals("quit")) {
			quit(words[1]);
		} else if (players.containsKey(words[0])) {
			type(players.get(words[0]), words[1]);
		} else {
			out.println(words[0] + " is not online");
		}
	}

	public synchronized Player join(String name) {
		Player player = new OnlinePlayer(name);
		players.put(name, player);
		out.println(name + " joined the game");
		call(new PlayerJoinEvent(player));
		return player;
	}

	/** A command line typed by a player or the console, as a server hands it to its plug-in. */
	public synchronized void type(CommandSender sender, String line) {
		String[] words = line.substring(1).split("\\s+");
		String name = words[0].toLowerCase();
		// Only the command's own name is looked up here; aliases listed in plugin.yml are ignored,
		// unlike Bukkit, which registers them as well.
		Map<String, Object> command = line.startsWith("/") ? commands.get(name) : null;
		if (command == null) {
			sender.sendMessage("Unknown command.");
			return;
		}
		try {
			if (!plugin.onCommand(sender, new Command(name), words[0],
					Arrays.copyOfRange(words, 1, words.length))) {
				sender.sendMessage(String.valueOf(command.get("usage")).replace("<command>", words[0]));
			}
		} catch (RuntimeException e) {
			sender.sendMessage("An internal error occurred while performing this command: " + e);
		}
	}

	public synchronized void quit(String name) {
		Player player = players.remove(name);
		if (player != null) {
			out.println(name + " left the game");
			call(new PlayerQuitEvent(player));
		}
	}

	@Override
	public PluginManager getPluginManager() {
		return this;
	}

	@Override
	public BukkitScheduler getScheduler() {
		return this;
	}

	/** The main thread here is whichever thread holds the server's lock, so the task runs under it. */
	@Override
	public synchronized void runTask(JavaPlugin plugin, Runnable task) {
		// The task runs at once and nothing is returned, unlike Bukkit, whose runTask queues it
		// for the next server tick and returns a BukkitTask.
		task.run();
	}

	@Override
	public synchronized void registerEvents(Listener listener, JavaPlugin plugin) {
		listeners.add(listener);
	}

	private void call(Object event) {
		for (Listener listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0] == event.getClass()) {
					try {
						method.invoke(listener, event);
					} catch (ReflectiveOperationException e) {
						out.println("Could not pass " + event.getClass().getSimpleName() + ": " + e.getCause());
					}
				}
			}
		}
	}

	private class Sender implements CommandSender {
		private final String name;

		Sender(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public void sendMessage(String message) {
			out.println("[" + name + "] " + message);
		}
	}

	private class OnlinePlayer extends Sender implements Player {
		OnlinePlayer(String name) {
			super(name);
		}

		/** As on a real server, only on the main thread; the kicked player then leaves as at quit. */
		@Override
		public void kickPlayer(String reason) {
			if (!Thread.holdsLock(StandInServer.this)) {
				throw new IllegalStateException("kickPlayer called off the main thread");
			}
			out.println(getName() + " was kicked: " + reason);
			// No PlayerKickEvent is fired here, unlike Bukkit, which fires one before the player
			// leaves.
			quit(getName());
		}
	}
}
