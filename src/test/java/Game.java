import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MainMidlet in MicroEmulator (headless, in-memory record store) in this JVM, as a user
 * starts it, and drives it through MainScreen's own key handling. One game per test class:
 * surefire starts a fresh JVM for each class.
 */
class Game {
	// Key codes of MicroEmulator's default device.
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7,
		STAR = 42, POUND = 35;

	static MainScreen screen;

	/** Starts MainMidlet; extra emulator options (e.g. "--rms", "file") go before its name. */
	static void start(String... options) throws Exception {
		String[] args = new String[options.length + 3];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = "--appclassloader";
		args[options.length + 1] = "system";
		args[options.length + 2] = "MainMidlet";
		Headless.main(args);
		for (int i = 0; i < 500 && screen == null; i++) {
			Thread.sleep(10);
			screen = (MainScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
		until("mode", 0);
	}

	/** Starts the game and answers the sound prompt with the right soft key (sound off). */
	static void toMenu() throws Exception {
		start();
		until("modeStep", 3);
		press(RSK);
		until("mode", 1);
	}

	/** Waits for n whole ticks of the game thread. */
	static void ticks(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			GameEngine.frameMillis = 0;
			for (int t = 0; GameEngine.frameMillis == 0; t++) {
				if (t > 2000) throw new AssertionError("the game thread stopped");
				Thread.sleep(2);
			}
		}
	}

	/** A key press and release, then the two ticks that see it. */
	static void press(int code) throws Exception {
		call("keyPressed", code);
		call("keyReleased", code);
		ticks(2);
	}

	static void press(int code, int times) throws Exception {
		for (int i = 0; i < times; i++) press(code);
	}

	static void hold(int code) throws Exception {
		call("keyPressed", code);
	}

	static void release(int code) throws Exception {
		call("keyReleased", code);
		ticks(2);
	}

	private static void call(String method, int code) throws Exception {
		Method m = javax.microedition.lcdui.Canvas.class.getDeclaredMethod(method, int.class);
		m.setAccessible(true);
		m.invoke(screen, code);
	}

	/** Waits up to 60 s of game time until MapRenderer's field holds the value. */
	static void until(String field, int value) throws Exception {
		for (int t = 0; num(field) != value; t++) {
			if (t > 900) throw new AssertionError(field + " stays " + num(field) + ", not " + value);
			ticks(1);
		}
	}

	static Object get(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** A numeric or boolean MapRenderer field as an int. */
	static int num(String name) throws Exception {
		Object v = get(MapRenderer.class, name);
		return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
	}

	static int mode() throws Exception {
		return num("mode");
	}

	/**
	 * The colour of a pixel of MainScreen's 128x128 buffer, read between two paints: a tick
	 * starts right after ticks() returns, and its paint is over well within 30 ms.
	 */
	static int pixel(int x, int y) throws Exception {
		ticks(1);
		Thread.sleep(30);
		Field f = MainScreen.class.getDeclaredField("buffer");
		f.setAccessible(true);
		int[] rgb = new int[1];
		((Image) f.get(screen)).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** The buffer's 128x128 pixels, read between two paints. */
	static int[] frame() throws Exception {
		ticks(1);
		Thread.sleep(30);
		Field f = MainScreen.class.getDeclaredField("buffer");
		f.setAccessible(true);
		int[] px = new int[128 * 128];
		((Image) f.get(screen)).getRGB(px, 0, 128, 0, 0, 128, 128);
		return px;
	}

	/** The pixels of one colour in the buffer: the most in 3 frames, each read between paints. */
	static int count(int rgb) throws Exception {
		int max = 0;
		for (int i = 0; i < 3; i++) {
			int n = 0;
			for (int p : frame()) {
				if ((p & 0xFFFFFF) == rgb) n++;
			}
			max = Math.max(max, n);
		}
		return max;
	}

	/** Element i of a MapRenderer array field. */
	static int at(String array, int i) throws Exception {
		return java.lang.reflect.Array.getInt(get(MapRenderer.class, array), i);
	}

	/** From a race or its menus back to the main menu by keys, e.g. after a failed test. */
	static void backToMenu() throws Exception {
		release(FIRE);
		for (int i = 0; i < 60 && mode() != 1; i++) {
			int m = mode();
			if (m == 4) press(RSK);
			else if (m == 2) {
				press(UP); // row 2: quit
				press(FIRE);
			} else if (m == 19) screen.showNotify();
			else if (m == 7 || m == 8) ticks(5);
			else press(FIRE);
		}
	}

	/** From a race (mode 4, or on its way there): pause menu row 2 (quit), confirm → main menu. */
	static void quitRace() throws Exception {
		release(FIRE);
		until("mode", 4);
		press(RSK);
		press(DOWN, 2);
		press(FIRE, 2);
		until("mode", 1);
	}

	/** Puts the editor cursor on cell (x, y), anchoring the view there as enterEditor does. */
	static void cursorTo(int x, int y) throws Exception {
		set(MapRenderer.class, "scrollX", 24 * (x - y) + 6);
		set(MapRenderer.class, "scrollY", 12 * (x + y) + 6);
		set(MapRenderer.class, "cursorX", x);
		set(MapRenderer.class, "cursorY", y);
	}

	/** Places the editor's current piece on cell (x, y). */
	static void put(int x, int y) throws Exception {
		cursorTo(x, y);
		press(FIRE);
	}

	static int tile(int x, int y) {
		return IsoMap.getTile(x, y, 0);
	}
}
