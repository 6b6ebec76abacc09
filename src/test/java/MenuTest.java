/*
 * Checks the main menu and the list screen behind it: the starting rows, focus wrapping, the
 * volume choice, painting of the soft-key label, a list with no selectable rows, and exit. Host
 * starts the MIDlet once, and the tests run in name order. z_ sorts last because it ends the
 * MIDlet that the other tests use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Host.start();
    }

    @Test
    public void a_startsOnTheMainMenu() {
        ListScreen menu = Host.screen();
        assertSame(Host.canvas.menu, menu);
        assertTrue(Host.canvas.isShown());
        assertEquals(0, menu.titleId);
        assertNotNull(GMIDlet.images[0]);
        int[] rows = new int[menu.items.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = Host.label((MenuItem) menu.items.elementAt(i));
        }
        // The menu rows show labels 2 to 6, and focus starts on 2 (New game).
        assertEquals("[2, 3, 4, 5, 6]", java.util.Arrays.toString(rows));
        assertEquals(2, Host.label(menu.focusedItem));
        assertEquals("New game", GameCanvas.texts[2]);
    }

    @Test
    public void b_focusMovesAndWrapsAtBothEnds() {
        Host.menu();
        ListScreen menu = Host.screen();
        // Four presses of -2 move focus from label 2 down to 6, a fifth wraps to 2, and -1 from 2
        // wraps back to 6.
        for (int i = 0; i < 4; i++) {
            Host.tap(-2);
        }
        assertEquals(6, Host.label(menu.focusedItem));
        Host.tap(-2);
        assertEquals(2, Host.label(menu.focusedItem));
        Host.tap(-1);
        assertEquals(6, Host.label(menu.focusedItem));
        Host.tap(-1);
        assertEquals(5, Host.label(menu.focusedItem));
    }

    @Test
    public void c_soundChoiceSetsTheVolumeAndBackReturns() {
        Host.menu();
        Host.choose(4);
        MenuItem sound = Host.screen().focusedItem;
        assertEquals(GameCanvas.volumeSetting, sound.choice);
        // The volume choice wraps at both ends: right goes from 3 to 0, left from 0 back to 3.
        // Volume 0 turns off both sound and music.
        Host.tap(-4);
        assertEquals(3, GameCanvas.volumeSetting);
        assertTrue(SoundPlayer.soundEnabled);
        Host.tap(-4);
        assertEquals(0, GameCanvas.volumeSetting);
        assertFalse(SoundPlayer.soundEnabled);
        assertFalse(Game.musicOn);
        Host.tap(-3);
        assertEquals(3, GameCanvas.volumeSetting);
        assertTrue(SoundPlayer.soundEnabled);
        // Key -7 leaves the sound screen and returns to the main menu.
        Host.tap(-7);
        assertSame(Host.canvas.menu, Host.screen());
    }

    @Test
    public void d_aHintListDrawsItsSoftKeyLabelAtTheBottom() {
        Host.menu();
        Host.choose(2);
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(176, 220);
        Host.canvas.serviceRepaints();
        Host.canvas.paint(image.getGraphics());
        int[] pixel = new int[1];
        int lit = 0;
        // Counts non-black pixels in a strip the height of font 1 just above the bottom of the
        // 220-high screen, at x 3 to 39, where the soft-key label is drawn.
        for (int y = 218 - GMIDlet.fontHeight(1); y < 217; y++) {
            for (int x = 3; x < 40; x++) {
                image.getRGB(pixel, 0, 1, x, y, 1, 1);
                lit += (pixel[0] & 0xffffff) != 0 ? 1 : 0;
            }
        }
        assertTrue(lit > 0);
    }

    @Test(timeout = 5000)
    public void e_cyclicFocusOverRowsNoneSelectableStopsAfterOneLap() {
        // Two entries of type 1 with cyclic navigation (flag 512). The timeout would end an
        // endless search, and focus must stop at row 1 after one lap.
        ListScreen list = new ListScreen(176, 216, false, -1);
        list.addEntry(1, "a");
        list.addEntry(1, "b");
        list.navFlags = 512;
        list.handleKey(-2);
        assertEquals(1, list.focusIndex);
    }

    @Test
    public void z_exitSavesAndLeaves() throws Exception {
        Host.menu();
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GMIDlet);
        Host.choose(6);
        Host.waitFor(() -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GMIDlet), 5000);
        // Exiting writes the save, which then holds exactly one record.
        RecordStore store = RecordStore.openRecordStore("save", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}
