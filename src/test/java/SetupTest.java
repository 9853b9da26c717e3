import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Race set-up screens, the saved-championship prompt and the pause-menu debug combo. Each method
 * starts and ends in the main menu with the cursor on entry 1, except the last, which leaves the game in
 * mode 12.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SetupTest {

	/** Main menu -> game type row `type` confirmed -> car list, after its loading bar. */
	static void toCars(int type) throws Exception {
		Game.press(Game.FIRE);
		assertEquals(9, Game.mode());
		Game.press(Game.DOWN, type);
		Game.press(Game.FIRE);
		assertEquals(6, Game.mode());
		Game.until("loadProgress", 0);
		Game.ticks(1);
	}

	/** Race loading done, the fuel panel is up. */
	static void loaded() throws Exception {
		assertEquals(13, Game.mode());
		Game.until("loadProgress", 0);
		Game.ticks(1);
	}

	/** Fuel confirmed -> countdown -> race -> pause menu row 2 -> confirm -> main menu. */
	static void raceAndQuit() throws Exception {
		Game.press(Game.FIRE);
		quit();
	}

	static void quit() throws Exception {
		Game.quitRace();
		assertEquals(1, Game.num("cursor"));
	}

	/** Back with RSK from the car list to the main menu. */
	static void backFromCars() throws Exception {
		assertEquals(6, Game.mode());
		Game.press(Game.RSK);
		assertEquals(9, Game.mode());
		Game.press(Game.RSK);
		assertEquals(1, Game.mode());
	}

	/** Time trial (and RSK at the sound prompt = sound off): car, track list, laps, fuel, a race of 1 car. */
	@Test
	public void t1TimeTrial() throws Exception {
		Game.toMenu();
		assertFalse(GameEngine.soundOn);
		toCars(0);
		assertEquals(1, Game.num("carCount"));
		Game.press(Game.FIRE);
		assertEquals(5, Game.mode());
		assertEquals(0, Game.num("cursor"));
		Game.press(Game.FIRE);
		assertEquals(14, Game.mode());
		Game.press(Game.FIRE);
		loaded();
		Game.press(Game.FIRE);
		assertEquals(7, Game.mode());
		Game.until("mode", 4);
		assertEquals(1, Game.num("unitCount"));
		quit();
	}

	/** Single race: 2 cars so far, the car list leads to the number of cars; back to the menu. */
	@Test
	public void t2SingleRace() throws Exception {
		toCars(1);
		assertEquals(2, Game.num("carCount"));
		Game.press(Game.FIRE);
		assertEquals(15, Game.mode());
		Game.press(Game.RSK);
		backFromCars();
	}

	/** The car list stops at its last car; confirm sets carModels[0]. */
	@Test
	public void t3Car() throws Exception {
		toCars(0);
		Game.press(Game.DOWN, 2);
		assertEquals(1, Game.num("cursor"));
		Game.press(Game.FIRE);
		assertEquals(5, Game.mode());
		assertEquals(1, ((byte[]) Game.get(MapRenderer.class, "carModels"))[0]);
		Game.press(Game.RSK);
		backFromCars();
	}

	/** 4 cars chosen -> track list; the race is loaded with 4 cars. */
	@Test
	public void t4CarCount() throws Exception {
		toCars(1);
		Game.press(Game.FIRE);
		Game.press(Game.DOWN, 2);
		Game.press(Game.FIRE);
		assertEquals(5, Game.mode());
		assertEquals(4, Game.num("carCount"));
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		loaded();
		assertEquals(4, Game.num("unitCount"));
		raceAndQuit();
	}

	/** The list stops at the last built-in track (no saved ones); the chosen row is loaded. */
	@Test
	public void t5Track() throws Exception {
		toCars(0);
		Game.press(Game.FIRE);
		Game.press(Game.DOWN, 10);
		assertEquals(9, Game.num("levelIndex"));
		Game.press(Game.UP, 6);
		Game.press(Game.FIRE);
		assertEquals(14, Game.mode());
		Game.press(Game.FIRE);
		loaded();
		assertEquals(3, Game.num("levelIndex"));
		raceAndQuit();
	}

	/** 8 laps -> raceLaps 8, kept in save[381]; RSK from laps goes back to the track list. */
	@Test
	public void t6Laps() throws Exception {
		toCars(0);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.press(Game.RSK);
		assertEquals(5, Game.mode());
		Game.press(Game.FIRE);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(8, Game.num("raceLaps"));
		loaded();
		assertEquals(8, GameEngine.saveData[381]);
		raceAndQuit();
	}

	/** Fuel MIN (default), MED, wrap up to MAX; confirm starts the countdown with MAX. */
	@Test
	public void t7Fuel() throws Exception {
		toCars(0);
		Game.press(Game.FIRE, 3);
		loaded();
		int[] fuel = (int[]) Game.get(MapRenderer.class, "fuel");
		assertEquals(Game.num("minFuel"), fuel[0]);
		Game.press(Game.DOWN);
		assertEquals(Game.num("midFuel"), fuel[0]);
		Game.press(Game.UP, 2);
		assertEquals(Game.num("maxFuel"), fuel[0]);
		Game.press(Game.FIRE);
		assertEquals(7, Game.mode());
		assertEquals(Game.num("maxFuel"), fuel[0]);
		quit();
	}

	/**
	 * Mode 9 with a saved round (save[380] != 0): championship shows the prompt and locks the
	 * rows; RSK starts a new series (car list), confirm continues the saved round.
	 */
	@Test
	public void t8ChampionshipPrompt() throws Exception {
		GameEngine.saveData[380] = 2;
		Game.press(Game.FIRE);
		Game.press(Game.DOWN, 2);
		Game.press(Game.FIRE);
		assertEquals(-1, Game.num("levelIndex"));
		Game.press(Game.DOWN);
		assertEquals(2, Game.num("gameType"));
		Game.press(Game.RSK);
		assertEquals(6, Game.mode());
		assertEquals(0, Game.num("levelIndex"));
		assertEquals(6, Game.num("carCount"));
		Game.until("loadProgress", 0);
		Game.press(Game.RSK);
		Game.press(Game.DOWN, 2);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		loaded();
		assertEquals(2, Game.num("levelIndex"));
		assertEquals(6, Game.num("unitCount"));
		GameEngine.saveData[380] = 0;
		raceAndQuit();
	}

	/** In the race pause menu the combo LEFT 7 3 RIGHT 3 opens the debug popup (mode 12). */
	@Test
	public void t9PauseCombo() throws Exception {
		toCars(0);
		Game.press(Game.FIRE, 3);
		loaded();
		Game.press(Game.FIRE);
		Game.until("mode", 4);
		Game.press(Game.RSK);
		assertEquals(2, Game.mode());
		Game.press(Game.LEFT);
		Game.press('7');
		Game.press('3');
		Game.press(Game.RIGHT);
		Game.press('3');
		assertEquals(12, Game.mode());
	}
}
