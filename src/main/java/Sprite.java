/*
 * Sprite instances are built from template sprites kept in the static sprites array, copying their
 * frame tables and either sharing or duplicating their script arrays. Loading goes loadFrameData
 * for the shared region table, loadSequences for each template's frames and scripts, then
 * readDefinition or the index constructor to make instances, loadImages to fetch image banks, and
 * reset to place them and start their first script. Each tick, move or advance runs the current
 * and then the pending script, which set frame index and velocity, and then applies the velocity.
 * draw resolves the facing and draws every part whose partMask bit is set through the region
 * table. The bound and hitbox methods derive collision boxes from frame header bytes, mirrored
 * when the sprite faces direction 3.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private static Image[] images;                // all loaded images
    private static short[] imageRefs;            // per image: bank count and loaded bank flags
    /**
     * Each script is a short array: slot 0 read position (0 idle, -1 stopped, 9 first entry), 1
     * delay countdown, 2 loops done, 3 loop limit, 4 type, 5 end flags, then entries of delay, X
     * speed, Y speed and frame, or of delay and frame for type 4.
     */
    public short[][] scripts;
    /**
     * currentScript is one of scripts and is tracked by scriptIndex; pendingScript runs after it
     * in move and has no index.
     */
    public short[] currentScript, pendingScript;
    /**
     * Index into frames used by draw and by every hitbox getter; script entries set it.
     */
    public int frameIndex;
    /**
     * Facing as chosen by resolveDirection: 0 for negative Y speed, 1 for positive X, 2 for
     * positive Y, 3 for negative X; facing 3 mirrors extents and hitboxes.
     */
    public int direction;
    /**
     * When 0 or more, resolveDirection returns it and writes it into direction, and the box
     * getters use it in place of direction.
     */
    public int forcedDirection = -1;
    public int posX, posY;                        /* world coordinates */
    public int velX, velY;                        /* movement speed */

    public int initVelX = 0, initVelY = 0;        /* initial X,Y movement speed */

    public int startScript = -1;                    /* scripts begin index */
    public int maxLoops = -1;                        /* maximum 'tick' count, unlimited when not positive */
    /**
     * Counted by move since the last start.
     */
    public int loopCount = 0;

    /**
     * move and draw need both active and running; passing maxLoops clears both, and script end
     * flags can clear either one.
     */
    public boolean active = true;

    public int halfWidth;

    public int prevY;

    public int prevX;

    public boolean moved;

    public int initX, initY;
    /**
     * While blinking, draw skips odd values below 25, so the sprite flickers until the timer
     * reaches 25.
     */
    public int blinkTimer;
    public boolean blinking;
    /**
     * Like blinking, makes setScript return without touching any script.
     */
    public boolean frozen;
    public boolean paused;
    public boolean running = false;

    public int spriteId;
    /**
     * Flag bits of setFlag, apart from the state in stateFlags: 1 held still, 2 struck by a charge.
     */
    public int flags;
    public byte animKind;
    public boolean collidable;
    public boolean mirrored;
    public int attributes;
    public byte windup;
    public byte windupTimer;
    public boolean looped;
    public byte imageUsage;
    public int animTick;
    /**
     * Each frame: byte 0 frame type, bytes 1 to 4 hitbox left, top, right and bottom offsets from
     * the position, then 4 bytes per part: X, Y and a big-endian region index into frameData.
     */
    public byte[][] frames;
    /**
     * Per frame, the smallest part Y offset, filled by computeFrameMetrics and read by getTopY.
     */
    public byte[] frameOffsets;
    /**
     * Bank chosen by draw for each part's image when below that image's bank count, otherwise bank
     * 0.
     */
    public int variant;
    private boolean dirty = false;

    /**
     * instanceCount is counted on the template in sprites and copied to each instance; above 1 an
     * instance holds its own script copies.
     */
    public int scriptIndex = -1, instanceCount = 0;
    /**
     * Bit n enables part n of the current frame in draw; -1 draws them all.
     */
    public long partMask = -1;
    public int layer;
    public int initLayer;
    public int leftExtent, rightExtent;
    public boolean reversed;
    public boolean persistent;
    public int stateFlags;
    public int impactScript;
    public Sprite next;
    /**
     * Must be set before attachToParent, beginPause or a pausing advance runs.
     */
    public Sprite parent;
    public boolean pauseActive;
    public boolean restoreActive;
    public boolean scriptLocked;
    /**
     * Counted down by advance; reaching 0 makes advance return false.
     */
    public int lifeTimer;
    /**
     * Reload value for pauseTimer, read from definition tag 14.
     */
    public int pauseDuration;
    public int pauseTimer;
    /**
     * Five bytes per region: source X, source Y, width, height and image index, as filled by
     * loadFrameData.
     */
    public static byte[] frameData;
    /**
     * Filled by one of the computeBounds methods and read by overlapsBounds.
     */
    public int boundLeft;
    public int boundTop;
    public int boundRight;
    public int boundBottom;
    /**
     * Templates indexed by spriteId; copyFrom checks ids against its length.
     */
    public static Sprite[] sprites;
    public int health, maxHealth;
    public boolean hurt, dying, dead, reviveOnDeath, awake, attackPending, hitTarget;
    public int respawnTimer, jumpStep, idleTimer, spareD;
    /**
     * Walking speed in pixels per frame.
     */
    public byte walkSpeed;

    /**
     * Bits combine: setting 1 and then 2 leaves 3, and hasFlag(3) is true if either bit is set.
     */
    public final void setFlag(int flag) {
        flags |= flag;
    }

    public final void clearFlag(int flag) {
        flags &= (~flag);
    }

    public final boolean hasFlag(int flag) {
        if ((this.flags & flag) != 0)
            return true;
        else
            return false;
    }

    /**
     * Facing 1 subtracts initX and keeps initVelX, other facings add initX and negate it; with the
     * parent at 100 and initX 10, facing 1 gives 90 and facing 3 gives 110.
     */
    public final void attachToParent() {
        posX = parent.posX + (parent.direction == 1 ? -initX : initX);
        posY = parent.posY + initY;
        direction = parent.direction;
        velX = direction == 1 ? initVelX : -initVelX;
        // Clears the pause and the life timer; beginPause sets pauseActive again right after.
        pauseActive = false;
        lifeTimer = 0;
        // active comes back from restoreActive, not from the parent.
        active = restoreActive;
    }

    /**
     * Ticks a child sprite: counts pauseTimer down and reattaches to the parent at zero, moves
     * while pauseActive, and returns false on the tick lifeTimer falls from 1 to 0; a lifeTimer of
     * 0 never ends it.
     */
    public final boolean advance() {
        // beginPause reloads pauseTimer from pauseDuration, so a positive duration reattaches the
        // sprite every pauseDuration ticks.
        if (pauseTimer > 0)
            if (--pauseTimer == 0)
                beginPause();
        if (pauseActive)
            move(true);
        // attachToParent zeroes lifeTimer, so after the first pause this check can no longer end
        // the sprite.
        if (lifeTimer > 0)
            if (--lifeTimer == 0)
                return false;
        return true;
    }

    public final void beginPause() {
        attachToParent();
        pauseActive = true;
        pauseTimer = pauseDuration;
        active = true;
    }

    /**
     * Loads the image region records (4 region bytes followed by the image index).
     */
    public static final void loadFrameData(DataInputStream stream) throws IOException {
        // records are stored in groups sharing one image index
        frameData = new byte[stream.readShort() * 5];
        // The first short sized the array; each group gives a record count and one image index for
        // all its records, so a group of 3 with image 7 writes 3 records ending in 7.
        for (int offset = 0, count, groups = stream.readShort(); groups > 0; groups--) {
            count = stream.readShort();
            byte imageIndex = stream.readByte();
            for (; count > 0; count--) {
                stream.readFully(frameData, offset, 4);
                offset += 4;
                // The image index lands as the fifth byte, so region r starts at r*5.
                frameData[offset++] = imageIndex;
            }
        }
    }

    /**
     * Allocate arrays for images
     */
    public static final void allocateImages(int size) {
        images = new Image[size];
        // Low 7 bits hold an image's bank count and bit 8+b marks bank b loaded; the banks of one
        // image fill consecutive slots of images from its index.
        imageRefs = new short[images.length];
    }

    /**
     * Loads images needed by this sprite from resources.
     * A negative bank requests every bank of each image.
     */
    public final void loadImages(int banks) {
        // Flag bit for one requested bank: bank 0 is bit 8, so bank 2 is 0x400.
        short bankFlag = (short) (1 << (banks + 8));
        // A sprite with no counted instance loads nothing.
        if (instanceCount > 0) {
            for (int frameNo = 0; frameNo < frames.length; frameNo++) {
                byte[] entries = frames[frameNo];
                // Walks the parts after the 5-byte header; skipping X and Y reaches the region
                // index.
                for (int pos = 5; pos < entries.length; ) {
                    pos += 2;
                    int region = (short) (((entries[pos++] & 0xff) << 8) | (entries[pos++] & 0xff));
                    byte imageIndex = frameData[region * 5 + 4];
                    int bankCount = imageRefs[imageIndex] & 0x7f;
                    int bank;
                    int requiredFlags;
                    // Negative banks: the load runs only if no known bank of the image is marked
                    // loaded; with a bank count of 0 the mask is 0, so it always runs.
                    if (banks < 0) {
                        bank = banks;
                        requiredFlags = 0;
                        for (int b = 0; b < bankCount; b++) {
                            requiredFlags |= (short) (1 << (b + 8));
                        }
                    } else if (bankCount - 1 < banks) {
                        if (bankCount > 0)
                            bank = bankCount - 1;
                        else
                            bank = banks;
                        requiredFlags = (short) (1 << (bank + 8));
                    } else {
                        bank = banks;
                        requiredFlags = bankFlag;
                    }
                    // Loads only when none of the required flag bits are set in imageRefs.
                    if ((imageRefs[imageIndex] & requiredFlags) == 0)
                        try {
                            // Images come from the resource named /s followed by the decimal image
                            // index; an IOException is swallowed and the walk goes on with the
                            // next part.
                            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/s" + imageIndex));
                            GMIDlet.loadImages(stream, images, imageRefs, imageIndex, bank, true);
                            stream.close();
                        } catch (IOException e) {
                        }
                }
            }
        }
    }

    /**
     * Release images currently needed by this sprite.
     */
    public final void releaseImages() {
        // Frees every image this sprite's frames reference, whether or not other sprites still
        // draw it.
        for (int i = 0; i < this.frames.length; i++) {
            byte[] entries = frames[i];
            for (int pos = 5; pos < entries.length; ) {
                pos += 2;
                int region = (short) (((entries[pos++] & 0xff) << 8) | (entries[pos++] & 0xff));
                int imageIndex = (frameData[region * 5 + 4] & 0xff);
                int bankCount = imageRefs[imageIndex] & 0x7f;

                // A single-bank image has one slot; a multi-bank one clears as many consecutive
                // slots as its bank count.
                if (bankCount < 2)
                    images[imageIndex] = null;
                else {
                    for (int b = 0; b < bankCount; b++) {
                        images[imageIndex + b] = null;
                    }
                }
                // Zeroing both bank count and loaded flags makes the next loadImages treat the
                // image as unknown and load it again.
                imageRefs[imageIndex] = 0;
            }
        }
    }

    public Sprite() {
    }

    /**
     * Shares frames and, for the first instance, scripts with src, as copyFrom does.
     */
    public Sprite(Sprite src) {
        this.copyFrom(src);
    }

    /**
     * Builds a running instance of template index with all banks loaded, placed at its initial
     * position with its start script.
     */
    public Sprite(int index) {
        this.copyFrom(sprites[index]);
        this.start();
        this.loadImages(-1);
        this.reset();
    }

    /**
     * Reads one placed sprite: a template id byte, then a short count of tagged properties, each a
     * tag byte and its value.
     */
    public final void readDefinition(DataInputStream in, boolean scaled) throws IOException {
        this.spriteId = in.readByte();
        // Copying the template first means tags override template values, and variant drops to 0
        // unless tag 11 sets it.
        this.copyFrom(sprites[this.spriteId]);


        this.variant = 0;
        short count = in.readShort();
        while (--count >= 0) {
            // Tags without a case read no value.
            switch (in.readByte()) {
                case 0:
                    maxLoops = in.readShort();
                    break;
                case 1:
                    initX = in.readShort();
                    break;
                case 2:
                    initY = in.readShort();
                    break;
                case 3:
                    initVelX = in.readByte();
                    break;
                case 4:
                    initVelY = in.readByte();
                    break;
                case 5:
                    active = in.readBoolean();
                    break;
                case 11:
                    variant = in.readByte();
                    break;
                case 13:
                    startScript = in.readByte();
                    break;
                case 14:
                    pauseDuration = in.readByte();
                    break;
            }
        }
        if (scaled) {
            // Scaled positions are shifted by TileMap.tileShift; with a shift of 4, an initX of 3
            // becomes 48.
            this.initX <<= TileMap.tileShift;
            this.initY <<= TileMap.tileShift;
        }
    }

    /**
     * Bound box for overlapsBounds: horizontal from the extents, vertical as a slice of the span
     * from getTopY down to posY.
     */
    public final void computeBoundsScaled() {
        this.boundLeft = this.posX + this.getOffsetLeft();
        this.boundRight = this.posX + this.getOffsetRight();
        int top = this.getTopY();
        // posY 100 with frame offset -40: top 60, span 40, bound top 60+10+2 = 72, bottom 72+20-7 =
        // 85.
        this.boundTop = top + ((this.posY - top) >> 2) + 2;
        this.boundBottom = this.boundTop + ((this.posY - top) >> 1) - 7;
    }

    /**
     * Uses the full frame hitbox as the bound box.
     */
    public final void computeBoundsDirect() {
        this.boundLeft = this.getCollisionLeft();
        this.boundRight = this.getCollisionRight();
        this.boundTop = this.getCollisionTop();
        this.boundBottom = this.getCollisionBottom();
    }

    /**
     * Keeps only the lower half of the hitbox height: collision top 60 and bottom 100 give a box
     * from 80 to 100.
     */
    public final void computeBoundsRotated() {
        this.boundLeft = this.posX + this.getOffsetLeft();
        this.boundRight = this.posX + this.getOffsetRight();
        this.boundBottom = this.getCollisionBottom();
        this.boundTop = (this.getCollisionTop() + this.boundBottom) >> 1;
    }

    /**
     * halfWidth comes from frame 0's hitbox alone: left -8 and right 8 give 8.
     */
    public final void computeFrameMetrics() {
        this.halfWidth = (this.frames[0][3] - this.frames[0][1]) >> 1;
        this.frameOffsets = new byte[this.frames.length];

        for (int f = 0; f < this.frames.length; f++) {
            byte[] frame = this.frames[f];
            int minY = Integer.MAX_VALUE;

            // A frame without parts keeps offset 0, since the store sits inside the loop; parts at
            // Y -40 and -20 give -40.
            for (int pos = 5; pos < frame.length; pos += 4) {
                if (frame[pos + 1] < minY)
                    minY = frame[pos + 1];

                this.frameOffsets[f] = (byte) minY;
            }

        }
    }

    /**
     * Reads a template's frames and scripts; the leading short, short and long are read and
     * discarded.
     */
    public final void loadSequences(DataInputStream in) throws IOException {
        in.readShort();
        in.readShort();
        in.readLong();

        /* Frame sequences */
        short frameCount = in.readShort();
        frames = new byte[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            // Each frame holds its 5 header bytes plus 4 bytes per part.
            byte[] entries = new byte[(in.readShort() * 4) + 5];
            in.readFully(entries);
            frames[i] = entries;
        }
        /* Scripts */
        scripts = new short[in.readShort()][];
        for (int i = 0; i < scripts.length; i++) {
            short count = in.readShort();
            byte type = in.readByte();
            // Type 4 entries hold delay and frame, other types delay, X, Y and frame; 3 entries of
            // type 0 take 9 + 12 = 21 slots.
            short[] arr = new short[9 + ((type == 4 ? 2 : 4) * count)];
            arr[4] = type;
            // Slot 3 is the loop limit and slot 5 the end flags that runScript reads.
            arr[3] = in.readByte();
            arr[5] = in.readByte();
            // Position -1 keeps the script from running until setScript sets it to 9.
            arr[0] = -1;
            arr[1] = -1;
            /* entries follow a 9-slot header */
            for (int j = 9; j < arr.length; j++) {
                arr[j] = in.readShort(); /* delay, X,Y speed and/or frame index */
            }

            arr[6] = Short.MAX_VALUE;
            scripts[i] = arr;
        }
    }

    /**
     * Clears loopCount so maxLoops counts from this point.
     */
    public final void start() {
        this.running = true;
        this.loopCount = 0;
    }

    public final void stop() {
        this.running = false;
    }

    /**
     * Draws nothing unless running and active, and a blinking sprite is skipped on odd blinkTimer
     * values below 25; the result is always false.
     */
    public final boolean draw(int viewX, int viewY) {
        if (this.running && this.active && (!this.blinking || this.blinkTimer >= 25 || ((this.blinkTimer & 0x1)) == 0)) {
            int baseX = viewX + this.posX;
            int baseY = viewY + this.posY;
            // resolveDirection updates direction, which drives both the transform and the part
            // mirroring below.
            this.direction = this.resolveDirection();
            int transform = 0;
            byte[] frame = frames[frameIndex];
            byte frameType = frame[0];
            // Transform 1 is TRANS_MIRROR_ROT180, 2 TRANS_MIRROR, 3 TRANS_ROT180, 5 TRANS_ROT90 and 6
            // TRANS_ROT270.
            switch (this.direction) {
                // Frame type 4 rotates for every facing but 0; type 2 only mirrors when facing 3,
                // and type 3 only flips when facing 2.
                case 1:
                    if (frameType == 4) {
                        transform = 5;
                    }
                    break;
                case 2:
                    if (frameType == 3) {
                        transform = 1;
                    } else if (frameType == 4) {
                        transform = 3;
                    }
                    break;
                case 3:
                    if (frameType == 2) {
                        transform = 2;
                    } else if (frameType == 4) {
                        transform = 6;
                    }
                    break;
            }

            // One mask bit per part in order; after 64 parts the bit shifts out to 0 and later
            // parts are skipped.
            long mask = 1;
            int pos = 5;
            while (pos < frame.length) {
                // Skipped parts still advance pos and the mask, so bits stay aligned with parts.
                if ((mask & this.partMask) == 0) {
                    pos += 4;
                    mask <<= 1;
                } else {
                    mask <<= 1;
                    int partX = frame[pos++];
                    int partY = frame[pos++];
                    short region = (short) ((frame[pos++] & 0xff) << 8);
                    region = (short) (region | (frame[pos++] & 0xff));

                    int anim = region * 5;
                    // Source X and Y are read unsigned, width and height as signed bytes.
                    int srcX = (frameData[anim++] & 0xff);
                    int srcY = (frameData[anim++] & 0xff);
                    byte width = (frameData[anim++]);
                    byte height = (frameData[anim++]);
                    byte imageIndex = (frameData[anim]);
                    int bank = imageRefs[imageIndex] & 0x7f; // low 7 bits: number of banks
                    // An image with 3 banks and variant 2 draws from images[index + 2]; variant 5
                    // falls back to bank 0.
                    bank = variant < bank ? variant : 0;
                    Image image = images[imageIndex + bank];

                    // The transform flips the image, so the part offset is mirrored about the
                    // origin too: partX 4 with width 10 becomes -14 when facing 3.
                    if (frameType == 2 || frameType == 4 || frameType == 8)
                        switch (direction) {
                            case 2:
                                partY = -partY - height;
                                break;
                            case 3:
                                partX = -partX - width;
                                break;
                        }

                    Game.g.drawRegion(image, srcX, srcY, //source
                            width, height, transform, baseX + partX, baseY + partY, Graphics.TOP | Graphics.LEFT);
                }

            }
            this.dirty = false;
            // Flag 1 draws Game.freezeEffect at this sprite's position.
            if (this.hasFlag(1)) {
                Game.freezeEffect.posX = this.posX;
                Game.freezeEffect.posY = this.posY;
                Game.freezeEffect.draw(viewX, viewY);
            }
        }
        return false;
    }

    /**
     * Type 2 frames follow X speed, keeping 1 or 3 when still and otherwise 3; type 3 follows Y
     * speed the same way with 0 or 2 and default 0; type 4 follows the larger speed, Y on a tie,
     * keeping the old facing when both are 0; other types keep direction.
     */
    public final int resolveDirection() {
        if (this.forcedDirection >= 0)
            return (this.direction = this.forcedDirection); // sets direction and returns
        int dir = this.direction;
        switch (this.frames[frameIndex][0]) {
            case 2:
                if (velX != 0)
                    dir = velX < 0 ? 3 : 1;
                else if (dir != 1 && dir != 3)
                    dir = 3;
                break;
            case 3:
                if (velY != 0)
                    dir = (velY < 0 ? 0 : 2);
                else if (dir != 2 && dir != 0)
                    dir = 0;
                break;
            case 4:
                if (Math.abs(velY) >= Math.abs(velX)) {
                    if (velY != 0)
                        dir = velY < 0 ? 0 : 2;
                } else if (velX != 0)
                    dir = velX < 0 ? 3 : 1;
                break;
        }
        return dir;
    }

    public final void step() {
        this.move(true);
    }

    /**
     * Advances this sprite's own script one tick without moving it.
     */
    public final void animate() {
        this.runScript(this.currentScript);
    }

    /**
     * One tick: saves the previous position, runs the current then the pending script, optionally
     * adds velocity, and ends the sprite once loopCount passes a positive maxLoops.
     */
    public final void move(boolean applyVelocity) {
        if (this.running && this.active) {
            this.moved = false;
            this.prevX = this.posX;
            this.prevY = this.posY;
            // The pending script runs second, so its speed settings win over the current one's in
            // the same tick.
            runScript(this.currentScript);
            runScript(this.pendingScript);
            if (applyVelocity) {
                this.posX += this.velX;
                this.posY += this.velY;
            }

            // With maxLoops 3 the fourth tick still runs scripts and moves, then clears active and
            // running.
            if (++this.loopCount > this.maxLoops && this.maxLoops > 0) {
                this.active = false;
                this.stop();
            }

            // Collidable only off frame 0 and with non-zero left and top hitbox offsets.
            this.collidable = frameIndex != 0 && this.getHitboxLeftOffset() != 0 && getHitboxTopOffset() != 0;
        }
    }

    /**
     * Starts a script on this sprite; pending selects the secondary script slot.
     */
    public final void setScript(int index, boolean pending) {
        // While blinking or frozen nothing changes, not even scriptLocked or looped.
        if (this.blinking || this.frozen)
            return;
        scriptLocked = false;
        looped = false;

        // index must be -1 or a valid index; values at or above scripts.length are ignored after
        // scriptLocked and looped are cleared.
        if (index >= scripts.length)
            return;
        // The old current script is marked idle even when the new one goes to the pending slot.
        if (currentScript != null)
            currentScript[0] = 0;
        short[] script;
        // Position 9 is the first entry; a delay of 0 makes the next runScript take that entry at
        // once.
        if (index != -1) {
            (script = scripts[index])[0] = 9;
            script[2] = 0;
            script[1] = 0;
        } else script = null;
        if (pending)
            pendingScript = script;
        else {
            currentScript = script;
            scriptIndex = index;
        }
    }

    /**
     * Each call is one tick: it decrements the delay and, when it drops to -1, takes entries until
     * one leaves a positive delay. An entry with delay 2 is taken on one tick and the next entry
     * two ticks later; delay 0 chains into the next entry in the same call.
     */
    public final void runScript(short[] script) {
        if (script == null) {
            return;
        }

        // Idle (0) and stopped (-1) scripts do nothing.
        if (script[0] > 0) {
            while (--script[1] == -1) {
                // At the end a loop is counted; the script restarts unless a positive limit has
                // been reached, so a limit of 0 or less loops forever.
                if (script[0] == script.length) {
                    script[2]++;
                    if (script[2] >= script[3] && script[3] > 0) {
                        script[0] = 0;
                        // End flags: 2 clears active, 4 stops the sprite, 16 stops the pending
                        // script.
                        if ((script[5] & 2) > 0) {
                            this.active = false;
                        }

                        if ((script[5] & 4) > 0) {
                            this.stop();
                        }

                        if ((script[5] & 16) > 0) {
                            stopScript(this.pendingScript);
                        }

                        // Still 0 unless this script is the pending one and flag 16 set it to -1,
                        // in which case scriptIndex is kept.
                        if (script[0] == 0) {
                            this.scriptIndex = -1;
                        }
                        return;
                    }

                    script[0] = 9;
                    // Other types run the first entry again in this same tick, types 2 and 3 in the
                    // next.
                    if (script[4] != 2 && script[4] != 3) {
                        script[1] = 0;
                    } else {
                        script[1] = 1;
                    }
                } else {
                    // Reads the entry's delay, then its speeds and frame, moving the read position
                    // past each.
                    script[1] = script[script[0]++];
                    int dx = 0;
                    int dy = 0;
                    if (script[4] != 4) {
                        dx = script[script[0]++];
                        dy = script[script[0]++];
                    }

                    // The frame changes only for type 4 or types with bit 16; otherwise its slot
                    // is skipped.
                    if ((script[4] & 16) > 0 || script[4] == 4) {
                        this.frameIndex = script[script[0]++];
                    } else {
                        script[0]++;
                    }

                    // With a horizontal frame facing 3, X speed is mirrored, so entries are
                    // written for facing 1.
                    if (this.frames[frameIndex][0] == 2 && this.resolveDirection() == 3) {
                        dx = -dx;
                    }

                    // Low bits 0 set velocity and 1 add to it; other types leave velocity alone.
                    switch (script[4] & 15) {
                        case 0:
                            velX = dx;
                            velY = dy;
                            break;
                        case 1:
                            velX += dx;
                            velY += dy;
                            break;
                    }
                }
            }
        }
    }

    /**
     * runScript skips a stopped script until setScript starts it again.
     */
    public static final void stopScript(short[] script) {
        if (script != null)
            script[0] = -1;
    }

    /**
     * Restores initial position, speed and layer, marks every script idle with delay 0, starts
     * startScript (-1 gives none) and recomputes facing from the new speed.
     */
    public final void reset() {
        // initializes
        this.posX = this.initX;
        this.posY = this.initY;
        this.velX = this.initVelX;
        this.velY = this.initVelY;
        this.layer = this.initLayer;
        // Attribute bit 0x20 sets reversed.
        this.reversed = (this.attributes & 0x20) != 0;

        if (this.scripts != null) {
            for (int i = 0; i < this.scripts.length; i++) {
                short[] script;
                (script = this.scripts[i])[0] = 0;
                script[1] = 0;
            }

            this.setScript(this.startScript, false);
        }

        this.forcedDirection = -1;
        this.direction = this.resolveDirection();
        this.animTick = 5;
    }

    /**
     * Extents mirror for facing 3: leftExtent -5 and rightExtent 12 give -12 here and 5 from
     * getOffsetRight.
     */
    public final int getOffsetLeft() {
        int dir = this.forcedDirection != -1 ? this.forcedDirection : this.direction;

        switch (dir) {
            case 3:
                return -this.rightExtent;
            default:
                return this.leftExtent;
        }
    }

    public final int getOffsetRight() {
        int dir = this.forcedDirection != -1 ? this.forcedDirection : this.direction;

        switch (dir) {

            case 3:
                return -this.leftExtent;
            default:
                return this.rightExtent;
        }
    }

    /**
     * halfWidth box, used by drawVisible mode 1, collidesWith and overlapsBounds.
     */
    public final int getLeft() {
        return this.posX - this.halfWidth;
    }

    public final int getRight() {
        return this.posX + this.halfWidth;
    }

    /**
     * Top of the drawn frame: posY plus the highest part's Y offset, or posY before
     * computeFrameMetrics has run.
     */
    public final int getTopY() {
        if (this.frameOffsets == null)
            return this.posY;
        return this.posY + this.frameOffsets[this.frameIndex];
    }

    public final int getCollisionLeft() {
        return this.posX + this.getHitboxLeftOffset();
    }

    public final int getCollisionRight() {
        return this.posX + this.getHitboxRightOffset();
    }

    public final int getCollisionTop() {
        return this.posY + this.frames[frameIndex][2];
    }

    public final int getCollisionBottom() {
        return this.posY + this.frames[frameIndex][4];
    }

    /**
     * Hitbox bytes mirror for facing 3: left 2 and right 10 give -10 here and -2 from
     * getHitboxRightOffset.
     */
    public final int getHitboxLeftOffset() {
        int dir = this.forcedDirection != -1 ? this.forcedDirection : this.direction;
        switch (dir) {

            case 3:
                return -this.frames[frameIndex][3];
            default:
                return this.frames[frameIndex][1];
        }
    }

    public final int getHitboxTopOffset() {
        return this.frames[frameIndex][2];
    }

    public final int getHitboxRightOffset() {
        int dir = this.forcedDirection != -1 ? this.forcedDirection : this.direction;
        switch (dir) {
            case 3:
                return -this.frames[frameIndex][1];
            default:
                return this.frames[frameIndex][3];
        }
    }

    public final int getHitboxBottomOffset() {
        return this.frames[frameIndex][4];
    }

    public static final void allocateSprites(int sz) {
        sprites = new Sprite[sz];
    }

    /**
     * Copies template identity, frames and motion fields; attributes, extents, initLayer,
     * startScript, pauseDuration, halfWidth and frameOffsets keep this object's values.
     */
    public final void copyFrom(Sprite src) {
        this.spriteId = src.spriteId;
        if (this.spriteId >= 0 && this.spriteId < sprites.length) {
            this.variant = src.variant;
            this.frames = src.frames;
            this.active = src.active;
            this.posX = src.posX;
            this.posY = src.posY;
            this.velX = src.velX;
            this.velY = src.velY;
            this.initX = src.initX;
            this.initY = src.initY;
            this.initVelX = src.initVelX;
            this.initVelY = src.initVelY;
            this.maxLoops = src.maxLoops;
            // Counting on the template lets the first copy share its script arrays while later
            // copies get their own, as script arrays carry running position, delay and loop state.
            this.instanceCount = (++sprites[this.spriteId].instanceCount);
            if (this.instanceCount > 1) {
                this.scripts = new short[src.scripts.length][];

                for (int i = 0; i < this.scripts.length; i++) {
                    this.scripts[i] = new short[src.scripts[i].length];
                    System.arraycopy(src.scripts[i], 0, this.scripts[i], 0, this.scripts[i].length);
                }
            } else {
                this.scripts = src.scripts;
            }
        } else {
            // An id outside sprites throws before anything but spriteId has changed.
            throw new IllegalArgumentException("ERROR: sprite index " + this.spriteId + " nenalezen");
        }
    }

    /**
     * Culls against the screen plus a 10-pixel margin: mode 1 by the halfWidth box, mode 2 by the
     * hitbox, and any other mode draws all; with viewX -200 and a 176-wide screen, X spans
     * overlapping 190 to 386 pass.
     */
    public static final void drawVisible(Sprite[] sprites, int viewX, int viewY, int mode) {
        int minX = (-viewX) - 10;
        int maxX = GameCanvas.screenWidth - viewX + 10;
        int minY = (-viewY) - 10;
        int maxY = GameCanvas.screenHeight - viewY + 10;

        // Runs from the last entry down, so index 0 is drawn last and ends on top.
        for (int idx = sprites.length - 1; idx >= 0; idx--) {
            Sprite sprite = sprites[idx];
            if (mode == 1) {
                if (sprite.getRight() < minX || sprite.getLeft() > maxX || sprite.posY < minY || sprite.getTopY() > maxY) {
                    continue;
                }
            } else if (mode == 2) {
                if (sprite.getCollisionRight() < minX || sprite.getCollisionLeft() > maxX || sprite.getCollisionBottom() < minY || sprite.getCollisionTop() > maxY) {
                    continue;
                }
            }
            sprites[idx].draw(viewX, viewY);
        }

    }

    public final boolean overlapsBounds(Sprite other) {
        // Edges count as touching; the other sprite's box spans its halfWidth and runs from
        // getTopY to posY.
        if (this.boundLeft <= other.getRight() && this.boundRight >= other.getLeft() && this.boundTop <= other.posY && this.boundBottom >= other.getTopY()) {
            return true;
        }

        return false;
    }

    /**
     * This sprite's halfWidth box from getTopY to posY is tested against the other's hitbox, edges
     * inclusive.
     */
    public final boolean collidesWith(Sprite other) {
        if (this.getLeft() <= other.getCollisionRight() && this.getRight() >= other.getCollisionLeft() && this.getTopY() <= other.getCollisionBottom() && this.posY >= other.getCollisionTop()) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isAttacking() {
        // True only while a script is current and Game.attackScripts has an entry at its index.
        return (this.scriptIndex != -1 && this.scriptIndex < Game.attackScripts.length ? Game.attackScripts[this.scriptIndex] : false);
    }

}
