/*
 * Builds the placeholder sprite sheets and animations and passes each encoded result to
 * MakeData.put. A Sheet collects modules (boxes, glyph bitmaps, sparks) as palette-indexed pixel
 * arrays and returns each module's index. An Anim collects frames that place those module indices
 * at offsets, and sequences that list frame ids with durations. A sheet may be serialised only
 * after every animation built on it has added its modules, because hud and font add glyph modules
 * while they build frames. The global sheets and animations are bundled with MakeData.container,
 * and each sheet part is led by a type byte.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Placeholder art: flat boxes in a few colours, a small bitmap font and the HUD digits. Writes the
 * font, splash, firework and loading bar sheets and animations, /ia /aa (global slots 0 HUD,
 * 1 player, 2 objects) and /ib /ab (level slot 3, the level fireworks).
 */
class MakeArt {
    /**
     * Must stay identical to the charset string of GameScreen.
     */
    static final String CHARSET = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef{}[]^#~$\u00c1";
    /**
     * Glyphs of a 5 x 8 grid, eight hex rows each (bit 4 the left column, row 7 for descenders);
     * lower case is 4 columns wide (5 for m, v, w), as small text is all lower case.
     * '~' and '$' are the menu markers, drawn as '>' and '<'.
     */
    static final String BASE = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00df\u00a1\u00bf\u00e7\u00c7{}[]^#~$";
    /**
     * ROWS is indexed by a character's position in BASE, so the two must keep the same order.
     * pattern splits each string into eight two-digit pairs and parses them in base 16.
     */
    static final String[] ROWS = {
            "0000000000000000", "0404040404000400", "0A0A000000000000", "0404000000000000", "0C12140815120D00",
            "0204080808040200", "0804020202040800", "0000000000040408", "0000000000000400",
            "0E11131519110E00", "040C040404040E00", "0E11010204081F00", "1F02040201110E00", "02060A121F020200",
            "1F101E0101110E00", "0608101E11110E00", "1F01020408080800", "0E11110E11110E00", "0E11110F01020C00",
            "0000040000040000", "0000040000040408", "0E11010204000400", "0E11171517100E00",
            "0E11111F11111100", "1E11111E11111E00", "0E11101010110E00", "1E11111111111E00", "1F10101E10101F00",
            "1F10101E10101000", "0E11101711110F00", "1111111F11111100", "0E04040404040E00", "0702020202120C00",
            "1112141814121100", "1010101010101F00", "111B151511111100", "1111191513111100", "0E11111111110E00",
            "1E11111E10101000", "0E11111115120D00", "1E11111E14121100", "0F10100E01011E00", "1F04040404040400",
            "1111111111110E00", "11111111110A0400", "1111111515150A00", "11110A040A111100", "1111110A04040400",
            "1F01020408101F00",
            "0000000000001F00", "0804000000000000", "0404040404040400", "1819020408130300",
            "00000C020E120E00", "10101C1212121C00", "00000E1010100E00", "02020E1212120E00", "00000C121E100E00",
            "0608081C08080800", "00000E12120E020C", "10101C1212121200", "04000C0404040E00", "020006020202120C",
            "1010121418141200", "0C04040404040E00", "00001A1515151500", "00001C1212121200", "00000C1212120C00",
            "00001C12121C1010", "00000E12120E0202", "0000161810101000", "00000E100C021C00", "08081C0808080600",
            "0000121212120E00", "00001111110A0400", "0000111115150A00", "000012120C121200", "00001212120E020C",
            "00001E020C101E00",
            "0001020408100000", "0000000E00000000", "0C12121611111600", "0400040404040400", "0400040810110E00",
            "00000E1010110E04", "0E11101010110E04", "0204040804040200", "0804040204040800", "0E08080808080E00",
            "0E02020202020E00", "040A110000000000", "0A0A1F0A1F0A0A00", "0804020102040800", "0204081008040200"};
    /**
     * Accented letters: the base letter, and for lower case a mark in rows 0 and 1 (grave, acute,
     * circumflex, tilde, diaeresis). Upper case has no room and reuses the base letter.
     */
    static final String ACCENTED = "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00ef\u00c1";
    /**
     * ACCENT_BASE and ACCENT_MARK run parallel to ACCENTED. Position i names the letter whose ROWS
     * pattern is borrowed, and a digit that picks the MARKS entry; digit 0 keeps the base rows
     * unchanged.
     */
    static final String ACCENT_BASE = "aaaaaeeeiiiooooouuuuAOUIEAEOAniA";
    static final String ACCENT_MARK = "12345123123123451235000000000450";
    /**
     * These are row bit patterns written over rows 0 and 1, chosen by the mark digit. Entry 0 is
     * never read, because pattern applies a mark only when it is above zero.
     */
    static final int[][] MARKS = {{0, 0}, {8, 4}, {2, 4}, {4, 10}, {5, 10}, {0, 10}};

