/*
 * Checks the engine's text measuring and wrapping against the small plain system font, with the
 * game started, its screen hidden and parked in mode 19; each test swaps in its own text bytes.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** Text ids and ranges as the screens measure and wrap them, with the game parked in mode 19. */
public class TextTest {

	static Font font;

	@BeforeClass
	public static void park() throws Exception {
		Game.start();
		Game.screen.hideNotify();
		Game.until("mode", 19);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	@Test
	public void anIdRunsToByte13AndByteRangesAreInclusive() {
		GameEngine.textData = "AB\rCDE\r".getBytes();
		assertEquals(font.stringWidth("AB"), GameEngine.textWidth(0));
		assertEquals(font.stringWidth("CDE"), GameEngine.textWidth(3));
		assertEquals(font.stringWidth("CD"), GameEngine.textWidth(GameEngine.textData, 3, 4));
		// End index 2 comes before start 3, so the range is empty and its width is 0.
		assertEquals(0, GameEngine.textWidth(GameEngine.textData, 3, 2));
		assertEquals(0, GameEngine.textWidth(-1));
		assertEquals(font.stringWidth("CDE"), GameEngine.measureList(new int[] {-1, 0, 3}));
	}

	@Test
	public void wrappedTextBreaksAtByte13AndAtSpacesAndPages() {
		GameEngine.textData = "AAA AAA\rAAA\r".getBytes();
		int h = font.getHeight();
		int w = font.stringWidth("AAA") + 1;
		// At width 1000 only byte 13 breaks the 11 bytes, giving two lines.
		assertEquals(2 * h, GameEngine.measureText(1000, 0, 11, 0));
		// Width w fits "AAA" but not "AAA AAA", so the first line also breaks at its space, giving
		// three lines.
		assertEquals(3 * h, GameEngine.measureText(w, 0, 11, 0));
		assertFalse(GameEngine.drawTextPage(0, 0, w, h, 0, 11, 1));
		assertTrue(GameEngine.drawTextPage(0, 0, w, h, 0, 11, 2));
	}
}
