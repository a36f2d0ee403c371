/*
 * Runs the plugin compiled into target/classes inside the Server class, with a fresh server and an
 * empty temporary folder for each test. It checks what the plugin prints and what it writes to
 * plugins/LeversPlus/config.yml. Each test feeds text actions through run, which clears the
 * captured output first, so the returned text holds only what those actions printed. Most tests
 * start from claimDoor, and later actions rely on the blocks, the players' positions and Steve's
 * claim that it leaves behind.
 */
package me.Qualebex.lvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bspfsystems.yamlconfiguration.file.YamlConfiguration;
import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Loads this part's own plugin by its plugin.yml on the stand-in server, as the start does, and plays the players' part.
class LeversPlusTest {
	/**
	 * JUnit gives each test a new empty folder, so config.yml starts absent and the Files.exists
	 * checks can hold.
	 */
	@TempDir
	File folder;
	/**
	 * Collects everything the server prints; the tests read it back as UTF-8 text.
	 */
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private Server server;

	@BeforeEach
	void start() throws Exception {
		server = new Server(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
		// Needs the plugin and its plugin.yml already compiled into target/classes. Because load
		// also enables the plugin, the enable message is in output before any test body runs.
		server.load(new File("target/classes"));
	}

	// What the server prints while it runs the actions
	private String run(String... actions) throws Exception {
		output.reset();
		for (String action : actions) {
			server.run(action);
		}
		return output.toString(StandardCharsets.UTF_8);
	}

	private static void assertPrints(String output, String... texts) {
		for (String text : texts) {
			// Only a substring check, so neither the order of the texts nor any extra output is
			// checked; on failure the message shows the whole output.
			assertTrue(output.contains(text), "\"" + text + "\" not in:\n" + output);
		}
	}

	private Path configFile() {
		return folder.toPath().resolve("plugins/LeversPlus/config.yml");
	}

	private YamlConfiguration config() {
		return YamlConfiguration.loadConfiguration(configFile().toFile());
	}

	// Steve claims the lever at 0,64,-1 that hangs on the stone at 0,64,-2 as "door"
	private String claimDoor() throws Exception {
		// The lever's data NORTH is face 0, so it hangs on the block at z-1, the stone at 0,64,-2.
		// Steve at 0,64,3 facing north passes AIR at z=2,1,0 and hits the lever at z=-1. The name
		// is given as Door and stored as door.
		return run("set 0 64 -2 STONE", "set 0 64 -1 LEVER NORTH", "at Steve 0 64 3 NORTH", "Steve /lever select", "Steve /lever define Door");
	}

	@Test
	void enablesThenDisables() throws Exception {
		// No reset has happened since start, so this reads what enabling printed.
		assertPrints(output.toString(StandardCharsets.UTF_8), "[LeversPlus] Levers+ by", "is enabled!");
		output.reset();
		server.stop();
		assertPrints(output.toString(StandardCharsets.UTF_8), "[LeversPlus] Levers+ is disabled!");
	}

	@Test
	void helpListsEachSubcommand() throws Exception {
		String help = run("Steve /lever");
		assertPrints(help, "/lever select [info]", "/lever define {name}", "/lever allow/disallow", "/lever flip {name}", "/lever info {name}", "/lever reload");
		// Counts every printed line, so one extra or missing line fails the test even when all six
		// texts are present.
		assertEquals(7, help.lines().count());
	}

	@Test
	void selectsAndDefinesTheLeverLookedAt() throws Exception {
		assertPrints(claimDoor(), "[Steve] Lever selected!", "Lever door created!");
		YamlConfiguration config = config();
		// The claim is stored both ways: under the lever's x,y,z key with owner, world, name and
		// allowed list, and under owner.name pointing back to that key.
		assertEquals("Steve", config.getString("0,64,-1.Owner"));
		assertEquals("world", config.getString("0,64,-1.World"));
		assertEquals("door", config.getString("0,64,-1.Name"));
		assertTrue(config.getStringList("0,64,-1.Allowed").isEmpty());
		assertEquals("0,64,-1", config.getString("Steve.door"));
	}

	@Test
	void selectRefusesOtherBlocksAndClaimedLevers() throws Exception {
		assertPrints(run("set 0 64 -1 STONE", "at Steve 0 64 3 NORTH", "Steve /lever select"), "The block you are looking at is not a lever!");
		// With every block ahead now AIR, the target is the last AIR block reached, and that must
		// be refused too.
		assertPrints(run("set 0 64 -1 AIR", "Steve /lever select"), "The block you are looking at is not a lever!");
		claimDoor();
		// Alex at 0,64,2 facing north reaches the same lever after two AIR blocks.
		assertPrints(run("at Alex 0 64 2 NORTH", "Alex /lever select"), "This lever is already claimed by Steve");
		assertPrints(run("Steve /lever select"), "You have already defined this lever.");
	}

	@Test
	void defineNeedsASelectionAndAName() throws Exception {
		assertPrints(run("Steve /lever define door"), "Error: Select a lever first!");
		// Here the lever has no stone behind it; define without a name fails and must not create
		// config.yml.
		assertPrints(run("set 0 64 -1 LEVER NORTH", "at Steve 0 64 3 NORTH", "Steve /lever select", "Steve /lever define"), "Please enter a valid name for the lever.");
		assertFalse(Files.exists(configFile()));
		// Alex selected the lever while it was still free, but once Steve has claimed it, Alex's
		// define gate must fail.
		assertPrints(run("at Alex 0 64 2 NORTH", "Alex /lever select", "Steve /lever define door", "Alex /lever define gate"), "Select a lever first!");
		// Steve already has door, so a second lever named Door is refused, with names compared
		// regardless of case, and the first claim stays.
		assertPrints(run("set 5 64 5 LEVER DOWN", "at Steve 5 65 5 DOWN", "Steve /lever select", "Steve /lever define Door"), "Please enter a valid name for the lever.");
		assertEquals("Steve", config().getString("0,64,-1.Owner"));
		assertEquals("0,64,-1", config().getString("Steve.door"));
	}

	@Test
	void infoShowsTheLever() throws Exception {
		claimDoor();
		// Door finds door, so lookups by name ignore case.
		assertPrints(run("Steve /lever info Door"), "Location: 0,64,-1", "Name: door", "Owner: Steve", "Allowed: None");
		assertPrints(run("Steve /lever allow Alex door", "Steve /lever info door"), "Allowed: alex");
		assertPrints(run("Steve /lever info"), "Please enter the lever name");
		// Names are looked up among the sender's own levers, so Alex cannot find Steve's door.
		assertPrints(run("Alex /lever info door"), "A lever by this name was not found.");
	}

	@Test
	void allowsAndDisallowsPlayers() throws Exception {
		claimDoor();
		// DOOR still matches door, and the player name is stored lower-cased as alex.
		assertPrints(run("Steve /lever allow Alex DOOR"), "Player alex is now allowed to use the lever door.");
		assertEquals("[alex]", config().getStringList("0,64,-1.Allowed").toString());
		// alex matches the stored alex, so the duplicate is refused.
		assertPrints(run("Steve /lever allow alex door"), "This player is already allowed.");
		assertPrints(run("Steve /lever disallow Alex door"), "Player alex is now disallowed to use the lever door.");
		assertTrue(config().getStringList("0,64,-1.Allowed").isEmpty());
		assertPrints(run("Steve /lever disallow Alex door"), "This player was never allowed to use this lever.");
	}

	@Test
	void allowAndDisallowCheckSyntaxAndName() throws Exception {
		claimDoor();
		for (String command : new String[] { "allow", "disallow" }) {
			// With no arguments only the syntax line is expected; with a player but no lever name,
			// the name prompt comes along with the syntax line.
			assertPrints(run("Steve /lever " + command), "Syntax: /lever " + command + " (Player) (Lever Name)");
			assertPrints(run("Steve /lever " + command + " Alex"), "Please enter the lever name", "Syntax: /lever " + command);
			assertPrints(run("Steve /lever " + command + " Alex gate"), "A lever by that name does not exist.");
		}
	}

	@Test
	void flipsTheLeverFromAfar() throws Exception {
		claimDoor();
		// Steve is far away and looking east, so flip works by name alone. Turning the lever on
		// plays the click at pitch 0.6, and turning it off plays it at 0.0.
		assertPrints(run("at Steve 100 64 100 EAST", "Steve /lever flip door", "show 0 64 -1"), "sound CLICK at 0,64,-1 pitch 0.6", "LEVER on");
		assertPrints(run("Steve /lever flip door", "show 0 64 -1"), "sound CLICK at 0,64,-1 pitch 0.0", "LEVER off");
	}

	@Test
	void flipNeedsANameAndTheLever() throws Exception {
		claimDoor();
		assertPrints(run("Steve /lever flip"), "Please enter the name of the lever.");
		assertPrints(run("Steve /lever flip gate"), "Lever with that name not found.");
		// Replacing the lever with AIR leaves the claim in config, so flip finds the name but no
		// lever, and it must play no sound.
		String gone = run("set 0 64 -1 AIR", "Steve /lever flip door");
		assertPrints(gone, "Lever not found at this location.");
		assertFalse(gone.contains("sound"), gone);
	}

	@Test
	void removesTheClaim() throws Exception {
		claimDoor();
		assertPrints(run("Steve /lever remove"), "Please enter the lever's name.");
		// Alex has no lever named door, even though Steve does.
		assertPrints(run("Alex /lever remove door"), "a lever by this name was not found.");
		assertPrints(run("Steve /lever remove Door"), "Lever successfully deleted!");
		assertFalse(config().contains("0,64,-1"));
		assertFalse(config().contains("Steve.door"));
	}

	@Test
	void reloadReadsTheEditedConfig() throws Exception {
		claimDoor();
		// Edits the saved file directly: the owner becomes Alex, and Steve's name entry door
		// becomes gate.
		Files.writeString(configFile(), Files.readString(configFile()).replace("Owner: Steve", "Owner: Alex").replace("door:", "gate:"));
		// op Admin is needed because Steve lacks the reload node, as the last test shows.
		assertPrints(run("op Admin", "Admin /lever reload"), "Reloaded plugin");
		assertPrints(run("Steve /lever select"), "already claimed by Alex");
		assertPrints(run("Steve /lever flip door"), "Lever with that name not found.");
		// The file still holds the edit, so nothing after the reload wrote the old claim back.
		assertEquals("Alex", config().getString("0,64,-1.Owner"));
	}

	@Test
	void infoModeShowsLeversInsteadOfUsingThem() throws Exception {
		claimDoor();
		assertPrints(run("Steve /lever select info"), "Info Mode activated!");
		String owner = run("click Steve 0 64 -1", "show 0 64 -1");
		// In Info Mode the click is cancelled, so the lever stays off.
		assertPrints(owner, "Lever Info", "Location: 0,64,-1", "Name: door", "Owner: Steve", "Allowed: None", "click cancelled", "LEVER off");
		assertPrints(run("click Steve 0 64 -2"), "You can only interact with levers in Info Mode.", "click cancelled");
		assertPrints(run("set 5 64 5 LEVER DOWN", "click Steve 5 64 5"), "This lever is unowned.", "click cancelled");
		// A player who is neither the owner nor an operator sees only the owner's name.
		assertPrints(run("Bob /lever select info", "click Bob 0 64 -1"), "This lever belongs to Steve.");
		assertPrints(run("op Admin", "Admin /lever select info", "click Admin 0 64 -1"), "Owner: Steve");
		// The same command toggles Info Mode off, so the next click goes through and turns the
		// lever on.
		assertPrints(run("Steve /lever select info", "click Steve 0 64 -1", "show 0 64 -1"), "Info Mode deactivated!", "click done", "LEVER on");
	}

	@Test
	void onlyTheOwnerAllowedPlayersAndBypassUseTheLever() throws Exception {
		claimDoor();
		String stranger = run("click Bob 0 64 -1", "show 0 64 -1");
		// The refusal sound goes to Bob alone, and the click is cancelled, so the lever stays off.
		assertPrints(stranger, "[Bob] sound DOOR_OPEN", "The player Steve does not allow you to use this lever.", "click cancelled", "LEVER off");
		assertPrints(run("click Steve 0 64 -1", "show 0 64 -1"), "click done", "LEVER on");
		// Each allowed click toggles the lever: Steve turned it on, Alex turns it off, and op Bob
		// turns it on again.
		assertPrints(run("Steve /lever allow Alex door", "click Alex 0 64 -1", "show 0 64 -1"), "click done", "LEVER off");
		assertPrints(run("op Bob", "click Bob 0 64 -1", "show 0 64 -1"), "click done", "LEVER on");
		assertPrints(run("click Bob 0 64 -2"), "click done");
	}

	@Test
	void strangersCannotBreakTheLeverNorItsBlock() throws Exception {
		claimDoor();
		for (String block : new String[] { "0 64 -1", "0 64 -2" }) {
			assertPrints(run("break Bob " + block), "You cannot break levers that are not yours.", "break cancelled");
			// The cancelled break leaves the block as it was.
			assertFalse(run("show " + block).contains("AIR"));
		}
		// A lever above the stone that hangs elsewhere does not hide the claimed one
		assertPrints(run("set 0 65 -2 LEVER NORTH", "break Bob 0 64 -2"), "break cancelled");
		assertTrue(config().contains("0,64,-1"));
	}

	@Test
	void theOwnerBreakingTheLeverOrItsBlockRemovesTheClaim() throws Exception {
		for (String block : new String[] { "0 64 -1", "0 64 -2" }) {
			// Claim again each round, since the previous break removed the claim.
			claimDoor();
			// For 0,64,-2 only the stone is broken and the lever stays, yet the claim is still
			// deleted.
			assertPrints(run("break Steve " + block, "show " + block), "Lever successfully deleted!", "break done", "AIR");
			assertFalse(config().contains("0,64,-1"));
			assertFalse(config().contains("Steve.door"));
		}
	}

	@Test
	void aBypassHolderBreakingTheLeverOrItsBlockDeletesTheClaim() throws Exception {
		// As an operator, Admin may break Steve's lever or its stone, and doing so deletes Steve's
		// claim.
		run("op Admin");
		for (String block : new String[] { "0 64 -1", "0 64 -2" }) {
			claimDoor();
			assertPrints(run("break Admin " + block), "Lever successfully deleted!", "break done");
			assertFalse(config().contains("0,64,-1"));
			assertFalse(config().contains("Steve.door"));
		}
	}

	@Test
	void refusesTheConsoleAndPlayersWithoutTheNode() throws Exception {
		assertPrints(run("console /lever"), "[console]", "Only in-game players can use this command.");
		assertPrints(run("console /lever reload"), "Only in-game players can use this command.");
		assertPrints(run("Steve /lever reload"), "[Steve] You don't have permission to do this.");
		// Neither refusal wrote a config file.
		assertFalse(Files.exists(configFile()));
	}
}
