import static org.junit.Assert.*;

import org.junit.Test;

/** The engine's per-tick key latch that every screen's input rests on (no game running). */
public class KeyLatchTest {

	@Test
	public void aPressIsSeenForOneTickAndAHeldKeyStaysHeld() {
		// Pressed and released between two ticks: the next tick still sees both, once.
		GameEngine.keyDown(16);
		GameEngine.keyUp(16);
		GameEngine.beginTick();
		assertTrue(GameEngine.isKeyPressed(131088));
		assertTrue(GameEngine.wasReleased(16));
		assertFalse(GameEngine.isHeld(16));
		assertEquals(16, GameEngine.inputMask());

		GameEngine.keyDown(1);
		GameEngine.beginTick();
		assertTrue(GameEngine.isKeyPressed(1));
		assertFalse(GameEngine.wasReleased(16));
		GameEngine.beginTick();
		assertFalse(GameEngine.anyKeyPressed());
		assertTrue(GameEngine.isHeld(15));
		GameEngine.keyUp(1);
		GameEngine.beginTick();
		assertFalse(GameEngine.isHeld(1));
		assertTrue(GameEngine.wasReleased(1));
	}
}