    /**
     * Each sheet's body is written after the animation code that fills it, because body serialises
     * only the modules present at that moment. The number passed to Anim.body is the slot written
     * at the front of each animation: 4 splash, 5 fireworks, 6 loading bar, and 0 to 3 for those
     * inside the containers.
     */
    static void make() throws Exception {
        MakeData.put("/font.gli", font());
        Sheet splash = new Sheet(new int[][]{{0, 0xff102040, 0xff1c3868, 0xffc08020, 0xffd02020, 0xff081428}});
        Anim splashAnim = splash(splash);
        MakeData.put("/splash.gli", splash.body());
        MakeData.put("/splash.anim", splashAnim.body(4));
        Sheet firework = new Sheet(new int[][]{{0, 0xffff4040, 0xffffffff}, {0, 0xffffe040, 0xffffffff}, {0, 0xff40ff60, 0xffffffff},
                {0, 0xff40c0ff, 0xffffffff}});
        Anim fireworkAnim = fireworks(firework);
        MakeData.put("/firework.gli", firework.body());
        MakeData.put("/firework.anim", fireworkAnim.body(5));
        Sheet bar = new Sheet(new int[][]{{0, 0xff30c040, 0xff90ff90, 0xffffffff}});
        Anim barAnim = new Anim();
        // Frame 0 is a 7 x 12 block in colour 1 with a 7 x 2 strip in colour 2 over its top rows.
        // Frame 1 is a 4 x 16 block in colour 3, raised 2 px. The single sequence shows frame 0
        // for one tick.
        barAnim.frame(new int[]{bar.box(7, 12, 1), 0, 0, 0, bar.box(7, 2, 2), 0, 0, 0});
        barAnim.frame(new int[]{bar.box(4, 16, 3), 0, -2, 0});
        barAnim.seq(new int[]{0, 1});
        MakeData.put("/loading_bar.gli", bar.body());
        MakeData.put("/loading_bar.anim", barAnim.body(6));
        Sheet hud = new Sheet(new int[][]{{0, 0xff283848, 0xffe0a070, 0xffe05050, 0xffffffff, 0xff000000, 0xffe02020, 0xffffd000,
                0xff606060, 0xff20e020}});
        Anim hudAnim = hud(hud);
        Sheet player = new Sheet(new int[][]{{0, 0xff3060e0, 0xffffffff, 0xffb0b0b0, 0xffe04040}});
        Anim playerAnim = player(player);
        Sheet objects = new Sheet(new int[][]{{0, 0xffffd000, 0xffc040ff, 0xffa03020, 0xffffffff, 0xffe0e0e0, 0xffe0e020, 0xff40a040,
                0xff202020, 0xff806040, 0xffd02020, 0xff20d020, 0xff704020}});
        Anim objectsAnim = objects(objects);
        // sprite(hud) runs after hud(hud), so the glyph modules that hud added for the digits and
        // the hint icon are included. The order of the container parts fixes the global slots 0, 1
        // and 2.
        MakeData.put("/ia", MakeData.container(new byte[][]{sprite(hud), sprite(player), sprite(objects)}));
        MakeData.put("/aa", MakeData.container(new byte[][]{hudAnim.body(0), playerAnim.body(1), objectsAnim.body(2)}));
        // the level fireworks: the same shapes in other colours
        Sheet level = new Sheet(new int[][]{{0, 0xffff80ff, 0xffffffff}, {0, 0xffffa040, 0xffffffff}, {0, 0xffa0ff40, 0xffffffff},
                {0, 0xffffffa0, 0xffffffff}});
        // Calling fireworks on a second sheet repeats the same module and frame numbering. The
        // level and global firework animations therefore differ only in their palette colours.
        Anim levelAnim = fireworks(level);
        MakeData.put("/ib", MakeData.container(new byte[][]{sprite(level)}));
        MakeData.put("/ab", MakeData.container(new byte[][]{levelAnim.body(3)}));
    }

