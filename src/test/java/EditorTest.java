import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The track editor in one game, in name order; each test starts
 * and ends in the editor's editing screen (mode 3, sub-state editorScreen 0) unless it says otherwise.
 * Editor keys: '1'/'3' option, '7'/'9' rotate, FIRE place, * palette mode, # cell cursor, RSK menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditorTest {
	static final int PREV = 49, NEXT = 51, ROT_L = 55, ROT_R = 57;
	static final int GRID = 0x34CA6C, BLUE = 0x0000FF, RED = 0xFF0000, WHITE = 0xFFFFFF;

	@BeforeClass
	public static void menu() throws Exception {
		Game.toMenu();
	}

	/** Main menu entry 2 → slot list → an empty slot gives a new empty 16x16 map. */
	@Test
	public void a_openEditor() throws Exception {
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(5, Game.mode());
		assertEquals("editor slot list", 1, Game.num("cursor"));
		Game.ticks(1);
		Game.press(Game.FIRE);
		assertEquals(3, Game.mode());
		assertEquals(0, Game.num("editorScreen"));
		assertEquals(16, IsoMap.mapCols);
		assertEquals(16, IsoMap.mapRows);
		for (int i = 0; i < 256; i++) assertEquals(255, Game.tile(i % 16, i / 16));
		assertEquals(8, Game.num("cursorX"));
		assertEquals(8, Game.num("cursorY"));
	}

	/** A held direction scrolls with a growing step; the cursor cannot leave the map. */
	@Test
	public void b_moveCursor() throws Exception {
		int x = Game.num("scrollX");
		Game.hold(Game.RIGHT);
		Game.ticks(12);
		Game.release(Game.RIGHT);
		assertTrue("step grows", Game.num("scrollX") - x > 30);
		assertTrue(Game.num("cursorX") > 8);
		assertTrue(Game.num("cursorY") < 8);
		Game.hold(Game.UP);
		Game.ticks(40);
		int y = Game.num("scrollY");
		Game.ticks(5);
		Game.release(Game.UP);
		assertEquals("stopped at the edge", y, Game.num("scrollY"));
		assertTrue(Game.num("cursorY") >= 0);
		assertTrue(Game.num("cursorX") >= 0);
	}

	/** '1'/'3' step through options 0-12 with wrap; 12 is the delete tool (red outline). */
	@Test
	public void c_choosePiece() throws Exception {
		assertEquals(0, Game.num("option"));
		Game.press(NEXT);
		assertEquals(1, Game.num("option"));
		Game.press(PREV, 2);
		assertEquals(12, Game.num("option"));
		assertTrue(Game.count(RED) > 0);
		Game.press(NEXT);
		assertEquals(0, Game.num("option"));
		assertEquals(0, Game.count(RED));
	}

	/** '7'/'9' rotate: 4 rotations for option 0, 2 for option 1, none for 11 and 12. */
	@Test
	public void d_rotate() throws Exception {
		Game.press(ROT_L);
		assertEquals(3, Game.num("rotation"));
		Game.press(ROT_R);
		assertEquals(0, Game.num("rotation"));
		Game.press(NEXT);
		Game.press(ROT_R, 2);
		assertEquals(0, Game.num("rotation"));
		Game.press(ROT_L);
		assertEquals(1, Game.num("rotation"));
		Game.press(PREV, 2);
		assertEquals(12, Game.num("option"));
		Game.press(ROT_R);
		assertEquals(1, Game.num("rotation"));
		Game.press(NEXT);
		Game.press(ROT_L);
		assertEquals(0, Game.num("rotation"));
	}

	/** FIRE places the base loop's 8 cells; the outline is blue for 15 ticks. */
	@Test
	public void e_placePiece() throws Exception {
		assertEquals(0, Game.num("option"));
		Game.put(8, 8);
		int[][] loop = {{8, 8, 0}, {9, 8, 0}, {10, 8, 79}, {10, 7, 80}, {9, 7, 81}, {8, 7, 81},
			{7, 7, 82}, {7, 8, 83}};
		for (int[] c : loop) assertEquals(c[2], Game.tile(c[0], c[1]));
		assertTrue(Game.count(BLUE) > 0);
		Game.ticks(16);
		assertEquals(0, Game.count(BLUE));
		assertTrue(Game.count(WHITE) > 0);
	}

	/** Placement rules: one base loop only; a piece replaces whole pieces; kind 16 goes on layer 2. */
	@Test
	public void f_placeRules() throws Exception {
		Game.put(3, 12);
		assertEquals("dialog 0", 3, Game.num("editorScreen"));
		assertEquals(0, Game.num("dialogType"));
		assertEquals(255, Game.tile(3, 12));
		Game.press(Game.FIRE);
		assertEquals(0, Game.num("editorScreen"));
		Game.press(NEXT, 7);
		Game.put(9, 7);
		assertEquals(13, Game.tile(9, 7));
		for (int[] c : new int[][] {{8, 8}, {9, 8}, {10, 8}, {10, 7}, {8, 7}, {7, 7}, {7, 8}})
			assertEquals("the whole loop went", 255, Game.tile(c[0], c[1]));
		Game.press(PREV, 7);
		Game.put(3, 12);
		assertEquals("a new loop may go anywhere", 0, Game.tile(3, 12));
		Game.press(NEXT, 10);
		Game.put(9, 7);
		assertEquals("bridge on layer 2", 16, IsoMap.getTile(9, 7, 2));
		assertEquals(13, Game.tile(9, 7));
	}

	/** The delete tool clears an upper-layer tile first, and otherwise the whole piece. */
	@Test
	public void g_removePiece() throws Exception {
		Game.press(NEXT, 2);
		assertEquals(12, Game.num("option"));
		Game.put(9, 7);
		assertEquals(255, IsoMap.getTile(9, 7, 2));
		assertEquals(13, Game.tile(9, 7));
		Game.put(4, 12);
		for (int i = 0; i < 4; i++) {
			assertEquals(255, Game.tile(2 + i, 11));
			assertEquals(255, Game.tile(2 + i, 12));
		}
		Game.press(NEXT);
	}

	/** * switches to palette mode, '3' picks the next palette: the map's fill changes. */
	@Test
	public void h_palette() throws Exception {
		int[] colors = MapRenderer.paletteColors;
		assertTrue(Game.count(colors[0]) > 1000);
		Game.press(Game.STAR);
		Game.press(NEXT);
		assertEquals(1, Game.num("palette"));
		assertEquals(0, Game.count(colors[0]));
		assertTrue(Game.count(colors[1]) > 1000);
		Game.put(12, 12);
		assertEquals("FIRE places nothing", 255, Game.tile(12, 12));
		Game.press(Game.STAR);
		assertEquals(0, Game.num("editMode"));
	}

	/** # hides and shows the grid cursor. */
	@Test
	public void i_cellCursor() throws Exception {
		assertTrue(Game.count(GRID) > 0);
		Game.press(Game.POUND);
		assertEquals(0, Game.count(GRID));
		Game.press(Game.POUND);
		assertTrue(Game.count(GRID) > 0);
	}

	/** RSK opens the 5-row editor menu (HUD hidden); UP/DOWN wrap; row 0 goes back. */
	@Test
	public void j_editorMenu() throws Exception {
		Game.press(Game.RSK);
		assertEquals(1, Game.num("editorScreen"));
		assertEquals(0, Game.num("hudVisible"));
		Game.press(Game.UP);
		assertEquals(4, Game.num("cursor"));
		Game.press(Game.DOWN);
		assertEquals(0, Game.num("cursor"));
		Game.press(Game.FIRE);
		assertEquals(0, Game.num("editorScreen"));
		assertEquals(1, Game.num("hudVisible"));
	}

	/** Menu row 3 shows the editor help (mode 11); RSK returns to the same map. */
	@Test
	public void k_help() throws Exception {
		Game.press(Game.RSK);
		Game.press(Game.DOWN, 3);
		Game.press(Game.FIRE);
		assertEquals(11, Game.mode());
		assertEquals(5, Game.num("editorScreen"));
		Game.press(Game.RSK);
		assertEquals(3, Game.mode());
		assertEquals(0, Game.num("editorScreen"));
		assertEquals("map kept", 13, Game.tile(9, 7));
	}

	/** Menu row 4 leaves; with unsaved edits dialog 1 first, where RSK leaves unsaved. */
	@Test
	public void l_leave() throws Exception {
		Game.press(Game.RSK);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals("dialog 1", 3, Game.num("editorScreen"));
		assertEquals(1, Game.num("dialogType"));
		Game.press(Game.RSK);
		assertEquals(1, Game.mode());
		assertEquals("nothing saved", 0, GameEngine.saveData[0]);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.ticks(1);
		Game.press(Game.FIRE);
		assertEquals(3, Game.mode());
		Game.press(Game.RSK);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals("no edits: no dialog", 1, Game.mode());
	}
}
