/*
 * Tests level 0 and level 1 and the engine underneath them: the loading bar and intro, hero moves,
 * strikes, enemy behaviour, items, platforms, each stage kind's special, results, losing heroes,
 * soft keys, scripts, turned frames and map areas. Host starts the MIDlet once, builds a new game
 * or plays a saved one, and feeds keys and frames while reading private fields by name. JUnit runs
 * the tests in name order, and later tests read progress that earlier ones saved. The win in h
 * leaves levelTarget at 1, j sets levelStars[1] to 8, and k checks both after restarting the
 * canvas. Positions are given as tile * 16 plus an offset, with ground at y 192 and ledges at 144
 * or 128.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Host.start();
    }

    @Test
    public void a_levelStartsBehindTheLoadingBarAndRunsItsIntro() {
        Host.menu();
        // Menu row 2 opens the level select, whose rows show the level, items left and the bonus
        // limit.
        Host.choose(2);
        ListScreen select = Host.screen();
        assertEquals(4, select.items.size());
        assertEquals("Level 0", ((MenuItem) select.items.elementAt(1)).data);
        assertEquals("Items left: 6", ((MenuItem) select.items.elementAt(2)).data);
        assertEquals("Bonus limit: 8", ((MenuItem) select.items.elementAt(3)).data);
        // Picking the first row starts level 0. The loading bar counts 6 of 6 steps before the
        // game reports started.
        Host.choose(-1, 0);
        Host.waitFor(() -> Host.canvas.game != null && Host.canvas.game.started, 20000);
        assertEquals(6, Host.getInt(Host.canvas, "progress"));
        assertEquals(6, Host.getInt(Host.canvas, "progressTotal"));
        Game game = Host.canvas.game;
        Host.frames(3);
        // During the intro, input is locked, the letterbox slides toward 24 and the camera pans
        // past x 500 on its own before it follows the hero.
        assertTrue((Boolean) Host.get(game, "inputLocked"));
        assertEquals(24, Host.getInt(game, "letterboxTarget"));
        assertFalse((Boolean) Host.get(game, "cameraFollow"));
        Host.waitFor(() -> Host.getInt(game, "cameraX") > 500, 10000);
        Host.waitFor(() -> !(Boolean) Host.get(game, "inputLocked"), 10000);
        Host.frames(1);
        assertTrue((Boolean) Host.get(game, "cameraFollow"));
        assertTrue(Host.getInt(game, "messageLife") > 0);
        assertEquals(0, Host.getInt(game, "pendingMessageScript"));
        // Key -7 skips the intro message: its life drops to 0 and no message script stays pending.
        Host.tap(-7);
        Host.frames(2);
        assertEquals(0, Host.getInt(game, "messageLife"));
        assertEquals(-1, Host.getInt(game, "pendingMessageScript"));
    }

    @Test
    public void b_heroWalksJumpsDoubleJumpsJumpsAsideCrouchesAndDrops() {
        Host.newGame(0, 0);
        Sprite hero = Game.player;
        int x = hero.posX;
        // Holding -4 for 6 frames walks at least one tile (16 px) to the right.
        Host.hold(-4, 6);
        assertTrue(hero.posX >= x + 16);
        Host.frames(2);
        x = hero.posX;
        // Key 51 jumps aside to the right. While in the air stateFlags is 2, and the hero lands
        // back at y 192 more than 30 px further on.
        Host.hold(51, 2);
        assertEquals(2, hero.stateFlags);
        Host.waitFor(() -> hero.stateFlags == 0, 5000);
        assertEquals(192, hero.posY);
        assertTrue(hero.posX > x + 30);
        x = hero.posX;
        // Key 49 is the same jump to the left.
        Host.hold(49, 2);
        Host.waitFor(() -> hero.stateFlags == 0, 5000);
        assertTrue(hero.posX < x - 30);
        // Two presses of -1 make a double jump. The lambda records the lowest y seen while waiting
        // for the landing.
        Host.hold(-1, 2);
        int[] top = {192};
        Host.hold(-1, 2);
        Host.waitFor(() -> {
            top[0] = Math.min(top[0], hero.posY);
            return hero.stateFlags == 0;
        }, 8000);
        // The peak must be more than 100 px above ground, so y must fall below 92.
        assertTrue("double jump peak " + top[0], top[0] < 192 - 100);
        Host.place(9 * 16 + 8, 144);
        assertEquals(144, hero.posY);
        // On the ledge at row 144, -2 crouches, giving stateFlags 4 and script 7. A second -2
        // drops through to the ground.
        Host.hold(-2, 3);
        assertEquals(4, hero.stateFlags);
        assertEquals(7, hero.scriptIndex);
        Host.hold(-2, 2);
        Host.waitFor(() -> hero.posY == 192 && hero.stateFlags == 0, 5000);
    }

    @Test
    public void c_strikesHurtEnemiesAndBreakBoxes() {
        Game game = Host.newGame(0, 0);
        Sprite[] enemies = Host.sprites(game, "enemySprites");
        // Only the first enemy is left active so that nothing else gets in the way.
        for (int i = 1; i < enemies.length; i++) {
            enemies[i].active = false;
        }
        TileMap map = Host.mainLayer(game);
        assertTrue(map.objects[2] != -1);
        Host.place(35 * 16 + 4, 192);
        Game.player.forcedDirection = 1;
        // Key 53 held for 4 frames is a strike: box 2 breaks, and the hero can then walk past tile
        // 36.
        Host.hold(53, 4);
        assertEquals(-1, map.objects[2]);
        Host.hold(-4, 5);
        assertTrue(Game.player.posX > 36 * 16);
        Sprite small = enemies[0];
        small.posX = 14 * 16;
        // Flag 1 is set on the small enemy as it is moved next to the hero, and a strike from 20
        // px away costs it exactly 1 health.
        small.setFlag(1);
        Host.place(14 * 16 - 20, 192);
        int health = small.health;
        Host.hold(53, 4);
        assertEquals(health - 1, small.health);
    }

    @Test
    public void d_enemiesChasePatrolJumpShootAndFightBack() {
        Game game = Host.newGame(0, 0);
        Sprite[] enemies = Host.sprites(game, "enemySprites");
        Sprite small = enemies[0];
        Host.place(small.posX - 60, 192);
        // Once awake, the small enemy walks toward the hero, which is to its left, so velX turns
        // negative.
        Host.waitFor(() -> small.awake && small.velX < 0, 5000);
        int[] patrols = (int[]) Host.get(game, "patrolTimers");
        small.posX = 9 * 16 + 8;
        Host.place(9 * 16 + 8, 144);
        // With the hero up on the ledge, the small enemy starts a patrol timer and keeps moving.
        Host.waitFor(() -> patrols[0] != 0 && small.velX != 0, 15000);
        int health = Game.player.health;
        // At 14 px the small enemy reaches the hero and hurts it.
        Host.place(small.posX - 14, 192);
        Host.waitFor(() -> Game.player.health < health, 15000);
        Sprite medium = enemies[1];
        Host.place(medium.posX - 30, 192);
        Host.waitFor(() -> medium.awake, 5000);
        Host.place(16 * 16, 128);
        // The medium enemy jumps (stateFlags 2) once the hero is up at row 128.
        Host.waitFor(() -> medium.stateFlags == 2, 15000);
        Sprite big = enemies[2];
        Host.place(29 * 16 - 40, 192);
        // The big enemy comes down to the ground at y 192 when the hero is 40 px short of tile 29.
        Host.waitFor(() -> big.posY == 192, 15000);
        Sprite life = enemies[3];
        for (Sprite enemy : enemies) {
            // Only enemies[3] is kept active. Its bullet, held in next, must hurt the hero while
            // the hero stays more than 30 px away.
            enemy.active = enemy == life;
        }
        Host.waitFor(() -> !Game.player.hurt, 5000);
        Host.place(life.posX - 60, 192);
        int standing = Game.player.health;
        Host.waitFor(() -> life.next.pauseActive, 15000);
        Host.waitFor(() -> Game.player.health < standing, 5000);
        assertTrue(life.posX - Game.player.posX > 30);
    }

    @Test
    public void e_itemsHealPushHurtAndRaiseStats() {
        Game game = Host.newGame(0, 0);
        Sprite[] items = Host.sprites(game, "itemSprites");
        for (Sprite enemy : Host.sprites(game, "enemySprites")) {
            enemy.active = false;
        }
        Sprite hero = Game.player;
        // With health at 50, the item at tile 6 restores full health and adds 10 points.
        hero.health = 50;
        int score = GameCanvas.score;
        Host.place(6 * 16, 192);
        assertEquals(hero.maxHealth, hero.health);
        assertEquals(score + 10, GameCanvas.score);
        assertFalse(items[0].active);
        Host.place(16 * 16, 128);
        // The stat item at tile 16 raises statSlotA and maxHealth to 78 and sets levelStars[0] to
        // 2.
        assertEquals(78, Game.statSlotA);
        assertEquals(78, hero.maxHealth);
        assertEquals(2, Game.levelStars[0]);
        Host.place(29 * 16, 128);
        assertEquals(78, Game.statSlotB);
        // The second stat item raises maxPower to 78 * 64 = 4992.
        assertEquals(78 * 64, Host.getInt(game, "maxPower"));
        score = GameCanvas.score;
        Host.place(11 * 16, 192);
        // The item at tile 11 is worth 100 points.
        assertEquals(score + 100, GameCanvas.score);
        // items[4] is a hazard. Touching it from 2 px short of tile 13 costs 1 health and pushes
        // the hero back to x below 202.
        Host.waitFor(() -> items[4].active && !hero.hurt, 5000);
        int health = hero.health;
        hero.forcedDirection = 1;
        Host.place(13 * 16 - 2, 192);
        assertEquals(health - 1, hero.health);
        assertTrue(hero.posX < 13 * 16 - 6);
        Host.waitFor(() -> !hero.hurt, 5000);
        int hurt = hero.health;
        Host.place(38 * 16, 192);
        // The hazard at tile 38 also costs 1 health and throws the hero into the air (stateFlags
        // 2).
        assertEquals(hurt - 1, hero.health);
        assertEquals(2, hero.stateFlags);
    }

    @Test
    public void f_platformMovesAndShooterFires() {
        Game game = Host.newGame(0, 0);
        Sprite platform = Host.sprites(game, "platforms")[0];
        Sprite resting = Host.sprites(game, "platforms")[1];
        int y = platform.posY;
        Host.frames(5);
        // Platform 0 rises within 5 frames, while platform 1 stays at y 144.
        assertTrue(platform.posY < y);
        assertEquals(9 * 16, resting.posY);
        Sprite shooter = Host.sprites(game, "triggerSprites")[0];
        Host.waitFor(() -> shooter.next.pauseActive, 10000);
        int x = shooter.next.posX;
        Host.frames(2);
        // The shooter's bullet, in shooter.next, travels left.
        assertTrue(shooter.next.posX < x);
    }

    /**
     * Presses key 0 at full power, again if the hero was hurt or in the air; returns once the
     * special has been paid for.
     */
    private static Game special(int kind) {
        Game game = Host.newGame(0, kind);
        Sprite small = Host.sprites(game, "enemySprites")[0];
        Host.place(small.posX - 70, 192);
        Game.player.forcedDirection = 1;
        int max = Host.getInt(game, "maxPower");
        // Power starts full, and a special can fire only from full power.
        assertEquals(max, Host.getInt(game, "power"));
        // At most 5 tries. Each one waits until the hero is unhurt and below stateFlags 2, so it
        // is neither in the air nor crouching, then presses key 48 for 2 frames. The loop stops as
        // soon as power drops.
        for (int i = 0; i < 5 && Host.getInt(game, "power") == max; i++) {
            Host.waitFor(() -> !Game.player.hurt && Game.player.stateFlags < 2, 5000);
            Game.instance.onKeyPressed(48);
            Host.frames(2);
        }
        // Firing a special must spend more than 300 of the power bar.
        assertTrue(max - Host.getInt(game, "power") > 300);
        Game.instance.onKeyReleased(48);
        return game;
    }

    @Test
    public void g_eachStageKindsSpecialCosts320AndActs() {
        Sprite ahead = Host.sprites(special(0), "enemySprites")[0];
        // Kind 0's special takes 3 health from the enemy ahead.
        Host.waitFor(() -> ahead.health == ahead.maxHealth - 3, 3000);
        Game game = special(1);
        Sprite small = Host.sprites(game, "enemySprites")[0];
        // Kind 1 freezes the enemy (flag 1, velX 0) for more than 70 timer steps. The flag clears
        // once specialTimer reaches 0.
        assertTrue(small.hasFlag(1));
        assertEquals(0, small.velX);
        assertTrue(Game.specialTimer > 70);
        Host.waitFor(() -> Game.specialTimer == 0, 10000);
        assertFalse(small.hasFlag(1));
        game = special(2);
        // Kind 2 calls in the sidekick on script 21 for more than 90 timer steps.
        assertTrue(game.sidekick.active);
        assertEquals(21, game.sidekick.scriptIndex);
        assertTrue(Game.specialTimer > 90);
        Sprite pair = Host.sprites(special(3), "enemySprites")[0];
        Host.waitFor(() -> pair.health < pair.maxHealth, 3000);
        Host.frames(1);
        Sprite left = Game.instance.leftBullet;
        // Kind 3 fires exactly one of the two bullets, and whichever is in flight moves left.
        assertTrue(left.pauseActive != Game.instance.rightBullet.pauseActive);
        assertTrue((left.pauseActive ? left : Game.instance.rightBullet).velX < 0);
        special(4);
        int x = Game.player.posX;
        // Kind 4 puts the hero on script 20, a dash of more than 20 px in 6 frames.
        assertEquals(20, Game.player.scriptIndex);
        Host.frames(6);
        assertTrue(Game.player.posX > x + 20);
    }

    @Test
    public void h_winningShowsTheResultWithItsScores() throws Exception {
        Game game = Host.newGame(0, 0);
        // With the score at 40 and nothing collected, the result text is fixed, and '|' separates
        // its lines.
        GameCanvas.score = 40;
        Host.place(61 * 16 + 8, 192);
        Host.hold(53, 3);
        Host.waitFor(() -> Host.canvas.game == null, 5000);
        assertTrue((Boolean) Host.get(game, "finished"));
        assertEquals("Training over.|Kills: 0|Items: 0|Bonus: 0|Score: 40", Host.text());
        assertEquals(1, Game.levelTarget);
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("save", false);
        // The first record of the "save" store begins with the score as a big-endian int.
        assertEquals(40, new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();
        Host.tap(-5);
        // After the result, the level select offers level 1.
        assertEquals("Level 1", ((MenuItem) Host.screen().items.elementAt(2)).data);
    }

    @Test
    public void i_aLostHeroIsMarkedAndTheLastOneReturnsToTheMenu() {
        Game game = Host.newGame(0, 2);
        // The kind 2 hero, at 1 health, walks into the first enemy and is lost.
        Game.player.health = 1;
        Host.place(Host.sprites(game, "enemySprites")[0].posX - 14, 192);
        Host.waitFor(() -> Game.player.health < 0, 15000);
        Host.canvas.paint(javax.microedition.lcdui.Image.createImage(176, 220).getGraphics());
        Host.waitFor(() -> Host.screen() != null, 15000);
        // Losing the kind 2 hero sets failMask to 4, and the result's first row shows text 28.
        assertEquals(4, Game.failMask);
        assertEquals(GameCanvas.texts[28], ((MenuItem) Host.screen().items.elementAt(0)).data);
        Host.tap(-5);
        MenuItem hero = Host.screen().focusedItem;
        // The hero choice then offers only the text ids of the heroes still left.
        assertEquals("[18, 19, 21, 22]", java.util.Arrays.toString(hero.textIds));
        Host.menu();
        Host.choose(2);
        // 0x1b (27) marks four heroes as lost already. Losing the kind 2 hero as well returns
        // straight to the menu, and the mask is left at 0x1b.
        Game.failMask = 0x1b;
        Host.play(0, 2);
        Game.player.health = 1;
        Host.place(38 * 16, 192);
        Host.waitFor(() -> Host.screen() == Host.canvas.menu, 15000);
        assertEquals(0x1b, Game.failMask);
    }

    @Test
    public void j_winningLevelOneShowsTheDemoNoticeAndKeepsTheTarget() {
        Host.saved(1);
        Game game = Host.play(1, 0);
        // Level 1 is played with the hero of the type stored in playerType.
        assertEquals(Game.playerType, Game.player.spriteId);
        for (Sprite enemy : Host.sprites(game, "enemySprites")) {
            enemy.active = false;
        }
        Host.canvas.keyPressed(-4);
        // Holds right and jumps with -1 whenever the hero is on the ground, for at most 300
        // frames, until it is past tile 25 (x 400).
        for (int i = 0; i < 300 && Game.player.posX <= 25 * 16; i++) {
            if (Game.player.stateFlags < 2) {
                Host.hold(-1, 1);
            } else {
                Host.frames(1);
            }
        }
        Host.canvas.keyReleased(-4);
        assertTrue(Game.player.posX > 25 * 16);
        Host.place(61 * 16 + 8, 192);
        Host.hold(53, 3);
        Host.waitFor(() -> Host.screen() != null, 5000);
        // A demo win keeps levelTarget at 1, sets demoFlag, ends the text with text 34, and stores
        // stars 8 for level 1 and progress 5 for level 0.
        assertEquals(1, Game.levelTarget);
        assertTrue(GameCanvas.demoFlag);
        assertTrue(Host.text().replace('|', ' ').endsWith(GameCanvas.texts[34]));
        assertEquals(8, Game.levelStars[1]);
        assertEquals(5, Game.levelProgress[0]);
    }

    @Test
    public void k_continueAfterARestartOffersTheSavedProgress() {
        Host.menu();
        // Resetting the game state and starting the canvas again must reload the save. The first
        // focused row is label 1, and the target comes back as 1.
        Game.resetGame();
        SoundPlayer.stopSound();
        Host.canvas.start();
        assertEquals(1, Host.label(Host.screen().focusedItem));
        assertEquals(1, Game.levelTarget);
        Host.choose(1);
        assertEquals("Level 1", ((MenuItem) Host.screen().items.elementAt(2)).data);
        assertEquals(8, Game.levelStars[1]);
    }

    @Test
    public void l_softKeysPauseResumeAndQuit() {
        Game game = Host.newGame(0, 0);
        // The left soft key -6 pauses the game and opens a list with labels 1 and 14.
        Host.canvas.keyPressed(-6);
        assertEquals("[1, 14]", "[" + Host.label((MenuItem) Host.screen().items.elementAt(0)) + ", " + Host.label((MenuItem) Host.screen().items.elementAt(1)) + "]");
        assertTrue((Boolean) Host.get(game, "paused"));
        Host.frames(3);
        // Key -5 on the first row resumes: no screen is left and the game is unpaused.
        Host.tap(-5);
        assertNull(Host.screen());
        assertFalse((Boolean) Host.get(game, "paused"));
        // Hiding the canvas pauses the game too. Moving down to the second row and confirming
        // quits to the menu and clears Game.player.
        Host.canvas.hideNotify();
        assertTrue((Boolean) Host.get(game, "paused"));
        Host.tap(-2);
        Host.tap(-5);
        Host.waitFor(() -> Host.canvas.game == null, 5000);
        assertSame(Host.canvas.menu, Host.screen());
        assertNull(Game.player);
    }

    /** A script as loadSequences lays it out: loop limit and type in the header, then the entries. */
    private static short[] script(int type, int loops, int... entries) {
        // The header takes 9 shorts, so a script is 9 + entries.length long.
        short[] script = new short[9 + entries.length];
        script[3] = (short) loops;
        script[4] = (short) type;
        for (int i = 0; i < entries.length; i++) {
            script[9 + i] = (short) entries[i];
        }
        return script;
    }

    @Test
    public void m_scriptsStepEntryByEntryAndEndAndTurningFramesRotate() {
        Host.menu();
        Sprite sprite = GameCanvas.createSprite(Game.exitType);
        sprite.forcedDirection = 1;
        // Script 0 has type 0 and two 4-short entries whose second values, 3 and 5, become velX.
        // It loops, so four steps give 3, 5, 3, 5.
        sprite.scripts = new short[][]{script(0, 0, 1, 3, 0, 0, 1, 5, 0, 0), script(2, 2, 0, 0, 0, 0), script(3, 2, 0, 0, 0, 0)};
        sprite.setScript(0, false);
        int[] speeds = new int[4];
        for (int i = 0; i < speeds.length; i++) {
            sprite.animate();
            speeds[i] = sprite.velX;
        }
        assertEquals("[3, 5, 3, 5]", java.util.Arrays.toString(speeds));
        // Scripts 1 and 2, of types 2 and 3 with a loop limit of 2, each end after two animate
        // calls, which leaves scriptIndex at -1.
        for (int index = 1; index <= 2; index++) {
            sprite.setScript(index, false);
            sprite.animate();
            sprite.animate();
            assertEquals(-1, sprite.scriptIndex);
        }
        byte[] frame = sprite.frames[0].clone();
        // Frame type 4 is set on a copy of the first frame before the sprite is drawn at (30, 30)
        // on a white 60x60 image.
        frame[0] = 4;
        sprite.frames = new byte[][]{frame};
        sprite.frameIndex = 0;
        sprite.active = true;
        sprite.loadImages(0);
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(60, 60);
        Game.g = image.getGraphics();
        sprite.draw(30 - sprite.posX, 30 - sprite.posY);
        // The region index is the big-endian short in frame bytes 7 and 8, and each region takes 5
        // entries in frameData.
        int region = ((frame[7] & 0xff) << 8 | frame[8] & 0xff) * 5;
        int[] box = {60, 60, -1, -1};
        int[] pixel = new int[1];
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 60; x++) {
                image.getRGB(pixel, 0, 1, x, y, 1, 1);
                if ((pixel[0] & 0xffffff) != 0xffffff) {
                    box = new int[]{Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y)};
                }
            }
        }
        // The drawn bounding box is measured over non-white pixels. Its width must equal region
        // entry 3 and its height entry 2, so width and height are swapped as the frame is turned.
        assertEquals(Sprite.frameData[region + 3], box[2] - box[0] + 1);
        assertEquals(Sprite.frameData[region + 2], box[3] - box[1] + 1);
    }

    @Test
    public void n_aWideObjectAndARepeatedMapAnswerOverTheirWholeArea() {
        Game game = Host.newGame(0, 0);
        for (Sprite sprite : Host.sprites(game, "enemySprites")) {
            sprite.active = false;
        }
        for (Sprite sprite : Host.sprites(game, "itemSprites")) {
            sprite.active = false;
        }
        TileMap map = Host.mainLayer(game);
        // Size byte 0x82 widens box 2, so a strike from x 38 * 16 + 4 now breaks it.
        map.objectSizes[2] = (byte) 0x82;
        Host.place(38 * 16 + 4, 192);
        Game.player.forcedDirection = 1;
        Host.hold(53, 4);
        assertEquals(-1, map.objects[2]);
        Host.menu();
        // After setBounds(0, 0, 1, 2), flag 1 must be found between y 416 and 432 but not between
        // y 256 and 272, across x 16 to 32.
        map.setBounds(0, 0, 1, 2);
        assertTrue(map.anyTileFlag(16, (14 + 12) * 16, 32, (14 + 13) * 16, 1));
        assertFalse(map.anyTileFlag(16, (14 + 2) * 16, 32, (14 + 3) * 16, 1));
    }
}
