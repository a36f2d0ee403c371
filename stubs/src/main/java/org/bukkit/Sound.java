// Stand-in for the Bukkit API: the sounds that Levers+ plays.
package org.bukkit;

public enum Sound {
	CLICK, DOOR_OPEN
}
