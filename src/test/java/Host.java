/*
 * Boots MicroEmulator headless on a daemon thread once per JVM, then waits up to a minute for
 * state 0 with loading done and 90 frames spent on the sound question. It then shows an empty Form
 * so the host stops painting the canvas, and waits until stateFrame stops changing. Tests get a
 * 240 x 320 off-screen image that frames, press and pixel draw into and read.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the game once per test JVM the way the player's host does (MicroEmulator, headless), lets
 * its own paint loop run up to the sound question, then puts a form in front of the canvas so the
 * host stops painting it, and the tests step frames themselves through paint().
 */
final class Host {
    static Image screen;
    static Graphics g;

    static synchronized void boot() throws Exception {
        if (g != null) {
            return;
        }
        Thread host = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                        "--propertiesjad", "GloftOPSS.jad", "GloftOPSS"});
            }
        };
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 60000;
        while (!(GameScreen.state == 0 && GameScreen.loadProgress >= 100 && GameScreen.stateFrame >= 90)) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("no sound question: state " + GameScreen.state);
            }
            Thread.sleep(20);
        }
        Display.getDisplay(GloftOPSS.midlet).setCurrent(new Form(""));
        // Sleeps in 300 ms steps until one step passes with no new frame, so the host's last paint
        // is over before the tests paint themselves.
        for (int last = -1; last != GameScreen.stateFrame; ) {
            last = GameScreen.stateFrame;
            Thread.sleep(300);
        }
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
    }

    static void frames(int count) {
        while (count-- > 0) {
            GloftOPSS.screen.paint(g);
        }
    }

    /** Key down for one frame, then up for one frame. Codes as the emulator sends them. */
    static void press(int keyCode) {
        // Each press costs two frames, so frame-counted loops in tests advance by two per press.
        GloftOPSS.screen.keyPressed(keyCode);
        frames(1);
        GloftOPSS.screen.keyReleased(keyCode);
        frames(1);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
