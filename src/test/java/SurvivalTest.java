/*
 * Drives a running game through one survival round in three tests that share one started host and
 * must run in name order. Test a starts survival and clears the first wave. Test b lets the player
 * die in that same game. Test c adds scores on top of the ones b left and checks that they come
 * back after the canvas restarts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order is the run order here: b reuses the game that a started, and c expects the 700 that b
 * put on the survival list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SurvivalTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Host.start();
    }

    /**
     * Lists the active enemies as id@x,y, using the start position divided by 16, separated by
     * spaces. A type 2 enemy starting at 96,144 gives 2@6,9; with no active enemy the result is an
     * empty string.
     */
    private static String active(Sprite[] enemies) {
        StringBuilder list = new StringBuilder();
        for (Sprite enemy : enemies) {
            if (enemy.active) {
                list.append(enemy.spriteId).append('@').append(enemy.initX / 16).append(',').append(enemy.initY / 16).append(' ');
            }
        }
        return list.toString().trim();
    }

    /** Strikes every active enemy until the wave is cleared. */
    private static void clearWave(Sprite[] enemies) {
        for (Sprite enemy : enemies) {
            if (enemy.active) {
                Host.strike(enemy);
            }
        }
        // Each active enemy gets one strike, and the wave counts as cleared once active() returns
        // the empty string, waited for with a limit of 15000.
        Host.waitFor(() -> active(enemies).isEmpty(), 15000);
    }

    @Test
    public void a_survivalRunsRisingWavesAtTheSpawnPositions() {
        Host.menu();
        // A story score of 1234 set before choosing must reappear as storyScore, while score
        // itself starts again at 0.
        GameCanvas.score = 1234;
        Host.choose(3);
        Host.waitFor(() -> Host.canvas.game != null && Host.canvas.game.started && Host.screen() == null, 20000);
        Game game = Host.canvas.game;
        assertTrue(Game.survivalMode);
        assertEquals(0, GameCanvas.score);
        assertEquals(1234, GameCanvas.storyScore);
        assertTrue((Boolean) Host.get(game, "waitingForKey"));
        assertEquals(GameCanvas.textTable[0][29], String.join(" ", (String[]) Host.get(game, "messageLines")));
        Sprite[] enemies = Host.sprites(game, "enemySprites");
        assertEquals(Game.spawnOrder.length, enemies.length);
        Host.tap(-7);
        Host.frames(2);
        assertEquals("Wave 1", ((String[]) Host.get(game, "messageLines"))[0]);
        // The first wave is two type 2 enemies at tiles 6,9 and 19,9.
        assertEquals("2@6,9 2@19,9", active(enemies));
        clearWave(enemies);
        Host.frames(2);
        assertEquals("Wave 2", ((String[]) Host.get(game, "messageLines"))[0]);
        assertEquals("3@12,9 5@22,9", active(enemies));
        // Kills in the first wave must have added points.
        assertTrue(GameCanvas.score > 0);
    }

    @Test
    public void b_dyingShowsTheSurvivalListAndGivesTheStoryScoreBack() {
        Game game = Host.canvas.game;
        GameCanvas.score = 700;
        // Score 700 and health 1 prepare the death, and the wait allows 60000 for any screen to
        // appear.
        Game.player.health = 1;
        Sprite[] enemies = Host.sprites(game, "enemySprites");
        for (Sprite enemy : enemies) {
            enemy.clearFlag(1);
        }
        Host.waitFor(() -> Host.screen() != null, 60000);
        assertEquals("1. 700|2. 0|3. 0|4. 0|5. 0", Host.text());
        // The end of the run restores the 1234 stored in test a and turns survival mode off.
        assertEquals(1234, GameCanvas.score);
        assertFalse(Game.survivalMode);
        Host.tap(-5);
        assertSame(Host.canvas.menu, Host.screen());
    }

    @Test
    public void c_topScoresKeepTheBestFirstPerModeAndOutliveARestart() {
        // Three story scores given out of order must come out as 500, 300, 100, and 900 must rank
        // above the 700 that test b left on the survival list.
        Host.canvas.updateTopScores(300, false);
        Host.canvas.updateTopScores(500, false);
        Host.canvas.updateTopScores(100, false);
        Host.canvas.updateTopScores(900, true);
        String expected = "Story|1. 500|2. 300|3. 100|4. 0|5. 0|Survival|1. 900|2. 700|3. 0|4. 0|5. 0";
        Host.menu();
        Host.choose(5);
        assertEquals(expected, Host.text());
        // With the in-memory array zeroed, the same text can only come back if start() loads the
        // scores again from somewhere other than that array.
        java.util.Arrays.fill((int[]) Host.get(Host.canvas, "topScores"), 0);
        SoundPlayer.stopSound();
        Host.canvas.start();
        Host.choose(5);
        assertEquals(expected, Host.text());
        Host.tap(-7);
        assertSame(Host.canvas.menu, Host.screen());
    }
}
