// Stand-in for the Bukkit API: a player, standing at a block and facing one way.
package org.bukkit.entity;

import java.util.HashSet;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
	private final Server server;
	private final World world;
	private final String name;
	private int x, y, z;
	private BlockFace facing = BlockFace.NORTH;

	public Player(Server server, World world, String name) {
		this.server = server;
		this.world = world;
		this.name = name;
	}

	public void moveTo(int x, int y, int z, BlockFace facing) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.facing = facing;
	}

	public String getName() {
		return name;
	}

	public World getWorld() {
		return world;
	}

	public Location getLocation() {
		return new Location(world, x, y, z);
	}

	@Override
	public void sendMessage(String message) {
		server.print("[" + name + "] " + message);
	}

	public boolean hasPermission(String node) {
		return server.hasPermission(this, node);
	}

	public boolean performCommand(String command) {
		return server.dispatch(this, command);
	}

	public void playSound(Location location, Sound sound, float volume, float pitch) {
		server.print("[" + name + "] sound " + sound + " at " + location + " pitch " + pitch);
	}

	// The first block that isn't AIR, walking the way the player faces, else the last one
	public Block getTargetBlock(HashSet<Byte> transparent, int maxDistance) {
		Block block = null;
		for (int i = 1; i <= maxDistance; i++) {
			block = world.getBlockAt(x + facing.modX * i, y + facing.modY * i, z + facing.modZ * i);
			if (block.getType() != Material.AIR) {
				break;
			}
		}
		return block;
	}
}
