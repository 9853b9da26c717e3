import static org.junit.Assert.*;

import javax.microedition.rms.InvalidRecordIDException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The editor's track check (validateTrack / walkPath) through saves, then load,
 * racing on the saved track and deleting a slot, in one game in name order. The
 * track is built with the editor keys in slot 0: a start piece anchored at (7,11) and a loop of
 * single-cell curves and straights around it (14 cells walked).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrackCheckTest {
	static final int NEXT = 51, ROT_R = 57, POPUP = 1252391;

	@BeforeClass
	public static void editor() throws Exception {
		Game.toMenu();
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.ticks(1);
		Game.press(Game.FIRE);
		assertEquals(3, Game.mode());
	}

	/** Editor menu row 2 (name dialog) and LSK: returns the message dialog's type. */
	static int save() throws Exception {
		Game.press(Game.RSK);
		Game.press(Game.DOWN, 2);
		Game.press(Game.FIRE);
		assertEquals("name dialog", 8, Game.num("dialogType"));
		Game.press(Game.LSK);
		assertEquals(3, Game.num("editorScreen"));
		return Game.num("dialogType");
	}

	/** Closes the message dialogs back to editing. */
	static void close() throws Exception {
		for (int i = 0; i < 3 && Game.num("editorScreen") == 3; i++) Game.press(Game.FIRE);
		assertEquals(0, Game.num("editorScreen"));
	}

	static int id(int slot) {
		return GameEngine.readInt(GameEngine.saveData, slot * 19 + 1);
	}

	/** An empty map has no start piece: result 5; the map is still stored, marked invalid. */
	@Test
	public void a_noStartPiece() throws Exception {
		assertEquals(5, save());
		assertEquals(-1, GameEngine.saveData[0]);
		assertTrue(GameEngine.recordStore.getRecord(id(0)).length > 2);
		Game.press(Game.FIRE);
		assertEquals("then dialog 2", 2, Game.num("dialogType"));
		close();
	}

	/** The start piece alone leads onto an empty cell: result 6; the slot's record is reused. */
	@Test
	public void b_brokenLink() throws Exception {
		int id = id(0), n = GameEngine.recordStore.getNumRecords();
		Game.put(7, 11);
		assertEquals(6, save());
		assertEquals(-1, GameEngine.saveData[0]);
		assertEquals(id, id(0));
		assertEquals(n, GameEngine.recordStore.getNumRecords());
		close();
	}

	/** A closed loop plus a piece off it: result 7. */
	@Test
	public void c_pieceOffLoop() throws Exception {
		Game.press(NEXT, 4);
		Game.put(5, 11);
		Game.press(ROT_R);
		Game.put(5, 9);
		Game.press(ROT_R);
		Game.put(10, 9);
		Game.press(ROT_R);
		Game.put(10, 11);
		Game.press(NEXT, 3);
		Game.put(5, 10);
		Game.put(10, 10);
		Game.press(ROT_R);
		for (int x = 6; x < 10; x++) Game.put(x, 9);
		Game.put(1, 1);
		assertEquals(7, save());
		assertEquals(-1, GameEngine.saveData[0]);
		close();
	}

	/** The valid loop saved with palette 1 and a name typed in the dialog; RSK cancels. */
	@Test
	public void d_saveValidWithName() throws Exception {
		Game.press(NEXT, 5);
		Game.put(1, 1);
		Game.press(Game.STAR);
		Game.press(NEXT);
		Game.press(Game.STAR);
		Game.press(Game.RSK);
		Game.press(Game.DOWN, 2);
		Game.press(Game.FIRE);
		Game.press(Game.RSK);
		assertEquals("cancelled", 0, Game.num("editorScreen"));
		assertEquals(-1, GameEngine.saveData[0]);
		Game.press(Game.RSK);
		Game.press(Game.DOWN, 2);
		Game.press(Game.FIRE);
		Game.press(Game.UP);
		Game.press(Game.RIGHT);
		Game.press(Game.DOWN);
		Game.press(Game.RIGHT);
		Game.press(Game.LEFT);
		Game.press(Game.LSK);
		assertEquals("saved, valid", 2, Game.num("dialogType"));
		assertEquals("+(palette+1)", 2, GameEngine.saveData[0]);
		assertEquals("ZA        ", new String(GameEngine.saveData, 9, 10, "ISO-8859-1"));
		byte[] rec = GameEngine.recordStore.getRecord(id(0));
		assertEquals("chunk length: the bytes after it, before the two zeros", rec.length - 4,
			(rec[0] & 255) << 8 | rec[1] & 255);
		close();
	}

	/** With unsaved edits, load asks first (RSK skips saving); loading restores the map. */
	@Test
	public void e_loadSlot() throws Exception {
		Game.put(7, 9);
		assertEquals(255, Game.tile(7, 9));
		Game.press(Game.STAR);
		Game.press(NEXT, 2);
		Game.press(Game.STAR);
		Game.press(Game.RSK);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals("dialog 1", 1, Game.num("dialogType"));
		Game.press(Game.RSK);
		assertEquals("slot list", 2, Game.num("editorScreen"));
		Game.press(Game.FIRE);
		assertEquals(0, Game.num("editorScreen"));
		assertEquals(13, Game.tile(7, 9));
		assertEquals(23, Game.tile(5, 9));
		assertEquals(0, Game.tile(7, 11));
		assertTrue("(1,1) empty", Game.tile(1, 1) >= 253);
		assertEquals("palette", 1, Game.num("palette"));
	}

	/** Only valid tracks join the race list; the saved loop is raced and a lap counts. */
	@Test
	public void f_raceOnSavedTrack() throws Exception {
		Game.press(Game.RSK);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(1, Game.num("levelIndex"));
		assertEquals(5, save());
		assertEquals("saved to slot 1", -1, GameEngine.saveData[19]);
		close();
		Game.press(Game.RSK);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals(1, Game.mode());
		Game.ticks(2);
		Game.press(Game.FIRE);
		Game.ticks(2);
		Game.press(Game.FIRE);
		Game.until("loadProgress", 0);
		Game.ticks(2);
		Game.press(Game.FIRE);
		Game.ticks(1);
		assertEquals(5, Game.mode());
		Game.press(Game.DOWN, 11);
		assertEquals("10 built-in + 1 valid", 10, Game.num("levelIndex"));
		Game.press(Game.FIRE);
		Game.ticks(1);
		Game.press(Game.FIRE);
		Game.until("loadProgress", 0);
		Game.ticks(2);
		assertEquals(13, Game.mode());
		assertEquals(23, Game.tile(5, 9));
		assertEquals(54, Game.tile(10, 11));
		Game.press(Game.DOWN, 2);
		Game.press(Game.FIRE);
		Game.hold(Game.FIRE);
		Game.until("mode", 4);
		byte[] laps = (byte[]) Game.get(MapRenderer.class, "lapsDone");
		for (int t = 0; t < 600 && laps[0] < 2; t++) Game.ticks(1);
		Game.release(Game.FIRE);
		assertEquals("two laps on the saved track", 2, laps[0]);
		// The best lap is slot 0's record (bytes 5-8); built-in track 0's record stays unset.
		int[] times = (int[]) Game.get(MapRenderer.class, "playerLapTimes");
		assertEquals(Math.min(times[0], times[1]), GameEngine.readInt(GameEngine.saveData, 5));
		assertEquals(Integer.MAX_VALUE, GameEngine.readInt(GameEngine.saveData, 395));
	}

	/** Delete from the main menu's slot list: the record goes and the slot is cleared. */
	@Test
	public void g_deleteSlot() throws Exception {
		Game.press(Game.RSK);
		Game.press(Game.DOWN, 2);
		Game.press(Game.FIRE);
		Game.ticks(1);
		Game.press(Game.FIRE);
		Game.until("mode", 1);
		Game.ticks(1);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(1, Game.num("cursor"));
		int id = id(1);
		Game.press(Game.DOWN);
		Game.press(Game.RSK);
		assertEquals("popup", 3, Game.num("cursor"));
		assertTrue(Game.count(POPUP) > 0);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(1, Game.num("cursor"));
		assertEquals("popup closed, list redrawn", 0, Game.count(POPUP));
		assertEquals(0, GameEngine.saveData[19]);
		assertEquals(-1, id(1));
		for (int i = 0; i < 10; i++)
			assertEquals(i < 5 ? GameEngine.textData[656 + i] : 32, GameEngine.saveData[28 + i]);
		try {
			GameEngine.recordStore.getRecord(id);
			fail("record " + id + " still there");
		} catch (InvalidRecordIDException e) {}
		assertEquals(2, GameEngine.saveData[0]);
	}
}
