import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up, main menu, the hidden code and quitting; the methods run in order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	static int cursor() throws Exception {
		return Game.num("cursor");
	}

	/** Logo on blue (a key does not skip it), after 45 ticks the title, a key skips that. */
	@Test
	public void t01Intro() throws Exception {
		Game.start();
		Game.press(Game.FIRE);
		assertEquals(0, Game.num("modeStep"));
		assertEquals(0x3F6497, Game.pixel(0, 0));
		assertEquals(0xC8DCFF, Game.pixel(64, 64));
		Game.until("modeStep", 1);
		Game.ticks(1);
		assertEquals(0x1E285A, Game.pixel(0, 0));
		Game.press(Game.FIRE);
		assertEquals(3, Game.num("modeStep"));
		assertEquals(0, Game.mode());
		assertEquals(0x1E285A, Game.pixel(64, 40));
		assertEquals(0, Game.pixel(64, 126));
	}

	/** Directions toggle sound at the prompt, LSK turns it on and opens the menu with music. */
	@Test
	public void t02SoundPrompt() throws Exception {
		assertTrue(GameEngine.soundOn);
		Game.press(Game.LEFT);
		assertFalse(GameEngine.soundOn);
		Game.press(Game.DOWN);
		assertTrue(GameEngine.soundOn);
		Game.press(Game.UP);
		assertEquals(0, Game.mode());
		Game.press(Game.LSK);
		assertEquals(1, Game.mode());
		assertTrue(GameEngine.soundOn);
		assertNotNull(Game.get(GameEngine.class, "music"));
	}

	/** UP/DOWN wrap and skip the hidden entry 0; the soft keys do nothing here. */
	@Test
	public void t03MenuWrap() throws Exception {
		assertEquals(1, cursor());
		Game.press(Game.UP);
		assertEquals(7, cursor());
		Game.press(Game.DOWN);
		assertEquals(1, cursor());
		Game.press(Game.DOWN);
		assertEquals(2, cursor());
		Game.press(Game.LSK);
		Game.press(Game.RSK);
		assertEquals(1, Game.mode());
		assertEquals(2, cursor());
	}

	/** Entry 3 turns sound and music off and on again. */
	@Test
	public void t04SoundEntry() throws Exception {
		Game.press(Game.DOWN);
		assertEquals(3, cursor());
		Game.press(Game.FIRE);
		assertFalse(GameEngine.soundOn);
		assertNull(Game.get(GameEngine.class, "music"));
		Game.press(Game.FIRE);
		assertTrue(GameEngine.soundOn);
		assertNotNull(Game.get(GameEngine.class, "music"));
	}

	/** Entry 4 cycles aiPhase 1 -> 2 -> 1. */
	@Test
	public void t05AiPhase() throws Exception {
		Game.press(Game.DOWN);
		assertEquals(1, Game.num("aiPhase"));
		Game.press(Game.FIRE);
		assertEquals(2, Game.num("aiPhase"));
		Game.press(Game.FIRE);
		assertEquals(1, Game.num("aiPhase"));
	}

	/** Entry 5 opens the help reader; pages move down and up (not below 0); RSK restores the cursor. */
	@Test
	public void t06Help() throws Exception {
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(11, Game.mode());
		Game.press(Game.DOWN);
		assertEquals(1, cursor());
		Game.press(Game.UP);
		Game.press(Game.UP);
		assertEquals(0, cursor());
		Game.press(Game.RSK);
		assertEquals(1, Game.mode());
		assertEquals(5, cursor());
	}

	/** Entry 6 opens the second reader; DOWN stops at the last page; RSK restores the cursor. */
	@Test
	public void t07SecondText() throws Exception {
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(18, Game.mode());
		for (int i = 0; i < 80 && Game.num("modeStep") == 0; i++) {
			Game.press(Game.DOWN);
		}
		int last = cursor();
		assertTrue(last > 0);
		Game.press(Game.DOWN);
		assertEquals(last, cursor());
		Game.press(Game.RSK);
		assertEquals(1, Game.mode());
		assertEquals(6, cursor());
	}

	/** The code 0 2 0 7 8 3 unlocks cheatUnlocked and the red square; a wrong key restarts it. */
	@Test
	public void t08SecretCode() throws Exception {
		for (char c : "0210783".toCharArray()) {
			Game.press(c);
		}
		assertFalse(Game.num("cheatUnlocked") == 1);
		assertNotEquals(0xFF0000, Game.pixel(100, 100));
		for (char c : "020783".toCharArray()) {
			Game.press(c);
		}
		assertTrue(Game.num("cheatUnlocked") == 1);
		assertEquals(0xFF0000, Game.pixel(100, 100));
		assertEquals(6, cursor());
	}

	/** With a saved championship round the menu shows entry 0 and stops on it. */
	@Test
	public void t09ContinueEntry() throws Exception {
		GameEngine.saveData[380] = 3;
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.press(Game.RSK);
		assertEquals(1, Game.mode());
		assertEquals(168, ((int[]) Game.get(MapRenderer.class, "menuItems"))[0]);
		Game.press(Game.UP, 5);
		assertEquals(0, cursor());
		Game.press(Game.UP);
		assertEquals(7, cursor());
		Game.press(Game.DOWN);
		assertEquals(0, cursor());
	}

	/**
	 * Entry 7, RSK cancels the confirm panel, CONFIRM shows the exit image (mode 17); a key
	 * ends the game, and shutdown writes the save record.
	 */
	@Test
	public void t10Quit() throws Exception {
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals(21, Game.mode());
		Game.press(Game.RSK);
		assertEquals(1, Game.mode());
		assertEquals(7, cursor());
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals(17, Game.mode());
		assertEquals(0xFFFFFF, Game.pixel(0, 0));
		assertEquals(0x787878, Game.pixel(64, 64));
		Game.hold(Game.FIRE);
		for (int i = 0; i < 600 && !(Boolean) Game.get(MainScreen.class, "shutDown"); i++) {
			Thread.sleep(10);
		}
		assertFalse(GameEngine.running);
		assertTrue((Boolean) Game.get(MainScreen.class, "shutDown"));
		RecordStore rs = RecordStore.openRecordStore("save", false);
		byte[] rec = rs.getRecord(1);
		assertEquals(435, rec.length);
		assertEquals(3, rec[380]);
	}
}
