/*
 * Runs one level of a side-scrolling action game on a MIDP Canvas. loadLevel reads level, tile and
 * background resources into sprites, tile layers and bytecode scripts. updateFrame then advances
 * scripts, input, physics, enemy AI, combat and the camera about every 70 ms, and paintLevel draws
 * the result through the shared static Graphics g. Key events arrive in onKeyPressed and
 * onKeyReleased as action bitmasks that handleInput turns into player states. Player, level index,
 * stars, unlocks and stats are static so saveState and readSaveState can persist them. A level
 * ends through endLevel, which records progress and hands control to a canvas screen, and
 * unloadLevel must run before the next loadLevel.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {

    /**
     * Shared graphics context; paintLevel and paintHud reset its translation and clip themselves,
     * so it only needs to be assigned before painting starts.
     */
    public static Graphics g;
    private GameCanvas canvas;

    /**
     * While true, paintLevel draws nothing, updateFrame skips the whole simulation and ordinary
     * key events are dropped; resetLevel sets it and releaseKeys clears it.
     */
    private boolean paused;
    /**
     * Set while a level is starting and by script command 2; key presses and releases are ignored
     * while it holds, which is why command 2 also clears heldKeys.
     */
    private boolean inputLocked;
    /**
     * Counts updateFrame calls since loadLevel; boss attack cooldowns compare it with
     * lastBossAttack.
     */
    public static int frameCount;
    /**
     * Height of the HUD strip; the playfield is drawn translated down by this many pixels.
     */
    public static int hudHeight;
    /**
     * Screen size and its halves, refreshed from GameCanvas in loadLevel; camera positions are
     * view centers, so hw and hh convert them to corners.
     */
    public static int sw;
    public static int sh;
    public static int hw;
    public static int hh;
    public static Game instance;
    /**
     * Time of the latest frame, set by resetLevel and at the start of each updateFrame.
     */
    private long frameTime;

    //input actions
    public int heldKeys;
    /**
     * Bit of the most recent key press; handleInput acts on it once and clears it, while heldKeys
     * keeps the bits of every key still held.
     */
    private int pressedKey;

    /**
     * Becomes true on the third updateFrame after loadLevel, when input unlocks and music and the
     * intro script start.
     */
    public boolean started;

    //messaging
    private int pendingMessageScript = -1;
    /**
     * Set by the right soft key while pendingMessageScript names a script; updateFrame then
     * removes the message and stops that script.
     */
    private boolean skipMessage;
    /**
     * Survival mode only: true while a wave announcement waits, cleared either by the right soft
     * key or by the message running out, both of which start the next wave.
     */
    private boolean waitingForKey;

    /**
     * Returned by updateFrame, so the caller's loop ends once endLevel has run.
     */
    private boolean finished = false;
    /**
     * Indexed by the digit of a number key, 0 to 8; keyToMask returns 0 for a disabled key so it
     * does nothing. Script command 40 disables all of them and 41 re-enables one.
     */
    private boolean[] disabledKeys = new boolean[9];
    /**
     * Shared generator; callers mask nextInt() or take Math.abs of it modulo n to get small
     * ranges.
     */
    public static Random random = new Random();
    /**
     * One short array per level script: slot 0 is the program counter (0 or less means stopped),
     * slot 1 the delay before the next command, slot 2 the completed loop count, slots 3 and 4 the
     * origin given to startScript, slot 5 the loop limit and slot 6 the value startScript returns;
     * commands start at index 7.
     */
    public static short[][] scripts;
    /**
     * Set by showMessage and cleared whenever a script executes a command.
     */
    private boolean messageShown = false;
    /**
     * When set, runScript zeroes each delay so a script runs all its remaining commands in a
     * single call.
     */
    public boolean fastForward;
    /**
     * Index of a script halted by a wait command (12, 46, 49, 51 or 52); runScript skips it until
     * the awaited script end, key, kill, column or kill count sets this back to -1.
     */
    public int blockingScript = -1;
    /**
     * Script started once the level begins, read from level property 0; survival mode sets it to
     * -1.
     */
    private static int introScript = -1;
    /**
     * When the script at winScript or loseScript completes its last loop, endLevel runs with a win
     * or a loss; startScript plays sound 2 or 3 when either one is started.
     */
    private static int winScript = -1;
    private static int loseScript = -1;
    public static final boolean[] attackScripts = {
            false,
            false,
            false,
            false,
            true,
            true,
            false,
            false,
            true,
            true,
            false,
            false,
            true,
            false,
            false,
            true,
            true,
            false,
            false,
            false,
            true
    };

    //camera
    private int cameraOffsetX = sw / 4;
    /**
     * Both offsets are computed from sw and sh as they are when this Game is constructed;
     * resetLevel places the first camera position relative to the player with them.
     */
    private int cameraOffsetY = -sh / 4;
    /**
     * Single reusable hit animation; checkHit moves it to the attack's center and restarts it, and
     * when hitVictim is set paintLevel redraws it over that victim with jitter.
     */
    private Sprite hitEffect;
    private Sprite hitVictim;
    /**
     * Prototype copied by spawnBullet; loadLevel creates it only while it is null, so unloadLevel
     * must null it for the next level to get fresh images.
     */
    public static Sprite bulletTemplate;
    /**
     * Pool of four impact animations; an entry is free while its scriptIndex is -1.
     */
    private Sprite[] impactEffects = new Sprite[4];
    /**
     * First pair of bullets created for a variant-3 enemySpriteType sprite by checkSpriteArgument.
     */
    public Sprite leftBullet;
    public Sprite rightBullet;
    /**
     * Image set id and palette used to load the tile sheet from a /bg resource in loadLevel.
     */
    private static int backgroundSet = -1;
    private static int backgroundPalette = -1;
    /**
     * Pixels per frame the camera moves toward its target, doubled when more than half a screen
     * away; script commands 0 and 1 set it, and Integer.MAX_VALUE makes the camera jump straight
     * to the target.
     */
    private static int cameraSpeed = 10;

    /**
     * While true the camera target follows the player; command 0 aims it at a fixed point and
     * command 1 resumes following.
     */
    private boolean cameraFollow = true;
    private int cameraTargetX;
    private int cameraTargetY;
    /**
     * Camera center in level pixels, kept between the min and max values below so the view stays
     * inside the main layer.
     */
    private int cameraX;
    private int cameraY;
    private int minCameraX;
    private int minCameraY;
    private int maxCameraX;
    private int maxCameraY;
    /**
     * Tile layers from the /b resource; layers 0 to mainLayer draw behind all sprites and the rest
     * in front of them.
     */
    private int layerCount;
    private TileMap[] layers;
    /**
     * Drawn after the front tile layers unless hideBack is set.
     */
    private Sprite[] frontSprites;
    /**
     * Decorations drawn behind enemies; scripts address them as group 3, and the last one may be
     * the level's door.
     */
    public Sprite[] bg;
    /**
     * Pickups checked against the player by collectItems; the first three slots map to levelStars
     * bits.
     */
    private Sprite[] itemSprites;
    /**
     * Sprites that follow the player at their initX and initY offsets each frame.
     */
    private Sprite[] fg;
    private int[] itemStates;
    /**
     * Enemies in level-file order; scripts and awaitedKill address them by index, and on level 3
     * the last entry is used as a replacement.
     */
    private Sprite[] enemySprites;
    /**
     * Per-enemy patrol countdown: positive walks right, negative walks left, 0 means normal
     * chasing.
     */
    private int[] patrolTimers;
    /**
     * First enemy read with attribute bit 0x80; the HUD shows its health and script command 15
     * watches it.
     */
    private Sprite bossSprite;

    /**
     * Index of the layer used for collisions, tile edits and camera limits.
     */
    private int mainLayer;
    /**
     * Moving platforms; each travels between platformMinY (upper limit) and its own initY (lower
     * limit).
     */
    private Sprite[] platforms;
    private int[] platformMinY;
    /**
     * Speech box fill colors indexed by the speaking sprite's variant.
     */
    public static int[] colorTable;
    /**
     * Stationary shooters; each owns one bullet created in readLevelObjects.
     */
    private Sprite[] triggerSprites;
    /**
     * Sprite type ids compared against spriteId to choose item, enemy and scoring behavior.
     */
    public static int coinType;
    /**
     * Frames before a springType item may hurt the player again; set to 6 on each hit.
     */
    private int springCooldownTimer;
    public static int springType;
    public static int chaserType;
    public static int bigEnemyType;
    public static int exitType;
    public static int playerType;
    public static int collectibleType;
    public static int doorType;
    public static int smallItemType;
    public static int mediumItemType;
    public static int bigItemType;
    public static int lifeItemType;
    public static int rareItemType;
    public static int enemySpriteType;
    /**
     * AI tuning read from sprite properties 5 to 11 in readSprite; these are static, so the last
     * value read applies to every enemy of the level.
     */
    public static int enemyAggression;
    public static int guardPoints;
    public static int chaseDistance;
    public static int attackChanceA;
    public static int attackChanceB;
    public static int attackChanceC;
    public static int attackChanceD;
    /**
     * Level index that endLevel and paintLevel treat as the boss level.
     */
    public static int bossLevel;
    /**
     * Level indices whose door bit 8 each lower getBonusLimit by one.
     */
    public static byte[] keySlots;
    /**
     * Survival data: spawnOrder gives the sprite type of each enemy, waveData the enemy indices of
     * each wave ending in -1, spawnPositions tile x,y pairs used in turn.
     */
    public static byte[] spawnOrder;
    public static byte[] waveData;
    public static byte[] spawnPositions;

    /**
     * Set by startJump for a second jump pressed while the arc is still rising; updateSprite
     * starts it when the first jump reaches step 8.
     */
    public boolean jumpQueued;
    /**
     * True once the second jump of the current jump is used, so startJump refuses a third.
     */
    public boolean doubleJump;
    /**
     * Horizontal speed kept during a jump while no direction key is held; the diagonal jump keys
     * set it.
     */
    private int jumpVelX;
    /**
     * maxPower is statSlotB times 64; power refills by 5 per unfrozen frame and useSpecial needs
     * at least 320.
     */
    private int maxPower;
    private int power;
    /**
     * Endless wave mode: no level objects or scripts are read, and enemies come from spawnOrder
     * and waveData.
     */
    public static boolean survivalMode;
    /**
     * Effect sprite animated while specialTimer runs.
     */
    public static Sprite freezeEffect;
    /**
     * Helper copied from a variant-2 enemySpriteType sprite; while active, enemies chase it
     * instead of the player.
     */
    public Sprite sidekick;
    /**
     * Frames left of a special effect; when it reaches 0 the sidekick plays script 22, enemies
     * lose flag 3 and a stage kind 4 player returns to idle. Boss variant 4 sets it as well.
     */
    public static int specialTimer;

    /**
     * Pixel limits for the player's horizontal position, -1 for none; setViewBounds fills them
     * from tile columns.
     */
    private int boundLeft = -1;
    private int boundRight = -1;
    /**
     * When set, the camera target is also held half a screen inside the bounds.
     */
    private boolean clampCamera;
    /**
     * Key bit a blocked script waits for (command 46).
     */
    private int awaitedKeyMask = -1;
    /**
     * Enemy index a blocked script waits to see defeated (command 49).
     */
    private int awaitedKill = -1;
    /**
     * Tile column the player is walked to by command 51, -1 when not walking.
     */
    private int walkTargetColumn = -1;
    /**
     * Kills left before the blocked script resumes (command 8); -1 when no count is active.
     */
    private int killsRemaining = -1;
    /**
     * Height of the top and bottom bars; it moves 1 pixel per frame toward letterboxTarget, set by
     * command 53.
     */
    private int letterboxHeight;
    private int letterboxTarget;
    /**
     * Current speech box: its width, frames left to show, the sprite it hangs above (null centers
     * it) and its wrapped lines.
     */
    private int messageWidth;
    private int messageLife;
    private Sprite messageTarget;
    private String[] messageLines;
    /**
     * Stops the player, enemies, items, bullets and power refill in updateFrame while scripts,
     * platforms, decorations and the camera keep running.
     */
    private boolean frozen;
    /**
     * Countdown advanced by updateTimer; when it reaches 0 timerScript starts.
     */
    private int timerCount;
    private int timerScript;
    /**
     * Script that the blocked script waits on (command 12).
     */
    private int waitedScript = -1;
    /**
     * Started once when the boss's health drops below bossHealthThreshold, then reset to -1.
     */
    private int bossHealthScript = -1;
    private int bossHealthThreshold;
    /**
     * Frames of red and white full-screen flashing, which replaces the tile layers while it runs.
     */
    private int flashTimer;
    /**
     * Started once when the player's health drops below playerHealthThreshold, then reset to -1.
     */
    private int playerHealthScript = -1;
    private int playerHealthThreshold;
    /**
     * Selects the player's images and which special attack useSpecial performs; its bit in
     * failMask is set after certain losses.
     */
    public static int stageKind;
    public static Sprite player;
    /**
     * This level's bit of unlockMask, taken at load; script command 54 tests it.
     */
    public static boolean levelFlagSet;
    /**
     * Current level; it also names the /l resource that loadLevel reads.
     */
    public static int levelIndex;
    /**
     * Highest level reached; winning a level at or above it moves it to the next level.
     */
    public static int levelTarget;
    public static int unlockMask;
    public static int failMask;
    /**
     * Per-level bits: 1, 2 and 4 mark the first three collectible slots taken, 8 marks the door
     * state.
     */
    public static byte[] levelStars;
    /**
     * Two bytes per level starting at level 1, so level L uses indices 2L-2 and 2L-1; the value 5
     * marks a byte as done.
     */
    public static byte[] levelProgress;
    public static boolean musicOn;
    /**
     * Added to every enemy's health on load; raised after finishing level 11.
     */
    public static byte difficultyOffset;
    /**
     * statSlotA is the player's maximum health and statSlotB the number of 64-point power units.
     */
    public static int statSlotA;
    public static int statSlotB;
    /**
     * Number of bullets in activeSprites; this class only ever increments it.
     */
    public int spriteCount;
    /**
     * Every bullet made by spawnBullet in this level, in 25 slots; a bullet not in flight stays
     * attached to its parent.
     */
    public Sprite[] activeSprites = new Sprite[25];
    /**
     * Vertical speed per jump step: entries 0 to 7 rise 70 pixels in total and entry 8 is the
     * first downward one, so jumpStep 8 means the start of a fall; the last entry repeats once
     * reached.
     */
    public static final int[] jumpArc = {
            -12,
            -12,
            -10,
            -10,
            -9,
            -7,
            -6,
            -4,
            1,
            2,
            3,
            4,
            5,
            6,
            7,
            8,
            9,
            10
    };
    /**
     * Used instead of jumpArc for a playerType sprite; it needs at least 9 entries because
     * jumpStep is set to 8 directly.
     */
    public static int[] flyArc;
    /**
     * Per-level score split by source, reset by resetLevel.
     */
    public static int killScore;
    public static int coinScore;
    public static int bonusScore;
    /**
     * hideBack skips bg and frontSprites and hideEnemies skips enemies in paintLevel; invincible
     * makes damageSprite ignore the player.
     */
    public static boolean hideBack;
    public static boolean hideEnemies;
    public static boolean invincible;
    /**
     * True in a frame where key 0 (bit 128) was the latest press; useSpecial runs after combat in
     * that frame.
     */
    public static boolean specialPressed;
    /**
     * Frames of screen shake left; paintLevel reads shakeOffsets as x,y pairs from the end
     * backwards.
     */
    private int shakeTimer;
    public static byte[] shakeOffsets;
    /**
     * frameCount at the latest boss attack; boss cooldowns compare against it.
     */
    private int lastBossAttack;
    /**
     * One pause shared by all enemies: while it counts down, every enemy that reaches the chase
     * step returns without moving.
     */
    private int enemyPauseTimer;
    /**
     * Boss decision interval; it reloads to 5 and is checked after decrementing, so a boss may
     * pause every sixth frame.
     */
    private int enemyActionTimer;
    /**
     * Latch so an exitType item hurts only once per contact; cleared when the player no longer
     * touches it.
     */
    private boolean onTrap;
    /**
     * Action scripts chosen at random for bit 64 on the ground; jumpChoicesB is used by a
     * playerType player.
     */
    private static int[] jumpChoicesA = {4, 15, 5, 16};
    private static int[] jumpChoicesB = {4, 5, 9};
    /**
     * Half-size of the box, in pixels, in which the stage kind 1 special freezes enemies.
     */
    private static final int attackRange;
    /**
     * Draws the health bar white for one HUD paint after the player is hurt.
     */
    private boolean damageFlash;

    //hud
    private int shownScore;
    /**
     * Cached score label, rebuilt only when GameCanvas.score differs from shownScore.
     */
    private String scoreText;

    //survival waves
    private int waveIndex;
    /**
     * Next x index into spawnPositions; it advances by 2 per spawned enemy and wraps.
     */
    private int spawnPositionIndex;
    /**
     * Wave counter shown in the announcement.
     */
    private int waveNumber;

    static {
        //attack range
        attackRange = TileMap.tileSize * 8;
    }

    /**
     * Creates a bullet owned by owner: owner.next points to it and its parent points back, and the
     * offsets and velX are stored for attachToParent and later launches. The script index is kept
     * in impactScript so spawnImpact can play the same script on an impact effect. The bullet goes into
     * the next activeSprites slot, whose 25 slots bound how many owners a level can arm.
     */
    public final Sprite spawnBullet(Sprite owner, int offsetX, int offsetY, int velX, boolean active, int script) {
        Sprite bullet = new Sprite(bulletTemplate);
        bullet.impactScript = script;
        owner.next = bullet;
        bullet.parent = owner;
        bullet.start();
        bullet.setScript(script, false);
        bullet.step();
        bullet.computeFrameMetrics();
        bullet.initX = (short) offsetX;
        bullet.initY = (short) offsetY;
        bullet.initVelX = velX;
        bullet.restoreActive = active;
        bullet.attachToParent();

        if (active) {
            bullet.active = true;
        }

        activeSprites[spriteCount++] = bullet;
        return bullet;
    }

    /**
     * Plays the bullet's impact script at the bullet's position on the first idle effect; if all
     * four are busy, no impact is shown.
     */
    public final void spawnImpact(Sprite bullet) {
        for (int i = 0; i < impactEffects.length; i++) {
            Sprite effect = impactEffects[i];
            if (effect.scriptIndex == -1) {
                effect.setScript(bullet.impactScript, false);
                effect.active = true;
                effect.posX = bullet.posX;
                effect.posY = bullet.posY;
                return;
            }
        }
    }

    /**
     * Keeps the canvas used for repaints, progress and end screens; the camera offsets are
     * computed from sw and sh during this construction.
     */
    public Game(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Stops every script by zeroing its program counter, delay and loop count, places the camera
     * 20 pixels short in each axis of the player plus the stored offsets so it scrolls into place,
     * and clears the per-level scores. It leaves paused set; loadLevel calls releaseKeys next to
     * resume.
     */
    public final void resetLevel() {
        for (int i = 0; i < scripts.length; i++) {
            short[] script = scripts[i];
            script[0] = 0;
            script[1] = 0;
            script[2] = 0;
        }
        paused = true;
        cameraX = player.posX + cameraOffsetX - 20;
        cameraY = player.posY + cameraOffsetY - 20;
        frameTime = System.currentTimeMillis();
        coinScore = 0;
        bonusScore = 0;
        killScore = 0;
        specialTimer = 0;
    }

    /**
     * Records the outcome, hands control to a canvas screen and sets finished. result goes to
     * showResult: 27 by default, 31 for winning the boss level, 26 for a loss by a sprite that is
     * not playerType and 25 for a playerType loss, and 28 in the normal ending when this is level
     * 0 or the previous level is not playable. Losing on level 10 or 11 always returns to the
     * menu.
     */
    public final void endLevel(boolean won) {
        int result = 27;
        boolean alternatePlayer = player.spriteId == playerType;
        // Survival mode records no progress: the run's score goes to the top list, score is set to
        // GameCanvas.storyScore and the exit screen shows.
        if (survivalMode) {
            canvas.updateTopScores(GameCanvas.score, true);
            GameCanvas.score = GameCanvas.storyScore;
            finished = true;
            canvas.showExit();
            return;
        }
        boolean toMenu = false;
        if (won) {
            if (levelIndex == bossLevel) {
                failMask = 0;
                result = 31;
            } else if (levelIndex >= levelTarget) {
                levelTarget = levelIndex + 1;
            }
        } else if (levelIndex != 11 && levelIndex != 10) {
            // A loss by a sprite that is not playerType marks this stage kind in failMask, unless
            // at most one of levels 0 to 4 has getLevelState 0, in which case the game goes to the
            // menu instead.
            if (!alternatePlayer) {
                result = 26;
                int openLevels = 0;
                for (int i = 0; i < 5; i++) {
                    if (GameCanvas.getLevelState(i) == 0) {
                        openLevels++;
                    }
                }
                if (openLevels <= 1) {
                    toMenu = true;
                } else {
                    failMask |= 1 << stageKind;
                }
            } else {
                result = 25;
            }
        } else {
            toMenu = true;
        }
        // When the level's last bg sprite is its door and its scriptIndex is not 0, bit 8 is stored
        // and the level's first progress byte set to 5; level 3, for example, writes
        // levelProgress[4].
        int length;
        if ((length = bg.length) > 0
                && bg[length - 1].spriteId == doorType
                && bg[length - 1].scriptIndex != 0) {
            levelStars[levelIndex] |= 8;
            levelProgress[levelIndex + levelIndex - 2] = 5;
        }
        if (toMenu) {
            canvas.stopGame();
            canvas.showMenu();
        } else if (levelIndex == 11) {
            canvas.updateTopScores(GameCanvas.score, false);
            resetGame();
            difficultyOffset++;
            canvas.stopGame();
            canvas.showEnding(true);
        } else if (levelIndex == 10 && !allSlotsFilled()) {
            canvas.updateTopScores(GameCanvas.score, false);
            resetGame();
            canvas.stopGame();
            canvas.showEnding(false);
        } else if (levelIndex == bossLevel) {
            canvas.stopGame();
            canvas.showResult(result);
        } else {
            // Demo mode caps progress at level 1 and raises demoFlag.
            if (GameCanvas.demoMode && levelTarget > 1) {
                levelTarget = 1;
                GameCanvas.demoFlag = true;
            }

            if (levelIndex == 0 || !GameCanvas.isLevelPlayable(levelIndex - 1)) {
                result = 28;
            }
            canvas.stopGame();
            canvas.showResult(result);
        }
        finished = true;
    }

    /**
     * True only when both bytes of each of the first nine levelProgress pairs are 5; pair i sits
     * at 2i and 2i+1, which endLevel and collectItems write for level i+1.
     */
    public static final boolean allSlotsFilled() {
        for (int i = 0; i < 9; i++) {
            int index;
            int status1 = levelProgress[(index = i + i)];
            int status2 = levelProgress[index + 1];
            if (status1 != 5 || status2 != 5) {
                return false;
            }
        }

        return true;
    }

    public static final int getBonusLimit() {
        // Starts at 8, or 5 once levelTarget passes 9, and drops by one for each keySlots level
        // with door bit 8; with levelTarget 3 and two such levels the result is 6.
        int bonusLimit = levelTarget > 9 ? 5 : 8;

        for (int i = 0; i < keySlots.length; ++i) {
            byte slot = keySlots[i];
            if ((levelStars[slot] & 8) != 0) {
                --bonusLimit;
            }
        }

        return bonusLimit;
    }

    public static final int getRemainingCount() {
        // totalCount minus one for each set bit among values 1 and 2 of every levelStars entry,
        // the first two collectible slots; an entry of 3 removes two.
        int n = GameCanvas.totalCount;

        for (int i = 0; i < levelStars.length; i++) {
            int bits;
            if (((bits = levelStars[i] & 3) & 1) != 0) {
                n -= 1;
            }
            if ((bits & 2) != 0) {
                n -= 1;
            }
        }

        return n;
    }

    /**
     * Forgets held keys and resumes updating and painting.
     */
    public final void releaseKeys() {
        heldKeys = 0;
        paused = false;
    }

    /**
     * Forgets held keys and pauses; updateFrame and paintLevel do no level work until releaseKeys.
     */
    public final void pauseInput() {
        heldKeys = 0;
        paused = true;
    }

    //input events
    public final void onKeyPressed(int key) {
        if (key == -7) { //right soft key
            if (pendingMessageScript != -1) {
                skipMessage = true;
            }
            if (survivalMode && waitingForKey) {
                waitingForKey = false;
                frozen = false;
                nextWave();
            }
        }
        if (paused || inputLocked) {
            return;
        }

        pressedKey = keyToMask(key);
        if (awaitedKeyMask == pressedKey) {
            blockingScript = -1;
            awaitedKeyMask = -1;
        }
        heldKeys |= pressedKey;
    }

    /**
     * Removes the key's bit from heldKeys; since keyToMask returns 0 for a disabled key, a key
     * disabled while held keeps its bit until heldKeys is cleared, which commands 2 and 40 do.
     */
    public final void onKeyReleased(int key) {
        if (paused || inputLocked) {
            return;
        }

        int mask = keyToMask(key);
        heldKeys &= ~mask;
    }

    //game level painting
    public final void paintLevel() {
        // Draws back tile layers up to mainLayer, then bg, triggers, enemies, platforms, bullets,
        // sidekick, player, hit and impact effects and items, then the front layers, frontSprites
        // and fg, then the HUD, letterbox bars, speech box and soft-key prompt. Sprites receive
        // the negated view corner as their draw offset.
        if (paused) {
            return;
        }

        // Camera coordinates are view centers, so half the screen is subtracted to get the view's
        // top-left in level pixels; cameraX 300 with sw 240 gives left 180.
        int left = cameraX - (sw >> 1);
        int top = cameraY - (sh >> 1);

        // Clears any earlier translation and moves the origin down by hudHeight so the playfield
        // starts under the HUD.
        g.translate(-g.getTranslateX(), -g.getTranslateY() + hudHeight);

        // Offsets are consumed from the end of shakeOffsets, two entries per frame, so a shake
        // started with length / 2 lasts that many frames.
        if (shakeTimer > 0) {
            shakeTimer--;
            left += shakeOffsets[shakeTimer + shakeTimer];
            top += shakeOffsets[(shakeTimer + shakeTimer + 1)];
        }

        // On the boss level a black band is painted first, underneath everything drawn after it.
        if (levelIndex == bossLevel) {
            g.setColor(0);
            g.fillRect(0, 21, sw, 35);
        }

        // While flashTimer runs, the full-screen color replaces the back layers, and the front
        // layers are skipped further down as well.
        if (flashTimer > 0) {
            //red/white flash
            g.setColor((flashTimer & 1) == 0 ? 0xff0000 : 0xffffff);
            g.fillRect(0, 0, sw, sh);
        } else {
            // Parallax: each layer scrolls by parallaxX / 10 and parallaxY / 10 of the view corner,
            // so 10 moves with the camera and 5 at half speed; drawShiftX and drawShiftY shift it
            // further.
            for (int i = 0; i <= mainLayer; i++) {
                int translateX = left * layers[i].parallaxX / 10;
                int translateY = top * layers[i].parallaxY / 10;
                layers[i].draw(translateX - layers[i].drawShiftX, translateY - layers[i].drawShiftY);
            }
        }

        g.setClip(0, 0, sw, sh);

        if (!hideBack) {
            Sprite.drawVisible(bg, -left, -top, 2);
        }
        Sprite.drawVisible(triggerSprites, -left, -top, 0);
        if (!hideEnemies) {
            Sprite.drawVisible(enemySprites, -left, -top, 1);
        }
        Sprite.drawVisible(platforms, -left, -top, 0);

        for (int i = 0; i < spriteCount; i++) {
            activeSprites[i].draw(-left, -top);
        }

        // The sidekick shows steadily while specialTimer is between 9 and 91 and only on even
        // values outside that range, so it blinks as it appears and as it ends.
        if (sidekick != null
                && sidekick.active
                && ((specialTimer > 8 && specialTimer < 92) || (specialTimer & 1) == 0)) {
            sidekick.draw(-left, -top);
        }

        player.draw(-left, -top);

        //combat images
        if (hitEffect.scriptIndex != -1) {
            // With a recorded victim the effect sits at the victim's vertical middle, since >>
            // binds looser than + and this is (posY + getTopY()) / 2, and jitters by -7 to 8
            // pixels on each axis every frame.
            if (hitVictim != null) {
                hitEffect.posX = hitVictim.posX;
                hitEffect.posY = hitVictim.posY + hitVictim.getTopY() >> 1;
                hitEffect.posX += (random.nextInt() & 15) - 7;
                hitEffect.posY += (random.nextInt() & 15) - 7;
            }
            hitEffect.draw(-left, -top);
        }

        Sprite.drawVisible(impactEffects, -left, -top, 0);
        Sprite.drawVisible(itemSprites, -left, -top, 0);

        // Front layers are skipped during a flash, like the back layers.
        if (flashTimer == 0) {
            for (int i = mainLayer + 1; i < layerCount; i++) {
                int translateX = left * layers[i].parallaxX / 10;
                int translateY = top * layers[i].parallaxY / 10;
                layers[i].draw(translateX - layers[i].drawShiftX, translateY - layers[i].drawShiftY);
            }
        }

        g.setClip(0, 0, sw, sh);

        if (!hideBack) {
            Sprite.drawVisible(frontSprites, -left, -top, 2);
        }
        Sprite.drawVisible(fg, -left, -top, 0);

        paintHud();

        // paintHud moved the origin to the screen top, so the playfield translation and clip are
        // restored before the overlays.
        g.translate(-g.getTranslateX(), -g.getTranslateY() + hudHeight);
        g.setClip(0, 0, sw, sh);

        if (letterboxHeight != 0) {
            g.setColor(0);
            g.fillRect(0, 0, sw, letterboxHeight);
            g.fillRect(0, sh - letterboxHeight, sw, letterboxHeight);
            g.setColor(0xffffff);
            g.drawLine(0, letterboxHeight, sw, letterboxHeight);
            g.drawLine(0, sh - letterboxHeight, sw, sh - letterboxHeight);
        }

        // The box hangs 55 pixels plus its own height above its target, or is centered without
        // one, then is clamped into the screen width and no higher than y 20; width 140 with a
        // target at screen x 10 gives boxX -60, clamped to 0.
        if (messageLife > 0) {
            messageLife--;
            int lineHeight = GMIDlet.fontHeight(0);
            int boxHeight = messageLines.length * lineHeight + 6;
            int boxX = messageTarget != null ? messageTarget.posX - left : hw;
            int boxY = messageTarget != null ? (messageTarget.posY - top - 55) - boxHeight : hh - (boxHeight >> 1);

            if ((boxX -= (messageWidth >> 1)) > sw - messageWidth) {
                boxX = sw - messageWidth;
            }

            if (boxX < 0) {
                boxX = 0;
            }

            if (boxY < 20) {
                boxY = 20;
            }

            // Speech from a sprite sharing the player's spriteId uses that sprite's colorTable
            // entry; every other box is black.
            g.setColor(
                    messageTarget != null && messageTarget.spriteId == player.spriteId
                            ? colorTable[messageTarget.variant]
                            : 0
            );
            g.fillRect(boxX, boxY, messageWidth, boxHeight);

            g.setColor(0x362f2d);
            g.drawRect(boxX, boxY, messageWidth - 1, boxHeight - 1);
            g.drawRect(boxX + 1, boxY + 1, messageWidth - 2, boxHeight - 2);
            g.setColor(0xc7b299);
            g.drawRect(boxX, boxY, messageWidth - 2, boxHeight - 2);

            // Text starts 3 pixels right and 5 pixels down from the box corner, one font line per
            // entry.
            boxX += 3;
            boxY += 5;
            for (int i = 0; i < messageLines.length; i++) {
                GMIDlet.drawString(0, messageLines[i], boxX, boxY, Graphics.TOP | Graphics.LEFT);
                boxY += lineHeight;
            }

            // In survival mode the expiring announcement starts the next wave, just as the right
            // soft key does.
            if (survivalMode && messageLife == 0 && waitingForKey) {
                frozen = false;
                waitingForKey = false;
                nextWave();
            }
        }

        // Text 41 is shown while a message script can be skipped or a survival wave waits for the
        // key.
        if (pendingMessageScript != -1 || waitingForKey) {
            GMIDlet.drawString(1, GameCanvas.texts[41], sw - 1, sh, Graphics.BOTTOM | Graphics.RIGHT);
        }

        GMIDlet.drawImage(26, 2, sh - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    //enter level
    public final void loadLevel() {
        // Builds the level in a fixed order: the /l file (header, properties, front sprites,
        // player, then level objects or survival enemies), then the /b tile layers, then the /bg
        // tile sheet image, reporting progress 0 to 6 to the canvas. Any exception is printed and
        // loading stops where it failed. It ends with input locked until updateFrame's third call.
        try {
            SoundPlayer.stopSound();

            instance = this;

            canvas.serviceRepaints();
            // The bullet template and freeze effect survive across levels only until unloadLevel
            // nulls them; the impact pool is always rebuilt.
            if (bulletTemplate == null) {
                bulletTemplate = new Sprite(GameCanvas.bulletSpriteId);
                bulletTemplate.computeFrameMetrics();
                bulletTemplate.setScript(0, false);
            }

            for (int i = 0; i < impactEffects.length; i++) {
                impactEffects[i] = new Sprite(GameCanvas.impactSpriteId);
            }

            if (freezeEffect == null) {
                freezeEffect = new Sprite(GameCanvas.effectSpriteId);
                freezeEffect.setScript(0, false);
            }

            // Takes this level's bit of unlockMask for script command 54.
            levelFlagSet = (unlockMask & 1 << levelIndex) != 0;
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/l" + levelIndex));
            canvas.setProgress(0, 6);

            // Level header: tile set id naming the /b resource, background palette id and the
            // index of the main layer.
            byte tileSetId = dis.readByte();
            byte backgroundId = dis.readByte();
            mainLayer = dis.readByte();

            // Level properties are key bytes; only key 0 carries a value (the intro script), so
            // any other key consumes only its own byte.
            int propertyCount = dis.readShort();
            while (--propertyCount >= 0) {
                switch (dis.readByte()) {
                    case 0:
                        introScript = dis.readByte();
                        break;
                    default:
                        break;
                }
            }

            canvas.setProgress(1, 6);
            frontSprites = new Sprite[dis.readShort()];
            for (int i = 0; i < frontSprites.length; i++) {
                Sprite sprite;
                (sprite = new Sprite()).readDefinition(dis, false);
                frontSprites[i] = sprite;
            }

            canvas.setProgress(2, 6);
            // Power starts full at statSlotB times 64.
            power = maxPower = statSlotB * 64;

            // A short in the level file is skipped here.
            dis.readShort();

            player = readSprite(dis);
            player.variant = stageKind;
            player.loadImages(stageKind);
            player.stateFlags = 0;
            player.setScript(1, false);
            player.forcedDirection = 1;

            // A playerType player gets its own bullet and the sidekick image as its hit effect;
            // any other player takes its health from statSlotA and may gain a bullet or sidekick
            // through checkSpriteArgument.
            if (player.spriteId == playerType) {
                spawnBullet(player, -20, -29, 8, false, 5);
                hitEffect = new Sprite(GameCanvas.sidekickSpriteId);
            } else {
                player.health = player.maxHealth = statSlotA;
                checkSpriteArgument(player);
                hitEffect = new Sprite(GameCanvas.hitSpriteId);
            }

            canvas.setProgress(3, 6);
            // Survival mode keeps the player between tile columns 3 and 23 with the camera
            // clamped, makes one non-reviving enemy per spawnOrder entry, and freezes play behind
            // a 60-frame announcement that ends with the right soft key or its expiry.
            if (survivalMode) {
                setViewBounds(3, 23, true);
                introScript = -1;
                triggerSprites = bg = fg = itemSprites = platforms = new Sprite[0];
                scripts = new short[0][];
                enemySprites = new Sprite[spawnOrder.length];
                for (int i = 0; i < enemySprites.length; i++) {
                    Sprite enemy = GameCanvas.createSprite(spawnOrder[i]);
                    checkSpriteFlags(enemy);
                    enemy.reviveOnDeath = false;
                    enemy.loadImages(-1);
                    enemySprites[i] = enemy;
                }
                showMessage(null, GameCanvas.textTable[0][29], 140, 60);
                waitingForKey = true;
                frozen = true;
            } else {
                readLevelObjects(dis);
            }

            dis.close();

            canvas.setProgress(4, 6);
            // One patrol counter per enemy, sized once the enemy list is known.
            patrolTimers = new int[enemySprites.length];
            sw = GameCanvas.screenWidth;
            sh = GameCanvas.screenHeight;
            hw = sw >> 1;
            hh = sh >> 1;

            // Tile layers come from /b plus the tile set id, each given a buffer the size of the
            // screen.
            dis = new DataInputStream(getClass().getResourceAsStream("/b" + tileSetId));
            layerCount = dis.readByte();
            layers = new TileMap[layerCount];
            for (int i = 0; i < layerCount; i++) {
                layers[i] = new TileMap(sw, sh);
                layers[i].load(dis);
                layers[i].ensureBuffer(sw, sh);
                layers[i].setBounds(0, 0, 1, 1);
            }

            dis.close();

            canvas.setProgress(5, 6);

            // The first layer's format selects the /bg image set and the level header's background
            // id its palette; the image loads into GMIDlet.images slot 4, which becomes the shared
            // tile sheet with width / tileSize columns.
            backgroundSet = layers[0].format;
            backgroundPalette = backgroundId;
            GMIDlet.images[4] = null;
            DataInputStream dataInput;
            GMIDlet.loadImages(dataInput = new DataInputStream(getClass().getResourceAsStream("/bg" + backgroundSet)),
                    GMIDlet.images,
                    GMIDlet.imageInfo,
                    4,
                    backgroundPalette,
                    false
            );
            dataInput.close();
            TileMap.tileSheet = GMIDlet.images[4];
            TileMap.sheetColumns = TileMap.tileSheet.getWidth() / TileMap.tileSize;
            canvas.setProgress(6, 6);

            for (int i = 0; i < frontSprites.length; i++) {
                Sprite sprite;
                (sprite = frontSprites[i]).start();
                sprite.loadImages(-1);
                sprite.reset();
            }

            // resetLevel leaves the game paused and releaseKeys resumes it with no keys held.
            resetLevel();
            releaseKeys();

            canvas.repaint();

            // With frameCount 0 and started false, updateFrame unlocks input and starts music and
            // the intro script on its third call.
            frameCount = 0;
            started = false;
            inputLocked = true;

            // Camera centers are kept half a screen inside the main layer; a 1000-pixel-wide layer
            // with sw 240 allows cameraX from 120 to 880.
            minCameraX = (sw >> 1);
            minCameraY = (sh >> 1);
            maxCameraX = layers[mainLayer].widthPx - (sw >> 1);
            maxCameraY = layers[mainLayer].heightPx - (sh >> 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives enemySpriteType sprites extras by variant: 0 one bullet, 2 a sidekick copied from the
     * first such sprite (inactive until used), 3 two bullets facing opposite ways whose first pair
     * becomes leftBullet and rightBullet. It is also called for the player, and the stage kind 2
     * special in useSpecial uses the sidekick made here.
     */
    private void checkSpriteArgument(Sprite p) {
        if (p.spriteId != enemySpriteType) {
            return;
        }

        switch (p.variant) {
            case 0:
                spawnBullet(p, -25, -32, 8, false, 2);
                return;
            case 2:
                if (sidekick == null) {
                    Sprite sidekick = new Sprite(p);
                    sidekick.start();
                    sidekick.variant = 2;
                    sidekick.active = false;
                    sidekick.computeFrameMetrics();
                    sidekick.stateFlags = 0;
                    this.sidekick = sidekick;
                    return;
                }
                break;
            case 3: {
                Sprite first = spawnBullet(p, -20, -29, 8, false, 3);
                Sprite second = spawnBullet(p, 20, -30, -8, false, 3);
                if (this.leftBullet == null) {
                    this.leftBullet = first;
                    this.rightBullet = second;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Attribute 0x80 marks a boss and only the first one becomes bossSprite; attribute 0x40 gives
     * a bullet, which updateEnemy fires when the target is within one tile vertically.
     */
    private void checkSpriteFlags(Sprite sprite) {
        if ((sprite.attributes & 0x80) != 0) {
            if (bossSprite == null) {
                bossSprite = sprite;
            }
        }
        if ((sprite.attributes & 0x40) != 0) {
            spawnBullet(sprite, -18, -41, 8, false, 1);
        }
    }

    /**
     * Reads enemies, items, platforms, triggers, bg sprites, fg sprites and scripts in this fixed
     * order, each list preceded by a short count; a change to the level file layout must keep this
     * order.
     */
    private void readLevelObjects(DataInputStream dataInput) throws IOException {
        short n;
        enemySprites = new Sprite[n = dataInput.readShort()];
        bossSprite = null;
        for (int i = 0; i < n; ++i) {
            enemySprites[i] = this.readSprite(dataInput);
            Sprite enemy = enemySprites[i];
            // difficultyOffset raises both current and maximum health, so enemies start full.
            enemy.health += difficultyOffset;
            enemy.maxHealth += difficultyOffset;
            enemy.loadImages(enemy.variant);
            checkSpriteFlags(enemy);
            checkSpriteArgument(enemy);
            // bigEnemyType and chaserType each get a bullet whose speed is enemyAggression as read
            // so far in the file.
            if (enemy.spriteId == bigEnemyType) {
                spawnBullet(enemy, -14, -34, enemyAggression, false, 4);
            } else {
                if (enemy.spriteId == chaserType) {
                    spawnBullet(enemy, -14, -44, enemyAggression, false, 5);
                }
            }
        }

        itemSprites = new Sprite[n = dataInput.readShort()];
        itemStates = new int[n];
        for (int j = 0; j < n; ++j) {
            itemSprites[j] = new Sprite();
            itemSprites[j].readDefinition(dataInput, true);
            itemSprites[j].start();
            itemSprites[j].loadImages(-1);
            itemSprites[j].reset();
            itemSprites[j].setScript(0, false);
            itemStates[j] = -1;
            // A collectible in one of the first three slots starts inactive when its levelStars
            // bit (1, 2 or 4) shows it was taken before.
            if (j < 3 && itemSprites[j].spriteId == collectibleType) {
                itemSprites[j].active = (levelStars[levelIndex] & 1 << j) == 0;
            }
        }

        platforms = new Sprite[n = dataInput.readShort()];
        platformMinY = new int[n];
        for (int k = 0; k < platforms.length; ++k) {
            // Platform record: upper limit tile row, moving flag, speed, a skipped short, then the
            // sprite definition.
            platformMinY[k] = (short) (dataInput.readShort() * TileMap.tileSize);
            boolean moving = dataInput.readBoolean();
            byte speed = dataInput.readByte();
            dataInput.readShort();
            platforms[k] = new Sprite();
            platforms[k].readDefinition(dataInput, true);
            platforms[k].computeFrameMetrics();
            platforms[k].start();
            platforms[k].active = true;
            platforms[k].loadImages(-1);
            platforms[k].reset();
            platforms[k].prevY = platforms[k].posY;
            platforms[k].setScript(0, false);
            platforms[k].walkSpeed = speed;
            //keep the upper limit in platformMinY and the lower one in initY
            if (platforms[k].initY < platformMinY[k]) {
                final int initY = platforms[k].initY;
                platforms[k].initY = (short) platformMinY[k];
                platformMinY[k] = initY;
            }

            // Platforms that are not moving can be started later by script command 11.
            platforms[k].awake = moving;
        }

        triggerSprites = new Sprite[n = dataInput.readShort()];
        for (int i = 0; i < n; ++i) {
            // Trigger record: bullet speed, fire interval, a skipped short, then the definition;
            // the interval primes both the bullet's countdown and its reload value.
            final Sprite trigger = new Sprite();
            final byte velX = dataInput.readByte();
            byte interval;
            Sprite bullet;

            interval = dataInput.readByte();
            dataInput.readShort();

            trigger.readDefinition(dataInput, true);
            trigger.start();
            trigger.loadImages(-1);
            trigger.reset();

            triggerSprites[i] = trigger;

            bullet = this.spawnBullet(this.triggerSprites[i], -10, -15, velX, false, 0);
            bullet.pauseTimer = interval;
            bullet.pauseDuration = interval;
        }

        bg = new Sprite[dataInput.readShort()];
        for (int i = 0; i < bg.length; ++i) {
            bg[i] = new Sprite();
            bg[i].readDefinition(dataInput, false);
            bg[i].start();
            bg[i].loadImages(-1);
            bg[i].reset();
            // The door is only recognized as the last bg sprite; it starts on script 2 when this
            // level's bit 8 is already set, otherwise on script 0.
            if (bg[i].spriteId == doorType && i == bg.length - 1) {
                bg[i].setScript(((levelStars[levelIndex] & 8) == 0) ? 0 : 2, false);
            }
        }

        fg = new Sprite[dataInput.readShort()];
        for (int i = 0; i < fg.length; ++i) {
            fg[i] = new Sprite();
            fg[i].readDefinition(dataInput, false);
            fg[i].start();
            fg[i].loadImages(-1);
            fg[i].reset();
        }

        //script bodies start at index 5; the first slots hold interpreter state
        scripts = new short[dataInput.readShort()][];
        for (int i = 0; i < scripts.length; ++i) {
            // Script length is stored in bytes, so halving gives shorts and 5 header slots are
            // added; 20 bytes make a 15-slot array whose slots 5 to 14 come from the file.
            final short[] array = new short[dataInput.readShort() / 2 + 5];
            for (int j = 5; j < array.length; ++j) {
                array[j] = dataInput.readShort();
            }

            scripts[i] = array;
        }
    }

    private Sprite readSprite(DataInputStream dataInput) throws IOException {
        // Reads one placed sprite: type byte, tile x and y scaled to pixels, then keyed
        // properties. Keys 0 to 3 set this sprite's variant, revival, attributes and active flag;
        // 5 to 11 set the static AI tuning; key 4 and unknown keys read no value.
        Sprite sprite = GameCanvas.createSprite(dataInput.readByte());

        sprite.initX = (short) (dataInput.readShort() * TileMap.tileSize);
        sprite.initY = (short) (dataInput.readShort() * TileMap.tileSize);

        int i = dataInput.readShort();
        while (--i >= 0) {
            switch (dataInput.readByte()) {
                case 0: {
                    sprite.variant = dataInput.readByte();
                    break;
                }
                case 1: {
                    sprite.reviveOnDeath = dataInput.readBoolean();
                    break;
                }
                case 2: {
                    sprite.attributes = dataInput.readShort();
                    break;
                }
                case 3: {
                    sprite.active = dataInput.readBoolean();
                    break;
                }
                case 5: {
                    enemyAggression = dataInput.readByte();
                    break;
                }
                case 6: {
                    guardPoints = dataInput.readByte();
                    break;
                }
                case 7: {
                    chaseDistance = dataInput.readByte();
                    break;
                }
                case 8: {
                    attackChanceA = dataInput.readByte();
                    break;
                }
                case 9: {
                    attackChanceB = dataInput.readByte();
                    break;
                }
                case 10: {
                    attackChanceC = dataInput.readByte();
                    break;
                }
                case 11: {
                    attackChanceD = dataInput.readByte();
                    break;
                }
                default:
                    break;
            }
        }

        sprite.reset();
        return sprite;
    }

    public final void unloadLevel() {
        // Releases this level's images and sprite references and nulls the static sprite fields so
        // loadLevel rebuilds them. It needs a load that got far enough to create the player,
        // hitEffect and the sprite arrays, and finishes with a garbage collection request.
        instance = null;

        player.releaseImages();
        player = null;

        hitEffect.releaseImages();
        hitEffect = null;

        bulletTemplate.releaseImages();
        bulletTemplate = null;

        releaseSprites(enemySprites);
        enemySprites = null;

        releaseSprites(itemSprites);
        itemSprites = null;

        releaseSprites(frontSprites);
        frontSprites = null;

        releaseSprites(bg);
        bg = null;

        releaseSprites(fg);
        fg = null;

        if (freezeEffect != null) {
            freezeEffect.releaseImages();
        }

        freezeEffect = null;

        if (sidekick != null) {
            sidekick.releaseImages();
        }

        sidekick = null;

        if (hitEffect != null) {
            hitEffect.releaseImages();
        }

        hitEffect = null;

        if (bulletTemplate != null) {
            bulletTemplate.releaseImages();
        }

        bulletTemplate = null;

        releaseSprites(impactEffects);
        impactEffects = null;

        layers = null;

        Image[] images = GMIDlet.images;
        TileMap.tileSheet = null;
        images[4] = null;

        System.gc();
    }

    /**
     * Releases each sprite's images and nulls its entry in place; null entries are skipped.
     */
    private void releaseSprites(Sprite[] sprites) {
        for (int i = 0; i < sprites.length; ++i) {
            if (sprites[i] != null) {
                sprites[i].releaseImages();
                sprites[i] = null;
            }
        }
    }

    /**
     * Runs one tick and returns finished. Scripts run first so their commands affect this frame,
     * then platforms, then (unless frozen) input, the player, enemies, items, bullets, combat and
     * pickups, then decorations and the camera, then a repaint. It then waits so a tick takes at
     * least 70 ms.
     */
    public final boolean updateFrame() {
        // The first ticks after loadLevel only count; on the third the loading screen is dropped,
        // input unlocks, music starts and the intro script runs.
        if (!started && frameCount > 1) {
            started = true;
            inputLocked = false;

            canvas.setScreen(null);

            canvas.serviceRepaints();

            //music
            SoundPlayer.playSound(1);

            if (introScript >= 0) {
                startScript(introScript, 0, 0);
            }
        }
        long now = System.currentTimeMillis();
        frameTime = now;
        frameCount += 1;

        // Caps the score at seven digits.
        if (GameCanvas.score > 9999999) {
            GameCanvas.score = 9999999;
        }

        if (!paused) {
            if (letterboxTarget != letterboxHeight) {
                letterboxHeight += ((letterboxTarget > letterboxHeight) ? 1 : -1);
            }

            if (flashTimer > 0) {
                --flashTimer;
            }

            // A kill count reaching 0 releases whichever script is blocked, not only the one that
            // set the count.
            if (killsRemaining == 0 && blockingScript != -1) {
                killsRemaining = -1;
                blockingScript = -1;
            }

            for (int i = 0; i < scripts.length; ++i) {
                runScript(i);
            }

            // Skipping a message stops its script outright; if the script has already ended, the
            // skip request is just dropped.
            if (pendingMessageScript != -1) {
                if (isScriptRunning(scripts[pendingMessageScript])) {
                    if (skipMessage) {
                        messageLife = 0;
                        scripts[pendingMessageScript][0] = 0;
                        pendingMessageScript = -1;
                        skipMessage = false;
                    }
                } else {
                    pendingMessageScript = -1;
                    skipMessage = false;
                }
            }

            // Platforms bounce between their limits: with limits 64 and 160 and speed 2, one at 64
            // gets velY 2 and moves down until posY reaches 160, then gets -2.
            for (int j = 0; j < platforms.length; ++j) {
                if (platforms[j].awake) {
                    platforms[j].step();

                    if (platforms[j].posY <= platformMinY[j]) {
                        platforms[j].velY = platforms[j].walkSpeed;
                    } else {
                        if (platforms[j].posY >= platforms[j].initY) {
                            platforms[j].velY = -platforms[j].walkSpeed;
                        }
                    }
                }
            }

            if (!frozen) {
                // A survival wave ends when no enemy is active.
                if (survivalMode) {
                    boolean cleared = true;
                    for (int k = 0; k < enemySprites.length; k++) {
                        if (enemySprites[k].active) {
                            cleared = false;
                            break;
                        }
                    }
                    if (cleared) {
                        nextWave();
                    }
                }

                if (power < maxPower) {
                    power += 5;
                }

                // Drives the player as if right (bit 1) or left (bit 2) were held until the
                // player's tile column equals the target, then releases the waiting script.
                if (walkTargetColumn != -1) {
                    int column;
                    if ((column = player.posX / TileMap.tileSize) == walkTargetColumn) {
                        pressedKey = 0;
                        heldKeys = 0;
                        walkTargetColumn = -1;
                        blockingScript = -1;
                    } else {
                        heldKeys = pressedKey = ((walkTargetColumn > column) ? 1 : 2);
                    }
                }

                specialPressed = false;
                // Input is ignored while the player is hurt, dying, dead, held by flag 1 or
                // playing animation 20.
                if (!player.hurt && !player.dying && !player.dead && heldKeys != 0 && !player.hasFlag(1) && player.scriptIndex != 20) {
                    if (pressedKey == 128) {
                        specialPressed = true;
                    }
                    handleInput();
                }

                // With no horizontal key held, a jumping or falling player keeps jumpVelX, a
                // grounded one stops unless hurt so knockback continues, and walking returns to
                // idle.
                if ((heldKeys & 0x2) == 0 && (heldKeys & 0x1) == 0) {
                    if (player.stateFlags == 2 || player.stateFlags == 3) {
                        player.velX = jumpVelX;
                    } else if (!player.hurt) {
                        player.velX = 0;
                    }

                    if (player.stateFlags == 1) {
                        player.stateFlags = 0;
                        player.setScript(1, false);
                    }
                }

                updateSprite(player);

                if (sidekick != null) {
                    sidekick.move(false);
                }

                for (int i = 0; i < enemySprites.length; ++i) {
                    final Sprite enemy = enemySprites[i];

                    updateSprite(enemy);

                    // Enemy decisions stop once the player is dying or dead, though enemies still
                    // move and animate through updateSprite.
                    if (!player.dead && !player.dying) {
                        if (enemy.spriteId == bigEnemyType || enemy.spriteId == chaserType) {
                            updateWanderer(enemy);
                        }

                        updateEnemy(i);
                    }
                }

                if (springCooldownTimer > 0) {
                    --springCooldownTimer;
                }

                // springType items with a nonzero pauseDuration toggle between active and inactive
                // every pauseDuration frames.
                for (int i = 0; i < itemSprites.length; ++i) {
                    Sprite item;
                    if ((item = itemSprites[i]).spriteId == springType
                            && item.pauseDuration != 0
                            && --item.pauseTimer <= 0
                    ) {
                        item.pauseTimer = item.pauseDuration;
                        item.active = !item.active;
                    }

                    itemSprites[i].step();
                }

                for (int i = 0; i < fg.length; ++i) {
                    Sprite follower;
                    (follower = fg[i]).step();
                    follower.posX = player.posX + follower.initX;
                    follower.posY = player.posY + follower.initY;
                }

                // A bullet whose advance returns false has ended its flight; it shows an impact
                // and returns to its owner.
                for (int i = 0; i < spriteCount; ++i) {
                    final Sprite bullet = activeSprites[i];
                    if (!bullet.advance()) {
                        spawnImpact(bullet);
                        bullet.attachToParent();
                    }
                }

                for (int i = 0; i < impactEffects.length; ++i) {
                    impactEffects[i].move(false);
                }

                // While specialTimer runs the freeze effect animates; the frame it reaches 0
                // undoes the special's effects.
                if (specialTimer > 0) {
                    if (freezeEffect != null) {
                        freezeEffect.move(false);
                    }

                    if (--specialTimer == 0) {
                        if (sidekick != null) {
                            sidekick.setScript(22, false);
                        }

                        for (int i = 0; i < enemySprites.length; ++i) {
                            enemySprites[i].clearFlag(3);
                        }

                        if (stageKind == 4) {
                            player.stateFlags = 0;
                            player.setScript(1, false);
                        }
                    }
                }

                // Combat runs before pickups, so damage and healing in the same frame apply in
                // that order.
                resolveCombat();
                collectItems();
                hitEffect.step();
                layers[mainLayer].updateObjects(player, enemySprites, this);

                if (specialPressed && specialTimer == 0) {
                    useSpecial();
                }

                // Launched bullets that touch the main layer's tiles stop, show an impact and
                // return to their owner.
                for (int i = 0; i < spriteCount; ++i) {
                    final Sprite bullet = activeSprites[i];
                    if (bullet.pauseActive && layers[mainLayer].anyTileFlag(bullet.getCollisionLeft(), bullet.getCollisionTop(), bullet.getCollisionRight(), bullet.getCollisionBottom(), 1)) {
                        spawnImpact(bullet);
                        bullet.attachToParent();
                    }
                }

                int overlapLeft;
                // Bounds push the player back inside by the overlap; with boundLeft 48 and the
                // player's left edge at 40 it moves 8 pixels right.
                if (boundLeft != -1 && (overlapLeft = boundLeft - player.getLeft()) > 0) {
                    player.posX += overlapLeft;
                }

                int overlapRight;
                if (boundRight != -1 && (overlapRight = player.getRight() - boundRight) > 0) {
                    player.posX -= overlapRight;
                }

                // Health-threshold scripts fire once each, then their index is cleared.
                if (bossHealthScript != -1 && bossSprite.health < bossHealthThreshold) {
                    startScript(bossHealthScript, 0, 0);
                    bossHealthScript = -1;
                }

                if (playerHealthScript != -1 && player.health < playerHealthThreshold) {
                    startScript(playerHealthScript, 0, 0);
                    playerHealthScript = -1;
                }
            }

            // Decorations keep animating even while frozen.
            for (int i = 0; i < frontSprites.length; ++i) {
                frontSprites[i].step();
            }

            for (int i = 0; i < bg.length; ++i) {
                bg[i].step();
            }

            // A playerType player is kept centered; any other player is led by a quarter screen in
            // its facing direction.
            if (cameraFollow) {
                if (player.spriteId == playerType) {
                    cameraTargetX = player.posX;
                } else {
                    cameraTargetX = player.posX + ((player.direction == 1) ? (sw >> 2) : ((-sw) >> 2));
                }
            }

            if (clampCamera) {
                if (boundLeft != -1) {
                    int minTargetX = boundLeft + hw;
                    if (cameraTargetX < minTargetX) {
                        cameraTargetX = minTargetX;
                    }
                }
                if (boundRight != -1) {
                    int maxTargetX = boundRight - hw;
                    if (cameraTargetX > maxTargetX) {
                        cameraTargetX = maxTargetX;
                    }
                }
            }

            // The camera snaps when closer than cameraSpeed, otherwise moves cameraSpeed, or twice
            // that when more than half a screen away: speed 10, sw 240 and 200 pixels to go moves
            // 20. The result is clamped to the camera limits.
            int deltaX;
            if ((deltaX = cameraTargetX - cameraX) != 0) {
                int distance;
                if ((distance = Math.abs(deltaX)) < cameraSpeed) {
                    cameraX = cameraTargetX;
                } else {
                    int step = (distance > sw / 2) ? (2 * cameraSpeed) : cameraSpeed;
                    if (deltaX > 0) {
                        cameraX += step;
                    } else {
                        cameraX -= step;
                    }
                }

                if (cameraX < minCameraX) {
                    cameraX = minCameraX;
                } else {
                    if (cameraX > maxCameraX) {
                        cameraX = maxCameraX;
                    }
                }
            }

            if (cameraFollow) {
                // The vertical target is posY plus half of frameOffsets[0].
                cameraTargetY = player.posY + (player.frameOffsets[0] >> 1);
            }

            int deltaY;
            if ((deltaY = cameraTargetY - cameraY) != 0) {
                int distance;
                if ((distance = Math.abs(deltaY)) < cameraSpeed) {
                    cameraY = cameraTargetY;
                } else {
                    int step = (distance > sh / 2) ? (2 * cameraSpeed) : cameraSpeed;
                    if (deltaY > 0) {
                        cameraY += step;
                    } else {
                        cameraY -= step;
                    }
                }

                if (cameraY < minCameraY) {
                    cameraY = minCameraY;
                }
                if (cameraY > maxCameraY) {
                    cameraY = maxCameraY;
                }
            }

            // Each layer's view follows the camera corner scaled by its parallax factors.
            for (int i = 0; i < layerCount; ++i) {
                layers[i].moveView(layers[i].parallaxX * (cameraX - sw / 2) / 10, layers[i].parallaxY * (cameraY - sh / 2) / 10);
            }

            if (player.dead) {
                endLevel(false);
            }

            canvas.repaint();
            canvas.serviceRepaints();
        }

        long delay;
        // Waits for what remains of 70 ms; a tick that took 30 ms waits 40, and a late tick only
        // yields.
        if ((delay = now + 70L - System.currentTimeMillis()) > 0L) {
            synchronized (this) {
                try {
                    wait(delay);
                } catch (InterruptedException ex) {
                }
            }
        } else {
            Thread.yield();
        }

        return finished;
    }

    /**
     * Applies the horizontal move first, letting the main layer push the sprite out of walls, then
     * the vertical move with collision checked in the direction of travel. A collision ends a fall
     * (state 3 becomes idle) and turns a rising jump (state 2) into a fall from step 8, the first
     * downward entry of the arc.
     */
    private void moveSprite(Sprite p, int dx, int dy) {
        if (dx != 0) {
            p.posX += dx;
            layers[mainLayer].resolveMovement(p);
        }
        p.posY += dy;

        boolean landed = layers[mainLayer].resolveCollision(p, dy < 0, dy > 0);

        if (p.stateFlags == 3 && landed) {
            p.stateFlags = 0;
            p.setScript(1, false);
            p.velX = 0;
        }

        if (p.stateFlags == 2 && landed) {
            p.stateFlags = 3;
            p.jumpStep = 8;
        }
    }

    /**
     * Per-frame physics and state for the player and each enemy, in this order: revival, jump arc,
     * movement, dying countdown, platform landing, ground probe, end-of-animation cleanup, then
     * the hitbox update.
     */
    private void updateSprite(Sprite p) {
        // A dead sprite with respawnTimer running returns to its initial state and becomes active
        // when the timer reaches 0.
        if (p.dead && p.respawnTimer > 0 && --p.respawnTimer == 0) {
            p.dead = false;
            p.reset();
            p.stateFlags = 0;
            p.spareD = 0;
            p.setScript(1, false);
            p.active = true;
        }

        if (!p.active) {
            return;
        }

        // State 5 sprites stand still while their action plays.
        if (p.stateFlags == 5) {
            p.velX = 0;
        }
        // The speed for this frame is array[jumpStep], and jumpStep stops at the last entry so a
        // long fall keeps that speed.
        if (p.stateFlags == 2 || p.stateFlags == 3) {
            int[] array = (p.spriteId == playerType) ? flyArc : jumpArc;
            // A queued second jump starts when the first reaches step 8, restarting the arc with
            // script 11.
            if (p == player && p.jumpStep == 8 && jumpQueued) {
                jumpQueued = false;
                p.jumpStep = 0;
                p.setScript(11, false);
            }
            int velY = array[p.jumpStep];
            if (p.jumpStep < array.length - 1) {
                p.jumpStep += 1;
            }
            p.velY = velY;
            // When animation 2 reaches the downward part it is marked finished, so the code below
            // switches to script 3.
            if (p.scriptIndex == 2 && velY > 0) {
                p.scriptIndex = -1;
            }
            if (p.scriptIndex == -1) {
                int script = 3;
                switch (p.stateFlags) {
                    case 0:
                        script = 1;
                        break;
                    case 1:
                        script = 0;
                        break;
                    default:
                        break;
                }
                p.setScript(script, false);
            }
        }

        p.move(false);
        int velX = p.velX;

        // In the air, movement uses velX reduced by 2 toward zero while p.velX itself is kept;
        // velX 6 moves 4 pixels.
        if (p.stateFlags == 2 || p.stateFlags == 3) {
            if (velX > 0) {
                velX -= 2;
            } else {
                if (velX < 0) {
                    velX += 2;
                }
            }
        }

        moveSprite(p, velX, p.velY);

        // A dying sprite whose death animation ended waits 40 frames and then becomes dead; it
        // stays active only with attribute 0x80, and with reviveOnDeath it revives after 50 more
        // frames through the block above.
        if (p.dying && p.scriptIndex == -1) {
            p.velX = 0;

            if (p.respawnTimer == 0) {
                p.respawnTimer = 40;
            } else {
                if (--p.respawnTimer == 0) {
                    p.hurt = false;
                    p.dying = false;
                    p.dead = true;
                    p.setScript(1, false);
                    p.active = ((p.attributes & 0x80) != 0);
                    if (p.reviveOnDeath) {
                        p.respawnTimer = 50;
                    }
                }
            }
        }

        for (int i = 0; i < platforms.length; ++i) {
            checkPlatformCollision(p, i);
        }

        //start falling when there is no ground right below
        if (p.stateFlags != 2 && p.stateFlags != 3 && !p.moved && !p.attackPending) {
            // Probes one pixel below; a sprite with nothing underneath starts falling at step 8,
            // the first downward step. moved and attackPending skip the probe.
            int posY = p.posY;
            p.posY++;
            if (!layers[mainLayer].resolveCollision(p, false, true)) {
                p.stateFlags = 3;
                p.jumpStep = 8;
                p.setScript(3, false);
            }

            p.posY = posY;
        }

        // hitTarget lasts a single frame; updateEnemy and handleInput set it again when needed.
        p.hitTarget = false;

        // When an animation finishes, a pending attack calls beginPause on this sprite's bullets
        // with a cooldown of 50 for playerType, 15 for any other player, or guardPoints for
        // bigEnemyType and chaserType, and state 5 returns to idle.
        if (p.scriptIndex == -1) {
            if (p.attackPending) {
                for (int i = 0; i < spriteCount; ++i) {
                    if (activeSprites[i].parent == p) {
                        activeSprites[i].beginPause();
                        if (p.spriteId == playerType) {
                            activeSprites[i].lifeTimer = 50;
                        } else if (p == player) {
                            activeSprites[i].lifeTimer = 15;
                        } else {
                            if (p.spriteId == bigEnemyType || p.spriteId == chaserType) {
                                activeSprites[i].lifeTimer = guardPoints;
                            }
                        }
                    }
                }
                p.attackPending = false;
                if (p.stateFlags == 5) {
                    p.stateFlags = 0;
                }
            }

            // Other sprites then go back to their state's script: 7 for state 4, 0 for walking, 1
            // otherwise outside jumps; bigEnemyType and chaserType are left to updateWanderer.
            p.hurt = false;
            if (p.spriteId != bigEnemyType && p.spriteId != chaserType) {
                if (p.stateFlags == 4) {
                    p.setScript(7, false);
                } else if (p.stateFlags == 1) {
                    p.setScript(0, false);
                } else {
                    if (p.stateFlags != 3 && p.stateFlags != 2) {
                        p.stateFlags = 0;
                        p.setScript(1, false);
                        p.velX = 0;
                    }
                }
            }
        }

        if (p.scriptIndex == 20) {
            p.computeBoundsDirect();
        } else if (p.spriteId == chaserType) {
            p.computeBoundsRotated();
        } else {
            p.computeBoundsScaled();
        }
    }

    /**
     * Lands a sprite on a platform it crossed this frame: it overlaps horizontally and the sign of
     * sprite-minus-platform height changed or reached zero. Only a sprite moving down or level is
     * snapped; a sprite going 100 to 112 against a platform going 110 to 110 gives 2 times -10,
     * below zero, so it lands at 110.
     */
    private void checkPlatformCollision(Sprite sprite, int index) {
        final Sprite platform = platforms[index];
        if (sprite.getLeft() <= platform.getRight() && sprite.getRight() >= platform.getLeft()) {
            if ((sprite.posY - platform.posY) * (sprite.prevY - platform.prevY) > 0) {
                return;
            }
            if ((sprite.posY - sprite.prevY) >= 0) {
                // moved tells updateSprite's ground probe and updateEnemy that the sprite is on a
                // platform.
                sprite.moved = true;
                moveSprite(sprite, 0, platform.posY - sprite.posY);
                if (sprite.stateFlags == 2 || sprite.stateFlags == 3) {
                    sprite.stateFlags = 0;
                    sprite.setScript(1, false);
                }
            }
        }
    }

    /**
     * Chooses one enemy's action for this frame. Checks run in order: wake rules, boss recovery,
     * state gate, idle rhythm, stun and attack start, windup, shared pause, patrol, boss pause,
     * then plain chasing with an optional jump or drop and patrols started at walls. Each branch
     * that returns leaves the rest for the next frame.
     */
    private void updateEnemy(int index) {
        final Sprite enemy = enemySprites[index];
        // Enemies chase the sidekick instead of the player while it is active.
        final Sprite target = (sidekick != null && sidekick.active) ? sidekick : player;

        if (!enemy.active || enemy.dead || enemy.dying || enemy.hurt) {
            return;
        }

        // Flag 1 holds an enemy still; the stage kind 1 special sets it.
        if (enemy.hasFlag(1)) {
            enemy.velX = 0;
            return;
        }

        int dx = target.posX - enemy.posX;
        int dy = target.posY - enemy.posY;
        // A sleeping enemy wakes only through its attribute bits: 0x8 needs it on screen, 0x10
        // needs the target within one tile vertically, and with both bits both must hold. Without
        // either it sleeps until a script or damage wakes it.
        if (!enemy.awake) {
            boolean awake = false;

            if ((enemy.attributes & 0x8) != 0) {
                awake = true;
                if (!isOnScreen(enemy)) {
                    return;
                }
            }

            if ((enemy.attributes & 0x10) != 0) {
                awake = true;
                if (dy > TileMap.tileSize || dy < -TileMap.tileSize) {
                    return;
                }
            }

            if (!awake) {
                return;
            }

            enemy.awake = true;
        }

        boolean boss = enemy.spriteId == enemySpriteType && (enemy.attributes & 0x80) != 0;

        // A variant-4 boss in state 5 recovers 20 frames after its attack and clears the player's
        // flag 2 so its animation 20 attack can hit again; otherwise a variant-1 boss releases the
        // player's flag 1, which blocks input, 50 frames after its attack.
        if (boss) {
            if (enemy.variant == 4 && enemy.stateFlags == 5 && frameCount - lastBossAttack > 20) {
                enemy.setScript(1, false);
                enemy.velX = 0;
                enemy.stateFlags = 0;
                player.clearFlag(2);
            } else {
                if (enemy.variant == 1 && frameCount - lastBossAttack > 50) {
                    player.clearFlag(1);
                }
            }
        }

        // Only idle or walking enemies make new decisions.
        if (enemy.stateFlags != 0 && enemy.stateFlags != 1) {
            return;
        }

        if (enemy.isAttacking()) {
            return;
        }

        // Non-boss enemies alternate acting and idling: at -11 the timer reloads to 22 to 29, then
        // the values -1 to -10 give ten idle frames.
        if ((enemy.attributes & 0x80) == 0) {
            enemy.idleTimer--;

            if (enemy.idleTimer < -10) {
                enemy.idleTimer = 22 + (random.nextInt() & 7);
            }

            if (enemy.idleTimer < 0) {
                enemy.stateFlags = 0;

                if (enemy.scriptIndex != 1) {
                    enemy.setScript(1, false);
                }

                enemy.velX = 0;
                return;
            }
        }

        // windupTimer 0 means no windup is running, so a new attack may begin.
        if (enemy.windupTimer == 0) {
            if (boss) {
                final int elapsed = frameCount - lastBossAttack;
                // Boss attacks by variant with cooldowns since lastBossAttack: 0 fires its bullet
                // after 70 frames if not in flight, 1 holds the player after 130, 3 plays script
                // 19 after 80, 4 charges toward the target after 80 and starts specialTimer.
                if (enemy.variant == 0) {
                    if (!enemy.next.pauseActive && elapsed > 70) {
                        lastBossAttack = frameCount;
                        enemy.setScript(18, false);
                        enemy.attackPending = true;
                        enemy.stateFlags = 5;
                        enemy.velX = 0;
                        return;
                    }
                } else {
                    if (enemy.variant == 1 && elapsed > 130) {
                        lastBossAttack = frameCount;
                        enemy.stateFlags = 5;
                        enemy.setScript(17, false);
                        player.setFlag(1);
                        enemy.velX = 0;
                        player.velX = 0;
                        return;
                    }
                    if (enemy.variant == 3 && elapsed > 80) {
                        lastBossAttack = frameCount;
                        enemy.setScript(19, false);
                        enemy.attackPending = true;
                        enemy.stateFlags = 5;
                        enemy.velX = 0;
                        return;
                    }
                    if (enemy.variant == 4 && elapsed > 80) {
                        lastBossAttack = frameCount;
                        enemy.forcedDirection = ((dx > 0) ? 1 : 3);
                        enemy.setScript(20, false);
                        enemy.stateFlags = 5;
                        specialTimer = 20;
                        return;
                    }
                }
            }

            // A 0x40 shooter starts a windup when its bullet is idle and the target is within a
            // tile vertically; other enemies start one when their attack box reaches the target,
            // ending any patrol.
            if ((enemy.attributes & 0x40) != 0 && !enemy.next.pauseActive) {
                if (dy < TileMap.tileSize && dy > -TileMap.tileSize) {
                    startWindup(enemy);
                    enemy.attackPending = true;
                    return;
                }
            } else if (enemy.overlapsBounds(target)) {
                startWindup(enemy);
                patrolTimers[index] = 0;
            }
        }

        // Windup countdown: at 0 the enemy faces the target and fires with script 15 if an attack
        // is pending, otherwise plays script 4 or 5 at random.
        if (enemy.windupTimer != 0) {
            if (--enemy.windupTimer == 0) {
                enemy.velX = 0;
                if (enemy.attackPending) {
                    enemy.forcedDirection = ((dx > 0) ? 1 : 3);
                    enemy.setScript(15, false);
                    enemy.attackPending = true;
                    return;
                }
                enemy.setScript(4 + Math.abs(random.nextInt()) % 2, false);
            }
            return;
        }

        if (enemyPauseTimer > 0) {
            if (--enemyPauseTimer == 0) {
                enemy.awake = true;
            }
            return;
        }

        int patrol;
        // Patrols end when the target comes within a tile vertically and half a screen
        // horizontally.
        if ((patrol = patrolTimers[index]) != 0) {
            if (dy < TileMap.tileSize && dy > -TileMap.tileSize && dx < hw && dx > -hw) {
                patrolTimers[index] = 0;
                return;
            }

            if (enemy.stateFlags != 1) {
                enemy.stateFlags = 1;
                enemy.setScript(0, false);
            } else {
                layers[mainLayer].snapToGround(enemy);
                if (enemy.velX == 0 || enemy.prevX == enemy.posX) {
                    // A blocked enemy reverses and starts a 40-frame leg the other way.
                    patrolTimers[index] = ((patrol > 0) ? -40 : 40);
                    patrol = patrolTimers[index];
                }
            }

            enemy.velX = ((patrol > 0) ? enemy.walkSpeed : -enemy.walkSpeed);
            enemy.forcedDirection = ((enemy.velX > 0) ? 1 : 3);

            int previous = patrol;
            if (patrol > 0) {
                --patrol;
            } else {
                ++patrol;
            }

            // A finished leg turns into a 40-frame leg in the opposite direction, so only the
            // target coming near stops a patrol.
            if (patrol == 0) {
                //patrol loop
                patrol = ((previous > 0) ? -40 : 40);
            }

            patrolTimers[index] = patrol;
            return;
        }

        // A boss may pause for 25 frames with 30 percent chance at each check.
        if (boss && enemyActionTimer-- <= 0) {
            enemyActionTimer = 5;
            if (Math.abs(random.nextInt()) % 100 < 30) {
                enemy.velX = 0;
                enemy.stateFlags = 0;
                enemy.setScript(1, false);
                enemyPauseTimer = 25;
                return;
            }
        }

        enemy.velX = 0;
        enemy.forcedDirection = ((dx > 0) ? 1 : 3);

        // Chases with a 10-pixel dead zone; enemies without attribute 0x2 are kept on the ground.
        if (dx > 10) {
            enemy.velX = enemy.walkSpeed;
            if ((enemy.attributes & 0x2) == 0) {
                layers[mainLayer].snapToGround(enemy);
            }
        } else {
            if (dx < -10) {
                enemy.velX = -enemy.walkSpeed;
                if ((enemy.attributes & 0x2) == 0) {
                    layers[mainLayer].snapToGround(enemy);
                }
            }
        }

        if (enemy.velX != 0) {
            enemy.stateFlags = 1;
            if (enemy.scriptIndex != 0) {
                enemy.setScript(0, false);
            }
        } else {
            enemy.stateFlags = 0;
            if (enemy.scriptIndex != 1) {
                enemy.setScript(1, false);
            }
        }

        // Attribute 0x1 enemies jump when a grounded target is more than 20 pixels higher and
        // there is room for a 70-pixel rise; half the time the jump is straight up.
        if ((enemy.attributes & 0x1) != 0
                && target.stateFlags != 2
                && target.stateFlags != 3
                && dy < -20
                && layers[mainLayer].hasCeilingAbove(enemy, 70)
        ) {
            if ((random.nextInt() & 0x1) == 0) {
                enemy.velX = 0;
            }

            enemy.jumpStep = 0;
            enemy.setScript(2, false);
            enemy.stateFlags = 2;
            return;
        }

        // Attribute 0x4 enemies set velY 1 and hitTarget when the target is more than 10 pixels
        // lower, the same pair the player's down key sets in state 4.
        if ((enemy.attributes & 0x4) != 0 && dy > 10) {
            enemy.velY = 1;
            enemy.hitTarget = true;
        }

        // An idle, non-boss enemy not on a platform facing a wall starts a 20-frame patrol in a
        // random direction.
        if (enemy.stateFlags == 0
                && (enemy.attributes & 0x80) == 0
                && patrol == 0
                && !enemy.moved
                && target.stateFlags != 2
                && target.stateFlags != 3
                && layers[mainLayer].wallAhead(enemy)
        ) {
            patrolTimers[index] = ((random.nextInt() & 0x1) == 0) ? 20 : -20;
        }
    }

    /**
     * Decides a new action when a bigEnemyType or chaserType sprite finishes an animation. Near
     * the level's side edges (3 tiles) the edge is ignored half the time, otherwise the roll is
     * halved. Close to the player the thresholds are cumulative: attackChanceA 20 and
     * attackChanceB 35 give 20 percent script 4 and 15 percent script 5. Far away, or at an edge,
     * it shoots with script 15 below attackChanceC or runs toward the player in state 6 below
     * attackChanceD; otherwise it idles.
     */
    private void updateWanderer(Sprite enemy) {
        int dx = enemy.posX - player.posX;
        if (enemy.scriptIndex == -1) {
            if (enemy.awake) {
                boolean nearEdge = enemy.posX < 3 * TileMap.tileSize || enemy.posX > layers[mainLayer].widthPx - 3 * TileMap.tileSize;
                int roll = Math.abs(random.nextInt()) % 100;
                enemy.forcedDirection = dx > 0 ? 3 : 1;

                if (nearEdge && roll < 50) {
                    nearEdge = false;
                }

                if (nearEdge) {
                    roll /= 2;
                }

                if (Math.abs(dx) < chaseDistance && !nearEdge) {
                    if (roll < attackChanceA) {
                        enemy.velX = 0;
                        enemy.setScript(4, false);
                        return;
                    }

                    if (roll < attackChanceB) {
                        enemy.velX = 0;
                        enemy.setScript(5, false);
                        return;
                    }
                } else {
                    if (!enemy.next.pauseActive && roll < attackChanceC) {
                        enemy.velX = 0;
                        enemy.setScript(15, false);
                        enemy.attackPending = true;
                        return;
                    }
                    if (roll < attackChanceD) {
                        enemy.stateFlags = 6;
                        enemy.setScript(0, false);
                        enemy.velX = ((dx > 0) ? -enemy.walkSpeed : enemy.walkSpeed);
                        return;
                    }
                }
            }

            enemy.setScript(1, false);
            enemy.velX = 0;
        }
    }

    /**
     * Starts a windup of windup plus 1 frames counted in windupTimer; windup 5 gives an attack after
     * 6 frames.
     */
    private void startWindup(Sprite enemy) {
        enemy.stateFlags = 0;
        enemy.setScript(1, false);
        enemy.windupTimer = enemy.windup;
        enemy.windupTimer += 1;
        enemy.velX = 0;
    }

    /**
     * Applies damage and returns true only when it defeats the target. A hurt target is ignored
     * until its hurt animation ends, and bigEnemyType, chaserType and playerType sprites playing
     * animation 15 take no damage. A defeated sprite plays script 14 and becomes dying; a
     * surviving one turns to direction and is pushed 6 pixels per frame away from that side.
     */
    private boolean damageSprite(Sprite target, int damage, int direction) {
        if (invincible && target == player) {
            return false;
        }

        // A playerType player triggers a screen shake whenever damage above 1 is dealt.
        if (target.spriteId != bigEnemyType && target.spriteId != chaserType && target.spriteId != playerType
                || target.scriptIndex != 15) {
            if (player.spriteId == playerType && damage > 1) {
                shakeTimer = shakeOffsets.length >> 1;
            }
            if (target.hurt) {
                return false;
            }
            if (target == player) {
                damageFlash = true;
            }
            target.clearFlag(1);
            target.windupTimer = 0;
            target.attackPending = false;
            target.awake = true;
            target.forcedDirection = direction;
            target.health -= damage;
            if (target.health <= 0) {
                //on level 3 a defeated variant-2 enemy is replaced by the last enemy of the level
                if (levelIndex == 3 && target != player && target.spriteId == enemySpriteType
                        && target.variant == 2 && (target.attributes & 0x80) == 0) {
                    target.active = false;
                    Sprite replacement;
                    (replacement = enemySprites[enemySprites.length - 1]).posX = target.posX;
                    replacement.posY = target.posY;
                    replacement.active = true;
                    replacement.forcedDirection = target.forcedDirection;
                    // The replacement, not the defeated enemy, receives the death script below.
                    target = replacement;
                    replacement.dead = false;
                    target.respawnTimer = 0;
                }
                target.setScript(14, false);
                target.dying = true;
                target.velX = 0;
                return true;
            }
            // direction 1 gives velX -6 and direction 3 gives +6; bigEnemyType and chaserType hit
            // for more than 1 play script 17 instead of 13.
            int script = 13;
            if ((target.spriteId == bigEnemyType || target.spriteId == chaserType) && damage > 1) {
                script = 17;
            }
            target.velX = target.forcedDirection == 1 ? -6 : 6;
            target.setScript(script, false);
            target.hurt = true;
            return false;
        }
        return false;
    }

    /**
     * Tests whether source's attack box hits target and applies damage. An ordinary attack sets
     * looped so one animation hits only once; animation 20 instead marks each victim with flag 2,
     * deals 2 damage and hits each victim once. The target is turned to face the source.
     */
    private boolean checkHit(Sprite source, Sprite target, boolean markHit) {
        if (!source.collidable || source.looped || target.dying || target.dead || target.hurt) {
            return false;
        }

        if (!source.overlapsBounds(target)) {
            return false;
        }

        int damage = 1;
        if (source.scriptIndex == 20) {
            if (target.hasFlag(2)) {
                return false;
            }
            target.setFlag(2);
            damage = 2;
        } else {
            source.looped = true;
        }

        if (markHit) {
            //center impact effect on source
            int script = 0;

            // Against a playerType player the effect follows the victim and picks script 0 or 1 at
            // random.
            if (player.spriteId == playerType) {
                hitVictim = target;
                script = (random.nextInt() & 0x1);
            }

            hitEffect.setScript(script, false);
            hitEffect.posX = source.posX + (source.getHitboxLeftOffset() + source.getHitboxRightOffset() >> 1);
            hitEffect.posY = source.posY + (source.getHitboxTopOffset() + source.getHitboxBottomOffset() >> 1);
        }

        return damageSprite(target, damage, ((source.direction == 1) ? 3 : 1));
    }

    /**
     * Adds the enemy's score and counts the kill toward command 49 and command 8 waits.
     */
    private void onEnemyDefeated(int index) {
        int score = getScoreValue(enemySprites[index]);
        GameCanvas.score += score;
        killScore += score;

        if (awaitedKill == index) {
            blockingScript = -1;
            awaitedKill = -1;
        }
        if (killsRemaining > 0) {
            killsRemaining -= 1;
        }
    }

    /**
     * Melee both ways first, then bullets; a player in state 5 cannot be hit by enemy bodies.
     */
    private void resolveCombat() {
        for (int i = 0; i < enemySprites.length; ++i) {
            final Sprite enemy;
            if ((enemy = enemySprites[i]).active) {
                //player attacks enemies
                if (checkHit(player, enemy, true)) {
                    onEnemyDefeated(i);
                }

                //enemy attacks player
                if (player.stateFlags != 5 && checkHit(enemy, player, player.spriteId == playerType)) {
                    showTaunt(enemy);
                }
            }
        }

        for (int i = 0; i < spriteCount; ++i) {
            Sprite bullet;
            if (!(bullet = activeSprites[i]).pauseActive) {
                continue;
            }

            final Sprite parent;

            // Player bullets hit the first live enemy they touch for 3 damage with variant 0,
            // otherwise 2; 4 minus direction swaps 1 and 3.
            if ((parent = bullet.parent) == player) {
                for (int j = 0; j < enemySprites.length; ++j) {
                    final Sprite enemy;
                    if ((enemy = enemySprites[j]).active && !enemy.dead && !enemy.dying && enemy.collidesWith(bullet)) {
                        if (damageSprite(enemy, player.variant == 0 ? 3 : 2, 4 - bullet.direction)) {
                            onEnemyDefeated(j);
                        }

                        spawnImpact(bullet);
                        bullet.attachToParent();
                        break;
                    }
                }
            } else {
                //enemy bullet hits player
                if (player.collidesWith(bullet)) {
                    int damage = 1;

                    //determine damage based on attack type
                    if (parent.spriteId == chaserType) {
                        damage = 2;
                    } else {
                        if (parent.spriteId == bigEnemyType) {
                            damage = 3;
                        }
                    }

                    if (damageSprite(player, damage, 4 - bullet.direction)) {
                        showTaunt(bullet.parent);
                    }

                    spawnImpact(bullet);
                    bullet.attachToParent();
                }
            }
        }
    }

    /**
     * Shows one of entries 12 to 14 of text table 2 above the source when it defeats the player;
     * bosses say nothing.
     */
    private void showTaunt(Sprite source) {
        if (source == null || (source.attributes & 0x80) != 0) {
            return;
        }

        showMessageFromTable(source, 2, 12 + (Math.abs(random.nextInt()) % 3), 130, 70);
    }

    /**
     * Resolves contact with each active item; taken items are deactivated at the end, while
     * springs, exits and coins at full health stay.
     */
    private void collectItems() {
        for (int i = 0; i < itemSprites.length; i++) {
            final Sprite item;
            if ((item = itemSprites[i]).active) {
                final int spriteId = item.spriteId;
                if (player.collidesWith(item)) {
                    // A coin refills health and scores 10, and is left in place when health is
                    // already full.
                    if (spriteId == coinType) {
                        if (player.health >= player.maxHealth) {
                            continue;
                        }

                        player.health = player.maxHealth;

                        int score = 0;
                        GameCanvas.score += (score = 10);
                        coinScore += score;
                    } else {
                        // A spring hurts at most every 6 frames and pushes the player 4 pixels
                        // against its facing each frame of contact.
                        if (spriteId == springType) {
                            if (springCooldownTimer == 0) {
                                springCooldownTimer = 6;
                                damageSprite(player, 1, player.direction);
                            }

                            moveSprite(player, (player.direction == 1 ? -4 : 4), 0);
                            continue;
                        } else {
                            // An exit item hurts once per contact and bounces the player into a
                            // jump.
                            if (spriteId == exitType) {
                                if (!onTrap && !player.dead && !player.dying) {
                                    onTrap = true;
                                    damageSprite(player, 1, player.direction);
                                    player.stateFlags = 0;
                                    startJump();
                                }
                                continue;
                            } else {
                                // Collectible variant 2 scores 100 and advances the script timer;
                                // others score 500 and variant 0 raises maximum health by one,
                                // variant 1 power by one unit of 64.
                                if (spriteId == collectibleType) {
                                    if (item.variant == 2) {
                                        int score = 0;
                                        GameCanvas.score += (score = 100);
                                        coinScore += score;
                                        updateTimer();
                                    } else {
                                        int score = 0;
                                        GameCanvas.score += (score = 500);
                                        coinScore += score;

                                        if (item.variant == 0) {
                                            statSlotA++;
                                            player.maxHealth = statSlotA;
                                            showMessageFromTable(player, 2, 9, 110, 50);
                                        } else {
                                            if (item.variant == 1) {
                                                statSlotB++;
                                                maxPower = statSlotB * 64;
                                                showMessageFromTable(player, 2, 10, 110, 50);
                                            }
                                        }

                                        //collectible collected
                                        if (i == 0) levelProgress[levelIndex + levelIndex - 1] = 5;
                                        // Slot 0 also marks the level's second progress byte, 2L-1
                                        // (level 3 writes levelProgress[5]); slots 0 to 2 set
                                        // levelStars bits 1, 2 and 4.
                                        if (i < 3) levelStars[levelIndex] |= 1 << i;
                                    }
                                }
                            }
                        }
                    }

                    item.active = false;
                } else {
                    if (spriteId == exitType) {
                        onTrap = false;
                    }
                }
            }
        }
    }

    /**
     * True when the sprite is within the view plus a 20-pixel margin, with camera coordinates
     * taken as the view center.
     */
    public final boolean isOnScreen(Sprite sprite) {
        return sprite.getRight() - cameraX >= -hw - 20
                && sprite.getLeft() - cameraX <= hw + 20
                && sprite.posY - cameraY >= -hh - 20
                && sprite.getTopY() - cameraY <= hh + 20;
    }

    //player actions
    private void handleInput() {
        // Turns the latest key press into a player state and script, then applies held direction
        // keys: 1 and 2 walk, 4 jumps, 8 enters state 4, 16 and 32 jump left or right, 64 plays a
        // random action chosen by state. The chosen script is only restarted when it differs from
        // the current one.
        int animCode = -1;

        switch (pressedKey) {
            case 1: {
                if (player.stateFlags == 0 || player.stateFlags == 4) {
                    player.stateFlags = 1;
                    animCode = 0;
                }

                jumpVelX = 0;
                break;
            }
            case 2: {
                if (player.stateFlags == 0 || player.stateFlags == 4) {
                    player.stateFlags = 1;
                    animCode = 0;
                }

                jumpVelX = 0;
                break;
            }
            case 4: {
                animCode = startJump();
                jumpVelX = 0;
                break;
            }
            case 8: {
                // Outside idle and walking, bit 8 only acts in state 4 off a platform, setting
                // velY 1 and hitTarget.
                if (player.stateFlags != 0 && player.stateFlags != 1) {
                    if (player.stateFlags == 4 && !player.moved) {
                        player.velY = 1;
                        player.hitTarget = true;
                    }
                    break;
                }
                player.stateFlags = 4;
                animCode = 6;
                player.velX = 0;
                break;
            }
            case 16: {
                player.forcedDirection = 3;
                animCode = startJump();
                jumpVelX = -player.walkSpeed;
                break;
            }
            case 32: {
                player.forcedDirection = 1;
                animCode = startJump();
                jumpVelX = player.walkSpeed;
                break;
            }
            // Bit 64 picks script 8 or 9 in state 4, a random ground choice from jumpChoicesA or
            // jumpChoicesB, or 4 or 12 in the air; a playerType player leaves state 4 first.
            case 64: {
                if (!player.isAttacking() && !player.hurt) {
                    if (player.spriteId == playerType && player.stateFlags == 4) {
                        player.stateFlags = 0;
                    }
                    if (player.stateFlags == 4) {
                        animCode = 8 + Math.abs(random.nextInt()) % 2;
                        break;
                    }
                    if (player.stateFlags != 2 && player.stateFlags != 3) {
                        if (player.spriteId == playerType) {
                            animCode = jumpChoicesB[Math.abs(random.nextInt()) % 3];
                            break;
                        }
                        animCode = jumpChoicesA[Math.abs(random.nextInt()) % 4];
                        break;
                    }
                    animCode = player.spriteId == playerType ? 4 : 12;
                }
                break;
            }
            default:
                break;
        }

        // Clearing pressedKey makes each press act once; held direction keys keep working through
        // heldKeys.
        pressedKey = 0;

        if ((heldKeys & 0x2) != 0) {
            player.velX = -player.walkSpeed;
            player.forcedDirection = 3;
            if (player.stateFlags == 0) {
                animCode = 0;
                player.stateFlags = 1;
            }
        }

        if ((heldKeys & 0x1) != 0) {
            player.velX = player.walkSpeed;
            player.forcedDirection = 1;
            if (player.stateFlags == 0) {
                animCode = 0;
                player.stateFlags = 1;
            }
        }

        if (animCode >= 0 && animCode != player.scriptIndex) {
            player.setScript(animCode, false);
        }

        if (player.stateFlags == 4 || player.isAttacking()) {
            player.velX = 0;
        }
    }

    /**
     * Needs at least 320 power and performs the special that matches the player: a playerType
     * player fires its bullet; otherwise stageKind selects a bullet attack, freezing nearby
     * enemies, summoning the sidekick for 100 frames, script 19, or a ground-only attack with a
     * 20-frame timer.
     */
    private void useSpecial() {
        if (power < 320)
            return;

        player.velX = 0;
        if (player.spriteId == playerType) {
            if (player.next.pauseActive)
                return;

            player.setScript(15, false);
            player.attackPending = true;
            player.stateFlags = 5;
        } else {
            switch (stageKind) {
                case 0: {
                    if (player.next.pauseActive)
                        return;

                    player.setScript(18, false);
                    player.attackPending = true;
                    player.stateFlags = 5;
                    break;
                }
                // Freezes every live enemy within attackRange in both axes by flag 1; specialTimer
                // starts at 80 only if at least one was caught.
                case 1: {
                    player.setScript(17, false);
                    player.stateFlags = 5;
                    for (int i = 0; i < enemySprites.length; ++i) {
                        Sprite enemy;
                        if ((enemy = enemySprites[i]).active
                                && !enemy.dead
                                && !enemy.dying
                                && enemy.posX >= player.posX - attackRange
                                && enemy.posX <= player.posX + attackRange
                                && enemy.posY >= player.posY - attackRange
                                && enemy.posY <= player.posY + attackRange
                        ) {
                            enemy.setFlag(1);
                            enemy.stateFlags = 0;
                            enemy.setScript(1, false);
                            specialTimer = 80;
                        }
                    }
                    break;
                }
                // The sidekick appears 6 pixels ahead of the player, facing the same way; enemies
                // chase it until specialTimer ends.
                case 2: {
                    sidekick.direction = player.direction;
                    sidekick.posX = player.posX + ((player.direction == 1) ? 6 : -6);
                    sidekick.posY = player.posY;
                    sidekick.active = true;
                    sidekick.setScript(21, false);
                    specialTimer = 100;
                    break;
                }
                case 3: {
                    player.setScript(19, false);
                    player.attackPending = true;
                    player.stateFlags = 5;
                    break;
                }
                case 4: {
                    if (player.stateFlags == 3 || player.stateFlags == 2) return;

                    player.setScript(20, false);
                    player.stateFlags = 5;
                    specialTimer = 20;
                    break;
                }
                default:
                    break;
            }
        }

        power -= 320;
    }

    /**
     * Returns the script to play, or -1. From state 4 it only returns to idle with script 10. From
     * idle or walking it resets the arc and returns 2. A second press in state 2, once per jump
     * and not for playerType, is queued while the arc is still rising (jumpStep below 8) or starts
     * at once with script 11.
     */
    private int startJump() {
        boolean canDoubleJump = player.stateFlags == 2;
        if (player.spriteId == playerType) {
            canDoubleJump = false;
        }

        if (player.stateFlags == 4) {
            player.stateFlags = 0;
            return 10;
        }

        if (player.stateFlags != 0 && player.stateFlags != 1 && (!canDoubleJump || doubleJump)) {
            return -1;
        }

        if (player.stateFlags == 2 && player.jumpStep < 8) {
            doubleJump = true;
            jumpQueued = true;
            return -1;
        }

        doubleJump = (player.stateFlags == 2);
        player.velX = 0;
        player.velY = 0;
        player.jumpStep = 0;
        player.stateFlags = 2;

        if (doubleJump) return 11;

        return 2;
    }

    /**
     * Maps MIDP key codes to action bits. The number keys, codes 48 to 56 for digits 0 to 8, are
     * blocked by disabledKeys at their digit; codes -1 to -5 give the same bits as digits 2, 8, 4,
     * 6 and 5 and obey the same entries.
     */
    public final int keyToMask(final int keyCode) {
        switch (keyCode) {
            case -4:
            case 54: {
                if (disabledKeys[6]) return 0;
                return 1;
            }
            case -3:
            case 52: {
                if (disabledKeys[4]) return 0;
                return 2;
            }
            case -1:
            case 50: {
                if (disabledKeys[2]) return 0;
                return 4;
            }
            case -2:
            case 56: {
                if (disabledKeys[8]) return 0;
                return 8;
            }
            case -5:
            case 53: {
                if (disabledKeys[5]) return 0;
                return 64;
            }
            case 49: {
                if (disabledKeys[1]) return 0;
                return 16;
            }
            case 51: {
                if (disabledKeys[3]) return 0;
                return 32;
            }
            case 48: {
                if (disabledKeys[0]) return 0;
                return 128;
            }
            default: {
                return 0;
            }
        }
    }

    //start script
    public static final short startScript(final int scriptIndex, final int x, final int y) {
        // Starts a stopped script at its first command with x and y as the origin for commands 55
        // and 57, and returns its slot 6 with values above 1 turned into 0. A running script is
        // left untouched and -1 is returned, as for a negative index.
        if (scriptIndex >= 0) {
            if (scriptIndex == winScript) {
                SoundPlayer.playSound(2);
            } else if (scriptIndex == loseScript) {
                SoundPlayer.playSound(3);
            }

            if (!isScriptRunning(scripts[scriptIndex])) {
                final short[] script;
                final short result = (script = scripts[scriptIndex])[6];
                script[0] = 7;
                script[2] = 0;
                script[1] = 0;
                script[3] = (short) x;
                script[4] = (short) y;

                if (result > 1) {
                    return 0;
                }

                return result;
            }
            System.out.println("script already running " + scriptIndex);
        }

        return -1;
    }

    /**
     * A script counts as running while its program counter is positive; stopping writes 0.
     */
    public static final boolean isScriptRunning(final short[] array) {
        if (array == null || array[0] <= 0) return false;
        return true;
    }

    /**
     * Script sprite groups: 0 player, 1 enemies, 2 frontSprites, 3 bg, 4 fg; other groups give
     * null.
     */
    private Sprite getSprite(int group, int id) {
        switch (group) {
            case 0: {
                return player;
            }
            case 1: {
                return enemySprites[id];
            }
            case 2: {
                return frontSprites[id];
            }
            case 3: {
                return bg[id];
            }
            case 4: {
                return fg[id];
            }
            default: {
                return null;
            }
        }
    }

    //script interpreter
    public final void runScript(final int scriptIndex) {
        // Advances one script by one call. Slot 1 is decremented each call and the next command
        // runs when it drops below zero; each command stores its own delay, so delay 0 runs the
        // next command in the same call and delay d runs it on the d-th later call. A script
        // blocked by a wait command is skipped until released.
        if (scriptIndex == blockingScript) {
            return;
        }

        boolean stepped = false;
        short[] script;
        if ((script = scripts[scriptIndex]) != null && script[0] > 0) {
            while (--script[1] == -1) {
                stepped = true;

                if (messageShown) {
                    messageShown = false;
                }

                //end of script: loop back to the start or stop
                if (script[0] == script.length) {
                    // Slot 2 counts completed passes, and the script stops when it reaches a
                    // positive slot 5: slot 5 of 2 runs the body twice, 0 repeats forever. A
                    // repeat restarts at index 7 and its first command runs in this same call.
                    if (++script[2] >= script[5] && script[5] > 0) {
                        script[0] = 0;

                        if (scriptIndex == winScript || scriptIndex == loseScript) {
                            boolean won = scriptIndex == winScript;
                            winScript = -1;
                            loseScript = -1;
                            endLevel(won);
                        }
                        return;
                    }

                    script[0] = 7;
                    script[1] = 0;
                }

                // A command is an opcode, a delay and its arguments, all read in place; Java
                // evaluates arguments left to right, so nested script[script[0]++] calls consume
                // them in order.
                final short command = script[script[0]++];
                script[1] = script[script[0]++];
                switch (command) {
                    case 0: {
                        cameraFollow = false;
                        // Fixed camera target in level pixels and a speed; 0 or less makes the
                        // camera jump at once.
                        cameraTargetX = script[script[0]++];
                        cameraTargetY = script[script[0]++];
                        cameraSpeed = script[script[0]++];
                        if (cameraSpeed <= 0) {
                            cameraSpeed = Integer.MAX_VALUE;
                        }
                        break;
                    }
                    case 1: {
                        cameraFollow = true;
                        cameraSpeed = script[script[0]++];
                        if (cameraSpeed <= 0) {
                            cameraSpeed = Integer.MAX_VALUE;
                        }
                        break;
                    }
                    case 2: {
                        // Locks input and sets the player idle so a cutscene starts from rest.
                        inputLocked = true;
                        heldKeys = 0;
                        player.velX = 0;
                        player.stateFlags = 0;
                        player.setScript(1, false);
                        break;
                    }
                    case 3: {
                        inputLocked = false;
                        break;
                    }
                    case 4: {
                        // Arguments: sprite group and index, text table and entry, box width and
                        // lifetime in frames.
                        showMessageFromTable(getSprite(script[script[0]++], script[script[0]++]), script[script[0]++], script[script[0]++], script[script[0]++], script[script[0]++]);
                        break;
                    }
                    case 5: {
                        frozen = (script[script[0]++] != 0);
                        break;
                    }
                    case 7: {
                        // Commands 7 and 16 wake and put to sleep an enemy by index.
                        enemySprites[script[script[0]++]].awake = true;
                        break;
                    }
                    case 8: {
                        killsRemaining = script[script[0]++];
                        System.out.println("set kill count: " + killsRemaining);
                        break;
                    }
                    case 9: {
                        // Arms the timer: after that many updateTimer calls the given script
                        // starts.
                        timerCount = script[script[0]++];
                        timerScript = script[script[0]++];
                        break;
                    }
                    case 10: {
                        updateTimer();
                        break;
                    }
                    case 11: {
                        platforms[script[script[0]++]].awake = true;
                        break;
                    }
                    case 12: {
                        // Waits until the given script stops; the check at the end of runScript
                        // for that script releases this one.
                        waitedScript = script[script[0]++];
                        this.blockingScript = scriptIndex;
                        break;
                    }
                    case 13: {
                        // Argument 0 clears this level's unlockMask bit and anything else sets it;
                        // the level's levelFlagSet only changes on the next load.
                        if (script[script[0]++] == 0) {
                            unlockMask &= ~(1 << levelIndex);
                            break;
                        }
                        unlockMask |= 1 << levelIndex;
                        break;
                    }
                    case 14: {
                        // Marks this script's message as skippable with the right soft key.
                        pendingMessageScript = scriptIndex;
                        skipMessage = false;
                        break;
                    }
                    case 15: {
                        bossHealthScript = script[script[0]++];
                        bossHealthThreshold = script[script[0]++];
                        break;
                    }
                    case 16: {
                        enemySprites[script[script[0]++]].awake = false;
                        break;
                    }
                    case 17: {
                        itemSprites[script[script[0]++]].active = false;
                        break;
                    }
                    case 18: {
                        shakeTimer = shakeOffsets.length >> 1;
                        break;
                    }
                    case 19: {
                        // Once the door bit is set this script stops here; otherwise it shakes the
                        // screen, scores 500 and refills power.
                        if ((levelStars[levelIndex] & 8) != 0) {
                            scripts[scriptIndex][0] = 0;
                            return;
                        }
                        shakeTimer = shakeOffsets.length >> 1;
                        GameCanvas.score += 500;
                        bonusScore += 500;
                        power = maxPower;
                        break;
                    }
                    case 20: {
                        flashTimer = script[script[0]++];
                        break;
                    }
                    case 21: {
                        playerHealthScript = script[script[0]++];
                        playerHealthThreshold = script[script[0]++];
                        break;
                    }
                    case 40: {
                        // Disables every number key and drops held keys; command 41 re-enables
                        // keys one digit at a time.
                        for (int j = 0; j < disabledKeys.length; ++j) {
                            disabledKeys[j] = true;
                        }
                        heldKeys = 0;
                        break;
                    }
                    case 41: {
                        final short key = script[script[0]++];
                        disabledKeys[key] = false;
                        break;
                    }
                    case 42: {
                        getSprite(script[script[0]++], script[script[0]++]).active = true;
                        break;
                    }
                    case 43: {
                        getSprite(script[script[0]++], script[script[0]++]).active = false;
                        break;
                    }
                    case 44: {
                        final short x = script[script[0]++];
                        final short y = script[script[0]++];
                        final int tile = script[script[0]++] + 3;
                        // Tile values in scripts are stored 3 lower than on the map, so argument 2
                        // writes tile 5.
                        layers[mainLayer].setTile(x, y, (byte) tile);
                        break;
                    }
                    case 45: {
                        setViewBounds(script[script[0]++], script[script[0]++], script[script[0]++] != 0);
                        break;
                    }
                    case 46: {
                        // Blocks this script until a key producing this bit is pressed.
                        awaitedKeyMask = script[script[0]++];
                        this.blockingScript = scriptIndex;
                        break;
                    }
                    case 47: {
                        final short trigger = script[script[0]++];
                        triggerSprites[trigger].next.beginPause();
                        break;
                    }
                    case 48: {
                        // Argument 0 ends the level as won, anything else as lost.
                        endLevel(script[script[0]++] == 0);
                        break;
                    }
                    case 49: {
                        awaitedKill = script[script[0]++];
                        this.blockingScript = scriptIndex;
                        break;
                    }
                    case 50: {
                        final Sprite sprite = getSprite(script[script[0]++], script[script[0]++]);
                        final short index = script[script[0]++];
                        sprite.start();
                        sprite.active = true;
                        sprite.setScript(index, false);
                        break;
                    }
                    case 51: {
                        walkTargetColumn = script[script[0]++];
                        this.blockingScript = scriptIndex;
                        break;
                    }
                    case 52: {
                        // Blocks with no release of its own; only a kill count reaching 0 clears
                        // it.
                        this.blockingScript = scriptIndex;
                        break;
                    }
                    case 53: {
                        letterboxTarget = script[script[0]++];
                        break;
                    }
                    case 54: {
                        final short index = script[script[0]++];
                        final short x = script[script[0]++];
                        final short y = script[script[0]++];
                        final short condition = script[script[0]++];
                        // Condition 0 always starts the script, 1 only when levelFlagSet is false,
                        // 2 only when it is true, and any other value never.
                        if (condition != 0 && (condition != 1 || levelFlagSet) && (condition != 2 || !levelFlagSet))
                            break;

                        startScript(index, x, y);
                        break;
                    }
                    case 55: {
                        // Like command 44 but relative to the origin given to startScript in slots
                        // 3 and 4.
                        int x = script[3] + script[script[0]++];
                        int y = script[4] + script[script[0]++];
                        int tile = script[script[0]++] + 3;
                        layers[mainLayer].setTile(x, y, (byte) tile);
                        break;
                    }
                    case 56: {
                        final Sprite sprite;
                        (sprite = getSprite(script[script[0]++], script[script[0]++])).setScript(script[script[0]++], false);
                        sprite.active = true;
                        break;
                    }
                    case 57: {
                        final Sprite sprite;
                        (sprite = getSprite(script[script[0]++], script[script[0]++])).posX = script[3] * TileMap.tileSize + script[script[0]++];
                        sprite.posY = script[4] * TileMap.tileSize + script[script[0]++];
                        break;
                    }
                    default:
                        break;
                }

                // Fast-forward zeroes each delay so the loop keeps executing commands in this
                // call.
                if (fastForward) {
                    script[1] = 0;
                }
            }

            if (fastForward && !stepped) {
                script[1] = 0;
                return;
            }
        } else if (waitedScript == scriptIndex) {
            //script finished
            waitedScript = -1;
            // The script another one waited on has stopped, so the waiting script is released.
            this.blockingScript = -1;
        }
    }

    /**
     * Converts tile columns to pixels and keeps -1 as no bound; columns 3 and 23 with tileSize 16
     * give 48 and 368.
     */
    private void setViewBounds(int boundLeft, int boundRight, boolean clampCamera) {
        this.boundLeft = boundLeft;
        this.boundRight = boundRight;
        this.clampCamera = clampCamera;

        if (this.boundLeft != -1) {
            this.boundLeft *= TileMap.tileSize;
        }

        if (this.boundRight != -1) {
            this.boundRight *= TileMap.tileSize;
        }
    }

    /**
     * Shows an entry of GameCanvas.textTable.
     */
    private void showMessageFromTable(final Sprite target, final int table, final int entry, final int width, final int lifetime) {
        showMessage(target, GameCanvas.textTable[table][entry], width, lifetime);
    }

    /**
     * Caps the width at the screen and wraps the text to 7 pixels less than the box width; the box
     * counts down in paintLevel.
     */
    private void showMessage(Sprite target, String text, int width, int lifetime) {
        if (width > GameCanvas.screenWidth) {
            width = GameCanvas.screenWidth;
        }
        this.messageTarget = target;
        this.messageWidth = width;
        this.messageLife = lifetime;
        messageLines = ListScreen.wrapText(text, width - 7, 0);
        this.messageShown = true;
    }

    private void updateTimer() {
        // Ignored when timerScript is 0 or less. Each call counts down and starts timerScript when
        // the count hits 0; timerCount 3 starts it on the third call and later calls go negative
        // without starting it again.
        if (timerScript <= 0) {
            return;
        }

        if (--timerCount == 0) {
            startScript(timerScript, 0, 0);
        }
    }

    /**
     * Reads the fields in the same order saveState writes them; levelStars and levelProgress must
     * already have their saved lengths. With no stream only the score and level index reset.
     */
    public static final void readSaveState(DataInputStream dataInput) throws IOException {
        if (dataInput == null) {
            GameCanvas.score = 0;
            levelIndex = 0;
            return;
        }

        GameCanvas.score = dataInput.readInt();
        levelIndex = dataInput.readByte();
        levelTarget = dataInput.readByte();
        unlockMask = dataInput.readShort();
        failMask = dataInput.readByte();
        statSlotA = dataInput.readByte();
        statSlotB = dataInput.readByte();
        dataInput.readFully(levelStars);
        dataInput.readFully(levelProgress);
        musicOn = dataInput.readBoolean();
        difficultyOffset = dataInput.readByte();
    }

    /**
     * Writes score, level index and target, unlockMask, failMask, the two stats, both progress
     * arrays, the music flag and difficultyOffset.
     */
    public static final void saveState(DataOutputStream dataOutput) throws IOException {
        dataOutput.writeInt(GameCanvas.score);
        dataOutput.writeByte(levelIndex);
        dataOutput.writeByte(levelTarget);
        dataOutput.writeShort(unlockMask);
        dataOutput.writeByte(failMask);
        dataOutput.writeByte(statSlotA);
        dataOutput.writeByte(statSlotB);
        dataOutput.write(levelStars);
        dataOutput.write(levelProgress);
        dataOutput.writeBoolean(musicOn);
        dataOutput.writeByte(difficultyOffset);
    }

    //paint hud
    private void paintHud() {
        // Draws in screen coordinates with a clip over HUD and playfield: the boss bar while a
        // boss is awake, the frame image, health and power bars with their numbers, and the score.
        // The power bar changes fill color below 320, the amount useSpecial needs.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, sw, sh + hudHeight);

        if (bossSprite != null && bossSprite.awake) {
            g.drawImage(GMIDlet.images[14], 0, 24, Graphics.TOP | Graphics.LEFT);
            paintProgressBar(10, 26, 84, bossSprite.health, bossSprite.maxHealth, 0xfff468, 0xf26522);
        }

        Image image = GMIDlet.images[13];
        g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);

        int fillColor = 0xed1c24;
        int edgeColor = 0xed8286;
        if (damageFlash) {
            edgeColor = 0xffffff;
            fillColor = 0xffffff;
            damageFlash = false;
        }

        paintProgressBar(3, 2, 57, player.health, player.maxHealth, fillColor, edgeColor);
        paintProgressBar(3, 10, 57, power, maxPower, (power < 320) ? 0xee66ee : 0x00adef, 0x7ed0ef);

        paintNumber(72, 2, player.health, player.maxHealth);
        paintNumber(72, 10, power / 64, maxPower / 64);

        //draw the score
        if (scoreText == null || shownScore != GameCanvas.score) {
            shownScore = GameCanvas.score;
            scoreText = GameCanvas.texts[32] + ":" + GameCanvas.score;
        }

        GMIDlet.drawString(1, scoreText, 120, 5, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws value, a separator from image 12, then max; a two-digit max starts at x plus 15
     * instead of 11.
     */
    private void paintNumber(int x, int y, int value, int max) {
        GMIDlet.drawNumber(12, value, ((value > 9) ? 2 : 1), x, y, 2, 11, false);
        GMIDlet.drawImageFrame(GMIDlet.images[12], x + 3, y, 11, 1, 10, 0);
        GMIDlet.drawNumber(12, max, ((max > 9) ? 2 : 1), x + ((max > 9) ? 15 : 11), y, 2, 11, false);
    }

    /**
     * Fill length is width times value over max, kept between 1 and width, and 0 when value is 0
     * or less: width 57 at 30 of 77 fills 22. Five fill rows sit between two edge rows.
     */
    private void paintProgressBar(int x, int y, int width, int value, int max, int fillColor, int edgeColor) {
        int fill;
        if ((fill = width * value / max) < 1) {
            fill = 1;
        } else {
            if (fill > width) {
                fill = width;
            }
        }

        if (value <= 0) {
            fill = 0;
        }

        int endX = fill + x;
        g.setColor(fillColor);
        g.drawLine(x, y + 1, endX, y + 1);
        g.drawLine(x, y + 2, endX, y + 2);
        g.drawLine(x, y + 3, endX, y + 3);
        g.drawLine(x, y + 4, endX, y + 4);
        g.drawLine(x, y + 5, endX, y + 5);
        g.setColor(edgeColor);
        g.drawLine(x, y, endX, y);
        g.drawLine(x, y + 6, endX, y + 6);
    }

    /**
     * Restores new-game defaults for the static progress fields and copies GameCanvas.defaultFlags
     * into levelProgress; difficultyOffset and musicOn are kept.
     */
    public static final void resetGame() {
        survivalMode = false;
        GameCanvas.score = 0;
        levelTarget = 0;
        unlockMask = 0;
        stageKind = 0;
        levelIndex = 0;
        failMask = 0;
        statSlotA = 77;
        statSlotB = 77;

        for (int i = 0; i < levelStars.length; ++i) {
            levelStars[i] = 0;
        }

        System.arraycopy(GameCanvas.defaultFlags, 0, levelProgress, 0, levelProgress.length);
    }

    /**
     * Announces the wave, deactivates every enemy, then activates the enemies listed in waveData
     * up to the next -1 at successive spawnPositions. If waveIndex then runs past the end, it
     * returns to this wave's start, so the last wave repeats: with waveData {0, 1, -1, 2, -1} the
     * second call spawns enemy 2 and every later call spawns it again.
     */
    private void nextWave() {
        showMessage(null, GameCanvas.textTable[2][15] + ++waveNumber, 120, 30);

        for (int i = 0; i < enemySprites.length; ++i) {
            patrolTimers[i] = 0;
            Sprite enemy;
            (enemy = enemySprites[i]).active = false;
            enemy.awake = false;
        }

        //waveData lists enemy indices per wave, each wave ends with -1
        final int start = this.waveIndex;
        byte enemyIndex;
        while ((enemyIndex = waveData[this.waveIndex]) != -1) {
            final Sprite enemy;
            (enemy = enemySprites[enemyIndex]).initX = (short) (spawnPositions[spawnPositionIndex] * TileMap.tileSize);
            enemy.initY = (short) (spawnPositions[spawnPositionIndex + 1] * TileMap.tileSize);
            enemy.dead = false;
            enemy.reset();
            enemy.stateFlags = 0;
            enemy.setScript(1, false);
            enemy.active = true;
            enemy.awake = true;

            spawnPositionIndex = (spawnPositionIndex + 2) % spawnPositions.length;
            this.waveIndex++;
        }
        this.waveIndex++;
        if (this.waveIndex >= waveData.length) {
            this.waveIndex = start;
        }
    }

    /**
     * Points for defeating an enemy by type; a boss of enemySpriteType with attribute 0x80 gives
     * 200, and any other type gives 0.
     */
    private static int getScoreValue(Sprite sprite) {
        int spriteId;
        if ((spriteId = sprite.spriteId) == smallItemType) {
            return 10;
        }
        if (spriteId == mediumItemType) {
            return 20;
        }
        if (spriteId == bigItemType) {
            return 25;
        }
        if (spriteId == lifeItemType) {
            return 30;
        }
        if (spriteId == rareItemType) {
            return 50;
        }
        if (spriteId == chaserType) {
            return 500;
        }
        if (spriteId == bigEnemyType) {
            return 1000;
        }
        if (spriteId == enemySpriteType && (sprite.attributes & 0x80) != 0) {
            return 200;
        }
        return 0;
    }
}
