/*
 * Drives the plug-in through StandInServer: each test types console lines and compares the exact
 * text printed, where a spoken line reads "<player> <- §6<Mob>: §f<text>". Every test starts from
 * a fresh server and the default config. Tests that need other settings write YAML and then send a
 * reload. run empties the shared buffer first, so an assertion sees only the output of its own
 * lines.
 */
package net.allebex.mobtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import standin.StandInServer;

/** Plays each feature through the stand-in server, which loads and enables the plug-in as a server does. */
public class MobTalkPluginTest {
	private final File configFile = new File("plugins/MobTalk/config.yml");
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private StandInServer server;

	/** Starts with no config.yml, so that the default is written. */
	@Before
	public void start() throws Exception {
		configFile.delete();
		// A fresh server resets players, mobs and id counters, so pig1 is always the test's first
		// pig.
		server = new StandInServer(new PrintStream(out, true, "UTF-8"));
		server.load();
	}

	private void write(String config) throws Exception {
		configFile.getParentFile().mkdirs();
		Files.write(configFile.toPath(), config.getBytes("UTF-8"));
	}

	/** Runs console lines and gives what they printed. */
	private String run(String... lines) throws Exception {
		out.reset();
		for (String line : lines) {
			server.line(line);
		}
		return out.toString("UTF-8");
	}

	/**
	 * Distances from the pig are: alice 15.9, bob exactly 16, dave 1 but denied mobtalk.receive,
	 * carol 0 but in the nether. Only alice hears.
	 */
	@Test
	public void onTheNextTickAPigTalksToPermittedPlayersInItsWorldNearerThanMaximumDistance() throws Exception {
		assertTrue(configFile.exists());
		run("spawn pig 0 64 0", "join alice 0 64 15.9", "join bob 0 64 16", "join carol 0 64 0 nether", "join dave 1 64 0", "deny dave mobtalk.receive");
		assertEquals("alice <- §6Pig: §fOink!\n", run("tick"));
	}

	/**
	 * alice stands 3 east of and 3 above the pig, so facing her gives yaw -90 and pitch -45. bob
	 * is 1 away and hears nothing.
	 */
	@Test
	public void clickGivesTheInteractLineToThatPlayerAndTurnsTheMobToThem() throws Exception {
		run("spawn pig 0 64 0", "join alice 3 67 0", "join bob 1 64 0");
		assertEquals("alice <- §6Pig: §fHello, alice!\n", run("click alice pig1"));
		assertEquals("pig1 world 0.0 64.0 0.0 -90.0 -45.0", run("list").split("\n")[0]);
	}

	/**
	 * alice's quick second click is silent while bob's click on the same cow speaks, so the hold
	 * is kept per player.
	 */
	@Test
	public void aPlayersRepeatedClickIsHeldBackForInteractDelay() throws Exception {
		run("spawn cow 0 64 0", "join alice 1 64 0", "join bob 2 64 0", "click alice cow1");
		assertEquals("bob <- §6Cow: §fGot milk, bob?\n", run("click alice cow1", "click bob cow1"));
	}

	@Test
	public void wheatGivesABabysBreedLineAndAnAdultsInteractLine() throws Exception {
		run("spawn pig 0 64 0 baby", "spawn pig 5 64 0 spawner", "join alice 1 64 0", "join bob 4 64 0");
		assertEquals("alice <- §6Baby Pig: §fI am too young for that, alice!\nbob <- §6Pig: §fHello, bob!\n", run("click alice pig1 wheat", "click bob pig2 wheat"));
	}

	@Test
	public void spawnGivesTheSummonedLineExceptFromASpawner() throws Exception {
		run("join alice 0 64 0");
		assertEquals("skeleton1\nalice <- §6Skeleton: §fWho woke me up?\nskeleton2\n", run("spawn skeleton 1 64 0", "spawn skeleton 1 64 0 spawner"));
	}

