/*
 * Boots the game through Host and checks that loading reaches 100 and the sound question (state 0)
 * is drawn: one frame later, more than 10 pixels along row 155 across 240 columns are not 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The host starts the MIDlet and the game runs its intro up to the sound question. */
public class StartTest {
    @Test
    public void hostStartsTheGameUpToTheSoundQuestion() throws Exception {
        Host.boot();
        assertEquals(0, GameScreen.state);
        assertEquals(100, GameScreen.loadProgress);
        assertNotNull(GameScreen.texts[30]);
        // The question is drawn in readable glyphs over the black screen.
        Host.frames(1);
        int lit = 0;
        for (int x = 0; x < 240; x++) {
            lit += Host.pixel(x, 155) != 0 ? 1 : 0;
        }
        assertTrue(lit > 10);
    }
}