    /**
     * An /ia or /ib resource: byte 1 (a sheet), then the sheet body.
     */
    static byte[] sprite(Sheet sheet) throws Exception {
        byte[] body = sheet.body();
        byte[] data = new byte[body.length + 1];
        data[0] = 1;
        System.arraycopy(body, 0, data, 1, body.length);
        return data;
    }

    /**
     * Turns a character into eight row bitmasks. An accented letter is replaced by its base
     * letter, and for a lower-case letter rows 0 and 1 are replaced with the mark. A character
     * found in neither ACCENTED nor BASE gives indexOf -1, and ROWS[-1] throws, so every CHARSET
     * character must be covered. Example: an acute lower-case e maps to base 'e' with mark 2, so
     * its top two rows become MARKS[2].
     */
    static int[] pattern(char c) {
        int[] rows = new int[8];
        int mark = 0;
        int i = ACCENTED.indexOf(c);
        if (i >= 0) {
            mark = ACCENT_MARK.charAt(i) - '0';
            c = ACCENT_BASE.charAt(i);
        }
        String hex = ROWS[BASE.indexOf(c)];
        for (int r = 0; r < 8; r++) {
            rows[r] = Integer.parseInt(hex.substring(r * 2, r * 2 + 2), 16);
        }
        if (mark > 0) {
            rows[0] = MARKS[mark][0];
            rows[1] = MARKS[mark][1];
        }
        return rows;
    }

    /**
     * Adds a glyph frame: the pattern scaled by scale in colour fill with a one-pixel shadow below
     * right in colour shadow. The frame is as wide as the used columns (space: 2) plus one.
     */
    static int glyph(Sheet sheet, char c, int scale, int fill, int shadow) {
        // Finds the leftmost and rightmost set columns over all eight rows, testing bit 4 - col of
        // each row. The frame width therefore follows the glyph rather than the full 5-column
        // cell.
        int[] rows = pattern(c);
        int left = 4;
        int right = 0;
        for (int r = 0; r < 8; r++) {
            for (int col = 0; col < 5; col++) {
                if ((rows[r] >> 4 - col & 1) != 0) {
                    left = Math.min(left, col);
                    right = Math.max(right, col);
                }
            }
        }
        // When no bit is set, as for the space, right stays below left. Columns 0 to 1 are then
        // used so the frame still has a width.
        if (right < left) {
            left = 0;
            right = 1;
        }
        // the shadow column, and for the doubled style one more column of gap
        int w = (right - left + 2) * scale;
        // Example: used columns 1 to 3 at scale 2 give w = (3 - 1 + 2) * 2 = 8 and h = 17. The one
        // extra row holds the shadow.
        int h = 8 * scale + 1;
        byte[] px = new byte[w * h];
        // Pass 0 writes every set pixel in the shadow colour, shifted one pixel right and down.
        // Pass 1 writes the fill at the unshifted spot, so the fill overwrites the shadow where
        // they overlap. The x range stops at w - scale, so column left + x / scale never passes
        // right. The one-pixel shift stays inside the frame, because w - scale + 1 <= w and 8 *
        // scale + 1 = h.
        for (int pass = 0; pass < 2; pass++) {
            for (int y = 0; y < 8 * scale; y++) {
                for (int x = 0; x < w - scale; x++) {
                    // y / scale and x / scale map each output pixel back to its source row and
                    // column, which scales the glyph up by whole pixels.
                    if ((rows[y / scale] >> 4 - left - x / scale & 1) != 0) {
                        px[pass == 0 ? (y + 1) * w + x + 1 : y * w + x] = (byte) (pass == 0 ? shadow : fill);
                    }
                }
            }
        }
        return sheet.add(w, h, px);
    }

