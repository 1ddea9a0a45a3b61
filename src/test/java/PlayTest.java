/*
 * Plays levels 1 and 2 through real key input and checks movement, collision, deaths, pickups,
 * scripts, the rope and the switches by reading GameScreen and GameObject fields. Every test calls
 * start, which first uses menu to get back to state 7 from wherever the previous test stopped,
 * then picks a game and a difficulty and waits for play (state 10). Positions use fixed point with
 * 8 fractional bits, so a pixel is 256 units. The at helpers teleport the player and run frames
 * until the camera settles; hold presses a key, runs frames and releases it. Object ids are looked
 * up through GameScreen.objectSlots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Play: level 1 and 2 through keys from the menu, and the rules of the objects under them.
 * Level 1 ids: 0 player, 3 item, 6 enemy, 8 cinematic trigger, 9 actor, 11 rope, 12 checkpoint,
 * 16/17 switches, 18 door, 19 exit; tiles are 24 px, the ground at y 288.
 */
public class PlayTest {
    /**
     * KEY_9 is the character code of '9' (57), the key that switches the free camera on and off;
     * the others are the same negative codes as in MenuTest.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_9 = 57;

    @Before
    public void boot() throws Exception {
        Host.boot();
    }

    /** Back to the main menu from wherever another test left the game. */
    static void menu() {
        for (int i = 0; i < 500 && GameScreen.state != 7; i++) {
            int s = GameScreen.state;
            // States 9 and 26 end by themselves, so frames are stepped there without any key.
            if (s == 9 || s == 26) {
                Host.frames(1);
            } else if (s == 11) {
                while (GameScreen.menuSelection != 1) {
                    Host.press(DOWN);
                }
                Host.press(FIRE);
            } else {
                // Picks one key per state: SOFT_LEFT in play (10) and in 28, KEY_9 to leave the
                // free camera (-1), FIRE in 33 and in the results (19) shown when currentLevel has
                // wrapped to 0, and SOFT_RIGHT as back everywhere else; the loop stops after 500
                // steps.
                Host.press(s == 10 || s == 28 ? SOFT_LEFT : s == -1 ? KEY_9 : s == 33 || s == 19 && GameScreen.currentLevel == 0 ? FIRE : SOFT_RIGHT);
            }
        }
        assertEquals(7, GameScreen.state);
    }

    /** New game (menu row 0) or a level of level select (row 1), then the difficulty, into play. */
    static void start(int level, int difficulty) {
        menu();
        // A negative level means a new game from menu row 0, which goes straight to the difficulty
        // menu; level 0 or more goes through row 1 (level select).
        int row = level < 0 ? 0 : 1;
        while (GameScreen.menuSelection != row) {
            Host.press(DOWN);
        }
        Host.press(FIRE);
        // For level 0 this loop is skipped because the list opens on row 0; the FIRE below still
        // selects it.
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
        // State 9 ends by itself; play (state 10) is expected within 200 frames.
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
        // hold runs count frames with the key down and one more after the release, so hold(RIGHT,
        // 9) covers 10 frames.
        GloftOPSS.screen.keyPressed(key);
        Host.frames(count);
        GloftOPSS.screen.keyReleased(key);
        Host.frames(1);
    }

    /** Puts the player on the ground at the centre of column col and lets the view follow. */
    static GameObject at(int col) {
        return at(col * 24 + 12, 288);
    }

    static GameObject at(int x, int y) {
        GameObject p = GameObject.player;
        p.x = x << 8;
        p.y = y << 8;
        p.vx = 0;
        // Runs at least 30 frames so the view can start moving, then stops once cameraSpeedX is 0,
        // and gives up after 150 frames.
        for (int i = 0; i < 150 && (i < 30 || GameScreen.cameraSpeedX != 0); i++) {
            Host.frames(1);
        }
        return p;
    }