	/**
	 * pig2 is born 7 from the adult pig1 and speaks in pig1's name. pig3 is 9 from pig1 and 1 from
	 * the cow, and gets nothing.
	 */
	@Test
	public void aBabyBornNearAnAdultOfItsKindGivesTheBornLineUnderTheAdultsName() throws Exception {
		run("spawn pig 0 64 0 spawner", "spawn cow 8 64 0", "join alice 4 64 0");
		assertEquals("pig2\nalice <- §6Pig: §fMy little piglet!\npig3\n", run("spawn pig 7 64 0 baby breeding", "spawn pig 9 64 0 baby breeding"));
	}

	/**
	 * pig1, 1 block from its baby, speaks before the baby even though it has already used its own
	 * attacked line.
	 */
	@Test
	public void hittingAMobGivesItsAttackedLineOnceAndABabysParentSpeaksUp() throws Exception {
		run("spawn pig 0 64 0", "spawn pig 1 64 0 baby", "join alice 2 64 0");
		assertEquals("alice <- §6Pig: §fOuch! Stop it, alice!\n", run("hit alice pig1", "hit alice pig1"));
		assertEquals("alice <- §6Pig: §fLeave my piglet alone, alice!\nalice <- §6Baby Pig: §fMommy! alice hit me!\n", run("hit alice pig2"));
	}

	@Test
	public void aSkeletonsArrowGivesItsAttackingLineOnce() throws Exception {
		run("spawn skeleton 0 64 0 spawner", "join alice 5 64 0");
		assertEquals("alice <- §6Skeleton: §fTake this arrow, alice!\n", run("hit skeleton1 alice arrow", "hit skeleton1 alice arrow"));
	}

	@Test
	public void killGivesTheKilledLine() throws Exception {
		run("spawn cow 0 64 0", "join alice 1 64 0");
		assertEquals("alice <- §6Cow: §fMoo...\n", run("kill cow1"));
	}

	/**
	 * bob is not op and is 50 away, so he only gets the usage reply. After alice's reload the pig
	 * speaks again with the new attacked line, and a new pig still says the summoned line that the
	 * written file leaves out.
	 */
	@Test
	public void reloadByAnOpPicksUpTheChangedConfigAndByOthersChangesNothing() throws Exception {
		run("spawn pig 0 64 0", "join alice 1 64 0 op", "join bob 50 64 0", "hit alice pig1");
		write("talks:\n  Pig:\n    random: ['Grunt.']\n    attacked: ['Not again!']\n");
		assertEquals("bob <- /mt reload\n", run("bob /mt reload", "hit alice pig1"));
		assertEquals("alice <- §aReloaded MobTalk successfully.\nalice <- §6Pig: §fNot again!\n", run("alice /mobtalk reload", "hit alice pig1"));
		assertEquals("alice <- §6Pig: §fGrunt.\npig2\nalice <- §6Pig: §fWhere am I?\n", run("tick", "spawn pig 2 64 0"));
	}

	/**
	 * With one player online, 40 to 80 ticks halved gives gaps of 20 to 40. A talk after tick 360
	 * shows talking keeps going, and two distinct gaps show the delay varies.
	 */
	@Test(timeout = 9000)
	public void nextRandomTalkComesBetweenTheDelaysDividedByOnlinePlayersPlusOne() throws Exception {
		write("minimumDelay: 40\nmaximumDelay: 80\ntalks:\n  Pig:\n    random: ['Oink $1']\n");
		run("join alice 1 64 0", "console /mt reload", "tick", "spawn pig 0 64 0");
		Set<Integer> gaps = new HashSet<Integer>();
		int last = 0;
		for (int tick = 1; tick <= 400; tick++) {
			if (!run("tick").isEmpty()) {
				if (last > 0) {
					gaps.add(tick - last);
				}
				last = tick;
			}
		}
		assertTrue(last > 360 && gaps.size() > 1);
		for (int gap : gaps) {
			assertTrue("gap " + gap, gap >= 20 && gap <= 40);
		}
	}
}
