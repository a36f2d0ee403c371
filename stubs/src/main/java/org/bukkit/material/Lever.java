// Stand-in for the Bukkit API: a lever's data, the ordinal of the face it is attached to
// in the low bits and POWERED when it is on.
package org.bukkit.material;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

public class Lever extends MaterialData {
	private static final int POWERED = 0x8;

	public Lever(Material type, byte data) {
		super(type, data);
	}

	public boolean isPowered() {
		return (data & POWERED) != 0;
	}

	public void setPowered(boolean powered) {
		data = (byte) (powered ? data | POWERED : data & ~POWERED);
	}

	/**
	 * The face is the BlockFace ordinal here; Bukkit's Lever maps these bits to faces differently.
	 */
	public BlockFace getAttachedFace() {
		return BlockFace.values()[data & 0x7];
	}
}
