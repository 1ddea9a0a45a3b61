/*
 * Loads and draws composite frames. load reads the sprite slot, then every frame's parts, then
 * every sequence's entries, in that order from GameScreen's stream. drawFrame sets the clip and
 * the palette, then blits each part of one frame, either as a module of the slot's sheet or as the
 * slot's whole plain image. Firework and GameObject decode a sequence entry into a frame id and
 * pass it here. The static clip fields are shared by every Animation and are used up by the next
 * drawFrame from any of them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames made of parts (sheet frames placed at an offset from the frame's origin, maybe mirrored)
 * and sequences of frame entries, drawn from the sheet or plain image in slot spriteIndex.
 */
final class Animation {
    /**
     * Clips the next drawFrame call only, to clipLeft..clipRight x clipTop..clipBottom; any other
     * draw is clipped to the play view.
     */
    static boolean clipEnabled;
    static int clipLeft, clipTop, clipRight, clipBottom;
    int spriteIndex;
    /**
     * Per frame four shorts per part: module (sheet frame), dx, dy, transform (0, or 2 mirrored).
     */
    short[][] parts;
    byte[] frameCounts;
    /**
     * frames[sequence][i] = frameId << 6 | duration in ticks.
     */
    short[][] frames;

    void load() throws Exception {
        spriteIndex = GameScreen.readByte();
        parts = new short[GameScreen.readShort()][];
        for (int f = 0; f < parts.length; f++) {
            // The stored byte is a part count, so it is multiplied by 4 for the four shorts each
            // part takes.
            parts[f] = new short[GameScreen.readByte() * 4];
            for (int i = 0; i < parts[f].length; i += 4) {
                parts[f][i] = GameScreen.readShort();
                parts[f][i + 1] = GameScreen.readShort();
                parts[f][i + 2] = GameScreen.readShort();
                // Only the transform is stored as a single byte; the other three fields are
                // shorts.
                parts[f][i + 3] = GameScreen.readByte();
            }
        }
        frameCounts = new byte[GameScreen.readByte()];
        frames = new short[frameCounts.length][];
        for (int s = 0; s < frameCounts.length; s++) {
            // The entry count also goes into frameCounts, so callers can test a sequence's length
            // without touching frames.
            frames[s] = new short[frameCounts[s] = GameScreen.readByte()];
            for (int i = 0; i < frames[s].length; i++) {
                frames[s][i] = GameScreen.readShort();
            }
        }
    }

    /**
     * Draws frame's parts onto GameScreen.graphics with the frame origin at screen (x, y). flip
     * mirrors the frame around its origin: each part's dx is mirrored and its transform xored with 2.
     */
    void drawFrame(int palette, int frame, int x, int y, boolean flip) {
        Graphics g = GameScreen.graphics;
        if (clipEnabled) {
            // setClip takes a width and height, hence right minus left; clearing the flag makes
            // the clip last for this one call.
            g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            clipEnabled = false;
        } else {
            g.setClip(0, 0, 240, 282);
        }
        SpriteSheet sheet = GameScreen.sprites[spriteIndex];
        if (sheet != null) {
            // The palette is set once before the loop, so every part of the frame shares it.
            sheet.setPalette(palette);
        }
        short[] p = parts[frame];
        for (int i = 0; i < p.length; i += 4) {
            int dx = p[i + 1];
            int transform = p[i + 3];
            if (sheet != null) {
                if (flip) {
                    // Mirroring around the origin moves a part spanning dx..dx+w to -dx-w..-dx,
                    // with the width taken from frameSizes at module*2. For example, dx 5 and
                    // width 10 give -15, so the part now ends at -5.
                    dx = -dx - sheet.frameSizes[p[i] << 1];
                    transform ^= Sprite.TRANS_MIRROR;
                }
                sheet.drawFrame(g, p[i], x + dx, y + p[i + 2], transform, Graphics.TOP | Graphics.LEFT);
            } else {
                // A plain image slot: the whole image is the module.
                Image image = GameScreen.images[spriteIndex][0];
                if (flip) {
                    // The same mirroring, with the image's own width standing in for a module
                    // width.
                    dx = -dx - image.getWidth();
                    transform ^= Sprite.TRANS_MIRROR;
                }
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x + dx, y + p[i + 2], Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