    static GameObject active(int id) {
        int slot = GameScreen.objectSlots[id];
        // A negative slot means the object with this id is not active in GameScreen.objects.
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
        // Walking moves 640 units a frame, 2.5 px, so 20 held frames add 12800 units.
        assertEquals(x + 20 * 640, p.x);
        assertEquals(40, GameObject.cameraOffsetX);
        assertTrue(GameScreen.cameraX > 0);
        // A press followed right away by holding the same direction makes the player run, which
        // the animation 2 check below confirms.
        Host.press(RIGHT);
        GloftOPSS.screen.keyPressed(RIGHT);
        Host.frames(1);
        x = p.x;
        Host.frames(4);
        assertEquals(2, p.animation);
        // Running moves 1152 units a frame, 4.5 px, so four frames add 4608.
        assertEquals(x + 4 * 1152, p.x);
        GloftOPSS.screen.keyReleased(RIGHT);
        // the step (columns 10-11) from beside it, then the platform (12-14, top 216)
        at(9);
        Host.press(UP);
        hold(RIGHT, 20);
        Host.frames(10);
        // A jump from column 9 toward the step lands on its top at 264, one 24 px tile above the
        // ground at 288.
        assertEquals(264 << 8, p.y);
        Host.press(UP);
        hold(RIGHT, 12);
        Host.frames(20);
        // 216 is three tiles, 72 px, above the ground, the platform top.
        assertEquals(216 << 8, p.y);
        assertTrue(p.onGround);
        // pause, resume, the free camera and back, minimising pauses
        Host.press(SOFT_LEFT);
        assertEquals(11, GameScreen.state);
        assertEquals(0, GameScreen.menuSelection);
        Host.press(FIRE);
        assertEquals(10, GameScreen.state);
        // KEY_9 turns play into the free camera (state -1), in which LEFT moves the view; KEY_9
        // again returns to play.
        Host.press(KEY_9);
        assertEquals(-1, GameScreen.state);
        hold(LEFT, 3);
        Host.press(KEY_9);
        assertEquals(10, GameScreen.state);
        // Hiding and showing the screen during play leaves the game in the pause menu (state 11)
        // instead of play.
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
        // After restart the player is back at 60 px, the centre of column 2 (2 * 24 + 12), where
        // the level begins.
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
        // The wall at x 240 (column 10 * 24) stops the player at 232 px; shifting binds after
        // subtracting, so this is 232 << 8.
        assertEquals(240 - 8 << 8, p.x);
        at(13);
        Host.press(UP);
        int top = p.y;
        for (int i = 0; i < 20; i++) {
            Host.frames(1);
            top = Math.min(top, p.y);
        }
        // The lowest y reached in the jump under the platform is 272, 32 px below 240, the
        // underside of the platform.
        assertEquals(240 + 32 << 8, top);
        // the map's left edge
        at(0);
        hold(LEFT, 10);
        // Walking left at column 0 stops the player at 8 px, not at 0.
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
        // Column 36 (876 px) is over the pit; 30 frames are enough for the fall to cost a life and
        // reach state 29.
        Host.frames(30);
        assertEquals(29, GameScreen.state);
        assertEquals(2, GameObject.lives);
        Host.press(SOFT_LEFT);
        assertEquals(10, GameScreen.state);
        // The checkpoint is still the level start, so play resumes at 60 px.
        assertEquals(60 << 8, p.x);
        // the enemy: a heart per touch, none while blinking, the last one costs a life (state 24)
        p = at(2);
        GameObject enemy = GameScreen.getObject(6);
        enemy.x = p.x;
        Host.frames(1);
        assertEquals(2, p.health);
        assertTrue(p.blink > 0);
        // A second touch during the blink frames costs no heart: health stays 2.
        enemy.x = p.x;
        Host.frames(1);
        assertEquals(2, p.health);
        // Clearing blink every frame lets each touch cost a heart until the last one moves the
        // game out of play into state 24.
        while (GameScreen.state == 10) {
            p.blink = 0;
            enemy.x = p.x;
            Host.frames(1);
        }
        assertEquals(24, GameScreen.state);
        assertEquals(1, GameObject.lives);
        Host.press(SOFT_LEFT);
        assertEquals(10, GameScreen.state);
        // Continuing after losing a life refills health to 3.
        assertEquals(3, GameObject.player.health);
        // the last life: game over, and retry starts the level again with all lives
        at(36);
        Host.frames(30);
        assertEquals(29, GameScreen.state);
        assertEquals(0, GameObject.lives);
        Host.press(SOFT_LEFT);
        assertEquals(10, GameScreen.state);
        // Retry after game over starts the level again with 3 lives, the count difficulty 1 gives,
        // and the player at the level start.
        assertEquals(3, GameObject.lives);
        assertEquals(60 << 8, GameObject.player.x);
    }

