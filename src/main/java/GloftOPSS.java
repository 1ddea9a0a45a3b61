/*
 * Hands the MIDlet lifecycle to one static GameScreen: the first startApp builds it, shows it and
 * starts the game, later calls show and resume it, pauseApp hides it and destroyApp stops sound.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It creates the one GameScreen on the first startApp; later calls come
 * after pauseApp (the emulator window was minimised) and are handed on to the canvas, which the
 * host itself tells nothing.
 */
public final class GloftOPSS extends MIDlet {
    /**
     * Set by the constructor so other code and the tests can reach the running MIDlet.
     */
    static MIDlet midlet;
    static GameScreen screen;

    public GloftOPSS() {
        midlet = this;
    }

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
            screen.startGame();
            return;
        }
        Display.getDisplay(this).setCurrent(screen);
        screen.showNotify();
    }

    protected void pauseApp() {
        if (screen != null) {
            screen.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.stopSound();
    }
}
