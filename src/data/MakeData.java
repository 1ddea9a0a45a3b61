/*
 * Drives the whole build from main. It sets the output directory, runs MakeArt and MakeLevels,
 * then writes the text container, the sound container, two PNG logos and the ad image container.
 * Every resource passes through put, which needs outDir set first. Multi-part resources go through
 * container, whose end-offset header lets a reader seek to any part. Sounds and ad images are each
 * led by one zero byte through lead, while the art sheet parts carry their own leading type byte.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

/**
 * Build-time generator of every resource the game opens (run by Maven before the tests, writing into
 * the classpath). All numbers big-endian, as GameScreen's DataInputStream reads them.
 */
public class MakeData {
    static File outDir;

    public static void main(String[] args) throws Exception {
        // outDir must be set before MakeArt.make, because every put resolves names against it.
        outDir = new File(args[0]);
        MakeArt.make();
        MakeLevels.make();
        String[][] levels = MakeLevels.levelTexts();
        // Block 0 is the shared TEXTS, and level i's strings become block i + 1. This is why the
        // level records name text blocks 1 and 2.
        byte[][] blocks = new byte[levels.length + 1][];
        blocks[0] = textBlock(TEXTS);
        for (int i = 0; i < levels.length; i++) {
            blocks[i + 1] = textBlock(levels[i]);
        }
        put("/t", container(blocks));
        // Sound ids 0..11: 0 click, 2 level done, 11 menu music; the others a short blip.
        byte[][] sounds = new byte[12][];
        for (int i = 0; i < 12; i++) {
            // Example: sound 0 is key 84 for 2 eighths, which is 24 ticks at 96 per beat. Ids 1
            // and 3 to 10 share the one-note blip.
            sounds[i] = lead(midi(i == 0 ? new int[]{84, 2} : i == 2 ? new int[]{72, 4, 76, 4, 79, 4, 84, 12}
                    : i == 11 ? new int[]{60, 8, 64, 8, 67, 8, 72, 8, 67, 8, 64, 8, 60, 16, 62, 8, 65, 8, 69, 8, 74, 8, 69, 8, 65, 8, 62, 16}
                    : new int[]{72, 3}));
        }
        put("/sou", container(sounds));
        put("/logo.png", png(160, 80, 0x3060c0, 0xffffff));
        put("/ubi.png", png(200, 60, 0x806020, 0xffe080));
        // "/ad": 0-2 page images, 3 spare, 4 operator, 5 spare, 6-9 arrows (left, right, left and
        // right pressed), 10 action image, 11-17 icons.
        byte[][] ads = new byte[18][];
        for (int i = 0; i < 18; i++) {
            // Ids 6 to 9 alternate left for even i and right for odd i, and are pressed from 8 on.
            // Ids 11 to 17 are 24 x 24 icons whose fill steps by 0x101010 per id. The rest are 120
            // x 80 boxes, except that pages 0 to 2 are 100 px high and id 10 is 180 px wide.
            ads[i] = lead(i >= 6 && i <= 9 ? arrow(i % 2 == 0, i >= 8) : i >= 11 ? png(24, 24, 0x208020 + i * 0x101010, 0xffffff)
                    : png(i == 10 ? 180 : 120, i < 3 ? 100 : 80, 0x2040a0 + i * 0x180c00, 0xffffff));
        }
        put("/ad", container(ads));
    }

    /** Text block 0, by index as GameScreen uses it; '|' breaks lines. */
    static final String[] TEXTS = {
            "New game",
            "Select level",
            "",
            "More games",
            "About",
            "Help",
            "Exit",
            "Sound",
            "Resume",
            "Main menu",
            "Restart level",
            "Restart the level?",
            "",
            "Easy",
            "Normal",
            "Hard",
            "",
            "",
            "Select",
            "OK",
            "Back",
            "Yes",
            "",
            "No",
            "Next",
            "Change",
            "Skip",
            "Far away, the old lighthouse|has gone dark.|Its keeper is missing.",
            "Only you can climb the cliffs,|cross the gaps and bring|the light back.",
            "A game for your phone|Made with love|by a small team",
            "Enable sound?",
            "Loading",
            "Exit the game?",
            "Quit to the main menu?",
            "You lost a life. Continue?",
            "Game over. Retry?",
            "Meanwhile...",
            "Level",
            "Help 1|Arrows: walk.|Press twice quickly|to run.|Up: jump, and grab|a rope in the air.|Up again lets go.|Fire or 5: attack.",
            "Help 2|Collect items and|bonus stars.|Touch a flag to save|your progress.|Hit every switch|to open the door.|Left soft key: pause.|9: look around.",
            "Select level",
            "Time",
            "Bonus",
            "Enemies",
            "Checkpoint!",
            "",
            "Chapter 1: The cliffs",
            "Chapter 2: The lighthouse",
            "Chapter 3",
            "Chapter 4",
            "Chapter 5",
            "Chapter 6",
            "The old harbour",
            "Top of the light",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "Lighthouse|A game for your phone||Design and code|The team||Art|Flat boxes||VERSION|Thanks for playing!",
            "Play more puzzle games on your phone.",
            "Race against the clock in our new game.",
            "Adventure waits: try our platform hits.",
            "",
            "",
            "Your operator has|more games for you.",
            "",
            "Press 5 to open.",
            "Get it|now!",
            "",
            "Puzzle Box|New!",
            "Rally 3",
            "Castle Run|Top 10",
            "Sky Hop",
            "Star Diver|Hot!",
            "Pocket Golf",
            "Tiny Tanks|Hot!",
            "Word Wheel",
            "Action pack: five|games for the price|of one.",
            "Best sellers",
            "What's hot",
            "See more great games?"};

