/*
 * Simulates one firework rocket. launch maps a spawn position to a screen column and a burst
 * height and arms the rocket. update raises it by speed each tick until burstY, then steps through
 * the sequence pool object 38 shows at that moment, until the last entry's duration runs out. draw
 * shows frame 0 while rising, else the current entry's frame, through object 38's Animation.
 * finished gates both update and draw, so a new Firework stays idle until it is launched.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One rocket: it rises from the bottom edge in frame 0 of pool object 38's firework animation, then
 * plays the sequence object 38 is on when it bursts, in its own palette (colour).
 */
final class Firework {
    boolean finished = true;
    int colour;
    int x;
    int y;
    /**
     * Height of the burst on screen, and the rocket's rise per frame.
     */
    int burstY;
    int speed;
    /**
     * -1 while rising, else the burst sequence, its entry and the ticks spent on the entry.
     */
    int sequence = -1;
    int entry;
    int time;

    Firework(int colour) {
        this.colour = colour;
    }

    static int random(int n) {
        return GameScreen.random.nextInt(n);
    }

    /**
     * updateFireworks passes x in 151..600 and y in 17..32: x spreads the burst across the 240 px
     * width (x 40..199), y sets its height (y 40..160); a big rocket rises faster.
     */
    void launch(int x, int y, boolean big) {
        // For example, x 151 gives 40 and x 600 gives 40 + 449*160/450 = 199; y 17 gives 40 and y
        // 32 gives 160.
        this.x = 40 + (x - 151) * 160 / 450;
        burstY = 40 + (y - 17) * 8;
        // The rocket starts at 320, below the 282 px play view, so it enters from under the bottom
        // edge.
        this.y = 320;
        speed = big ? 16 : 10;
        sequence = -1;
        finished = false;
    }

    void update() {
        if (finished) {
            return;
        }
        if (sequence < 0) {
            if ((y -= speed) <= burstY) {
                y = burstY;
                sequence = GameScreen.objects[38].animation;
                entry = 0;
                time = 0;
            }
            return;
        }
        Animation anim = GameScreen.objects[38].anim;
        // The low six bits of an entry are its duration in ticks.
        if (++time >= (anim.frames[sequence][entry] & 63)) {
            time = 0;
            if (++entry >= anim.frameCounts[sequence]) {
                finished = true;
            }
        }
    }

    void draw(Graphics g) {
        if (finished) {
            return;
        }
        Animation anim = GameScreen.objects[38].anim;
        // Bits 6 and up, masked to ten bits, give the frame id.
        anim.drawFrame(colour, sequence < 0 ? 0 : anim.frames[sequence][entry] >> 6 & 0x3ff, x, y, false);
    }
}
