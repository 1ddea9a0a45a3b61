/*
 * Runs every object type's per-frame behaviour within GameScreen's pool. init and setType bind a
 * slot to a level record and to the type's tables; update dispatches on type to the player, enemy,
 * pickup, trigger, checkpoint, door and switch logic; draw renders through the type's Animation.
 * The player moves through moveInMap against map layer 2, swings on ropes through GameScreen's
 * swing helpers, and attacks or is hurt by other objects. State lasts because flags and position
 * are written back into the record bytes; the statics hold player-wide state that all slots share.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One slot of GameScreen's object pool, and the game's own rules per object type. GameScreen owns
 * the pool, the level records, spawning by view and the script clock; this class reads its record,
 * moves, collides and draws. Positions are 8.8 fixed point at the bottom centre of the type's box.
 */
final class GameObject {
    static GameObject player, controller;
    /**
     * These statics are shared by all slots; checkpointX and checkpointY hold 8.8 positions copied
     * from the player or a checkpoint object.
     */
    static int lives, items, bonusCount, killCount, cameraOffsetX, cameraOffsetY, checkpointX, checkpointY;
    /**
     * Map layer 2: one byte per cell, 0 empty and 1 solid.
     */
    static byte[] mapLayer;
    /**
     * One light per switch, indexed by the switch's param 18: 1 on, -1 off, 0 untouched.
     */
    static int[] indicators = new int[0];
    static boolean showIndicators;
    static short[] tempRect = new short[4];
    /**
     * Flag bits as used here: 2 gone for good, 8 set by create when drawn, 16 facing left, 32
     * switch on.
     */
    int type, objectId, flags, layer, x, y, animIndex, animation = -1, animFrame, animTime, health, action, scriptIndex = -1, scriptPos;
    /**
     * Speed in 8.8 px per frame; timer counts down the current action, blink the player's
     * invulnerability after a hit.
     */
    int vx, vy, timer, blink;
    boolean animationDone, onGround, running, touching;
    Animation anim;
    /**
     * The rope the player hangs on, or null.
     */
    GameObject rope;
    /**
     * left, top, right, bottom in map pixels; right and bottom lie one past the box, as toggle's
     * -1 shows.
     */
    short[] bounds = new short[4];

    /**
     * Player actions besides 0 (free) and 49 (level done); an enemy uses ATTACK while it dies.
     */
    static final int ATTACK = 1, HURT = 2, SWING = 3;

    /**
     * A level object (id >= 0) takes type, flags, position and first sequence from its record; a
     * created one (id < 0) is set up by create.
     */
    boolean init(int slot, int id) {
        // Clearing first keeps a reused slot from inheriting anything from its previous object.
        clear();
        objectId = id;
        if (id >= 0) {
            flags = getParam(2);
            // Records store whole pixels; shifting by 8 makes the 8.8 position.
            x = getParam(4) << 8;
            y = getParam(6) << 8;
            setType(getParam(0), getParam(8));
        }
        return true;
    }

    void clear() {
        type = -1;
        flags = 0;
        layer = -1;
        animation = -1;
        scriptIndex = -1;
        action = 0;
        vx = vy = timer = blink = 0;
        onGround = running = touching = false;
        rope = null;
    }

    void setType(int t, int sequence) {
        type = t;
        // byteTables indexed by type: 1 the animation index, 2 the layer, 3 the box width, 4 the
        // box height.
        animIndex = GameScreen.byteTables[1][t];
        anim = GameScreen.animations[animIndex];
        layer = GameScreen.byteTables[2][t];
        setAnimation(sequence);
        updateBounds();
    }

    void onSpawn() {
        if (type == 0) {
            player = this;
            health = GameScreen.constShorts[0][5];
            // a death by falling puts the player back here (state 29)
            checkpointX = x;
            checkpointY = y;
        } else if (type == 1) {
            controller = this;
        } else if (type == 11) {
            // Matches toggle: sequence 13 when the stored flag 32 is on, 12 when it is off.
            setAnimation((flags & 32) != 0 ? 13 : 12);
        }
    }