    /**
     * The charset twice: style 0 (menus, doubled) then style 1 (small). Palettes: 0 white, 1 yellow
     * highlight, 2 and 3 the "more games" orange and light blue; all with a black shadow.
     */
    static byte[] font() throws Exception {
        // Every glyph is drawn with fill index 1 and shadow index 2, so choosing one of the four
        // palettes recolours the whole font. Scale 2 runs first, so style 0 holds module indices 0
        // to CHARSET.length() - 1, and style 1 follows in the same character order.
        Sheet sheet = new Sheet(new int[][]{{0, 0xffffffff, 0xff000000}, {0, 0xffffd800, 0xff000000}, {0, 0xffff8000, 0xff000000},
                {0, 0xff80c8ff, 0xff000000}});
        for (int scale = 2; scale > 0; scale--) {
            for (int i = 0; i < CHARSET.length(); i++) {
                glyph(sheet, CHARSET.charAt(i), scale, 1, 2);
            }
        }
        return sheet.body();
    }

    /**
     * Splash frames, drawn at (120, 160): 8 bands of 240 x 40 fill the screen, gold lines at y 38
     * and 278; the menu panel is 5 x 4 blocks of 40 at (20, 52).
     */
    static Anim splash(Sheet s) {
        // All offsets are relative to the draw point (120, 160). Band i sits at dy -160 + 40 * i,
        // so band 0 covers screen y 0 to 40 and band 7 covers y 280 to 320.
        int band = s.box(240, 40, 1);
        int line = s.box(240, 3, 3);
        int block = s.box(40, 40, 2);
        int mark = s.box(24, 12, 4);
        int trough = s.box(184, 18, 5);
        int row = s.box(180, 16, 2);
        Anim a = new Anim();
        int[] plain = {line, -120, -122, 0, line, -120, 118, 0};
        for (int i = 0; i < 8; i++) {
            // join places each new band ahead of the list, so the two lines stay as the last parts
            // of plain.
            plain = join(new int[]{band, -120, -160 + i * 40, 0}, plain);
        }
        int background = a.frame(plain);
        // sequence 1: the panel slides in from the left, 16 px a frame
        int[] slideIn = new int[32];
        // Panel frame k shifts every block left by (15 - k) * 16 px: at k = 0 the panel is 240 px
        // off, and at k = 15 it is in place. Block i sits in column i % 5 and row i / 5, so block
        // 0 of the final frame is at dx -100, dy -108, which is screen (20, 52).
        for (int k = 0; k < 16; k++) {
            int[] panel = plain;
            for (int i = 0; i < 20; i++) {
                panel = join(panel, new int[]{block, -100 + i % 5 * 40 - (15 - k) * 16, -108 + i / 5 * 40, 0});
            }
            slideIn[k * 2] = a.frame(panel);
            slideIn[k * 2 + 1] = 1;
        }
        // slideIn[30] is the frame id for k = 15, the finished panel. Later sequences reuse it as
        // a still frame.
        int menu = slideIn[30];
        // Sequences in order: 0 background, 1 slide-in, 2 menu with the mark, 3 menu, 4 trough
        // over the background, 5 background again, 6 four rows 16 px apart.
        a.seq(new int[]{background, 1});
        a.seq(slideIn);
        // 2: the "new" mark beside "more games" (menu row 2)
        a.seq(new int[]{a.frame(join((int[]) a.frames.elementAt(menu), new int[]{mark, -76, -58, 0})), 1});
        a.seq(new int[]{menu, 1});
        a.seq(new int[]{a.frame(join(plain, new int[]{trough, -84, 120, 0})), 1});
        a.seq(new int[]{background, 1});
        a.seq(new int[]{a.frame(join(plain, new int[]{row, -90, -12, 0, row, -90, 4, 0, row, -90, 20, 0, row, -90, 36, 0})), 1});
        return a;
    }

