import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Race results and points, the championship with its saved progress and continuing it. Races
 * are ended at once by the cheat that the code 0 2 0 7 8 3 unlocks: released, * puts the player
 * first and # last. Every method starts and ends at the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChampionshipTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Game.toMenu();
		for (int k : new int[] {'0', '2', '0', '7', '8', '3'}) Game.press(k);
		assertEquals(1, Game.num("cheatUnlocked"));
	}

	/** After a failed method: back to the main menu by keys. */
	@Before
	public void toMenu() throws Exception {
		Game.backToMenu();
	}


	/** From the fuel panel: start, end the race at once with key, results up to the last step. */
	static void race(int key) throws Exception {
		Game.ticks(1);
		Game.press(Game.FIRE);
		Game.until("mode", 4);
		Game.press(key);
		Game.until("mode", 10);
		Game.press(Game.FIRE, 2);
	}

	/** Starts the race from the fuel panel, then pause menu row 2 (quit), confirm. */
	static void quitRace() throws Exception {
		Game.ticks(1);
		Game.press(Game.FIRE);
		Game.quitRace();
	}

	/** Main menu entry 1 → game type (mode 9) on the given row. */
	static void toGameType(int row) throws Exception {
		for (int i = 0; i < 8 && Game.num("cursor") != 1; i++) Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(9, Game.mode());
		Game.press(Game.DOWN, row);
	}

	/** Game type row → car list, after its loading bar. */
	static void toCars(int row) throws Exception {
		toGameType(row);
		Game.press(Game.FIRE);
		Game.until("loadProgress", 0);
		Game.ticks(1);
	}

	/** Round 1 saves the round and the points; the menu's continue entry loads round 2. */
	@Test
	public void test1RoundOneIsSaved() throws Exception {
		toCars(2);
		Game.press(Game.FIRE, 2); // car, 6 laps
		Game.until("loadProgress", 0);
		assertEquals(0, Game.num("levelIndex"));
		assertEquals(6, Game.num("unitCount"));
		race(Game.STAR);
		assertEquals(14, MapRenderer.totalPoints[0]);
		Game.press(Game.FIRE);
		assertEquals(13, Game.mode());
		assertEquals(0, Game.num("loadProgress"));
		assertEquals(1, Game.num("levelIndex"));
		assertEquals(1, GameEngine.saveData[380]);
		for (int i = 0; i < 6; i++) assertEquals(MapRenderer.totalPoints[i], GameEngine.saveData[383 + i]);
		quitRace();
		assertEquals(0, Game.num("cursor"));
		assertEquals(168, Game.at("menuItems", 0));
		Game.press(Game.FIRE);
		Game.until("loadProgress", 0);
		assertEquals(13, Game.mode());
		assertEquals(1, Game.num("levelIndex"));
		quitRace();
	}

	/** Single race with 6 cars, player last: ranking, points 14..4 by place, losing page. */
	@Test
	public void test2SingleRacePoints() throws Exception {
		toCars(1);
		Game.press(Game.FIRE);
		Game.press(Game.DOWN, 4);
		Game.press(Game.FIRE, 3); // 6 cars, track 0, 6 laps
		Game.until("loadProgress", 0);
		assertEquals(6, Game.num("unitCount"));
		Game.ticks(1);
		Game.press(Game.FIRE);
		Game.until("mode", 4);
		for (int i = 1, t = 0; i < 6; t++) {
			if (t > 300) throw new AssertionError("car " + i + " does not move");
			if (Game.at("cellsDriven", i) > 0) i++;
			else Game.ticks(1);
		}
		Game.press(Game.POUND);
		Game.until("mode", 10);
		Game.press(Game.FIRE);
		assertEquals(0, Game.at("carSlots", 5));
		Game.press(Game.FIRE);
		assertEquals(3, Game.num("modeStep"));
		for (int i = 0; i < 6; i++) {
			assertEquals(MapRenderer.positionPoints[i], MapRenderer.totalPoints[Game.at("carSlots", i)]);
		}
		assertEquals(2, Game.num("resultTitle"));
		Game.press(Game.FIRE);
		assertEquals(1, Game.mode());
	}

	/** Continuing from the game-type prompt: RSK offers a new series, confirm continues with saved points. */
	@Test
	public void test3ContinueRestoresPoints() throws Exception {
		toGameType(2);
		Game.press(Game.FIRE);
		assertEquals(9, Game.mode());
		assertEquals(-1, Game.num("levelIndex"));
		Game.press(Game.RSK);
		assertEquals(6, Game.mode());
		Game.until("loadProgress", 0);
		Game.ticks(1);
		Game.press(Game.RSK);
		assertEquals(9, Game.mode());
		Game.press(Game.DOWN, 2);
		Game.press(Game.FIRE);
		Game.press(Game.LSK);
		Game.until("loadProgress", 0);
		assertEquals(13, Game.mode());
		assertEquals(1, Game.num("levelIndex"));
		for (int i = 0; i < 6; i++) {
			assertEquals(MapRenderer.positionPoints[i], MapRenderer.totalPoints[i]);
		}
		quitRace();
	}

	/** Rounds 2-10 on tracks 1-9; after round 10 the save is cleared and the player won. */
	@Test
	public void test4TenRounds() throws Exception {
		Game.press(Game.FIRE);
		Game.until("loadProgress", 0);
		for (int round = 1; round < 10; round++) {
			assertEquals(13, Game.mode());
			assertEquals(round, Game.num("levelIndex"));
			assertEquals(round, GameEngine.saveData[380]);
			race(Game.STAR);
			Game.press(Game.FIRE);
		}
		assertEquals(10, Game.mode());
		assertEquals(3, Game.num("modeStep"));
		assertEquals(0, GameEngine.saveData[380]);
		assertEquals(140, MapRenderer.totalPoints[0]);
		assertEquals(1, Game.num("resultTitle"));
		Game.press(Game.FIRE);
		assertEquals(1, Game.mode());
		assertEquals(1, Game.num("cursor"));
		assertEquals(-1, Game.at("menuItems", 0));
	}
}
