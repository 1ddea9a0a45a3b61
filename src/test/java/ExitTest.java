/*
 * Boots the shared host, answers the sound question with soft right, picks item 5 of the main menu
 * (state 3) and confirms with soft left. It then polls for up to a second until the emulator's
 * current MIDlet is no longer this game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sound off at the question, then exit from the main menu: yes closes the MIDlet. */
public class ExitTest {
    @Test
    public void soundNoStaysSilentAndExitYesClosesTheMidlet() throws Exception {
        Host.boot();
        Host.press(MenuTest.SOFT_RIGHT);
        new MenuTest().toMenu();
        assertEquals("Sound: No", GameScreen.soundLabel);
        assertEquals(false, MenuTest.musicPlaying(false));
        MenuTest.choose(5);
        assertEquals(3, GameScreen.state);
        Host.press(MenuTest.SOFT_LEFT);
        assertTrue(GameScreen.exitRequested);
        // run() destroys the MIDlet on its next turn, and the host's launcher becomes current.
        for (int i = 0; i < 50 && org.microemu.MIDletBridge.getCurrentMIDlet() == GloftOPSS.midlet; i++) {
            Thread.sleep(20);
        }
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != GloftOPSS.midlet);
    }
}
