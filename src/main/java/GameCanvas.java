/*
 * Loads the start-up data, shows every menu and list screen, runs levels and stores progress.
 * start reads texts from "/t", UI images from "/ui", sprite templates and their stats from "/sp"
 * and sounds from "/snd", then restores the saved game and top scores and opens the main menu.
 * While screen holds a list, paint and the keys go to it; when screen is null they go to game.
 * startLevel starts run on a new thread. stopGame or a later startLevel replaces thread, which
 * ends the older frame loop, and levelLock makes the next level wait until the previous one has
 * unloaded. The saved game and the ten top scores are kept as record 1 of the record stores "save"
 * and "top".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The rest of the program: reads the start-up data, shows the menus and list screens, runs each
 * level on its own thread, routes keys to the shown list or the level, and keeps the saved game
 * and the top scores in the record store.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set by the constructor, so static helpers such as drawFrame can reach the canvas size.
     */
    public static GameCanvas instance;
    /**
     * Canvas width, and its height less Game.hudHeight: the playfield.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Carried from level to level; a survival run sets it to 0 and quitting or endLevel puts
     * storyScore back.
     */
    public static int score;
    /**
     * The story score, kept while a survival run plays; endLevel restores it.
     */
    public static int storyScore;
    /**
     * The trial: Game.endLevel caps progress at level 1 while it is set, and it is always set.
     */
    public static final boolean demoMode = true;
    /**
     * When set, showResult adds text 34 below the scores.
     */
    public static boolean demoFlag;
    /**
     * Collectibles in item slots 0 and 1 over all levels, for Game.getRemainingCount.
     */
    public static int totalCount;
    /**
     * Read from "/t": the first table is the texts the screens show by id, followed by a count
     * byte and that many more tables.
     */
    public static String[] texts;
    public static String[][] textTable;
    /**
     * 22 bytes, as many as Game.levelProgress.
     */
    public static byte[] defaultFlags;
    /**
     * 0 off, 1 to 3 low to high.
     */
    public static int volumeSetting = 2;
    public static int bulletSpriteId = 14;
    public static int impactSpriteId = 15;
    public static int effectSpriteId = 16;
    public static int hitSpriteId = 17;
    public static int sidekickSpriteId = 18;
    /**
     * Per template: health, walking speed, left and right attack extents, windup.
     */
    private static byte[][] typeStats;

    private final GMIDlet midlet;
    /**
     * The shown list; null means the level is shown and gets the keys.
     */
    ListScreen screen;
    /**
     * The main menu; onItemSelected tells its rows apart from those of other lists by this
     * reference.
     */
    ListScreen menu;
    /**
     * The only list that paint draws the progress bar over.
     */
    private ListScreen loadingScreen;
    /**
     * The level shown and fed keys; its thread is the one in thread, and stopGame clears that.
     */
    Game game;
    /**
     * The thread whose level may keep running; run compares against it every frame.
     */
    private Thread thread;
    /**
     * Held for the whole of run, from load to unload.
     */
    private final Object levelLock = new Object();
    private int progress;
    /**
     * 0 hides the progress bar and also keeps paint from dividing by zero.
     */
    private int progressTotal;
    /**
     * Adds the continue row, text 1, to the main menu.
     */
    private boolean hasSave;
    /**
     * Best first: story scores 0 to 4, survival scores 5 to 9.
     */
    private final int[] topScores = new int[10];
    private MenuItem soundItem;
    private MenuItem heroItem;
    /**
     * Maps heroItem.choice to a stage kind, because kinds out of play are left out of the choice.
     */
    private int[] heroKinds;
    /**
     * What the OK of a text screen does: 0 level select, 1 starts level 11, 2 main menu.
     */
    private int okAction;

    public GameCanvas(GMIDlet midlet) {
        this.midlet = midlet;
        instance = this;
        // ListScreen calls back through this canvas.
        ListScreen.display = this;
        // Set before start, which reads getWidth and getHeight and so gets the full-screen size.
        setFullScreenMode(true);
    }

    /**
     * Runs once the canvas is shown at its full size: settings, data, saved game, main menu.
     */
    final void start() {
        // Must be set first, because the playfield height is computed by subtracting it.
        Game.hudHeight = 18;
        screenWidth = getWidth();
        screenHeight = getHeight() - Game.hudHeight;
        Game.sw = screenWidth;
        Game.sh = screenHeight;
        // Half sizes by shifting, e.g. width 176 gives 88.
        Game.hw = screenWidth >> 1;
        Game.hh = screenHeight >> 1;
        Game.colorTable = new int[]{0x803020, 0x205080, 0x206030, 0x706020, 0x602060};
        Game.enemySpriteType = 0;
        Game.playerType = 1;
        Game.smallItemType = 2;
        Game.mediumItemType = 3;
        Game.bigItemType = 4;
        Game.lifeItemType = 5;
        Game.rareItemType = 6;
        Game.chaserType = 7;
        Game.bigEnemyType = 8;
        Game.coinType = 9;
        Game.springType = 10;
        Game.exitType = 11;
        Game.collectibleType = 12;
        Game.doorType = 13;
        Game.bossLevel = 10;
        Game.keySlots = new byte[]{1, 2, 5, 8};
        Game.spawnOrder = new byte[]{2, 2, 3, 5, 4, 6, 3, 5, 4, 6};
        Game.waveData = new byte[]{0, 1, -1, 2, 3, -1, 4, 5, 6, -1, 7, 8, 9, -1};
        Game.spawnPositions = new byte[]{6, 9, 19, 9, 12, 9, 22, 9, 4, 9};
        Game.flyArc = new int[]{-9, -8, -7, -6, -5, -4, -3, -2, 1, 2, 3, 4, 5};
        Game.shakeOffsets = new byte[]{0, 0, 2, -1, -2, 1, 3, 2, -3, -2, 2, 3};
        // Fresh arrays of 12 and 22 entries.
        Game.levelStars = new byte[12];
        Game.levelProgress = new byte[22];
        defaultFlags = new byte[]{0, 5, 0, 0, 5, 0, 5, 0, 0, 5, 5, 0, 5, 5, 0, 5, 5, 0, 5, 5, 5, 5};
        totalCount = 6;
        Game.musicOn = true;
        // An IOException stops the rest of the loading here, but start still goes on to the menu.
        try {
            DataInputStream in = open("/t");
            texts = readTable(in);
            textTable = new String[in.readByte()][];
            for (int i = 0; i < textTable.length; i++) {
                textTable[i] = readTable(in);
            }
            in = open("/ui");
            // Pairs of a slot byte and an image file until read returns -1 at the end; only bank 0
            // is kept, in that slot.
            for (int slot; (slot = in.read()) >= 0; ) {
                GMIDlet.loadImages(in, GMIDlet.images, GMIDlet.imageInfo, slot, 0, false);
            }
            in = open("/sp");
            // The stream is read in order: template count, image count, frame data, then for each
            // template its five stat bytes and its sequences.
            int count = in.readShort();
            Sprite.allocateSprites(count);
            Sprite.allocateImages(in.readShort());
            Sprite.loadFrameData(in);
            typeStats = new byte[count][5];
            for (int i = 0; i < count; i++) {
                in.readFully(typeStats[i]);
                Sprite template = Sprite.sprites[i] = new Sprite();
                template.spriteId = i;
                template.loadSequences(in);
            }
            SoundPlayer.loadSounds(open("/snd"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The game is reset before loadSave, which then overwrites it from the record.
        Game.resetGame();
        loadSave();
        try {
            DataInputStream in = readRecord("top");
            // A missing record gives null and the scores stay 0; a short one ends in an
            // IOException and keeps the ones already read.
            for (int i = 0; in != null && i < topScores.length; i++) {
                topScores[i] = in.readInt();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        showMenu();
    }

    private DataInputStream open(String name) {
        return new DataInputStream(getClass().getResourceAsStream(name));
    }

    /**
     * A short count, then that many UTF strings.
     */
    private static String[] readTable(DataInputStream in) throws IOException {
        String[] table = new String[in.readShort()];
        for (int i = 0; i < table.length; i++) {
            table[i] = in.readUTF();
        }
        return table;
    }

    private static DataInputStream readRecord(String name) {
        try {
            // Does not create the store, so a missing store, like any other error, returns null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates the store when needed, adds record 1 to an empty one or overwrites record 1; errors
     * are printed and the write is dropped.
     */
    private static void writeRecord(String name, ByteArrayOutputStream bytes) {
        try {
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the saved game, or resets score and level when there is none; true when there was one.
     */
    private boolean loadSave() {
        DataInputStream in = readRecord("save");
        try {
            // Called with null too when there is no record; the volume byte follows the game
            // state, the order save writes them in.
            Game.readSaveState(in);
            if (in != null) {
                volumeSetting = in.readByte();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return hasSave = in != null;
    }

    public final void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Even after an exception, whatever was buffered is written and hasSave is set.
        try {
            Game.saveState(out);
            out.writeByte(volumeSetting);
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeRecord("save", bytes);
        hasSave = true;
    }

    /**
     * A live copy of template type with its type's health, speed, attack extents and windup.
     */
    public static Sprite createSprite(int type) {
        // The stats are signed bytes, so each one lies between -128 and 127.
        Sprite sprite = new Sprite(Sprite.sprites[type]);
        byte[] stats = typeStats[type];
        sprite.health = sprite.maxHealth = stats[0];
        sprite.walkSpeed = stats[1];
        sprite.leftExtent = stats[2];
        sprite.rightExtent = stats[3];
        sprite.windup = stats[4];
        sprite.start();
        sprite.computeFrameMetrics();
        return sprite;
    }

    /**
     * 1 when stage kind i lost a level and is out of play, else 0.
     */
    public static int getLevelState(int i) {
        // Bit i of Game.failMask; e.g. failMask 4 gives 1 for kind 2 and 0 for the others.
        return (Game.failMask & 1 << i) != 0 ? 1 : 0;
    }

    public static boolean isLevelPlayable(int i) {
        return i <= Game.levelTarget;
    }

    /**
     * The border of list screens, drawn in screen coordinates.
     */
    public static void drawFrame() {
        // drawRect covers width plus one pixel, hence w - 1. With width 176, the outer frame spans
        // 0 to 175 and the inner one 2 to 173.
        int w = instance.getWidth();
        int h = instance.getHeight();
        Game.g.setClip(0, 0, w, h);
        Game.g.setColor(0x5070b0);
        Game.g.drawRect(0, 0, w - 1, h - 1);
        Game.g.drawRect(2, 2, w - 5, h - 5);
    }

    /**
     * The focus bar behind a row; g is at the row's vertical middle.
     */
    public final void paintItem(Graphics g, int padding, ListScreen list, MenuItem item, boolean focused) {
        if (focused) {
            // Centred on the row: with a font height of 12, h is 14 and the bar runs from -7 to
            // +7.
            int h = item.height() + 2;
            g.setColor(0x283c78);
            g.fillRect(padding - 4, -(h >> 1), list.width - list.offsetX - padding, h);
        }
    }

    protected void paint(Graphics g) {
        // Set on each paint so that the GMIDlet helpers draw on the current Graphics.
        Game.g = g;
        ListScreen list = screen;
        if (list == null && game != null) {
            game.paintLevel();
            return;
        }
        // Translation and clip are reset because earlier drawing may have left them changed.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (list != null) {
            list.paint(g);
            if (list == loadingScreen && progressTotal > 0) {
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                g.setClip(0, 0, getWidth(), getHeight());
                g.setColor(0xffd040);
                g.drawRect(20, getHeight() >> 1, screenWidth - 41, 8);
                // Multiplied before dividing to keep integer precision: with screenWidth 176 and
                // progress 3 of 6, the fill is 132 * 3 / 6 = 66 pixels.
                g.fillRect(22, (getHeight() >> 1) + 2, (screenWidth - 44) * progress / progressTotal, 5);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        ListScreen list = screen;
        Game level = game;
        // A list takes every key; in a level, key code -6 opens the pause screen instead of
        // reaching the level.
        if (list != null) {
            list.handleKey(keyCode);
            repaint();
        } else if (level != null) {
            if (keyCode == -6) {
                pauseLevel();
            } else {
                level.onKeyPressed(keyCode);
            }
        }
    }

    protected void keyReleased(int keyCode) {
        Game level = game;
        if (screen == null && level != null) {
            level.onKeyReleased(keyCode);
        }
    }

    protected void hideNotify() {
        pauseLevel();
    }

    /**
     * Shows the pause screen over a running level.
     */
    final void pauseLevel() {
        Game level = game;
        // Only while a level is shown. The rows, texts 1 and 14, are taken by onItemSelected as
        // back to the level and quit.
        if (screen == null && level != null) {
            level.pauseInput();
            ListScreen list = newList(false, 13);
            list.addItem(new MenuItem(0, 1, null));
            list.addItem(new MenuItem(0, 14, null));
            setScreen(list);
        }
    }

    public final void setProgress(int step, int total) {
        progress = step;
        progressTotal = total;
        repaint();
        // Paints at once rather than waiting for the event queue.
        serviceRepaints();
    }

    /**
     * Shows a list, or the level when list is null.
     */
    public final void setScreen(ListScreen list) {
        if (list != null) {
            list.listener = this;
            // A list not yet laid out, with focusIndex below 0, is laid out; one shown again keeps
            // its focus.
            if (list.focusIndex < 0) {
                list.updateLayout();
            }
        }
        screen = list;
        repaint();
    }

    private ListScreen newList(boolean title, int hint) {
        return new ListScreen(getWidth(), getHeight() - 4, title, hint);
    }

    /**
     * A list of text rows with an OK command that does action.
     */
    private ListScreen newTextList(int hint, int action) {
        ListScreen list = newList(false, hint);
        list.offsetX = 0;
        list.itemPadding = 6;
        list.leftCommand = new MenuItem(0, 24, null);
        // Stored on the canvas, not on the list, so the last text list built decides what OK does.
        okAction = action;
        return list;
    }

    public final void showMenu() {
        ListScreen list = newList(true, -1);
        if (hasSave) {
            list.addItem(new MenuItem(0, 1, null));
        }
        // Texts 2 to 6 match cases 2 to 5 and the default of the switch in onItemSelected.
        for (int text = 2; text <= 6; text++) {
            list.addItem(new MenuItem(0, text, null));
        }
        menu = list;
        setScreen(list);
        SoundPlayer.playSound(0);
    }

    private void showOptions() {
        ListScreen list = newList(true, -1);
        // The choice index equals the volume, with texts 8 to 11 standing for 0 to 3.
        soundItem = new MenuItem(0, new int[]{8, 9, 10, 11}, null);
        soundItem.choice = volumeSetting;
        soundItem.tag = 0;
        list.addItem(soundItem);
        // Kind 3 carries menu as its data, and onItemSelected returns at once for it.
        list.rightCommand = new MenuItem(3, 12, menu);
        setScreen(list);
    }

    private void showTopScores() {
        ListScreen list = newList(false, 5);
        list.offsetX = 0;
        for (int i = 0; i < topScores.length; i++) {
            // A heading, text 35 or 36, before entries 0 and 5, then ranks 1 to 5 within each
            // group.
            if (i % 5 == 0) {
                list.addEntry(1, texts[i == 0 ? 35 : 36]);
            }
            list.addEntry(1, (i % 5 + 1) + ". " + topScores[i]);
        }
        list.rightCommand = new MenuItem(3, 12, menu);
        setScreen(list);
    }

    /**
     * Levels 0 to levelTarget, a choice of the heroes still in play and the counters of the
     * progress.
     */
    private void showLevels() {
        ListScreen list = newList(false, 17);
        int count = 0;
        heroKinds = new int[5];
        // e.g. failMask 2 gives heroKinds {0, 2, 3, 4} and names {18, 20, 21, 22}.
        for (int kind = 0; kind < 5; kind++) {
            if (getLevelState(kind) == 0) {
                heroKinds[count++] = kind;
            }
        }
        int[] names = new int[count];
        for (int i = 0; i < count; i++) {
            names[i] = 18 + heroKinds[i];
        }
        heroItem = new MenuItem(0, names, null);
        heroItem.tag = 0;
        for (int i = 0; i < count; i++) {
            // When the current stage kind is out of play, choice is left unchanged.
            if (heroKinds[i] == Game.stageKind) {
                heroItem.choice = i;
            }
        }
        list.addItem(heroItem);
        for (int level = 0; level <= Game.levelTarget; level++) {
            if (isLevelPlayable(level)) {
                // onItemSelected starts the level held in the position of the selected row.
                list.addItemAt(new MenuItem(0, null, texts[17] + " " + level), level);
            }
        }
        list.addEntry(1, texts[39] + ": " + Game.getRemainingCount());
        list.addEntry(1, texts[40] + ": " + Game.getBonusLimit());
        list.rightCommand = new MenuItem(3, 12, menu);
        setScreen(list);
    }

    private void startLevel() {
        loadingScreen = newList(false, -1);
        loadingScreen.addEntry(1, texts[23]);
        progressTotal = 0;
        setScreen(loadingScreen);
        // Replacing thread makes any older level loop stop at its next check.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * One level: load, update until it ends or stopGame, unload. A level waits for the one before
     * to unload.
     */
    public void run() {
        // A newer run blocks here until the previous level has unloaded.
        synchronized (levelLock) {
            Game level = new Game(this);
            game = level;
            level.loadLevel();
            // updateFrame returning true ends the level.
            while (thread == Thread.currentThread() && !level.updateFrame()) {
            }
            level.unloadLevel();
            // Cleared only while game still refers to this level.
            if (game == level) {
                game = null;
            }
        }
    }

    public final void stopGame() {
        thread = null;
    }

    public final void showResult(int textId) {
        // Text 31 makes OK start level 11; any other text returns to the level select. The game is
        // saved before the result shows.
        ListScreen list = newTextList(-1, textId == 31 ? 1 : 0);
        list.addEntry(2, texts[textId]);
        list.addEntry(1, texts[29] + ": " + Game.killScore);
        list.addEntry(1, texts[30] + ": " + Game.coinScore);
        list.addEntry(1, texts[33] + ": " + Game.bonusScore);
        list.addEntry(1, texts[32] + ": " + score);
        if (demoFlag) {
            list.addEntry(2, texts[34]);
        }
        save();
        setScreen(list);
    }

    public final void showEnding(boolean good) {
        ListScreen list = newTextList(-1, 2);
        list.addEntry(2, texts[good ? 38 : 37]);
        save();
        setScreen(list);
    }

    /**
     * After a survival run: the survival list, then the menu.
     */
    public final void showExit() {
        Game.survivalMode = false;
        ListScreen list = newTextList(36, 2);
        for (int i = 5; i < 10; i++) {
            list.addEntry(1, (i - 4) + ". " + topScores[i]);
        }
        setScreen(list);
    }

    /**
     * Puts value into the story or the survival list, best first, and stores both lists.
     */
    public final void updateTopScores(int value, boolean survival) {
        // Insertion by swapping: with {50, 40, 30, 20, 10} and value 35, the list becomes {50, 40,
        // 35, 30, 20} and the 10 drops out. A value equal to an entry goes below it.
        for (int i = survival ? 5 : 0, end = i + 5; i < end; i++) {
            if (value > topScores[i]) {
                int lower = topScores[i];
                topScores[i] = value;
                value = lower;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < topScores.length; i++) {
                out.writeInt(topScores[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeRecord("top", bytes);
    }

    public final void onItemSelected(MenuItem item, ListScreen list) {
        // Kind 3 rows open their list without reaching the game logic.
        if (item.kind == 3) {
            return;
        }
        if (item == soundItem) {
            volumeSetting = item.choice;
            // Music is off only at volume 0.
            Game.musicOn = volumeSetting != 0;
            SoundPlayer.setVolume(volumeSetting);
        } else if (item == list.leftCommand) {
            if (okAction == 1) {
                Game.levelIndex = 11;
                startLevel();
            } else if (okAction == 0) {
                showLevels();
            } else {
                showMenu();
            }
        } else if (list == menu) {
            switch (item.textIds[0]) {
                case 1:
                    loadSave();
                    showLevels();
                    break;
                case 2:
                    Game.resetGame();
                    showLevels();
                    break;
                case 3:
                    // The story score is put aside for the survival run, which starts at level 0
                    // with a score of 0.
                    storyScore = score;
                    score = 0;
                    Game.survivalMode = true;
                    Game.levelIndex = 0;
                    startLevel();
                    break;
                case 4:
                    showOptions();
                    break;
                case 5:
                    showTopScores();
                    break;
                default:
                    // notifyDestroyed does not call destroyApp, so the game is saved here first.
                    save();
                    midlet.notifyDestroyed();
                    break;
            }
        } else if (item.textIds != null && item.textIds[0] == 1) {
            setScreen(null);
            game.releaseKeys();
        } else if (item.textIds != null && item.textIds[0] == 14) {
            stopGame();
            // Quitting a survival run restores the story score.
            if (Game.survivalMode) {
                score = storyScore;
                Game.survivalMode = false;
            }
            showMenu();
        } else if (item != heroItem) {
            Game.levelIndex = item.position;
            Game.stageKind = heroKinds[heroItem.choice];
            startLevel();
        }
    }
}