    @Test
    public void levelOnePlayedThroughThenLevelSelectAndTheEnd() {
        start(-1, 1);
        GameObject p = at(7);
        assertEquals(1, GameObject.items);
        // The picked-up item's id 3 now has flag 2, checked through hasFlags.
        assertTrue(GameScreen.hasFlags(3, 2));
        // the bonus on the high platform, the enemy killed from behind, the checkpoint
        at(1308, 216);
        assertEquals(1, GameObject.bonusCount);
        p = at(19);
        GameObject enemy = GameScreen.getObject(6);
        enemy.x = p.x + (20 << 8);
        // Places the enemy 20 px to the player's right; flag 16 is set on it so that the FIRE
        // below kills it.
        enemy.flags |= 16;
        Host.press(FIRE);
        assertEquals(1, GameObject.killCount);
        assertTrue(GameScreen.shaking);
        Host.frames(10);
        assertNull(active(6));
        assertTrue(GameScreen.hasFlags(6, 2));
        at(47);
        // The checkpoint stores the player's x at the centre of column 47: 47 * 24 + 12 = 1140 px.
        assertEquals(1140 << 8, GameObject.checkpointX);
        assertTrue(GameScreen.messageTimer > 0);
        assertTrue(GameScreen.hasFlags(12, 2));
        // the exit: level done, fireworks, results of the level, level 2 unlocked
        at(112);
        assertTrue(GameScreen.levelComplete || GameScreen.state == 19);
        assertEquals(49, GameObject.player.action);
        // Column 112 holds the exit; within 60 frames the results (state 19) show, currentLevel
        // has moved to 1 and level 2 is unlocked.
        frames(60, 19);
        assertEquals(1, GameScreen.currentLevel);
        assertEquals(2, GameScreen.unlockedLevels);
        assertEquals(1, GameObject.bonusCount);
        assertEquals(1, GameObject.killCount);
        Host.press(FIRE);
        frames(200, 10);
        assertEquals(0x80, GameScreen.levelFlagBits & 0xff);
        at(45);
        frames(60, 19);
        // Finishing level 2 wraps currentLevel back to 0, which the menu helper also uses to tell
        // these last results apart.
        assertEquals(0, GameScreen.currentLevel);
        Host.press(FIRE);
        // FIRE after the last results opens the about screen (state 6) and a second FIRE moves to
        // state 33.
        assertEquals(6, GameScreen.state);
        Host.press(FIRE);
        assertEquals(33, GameScreen.state);
        // level select lists both levels and starts the chosen one after the difficulty
        start(1, 0);
        assertEquals(1, GameScreen.currentLevel);
        // Difficulty 0 starts with 999 lives, where difficulty 1 gave 3.
        assertEquals(999, GameObject.lives);
    }

    @Test
    public void pickupCapCheckpointRestoreAndResultsTime() {
        start(-1, 1);
        GameObject.items = 98;
        GameObject p = at(7);
        // 98 items plus the one at column 7 reaches 99.
        assertEquals(99, GameObject.items);
        at(324, 216);
        // At 99 the second item is still taken (its id 4 gets flag 2) but the count stays at 99.
        assertEquals(99, GameObject.items);
        assertTrue(GameScreen.hasFlags(4, 2));
        // the checkpoint keeps 99 items; the bonus after it comes back with a death
        at(47);
        at(1308, 216);
        assertEquals(1, GameObject.bonusCount);
        GameObject.items = 5;
        p.health = 1;
        GameScreen.getObject(14).x = p.x;
        GameScreen.getObject(14).y = p.y;
        Host.frames(1);
        // One heart left and object 14 moved onto the player: a single frame costs that heart and
        // the life, reaching state 24.
        assertEquals(24, GameScreen.state);
        Host.press(SOFT_LEFT);
        assertEquals(10, GameScreen.state);
        assertEquals(99, GameObject.items);
        assertEquals(0, GameObject.bonusCount);
        assertFalse(GameScreen.hasFlags(13, 2));
        // Continuing puts back the counts saved at the checkpoint, 99 items and no bonus, makes
        // the bonus (id 13) available again and starts at 1140 px.
        assertEquals(1140, GameObject.player.x >> 8);
        // the results time is the time since the level started
        GameScreen.levelStartTime = System.currentTimeMillis() - 65000;
        at(112);
        // levelTime is measured from levelStartTime, set 65 s back; the upper bound leaves 10 s
        // for the frames run until the exit.
        assertTrue(GameScreen.levelTime >= 65000 && GameScreen.levelTime < 75000);
    }