    /**
     * Sparks of 2, 4, 6 and 8 px in colour 1 (white core in 2) of each of the four palettes. Frame 0
     * is the rising rocket; sequence k bursts 6 + 2 * (k % 4) sparks out to 24 + 8 * (k / 4) px in 8
     * entries of 2 ticks, the sparks shrinking.
     */
    static Anim fireworks(Sheet s) {
        // Spark k is a square of side 2 + 2k. A pixel gets colour 2 when both of its coordinates
        // lie within one step of the centre, so size 4 has a 2 x 2 core at x and y 1 and 2. Spark
        // 0 is all colour 1.
        int[] sparks = new int[4];
        for (int k = 0; k < 4; k++) {
            int size = 2 + k * 2;
            byte[] px = new byte[size * size];
            for (int i = 0; i < px.length; i++) {
                px[i] = (byte) (k > 0 && Math.abs(2 * (i % size) - size + 1) < 2 && Math.abs(2 * (i / size) - size + 1) < 2 ? 2 : 1);
            }
            sparks[k] = s.add(size, size, px);
        }
        Anim a = new Anim();
        // The rocket is a centred 4 px spark with two 2 px sparks trailing below it at dy 3 and 7.
        a.frame(new int[]{sparks[1], -2, -2, 0, sparks[0], -1, 3, 0, sparks[0], -1, 7, 0});
        // Sequence k takes n = 6, 8, 10 or 12 sparks from k % 4, and a final radius of 24, 32 or
        // 40 from k / 4. Example k = 5: 8 sparks, and entry e reaches r = 32 * (e + 1) / 8, which
        // is 4 px at e = 0 and 32 px at e = 7.
        for (int k = 0; k < 12; k++) {
            int n = 6 + 2 * (k % 4);
            int[] entries = new int[16];
            for (int e = 0; e < 8; e++) {
                int r = (24 + 8 * (k / 4)) * (e + 1) / 8;
                // Over the eight entries the size steps 8, 8, 6, 6, 4, 4, 2, 2, and sparks[3 - e /
                // 2] is the module of that size. Subtracting size / 2 centres each spark on its
                // point of the circle.
                int size = 8 - e / 2 * 2;
                int[] parts = new int[n * 4];
                for (int i = 0; i < n; i++) {
                    // Adding k radians turns each sequence's ring by a different angle, so
                    // successive bursts do not line up.
                    double angle = 2 * Math.PI * i / n + k;
                    parts[i * 4] = sparks[3 - e / 2];
                    parts[i * 4 + 1] = (int) Math.round(r * Math.cos(angle)) - size / 2;
                    parts[i * 4 + 2] = (int) Math.round(r * Math.sin(angle)) - size / 2;
                }
                // Frame ids end at 96: the rocket plus 12 x 8 burst frames. That stays under the
                // 1024 ids that the packed entries of Anim.body can hold.
                entries[e * 2] = a.frame(parts);
                entries[e * 2 + 1] = 2;
            }
            a.seq(entries);
        }
        return a;
    }

