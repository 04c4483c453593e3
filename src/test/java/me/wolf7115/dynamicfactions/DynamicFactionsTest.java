/*
 * Exercises the DynamicFactions plugin end to end through a ConsoleServer built in a fresh
 * temporary folder for every test. Each test types console lines through run and then checks three
 * outputs: the messages each player received, the messages the "Minecraft" logger recorded, and
 * the rows that query reads back over its own JDBC connection. start attaches the log handler
 * before enabling, so messages printed during onEnable are caught, and stop detaches it after
 * disabling. Received messages pile up for the whole test, so most checks use endsWith or contains
 * rather than equality.
 */
package me.wolf7115.dynamicfactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleServer;

/**
 * Runs the plugin on the stand-in server against the MariaDB database that config.yml names. Both
 * tables are dropped before each test. alice may create factions; the others are players.
 */
class DynamicFactionsTest {
	static final String PLAYER = "dynamic_factions.player";
	/**
	 * JUnit supplies a new empty directory for each test, so every enable writes config.yml afresh
	 * and an edit in one test does not leak into the next.
	 */
	@TempDir
	File folder;
	ConsoleServer server;
	DynamicFactions plugin;
	final List<String> log = new ArrayList<String>();
	final Handler handler = new Handler(){
		public void publish(LogRecord record){
			log.add(record.getMessage());
		}
		public void flush(){
		}
		public void close(){
		}
	};

	@BeforeEach
	void start() throws Exception{
		// The handler is attached before enable; otherwise the table messages that onEnable logs
		// would be missed.
		Logger.getLogger("Minecraft").addHandler(handler);
		// With both tables gone, onEnable must create them, which the first test checks through
		// the "created" messages.
		query("DROP TABLE IF EXISTS dFactions, dFactionsPlayers");
		enable();
		run("join alice " + PLAYER + " dynamic_factions.creation", "join bob " + PLAYER, "join carol " + PLAYER);
	}
	@AfterEach
	void stop(){
		server.stop();
		Logger.getLogger("Minecraft").removeHandler(handler);
	}
	void enable() throws Exception{
		server = new ConsoleServer(folder);
		plugin = (DynamicFactions) server.plugin;
	}
	void run(String... lines){
		for(String line : lines){
			server.run(line);
		}
	}
	String got(String name){
		// Holds every message the player got since joining, one per line. It is "" if the player
		// got none, and player throws IllegalArgumentException if the name is not online.
		return String.join("\n", server.player(name).received);
	}
	/**
	 * A line matches only if it ends with ": " followed by the whole message, so "Name: Plugin
	 * loaded." matches logged("Plugin loaded.") but a bare "Plugin loaded." does not.
	 */
	boolean logged(String message){
		return log.stream().anyMatch(line -> line.endsWith(": " + message));
	}
	/**
	 * Runs SQL on the plugin's database; for a query, returns its first column.
	 */
	static List<String> query(String sql) throws SQLException{
		List<String> column = new ArrayList<String>();
		try(Connection connection = DriverManager.getConnection("jdbc:mysql://localhost/dynamicfactions", "dynamicfactions", "dynamicfactions")){
			Statement statement = connection.createStatement();
			if(statement.execute(sql)){
				ResultSet set = statement.getResultSet();
				while(set.next()){
					column.add(set.getString(1));
				}
			}
		}
		return column;
	}
	/**
	 * alice leads Red with bob as a member.
	 */
	void red(){
		run("alice /factions create Red", "alice /factions invite bob", "bob /factions accept");
	}

