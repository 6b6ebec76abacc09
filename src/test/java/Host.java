import java.util.function.BooleanSupplier;

/**
 * Starts the real MIDlet once per JVM in MicroEmulator's headless host and drives it through its
 * keys, as a player does.
 */
public class Host {
    static GameCanvas canvas;

    static GameCanvas start() throws Exception {
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GMIDlet"});
            waitFor(() -> GameCanvas.instance != null && GameCanvas.instance.menu != null, 20000);
            canvas = GameCanvas.instance;
        }
        return canvas;
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A key pressed and released on a list screen. */
    static void tap(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static void frames(int count) {
        int end = Game.frameCount + count;
        waitFor(() -> Game.frameCount >= end, 200L * count + 3000);
    }

    /** A key held in a level for the given number of frames. */
    static void hold(int key, int count) {
        canvas.keyPressed(key);
        frames(count);
        canvas.keyReleased(key);
    }

    static ListScreen screen() {
        return canvas.screen;
    }

    /** The text rows of the shown list, joined by '|'. */
    static String text() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < screen().items.size(); i++) {
            Object data = ((MenuItem) screen().items.elementAt(i)).data;
            text.append(i == 0 ? "" : "|").append(data);
        }
        return text.toString();
    }

    static int label(MenuItem item) {
        return item.textIds == null ? -1 : item.textIds[0];
    }

    /** Moves the focus down to the row showing text id, or the level row of that number when text is -1, and selects it. */
    static void choose(int text, int level) {
        ListScreen list = screen();
        for (int i = 0; i <= list.items.size(); i++) {
            MenuItem item = list.focusedItem;
            if (text >= 0 ? label(item) == text : item.data instanceof String && item.position == level) {
                tap(-5);
                return;
            }
            tap(-2);
        }
        throw new AssertionError("no row " + text + "/" + level);
    }

    static void choose(int text) {
        choose(text, -1);
    }

    /** Ends any level and shows the main menu. */
    static void menu() {
        canvas.stopGame();
        waitFor(() -> canvas.game == null, 10000);
        canvas.showMenu();
    }

    /**
     * From the level select: picks the hero of stage kind, starts the level and waits until it
     * plays, its intro script run to its end at once.
     */
    static Game play(int level, int kind) {
        Game game = enter(level, kind);
        game.fastForward = true;
        frames(3);
        game.fastForward = false;
        frames(1);
        return game;
    }

    /** Like play, with the intro script left to run at its own pace. */
    static Game enter(int level, int kind) {
        ListScreen list = screen();
        MenuItem hero = list.focusedItem;
        for (int i = 0; i < 5 && Game.stageKind != kind; i++) {
            tap(-4);
            Game.stageKind = heroKind(hero);
        }
        choose(-1, level);
        waitFor(() -> canvas.game != null && canvas.game.started && screen() == null, 20000);
        frames(2);
        return canvas.game;
    }

    /** Holds the enemy still at 1 health and strikes it from its left until it falls. */
    static void strike(Sprite enemy) {
        enemy.health = 1;
        enemy.setFlag(1);
        for (int i = 0; i < 5 && enemy.active && !enemy.dying; i++) {
            waitFor(() -> !Game.player.hurt, 3000);
            Game.player.forcedDirection = 1;
            place(enemy.posX - 16, enemy.posY);
            hold(53, 3);
        }
        waitFor(() -> enemy.dying || !enemy.active, 3000);
    }

    /** A private field of Game or another class, read for a check. */
    static Object get(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object owner, String name) {
        return (Integer) get(owner, name);
    }

    /** Puts the player at a pixel position, standing. */
    static void place(int x, int y) {
        Game.player.posX = x;
        Game.player.posY = y;
        frames(2);
    }

    /** The main layer's tile objects. */
    static TileMap mainLayer(Game game) {
        return ((TileMap[]) get(game, "layers"))[1];
    }

    static int heroKind(MenuItem hero) {
        return hero.textIds[hero.choice] - 18;
    }

    /** A saved game that reached levelTarget, continued from the main menu to the level select. */
    static void saved(int levelTarget) {
        saved(levelTarget, false);
    }

    /** As saved(levelTarget), with every door and slot-0 collectible of levels 1 to 9 taken when allSlots. */
    static void saved(int levelTarget, boolean allSlots) {
        menu();
        Game.resetGame();
        Game.levelTarget = levelTarget;
        if (allSlots) {
            java.util.Arrays.fill(Game.levelProgress, (byte) 5);
        }
        canvas.save();
        canvas.showMenu();
        choose(1);
    }

    static Sprite[] sprites(Game game, String list) {
        return (Sprite[]) get(game, list);
    }

    /** New game from the main menu, then the level. */
    static Game newGame(int level, int kind) {
        menu();
        choose(2);
        return play(level, kind);
    }
}
