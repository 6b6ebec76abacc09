/*
 * Plays short audio clips through the MIDP Media API, one at a time. loadSounds must run first: it
 * reads the clip table from a stream into per-slot arrays and maps each of up to seven sound ids
 * to a slot. playSound reads the volume setting from GameCanvas, stops any other playing slot, and
 * reuses or creates a cached Player for the clip's slot. A clip whose Player cannot be created or
 * started has its data removed, so later requests for it do nothing.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    private static int currentVolume = 100;
    /**
     * Slot of the clip last started, or -1 when none.
     */
    private static int playingSlot = -1;
    /**
     * Indexed by the final byte of each clip and prefixed with audio/ to form the content type.
     */
    private static final String[] mimeSubtypes = new String[]{
            "midi", "x-wav", "mpeg", "basic",
            "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"
    };
    /**
     * Volume for settings 1 to 3, on the 0 to 100 scale of VolumeControl.
     */
    public static final byte[] volumeLevels = new byte[]{33, 66, 100};
    public static boolean soundEnabled = true;
    private static int[] slotOfSound;
    private static int[] loopCounts;
    private static Object[] soundData;
    private static Player[] players;
    /**
     * Last level set on each slot's player; -1 forces the next applyVolume to set it.
     */
    private static int[] slotVolume;

    /**
     * Level 0 mutes and stops playback once; levels 1 to 3 enable sound and update the playing
     * clip.
     */
    public static final synchronized void setVolume(int level) {
        if (level == 0) {
            if (soundEnabled) {
                soundEnabled = false;
                stopSound();
            }
        } else {
            soundEnabled = true;
            currentVolume = volumeLevels[level - 1];
            if (playingSlot >= 0) {
                applyVolume(playingSlot, currentVolume);
            }

        }
    }

    public static final synchronized void playSound(int id) {
        // Masking with 3 keeps the level within 0 to 3.
        setVolume(GameCanvas.volumeSetting & 3);
        if (soundEnabled) {
            // Ids not mapped by loadSounds give slot 0, whose data is never filled, so nothing
            // plays.
            int slot = slotOfSound[id];
            if (soundData[slot] != null) {
                if (playingSlot >= 0 && slot != playingSlot) {
                    stopSound();
                }

                Player player;
                if ((player = createPlayer(slot)) == null) {
                    // A clip that fails here is dropped and not tried again.
                    soundData[slot] = null;
                } else {
                    applyVolume(slot, currentVolume);

                    try {
                        // A failed prefetch is ignored, and start is still tried.
                        player.prefetch();
                    } catch (Exception ignored) {
                    }

                    try {
                        player.start();
                    } catch (Exception e) {
                        closePlayer(slot);
                        soundData[slot] = null;
                        return;
                    }

                    playingSlot = slot;
                }
            }
        }
    }

    private static Player createPlayer(int slot) {
        if (players[slot] != null) {
            return players[slot];
        } else {
            Player player = null;
            byte[] data = (byte[]) soundData[slot];
            // the last byte of each clip selects its MIME subtype
            ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, data.length - 1);

            try {
                player = Manager.createPlayer(stream, "audio/" + mimeSubtypes[data[data.length - 1]]);
                player.realize();
                // -1 loops until stopped, and 1 plays once.
                player.setLoopCount(loopCounts[slot]);
                players[slot] = player;
                applyVolume(slot, currentVolume);
            } catch (Exception e) {
                if (player != null) {
                    try {
                        player.close();
                    } catch (Exception ignored) {
                    }

                    player = null;
                }
            }

            return player;
        }
    }

    public static final synchronized void stopSound() {
        if (playingSlot >= 0) {
            closePlayer(playingSlot);
            playingSlot = -1;
        }
    }

    /**
     * Each teardown step is guarded separately so one failure does not skip the rest. The cache
     * and volume entries are reset so the next play builds a new Player.
     */
    private static void closePlayer(int slot) {
        Player player;
        if ((player = players[slot]) != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }

            try {
                player.deallocate();
            } catch (Exception ignored) {
            }

            try {
                player.close();
            } catch (Exception ignored) {
            }

            players[slot] = null;
            slotVolume[slot] = -1;
            System.out.println("end stopSound:" + slot);
        }
    }

    private static void applyVolume(int slot, int volume) {
        // Skips setLevel when the slot already has this level.
        if (slotVolume[slot] != volume) {
            slotVolume[slot] = volume;
            Player player = players[slot];
            VolumeControl vol = (VolumeControl) player.getControl("VolumeControl");
            if (vol != null) {
                vol.setLevel(volume);
            }

        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
    }

    /**
     * Expects a short slot count, then for each slot a skipped byte, a short length, that many
     * bytes plus one ending in the subtype index, a short count of sound ids each read as one
     * byte, and a trailing short that is skipped. Slots are numbered from 1.
     */
    public static final void loadSounds(DataInputStream stream) throws IOException {
        slotOfSound = new int[7];
        int numSlots = stream.readShort();
        soundData = new Object[numSlots + 1];
        loopCounts = new int[numSlots + 1];
        slotVolume = new int[numSlots + 1];
        players = new Player[numSlots + 1];

        for(int i = 1; i <= numSlots; ++i) {
            stream.readByte();
            short dataLen = stream.readShort();
            byte[] data = new byte[dataLen + 1];
            stream.readFully(data);
            soundData[i] = data;
            loopCounts[i] = 1;
            slotVolume[i] = -1;

            // Each id overwrites the slot's loop count, so the last id listed decides it.
            int soundCount = stream.readShort();
            while (soundCount-- > 0) {
                int soundId = stream.readByte();
                slotOfSound[soundId] = i;
                // sounds 0 and 1 loop forever
                if (soundId >= 0 && soundId <= 1) {
                    loopCounts[i] = -1;
                } else {
                    loopCounts[i] = 1;
                }
            }

            stream.readShort();
        }

    }
}