    /**
     * Refused for an object of the running script, and for the rope the player hangs on. A
     * released object keeps its state in its record: an enemy that walked out of view comes back
     * where it left, not at its start.
     */
    boolean canRelease() {
        // && binds tighter than ||, so either condition alone refuses the release.
        if (GameScreen.currentScript >= 0 && scriptIndex >= 0 || player != null && player.rope == this) {
            return false;
        }
        // The state is stored before the slot goes, so the next spawn from the record resumes it.
        writeBack(2);
        return true;
    }

    /**
     * Mode 2 (the one used): flags and position into the level record.
     */
    void writeBack(int mode) {
        // Offsets 2, 4 and 6 are the ones init reads; positions go back as whole pixels, so the
        // 8.8 fraction is lost.
        setParam(2, flags);
        setParam(4, x >> 8);
        setParam(6, y >> 8);
    }

    /**
     * Permanent stores flag 2, so a level object never comes back by view (until a checkpoint
     * restore brings its record back).
     */
    void remove(boolean permanent) {
        if (permanent) {
            flags |= 2;
        }
        writeBack(2);
        int slot = GameScreen.findSlot(objectId);
        // The object is cleared only when the release succeeds.
        if (slot >= 0 && GameScreen.releaseObject(slot) != null) {
            clear();
        }
    }

    static int record(int id, int offset) {
        int at = GameScreen.objectOffsets[id] + offset;
        // Record shorts are big-endian, high byte first, matching setParam.
        return GameScreen.toShort(GameScreen.objectData[at], GameScreen.objectData[at + 1]);
    }

    /**
     * The short at record offset o; created objects have no record and read 0.
     */
    int getParam(int offset) {
        return objectId < 0 ? 0 : record(objectId, offset);
    }

    void setParam(int offset, int value) {
        if (objectId >= 0) {
            int at = GameScreen.objectOffsets[objectId] + offset;
            // For a created object (id < 0) nothing is stored.
            GameScreen.objectData[at] = (byte) (value >> 8);
            GameScreen.objectData[at + 1] = (byte) value;
        }
    }

    static GameObject create(int type, int sequence, int x, int y, boolean drawn) {
        // The result can be null, and callers must check it.
        GameObject obj = GameScreen.activateObject(-1, false);
        if (obj != null) {
            obj.x = x;
            obj.y = y;
            // x and y are taken as 8.8, unlike the pixel values in records.
            obj.flags = drawn ? 8 : 0;
            obj.setType(type, sequence);
        }
        return obj;
    }

    /**
     * Statics a checkpoint restore must not keep.
     */
    static void reset() {
        controller = null;
        showIndicators = false;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        GameScreen.swingObject = null;
    }

