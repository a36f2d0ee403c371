// Stand-in for the Bukkit server and a Minecraft server: loads one plugin jar (or classes folder) by its
// plugin.yml, holds one world, "world", in memory, and plays the players' part from one action a line.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bspfsystems.yamlconfiguration.file.YamlConfiguration;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.material.Lever;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
	private final File folder;
	private final PrintStream out;
	private final World world = new World(this, "world");
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, Player> players = new HashMap<String, Player>();
	private final Set<String> ops = new HashSet<String>();
	private final CommandSender console = message -> print("[console] " + message);
	private final YamlConfiguration description = new YamlConfiguration();
	private JavaPlugin plugin;

	public Server(File folder, PrintStream out) {
		this.folder = folder;
		this.out = out;
		description.options().pathSeparator('/'); // permission nodes hold dots
	}

	// java -jar stubs.jar PLUGIN.jar < actions
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."), System.out);
		server.load(new File(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			try {
				server.run(line);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		server.stop();
	}

	public void load(File jar) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
		try (Reader reader = new InputStreamReader(loader.findResource("plugin.yml").openStream(), StandardCharsets.UTF_8)) {
			description.load(reader);
		}
		String name = description.getString("name");
		plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(folder, "plugins/" + name), name);
		plugin.onEnable();
	}

	public void stop() {
		plugin.onDisable();
	}

	public void run(String line) throws Exception {
		String[] a = line.trim().split("\\s+");
		if (a.length > 1 && a[1].startsWith("/")) {
			dispatch(a[0].equals("console") ? console : player(a[0]), line.substring(line.indexOf('/') + 1));
			return;
		}
		switch (a[0]) {
		case "op" -> ops.add(a[1]);
		case "at" -> player(a[1]).moveTo(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]), BlockFace.valueOf(a[5]));
		case "set" -> {
			Block block = block(a, 1);
			block.setType(Material.valueOf(a[4]));
			block.setData(a.length > 5 ? (byte) BlockFace.valueOf(a[5]).ordinal() : 0);
		}
		case "click" -> {
			Block block = block(a, 2);
			if (!call("click", new PlayerInteractEvent(player(a[1]), block)) && block.getType() == Material.LEVER) {
				Lever lever = (Lever) block.getState().getData();
				lever.setPowered(!lever.isPowered());
				block.setData(lever.getData());
			}
		}
		case "break" -> {
			Block block = block(a, 2);
			if (!call("break", new BlockBreakEvent(block, player(a[1])))) {
				block.setType(Material.AIR);
				block.setData((byte) 0);
			}
		}
		case "show" -> {
			Block block = block(a, 1);
			String state = block.getType() != Material.LEVER ? "" : ((Lever) block.getState().getData()).isPowered() ? " on" : " off";
			print(block.getType() + state);
		}
		case "" -> {
		}
		default -> print("Unknown action: " + line);
		}
	}

	public boolean dispatch(CommandSender sender, String command) {
		String[] words = command.trim().split("\\s+");
		if (!description.contains("commands/" + words[0])) {
			sender.sendMessage("Unknown command: " + words[0]);
			return false;
		}
		// A false result from onCommand sends nothing here, unlike Bukkit, which then sends the
		// command's usage from plugin.yml.
		return plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	// plugin.yml's default for the node: true for everyone, else operators only
	public boolean hasPermission(Player player, String node) {
		// Only a default of "true" grants the node to everyone; any other default, "false"
		// included, grants it to operators. Bukkit differs: it gives a "false" node to nobody by
		// default and a "notop" node only to non-operators.
		return "true".equals(description.getString("permissions/" + node + "/default")) || ops.contains(player.getName());
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public World getWorld(String name) {
		return world.getName().equals(name) ? world : null;
	}

	public void print(String text) {
		out.println(text.replaceAll("§.", ""));
	}

	private Player player(String name) {
		return players.computeIfAbsent(name, key -> new Player(this, world, key));
	}

	private Block block(String[] a, int from) {
		return world.getBlockAt(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
	}

	private boolean call(String action, Event event) throws Exception {
		pluginManager.callEvent(event);
		print(action + (event.isCancelled() ? " cancelled" : " done"));
		return event.isCancelled();
	}
}
