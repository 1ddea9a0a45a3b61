/*
 * Generates the level resources: shared tables and tuning constants, a tileset coloured by rule,
 * and two hand-placed levels. A Level holds three tile layers, a growing list of Obj records and
 * its serialised scripts. levelOne and levelTwo fill them through ground, block, add, area and
 * script, and make then writes each level's map and records. TYPES is the per-type lookup shared
 * by tables, which writes its rows, and by Obj.area and records, which take box sizes and
 * parameter counts from it. The text-block numbers passed to records follow the block order that
 * MakeData builds from levelTexts.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * The play data: /c (tables and counts), /cons.bin (tuning per object type), the tileset /l0, the
 * maps /m0 and /m1, the level records and scripts /s, and the level text blocks of /t.
 * Tiles are 24 px; both maps are 15 rows with the ground's top on row 12 (y 288).
 */
class MakeLevels {
    /**
     * Per object type t: [0] parameter count, [1] animation slot, [2] draw layer, [3] and [4]
     * box width and height. Slot entries 8 (HUD), 33 (indicator lights), 45 (level fireworks).
     */
    static final int[][] TYPES = {
            // player, controller, pickup, enemy, checkpoint, hint, trigger, actor, -, exit, rope, switch, door
            {0, 0, 1, 0, 0, 1, 1, 0, 0, 0, 0, 2, 0},
            {1, 2, 2, 2, 2, 2, 2, 2, 0, 2, 2, 2, 2},
            {10, -1, 6, 8, 4, 4, -1, 8, 0, 4, 7, 5, 5},
            {16, 0, 16, 20, 16, 24, 24, 16, 0, 24, 8, 16, 24},
            {32, 0, 16, 20, 48, 24, 96, 32, 0, 48, 8, 24, 72}};

    /**
     * Maps and records are written from the same Level objects, so the object ids used in scripts
     * line up with record order.
     */
    static void make() throws Exception {
        MakeData.put("/c", tables());
        MakeData.put("/cons.bin", constants());
        MakeData.put("/l0", tileset());
        Level one = levelOne();
        Level two = levelTwo();
        MakeData.put("/m0", one.map());
        MakeData.put("/m1", two.map());
        MakeData.put("/s", MakeData.container(new byte[][]{one.records(1), two.records(2)}));
    }

    static String[][] levelTexts() {
        return new String[][]{{
                "Left and right walk, press twice quickly to run. Up jumps: climb the steps!",
                "The bridge is gone! Jump, then press up near the rope to grab it. Up again lets go.",
                "Beetles ahead! Fire (5) attacks them.",
                "Hit both switches with fire to open the door.",
                "Press up in the air by the rope to hang on it."}, {
                "Dusk falls. One more beetle, then the exit."}};
    }

