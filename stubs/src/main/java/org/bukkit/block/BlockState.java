// Stand-in for the Bukkit API: a copy of a block's material data; a lever's is a Lever.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.material.Lever;
import org.bukkit.material.MaterialData;

public class BlockState {
	private final MaterialData data;

	public BlockState(Material type, byte data) {
		this.data = type == Material.LEVER ? new Lever(type, data) : new MaterialData(type, data);
	}

	public MaterialData getData() {
		return data;
	}
}
