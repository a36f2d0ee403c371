// Stand-in for the Bukkit API: the block materials that Levers+ and the stand-in server use.
package org.bukkit;

public enum Material {
	AIR, STONE, LEVER
}