    @Test
    public void cinematicTakesTheKeysAndSkipsNoticeKeepsThem() {
        start(-1, 1);
        // the cinematic (trigger 8, param 18 = 0): the actor walks in 3 px a frame for 30 frames
        GameObject p = at(27);
        // Column 29's centre is 29 * 24 + 12 = 708 px, inside the trigger area, so two frames
        // start script 1.
        p.x = 29 * 24 + 12 << 8;
        Host.frames(2);
        assertEquals(1, GameScreen.currentScript);
        assertTrue(GameScreen.cinematic);
        GameObject actor = active(9);
        // After the two frames the actor has made one 3 px step from 1140.
        assertEquals(1140 - 3, actor.x >> 8);
        int x = p.x;
        hold(RIGHT, 9);
        assertEquals(x, p.x);
        // hold(RIGHT, 9) is 10 more frames, so the actor has made 11 steps, 1140 - 33 = 1107,
        // while the player has not moved.
        assertEquals(1140 - 3 * 11, actor.x >> 8);
        Host.frames(19);
        assertNull(GameScreen.message);
        Host.frames(1);
        assertEquals(GameScreen.levelTexts[1], GameScreen.message);
        // The message appears on the 30th frame, when the walk ends at 1140 - 30 * 3 = 1050.
        assertEquals(1050, actor.x >> 8);
        Host.press(FIRE);
        assertEquals(-1, GameScreen.currentScript);
        assertFalse(GameScreen.cinematic);
        assertNull(GameScreen.message);
        // Skipping frees the trigger's slot and sets its flag 2, which keeps the cinematic from
        // starting again.
        assertEquals(-1, GameScreen.objectSlots[8]);
        assertTrue(GameScreen.hasFlags(8, 2));
        assertEquals(1, GameScreen.letterboxMode);
        assertEquals(-1, p.scriptIndex);
        hold(RIGHT, 2);
        assertTrue(p.x > x);
        // the notice (trigger 5, param 18 = 1): its message while the player walks on
        p = at(14);
        p.x = 17 * 24 + 12 << 8;
        Host.frames(2);
        assertEquals(0, GameScreen.currentScript);
        assertFalse(GameScreen.cinematic);
        assertEquals(GameScreen.levelTexts[2], GameScreen.message);
        x = p.x;
        hold(LEFT, 5);
        assertTrue(p.x < x);
        // While the notice shows, SOFT_LEFT leaves the game in play (state 10) instead of opening
        // the pause menu.
        Host.press(SOFT_LEFT);
        assertEquals(10, GameScreen.state);
        // its say -1 runs on the tick of time 120 (after which the frame count is 41), the end at 45
        while (GameScreen.scriptFrame <= 40) {
            assertNotNull(GameScreen.message);
            Host.frames(1);
        }
        assertNull(GameScreen.message);
        Host.frames(5);
        assertEquals(-1, GameScreen.currentScript);
        assertEquals(-1, GameScreen.objectSlots[5]);
    }

