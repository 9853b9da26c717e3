import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Racing and the lap, fuel and pit rules, in time trials on built-in tracks (each the
 * 32-cell loop: lap line (7,11), pit (7,10)). Every method starts and ends at the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
	static final int GREY = 0x808080;

	interface Cond {
		boolean ok() throws Exception;
	}

	@BeforeClass
	public static void startGame() throws Exception {
		Game.toMenu();
	}

	/** After a failed method: back to the main menu by keys. */
	@Before
	public void toMenu() throws Exception {
		Game.backToMenu();
	}

	/** Element i of a MapRenderer int[] or byte[] field. */

	static void waitFor(int maxTicks, String what, Cond c) throws Exception {
		for (int t = 0; !c.ok(); t++) {
			if (t > maxTicks) throw new AssertionError("no " + what + " in " + maxTicks + " ticks");
			Game.ticks(1);
		}
	}

	/** Main menu → time trial on a track, 6 laps; fuel row 1 + downs (2 = MAX) → race (mode 4). */
	static void toRace(int track, int downs) throws Exception {
		assertEquals(1, Game.mode());
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.until("loadProgress", 0);
		Game.ticks(1);
		Game.press(Game.FIRE);
		Game.press(Game.DOWN, track);
		Game.press(Game.FIRE, 2);
		Game.until("loadProgress", 0);
		Game.ticks(1);
		Game.press(Game.DOWN, downs);
		Game.ticks(1);
		Game.press(Game.FIRE);
		Game.until("mode", 4);
	}


	static int cell() throws Exception {
		return Game.at("unitX", 0) * 100 + Game.at("unitY", 0);
	}

	static int record(int track) {
		return GameEngine.readInt(GameEngine.saveData, 395 + 4 * track);
	}

	/** The lap list's row (rows 14 px apart from y 70) drawn in red, the highlight style, or -1. */
	static int highlightedRow() throws Exception {
		int[] px = Game.frame();
		for (int i = 0; i < px.length; i++) {
			if (i % 128 < 100 && (px[i] >> 16 & 255) > 0xC0 && (px[i] >> 8 & 255) < 0x40) {
				return (i / 128 - 70) / 14;
			}
		}
		return -1;
	}

	/** Driving with FIRE, the speed bar and fuel gauge, and the fuel rule: one unit per cell. */
	@Test
	public void test1DriveUsesFuelPerCell() throws Exception {
		toRace(0, 2);
		int max = Game.num("maxFuel");
		Game.ticks(3);
		assertEquals(0, Game.at("speeds", 0));
		assertEquals(max, Game.at("fuel", 0));
		assertEquals(GREY, Game.pixel(6, 7)); // speed bar empty
		waitFor(3, "a full fuel gauge", () -> Game.pixel(110, 3) == 0x00FF00); // 8th segment
		Game.hold(Game.FIRE);
		waitFor(10, "yellow speed bar", () -> Game.pixel(6, 7) == 0xFFFF00);
		waitFor(300, "21 cells", () -> Game.at("cellsDriven", 0) >= 21);
		waitFor(3, "shorter fuel gauge", () -> Game.pixel(110, 3) == GREY);
		Game.release(Game.FIRE);
		waitFor(60, "a stop", () -> Game.at("speeds", 0) == 0);
		Game.ticks(3);
		assertEquals(GREY, Game.pixel(6, 7));
		assertEquals(max - Game.at("cellsDriven", 0), Game.at("fuel", 0));
		Game.quitRace();
	}

	/**
	 * A lap counts at the lap line and its time becomes track 2's record when better; the
	 * race ends in mode 8 when the laps reach the total, with the time-trial results.
	 */
	@Test
	public void test2LapsAndRecord() throws Exception {
		toRace(2, 2);
		assertEquals(Integer.MAX_VALUE, record(2));
		Game.hold(Game.FIRE);
		int last = 0;
		for (int t = 0; Game.at("lapsDone", 0) == 0; t++) {
			assertTrue("no lap in 40 s", t < 600);
			last = Game.at("lapTimes", 0);
			Game.ticks(1);
		}
		assertEquals(711, cell());
		assertEquals(4, Game.mode());
		assertEquals(1, Game.at("lapsDone", 0));
		assertTrue("record " + record(2) + ", lap " + last, record(2) >= last && record(2) <= last + 15);
		assertEquals(Integer.MAX_VALUE, record(0));
		assertEquals(1, Game.num("showingNewRecord"));
		assertTrue(Game.at("lapTimes", 0) < 15);
		// A stored record of 1 tick cannot be beaten; skip to the last lap.
		GameEngine.writeInt(1, GameEngine.saveData, 403);
		Array.setByte(Game.get(MapRenderer.class, "lapsDone"), 0, (byte) 5);
		waitFor(600, "mode 8", () -> Game.mode() == 8);
		assertEquals(6, Game.at("lapsDone", 0));
		assertEquals(711, cell());
		assertEquals(1, record(2));
		Game.release(Game.FIRE);
		Game.until("mode", 10);
		Game.press(Game.FIRE);
		assertEquals(1, Game.num("modeStep")); // lap list
		// The fastest lap is highlighted, the first one too. Laps 2-5 were skipped: give them times.
		int[] laps = (int[]) Game.get(MapRenderer.class, "playerLapTimes");
		for (int i = 1; i < 6; i++) laps[i] = laps[0] + i;
		assertEquals(0, highlightedRow());
		laps[2] = laps[0] - 1;
		assertEquals(2, highlightedRow());
		Game.press(Game.FIRE);
		assertEquals(1, Game.mode());
	}

	/** Lane change and pit entry by UP, stop on the pit, refuel to MAX, leave on a new FIRE. */
	@Test
	public void test3PitStopRefuels() throws Exception {
		toRace(0, 2);
		int max = Game.num("maxFuel");
		Game.hold(Game.FIRE);
		waitFor(300, "the lane hint", () -> (Game.num("flagBits") & 2) != 0);
		Game.press(Game.UP);
		waitFor(300, "the pit hint", () -> (Game.num("flagBits") & 4) != 0);
		Game.press(Game.UP);
		waitFor(300, "a stop on the pit", () -> cell() == 710 && Game.at("speeds", 0) == 0);
		assertTrue(Game.at("fuel", 0) < max - 20);
		waitFor(12, "a full tank", () -> Game.at("fuel", 0) == max);
		Game.ticks(5);
		assertEquals(710, cell());
		assertEquals(0, Game.at("speeds", 0));
		Game.release(Game.FIRE);
		Game.hold(Game.FIRE);
		waitFor(60, "leaving the pit", () -> cell() != 710);
		Game.quitRace();
	}

	/** RSK pauses, row 0 resumes, row 1 restarts after a confirm (RSK cancels), row 2 quits. */
	@Test
	public void test4PauseMenu() throws Exception {
		toRace(0, 0);
		Game.hold(Game.FIRE);
		waitFor(100, "a move", () -> Game.at("cellsDriven", 0) > 1);
		Game.press(Game.RSK);
		assertEquals(2, Game.mode());
		int time = Game.at("lapTimes", 0), cell = cell();
		Game.ticks(5);
		assertEquals(time, Game.at("lapTimes", 0));
		assertEquals(cell, cell());
		Game.press(Game.RSK);
		assertEquals(4, Game.mode());
		Game.press(Game.RSK);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(21, Game.mode());
		Game.press(Game.RSK);
		assertEquals(2, Game.mode());
		Game.press(Game.FIRE);
		Game.press(Game.LSK);
		assertEquals(13, Game.mode());
		assertEquals(711, cell());
		assertEquals(0, Game.at("cellsDriven", 0));
		assertEquals(0, Game.at("lapTimes", 0));
		Game.ticks(1);
		Game.press(Game.FIRE);
		Game.until("mode", 4);
		Game.quitRace();
	}

	/** HideNotify parks the game in mode 19 and saves; showNotify resumes, a race in mode 2. */
	@Test
	public void test5Interruption() throws Exception {
		Game.screen.hideNotify();
		Game.ticks(2);
		assertEquals(19, Game.mode());
		Game.screen.showNotify();
		Game.ticks(2);
		assertEquals(1, Game.mode());
		toRace(0, 0);
		Game.hold(Game.FIRE);
		Game.ticks(5);
		Game.screen.hideNotify();
		Game.ticks(2);
		assertEquals(19, Game.mode());
		int time = Game.at("lapTimes", 0);
		Game.ticks(5);
		assertEquals(time, Game.at("lapTimes", 0));
		assertArrayEquals(GameEngine.saveData, GameEngine.recordStore.getRecord(1));
		Game.screen.hideNotify();
		Game.ticks(2);
		Game.screen.showNotify();
		Game.ticks(2);
		assertEquals(2, Game.mode());
		Game.press(Game.FIRE);
		assertEquals(4, Game.mode());
		Game.quitRace();
	}
}
