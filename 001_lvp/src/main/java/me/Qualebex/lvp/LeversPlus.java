/*
 * Lets players claim levers by name, limit who may use them, flip them from afar and inspect them,
 * with all state kept in the plugin config. Each claimed lever has two linked config entries: a
 * section under the block's "x,y,z" key holding Owner, World, Name and an Allowed list, and an
 * "owner.name" key whose value is that "x,y,z" string. Name lookups go through the second entry to
 * reach the first. Claiming takes two steps: /lever select stores the looked-at lever in memory
 * per player, then /lever define writes both entries. The interact listener enforces access and
 * runs Info Mode, and the break listener removes or protects claimed levers, including levers
 * attached to the broken block.
 */
package me.Qualebex.lvp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.material.Lever;
import org.bukkit.plugin.java.JavaPlugin;

public class LeversPlus extends JavaPlugin implements Listener {
	Logger log;
	
	// Lever location ("x,y,z") selected by each player, waiting to be defined
	HashMap<Player, String> selections = new HashMap<Player, String>();
	/**
	 * Players in Info Mode, toggled by /lever select info; onLeverClick checks it so that clicks
	 * show lever details instead of acting on blocks.
	 */
	ArrayList<Player> infomode = new ArrayList<Player>();
	
	public void onEnable() {
		log = getLogger();
		// Registering this instance as a listener is what lets onLeverClick and onLeverBreak
		// receive events.
		getServer().getPluginManager().registerEvents(this, this);
		log.info("Levers+ by PluginAuthor is enabled!");
	}
	
	public void onDisable() {
		log.info("Levers+ is disabled!");
	}
	
