// Stand-in for the Bukkit API: a world whose blocks are held in memory, AIR where nothing was set.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;

public class World {
	private final Server server;
	private final String name;
	private final Map<String, Block> blocks = new HashMap<String, Block>();

	public World(Server server, String name) {
		this.server = server;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Block getBlockAt(int x, int y, int z) {
		return blocks.computeIfAbsent(x + "," + y + "," + z, key -> new Block(this, x, y, z));
	}

	/**
	 * This only prints the sound, unlike Bukkit, which plays it to players nearby.
	 */
	public void playSound(Location location, Sound sound, float volume, float pitch) {
		server.print("sound " + sound + " at " + location + " pitch " + pitch);
	}
}