    /**
     * The switches' lights come from their stored flag 32.
     */
    static void initLevel() {
        mapLayer = GameScreen.layerData[2];
        int count = 0;
        // Pass 0 finds the highest light index to size the array; pass 1 fills it. For example,
        // lights 0 and 2 give count 3, and slot 1 stays 0.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < GameScreen.objectCount; i++) {
                if (record(i, 0) == 11) {
                    int light = record(i, 18);
                    if (pass == 0) {
                        count = Math.max(count, light + 1);
                    } else {
                        // An index no switch uses stays 0, and toggle then never sees every light
                        // on.
                        indicators[light] = GameScreen.hasFlags(i, 32) ? 1 : 0;
                    }
                }
            }
            if (pass == 0) {
                indicators = new int[count];
            }
        }
    }

    /**
     * Restarts only on a new sequence or after the current one has ended.
     */
    void setAnimation(int sequence) {
        // Setting the running sequence again does nothing, so updatePlayer can call this every
        // frame without restarting it.
        if (sequence != animation || animationDone) {
            animation = sequence;
            animFrame = 0;
            animTime = 0;
        }
        // Cleared even on a restart, so the new sequence is not taken as already ended.
        animationDone = false;
    }

    /**
     * animationDone is true for the one tick on which the last entry's duration runs out; the
     * sequence then starts over. A sequence the animation lacks counts as done at once.
     */
    void updateAnimation() {
        animationDone = false;
        if (anim == null || animation < 0) {
            return;
        }
        if (animation >= anim.frameCounts.length || anim.frameCounts[animation] == 0) {
            animationDone = true;
            return;
        }
        if (animFrame >= anim.frameCounts[animation]) {
            // Guards against an animFrame left past the end of a shorter sequence.
            animFrame = 0;
        }
        // For example, with duration 3, animTime goes 1, 2, 3 and the entry advances on the third
        // tick.
        if (++animTime >= (anim.frames[animation][animFrame] & 63)) {
            animTime = 0;
            if (++animFrame >= anim.frameCounts[animation]) {
                animFrame = 0;
                animationDone = true;
            }
        }
    }

    /**
     * Draws at the screen position (camera applied; Animation clips to the view), mirrored when
     * facing left. A blinking player shows every other pair of frames; a rope also draws its line.
     */
    void draw(Graphics g) {
        int sx = (x >> 8) - GameScreen.cameraX;
        int sy = (y >> 8) - GameScreen.cameraY;
        if (type == 10) {
            // While the player hangs on this rope, its line runs to the swing object; otherwise it
            // hangs 90 px straight down.
            GameObject end = player != null && player.rope == this ? GameScreen.swingObject : null;
            // The line does not go through drawFrame, so the play view clip is set here.
            g.setClip(0, 0, 240, 282);
            g.setColor(0x8a5a2a);
            g.drawLine(sx, sy, end == null ? sx : (end.x >> 8) - GameScreen.cameraX, end == null ? sy + 90 : (end.y >> 8) - GameScreen.cameraY);
        }
        if (anim == null || animation < 0 || animation >= anim.frameCounts.length || anim.frameCounts[animation] == 0
                || (blink & 2) != 0) {
            return;
        }
        // The modulo keeps animFrame inside the sequence even after a change to a shorter one.
        anim.drawFrame(0, anim.frames[animation][animFrame % anim.frameCounts[animation]] >> 6 & 0x3ff, sx, sy, (flags & 16) != 0);
    }

    void updateBounds() {
        int w = GameScreen.byteTables[3][type];
        // The box is centred on x with its bottom at y; x 100, y 100, width 20 and height 32 give
        // 90..110 by 68..100.
        bounds[0] = (short) ((x >> 8) - w / 2);
        bounds[1] = (short) ((y >> 8) - GameScreen.byteTables[4][type]);
        bounds[2] = (short) (bounds[0] + w);
        bounds[3] = (short) (y >> 8);
    }

    boolean touches(GameObject other) {
        return other != null && GameScreen.intersects(bounds, other.bounds);
    }

    void update() {
        switch (type) {
            case 0:
                updatePlayer();
                break;
            case 1:
                // key 9 opens the free camera; the indicator row shows while a switch is in view
                if (GameScreen.isKeyPressed(512)) {
                    GameScreen.setState(-1);
                }
                showIndicators = false;
                for (int slot = GameScreen.activeHead; slot >= 0; slot = GameScreen.nextLink[slot]) {
                    GameObject obj = GameScreen.objects[slot];
                    if (obj.type == 11 && GameScreen.intersects(obj.bounds, GameScreen.viewRect)) {
                        showIndicators = true;
                    }
                }
                break;
            case 2:
                if (touches(player)) {
                    if (getParam(18) == 0) {
                        // The count is capped at 99; a nonzero param 18 counts as a bonus instead.
                        if (items < 99) {
                            items++;
                        }
                        GameScreen.markHudDirty(0x1000);
                    } else {
                        bonusCount++;
                    }
                    remove(true);
                }
                break;
            case 3:
                updateEnemy();
                break;
            case 4:
                if (touches(player)) {
                    checkpointX = x;
                    checkpointY = y;
                    remove(true);
                    // Removed before saving, so the saved records show this checkpoint as gone.
                    GameScreen.saveCheckpoint();
                    GameScreen.messageTimer = 1;
                }
                break;
            case 5: {
                boolean now = touches(player);
                // The hint changes only on entering or leaving, not every frame of contact.
                if (now != touching) {
                    touching = now;
                    if (now) {
                        GameScreen.setHint(getParam(18));
                    } else {
                        GameScreen.clearHint();
                    }
                }
                break;
            }
            case 6:
                // fires once: flag 2 keeps it from coming back when endScript removes it
                if (GameScreen.currentScript < 0 && touches(player) && player.action == 0 && player.onGround) {
                    int script = GameScreen.findScript(objectId);
                    if (script >= 0) {
                        flags |= 2;
                        writeBack(2);
                        GameScreen.currentScript = script;
                        GameScreen.scriptOwnerId = objectId;
                        GameScreen.scriptOwner = this;
                    }
                }
                break;
            case 9:
                if (!GameScreen.levelComplete && touches(player)) {
                    GameScreen.levelComplete = true;
                    // levelTime is the time in milliseconds since levelStartTime.
                    GameScreen.levelTime = System.currentTimeMillis() - GameScreen.levelStartTime;
                    player.setAction(49);
                }
                break;
            case 12:
                // opened by a switch this frame or earlier: leaves outside the switch's update
                if ((flags & 2) != 0) {
                    remove(true);
                }
                break;
            default:
                break;
        }
    }

    void setAction(int value) {
        if (action != value) {
            action = value;
            // the portrait and the hint icon's place follow the action
            GameScreen.markHudDirty(0x1111);
        }
    }

    /**
     * Solid when outside the map at the sides, empty above and below it.
     */
    static boolean solid(int px, int py) {
        // Solid sides keep objects inside horizontally; falling out below is handled in
        // updatePlayer.
        if (px < 0 || px >= GameScreen.layerPixelWidth[2]) {
            return true;
        }
        // Cells are 24 px; px 50, py 30 is cell column 2, row 1, at index 1*width + 2.
        return py >= 0 && py < GameScreen.layerPixelHeight[2] && mapLayer[py / 24 * GameScreen.layerWidth[2] + px / 24] != 0;
    }

    /**
     * Any solid cell on the pixel row py from left to right, or on the pixel column px from top
     * to bottom (inclusive).
     */
    static boolean solidRow(int left, int right, int py) {
        // Steps 24 px so each cell column crossed is sampled, with the last sample clamped to
        // right; 10..40 tests 10, 34 and 40.
        for (int px = left; ; px += 24) {
            if (solid(px > right ? right : px, py)) {
                return true;
            }
            if (px >= right) {
                return false;
            }
        }
    }

    static boolean solidColumn(int px, int top, int bottom) {
        for (int py = top; ; py += 24) {
            if (solid(px, py > bottom ? bottom : py)) {
                return true;
            }
            if (py >= bottom) {
                return false;
            }
        }
    }

    /**
     * Gravity and map collision for the type's box: sides stop vx, a floor lands (onGround), a
     * ceiling stops the rise. Speeds stay below a tile, so nothing passes through a cell.
     */
    void moveInMap(short[] c) {
        // The moves are resolved separately: horizontal first, then vertical using the new x.
        int w = GameScreen.byteTables[3][type];
        int h = GameScreen.byteTables[4][type];
        int half = w / 2;
        int nx = x + vx;
        // The leading pixel column: x+half-1 moving right, x-half moving left.
        int edge = vx > 0 ? (nx >> 8) + half - 1 : (nx >> 8) - half;
        if (vx != 0 && solidColumn(edge, (y >> 8) - h, (y >> 8) - 1)) {
            // Snaps against the wall. Moving right, the right side stops at the wall cell's left
            // boundary; for edge 50 that gives x = 48 - half. Moving left, the left side goes to
            // the next cell's start, or to 0 off the map.
            nx = (vx > 0 ? edge / 24 * 24 - half : edge < 0 ? half : (edge / 24 + 1) * 24 + half) << 8;
            vx = 0;
        }
        x = nx;
        // Gravity c[3] is added each frame and the fall speed is capped at c[4].
        vy += c[3];
        if (vy > c[4]) {
            vy = c[4];
        }
        int ny = y + vy;
        int left = (x >> 8) - half;
        int right = left + w - 1;
        onGround = false;
        // the pixel row under the feet is the one at y
        if (vy >= 0 && solidRow(left, right, ny >> 8)) {
            // The feet snap to the top of the floor cell; y 100 px becomes 96.
            ny = (ny >> 8) / 24 * 24 << 8;
            vy = 0;
            onGround = true;
        } else if (vy < 0 && (ny >> 8) - h >= 0 && solidRow(left, right, (ny >> 8) - h)) {
            // The head goes to the bottom of the ceiling cell, with y = that boundary + h.
            ny = (((ny >> 8) - h) / 24 * 24 + 24 + h) << 8;
            vy = 0;
        }
        y = ny;
        updateBounds();
    }

    /**
     * Constants (GameScreen.constShorts[0]): 0 walk, 1 run, 2 jump speed, 3 gravity, 4 fall
     * limit (8.8 px per frame), 5 health, 6 blink frames, 7 camera lead px, 8 knock-back speed,
     * 9 hurt frames.
     */
    void updatePlayer() {
        short[] c = GameScreen.constShorts[0];
        if (blink > 0) {
            blink--;
        }
        if (action == SWING) {
            swing();
            return;
        }
        boolean left = GameScreen.isKeyDown(4);
        boolean right = GameScreen.isKeyDown(8);
        if (action == 49) {
            vx = 0;
        } else if (action != HURT) {
            // Mask 12 covers left (4) and right (8); a double press starts running, and releasing
            // both keys stops it.
            if ((GameScreen.keysDoublePressed & 12) != 0) {
                running = true;
            }
            if (!left && !right) {
                running = false;
            }
            // in the air the speed carries on (a let-go keeps its fling) unless a key turns it
            int speed = c[running ? 1 : 0];
            if (right) {
                // In the air, vx 3 from a let-go with speed 2 stays 3 while right is held.
                vx = onGround || vx < speed ? speed : vx;
            } else if (left) {
                vx = onGround || vx > -speed ? -speed : vx;
            } else if (onGround) {
                vx = 0;
            }
            if (vx != 0) {
                flags = vx < 0 ? flags | 16 : flags & ~16;
            }
            if (GameScreen.isKeyPressed(1)) {
                if (onGround) {
                    vy = -c[2];
                } else if (grabRope()) {
                    return;
                }
            }
            if (action == 0 && GameScreen.isKeyPressed(16384)) {
                attack();
            }
        }
        // ATTACK ends when its sequence finishes; HURT ends when timer counts down to 0.
        if (action == ATTACK && animationDone || action == HURT && --timer <= 0) {
            setAction(0);
        }
        moveInMap(c);
        // the whole body below the map: a life goes and the player goes on at the checkpoint
        if ((y >> 8) - 32 > GameScreen.layerPixelHeight[0]) {
            vx = vy = 0;
            setAction(0);
            lives--;
            GameScreen.markHudDirty(0x10);
            GameScreen.setState(29);
            return;
        }
        if (action == 0 || action == 49) {
            // 3 rising, 4 falling, 0 standing, 2 running, 1 walking; other actions keep their own
            // sequence.
            setAnimation(!onGround ? vy < 0 ? 3 : 4 : vx == 0 ? 0 : running ? 2 : 1);
        }
        int lead = (flags & 16) != 0 ? -c[7] : c[7];
        // The lead eases by 4 px a frame; reaching a lead of 40 from 0 takes 10 frames.
        cameraOffsetX += cameraOffsetX < lead ? 4 : cameraOffsetX > lead ? -4 : 0;
    }

    /**
     * Hits every enemy and switch in a box in front of the player, once per attack.
     */
    void attack() {
        setAction(ATTACK);
        setAnimation(5);
        short[] box = tempRect;
        // The box is 32 px wide: it starts 24 px left of the body when facing left, else 8 px
        // inside the body's left edge.
        box[0] = (short) ((flags & 16) != 0 ? bounds[0] - 24 : bounds[0] + 8);
        box[1] = bounds[1];
        box[2] = (short) (box[0] + 32);
        box[3] = bounds[3];
        for (int slot = GameScreen.activeHead; slot >= 0; slot = GameScreen.nextLink[slot]) {
            GameObject obj = GameScreen.objects[slot];
            if (GameScreen.intersects(box, obj.bounds)) {
                // Only an enemy that is not already dying can be hit.
                if (obj.type == 3 && obj.action == 0) {
                    // gone for good at once, though it plays its dying sequence before it leaves
                    obj.action = ATTACK;
                    obj.flags |= 2;
                    obj.setAnimation(3);
                    killCount++;
                    GameScreen.shakeCamera();
                } else if (obj.type == 11) {
                    obj.toggle();
                }
            }
        }
    }

    /**
     * A touch hurts unless the player blinks, hangs on a rope, takes part in a script or has
     * finished the level. The last heart costs a life (state 24).
     */
    void hurt(GameObject from) {
        // && binds tighter than ||, so the script test needs both a running script and this object
        // in it.
        if (blink > 0 || action == SWING || action == 49 || GameScreen.currentScript >= 0 && scriptIndex >= 0) {
            return;
        }
        short[] c = GameScreen.constShorts[0];
        health--;
        GameScreen.markHudDirty(0x100);
        if (health <= 0) {
            lives--;
            GameScreen.markHudDirty(0x10);
            GameScreen.setState(24);
            return;
        }
        setAction(HURT);
        setAnimation(6);
        timer = c[9];
        blink = c[6];
        // Knock-back pushes away from the source, with the same amount upward.
        vx = from.x < x ? c[8] : -c[8];
        vy = -c[8];
    }

    /**
     * Rope constants (constShorts[10]): 0 and 1 the swing's angle bounds, 2 reach px, 3 let-go
     * speed, 4 let-go lift. Up in the air grabs the first active rope whose arc passes within
     * reach of the player's hands; the swing starts there, heading the way the player faces.
     */
    boolean grabRope() {
        short[] c = GameScreen.constShorts[10];
        if (c == null) {
            return false;
        }
        boolean mirrored = (flags & 16) != 0;
        for (int slot = GameScreen.activeHead; slot >= 0; slot = GameScreen.nextLink[slot]) {
            GameObject obj = GameScreen.objects[slot];
            // Angles step by 4 from c[0] to c[1]; the type test in the condition skips every
            // non-rope at once.
            for (int angle = c[0]; obj.type == 10 && angle <= c[1]; angle += 4) {
                // The hand point lies 90 px from the pivot, the same length as the rope line draw
                // uses.
                int dx = GameScreen.cos(90, angle);
                int hx = (obj.x >> 8) + (mirrored ? dx : -dx);
                int hy = (obj.y >> 8) + GameScreen.sin(90, angle);
                // Measured from a point 32 px above the feet, the same offset hang uses.
                if (GameScreen.distance(hx - (x >> 8), hy - ((y >> 8) - 32)) <= c[2]) {
                    rope = obj;
                    vx = vy = 0;
                    running = false;
                    setAction(SWING);
                    setAnimation(7);
                    GameScreen.setSwing(true, false, angle);
                    GameScreen.swingStep = 5;
                    // hang runs at once, so the player snaps onto the rope in the grab frame.
                    hang(c, mirrored);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hangs under the swing object. Up lets go along the swing's tangent: setSwing returns the
     * angle as an unmirrored swing would have it, where the hands sit at (-cos, sin) from the
     * pivot and move along (sin, cos) while the angle grows.
     */
    void swing() {
        short[] c = GameScreen.constShorts[10];
        boolean mirrored = (flags & 16) != 0;
        if (GameScreen.isKeyPressed(1)) {
            int angle = GameScreen.setSwing(false, !mirrored, 0);
            int step = mirrored ? -GameScreen.swingStep : GameScreen.swingStep;
            // The let-go speed c[3] is split along the tangent; a negative step reverses it.
            vx = GameScreen.sin(c[3], angle);
            vy = GameScreen.cos(c[3], angle);
            if (step < 0) {
                vx = -vx;
                vy = -vy;
            }
            // The lift c[4] is added upward after the direction is chosen.
            vy -= c[4];
            flags = vx < 0 ? flags | 16 : flags & ~16;
            rope = null;
            setAction(0);
            return;
        }
        hang(c, mirrored);
    }

    void hang(short[] c, boolean mirrored) {
        GameScreen.updateSwing(rope.x, rope.y, mirrored, c[0], c[1]);
        x = GameScreen.swingObject.x;
        // The feet go 32 px below the swing object, so the hands sit on it.
        y = GameScreen.swingObject.y + (32 << 8);
        updateBounds();
    }

    /**
     * Walks to and fro inside its spawn area (record offsets 10 and 14) at constShorts[3][0];
     * touching the player hurts it. A killed enemy leaves when its dying sequence ends.
     */
    void updateEnemy() {
        if (action != 0) {
            if (animationDone) {
                remove(true);
            }
            return;
        }
        // The width comes from type 3's entry, the enemy type.
        int half = GameScreen.byteTables[3][3] / 2;
        int speed = GameScreen.constShorts[3][0];
        if ((flags & 16) != 0) {
            x -= speed;
            // The enemy turns at the area's left edge (param 10) and right edge (param 14).
            if ((x >> 8) - half <= getParam(10)) {
                flags &= ~16;
            }
        } else {
            x += speed;
            if ((x >> 8) + half >= getParam(14)) {
                flags |= 16;
            }
        }
        updateBounds();
        if (touches(player)) {
            player.hurt(this);
        }
    }

    /**
     * A switch's light follows flag 32; with every light on, the door (param 20) opens: its cells
     * go from layers 1 and 2 (logged, so a checkpoint restore puts them back).
     */
    void toggle() {
        flags ^= 32;
        writeBack(2);
        boolean on = (flags & 32) != 0;
        setAnimation(on ? 13 : 12);
        // -1 marks off as distinct from 0 untouched; any value other than 1 keeps the door shut.
        indicators[getParam(18)] = on ? 1 : -1;
        for (int i = 0; i < indicators.length; i++) {
            if (indicators[i] != 1) {
                return;
            }
        }
        GameObject door = GameScreen.getObject(getParam(20));
        // Flag 2 makes the door open only once.
        if ((door.flags & 2) == 0) {
            // Covers every cell the door's box touches; with right one past the box, bounds 48..96
            // give columns 2..3.
            for (int ty = door.bounds[1] / 24; ty <= (door.bounds[3] - 1) / 24; ty++) {
                for (int tx = door.bounds[0] / 24; tx <= (door.bounds[2] - 1) / 24; tx++) {
                    // Layer 1 gets tile 127 and layer 2 is cleared, so the cells are no longer
                    // solid.
                    GameScreen.setTile(1, tx, ty, 127);
                    GameScreen.setTile(2, tx, ty, 0);
                }
            }
            door.flags |= 2;
            door.writeBack(2);
            GameScreen.shakeCamera();
        }
    }

    /**
     * One script tick: runs the commands whose time has come (8 bytes each: short time, byte op,
     * byte a, short b, short c), then moves by the last move command.
     */
    void runScript() {
        byte[] data = GameScreen.scriptData[GameScreen.currentScript][scriptIndex];
        // The loop stops at the first command still in the future, so commands must be stored in
        // time order.
        for (; scriptPos < data.length && GameScreen.toShort(data[scriptPos], data[scriptPos + 1]) <= GameScreen.scriptTime; scriptPos += 8) {
            int a = data[scriptPos + 3];
            int b = GameScreen.toShort(data[scriptPos + 4], data[scriptPos + 5]);
            switch (data[scriptPos + 2]) {
                case 0:
                    setAnimation(a);
                    // b of 1 faces left; any other value faces right.
                    flags = b == 1 ? flags | 16 : flags & ~16;
                    break;
                case 1:
                    // Whole pixels per tick become 8.8.
                    vx = b << 8;
                    vy = GameScreen.toShort(data[scriptPos + 6], data[scriptPos + 7]) << 8;
                    break;
                case 2:
                    // A negative b clears the message.
                    GameScreen.message = b < 0 ? null : GameScreen.levelTexts[b];
                    GameScreen.messageShown |= b >= 0;
                    break;
                case 3:
                    GameScreen.shakeCamera();
                    break;
                case 4:
                    GameScreen.letterboxMode = a;
                    GameScreen.letterboxText = b != 0;
                    break;
                default:
                    break;
            }
        }
        // The last move command keeps acting on every tick until another replaces it.
        x += vx;
        y += vy;
        updateBounds();
    }

    void stopMoving() {
        vx = vy = 0;
        running = false;
    }

    void resetAction() {
        setAction(0);
        setAnimation(0);
    }

    /**
     * The player's part of endScript: control comes back.
     */
    void endScript() {
        // With scriptIndex -1, hurt and canRelease no longer treat the player as part of the
        // script.
        scriptIndex = -1;
        stopMoving();
        resetAction();
    }
}
