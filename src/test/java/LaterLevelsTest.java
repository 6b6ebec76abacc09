/*
 * Drives levels 2 to 11 of the running game through the Host helper, which starts the MIDlet once
 * for the class, sets up a save, enters or plays a level, feeds keys and frames, and reads private
 * fields by name. The game keeps its state in statics such as Game.player, GameCanvas.score and
 * Game.levelTarget, and JUnit runs the tests in name order. Each test therefore calls Host.saved,
 * directly or through level7, before it starts a level. The tests then check what each level's
 * scripts do: bounds, timers, replacements, bosses, endings and boxes that only answer certain
 * stage kinds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Levels 2 to 11, started behind the demo cap from a saved state.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaterLevelsTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Host.start();
    }

    private static String message(Game game) {
        // messageLines holds the current message as separate lines, so they are joined with spaces
        // before being compared against a single story entry.
        return String.join(" ", (String[]) Host.get(game, "messageLines"));
    }

    private static String story(int entry) {
        // Story texts are row 0 of textTable, and an entry number picks one scripted message.
        return GameCanvas.textTable[0][entry];
    }

    @Test
    public void a_everyLevelLoadsAndPlays() {
        for (int level = 2; level <= 11; level++) {
            // Called on every pass, so each level begins from the same save rather than from
            // whatever the level before it left behind.
            Host.saved(11);
            Game game = Host.play(level, 0);
            assertEquals(level, Game.levelIndex);
            int x = Game.player.posX;
            // Holding key -4 for 4 frames must move the player right, which shows that input and
            // movement run on every level.
            Host.hold(-4, 4);
            assertTrue("level " + level, Game.player.posX > x);
            assertNotNull(Host.mainLayer(game));
        }
    }

    @Test
    public void b_levelTwoHoldsThePlayerInsideUntilThreeKills() {
        Host.saved(2);
        Game game = Host.enter(2, 0);
        Sprite[] enemies = Host.sprites(game, "enemySprites");
        Sprite[] items = Host.sprites(game, "itemSprites");
        // The bounds are stored in pixels: tile 2 is 2 * 16 = 32 and tile 25 is 400.
        assertEquals(2 * 16, Host.getInt(game, "boundLeft"));
        assertEquals(25 * 16, Host.getInt(game, "boundRight"));
        assertTrue(enemies[0].awake);
        assertEquals(3, Host.getInt(game, "killsRemaining"));
        assertEquals(0, game.blockingScript);
        // Placing the player at 30 * 16 = 480, past the right bound, must still leave its right
        // edge at or below 400.
        Host.place(30 * 16, 192);
        assertTrue(Game.player.getRight() <= 25 * 16);
        Host.strike(enemies[0]);
        Host.strike(enemies[1]);
        // Two kills out of three leave blockingScript at 0, so the release script waits for the
        // third.
        assertEquals(0, game.blockingScript);
        Host.strike(enemies[2]);
        // blockingScript reaches -1 once the script started by the third kill has finished.
        Host.waitFor(() -> game.blockingScript == -1, 3000);
        Host.frames(2);
        // A right bound of -1 means the wall at tile 25 has been lifted.
        assertEquals(-1, Host.getInt(game, "boundRight"));
        assertFalse(items[3].active);
        assertFalse(enemies[4].awake);
        assertEquals(story(18), message(game));
        // Point 61 * 16 + 8 = 984 is the exit used by every winning test, and holding key 53 there
        // for 3 frames ends the level.
        Host.place(61 * 16 + 8, 192);
        Host.hold(53, 3);
        Host.waitFor(() -> Host.screen() != null, 5000);
        // The win sets bit 8 in this level's star byte and sets its progress to 5.
        assertEquals(8, Game.levelStars[2] & 8);
        assertEquals(5, Game.levelProgress[2]);
        assertTrue(Host.text().startsWith(GameCanvas.texts[27]));
    }

    @Test
    public void c_levelThreeRunsAClockAndReplacesTheRival() {
        Host.saved(3);
        Game game = Host.enter(3, 0);
        // The clock starts at 3 and is tied to script 10, while script 2 is the one awaited.
        assertEquals(3, Host.getInt(game, "timerCount"));
        assertEquals(10, Host.getInt(game, "timerScript"));
        assertEquals(0, game.blockingScript);
        assertEquals(2, Host.getInt(game, "waitedScript"));
        // Key -7 dismisses the intro message, after which the level waits on a kill of enemy index
        // 2.
        Host.tap(-7);
        Host.waitFor(() -> game.blockingScript == 1, 3000);
        assertEquals(2, Host.getInt(game, "awaitedKill"));
        int score = GameCanvas.score;
        // Two pickups at tiles 29 and 45 add 200 points between them and bring the clock count
        // down from 3 to 1.
        Host.place(29 * 16, 128);
        Host.place(45 * 16, 128);
        assertEquals(score + 200, GameCanvas.score);
        assertEquals(1, Host.getInt(game, "timerCount"));
        // Reaching tile 56 shows story entry 12 and starts a screen shake.
        Host.place(56 * 16, 144);
        assertEquals(story(12), message(game));
        assertTrue(Host.getInt(game, "shakeTimer") > 0);
        Sprite[] enemies = Host.sprites(game, "enemySprites");
        Sprite rival = enemies[2];
        Sprite last = enemies[4];
        assertFalse(last.active);
        // Striking the rival deactivates it and brings in enemies[4] at the same x, already dying.
        Host.strike(rival);
        assertFalse(rival.active);
        assertTrue(last.active && last.dying);
        assertEquals(rival.posX, last.posX);
        Host.waitFor(() -> game.blockingScript == -1, 3000);
        // The message from story entry 22 needs about 22 frames after the script ends before it
        // shows.
        Host.frames(22);
        assertEquals(story(22), message(game));
    }

    @Test
    public void d_levelFourKeeperHoldsThePlayerAndItsFallWins() {
        Host.saved(4);
        Game game = Host.play(4, 0);
        Sprite keeper = Host.sprites(game, "enemySprites")[2];
        // The keeper is both enemy 2 and the level's bossSprite.
        assertSame(keeper, Host.get(game, "bossSprite"));
        Host.place(keeper.posX - 60, 192);
        // Player flag 1 is set while the keeper holds the player. The test waits for the hold to
        // start and then for it to end.
        Host.waitFor(() -> Game.player.hasFlag(1), 20000);
        assertTrue(keeper.awake);
        Host.waitFor(() -> !Game.player.hasFlag(1), 10000);
        // At 29 health, two frames later the message from story entry 15 is showing.
        Game.player.health = 29;
        Host.frames(2);
        assertEquals(story(15), message(game));
        Host.strike(keeper);
        // Striking the keeper freezes the game and starts a flash before the result screen
        // appears.
        Host.waitFor(() -> (Boolean) Host.get(game, "frozen") && Host.getInt(game, "flashTimer") > 0, 3000);
        Host.waitFor(() -> Host.screen() != null, 10000);
        // The demo cap has put level 3 out of reach again, which the result reads as text 28.
        assertTrue(Host.text().startsWith(GameCanvas.texts[28]));
        assertEquals(1, Game.levelTarget);
    }

    @Test
    public void e_levelFiveTurnsKeysOffAwaitsRightAndWalksThePlayer() {
        Host.saved(5);
        Game game = Host.enter(5, 0);
        Host.frames(2);
        // Here left (-3) maps to no mask bit and right (-4) maps to bit 1, which is also the key
        // the script waits for.
        assertEquals(0, game.keyToMask(-3));
        assertEquals(1, game.keyToMask(-4));
        assertEquals(1, Host.getInt(game, "awaitedKeyMask"));
        int x = Game.player.posX;
        // With left turned off, holding it leaves the player where it was and does not release the
        // script.
        Host.hold(-3, 3);
        assertEquals(x, Game.player.posX);
        assertEquals(0, game.blockingScript);
        Host.hold(-4, 2);
        // Pressing right lets the script walk the player until posX / 16 is 10 (x from 160 to 175)
        // and then end.
        Host.waitFor(() -> Game.player.posX / 16 == 10 && game.blockingScript == -1, 10000);
        // After the script ends, left is mapped again, now to mask 2.
        assertEquals(2, game.keyToMask(-3));
        Host.frames(2);
        assertTrue(Host.sprites(game, "platforms")[0].awake);
        Sprite shooter = Host.sprites(game, "triggerSprites")[0];
        // The shooter's bullet is the sprite in shooter.next, and pauseActive is set once it has
        // been fired.
        Host.waitFor(() -> shooter.next.pauseActive, 3000);
    }

    @Test
    public void f_levelSixHidesShowsScriptsAndMovesSpritesOfEveryGroup() {
        Host.saved(6);
        Game game = Host.play(6, 0);
        Sprite[] front = Host.sprites(game, "frontSprites");
        Sprite[] bg = game.bg;
        // The front sprite starts hidden, and bg[1] has been moved to (488, 176).
        assertFalse(front[0].active);
        assertEquals(30 * 16 + 8, bg[1].posX);
        assertEquals(11 * 16, bg[1].posY);
        Sprite keeper = Host.sprites(game, "enemySprites")[1];
        Host.place(keeper.posX - 80, 192);
        // Script 19 of the keeper is its attack, and the test waits until one of the two bullets
        // is in flight.
        Host.waitFor(() -> keeper.scriptIndex == 19, 20000);
        Host.waitFor(() -> game.leftBullet.pauseActive || game.rightBullet.pauseActive, 5000);
        Host.strike(keeper);
        Host.frames(2);
        // The keeper's fall shows the front sprite again and sets the first background sprite to
        // script 1.
        assertTrue(front[0].active);
        assertEquals(1, bg[0].scriptIndex);
        Host.waitFor(() -> Host.screen() != null, 10000);
    }

    @Test
    public void g_levelSevenSetsABridgeTileByTile() {
        Host.saved(7);
        Host.play(7, 0);
        // At x 344 on row 144 the player stands on the bridge tiles. After 4 frames it is still at
        // y 144 with no state flags set, so it has not fallen.
        Host.place(21 * 16 + 8, 144);
        Host.frames(4);
        assertEquals(144, Game.player.posY);
        assertEquals(0, Game.player.stateFlags);
    }

    @Test
    public void h_levelEightKeeperChargesAndItsFallOpensTheDoor() {
        Host.saved(8);
        Game game = Host.play(8, 0);
        Sprite keeper = Host.sprites(game, "enemySprites")[1];
        Host.place(keeper.posX - 80, 192);
        // A charge shows as keeper script 20 together with a running specialTimer.
        Host.waitFor(() -> keeper.scriptIndex == 20 && Game.specialTimer > 0, 20000);
        Host.strike(keeper);
        Host.waitFor(() -> Host.screen() != null, 10000);
        assertEquals(8, Game.levelStars[8] & 8);
    }

    /** Beats the keeper of the boss level, which first fires its bullet. */
    private static void beatTheLastKeeper() {
        Game game = Host.play(10, 0);
        Sprite keeper = Host.sprites(game, "enemySprites")[1];
        Host.place(keeper.posX - 80, 192);
        Host.waitFor(() -> keeper.next.pauseActive, 20000);
        // The score is set to 2500 before the blow, so the top score checked afterwards shows what
        // the win added.
        GameCanvas.score = 2500;
        Host.strike(keeper);
        Host.waitFor(() -> Host.screen() != null, 10000);
    }

    @Test
    public void i_theBossLevelEndsBadlyWhileAPlaceStaysClosed() {
        Host.saved(10);
        beatTheLastKeeper();
        // Without every place open, the boss level ends on text 37, with '|' line breaks turned
        // into spaces, and levelTarget drops to 0.
        assertEquals(GameCanvas.texts[37], Host.text().replace('|', ' '));
        assertEquals(0, Game.levelTarget);
        Host.tap(-5);
        assertSame(Host.canvas.menu, Host.screen());
        // 2500 + 200 = 2700: the win added 200 before the score entered the top table.
        assertEquals(2500 + 200, ((int[]) Host.get(Host.canvas, "topScores"))[0]);
    }

    @Test
    public void j_withEveryPlaceOpenTheKeeperLeadsHomeAndToTheGoodEnding() {
        // The second argument opens every place, which changes where the keeper's result leads.
        Host.saved(10, true);
        beatTheLastKeeper();
        assertTrue(Host.text().startsWith(GameCanvas.texts[31].substring(0, 20)));
        int offset = Game.difficultyOffset;
        // Confirming the result moves on to level 11 instead of returning to the menu.
        Host.tap(-5);
        Host.waitFor(() -> Host.canvas.game != null && Host.canvas.game.started && Host.screen() == null, 20000);
        assertEquals(11, Game.levelIndex);
        GameCanvas.score = 3000;
        Host.place(61 * 16 + 8, 192);
        // Winning level 11 at 3000 points shows text 38, raises difficultyOffset by one and puts
        // exactly 3000 at the top of the table.
        Host.hold(53, 3);
        Host.waitFor(() -> Host.screen() != null, 5000);
        assertEquals(GameCanvas.texts[38], Host.text().replace('|', ' '));
        assertEquals(offset + 1, Game.difficultyOffset);
        assertEquals(3000, ((int[]) Host.get(Host.canvas, "topScores"))[0]);
        Host.tap(-5);
        assertSame(Host.canvas.menu, Host.screen());
    }

    /** Level 7 with the hero of stage kind, its enemies gone, the player facing right at x. */
    private static TileMap level7(int kind, int x) {
        Host.saved(7);
        Game game = Host.play(7, kind);
        for (Sprite enemy : Host.sprites(game, "enemySprites")) {
            // Every enemy is switched off so that strikes reach only the boxes being tested.
            enemy.active = false;
        }
        Game.player.forcedDirection = 1;
        Host.place(x, 192);
        return Host.mainLayer(game);
    }

    @Test
    public void k_specialBoxesAnswerOnlyTheirStageKinds() {
        // Stage kind 1 must leave box 4 standing, while kind 0 breaks it from tile 43.
        TileMap other = level7(1, 45 * 16 - 30);
        Host.hold(48, 6);
        assertTrue(other.objects[4] != -1);
        TileMap map = level7(0, 43 * 16);
        Host.hold(48, 8);
        Host.waitFor(() -> map.objects[4] == -1, 3000);
        // Each stage kind breaks only its own box: kind 3 breaks box 5 and kind 1 breaks box 6.
        TileMap pair = level7(3, 47 * 16);
        Host.hold(48, 8);
        Host.waitFor(() -> pair.objects[5] == -1, 3000);
        TileMap held = level7(1, 52 * 16 + 4);
        Host.hold(48, 8);
        Host.waitFor(() -> held.objects[6] == -1, 3000);
        // Box 8 opens only after the medium enemy is brought back at 59 * 16 + 8 and the player
        // waits next to it.
        Sprite medium = Host.sprites(Game.instance, "enemySprites")[0];
        medium.posX = 59 * 16 + 8;
        medium.active = true;
        Host.place(58 * 16 - 4, 192);
        Host.waitFor(() -> held.objects[8] == -1, 15000);
        TileMap sidekick = level7(2, 56 * 16 + 4);
        // Kind 2 keeps key 48, the special, held down while striking, and only then does box 7
        // open.
        Game.instance.onKeyPressed(48);
        Host.frames(3);
        Host.hold(53, 4);
        Game.instance.onKeyReleased(48);
        Host.waitFor(() -> sidekick.objects[7] == -1, 3000);
    }

    @Test
    public void l_theUnlockBitSwapsTheHiddenBoxesOnTheNextVisit() {
        TileMap map = level7(0, 26 * 16 + 4);
        // Box 1 starts hidden, and striking box 0 at 26 * 16 + 4 removes it and sets bit 7 of
        // unlockMask (128).
        assertEquals(-1, map.objects[1]);
        Host.hold(53, 4);
        assertEquals(-1, map.objects[0]);
        assertEquals(1 << 7, Game.unlockMask);
        Host.frames(1);
        assertEquals(story(17), message(Game.instance));
        // The unlock is saved and the level is started again from the menu.
        Host.canvas.save();
        Host.menu();
        Host.choose(1);
        Game game = Host.play(7, 0);
        TileMap again = Host.mainLayer(game);
        // On the next visit the boxes are swapped: box 0 stays gone and box 1 is present.
        assertEquals(-1, again.objects[0]);
        assertTrue(again.objects[1] != -1);
        int score = GameCanvas.score;
        Host.sprites(game, "enemySprites")[0].active = false;
        Game.player.forcedDirection = 1;
        Host.place(30 * 16 + 4, 192);
        Host.hold(53, 4);
        Host.frames(2);
        // Box 1 pays a bonus of 500, which is added to the score and kept in bonusScore, and it
        // starts a shake.
        assertEquals(score + 500, GameCanvas.score);
        assertEquals(500, Game.bonusScore);
        assertTrue(Host.getInt(game, "shakeTimer") > 0);
    }
}
