import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * A saved track, a lap record and a championship in progress are still there when the emulator is
 * left without destroyApp and started again: the second start runs in a new JVM on the same record
 * store files.
 */
public class PersistenceTest {

	static final File HOME = new File("target/rms-home").getAbsoluteFile();

	@Test
	public void savesSurviveARestart() throws Exception {
		deleteAll(HOME);
		System.setProperty("user.home", HOME.getPath());
		Game.start("--rms", "file");
		Game.until("modeStep", 3);
		Game.press(Game.RSK);
		Game.until("mode", 1);
		// The hidden code lets a race be ended at once by releasing *.
		for (char c : "020783".toCharArray()) Game.press(c);
		assertEquals(1, Game.num("cheatUnlocked"));

		// Championship, round 1: drive one lap for a lap record, then end the race.
		Game.press(Game.FIRE);
		Game.until("mode", 9);
		Game.press(Game.DOWN, 2);
		Game.press(Game.FIRE);
		Game.until("mode", 6);
		Game.until("loadProgress", 0);
		Game.press(Game.FIRE);
		Game.until("mode", 14);
		Game.press(Game.FIRE);
		Game.until("mode", 13);
		Game.until("loadProgress", 0);
		Game.ticks(2);
		Game.press(Game.DOWN, 2);
		Game.press(Game.FIRE);
		Game.until("mode", 4);
		Game.hold(Game.FIRE);
		for (int t = 0; ((byte[]) Game.get(MapRenderer.class, "lapsDone"))[0] < 2; t++) {
			assertTrue("no lap in 60 s", t < 900);
			Game.ticks(1);
		}
		Game.release(Game.FIRE);
		Game.press(Game.STAR);
		Game.until("mode", 10);
		for (int t = 0; GameEngine.saveData[380] == 0; t++) {
			assertTrue("round not saved", t < 10);
			Game.press(Game.FIRE);
		}
		int round = GameEngine.saveData[380];
		int lap = GameEngine.readInt(GameEngine.saveData, 395);
		assertTrue(lap < Integer.MAX_VALUE);

		// Out of the next round through the pause menu, then save a track from the editor.
		Game.until("loadProgress", 0);
		Game.ticks(2);
		Game.press(Game.FIRE);
		Game.until("mode", 4);
		Game.press(Game.RSK);
		Game.until("mode", 2);
		Game.press(Game.DOWN, 2);
		Game.press(Game.FIRE);
		Game.until("mode", 21);
		Game.press(Game.FIRE);
		Game.until("mode", 1);
		while (Game.num("cursor") != 2) Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.until("mode", 5);
		Game.press(Game.FIRE);
		Game.until("mode", 3);
		Game.ticks(2);
		Game.press(Game.FIRE);
		Game.press(Game.RSK);
		Game.press(Game.DOWN, 2);
		Game.press(Game.FIRE);
		Game.until("dialogType", 8);
		Game.press(Game.LSK);
		int record = GameEngine.readInt(GameEngine.saveData, 1);
		byte[] track = GameEngine.recordStore.getRecord(record);
		String before = GameEngine.saveData[0] + " " + record + " " + track.length + " " + round + " " + lap;

		// Left as MicroEmulator's File > Exit leaves it (no destroyApp, no pause): the write at the
		// end of the tick is all there is. Then started again in a new JVM.
		Game.ticks(2);
		Process p = new ProcessBuilder("java", "-Djava.awt.headless=true", "-Duser.home=" + HOME,
			"-cp", System.getProperty("java.class.path"), "PersistenceTest").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line, after = null;
		while ((line = out.readLine()) != null) {
			if (line.startsWith("AFTER ")) after = line.substring(6);
		}
		p.waitFor();
		assertEquals(before + " 168", after);
	}

	/** The second start: reports the same figures once the game shows its main menu. */
	public static void main(String[] args) throws Exception {
		try {
			Game.start("--rms", "file");
			Game.until("modeStep", 3);
			Game.press(Game.RSK);
			Game.until("mode", 1);
			byte[] s = GameEngine.saveData;
			int record = GameEngine.readInt(s, 1);
			System.out.println("AFTER " + s[0] + " " + record + " "
				+ GameEngine.recordStore.getRecord(record).length + " " + s[380] + " "
				+ GameEngine.readInt(s, 395) + " "
				+ ((int[]) Game.get(MapRenderer.class, "menuItems"))[0]);
		} finally {
			System.exit(0);
		}
	}

	static void deleteAll(File f) {
		File[] in = f.listFiles();
		if (in != null) for (File c : in) deleteAll(c);
		f.delete();
	}
}
