/*
 * Exercises drawing both against the booted game and against hand-built data. It counts colours in
 * the host's screen image after stepping frames through the menu, loading, play and level-complete
 * states. It checks SpriteSheet palette and cache handling on a tiny sheet written with
 * DataOutputStream, Animation frame decoding, mirroring and clipping, and loaded resource files
 * and firework paths. Every test starts at the main menu through MenuTest.toMenu, and tests that
 * swap GameScreen statics put them back so that later tests see the game as it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Sheets, animations, fireworks and their data. */
public class DrawingTest {
    static final int DOWN = -2, FIRE = -5, SOFT_RIGHT = -7;
    /**
     * RGB values without alpha, compared against screen pixels that count masks to 24 bits.
     */
    static final int YELLOW = 0xffd800, ORANGE = 0xff8000, LIGHT_BLUE = 0x80c8ff, BAR = 0x30c040, HUD = 0x283848, PLAYER = 0x3060e0;
    static final int[] SPARKS = {0xff4040, 0xffe040, 0x40ff60, 0x40c0ff};

    @Before
    public void toMenu() throws Exception {
        new MenuTest().toMenu();
    }

    /** Pixels of the screen rows top..bottom - 1 in any of the colours. */
    static int count(int[] colours, int top, int bottom) {
        // One int per pixel of the 240-wide screen for the rows asked; a pixel matching several
        // listed colours is counted once per match, so the colours must differ.
        int[] rgb = new int[240 * (bottom - top)];
        Host.screen.getRGB(rgb, 0, 240, 0, top, 240, bottom - top);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            for (int c = 0; c < colours.length; c++) {
                n += (rgb[i] & 0xffffff) == colours[c] ? 1 : 0;
            }
        }
        return n;
    }

    static int count(int colour, int top, int bottom) {
        return count(new int[]{colour}, top, bottom);
    }

    @Test
    public void highlightedItemAndMoreGamesStandOut() {
        // With item 0 highlighted, yellow and light blue both appear and orange does not; the loop
        // then moves down until orange shows, at most seven presses.
        GameScreen.menuSelection = 0;
        Host.frames(1);
        assertTrue(count(YELLOW, 0, 320) > 20);
        assertTrue(count(LIGHT_BLUE, 0, 320) > 20);
        assertEquals(0, count(ORANGE, 0, 320));
        // on "more games" the highlight takes its own colour
        for (int i = 0; i < 7 && count(ORANGE, 0, 320) == 0; i++) {
            Host.press(DOWN);
        }
        assertTrue(count(ORANGE, 0, 320) > 20);
        assertEquals(0, count(LIGHT_BLUE, 0, 320));
        assertEquals(0, count(YELLOW, 0, 320));
        // Reset so that later tests start from the first item.
        GameScreen.menuSelection = 0;
    }

    @Test
    public void loadingBarGrowsAndAllDrawsAfterHideAndShowAndFireworksBurst() {
        int unlocked = GameScreen.unlockedLevels;
        GameScreen.menuSelection = 0;
        // Two FIREs from item 0 lead to state 9, which the loop below samples as loading.
        Host.press(FIRE);
        Host.press(FIRE);
        assertEquals(9, GameScreen.state);
        int first = -1;
        int last = 0;
        while (GameScreen.state == 9) {
            // A single screen row at y 290 samples the bar; its green pixel count must never
            // shrink, and it must grow by more than 50 before state 10.
            int bar = count(BAR, 290, 291);
            assertTrue(bar >= last);
            first = first < 0 ? bar : first;
            last = bar;
            Host.frames(1);
        }
        assertTrue(last > first + 50);
        assertEquals(10, GameScreen.state);
        Host.frames(5);
        // minimised and restored: global sprites and font are rebuilt when drawn
        GloftOPSS.screen.hideNotify();
        // hideNotify drops the font images, checked through frame UPPER_OFFSET of palette 0.
        assertNull(GameScreen.font.images[0][GameScreen.UPPER_OFFSET]);
        GloftOPSS.screen.showNotify();
        Host.frames(1);
        // Showing again does not resume play directly: state 11 is asserted first, and FIRE below
        // returns to state 10.
        assertEquals(11, GameScreen.state);
        assertTrue(count(PLAYER, 40, 282) > 400);
        assertTrue(count(0xffffff, 290, 320) > 20);
        Host.press(FIRE);
        assertEquals(10, GameScreen.state);
        assertTrue(count(HUD, 0, 38) > 1000);
        // Forcing levelComplete must end play within 60 frames, in state 19, where the fireworks
        // are drawn.
        GameScreen.levelComplete = true;
        for (int i = 0; i < 60 && GameScreen.state == 10; i++) {
            Host.frames(1);
        }
        assertEquals(19, GameScreen.state);
        int most = 0;
        for (int i = 0; i < 40; i++) {
            Host.frames(1);
            // The peak spark count over 40 frames is kept, since bursts grow and fade; only the
            // rows from 42 to 277 are counted.
            most = Math.max(most, count(SPARKS, 42, 278));
        }
        assertTrue(most > 40);
        Host.press(SOFT_RIGHT);
        assertEquals(7, GameScreen.state);
        // Restores progress changed by completing the level, so other tests see the old values.
        GameScreen.unlockedLevels = unlocked;
        GameScreen.currentLevel = 0;
    }

    /** A sheet: frame 0 is 3 x 1 (colours 1, 2, 3), frame 1 is 1 x 1; two palettes. */
    static SpriteSheet sheet() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        out.writeShort(3);
        out.writeShort(1);
        out.writeShort(1);
        out.writeShort(1);
        out.writeByte(2);
        out.writeByte(4);
        int[] colours = {0, 0xffff0000, 0xff00ff00, 0xff0000ff, 0, 0xff800000, 0xff008000, 0xff000080};
        for (int i = 0; i < 8; i++) {
            out.writeInt(colours[i]);
        }
        // Frame 0 has indices 1, 2, 3 and frame 1 has index 2, so frame 1 is 0xff00ff00 in palette
        // 0 and 0xff008000 in palette 1.
        out.write(new byte[]{1, 2, 3, 2});
        // load reads through GameScreen.input, so the stream must be set before the call.
        GameScreen.input = new DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()));
        SpriteSheet sheet = new SpriteSheet();
        sheet.load();
        return sheet;
    }

    /** A stream that reads and skips one byte at a time, as a phone's resource stream may. */
    static class Trickle extends java.io.ByteArrayInputStream {
        Trickle(byte[] data) {
            super(data);
        }

        /**
         * At most one byte per call, so callers must loop until they have everything they asked
         * for.
         */
        public synchronized int read(byte[] b, int off, int len) {
            return super.read(b, off, Math.min(len, 1));
        }

        public synchronized long skip(long n) {
            return super.skip(Math.min(n, 1));
        }
    }

    @Test
    public void shortReadsAndSkipsKeepTheDataAligned() throws Exception {
        // Three bytes to skip, then 1..4; if skip or readBytes stopped after one short call, the
        // bytes would come out shifted.
        GameScreen.input = new DataInputStream(new Trickle(new byte[]{9, 9, 9, 1, 2, 3, 4}));
        // skip is not public in GameScreen, so it is called by reflection.
        java.lang.reflect.Method skip = GameScreen.class.getDeclaredMethod("skip", long.class);
        skip.setAccessible(true);
        skip.invoke(null, 3L);
        byte[] data = new byte[3];
        GameScreen.readBytes(data);
        assertEquals(3, data[2]);
        assertEquals(4, GameScreen.readByte());
        GameScreen.input = null;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void palettesAndCaches() throws Exception {
        SpriteSheet sheet = sheet();
        assertEquals(3, sheet.frameSizes[0]);
        // Palette 1 only, so row 0 stays empty.
        sheet.createImages(false, 1);
        assertNull(sheet.images[0][0]);
        assertNotNull(sheet.images[1][1]);
        // Empties cache 3 first so that only this sheet is listed in it.
        SpriteSheet.initCache(3, true);
        sheet.addToCache(3);
        sheet.setPalette(0);
        // -1 means the sheet's current palette, which is 0 here.
        SpriteSheet.finishCache(3, -1);
        assertNotNull(sheet.images[0][0]);
        // Without forget the sheet stays listed, so finishCache with 200, beyond its two palettes,
        // builds both rows.
        SpriteSheet.initCache(3, false);
        assertNull(sheet.images[1][1]);
        SpriteSheet.finishCache(3, 200);
        assertNotNull(sheet.images[0][1]);
        assertNotNull(sheet.images[1][1]);
        // a dropped image is built again, in the current palette, when drawn
        SpriteSheet.initCache(3, true);
        assertNull(sheet.images[1][0]);
        Image image = Image.createImage(10, 10);
        sheet.setPalette(1);
        sheet.drawFrame(image.getGraphics(), 0, 7, 9, 0, Graphics.TOP | Graphics.LEFT);
        // Frame 0 in palette 1 at (7, 9): index 1 at x 7 is 0x800000 and index 3 at x 9 is
        // 0x000080.
        assertEquals(0x800000, pixel(image, 7, 9));
        assertEquals(0x000080, pixel(image, 9, 9));
        sheet.images[0][0] = null;
        // initCache(3, true) unlisted the sheet, so finishCache no longer reaches it and the null
        // stays.
        SpriteSheet.finishCache(3, 200);
        assertNull(sheet.images[0][0]);
    }

    @Test
    public void framesMirrorAroundTheOriginAndClipOnce() throws Exception {
        SpriteSheet[] sprites = GameScreen.sprites;
        Graphics graphics = GameScreen.graphics;
        try {
            // The animation is drawn with GameScreen.sprites and GameScreen.graphics, which are
            // swapped here and restored in finally.
            GameScreen.sprites = new SpriteSheet[]{sheet()};
            // frame 0: frame 0 of the sheet at dx 2; frame 1: the same, mirrored
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Each sequence entry written below packs a part index in the bits above 6 and a 6-bit
            // value below them, here part 1 with 3 and part 0 with 63.
            out.writeByte(0);
            out.writeShort(2);
            for (int t = 0; t < 3; t += 2) {
                out.writeByte(1);
                out.writeShort(0);
                out.writeShort(2);
                out.writeShort(0);
                out.writeByte(t);
            }
            out.writeByte(1);
            out.writeByte(2);
            out.writeShort(1 << 6 | 3);
            out.writeShort(0 << 6 | 63);
            GameScreen.input = new DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()));
            Animation anim = new Animation();
            anim.load();
            assertEquals(2, anim.frameCounts[0]);
            assertEquals(1, anim.frames[0][0] >> 6);
            assertEquals(63, anim.frames[0][1] & 63);
            Image image = Image.createImage(240, 320);
            GameScreen.graphics = image.getGraphics();
            anim.drawFrame(1, 0, 10, 5, false);
            assertEquals(0x800000, pixel(image, 12, 5));
            assertEquals(0x000080, pixel(image, 14, 5));
            // With flip, the 3-pixel frame placed 2 right of x 10 is mirrored to x 5..7, left of
            // the origin, and its colour order reverses.
            anim.drawFrame(0, 0, 10, 6, true);
            assertEquals(0x0000ff, pixel(image, 5, 6));
            assertEquals(0xff0000, pixel(image, 7, 6));
            anim.drawFrame(0, 1, 10, 7, true);
            assertEquals(0xff0000, pixel(image, 5, 7));
            // the clip holds for one draw; then draws stop at the play view's bottom (282)
            Animation.clipEnabled = true;
            Animation.clipLeft = 6;
            Animation.clipTop = 0;
            Animation.clipRight = 240;
            Animation.clipBottom = 320;
            anim.drawFrame(0, 0, 10, 300, true);
            // Clip left 6 hides x 5, where the background stays white, while x 7 draws, and the
            // flag is cleared after that one draw.
            assertEquals(0xffffff, pixel(image, 5, 300));
            assertEquals(0xff0000, pixel(image, 7, 300));
            assertTrue(!Animation.clipEnabled);
            anim.drawFrame(0, 0, 10, 290, false);
            anim.drawFrame(0, 0, 10, 281, false);
            assertEquals(0xffffff, pixel(image, 12, 290));
            assertEquals(0xff0000, pixel(image, 12, 281));
        } finally {
            GameScreen.sprites = sprites;
            GameScreen.graphics = graphics;
        }
    }

    /**
     * Reads an Animation resource from the test classpath, then clears GameScreen.input.
     */
    static Animation load(String name) throws Exception {
        GameScreen.input = new DataInputStream(DrawingTest.class.getResourceAsStream(name));
        Animation anim = new Animation();
        anim.load();
        GameScreen.input = null;
        return anim;
    }

    @Test
    public void sequencesHoldFrameIdsAndFireworksLandOnScreen() throws Exception {
        // the font: the charset in two styles, four palettes
        GameScreen.input = new DataInputStream(DrawingTest.class.getResourceAsStream("/font.gli"));
        SpriteSheet font = new SpriteSheet();
        font.load();
        // frameSizes holds two shorts per frame, so this length means 2 * CHARSET_LENGTH frames,
        // the charset once per style.
        assertEquals(4 * GameScreen.CHARSET_LENGTH, font.frameSizes.length);
        assertEquals(4, font.palettes.length);
        Animation splash = load("/splash.anim");
        assertEquals(7, splash.frameCounts.length);
        assertEquals(16, splash.frameCounts[1]);
        Animation fireworks = load("/firework.anim");
        assertEquals(12, fireworks.frameCounts.length);
        Animation[] all = {splash, fireworks, load("/loading_bar.anim")};
        for (int a = 0; a < all.length; a++) {
            for (int s = 0; s < all[a].frames.length; s++) {
                for (int i = 0; i < all[a].frameCounts[s]; i++) {
                    // The part index of every sequence entry (the bits above 6) must name an
                    // existing part, and its low 6 bits must be non-zero.
                    assertTrue(all[a].frames[s][i] >> 6 < all[a].parts.length);
                    assertTrue((all[a].frames[s][i] & 63) > 0);
                }
            }
        }
        // Object 38's anim and sequence are pointed at the firework data for the launches and put
        // back in finally.
        GameObject pool = GameScreen.objects[38];
        Animation anim = pool.anim;
        int sequence = pool.animation;
        try {
            pool.anim = fireworks;
            pool.animation = 11;
            // Each row holds two launch arguments and a flag passed as a boolean; both launches
            // must stay on the 240 x 320 screen and finish in 17..99 updates.
            int[][] launches = {{151, 17, 0}, {600, 32, 1}};
            for (int i = 0; i < 2; i++) {
                Firework firework = new Firework(3);
                firework.launch(launches[i][0], launches[i][1], launches[i][2] == 1);
                int ticks = 0;
                for (; !firework.finished; ticks++) {
                    assertTrue(firework.x >= 0 && firework.x < 240 && firework.y >= 0 && firework.y <= 320);
                    firework.update();
                }
                assertTrue(ticks > 16 && ticks < 100);
            }
        } finally {
            pool.anim = anim;
            pool.animation = sequence;
        }
    }
}
