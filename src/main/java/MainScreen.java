import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas. Its game thread runs MapRenderer at 15 ticks per second and paints into
 * a kept 128x128 buffer, which paint() shows centred on black. Keys become GameEngine key bits.
 */
public final class MainScreen extends Canvas implements Runnable {

	private static final int TICK_MS = 66;

	private final MainMidlet midlet;
	private final Image buffer = Image.createImage(128, 128);
	private final Graphics bufferGraphics = buffer.getGraphics();
	// hideNotify/showNotify only raise these; the game thread acts on them between ticks.
	private volatile boolean pauseRequest;
	private volatile boolean resumeRequest;
	private boolean paused;
	private static boolean shutDown;

	public MainScreen(MainMidlet m) {
		midlet = m;
		setFullScreenMode(true);
		bufferGraphics.setColor(0);
		bufferGraphics.fillRect(0, 0, 128, 128);
		new Thread(this).start();
	}

	public void run() {
		MapRenderer.init();
		while (GameEngine.running) {
			long start = System.currentTimeMillis();
			if (pauseRequest) {
				pauseRequest = false;
				if (!paused) {
					paused = true;
					MapRenderer.setPaused(0);
					GameEngine.writeSaveData();
				}
			}
			if (resumeRequest) {
				resumeRequest = false;
				if (paused) {
					paused = false;
					MapRenderer.setPaused(1);
				}
			}
			GameEngine.beginTick();
			MapRenderer.update();
			GameEngine.writeSaveDataIfChanged();
			// Each frame starts unclipped, as a Canvas paint would; screens clip as they draw.
			bufferGraphics.setClip(0, 0, 128, 128);
			GameEngine.setGraphics(bufferGraphics);
			MapRenderer.paint(bufferGraphics);
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(Math.max(1, TICK_MS - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {}
			GameEngine.frameMillis = System.currentTimeMillis() - start;
		}
		// The game ended itself (exit confirmed); after shutdown() the MIDlet is already going.
		if (!shutDown) {
			midlet.quit();
		}
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(buffer, getWidth() - 128 >> 1, getHeight() - 128 >> 1,
			Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int code) {
		GameEngine.keyDown(keyBit(code));
	}

	protected void keyReleased(int code) {
		GameEngine.keyUp(keyBit(code));
	}

	protected void hideNotify() {
		pauseRequest = true;
	}

	protected void showNotify() {
		resumeRequest = true;
	}

	/**
	 * Digits 1 to 9 give 1 << (4 + digit), 0 gives 16384, * 32768, # 65536, the left soft key
	 * (-6, -21) 131072 and the right one (-7, -22) 262144; other keys go by game action: UP 1,
	 * DOWN 2, LEFT 4, RIGHT 8, FIRE 16 (MicroEmulator's SELECT, -5, is FIRE).
	 */
	private int keyBit(int code) {
		if (code >= KEY_NUM1 && code <= KEY_NUM9) {
			return 1 << (4 + code - KEY_NUM0);
		}
		switch (code) {
			case KEY_NUM0:
				return 16384;
			case KEY_STAR:
				return 32768;
			case KEY_POUND:
				return 65536;
			case -6:
			case -21:
				return 131072;
			case -7:
			case -22:
				return 262144;
		}
		int action;
		try {
			action = getGameAction(code);
		} catch (IllegalArgumentException e) {
			return 0;
		}
		switch (action) {
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 4;
			case RIGHT:
				return 8;
			case FIRE:
				return 16;
		}
		return 0;
	}

	/** Called from MainMidlet.destroyApp: stops the loop, stops music, saves, closes the store. */
	public static void shutdown() {
		if (shutDown) {
			return;
		}
		shutDown = true;
		GameEngine.running = false;
		GameEngine.stopMusic();
		GameEngine.writeSaveData();
		try {
			GameEngine.recordStore.closeRecordStore();
		} catch (Exception e) {}
	}
}
