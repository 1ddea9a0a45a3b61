import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * Play (issues 5, 6 and 7): level 1 and 2 through keys from the menu, and the rules of the
 * objects under them. Level 1 ids: 0 player, 3 item, 6 enemy, 8 cinematic trigger, 9 actor,
 * 11 rope, 12 checkpoint, 16/17 switches, 18 door, 19 exit; tiles are 24 px, the ground at y 288.
 */
public class PlayTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_9 = 57;

    @Before
    public void boot() throws Exception {
        Host.boot();
    }

    /** Back to the main menu from wherever another test left the game. */
    static void menu() {
        for (int i = 0; i < 500 && GameScreen.state != 7; i++) {
            int s = GameScreen.state;
            if (s == 9 || s == 26) {
                Host.frames(1);
            } else if (s == 11) {
                while (GameScreen.menuSelection != 1) {
                    Host.press(DOWN);
                }
                Host.press(FIRE);
            } else {
                Host.press(s == 10 || s == 28 ? SOFT_LEFT : s == -1 ? KEY_9 : s == 33 || s == 19 && GameScreen.currentLevel == 0 ? FIRE : SOFT_RIGHT);
            }
        }
        assertEquals(7, GameScreen.state);
    }

    @AfterClass
    public static void leave() {
        menu();
        GameScreen.unlockedLevels = 1;
    }

    /** New game (menu row 0) or a level of level select (row 1), then the difficulty, into play. */
    static void start(int level, int difficulty) {
        menu();
        int row = level < 0 ? 0 : 1;
        while (GameScreen.menuSelection != row) {
            Host.press(DOWN);
        }
        Host.press(FIRE);
        while (level > 0 && GameScreen.menuSelection != level) {
            Host.press(DOWN);
        }
        if (level >= 0) {
            Host.press(FIRE);
        }
        assertEquals(21, GameScreen.state);
        while (GameScreen.menuSelection != difficulty) {
            Host.press(DOWN);
        }
        Host.press(FIRE);
        assertEquals(9, GameScreen.state);
        frames(200, 10);
    }

    /** Steps frames until the state is reached (at most max). */
    static void frames(int max, int state) {
        for (int i = 0; i < max && GameScreen.state != state; i++) {
            Host.frames(1);
        }
        assertEquals(state, GameScreen.state);
    }

    static void hold(int key, int count) {
        GloftOPSS.screen.keyPressed(key);
        Host.frames(count);
        GloftOPSS.screen.keyReleased(key);
        Host.frames(1);
    }

    /** Puts the player on the ground at the centre of column col and lets the view follow. */
    static GameObject at(int col) {
        GameObject p = GameObject.player;
        p.x = col * 24 + 12 << 8;
        p.y = 288 << 8;
        p.vx = 0;
        Host.frames(50);
        return p;
    }

    static GameObject active(int id) {
        int slot = GameScreen.objectSlots[id];
        return slot < 0 ? null : GameScreen.objects[slot];
    }

    @Test
    public void newGameWalksRunsJumpsAndPausesInLevelOne() {
        start(-1, 1);
        assertEquals(0, GameScreen.currentLevel);
        GameObject p = GameObject.player;
        assertEquals(3, p.health);
        assertEquals(3, GameObject.lives);
        assertNotNull(GameObject.controller);
        Host.frames(5);
        int x = p.x;
        hold(RIGHT, 20);
        assertEquals(x + 20 * 640, p.x);
        assertEquals(40, GameObject.cameraOffsetX);
        assertTrue(GameScreen.cameraX > 0);
        Host.press(RIGHT);
        GloftOPSS.screen.keyPressed(RIGHT);
        Host.frames(1);
        x = p.x;
        Host.frames(4);
        assertEquals(2, p.animation);
        assertEquals(x + 4 * 1152, p.x);
        GloftOPSS.screen.keyReleased(RIGHT);
        // the step (columns 10-11) from beside it, then the platform (12-14, top 216)
        at(9);
        Host.press(UP);
        hold(RIGHT, 20);
        Host.frames(10);
        assertEquals(264 << 8, p.y);
        Host.press(UP);
        hold(RIGHT, 12);
        Host.frames(20);
        assertEquals(216 << 8, p.y);
        assertTrue(p.onGround);
        // pause, resume, the free camera and back, minimising pauses
        Host.press(SOFT_LEFT);
        assertEquals(11, GameScreen.state);
        assertEquals(0, GameScreen.menuSelection);
        Host.press(FIRE);
        assertEquals(10, GameScreen.state);
        Host.press(KEY_9);
        assertEquals(-1, GameScreen.state);
        hold(LEFT, 3);
        Host.press(KEY_9);
        assertEquals(10, GameScreen.state);
        GloftOPSS.screen.hideNotify();
        GloftOPSS.screen.showNotify();
        assertEquals(11, GameScreen.state);
        // restart asks; yes puts the level back as it began
        Host.press(DOWN);
        Host.press(DOWN);
        Host.press(FIRE);
        assertEquals(12, GameScreen.state);
        Host.press(SOFT_LEFT);
        Host.frames(2);
        assertEquals(10, GameScreen.state);
        assertEquals(60 << 8, GameObject.player.x);
    }

    @Test
    public void collisionLandingAndSpawnByView() {
        start(-1, 1);
        GameObject p = at(8);
        // a fall lands exactly on the tile top; a wall stops; a ceiling stops the rise
        p.y = 200 << 8;
        Host.frames(20);
        assertEquals(288 << 8, p.y);
        assertTrue(p.onGround);
        hold(RIGHT, 20);
        assertEquals(240 - 8 << 8, p.x);
        at(13);
        Host.press(UP);
        int top = p.y;
        for (int i = 0; i < 20; i++) {
            Host.frames(1);
            top = Math.min(top, p.y);
        }
        assertEquals(240 + 32 << 8, top);
        // the map's left edge
        at(0);
        hold(LEFT, 10);
        assertEquals(8 << 8, p.x);
        // the rope (id 11) spawns when its area meets the view and goes when it leaves
        assertNull(active(11));
        at(34);
        hold(RIGHT, 1);
        Host.frames(30);
        assertNotNull(active(11));
        at(20);
        assertNull(active(11));
    }

    @Test
    public void deathsByPitEnemyAndGameOver() {
        start(-1, 1);
        // the pit: a life, state 29, then on at the checkpoint (the level start so far)
        GameObject p = at(36);
        Host.frames(30);
        assertEquals(29, GameScreen.state);
        assertEquals(2, GameObject.lives);
        Host.press(SOFT_LEFT);
        assertEquals(10, GameScreen.state);
        assertEquals(60 << 8, p.x);
        // the enemy: a heart per touch, none while blinking, the last one costs a life (state 24)
        p = at(2);
        GameObject enemy = GameScreen.getObject(6);
        enemy.x = p.x;
        Host.frames(1);
        assertEquals(2, p.health);
        assertTrue(p.blink > 0);
        enemy.x = p.x;
        Host.frames(1);
        assertEquals(2, p.health);
        while (GameScreen.state == 10) {
            p.blink = 0;
            enemy.x = p.x;
            Host.frames(1);
        }
        assertEquals(24, GameScreen.state);
        assertEquals(1, GameObject.lives);
        Host.press(SOFT_LEFT);
        assertEquals(10, GameScreen.state);
        assertEquals(3, GameObject.player.health);
        // the last life: game over, and retry starts the level again with all lives
        at(36);
        Host.frames(30);
        assertEquals(29, GameScreen.state);
        assertEquals(0, GameObject.lives);
        Host.press(SOFT_LEFT);
        assertEquals(10, GameScreen.state);
        assertEquals(3, GameObject.lives);
        assertEquals(60 << 8, GameObject.player.x);
    }
}