	@Test
	void enableWritesConfigAndCreatesTablesThenFindsThem() throws Exception{
		String config = Files.readString(folder.toPath().resolve("plugins/DynamicFactions/config.yml"));
		for(String key : new String[]{"sqlHost:", "sqlDatabase:", "sqlUsername:", "sqlPassword:", "friendlyFire: false"}){
			assertTrue(config.contains(key), key);
		}
		assertTrue(logged("Factions table created.") && logged("Players table created."));
		assertEquals(List.of("dFactions", "dFactionsPlayers"), query("SHOW TABLES LIKE 'dFactions%'"));
		// Stopping and enabling again on the same folder and database leaves the tables in place,
		// so this enable takes the "found" path.
		server.stop();
		enable();
		assertTrue(logged("Factions table found!") && logged("Players table found!"));
	}
	@Test
	void disableEmptiesCachesAndCancelsOnlyItsRefresh(){
		run("alice /factions create Red", "alice /factions invite bob");
		// tasks keeps insertion order, so the first key is the earliest task, the refresh task
		// scheduled while enabling.
		ScheduledFuture<?> refresh = server.tasks.keySet().iterator().next();
		// A second DynamicFactions instance that was never enabled owns this task. cancelTasks
		// compares owners by identity, so disabling the real plugin must leave this task running.
		server.scheduleAsyncRepeatingTask(new DynamicFactions(), () -> {}, 2400L, 4800L);
		ScheduledFuture<?> other = List.copyOf(server.tasks.keySet()).get(1);
		server.stop();
		assertTrue(plugin.players.isEmpty() && plugin.pendingInvites.isEmpty() && refresh.isCancelled());
		assertFalse(other.isCancelled());
	}
	@Test
	void helpFitsPermissionAndRank(){
		server.join("dave");
		run("alice /factions", "bob /factions", "dave /factions");
		assertTrue(got("alice").contains("/factions create (name) Creates a faction."));
		assertTrue(got("bob").contains("/factions accept") && !got("bob").contains("/factions create"));
		assertEquals("", got("dave"));
		red();
		run("alice /factions", "bob /factions");
		assertTrue(got("alice").endsWith("/factions invite (name) Invites the player to the faction.\n/factions passowner (name) Sets the owner of the faction.\n/factions leave Disbands the faction.\n==========================="));
		assertTrue(got("bob").endsWith("/fchat Toggles faction chat.\n/factions leave Leave your faction.\n==========================="));
	}
	@Test
	void createFactionAndHint() throws Exception{
		// The first create has no name and gets the usage hint. bob's duplicate create adds no
		// row, so alice is the only player row below.
		run("alice /factions create", "alice /factions create Red", "bob /factions create Red");
		assertEquals("Need faction name!\n/factions create (name)\nFaction 'Red' created.", got("alice"));
		assertEquals("The faction Red already exists!", got("bob"));
		assertEquals(List.of("alice"), query("SELECT leader FROM dFactions WHERE faction = 'Red'"));
		assertEquals(List.of("alice"), query("SELECT pname FROM dFactionsPlayers"));
	}
	@Test
	void inviteOnlyByLeaderAndOnlyOnline(){
		red();
		run("bob /factions invite carol", "alice /factions invite zed", "alice /factions invite carol");
		assertTrue(got("bob").endsWith("Only the faction leader may invite people."));
		assertTrue(got("alice").endsWith("zed is not online."));
		assertEquals("You have been invited to join the Red faction!\nUse /factions accept to accept the invite.", got("carol"));
	}
	@Test
	void acceptJoinsOnlyWithInvite() throws Exception{
		run("carol /factions accept");
		red();
		assertEquals("No pending faction invites!", got("carol"));
		assertTrue(got("alice").endsWith("[FACTION] bob has joined the faction."));
		assertEquals(List.of("Red"), query("SELECT faction FROM dFactionsPlayers WHERE pname = 'bob'"));
		// bob's invite was used up when he joined, and carol's invite is gone once alice disbands
		// Red. Both accepts therefore fail, and no player rows remain.
		run("bob /factions leave", "bob /factions accept", "alice /factions invite carol", "alice /factions leave", "carol /factions accept");
		assertTrue(got("bob").endsWith("No pending faction invites!") && got("carol").endsWith("No pending faction invites!"));
		assertEquals(List.of(), query("SELECT pname FROM dFactionsPlayers"));
	}
	@Test
	void kickOnlyByLeader() throws Exception{
		red();
		// BOB in upper case still removes bob's row and his cached entry, while the broadcast
		// repeats the name as typed; bob still receives it.
		run("bob /factions kick alice", "alice /factions kick BOB");
		assertTrue(got("bob").contains("Only the leader can kick from the faction!\n[FACTION] BOB has been removed from the faction by alice."));
		assertEquals(List.of("alice"), query("SELECT pname FROM dFactionsPlayers"));
		assertFalse(plugin.players.containsKey("bob"));
	}
	@Test
	void passOwnerLetsNewLeaderInvite(){
		red();
		run("alice /factions passowner BOB", "bob /factions invite carol", "alice /factions invite carol");
		assertTrue(got("alice").contains("[FACTION] BOB is now the leader of the faction.\nOnly the faction leader may invite people."));
		assertTrue(got("carol").startsWith("You have been invited to join the Red faction!"));
	}
	@Test
	void memberLeavesAndLeaderDisbandsWithOfflineRows() throws Exception{
		red();
		// carol quits while still in Red, so her row belongs to an offline player when alice
		// disbands the faction.
		run("alice /factions invite carol", "carol /factions accept", "quit carol", "bob /factions leave");
		assertTrue(got("alice").endsWith("[FACTION] bob has left the faction."));
		run("alice /factions leave");
		assertTrue(got("alice").endsWith("[FACTION] Red was disbanded by alice."));
		assertEquals(List.of(), query("SELECT faction FROM dFactions UNION ALL SELECT pname FROM dFactionsPlayers"));
	}
	@Test
	void factionChatReachesOnlyTheFaction(){
		red();
		// carol is in no faction. bob toggles faction chat on, says hello, toggles it off and says
		// hi, so only hi is public.
		run("carol /fchat", "bob /fchat", "bob hello", "bob /fchat", "bob hi");
		assertEquals("You do not belong to any faction.\n<bob> hi", got("carol"));
		assertTrue(got("alice").endsWith("[FACTION] bob: hello\n<bob> hi"));
		assertTrue(got("bob").contains("Now entering Faction Chat.\n[FACTION] bob: hello\nNow leaving Faction Chat."));
	}
	@Test
	void joinReadsFactionBackEvenWithQuotes() throws Exception{
		// Apostrophes in the player and faction names check the plugin's SQL quoting; 'Red''s'
		// below is SQL for Red's.
		server.join("O'Neil", PLAYER, "dynamic_factions.creation");
		run("O'Neil /factions create Red's", "quit O'Neil");
		assertEquals(List.of("O'Neil"), query("SELECT pname FROM dFactionsPlayers WHERE faction = 'Red''s'"));
		// Rejoining makes a new player with an empty message list, and the faction shows up in
		// players again, read back from the database.
		server.join("O'Neil");
		assertEquals("Use /fchat to toggle faction chat.", got("O'Neil"));
		assertEquals("Red's", plugin.players.get("O'Neil"));
	}
	@Test
	void quitDropsPendingInvite(){
		// bob's quit must drop his pending invite, so his accept after rejoining finds none.
		run("alice /factions create Red", "alice /factions invite bob", "quit bob", "join bob " + PLAYER, "bob /factions accept");
		assertEquals("No pending faction invites!", got("bob"));
	}
	@Test
	void friendlyFireBlockedOnlyWithinFactionUnlessEnabled() throws Exception{
		red();
		server.join("dave", PLAYER, "dynamic_factions.creation");
		run("dave /factions create Blue");
		assertFalse(server.damage("bob", "alice", false));
		assertFalse(server.damage("alice", "bob", true));
		assertTrue(got("bob").endsWith("Friendly fire is disabled!"));
		assertTrue(server.damage("alice", "dave", false) && server.damage("alice", "carol", true));
		server.stop();
		Path config = folder.toPath().resolve("plugins/DynamicFactions/config.yml");
		Files.writeString(config, Files.readString(config).replace("friendlyFire: false", "friendlyFire: true"));
		enable();
		run("join alice", "join bob");
		assertTrue(server.damage("bob", "alice", false) && server.damage("alice", "bob", true));
	}
	@Test
	void consoleCommandsAreRefused() throws Exception{
		run("/factions create Red");
		assertTrue(logged("Commands can only be used in-game."));
		assertEquals(List.of(), query("SELECT faction FROM dFactions"));
	}
	@Test
	void secondUpdateRegistrationIsLoggedAndLoadingGoesOn() throws Exception{
		// The update-package registry is static for the whole JVM, so every enable after the first
		// in a run fails to register. Clearing the log keeps only this enable's messages.
		server.stop();
		log.clear();
		enable();
		assertTrue(logged("Update package failed to register!"));
		// Loading carries on past the failed registration: the last logged line is still the
		// loaded message.
		assertTrue(log.get(log.size() - 1).endsWith(": Plugin loaded."));
	}
}