    @Test
    public void ropeSwingsAndLetsGoSwitchesOpenTheDoorUntilADeath() {
        start(-1, 1);
        // in the air beside the rope's arc (pivot 948, 178): up grabs it
        GameObject p = at(34);
        hold(RIGHT, 1);
        // Puts the player in the air 906 px across and 289 down with no vertical speed, beside the
        // rope's arc, so UP can grab it.
        p.x = 906 << 8;
        p.y = 289 << 8;
        p.vy = 0;
        Host.frames(1);
        Host.press(UP);
        assertEquals(3, p.action);
        GameObject swing = GameScreen.swingObject;
        assertEquals(24, swing.type);
        assertEquals(36, swing.animation);
        for (int i = 0, last = GameScreen.swingAngle; i < 40; i++, last = GameScreen.swingAngle) {
            Host.frames(1);
            // The angle changes by 5 every frame and stays within 24 to 104 plus one step either
            // way; the player hangs 32 px below the swing object the whole time.
            assertEquals(5, Math.abs(GameScreen.swingAngle - last));
            assertTrue(GameScreen.swingAngle >= 24 - 5 && GameScreen.swingAngle <= 104 + 5);
            assertEquals(swing.x, p.x);
            assertEquals(swing.y + (32 << 8), p.y);
        }
        while (GameScreen.swingStep < 0 || GameScreen.swingAngle < 80) {
            Host.frames(1);
        }
        int angle = GameScreen.swingAngle;
        GloftOPSS.screen.keyPressed(UP);
        Host.frames(1);
        GloftOPSS.screen.keyReleased(UP);
        assertEquals(0, p.action);
        assertNull(p.rope);
        // On letting go, vx is sin and vy is cos of the angle at a speed of 1792 (7 px a frame),
        // less 256 on vy.
        assertEquals(GameScreen.sin(1792, angle), p.vx);
        assertEquals(GameScreen.cos(1792, angle) - 256, p.vy);
        assertEquals(23, swing.animation);
        Host.frames(8);
        assertNull(GameScreen.swingObject);
        for (int i = 0; i < 60 && !p.onGround; i++) {
            Host.frames(1);
        }
        assertEquals(288 << 8, p.y);
        assertTrue(p.x > 1032 << 8);
        // facing left the swing is the mirror image, and so is the let-go at angle a (128 - a)
        hold(LEFT, 1);
        at(43);
        p.x = 990 << 8;
        p.y = 289 << 8;
        p.vy = 0;
        Host.frames(1);
        Host.press(UP);
        assertEquals(3, p.action);
        while (GameScreen.swingStep < 0 || GameScreen.swingAngle < 80) {
            Host.frames(1);
        }
        angle = GameScreen.swingAngle;
        GloftOPSS.screen.keyPressed(UP);
        Host.frames(1);
        GloftOPSS.screen.keyReleased(UP);
        // Facing left, vx is the negated sin while vy is computed the same way.
        assertEquals(-GameScreen.sin(1792, angle), p.vx);
        assertEquals(GameScreen.cos(1792, angle) - 256, p.vy);
        for (int i = 0; i < 60 && !p.onGround; i++) {
            Host.frames(1);
        }
        assertTrue(p.x < 864 << 8);
        hold(RIGHT, 1);
        // the switches light their indicators; both lit open the door
        at(69);
        assertTrue(GameObject.showIndicators);
        assertEquals(0, GameObject.indicators[0]);
        Host.press(FIRE);
        assertEquals(1, GameObject.indicators[0]);
        Host.frames(10);
        Host.press(FIRE);
        assertEquals(-1, GameObject.indicators[0]);
        Host.frames(10);
        Host.press(FIRE);
        at(73);
        Host.press(FIRE);
        assertEquals(1, GameObject.indicators[1]);
        // Index 10 * 120 + 78 reads row 10, column 78 in a layout with 120 cells per row; the door
        // is checked in layers 1 and 2 there.
        int cell = 10 * 120 + 78;
        assertEquals(0, GameScreen.layerData[2][cell]);
        assertEquals(127, GameScreen.layerData[1][cell]);
        hold(RIGHT, 60);
        assertTrue(p.x > 78 * 24 + 24 << 8);
        // a death before the next checkpoint puts the door back and the lights out
        p.health = 1;
        GameScreen.getObject(14).x = p.x;
        Host.frames(1);
        Host.press(SOFT_LEFT);
        assertEquals(10, GameScreen.state);
        // A death before the next checkpoint gives the door cell back its values from before (1 in
        // layer 2, 5 in layer 1) and puts both indicators back to 0.
        assertEquals(1, GameScreen.layerData[2][cell]);
        assertEquals(5, GameScreen.layerData[1][cell]);
        assertFalse(GameScreen.hasFlags(18, 2));
        assertEquals(0, GameObject.indicators[0] + GameObject.indicators[1]);
    }
}