    /**
     * Writes a short count, then each string with writeUTF: a two-byte length followed by modified
     * UTF-8. Empty strings are kept so that every later index stays in its place.
     */
    static byte[] textBlock(String[] texts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(texts.length);
        for (int i = 0; i < texts.length; i++) {
            out.writeUTF(texts[i]);
        }
        return bytes.toByteArray();
    }

    /** A resource led by the one byte that the loaders skip. */
    static byte[] lead(byte[] data) {
        // The new array starts zeroed, so copying data from offset 1 leaves the lead byte as 0.
        byte[] result = new byte[data.length + 1];
        System.arraycopy(data, 0, result, 1, data.length);
        return result;
    }

    /** A type 0 MIDI file: notes as (key, length in eighths of a beat) pairs, one after another. */
    static byte[] midi(int[] notes) throws Exception {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Delta 0, then a program change on channel 0, which sets the instrument before the first
        // note.
        track.write(new byte[]{0, (byte) 0xc0, 80});
        for (int i = 0; i < notes.length; i += 2) {
            // Each note is a note-on at delta 0 with velocity 100, then a one-byte delta of length
            // * 12 ticks before its note-off. At 96 ticks per beat, 12 ticks is one eighth of a
            // beat.
            track.write(new byte[]{0, (byte) 0x90, (byte) notes[i], 100});
            track.write(notes[i + 1] * 12);
            track.write(new byte[]{(byte) 0x80, (byte) notes[i], 0});
        }
        // The end-of-track meta event, which closes the MTrk chunk.
        track.write(new byte[]{0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header chunk: length 6, format 0, one track, 96 ticks per quarter note. The track length
        // is known only once the body is built, which is why the track is buffered first.
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return bytes.toByteArray();
    }

    /** A flat box with a frame. */
    static byte[] png(int w, int h, int fill, int edge) throws Exception {
        // The whole image is filled with the edge colour, then everything but a 3 px border is
        // refilled with fill. Colours are 24-bit RGB.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(edge));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(fill));
        g.fillRect(3, 3, w - 6, h - 6);
        return encode(image);
    }

    static byte[] arrow(boolean left, boolean pressed) throws Exception {
        // ARGB keeps the area outside the triangle transparent. The triangle spans the full 24 px
        // height, with its point at y 12 on the left edge for a left arrow and on the right edge
        // otherwise.
        BufferedImage image = new BufferedImage(16, 24, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(pressed ? 0xff0000 : 0xffffff));
        g.fillPolygon(left ? new int[]{15, 15, 0} : new int[]{0, 0, 15}, new int[]{0, 23, 12}, 3);
        return encode(image);
    }

    static byte[] encode(BufferedImage image) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void put(String name, byte[] data) throws Exception {
        // substring(1) strips the leading slash, so the resource name becomes a path under outDir.
        FileOutputStream out = new FileOutputStream(new File(outDir, name.substring(1)));
        out.write(data);
        out.close();
    }

    /** What readHeader reads: short count, the end offset of each part, then the parts. */
    static byte[] container(byte[][] parts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Offsets are cumulative from the start of the first part, not from the start of the file.
        // Example: parts of 10 and 6 bytes write count 2 and ends 10 and 16. Part i then spans
        // from end i - 1 (or 0) to end i, after the header of 2 + 4 * count bytes.
        out.writeShort(parts.length);
        int end = 0;
        for (int i = 0; i < parts.length; i++) {
            out.writeInt(end += parts[i].length);
        }
        for (int i = 0; i < parts.length; i++) {
            out.write(parts[i]);
        }
        return bytes.toByteArray();
    }
}