    /**
     * HUD frames at top-left positions: 0/1 portrait, 2 the 240 x 38 bar (drawn at x 142), 3 heart,
     * 5..14 digits, 15 hint icon, 17 infinite lives, 63 indicator socket, 64 light on, 65 light off.
     */
    static Anim hud(Sheet s) {
        // Frame ids are positional, so the frame calls must stay in this order. Ids 4 and 16 are
        // padding, and the loop below fills 18 to 62 with empty frames so the socket lands on 63.
        int bar = s.box(240, 38, 1);
        int face = s.box(36, 26, 2);
        int busy = s.box(36, 26, 3);
        int eye = s.box(6, 6, 5);
        // The 7-column heart pattern scales by 16 / 7 = 2 in art. It fills 14 x 14 of the 16 x 16
        // module, and the last two rows and columns stay 0.
        int heart = s.add(16, 16, art(new String[]{"0110110", "1111111", "1111111", "1111111", "0111110", "0011100", "0001000"}, 16, 6));
        Anim a = new Anim();
        a.frame(new int[]{face, 1, 1, 0, eye, 8, 8, 0, eye, 23, 8, 0});
        a.frame(new int[]{busy, 1, 1, 0, eye, 8, 10, 0, eye, 23, 10, 0});
        a.frame(new int[]{bar, -142, 0, 0});
        a.frame(new int[]{heart, 0, 0, 0});
        a.frame(new int[0]);
        for (int d = 0; d < 10; d++) {
            // Digits are glyph modules added to the HUD sheet, so their fill 4 and shadow 5 are
            // indices into the HUD palette, not the font's.
            a.frame(new int[]{glyph(s, (char) ('0' + d), 2, 4, 5), 1, 1, 0});
        }
        // The hint icon is a 16 x 16 box in colour 7 with a small '?' glyph at (5, 3), drawn with
        // fill 5 and shadow index 0.
        a.frame(new int[]{s.box(16, 16, 7), 0, 0, 0, glyph(s, '?', 1, 5, 0), 5, 3, 0});
        a.frame(new int[0]);
        int ring = glyph(s, 'o', 2, 4, 5);
        // Two doubled 'o' glyphs 10 px apart make up frame 17.
        a.frame(new int[]{ring, 0, 2, 0, ring, 10, 2, 0});
        while (a.frames.size() < 63) {
            a.frame(new int[0]);
        }
        a.frame(new int[]{s.box(24, 24, 8), 0, 0, 0});
        a.frame(new int[]{s.box(16, 16, 9), 4, 4, 0});
        a.frame(new int[]{s.box(16, 16, 6), 4, 4, 0});
        a.seq(new int[]{0, 1});
        return a;
    }

    /**
     * Sequences 0 stand, 1 walk, 2 run, 3 jump, 4 fall, 5 attack, 6 hurt, 7 hang; a 16 x 32 body
     * with its origin at the bottom centre, the eye on the facing side.
     */
    static Anim player(Sheet s) {
        // Every frame offsets the 16 x 32 body by (-8, -32), so its bottom centre sits on the
        // origin. Step, jump and hang differ from stand only by a 1 px raise, a raised eye, or an
        // arm placed above the body.
        int body = s.box(16, 32, 1);
        int eye = s.box(4, 4, 2);
        int sword = s.box(14, 4, 3);
        int hurtBody = s.box(16, 32, 4);
        int arm = s.box(4, 12, 1);
        Anim a = new Anim();
        int stand = a.frame(new int[]{body, -8, -32, 0, eye, 2, -28, 0});
        int step = a.frame(new int[]{body, -8, -33, 0, eye, 2, -29, 0});
        int jump = a.frame(new int[]{body, -8, -32, 0, eye, 2, -30, 0, arm, -6, -38, 0});
        int attack = a.frame(new int[]{body, -8, -32, 0, eye, 2, -28, 0, sword, 8, -20, 0});
        int hurt = a.frame(new int[]{hurtBody, -8, -32, 0, eye, 2, -28, 0});
        int hang = a.frame(new int[]{body, -8, -32, 0, eye, 2, -28, 0, arm, -2, -44, 0});
        // Durations are in ticks. Walk alternates stand and step every 4 ticks and run every 2.
        // Sequences 3 and 4 share the jump frame, and hurt alternates the hurt body with the plain
        // one.
        a.seq(new int[]{stand, 8});
        a.seq(new int[]{stand, 4, step, 4});
        a.seq(new int[]{stand, 2, step, 2});
        a.seq(new int[]{jump, 8});
        a.seq(new int[]{jump, 8});
        a.seq(new int[]{stand, 2, attack, 2, attack, 2, stand, 2});
        a.seq(new int[]{hurt, 2, stand, 2, hurt, 2, stand, 2});
        a.seq(new int[]{hang, 8});
        return a;
    }

