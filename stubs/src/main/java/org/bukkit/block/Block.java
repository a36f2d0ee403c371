// Stand-in for the Bukkit API: one block of a world, its material and its data.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public class Block {
	private final World world;
	private final int x, y, z;
	private Material type = Material.AIR;
	private byte data;

	public Block(World world, int x, int y, int z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	public Material getType() {
		return type;
	}

	public void setType(Material type) {
		this.type = type;
	}

	public byte getData() {
		return data;
	}

	public void setData(byte data) {
		this.data = data;
	}

	public Block getRelative(BlockFace face) {
		return world.getBlockAt(x + face.modX, y + face.modY, z + face.modZ);
	}

	public BlockState getState() {
		// This state has no update method, unlike Bukkit's, so the server writes changes back with
		// setData.
		return new BlockState(type, data);
	}
}
