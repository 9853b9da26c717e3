/*
 * Entry point that creates and shows one MainScreen on first start; quitting runs MainScreen's
 * static shutdown before telling the platform the app is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    private MainScreen mainScreen = null;
    private Display display;
    private boolean started = false;


    public MainMidlet() {
        display = Display.getDisplay(this);
    }


    public final void startApp() {
        // The platform calls startApp again on each resume after pauseApp, so this flag keeps the
        // screen from being rebuilt.
        if (!started) {
            mainScreen = new MainScreen(this);
            display.setCurrent(mainScreen);
            started = true;
        }
    }


    public final void pauseApp() {}


    public final void destroyApp(boolean unconditional) {
        MainScreen.shutdown();
    }


    public final void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