    /**
     * Sequences 0 item, 1 bonus, 2 enemy walk, 3 enemy dying, 4 checkpoint, 5 hint, 6 trigger,
     * 7..9 actor stand, walk, talk, 10 exit, 11 rope pivot, 12/13 switch off/on, 14 door, 23 swing
     * let-go, 36 swing; the others one empty frame. Origins at the bottom centre.
     */
    static Anim objects(Sheet s) {
        // The seqs table fills sequences 0 to 14 in order. Its frame calls run left to right as
        // the initializer is evaluated, so frame ids follow the written order. The loop below
        // fills sequences 15 to 36.
        int eye = s.box(4, 4, 4);
        int enemyBox = s.box(20, 20, 3);
        int actorBox = s.box(16, 32, 7);
        int pivot = s.box(8, 8, 9);
        Anim a = new Anim();
        int empty = a.frame(new int[0]);
        int enemy = a.frame(new int[]{enemyBox, -10, -20, 0, eye, 3, -16, 0});
        int enemyStep = a.frame(new int[]{enemyBox, -10, -21, 0, eye, 3, -17, 0});
        int actor = a.frame(new int[]{actorBox, -8, -32, 0, eye, 2, -28, 0});
        int actorStep = a.frame(new int[]{actorBox, -8, -33, 0, eye, 2, -29, 0});
        int actorTalk = a.frame(new int[]{actorBox, -8, -32, 0, eye, 2, -28, 0, s.box(6, 3, 8), 2, -22, 0});
        int handle = a.frame(new int[]{pivot, -4, -4, 0});
        int[][] seqs = {{a.frame(new int[]{s.box(12, 12, 1), -6, -12, 0}), 8}, {a.frame(new int[]{s.box(12, 12, 2), -6, -12, 0}), 8},
                {enemy, 6, enemyStep, 6}, {a.frame(new int[]{s.box(20, 10, 3), -10, -10, 0}), 6, empty, 2},
                {a.frame(new int[]{s.box(4, 40, 5), -2, -40, 0, s.box(12, 8, 6), 2, -40, 0}), 8},
                {a.frame(new int[]{s.box(16, 16, 6), -8, -24, 0, pivot, -4, -8, 0}), 8}, {a.frame(new int[]{s.box(4, 4, 10), -2, -4, 0}), 8},
                {actor, 8}, {actor, 4, actorStep, 4}, {actor, 4, actorTalk, 4}, {a.frame(new int[]{s.box(24, 48, 8), -12, -48, 0}), 8},
                {a.frame(new int[]{pivot, -4, -8, 0}), 8}, {a.frame(new int[]{s.box(12, 16, 10), -6, -16, 0}), 8},
                {a.frame(new int[]{s.box(12, 16, 11), -6, -16, 0}), 8}, {a.frame(new int[]{s.box(24, 72, 12), -12, -72, 0}), 8}};
        // Exactly 37 sequences are written, so sequence 36 exists. Sequence 23 cycles the pivot
        // frame four times at 2 ticks, 36 holds it for 8, and every other remaining slot shows the
        // empty frame.
        for (int i = 0; i < 37; i++) {
            a.seq(i < seqs.length ? seqs[i] : i == 23 ? new int[]{handle, 2, handle, 2, handle, 2, handle, 2}
                    : i == 36 ? new int[]{handle, 8} : new int[]{empty, 8});
        }
        return a;
    }

