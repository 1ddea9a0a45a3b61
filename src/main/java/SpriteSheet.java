/*
 * Loads sprite frames as colour-index bytes plus palettes from GameScreen's input stream and turns
 * them into ARGB images per palette on demand. load fills frameSizes, palettes and pixels, and
 * createImages, finishCache or drawFrame build images from them. initCache throws images away
 * while the bytes stay. The static caches group sheets so that a whole group can be dropped or
 * rebuilt together.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of colour-index bytes with a few palettes. A frame's image is built per palette from the
 * kept bytes, so images can be dropped at any time (initCache) and are built again when next drawn.
 */
final class SpriteSheet {
    /**
     * Four image caches: 0 global sprites, 1 level, splash and firework sheets, 2 font, 3 loading bar.
     */
    static Vector[] caches = {new Vector(), new Vector(), new Vector(), new Vector()};
    /**
     * Width and height pairs: frame f is frameSizes[2f] by frameSizes[2f + 1].
     */
    short[] frameSizes;
    int[][] palettes;
    byte[][] pixels;
    /**
     * images[palette][frame]; null until built.
     */
    Image[][] images;
    /**
     * Palette that drawFrame uses and that finishCache builds for palette -1; setPalette does not
     * check it against palettes.length.
     */
    int palette;

    /**
     * Sheet body: short frameCount, per frame short width and height, byte paletteCount, byte
     * colourCount, the palettes as ARGB ints, then each frame's colour indices row by row.
     */
    void load() throws Exception {
        int count = GameScreen.readShort();
        frameSizes = new short[count * 2];
        for (int i = 0; i < count * 2; i++) {
            frameSizes[i] = GameScreen.readShort();
        }
        // The dimension expressions are evaluated left to right, so the palette count byte is read
        // before the colour count; only the colour count is masked to 0..255.
        palettes = new int[GameScreen.readByte()][GameScreen.readByte() & 0xff];
        for (int p = 0; p < palettes.length; p++) {
            for (int c = 0; c < palettes[p].length; c++) {
                palettes[p][c] = GameScreen.readInt();
            }
        }
        pixels = new byte[count][];
        for (int f = 0; f < count; f++) {
            GameScreen.readBytes(pixels[f] = new byte[frameSizes[f * 2] * frameSizes[f * 2 + 1]]);
        }
        images = new Image[palettes.length][count];
    }

    void setPalette(int palette) {
        this.palette = palette;
    }

    /**
     * Builds the frame images of one palette, or of all palettes when palette is not one of the
     * sheet's (finishCache passes 200). Without force, built images are kept.
     */
    void createImages(boolean force, int palette) {
        for (int p = 0; p < palettes.length; p++) {
            // Example: on a two-palette sheet, palette 1 builds only row 1 of images, and 200
            // builds both rows.
            if (p == palette || palette >= palettes.length) {
                for (int f = 0; f < pixels.length; f++) {
                    if (force || images[p][f] == null) {
                        createImage(p, f);
                    }
                }
            }
        }
    }

    private void createImage(int p, int f) {
        int w = frameSizes[f * 2];
        int h = frameSizes[f * 2 + 1];
        // createRGBImage refuses empty frames; they draw nothing.
        if (w * h == 0) {
            return;
        }
        int[] argb = new int[w * h];
        byte[] data = pixels[f];
        int[] colours = palettes[p];
        for (int i = 0; i < argb.length; i++) {
            // Each index byte is masked so that values 0..255 pick a colour; with the test sheet's
            // palette 1, index 1 gives 0xff800000.
            argb[i] = colours[data[i] & 0xff];
        }
        images[p][f] = Image.createRGBImage(argb, w, h, true);
    }

    /**
     * Draws a frame in the current palette; transform is a MIDP sprite transform (2 mirrors), anchor
     * a Graphics anchor. A dropped image is built again first.
     */
    void drawFrame(Graphics g, int frame, int x, int y, int transform, int anchor) {
        // An empty frame stays null after createImage, so the second check skips drawing it.
        if (images[palette][frame] == null) {
            createImage(palette, frame);
            if (images[palette][frame] == null) {
                return;
            }
        }
        g.drawRegion(images[palette][frame], 0, 0, frameSizes[frame * 2], frameSizes[frame * 2 + 1], transform, x, y, anchor);
    }

    void addToCache(int cache) {
        caches[cache].addElement(this);
    }

    /**
     * Drops the images of every sheet in the cache; forget also empties the cache's list.
     */
    static void initCache(int cache, boolean forget) {
        for (int i = 0; i < caches[cache].size(); i++) {
            SpriteSheet sheet = (SpriteSheet) caches[cache].elementAt(i);
            // A fresh array rather than a clear, so every palette row goes back to null; pixels
            // are kept for rebuilding.
            sheet.images = new Image[sheet.palettes.length][sheet.pixels.length];
        }
        if (forget) {
            caches[cache].removeAllElements();
        }
    }

    /**
     * Builds the images of every listed sheet: palette -1 is each sheet's current palette, a palette
     * past a sheet's palette count all of its palettes.
     */
    static void finishCache(int cache, int palette) {
        for (int i = 0; i < caches[cache].size(); i++) {
            SpriteSheet sheet = (SpriteSheet) caches[cache].elementAt(i);
            // createImages(false, ...) keeps images that are already built, so only dropped ones
            // are rebuilt.
            sheet.createImages(false, palette < 0 ? sheet.palette : palette);
        }
    }
}