	/**
	 * Handles only the lever command and returns true for it even on errors, so Bukkit prints no
	 * usage text; any other command returns false. Each subcommand is matched by its own if block
	 * on args[0], ignoring case, so an unknown subcommand sends no reply.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		if (cmd.getName().equalsIgnoreCase("lever")) {
			if (sender instanceof Player) {
				Player p = (Player) sender;
				if (args.length == 0) {
					p.sendMessage("§1----------------§6[§aLevers+§6]§1----------------");
					p.sendMessage("§e/lever select [info]: §fSelects the lever that you are looking at. Add the argument 'info' to enter Info Mode.");
					p.sendMessage("§e/lever define {name}: §fDefines the lever that you have selected and claims it as yours.");
					p.sendMessage("§e/lever allow/disallow {player} {name}: §fAllows/Removes a player from using a lever of your choosing.");
					p.sendMessage("§e/lever flip {name}: §fTurns on/off your lever.");
					p.sendMessage("§e/lever info {name}: §fShows all the current info of the lever.");
					p.sendMessage("§e/lever reload: §fReloads the plugin.");
				}
				if (args.length > 0) {
				if (args[0].equalsIgnoreCase("reload")) {
					if (p.hasPermission("leversplus.reload")) {
						// Reads the config file from disk, then writes the loaded values straight
						// back.
						this.reloadConfig();
						this.saveConfig();
						p.sendMessage("§6[§aLevers+§6] §aReloaded plugin and config!");
					} else {
						p.sendMessage("§cYou don't have permission to do this.");
					}
				}
				if (args[0].equalsIgnoreCase("info")) {
					if (p.hasPermission("leversplus.info")) {
						if (args.length > 1) {
							// Names are lowercased here because define stores them lowercased, so
							// lookups ignore case.
							String name = args[1].toLowerCase();
							if (this.getConfig().contains(p.getName() + "." + name)) {
								p.sendMessage("§1----------------§6[§aMy Lever§6]§1----------------");
								p.sendMessage("§eLocation: §a" + this.getConfig().getString(p.getName() + "." + name));
								// Reaches the lever section through the name key: for example
								// "Steve.gate" holds "10,64,-3", which gives "10,64,-3.Name".
								p.sendMessage("§eName: §a" + this.getConfig().getString(this.getConfig().getString(p.getName() + "." + name) + ".Name"));
								p.sendMessage("§eOwner: §a" + this.getConfig().getString(this.getConfig().getString(p.getName() + "." + name) + ".Owner"));
								String allowed = this.getConfig().getStringList(this.getConfig().getString(p.getName() + "." + name) + ".Allowed").toString();
								// The list prints as "[a, b]"; an empty list becomes "None",
								// otherwise the brackets are removed to give "a, b".
								if (allowed.equals("[]")) {
									allowed = "None";
								} else {
									allowed = allowed.replaceAll("\\[", "").replaceAll("\\]", "");
								}
								p.sendMessage("§eAllowed: §a" + allowed);
							} else {
								p.sendMessage("§6[§aLevers+§6] §cError: A lever by this name was not found.");
							}
						} else {
							p.sendMessage("§6[§aLevers+§6] §cError: Please enter the lever name");
						}
					} else {
						p.sendMessage("§cYou don't have permission to do this.");
					}
				}
				if (args[0].equalsIgnoreCase("select")) {
					if (p.hasPermission("leversplus.general")) {
						if (args.length > 1) {
							// With a second argument other than info, select does nothing and
							// sends no reply.
							if (args[1].equalsIgnoreCase("info")) {
								if (p.hasPermission("leversplus.info")) {
									if (infomode.contains(p)) {
										infomode.remove(p);
										p.sendMessage("§6[§aLevers+§6] §cInfo Mode deactivated!");
									} else {
										infomode.add(p);
										p.sendMessage("§6[§aLevers+§6] §aInfo Mode activated! Click a lever to see its info, or run the command again to exit this mode.");
									}
								} else {
									p.sendMessage("§cYou don't have permission to do this.");
								}
							}
						} else {
							// Takes the block the player is looking at within 5 blocks.
							Block block = p.getTargetBlock(null, 5);
							// Builds the section key from block coordinates only, for example
							// "10,64,-3"; the world is not part of the key.
							String loc = String.valueOf(block.getX()) + "," + String.valueOf(block.getY()) + "," + String.valueOf(block.getZ());
							// The claimed check runs before the type check, so a claimed location
							// reports its owner even if it no longer holds a lever.
							if (!this.getConfig().contains(loc)) {
								if (block.getType() == Material.LEVER) {
									p.sendMessage("§aLever selected!");
									// Replaces any earlier selection by this player; only one
									// pending lever is kept.
									selections.put(p, loc);
								} else {
									p.sendMessage("§6[§aLevers+§6] §cError: The block you are looking at is not a lever!");
								}
							} else {
								String owner = this.getConfig().getString(loc + ".Owner");
								if (p.getName().equalsIgnoreCase(owner)) {
									p.sendMessage("§6[§aLevers+§6] §cYou have already defined this lever.");
								} else {
									p.sendMessage("§6[§aLevers+§6] §cError: This lever is already claimed by " + owner);
								}
							}
						}
					} else {
						p.sendMessage("§cYou don't have permission to do this.");
					}
				}
				if (args[0].equalsIgnoreCase("define")) {
					if (p.hasPermission("leversplus.general")) {
						// The name must not contain the config path separator, because it becomes
						// the second part of the "player.name" key. The player must not already
						// own a lever with that name.
						if (args.length > 1 && args[1].indexOf(this.getConfig().options().pathSeparator()) < 0 && !this.getConfig().contains(p.getName() + "." + args[1].toLowerCase())) {
							// Checks again that the selected location is unclaimed, since someone
							// else may have defined it after this player selected it.
							if (selections.containsKey(p) && !this.getConfig().contains(selections.get(p))) {
								String name = args[1].toLowerCase();
								p.sendMessage("§6[§aLevers+§6] §aLever §6" + name + " §acreated!");
								this.getConfig().set(selections.get(p) + ".Owner", p.getName());
								this.getConfig().set(selections.get(p) + ".World", p.getWorld().getName());
								this.getConfig().set(selections.get(p) + ".Name", name);
								List<String> allowed = new ArrayList<String>();
								this.getConfig().set(selections.get(p) + ".Allowed", allowed);
								// Writes the name key that points back to the section key; info,
								// flip, remove, allow and disallow all find the lever through this
								// entry.
								this.getConfig().set(p.getName() + "." + name, selections.get(p));
								this.saveConfig();
								// Clears the selection, so defining another lever needs a new
								// select.
								selections.remove(p);
							} else {
								p.sendMessage("§6[§aLevers+§6] §cError: Select a lever first!");
							}
						} else {
							p.sendMessage("§6[§aLevers+§6] §cError: Please enter a valid name for the lever.");
						}
					} else {
						p.sendMessage("§cYou don't have permission to do this.");
					}
				}
				if (args[0].equalsIgnoreCase("flip")) {
					if (p.hasPermission("leversplus.flip")) {
						if (args.length > 1) {
							String levername = args[1].toLowerCase(); 
							if (this.getConfig().contains(p.getName() + "." + levername)) {
								String leverloc = this.getConfig().getString(p.getName() + "." + levername);
								String leverworld = this.getConfig().getString(leverloc + ".World");
								String levercoords[] = this.getConfig().getString(p.getName() + "." + levername).split(",");
								// Rebuilds the block location from the stored World and the
								// "x,y,z" string split on commas.
								Location leverlocation = new Location(this.getServer().getWorld(leverworld), Integer.parseInt(levercoords[0]), Integer.parseInt(levercoords[1]), Integer.parseInt(levercoords[2]));
								Block block = leverlocation.getBlock();
								if (block.getType() == Material.LEVER) {
									// Reads the current powered state from the block's legacy
									// material data.
									Lever lblock = (Lever) block.getState().getData();
									if (lblock.isPowered()) {
										// Builds the new Lever from the block's current data byte,
										// so the facing bits stay the same and only the powered
										// bit changes.
										Lever lever = new Lever(Material.LEVER, block.getData());
										lever.setPowered(false);
										block.setData(lever.getData());
										// Pitch 0 marks switching off and pitch 0.6 marks
										// switching on, so the two clicks sound different.
										this.getServer().getWorld(leverworld).playSound(leverlocation, Sound.CLICK, 0.4F, 0F);
										p.sendMessage("§6[§aLevers+§6] §cLever turned off!");
									} else {
										Lever lever = new Lever(Material.LEVER, block.getData());
										lever.setPowered(true);
										block.setData(lever.getData());
										this.getServer().getWorld(leverworld).playSound(leverlocation, Sound.CLICK, 0.4F, 0.6F);
										p.sendMessage("§6[§aLevers+§6] §aLever turned on!");
									}
								} else {
									p.sendMessage("§6[§aLevers+§6] §cError: Lever not found at this location.");
								}
							} else {
								p.sendMessage("§6[§aLevers+§6] §cError: Lever with that name not found.");
							}
						} else {
							p.sendMessage("§6[§aLevers+§6] §cError: Please enter the name of the lever.");
						}
					} else {
						p.sendMessage("§cYou don't have permission to do this.");
					}
				}
				if (args[0].equalsIgnoreCase("remove")) {
					if (p.hasPermission("leversplus.general")) {
						if (args.length > 1) {
							String name = args[1].toLowerCase(); 
							if (this.getConfig().contains(p.getName() + "." + name)) {
								String coords = this.getConfig().getString(p.getName() + "." + name);
								// Clears the section first, using the coordinates read from the
								// name key, then the name key itself, so neither entry is left
								// orphaned.
								this.getConfig().set(coords, null);
								this.getConfig().set(p.getName() + "." + name, null);
								this.saveConfig();
								p.sendMessage("§6[§aLevers+§6] §6Lever successfully deleted!");
							} else {
								p.sendMessage("§6[§aLevers+§6] §cError: a lever by this name was not found.");
							}
						} else {
							p.sendMessage("§6[§aLevers+§6] §cError: Please enter the lever's name.");
						}
					} else {
						p.sendMessage("§cYou don't have permission to do this.");
					}
				}
				if (args[0].equalsIgnoreCase("allow")) {
					if (p.hasPermission("leversplus.general")) {
						if (args.length > 1) {
							if (args.length > 2) {
								// The player name is stored lowercased to match onLeverClick,
								// which compares the clicking player's lowercased name against
								// this list.
								String player = args[1].toLowerCase();
								String levername = args[2].toLowerCase();
								if (this.getConfig().contains(p.getName() + "." + levername)) {
									// Rejects duplicates, so each player appears at most once in
									// the Allowed list.
									if (!this.getConfig().getStringList(this.getConfig().get(p.getName() + "." + levername) + ".Allowed").contains(player)) {
										List<String> allowed = this.getConfig().getStringList(this.getConfig().get(p.getName() + "." + levername) + ".Allowed");
										allowed.add(player);
										// The list from getStringList is changed locally and then
										// written back with set; saveConfig then persists it.
										this.getConfig().set(this.getConfig().getString(p.getName() + "." + levername) + ".Allowed", allowed);
										p.sendMessage("§6[§aLevers+§6] §aPlayer §6" + player + " §ais now allowed to use the lever §d" + levername + "§a.");
										this.saveConfig();
									} else {
										p.sendMessage("§6[§aLevers+§6] §cError: This player is already allowed.");
									}
								} else {
									p.sendMessage("§6[§aLevers+§6] §cError: A lever by that name does not exist.");
								}
							} else {
								p.sendMessage("§6[§aLevers+§6] §cError: Please enter the lever name" + "\n" + "Syntax: /lever allow (Player) (Lever Name)");
							}
						} else {
							p.sendMessage("§6[§aLevers+§6] §cSyntax: /lever allow (Player) (Lever Name)");
						}
					} else {
						p.sendMessage("§cYou don't have permission to do this.");
					}
				}
				if (args[0].equalsIgnoreCase("disallow")) {
					if (p.hasPermission("leversplus.general")) {
						if (args.length > 1) {
							if (args.length > 2) {
								String player = args[1].toLowerCase();
								String levername = args[2].toLowerCase();
								if (this.getConfig().contains(p.getName() + "." + levername)) {
									if (this.getConfig().getStringList(this.getConfig().get(p.getName() + "." + levername) + ".Allowed").contains(player)) {
										List<String> disallowed = this.getConfig().getStringList(this.getConfig().get(p.getName() + "." + levername) + ".Allowed");
										// Removes the matching entry; the check above guarantees
										// it is present.
										disallowed.remove(player);
										this.getConfig().set(this.getConfig().getString(p.getName() + "." + levername) + ".Allowed", disallowed);
										p.sendMessage("§6[§aLevers+§6] §aPlayer §6" + player + " §ais now disallowed to use the lever §d" + levername + "§a.");
										this.saveConfig();
									} else {
										p.sendMessage("§6[§aLevers+§6] §cError: This player was never allowed to use this lever.");
									}
								} else {
									p.sendMessage("§6[§aLevers+§6] §cError: A lever by that name does not exist.");
								}
							} else {
								p.sendMessage("§6[§aLevers+§6] §cError: Please enter the lever name" + "\n" + "Syntax: /lever disallow (Player) (Lever Name)");
							}
						} else {
							p.sendMessage("§6[§aLevers+§6] §cSyntax: /lever disallow (Player) (Lever Name)");
						}
					} else {
						p.sendMessage("§cYou don't have permission to do this.");
					}
				}
				}
			} else {
				sender.sendMessage("§6[§aLevers+§6] §4Only in-game players can use this command.");
			}
			// Player or console, the lever command counts as handled.
			return true;
		}
		return false;
	}
	
	@EventHandler
	public void onLeverClick(PlayerInteractEvent pie) {
		if (pie.getClickedBlock() != null) {
		Player p = pie.getPlayer();
		if (infomode.contains(p)) {
			if (pie.getClickedBlock().getType() == Material.LEVER) {
				// Cancelling keeps the lever from toggling while it is inspected.
				pie.setCancelled(true);
				String x = String.valueOf(pie.getClickedBlock().getX());
				String y = String.valueOf(pie.getClickedBlock().getY());
				String z = String.valueOf(pie.getClickedBlock().getZ());
				// Name and owner are read before the contains check but are used only inside it,
				// where both exist.
				String name = this.getConfig().getString(x + "," + y + "," + z + ".Name");
				String owner = this.getConfig().getString(x + "," + y + "," + z + ".Owner");
				if (this.getConfig().contains(x + "," + y + "," + z)) {
					// The owner and holders of the bypass permission see full details; anyone else
					// is only told who owns the lever.
					if (owner.equalsIgnoreCase(p.getName()) || p.hasPermission("leversplus.bypass")) {
						p.sendMessage("§1----------------§6[§aLever Info§6]§1----------------");
						// The location shown comes from the owner's name key, which holds the same
						// "x,y,z" string.
						p.sendMessage("§eLocation: §a" + this.getConfig().getString(owner + "." + name));
						p.sendMessage("§eName: §a" + name);
						p.sendMessage("§eOwner: §a" + owner);
						String allowed = this.getConfig().getStringList(this.getConfig().getString(owner + "." + name) + ".Allowed").toString();
						if (allowed.equals("[]")) {
							allowed = "None";
						} else {
							allowed = allowed.replaceAll("\\[", "").replaceAll("\\]", "");
						}
						p.sendMessage("§eAllowed: §a" + allowed);
					} else {
						p.sendMessage("§aThis lever belongs to §6" + owner + "§a.");
					}
				} else {
					p.sendMessage("§aThis lever is unowned.");
				}
			} else {
				// In Info Mode every other block click is cancelled, so the player cannot act on
				// blocks until they leave the mode.
				pie.setCancelled(true);
				p.sendMessage("§6[§aLevers+§6] §cYou can only interact with levers in Info Mode." + "\n" + "Type §e/lever select info §cto exit Info Mode.");
			}
		}
			// Access check on a claimed lever. It allows the owner (ignoring case), anyone on the
			// lowercased Allowed list, and holders of the bypass permission.
			if (pie.getClickedBlock().getType() == Material.LEVER) {
			String x = String.valueOf(pie.getClickedBlock().getX());
			String y = String.valueOf(pie.getClickedBlock().getY());
			String z = String.valueOf(pie.getClickedBlock().getZ());
			if (this.getConfig().contains(x + "," + y + "," + z)) {
				// Block use unless the player is the owner, is on the allowed list or may bypass
				if (!this.getConfig().getString(x + "," + y + "," + z + ".Owner").toLowerCase().equals(p.getName().toLowerCase()) && !this.getConfig().getStringList(x + "," + y + "," + z + ".Allowed").contains(p.getName().toLowerCase()) && !p.hasPermission("leversplus.bypass")) {
					// The sound is played only to the denied player.
					p.playSound(p.getLocation(), Sound.DOOR_OPEN, 1F, 1F);
					p.sendMessage("§6[§aLevers+§6] §cThe player §6" + this.getConfig().getString(x + "," + y + "," + z + ".Owner") + " §cdoes not allow you to use this lever.");
					pie.setCancelled(true);
				}
			}
		}
		}
	}
	
	@EventHandler
	public void onLeverBreak(BlockBreakEvent bbe) {
		Player p = bbe.getPlayer();
		// This quick filter skips all config lookups unless the broken block or one of its six
		// neighbours is a lever.
		if (bbe.getBlock().getType() == Material.LEVER || bbe.getBlock().getRelative(BlockFace.UP).getType() == Material.LEVER || bbe.getBlock().getRelative(BlockFace.DOWN).getType() == Material.LEVER || bbe.getBlock().getRelative(BlockFace.NORTH).getType() == Material.LEVER || bbe.getBlock().getRelative(BlockFace.SOUTH).getType() == Material.LEVER || bbe.getBlock().getRelative(BlockFace.EAST).getType() == Material.LEVER || bbe.getBlock().getRelative(BlockFace.WEST).getType() == Material.LEVER) {
			String x = null;
			String y = null;
			String z = null;
			Block b = bbe.getBlock();
			// Locate the lever itself or a neighbouring lever attached to the broken block
			if (b.getType() == Material.LEVER) {
				x = String.valueOf(b.getX());
				y = String.valueOf(b.getY());
				z = String.valueOf(b.getZ());
			}
			// Each neighbour check runs only while no claimed key has been found. A lever above
			// with attached face DOWN rests on the broken block: breaking 5,60,5 with such a lever
			// at 5,61,5 gives key "5,61,5".
			if (!this.getConfig().contains(x + "," + y + "," + z) && b.getRelative(BlockFace.UP).getType() == Material.LEVER) {
				Lever l = (Lever) b.getRelative(BlockFace.UP).getState().getData();
				BlockFace f = l.getAttachedFace();
				if (f == BlockFace.DOWN) {
					x = String.valueOf(b.getX());
					y = String.valueOf(b.getY()+1);
					z = String.valueOf(b.getZ());
				}
			}
			if (!this.getConfig().contains(x + "," + y + "," + z) && b.getRelative(BlockFace.DOWN).getType() == Material.LEVER) {
				Lever l = (Lever) b.getRelative(BlockFace.DOWN).getState().getData();
				BlockFace f = l.getAttachedFace();
				if (f == BlockFace.UP) {
					x = String.valueOf(b.getX());
					y = String.valueOf(b.getY()-1);
					z = String.valueOf(b.getZ());
				}
			}
			// North is the negative z direction, so the lever sits at z-1 and hangs on the broken
			// block through its SOUTH face.
			if (!this.getConfig().contains(x + "," + y + "," + z) && b.getRelative(BlockFace.NORTH).getType() == Material.LEVER) {
				Lever l = (Lever) b.getRelative(BlockFace.NORTH).getState().getData();
				BlockFace f = l.getAttachedFace();
				if (f == BlockFace.SOUTH) {
					x = String.valueOf(b.getX());
					y = String.valueOf(b.getY());
					z = String.valueOf(b.getZ()-1);
				}
			}
			if (!this.getConfig().contains(x + "," + y + "," + z) && b.getRelative(BlockFace.SOUTH).getType() == Material.LEVER) {
				Lever l = (Lever) b.getRelative(BlockFace.SOUTH).getState().getData();
				BlockFace f = l.getAttachedFace();
				if (f == BlockFace.NORTH) {
					x = String.valueOf(b.getX());
					y = String.valueOf(b.getY());
					z = String.valueOf(b.getZ()+1);
				}
			}
			// East is the positive x direction, so the lever sits at x+1 and hangs on the broken
			// block through its WEST face.
			if (!this.getConfig().contains(x + "," + y + "," + z) && b.getRelative(BlockFace.EAST).getType() == Material.LEVER) {
				Lever l = (Lever) b.getRelative(BlockFace.EAST).getState().getData();
				BlockFace f = l.getAttachedFace();
				if (f == BlockFace.WEST) {
					x = String.valueOf(b.getX()+1);
					y = String.valueOf(b.getY());
					z = String.valueOf(b.getZ());
				}
			}
			if (!this.getConfig().contains(x + "," + y + "," + z) && b.getRelative(BlockFace.WEST).getType() == Material.LEVER) {
				Lever l = (Lever) b.getRelative(BlockFace.WEST).getState().getData();
				BlockFace f = l.getAttachedFace();
				if (f == BlockFace.EAST) {
					x = String.valueOf(b.getX()-1);
					y = String.valueOf(b.getY());
					z = String.valueOf(b.getZ());
				}
			}
			// If no neighbour matched a claimed key, the break goes ahead untouched.
			if (this.getConfig().contains(x + "," + y + "," + z)) {
				if (this.getConfig().getString(x + "," + y + "," + z + ".Owner").equalsIgnoreCase(p.getName())) {
					String name = this.getConfig().getString(x + "," + y + "," + z + ".Name");
					// The owner's break runs the remove subcommand as that player, so it passes
					// through that branch's permission check and its lookup under the owner's
					// name.
					p.performCommand("lever remove " + name);
				} else {
					if (p.hasPermission("leversplus.bypass")) {
						String name = this.getConfig().getString(x + "," + y + "," + z + ".Name");
						String owner = this.getConfig().getString(x + "," + y + "," + z + ".Owner");
						// Bypass deletion repeats the removal inline using the stored owner's
						// name, because the remove subcommand would look the name up under the
						// breaker's name.
						String coords = this.getConfig().getString(owner + "." + name);
						this.getConfig().set(coords, null);
						this.getConfig().set(owner + "." + name, null);
						this.saveConfig();
						p.sendMessage("§6[§aLevers+§6] §6Lever successfully deleted!");
					} else {
						// Cancelling the break keeps both the lever and the block it hangs on in
						// place.
						bbe.setCancelled(true);
						p.sendMessage("§6[§aLevers+§6] §cYou cannot break levers that are not yours.");
					}
				}
			}
		}
	}

}