    /**
     * Returns a new array holding a followed by b. Neither input changes, which is what lets
     * splash reuse plain and the menu frame as a base many times.
     */
    static int[] join(int[] a, int[] b) {
        int[] c = new int[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * A size x size frame of rows of '0'/'1', scaled up by a whole factor to fit, ones in colour.
     */
    static byte[] art(String[] rows, int size, int colour) {
        // scale comes from the length of the first row by whole division, so pixels beyond rows *
        // scale stay 0. i / size / scale and i % size / scale map each pixel back to its pattern
        // cell.
        byte[] px = new byte[size * size];
        int scale = size / rows[0].length();
        for (int i = 0; i < px.length; i++) {
            int r = i / size / scale;
            int c = i % size / scale;
            if (r < rows.length && c < rows[r].length() && rows[r].charAt(c) == '1') {
                px[i] = (byte) colour;
            }
        }
        return px;
    }

    /**
     * Holds each module as {w, h} plus one palette index per pixel, w * h bytes in row-major
     * order. The index returned by add and box is the module id that Anim parts refer to.
     */
    static final class Sheet {
        Vector frames = new Vector();
        int[][] palettes;

        Sheet(int[][] palettes) {
            this.palettes = palettes;
        }

        int add(int w, int h, byte[] px) {
            frames.addElement(new Object[]{new int[]{w, h}, px});
            return frames.size() - 1;
        }

        int box(int w, int h, int colour) {
            byte[] px = new byte[w * h];
            java.util.Arrays.fill(px, (byte) colour);
            return add(w, h, px);
        }

        /**
         * Writes a short module count, then each module's width and height as shorts. Next come a
         * byte palette count, a byte colour count taken from palettes[0] (so every palette must be
         * that long), and each colour as an int. Last come all pixel arrays back to back, in
         * module order.
         */
        byte[] body() throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(frames.size());
            for (int f = 0; f < frames.size(); f++) {
                int[] size = (int[]) ((Object[]) frames.elementAt(f))[0];
                out.writeShort(size[0]);
                out.writeShort(size[1]);
            }
            out.writeByte(palettes.length);
            out.writeByte(palettes[0].length);
            for (int p = 0; p < palettes.length; p++) {
                for (int c = 0; c < palettes[p].length; c++) {
                    out.writeInt(palettes[p][c]);
                }
            }
            for (int f = 0; f < frames.size(); f++) {
                out.write((byte[]) ((Object[]) frames.elementAt(f))[1]);
            }
            return bytes.toByteArray();
        }
    }

    /**
     * frames holds the int part arrays and seqs holds the int entry arrays. The id that frame
     * returns is the one used in sequence entries.
     */
    static final class Anim {
        Vector frames = new Vector();
        Vector seqs = new Vector();

        /**
         * parts: module, dx, dy, transform per part.
         */
        int frame(int[] parts) {
            frames.addElement(parts);
            return frames.size() - 1;
        }

        /**
         * entries: frame id, duration per entry.
         */
        void seq(int[] entries) {
            seqs.addElement(entries);
        }

        /**
         * Layout: byte slot, short frame count, then for each frame a byte part count and, per
         * part, shorts for module, dx and dy plus a byte transform. Then a byte sequence count,
         * and for each sequence a byte entry count. Part arrays need lengths that are multiples of
         * 4, and entry arrays multiples of 2.
         */
        byte[] body(int spriteIndex) throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(spriteIndex);
            out.writeShort(frames.size());
            for (int f = 0; f < frames.size(); f++) {
                int[] parts = (int[]) frames.elementAt(f);
                out.writeByte(parts.length / 4);
                for (int i = 0; i < parts.length; i += 4) {
                    out.writeShort(parts[i]);
                    out.writeShort(parts[i + 1]);
                    out.writeShort(parts[i + 2]);
                    out.writeByte(parts[i + 3]);
                }
            }
            out.writeByte(seqs.size());
            for (int s = 0; s < seqs.size(); s++) {
                int[] entries = (int[]) seqs.elementAt(s);
                out.writeByte(entries.length / 2);
                for (int i = 0; i < entries.length; i += 2) {
                    // Each entry packs the frame id above six bits of duration. Example: frame 3
                    // for 8 ticks writes 3 << 6 | 8 = 200. A duration of 64 or more would spill
                    // into the frame bits.
                    out.writeShort(entries[i] << 6 | entries[i + 1]);
                }
            }
            return bytes.toByteArray();
        }
    }
}
