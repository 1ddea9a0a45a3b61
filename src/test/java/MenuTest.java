/*
 * Drives the main menu and its screens by key presses and checks GameScreen's static fields after
 * each step. The @Before method toMenu runs first for every test and leaves the game at state 7,
 * the menu after it has slid in. The helpers choose and musicPlaying are static, so PromoTest can
 * call them too. Menu music counts as playing only when currentSound is 11 and soundPlayer reports
 * STARTED; sound starts on another thread, so musicPlaying polls for it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The screens outside play, driven by keys from the sound question on. */
public class MenuTest {
    /**
     * Negative key codes for the arrows, fire and the two soft keys, passed to the same key
     * handlers that Host.press and keyPressed use; PromoTest reads these constants too.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Answers the sound question with yes once, then waits for the menu to have slid in. */
    @Before
    public void toMenu() throws Exception {
        Host.boot();
        // State 0 is the sound question, so SOFT_LEFT answers yes there; if the game is already
        // past it, no key is pressed.
        if (GameScreen.state == 0) {
            Host.press(SOFT_LEFT);
        }
        // Waits at most 40 frames so that a menu that never appears fails the assertion below
        // rather than hanging the test.
        for (int i = 0; i < 40 && GameScreen.state != 7; i++) {
            Host.frames(1);
        }
        assertEquals(7, GameScreen.state);
    }

    /** Moves the selection to row and presses fire there. */
    static void choose(int row) {
        // The selection wraps, so pressing DOWN always reaches an existing row; a row that does
        // not exist would make this loop run forever.
        while (GameScreen.menuSelection != row) {
            Host.press(DOWN);
        }
        Host.press(FIRE);
    }

    /** Whether the menu music is playing, once the thread that playSound starts has had its turn. */
    static boolean musicPlaying(boolean expected) throws Exception {
        for (int i = 0; i < 50; i++) {
            // Both conditions are needed: currentSound may already be 11 before its player has
            // reached STARTED on the thread that playSound starts.
            boolean playing = GameScreen.currentSound == 11 && GameScreen.soundPlayer.getState() == Player.STARTED;
            if (playing == expected) {
                return playing;
            }
            Host.frames(1);
            Thread.sleep(20);
        }
        // Returning the opposite of expected after 50 polls, at least one second of sleeps, makes
        // a wait that timed out fail the caller's assertion.
        return !expected;
    }

    @Test
    public void soundQuestionYesStartsTheMusicAndMenuSlidesIn() throws Exception {
        assertTrue(GameScreen.soundEnabled);
        assertEquals("Sound: Yes", GameScreen.soundLabel);
        assertTrue(musicPlaying(true));
    }

    /** The menu asks for its music every frame, also while the first player is still being made. */
    @Test
    public void musicAskedEveryFrameWhileItsPlayerIsMadePlaysOnce() throws Exception {
        assertTrue(musicPlaying(true));
        GameScreen.stopSound();
        // Clearing the cached player for sound 11 forces the next request to build a new player,
        // which is the slow path this test checks.
        GameScreen.soundPlayers[11] = null;
        synchronized (GameScreen.class) {
            // stopSound waits for this lock, so each frame's play that got in stays inside play()
            Host.frames(3);
            Thread.sleep(500);
            int playing = 0;
            // Counts threads whose stack holds a method named play in a nested class of
            // GameScreen; each thread counts once because of the break.
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (int i = 0; i < stack.length; i++) {
                    if (stack[i].getClassName().startsWith("GameScreen$") && stack[i].getMethodName().equals("play")) {
                        playing++;
                        break;
                    }
                }
            }
            // Three frames each asked for the music, but only one play call is under way, so
            // repeated requests while the player is being made do not start more threads.
            assertEquals(1, playing);
        }
        assertTrue(musicPlaying(true));
        // The player made by that one play call is both the cached one in slot 11 and the current
        // soundPlayer, so no second instance took its place.
        assertSame(GameScreen.soundPlayers[11], GameScreen.soundPlayer);
    }

    @Test
    public void firstMenuHasNoLevelSelectAndWraps() {
        GameScreen.menuSelection = 0;
        // From row 0, UP wraps to 5, the last of six rows (0 to 5), so this first menu has no
        // extra row for level select.
        Host.press(UP);
        assertEquals(5, GameScreen.menuSelection);
        Host.press(DOWN);
        assertEquals(0, GameScreen.menuSelection);
        // LEFT moves the selection up like UP does: from 0 it wraps back to 5.
        Host.press(LEFT);
        assertEquals(5, GameScreen.menuSelection);
    }

    @Test
    public void soundItemTogglesLabelAndMusic() throws Exception {
        choose(2);
        assertEquals(false, GameScreen.soundEnabled);
        assertEquals("Sound: No", GameScreen.soundLabel);
        // Turning sound off must stop the music, so the poll waits for it to stop rather than to
        // start.
        assertEquals(false, musicPlaying(false));
        choose(2);
        assertEquals("Sound: Yes", GameScreen.soundLabel);
        assertTrue(musicPlaying(true));
    }

    @Test
    public void helpHasTwoPagesAndBackReturns() {
        choose(4);
        assertEquals(22, GameScreen.state);
        assertEquals(0, GameScreen.helpPage);
        Host.press(RIGHT);
        assertEquals(1, GameScreen.helpPage);
        Host.press(LEFT);
        assertEquals(0, GameScreen.helpPage);
        // SOFT_RIGHT works as back here: it leaves help (state 22) for the menu at state 7.
        Host.press(SOFT_RIGHT);
        assertEquals(7, GameScreen.state);
    }

    @Test
    public void aboutScrollsCreditsWithTheVersion() {
        choose(3);
        assertEquals(6, GameScreen.state);
        boolean version = false;
        for (int i = 0; i < GameScreen.lines.length; i++) {
            // The about screen (state 6) has its text in GameScreen.lines; the test only needs
            // some line to equal the version string exactly.
            version |= GameScreen.lines[i].equals("1.0.4");
        }
        assertTrue(version);
        Host.frames(30);
        assertEquals(6, GameScreen.state);
        Host.press(SOFT_RIGHT);
        assertEquals(7, GameScreen.state);
    }

    @Test
    public void exitAsksAndNoReturns() {
        choose(5);
        assertEquals(3, GameScreen.state);
        Host.press(SOFT_RIGHT);
        assertEquals(7, GameScreen.state);
        // State 3 asks before exiting; SOFT_RIGHT answers no, which returns to the menu without
        // setting exitRequested.
        assertTrue(!GameScreen.exitRequested);
    }

    @Test
    public void difficultyMenuOpensOnTheSavedDifficulty() {
        GameScreen.difficulty = 2;
        choose(0);
        assertEquals(21, GameScreen.state);
        assertEquals(2, GameScreen.menuSelection);
        Host.press(SOFT_RIGHT);
        assertEquals(7, GameScreen.state);
        // GameScreen's fields are static and other tests read difficulty, so it is set back to 0
        // here.
        GameScreen.difficulty = 0;
    }
}