    static byte[] tables() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each of the five tables is size bytes: a TYPES row copied from index 0 and padded with
        // zeros. Entries past 12 are therefore 0 unless set below.
        int size = 46;
        out.writeByte(size);
        for (int t = 0; t < 5; t++) {
            byte[] table = new byte[size];
            for (int i = 0; i < TYPES[t].length; i++) {
                table[i] = (byte) TYPES[t][i];
            }
            // the swing object (created by GameScreen, which sets its layer)
            table[24] = (byte) new int[]{0, 2, 99, 8, 8}[t];
            // Only the animation slot table gets these values: entries 8 and 33 use slot 0, the
            // HUD, and entry 45 uses slot 3, the level fireworks.
            if (t == 1) {
                table[8] = 0;
                table[33] = 0;
                table[45] = 3;
            }
            out.write(table);
        }
        // size zero ints follow the five byte tables.
        for (int i = 0; i < size; i++) {
            out.writeInt(0);
        }
        // global animations 4 (slots 0..2 global, 3 per level), image start 3, 1 tileset, 2 levels
        out.write(new byte[]{4, 3, 3, 1, 2, 0, 1, 0, (byte) 0x80});
        for (int i = 0; i < 4; i++) {
            // Four longs, each with only bit 3 set, which is the value 8.
            out.writeLong(1L << 3);
        }
        // mask sets bit t for each listed type. Example: the second mask is 1 + 2 + 4 + 8 + 512 =
        // 527.
        out.writeLong(mask(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12}));
        out.writeLong(mask(new int[]{0, 1, 2, 3, 9}));
        // angle: atan(i / 32) in 256ths of a turn; sine and cosine of 0..64 scaled by 4096
        for (int i = 0; i < 33; i++) {
            // Example: i = 32 gives atan(1) * 128 / pi = 32, an eighth of a 256-step turn. In the
            // tables below, i = 64 gives a sine of 4096 and a cosine of 0.
            out.writeShort((int) Math.round(Math.atan(i / 32.0) * 128 / Math.PI));
        }
        for (int i = 0; i < 65; i++) {
            out.writeShort((int) Math.round(4096 * Math.sin(i * Math.PI / 128)));
        }
        for (int i = 0; i < 65; i++) {
            out.writeShort((int) Math.round(4096 * Math.cos(i * Math.PI / 128)));
        }
        return bytes.toByteArray();
    }

    static long mask(int[] types) {
        long mask = 0;
        for (int i = 0; i < types.length; i++) {
            mask |= 1L << types[i];
        }
        return mask;
    }

    /**
     * 37 blocks of shorts (speeds in 8.8 px per frame), no ints, tables or values. Player: walk,
     * run, jump, gravity, fall limit, health, blink frames, camera lead px, knock-back, hurt
     * frames. Enemy: speed. Rope: swing angles min and max, reach px, let-go speed and lift.
     */
    static byte[] constants() throws Exception {
        // Only blocks 0, 3 and 10 carry shorts; every other block is written with an empty count.
        // In 8.8 units, walk 640 is 2.5 px per frame and run 1152 is 4.5 px.
        short[][] blocks = new short[37][];
        blocks[0] = new short[]{640, 1152, 2048, 141, 2560, 3, 30, 40, 512, 8};
        blocks[3] = new short[]{256};
        blocks[10] = new short[]{24, 104, 28, 1792, 256};
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        short[] offsets = new short[37];
        for (int i = 0; i < 37; i++) {
            // Offsets are relative to the start of the block data, after the 74-byte offset table.
            // Block 0 is 2 + 20 + 6 = 28 bytes, so block 1 starts at 28. The empty block 1 is 8
            // bytes, which puts block 2 at 36.
            offsets[i] = (short) out.size();
            short[] shorts = blocks[i] == null ? new short[0] : blocks[i];
            out.writeShort(shorts.length);
            for (int j = 0; j < shorts.length; j++) {
                out.writeShort(shorts[j]);
            }
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(0);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream file = new DataOutputStream(bytes);
        for (int i = 0; i < 37; i++) {
            file.writeShort(offsets[i]);
        }
        file.write(body.toByteArray());
        return bytes.toByteArray();
    }

    /**
     * Tiles: 0 sky, 1 pale sky, 2 grass over earth, 3 earth, 4 platform, 5 door block, 6 hill,
     * 7 pit, 8 cloud. Palette 0 day, palette 1 dusk (level flag 0x80).
     */
    static byte[] tileset() throws Exception {
        // The layout matches Sheet.body, led by one byte 0: nine 24 x 24 frames, two palettes of
        // 13 colours, then 576 index bytes per tile.
        int[][] palettes = {
                {0, 0xff78c0f0, 0xffa8dcf8, 0xff3ca03c, 0xff8b5a2b, 0xff5e3b1a, 0xff9a9a9a, 0xff505050, 0xff9c2020, 0xff3a0a0a,
                        0xff6fb38a, 0xff14142a, 0xffffffff},
                {0, 0xff402868, 0xff8a4a78, 0xff2a6a50, 0xff5a3a3a, 0xff3a2020, 0xff7a7a90, 0xff303040, 0xff7a2050, 0xff2a0818,
                        0xff3a4a6a, 0xff0a0a14, 0xffe0b0d0}};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeShort(9);
        for (int f = 0; f < 9; f++) {
            out.writeShort(24);
            out.writeShort(24);
        }
        out.writeByte(2);
        out.writeByte(13);
        for (int p = 0; p < 2; p++) {
            for (int c = 0; c < 13; c++) {
                out.writeInt(palettes[p][c]);
            }
        }
        for (int f = 0; f < 9; f++) {
            for (int y = 0; y < 24; y++) {
                for (int x = 0; x < 24; x++) {
                    boolean border = x == 0 || y == 0 || x == 23 || y == 23;
                    int c;
                    switch (f) {
                        case 2:
                            c = y < 6 ? 3 : y == 6 ? 5 : 4;
                            break;
                        case 3:
                            // Earth gets a sparse speckle wherever 7x + 5y is a multiple of 23,
                            // for example at (0, 0) and (3, 5).
                            c = (x * 7 + y * 5) % 23 == 0 ? 5 : 4;
                            break;
                        case 4:
                            c = border ? 7 : 6;
                            break;
                        case 5:
                            c = border || x == 12 ? 9 : 8;
                            break;
                        case 8:
                            // Cloud: colour 12 over x 2 to 21 and y 8 to 17, with pale sky around
                            // it.
                            c = y > 7 && y < 18 && x > 1 && x < 22 ? 12 : 1;
                            break;
                        default:
                            // Tiles 0, 1, 6 and 7 are flat; the lookup by tile number gives
                            // colours 1, 2, 10 and 11. Entries 2 to 5 are never reached, because
                            // those tiles have their own cases.
                            c = new int[]{1, 2, 0, 0, 0, 0, 10, 11}[f];
                            break;
                    }
                    out.writeByte(c);
                }
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The level is 120 columns of 24 px. Ground covers columns 0 to 35 and 43 to 119, leaving a
     * 7-column pit at 36 to 42 that the rope crosses.
     */
    static Level levelOne() throws Exception {
        Level l = new Level(120);
        l.ground(0, 35);
        l.ground(43, 119);
        l.block(10, 11, 11, 11, 4);
        l.block(12, 14, 9, 9, 4);
        l.block(50, 51, 11, 11, 4);
        l.block(53, 55, 9, 9, 4);
        l.block(90, 92, 10, 10, 4);
        // A single column of tile 5 in rows 9 to 11 at column 78, the same column as the door
        // object added below.
        l.block(78, 78, 9, 11, 5);
        int player = l.add(0, 12, 2, 0).id;
        l.add(1, 4, 0, 0);
        l.add(5, 8, 4, 5, 0);
        l.add(2, 8, 7, 0, 0);
        // y 212 lifts the pickup 4 px above the platform at columns 12 to 14, whose row 9 top is
        // at 216.
        l.add(2, 8, 13, 0, 0).y = 212;
        int notice = l.add(6, 0, 17, 6, 1).id;
        // area(20, 26) gives the beetle the span x 480 to 648, 20 px tall above the ground.
        l.add(3, 8, 23, 2).area(20, 26);
        l.add(2, 8, 31, 0, 0);
        int cinema = l.add(6, 0, 29, 6, 0).id;
        int actor = l.add(7, 10, 47, 7).id;
        l.add(5, 8, 34, 5, 4);
        // the pivot, 110 px over the ground in the middle of the pit
        Obj rope = l.add(10, 8, 39, 11);
        // 948 is the centre of column 39 (39 * 24 + 12), and y 178 is 288 - 110.
        rope.x = 948;
        rope.y = 178;
        l.add(4, 8, 47, 4);
        l.add(2, 8, 54, 1, 1).y = 212;
        l.add(3, 8, 61, 2).area(58, 65);
        l.add(5, 8, 68, 5, 3);
        // Ids equal positions. The two switches added next take the following two ids, so the door
        // gets objects.length + 2, and each switch stores that id as its second parameter.
        int door = l.objects.length + 2;
        l.add(11, 8, 70, 12, 0, door);
        l.add(11, 8, 74, 12, 1, door);
        l.add(12, 8, 78, 14);
        l.add(9, 8, 112, 10);
        // frames: time is 3 per frame. The cinematic's owner walks the camera over the pit.
        l.script(45, new int[][]{{notice}, {0, 2, 0, 2, 0}, {40, 2, 0, -1, 0}});
        // Three owners (cinema with six commands, actor with seven, player with one), so script
        // writes a count of 3. Command frame 86 is written as 258.
        l.script(100, new int[][]{{cinema}, {0, 4, 1, 0, 0}, {0, 1, 0, 4, 0}, {60, 1, 0, 0, 0}, {60, 3, 0, 0, 0},
                {80, 4, -1, 0, 0}, {86, 4, 1, 0, 0},
                {actor}, {0, 0, 8, 1, 0}, {0, 1, 0, -3, 0}, {30, 1, 0, 0, 0}, {30, 0, 9, 1, 0}, {30, 2, 0, 1, 0},
                {75, 2, 0, -1, 0}, {75, 0, 7, 1, 0},
                {player}, {0, 0, 0, 0, 0}});
        return l;
    }

    static Level levelTwo() throws Exception {
        // A 50-column level with no pit and no scripts, so its records end with a script count of
        // 0.
        Level l = new Level(50);
        l.ground(0, 49);
        l.block(12, 13, 11, 11, 4);
        l.block(15, 17, 9, 9, 4);
        l.add(0, 12, 2, 0);
        l.add(1, 4, 0, 0);
        // 212 again sits 4 px above the block at columns 15 to 17.
        l.add(2, 8, 16, 0, 0).y = 212;
        l.add(3, 8, 27, 2).area(24, 30);
        l.add(9, 8, 45, 10);
        return l;
    }

    /**
     * An object record before serialisation. id is its index in Level.objects, sequence is its
     * first animation sequence, and params are the values written after the fixed shorts.
     */
    static final class Obj {
        int id, type, flags, x, y, sequence;
        int[] area, params;

        /**
         * Spawn area from column left to column right (enemies patrol it).
         */
        void area(int left, int right) {
            // Reads the current y, so area must be called after any change to y. The rectangle is
            // left, top, right, bottom in pixels, with its height taken from TYPES[4].
            area = new int[]{left * 24, y - TYPES[4][type], right * 24 + 24, y};
        }
    }

    static final class Level {
        int width;
        /**
         * Layers 0 (back, every cell drawn), 1 (front, 127 empty) and 2 (collision).
         */
        byte[][] cells;
        /**
         * The array is grown by one copy per add, so array position and id always agree.
         */
        Obj[] objects = new Obj[0];
        /**
         * Each script is serialised when it is added, and records appends the whole buffer.
         */
        ByteArrayOutputStream scripts = new ByteArrayOutputStream();
        int scriptCount;

        Level(int width) {
            this.width = width;
            cells = new byte[3][width * 15];
            // Back layer: tile 7 from row 12 down, a hill rising hill rows above row 12, pale sky
            // from row 7, clouds on rows 2 and 4, and sky elsewhere. Example x = 8: x / 2 % 8 = 4
            // gives hill 3, so rows 9 to 11 are tile 6. The front layer starts as 127 (empty) and
            // collision as 0.
            for (int i = 0; i < width * 15; i++) {
                int x = i % width;
                int y = i / width;
                int hill = new int[]{0, 1, 2, 2, 3, 2, 1, 1}[x / 2 % 8];
                cells[0][i] = (byte) (y >= 12 ? 7 : y >= 12 - hill ? 6 : y >= 7 ? 1 : y == 2 && x % 11 < 2 || y == 4 && x % 13 == 8 ? 8 : 0);
                cells[1][i] = 127;
            }
        }

        void ground(int from, int to) {
            // Grass on row 12, the ground's top at y 288, and earth on rows 13 and 14, all solid.
            block(from, to, 12, 12, 2);
            block(from, to, 13, 14, 3);
        }

        void block(int left, int right, int top, int bottom, int tile) {
            // No bounds are checked. Columns must stay within width and rows within 0 to 14;
            // otherwise the write lands in another row or throws.
            for (int y = top; y <= bottom; y++) {
                for (int x = left; x <= right; x++) {
                    cells[1][y * width + x] = (byte) tile;
                    cells[2][y * width + x] = 1;
                }
            }
        }

        /**
         * An object standing on the ground (y 288, pickups a little above) at the centre of
         * column col; its id is its place in the records.
         */
        Obj add(int type, int flags, int col, int sequence, int... params) {
            Obj o = new Obj();
            o.id = objects.length;
            o.type = type;
            o.flags = flags;
            // Example: column 2 gives x 60. Pickups stand at 280 and everything else at 288, the
            // ground's top.
            o.x = col * 24 + 12;
            o.y = type == 2 ? 280 : 288;
            o.sequence = sequence;
            o.params = params;
            Obj[] grown = new Obj[objects.length + 1];
            System.arraycopy(objects, 0, grown, 0, objects.length);
            grown[objects.length] = o;
            objects = grown;
            return o;
        }

        /**
         * rows: {id} starts an object's commands, {frame, op, a, b, c} is a command at that frame.
         */
        void script(int frames, int[][] rows) throws Exception {
            DataOutputStream out = new DataOutputStream(scripts);
            int count = 0;
            // Owners are the rows of length 1. They are counted first because the count byte comes
            // before them.
            for (int i = 0; i < rows.length; i++) {
                count += rows[i].length == 1 ? 1 : 0;
            }
            out.writeShort(frames);
            out.writeByte(count);
            for (int i = 0; i < rows.length; i++) {
                if (rows[i].length == 1) {
                    int n = 0;
                    // n counts the command rows up to the next owner row or the end, and is
                    // written after the owner id.
                    while (i + n + 1 < rows.length && rows[i + n + 1].length > 1) {
                        n++;
                    }
                    out.writeShort(rows[i][0]);
                    out.writeByte(n);
                } else {
                    int[] r = rows[i];
                    // The command frame times 3, then op and a as bytes, and b and c as shorts.
                    out.writeShort(r[0] * 3);
                    out.writeByte(r[1]);
                    out.writeByte(r[2]);
                    out.writeShort(r[3]);
                    out.writeShort(r[4]);
                }
            }
            scriptCount++;
        }

        /**
         * One byte layer count, then for each layer a zero byte, width and height 15 as shorts,
         * and the cells row by row at index y * width + x.
         */
        byte[] map() throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(3);
            for (int layer = 0; layer < 3; layer++) {
                out.writeByte(0);
                out.writeShort(width);
                out.writeShort(15);
                out.write(cells[layer]);
            }
            return bytes.toByteArray();
        }

        /**
         * The level's /s resource: two unused shorts, the text block, the object records
         * (type, flags, x, y, first sequence, spawn area, params), then the scripts.
         */
        byte[] records(int textBlock) throws Exception {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream rec = new DataOutputStream(data);
            for (int i = 0; i < objects.length; i++) {
                Obj o = objects[i];
                // Without an explicit area, the box is centred on x and rises from y by the TYPES
                // size; the odd pixel of an odd width goes to the right. Example: the player at x
                // 60 spans 52 to 68 and y 256 to 288.
                int[] area = o.area != null ? o.area
                        : new int[]{o.x - TYPES[3][o.type] / 2, o.y - TYPES[4][o.type], o.x + (TYPES[3][o.type] + 1) / 2, o.y};
                int[] shorts = {o.type, o.flags, o.x, o.y, o.sequence, area[0], area[1], area[2], area[3]};
                for (int j = 0; j < shorts.length; j++) {
                    rec.writeShort(shorts[j]);
                }
                // TYPES[0] sets how many params are written, so params needs at least that many
                // values or this throws. Extra values are not written.
                for (int j = 0; j < TYPES[0][o.type]; j++) {
                    rec.writeShort(o.params[j]);
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The int written before the records is their byte length, so a reader can skip
            // straight to the scripts.
            out.writeShort(0);
            out.writeShort(0);
            out.writeByte(textBlock);
            out.writeShort(objects.length);
            out.writeInt(data.size());
            out.write(data.toByteArray());
            out.writeByte(scriptCount);
            out.write(scripts.toByteArray());
            return bytes.toByteArray();
        }
    }
}
