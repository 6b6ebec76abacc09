/*
 * Builds every binary data file of the game from tables and drawing code, then writes them into
 * the directory named by the first argument. main runs six writers in a fixed order. Each writer
 * fills an Out, which is a DataOutputStream over a byte buffer and so big-endian, and saves it as
 * one file. sprites() collects image regions and templates in static lists while character() and
 * thing() draw, and serializes both lists only at its end. levels() fills a Level per level, whose
 * separate buffers and counters save() joins in a fixed order.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files: texts (/t), UI images (/ui), sprite templates (/sp) and their
 * images (/s<n>), sounds (/snd), the tile set (/b0), its sheet (/bg0) and the levels (/l0 to
 * /l11). Art is placeholder: flat-coloured rectangles, one colour per bank.
 * Run: java tools/DataGen.java src/main/resources
 */
public class DataGen {
    /**
     * Set by main before any writer runs; Out.save resolves every file name against it, so it must
     * be set first.
     */
    static File dir;

    public static void main(String[] args) throws IOException {
        // args[0] is required, and mkdirs also creates any missing parent directories.
        dir = new File(args[0]);
        dir.mkdirs();
        texts();
        ui();
        sprites();
        sounds();
        tiles();
        levels();
    }

    /** A DataOutputStream that collects bytes. */
    static class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            // `out` is the ByteArrayOutputStream handed to the constructor, so this returns a copy
            // of everything written so far.
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        void save(String name) throws IOException {
            FileOutputStream file = new FileOutputStream(new File(dir, name));
            file.write(bytes());
            file.close();
        }

        /**
         * Each value goes out as its low eight bits only, so 300 is written as 44 and -7 as 0xf9.
         */
        void w(int... bytes) throws IOException {
            for (int b : bytes) {
                writeByte(b);
            }
        }
    }

    // ---------------------------------------------------------------- texts

    static final String[] TEXTS = {
            "Menu", "Continue", "New game", "Survival", "Options", "Top scores", "Exit", "Sound",
            "Sound: off", "Sound: low", "Sound: medium", "Sound: high", "Back", "Paused", "Quit",
            "Select", "Change", "Level", "Hero: Red", "Hero: Blue", "Hero: Green", "Hero: Gold",
            "Hero: Violet", "Loading...", "OK", "The flyer fell.", "Your hero fell. Pick another one.",
            "Level complete!", "Training over.", "Kills", "Items",
            "The keeper is beaten! One more way to go.", "Score", "Bonus",
            "This demo ends here. The full game goes on.", "Story", "Survival",
            "The keeper falls, but some places stay closed. Find every gate and gem, then come back.",
            "Every gate found, every gem taken: you are home. Well played!", "Items left",
            "Bonus limit", "Skip"
    };
    static final String[] STORY = {
            "Left and right walk, up jumps, down crouches.", "Press 5 to strike. Break the boxes!",
            "Down twice drops through a ledge.", "Strike the post at the end.", "Level cleared!",
            "Up flies. Press 0 to shoot.", "The gate is open.", "Defeat three guards to go on.",
            "Keys off! Press right to go on.", "A rival hides here.", "The big one is coming.",
            "Gems speed up the clock.", "Time is up.", "The keeper awakes!", "It weakens!",
            "Watch your health!", "The ground shakes.", "A hidden way opens.", "Walk on.",
            "The last gate.", "The tower holds.", "Run!", "Something moved.", "Beat the rival.",
            "Stay on the ledge.", "The bridge rises.", "Final stand.", "You are home.", "Hold on.",
            "Survive the waves! Right soft key starts."
    };
    static final String[] REMARKS = {
            "Halt!", "Intruder!", "Go back!", "Not here!", "Stop!", "Mine!", "Away!", "Hey!", "Grr!",
            "Max health up!", "Power up!", "Bonus!", "Too slow!", "Ha!", "Next time!", "Wave "
    };

    /**
     * File t holds the TEXTS table, then a byte 3, then three more tables: STORY, an empty one and
     * REMARKS.
     */
    static void texts() throws IOException {
        Out o = new Out();
        table(o, TEXTS);
        o.writeByte(3);
        table(o, STORY);
        table(o, new String[0]);
        table(o, REMARKS);
        o.save("t");
    }

    /**
     * The count is an unsigned short, and each string is written by writeUTF as a two-byte length
     * followed by modified UTF-8. A string over 65535 encoded bytes makes writeUTF throw
     * UTFDataFormatException.
     */
    static void table(Out o, String[] table) throws IOException {
        o.writeShort(table.length);
        for (String s : table) {
            o.writeUTF(s);
        }
    }

    // ---------------------------------------------------------------- images

    static BufferedImage image(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        fill(image, 0, 0, w, h, rgb);
        return image;
    }

    /**
     * A colour of 0 stays 0, which is fully transparent; any other colour gets alpha forced to
     * opaque. setRGB may throw ArrayIndexOutOfBoundsException if the rectangle runs past the
     * image.
     */
    static void fill(BufferedImage image, int x, int y, int w, int h, int rgb) {
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                image.setRGB(i, j, rgb == 0 ? 0 : 0xff000000 | rgb);
            }
        }
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** An image file as GMIDlet.loadImages reads it: a bank count, then length and PNG per bank. */
    static void imageFile(Out o, BufferedImage... banks) throws IOException {
        // The bank count is one byte, so at most 255 banks fit; each PNG gets an int length so the
        // reader can skip or slice it.
        o.writeByte(banks.length);
        for (BufferedImage bank : banks) {
            byte[] data = png(bank);
            o.writeInt(data.length);
            o.write(data);
        }
    }

    /** The digits 0 to 9 and '/', 3 by 5 pixels each, row by row. */
    static final String[] DIGITS = {
            "111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001001010010",
            "111101111101111", "111101111001111", "001001010100100"
    };

    static void ui() throws IOException {
        Out o = new Out();
        // Every image file here is preceded by an id byte (0, 3, 12, 13, 14, 26), and all of them
        // go into the one file ui.
        o.writeByte(0);
        imageFile(o, image(120, 36, 0x3050a0));
        BufferedImage arrows = image(8, 8, 0x90a0ff);
        fill(arrows, 0, 4, 8, 4, 0x6070d0);
        o.writeByte(3);
        imageFile(o, arrows);
        // 33 pixels wide is 11 glyphs of 3 columns each; the zero colour leaves the background
        // transparent.
        BufferedImage digits = image(33, 5, 0);
        for (int d = 0; d < 11; d++) {
            for (int p = 0; p < 15; p++) {
                if (DIGITS[d].charAt(p) == '1') {
                    // Pixel p of glyph d lands at column d*3 + p%3, row p/3. For '/' (d 10), p 2
                    // is '1', so pixel 32,0 is lit.
                    fill(digits, d * 3 + p % 3, p / 3, 1, 1, 0xffffff);
                }
            }
        }
        o.writeByte(12);
        imageFile(o, digits);
        BufferedImage hud = image(176, 18, 0x202838);
        fill(hud, 2, 1, 59, 7, 0x101018);
        fill(hud, 2, 9, 59, 7, 0x101018);
        o.writeByte(13);
        imageFile(o, hud);
        o.writeByte(14);
        imageFile(o, image(104, 11, 0x402020));
        o.writeByte(26);
        imageFile(o, image(12, 10, 0xd0d0d0));
        o.save("ui");
    }

    // ---------------------------------------------------------------- sprites

    static final List<int[]> regions = new ArrayList<>();

    /** Adds an image region and returns its index in Sprite.frameData. */
    static int region(int image, int x, int y, int w, int h) {
        // Each entry is x, y, w, h and then the image index. sprites() merges only consecutive
        // entries that share an image into one group, so regions of one image must be added one
        // after another.
        regions.add(new int[]{x, y, w, h, image});
        return regions.size() - 1;
    }

    /** One frame: type, hitbox left, top, right, bottom, then parts as x, y, region triples. */
    static int[] frame(int type, int l, int t, int r, int b, int... parts) {
        // Frame layout: the type and four hitbox values, then one triple per part. A frame with
        // two parts is 5 + 6 = 11 ints long.
        int[] f = new int[5 + parts.length];
        f[0] = type;
        f[1] = l;
        f[2] = t;
        f[3] = r;
        f[4] = b;
        System.arraycopy(parts, 0, f, 5, parts.length);
        return f;
    }

    /** One script: type, loop limit, end flags, then its entries. */
    static int[] script(int type, int loops, int flags, int... entries) {
        // Script layout: three header ints, then the entries. Entries of type 4 are read back as
        // pairs, and entries of other types as groups of four.
        int[] s = new int[3 + entries.length];
        s[0] = type;
        s[1] = loops;
        s[2] = flags;
        System.arraycopy(entries, 0, s, 3, entries.length);
        return s;
    }

    static class Template {
        int[] stats;
        List<int[]> frames = new ArrayList<>();
        List<int[]> scripts = new ArrayList<>();
    }

    static final List<Template> templates = new ArrayList<>();
    /**
     * Written into the sp header as a count. The image indices used in this file run from 0 to 27,
     * which stays below it.
     */
    static final int IMAGE_SLOTS = 30;

    static Template template(int health, int speed, int left, int right, int windup) {
        // A template's id is its position in templates, so the call order in sprites() must match
        // the constants HERO to DECO.
        Template t = new Template();
        t.stats = new int[]{health, speed, left, right, windup};
        templates.add(t);
        return t;
    }

    static void saveImage(int index, BufferedImage... banks) throws IOException {
        Out o = new Out();
        imageFile(o, banks);
        o.save("s" + index);
    }

    /**
     * A character w by h: frames 0 stand, 1 walk, 2 jump, 3 crouch, 4 strike, 5 crouch strike,
     * 6 hurt, 7 down, 8 special; only 4, 5 and 8 hit. Scripts 0 to 22 as Game plays them.
     */
    static Template character(int image, int w, int h, int reach, int[] stats, int... colors) throws IOException {
        // Draws one bank per colour, each with a white 3 by 3 patch at x w-5, y 3. All banks share
        // the same four regions.
        BufferedImage[] banks = new BufferedImage[colors.length];
        for (int i = 0; i < colors.length; i++) {
            banks[i] = image(w, h, colors[i]);
            fill(banks[i], w - 5, 3, 3, 3, 0xffffff);
        }
        saveImage(image, banks);
        int body = region(image, 0, 0, w, h);
        // The regions are the whole body, its lower half, a 10 by 4 arm at the bottom left and a
        // full-width 4-pixel strip at the bottom.
        int low = region(image, 0, h / 2, w, h / 2);
        int arm = region(image, 0, h - 4, 10, 4);
        int flat = region(image, 0, h - 4, w, 4);
        // x centres the sprite on its position, and y runs upward from the feet as negative
        // values. For the hero, w 14 gives x -7.
        int x = -w / 2;
        Template t = template(stats[0], stats[1], stats[2], stats[3], stats[4]);
        t.frames.add(frame(2, x, -h, w / 2, 0, x, -h, body));
        t.frames.add(frame(2, 0, 0, 0, 0, x, -h - 1, body));
        t.frames.add(frame(2, 0, 0, 0, 0, x, -h - 2, body));
        t.frames.add(frame(2, 0, 0, 0, 0, x, -h / 2, low));
        // For the hero (h 44, reach 12), the strike hitbox spans -7,-44 to 19,0, and the arm sits
        // at 7,-29 because Java division -88/3 truncates to -29.
        t.frames.add(frame(2, x, -h, w / 2 + reach, 0, x, -h, body, w / 2, -2 * h / 3, arm));
        t.frames.add(frame(2, x, -h / 2, w / 2 + reach, 0, x, -h / 2, low, w / 2, -h / 3, arm));
        t.frames.add(frame(2, 0, 0, 0, 0, x - 2, -h, body));
        t.frames.add(frame(2, 0, 0, 0, 0, x, -4, flat));
        t.frames.add(frame(2, x - reach, -h - 4, w / 2 + reach, 0, x, -h, body, w / 2, -2 * h / 3, arm, x - 10, -2 * h / 3, arm));
        // Script 20 has type 16, so its 12 groups of {1, 8, 0, 8} make 48 values, which sprites()
        // writes with an entry count of 48/4 = 12.
        int[] charge = script(16, 1, 0);
        for (int i = 0; i < 12; i++) {
            charge = concat(charge, new int[]{1, 8, 0, 8});
        }
        // The order gives the script indices 0 to 22. charge is index 20, and only index 22 has
        // end flags 2.
        int[][] s = {
                script(4, 1, 0, 0, 0), script(4, 1, 0, 0, 0), script(4, 1, 0, 3, 2), script(4, 0, 0, 5, 2),
                script(4, 1, 0, 3, 4), script(4, 1, 0, 2, 4, 2, 8), script(4, 1, 0, 2, 3), script(4, 0, 0, 6, 3),
                script(4, 1, 0, 3, 5), script(4, 1, 0, 4, 5), script(4, 1, 0, 2, 0), script(4, 1, 0, 3, 2),
                script(4, 1, 0, 4, 4), script(4, 1, 0, 4, 6), script(4, 1, 0, 6, 7), script(4, 1, 0, 4, 4),
                script(4, 1, 0, 2, 8, 2, 4), script(4, 1, 0, 8, 8), script(4, 1, 0, 4, 4), script(4, 1, 0, 5, 8),
                charge, script(4, 0, 0, 3, 8, 3, 4),
                script(4, 1, 2, 4, 6)
        };
        for (int[] one : s) {
            t.scripts.add(one);
        }
        return t;
    }

    /** A thing w by h standing on its position, with one frame per colour bank and looping script 0. */
    static Template thing(int image, int w, int h, int... colors) throws IOException {
        // Every thing uses stats 1,0,0,0,0 and one frame with frame type 0, whose hitbox equals
        // the drawn rectangle standing on its position.
        BufferedImage[] banks = new BufferedImage[colors.length];
        for (int i = 0; i < colors.length; i++) {
            banks[i] = image(w, h, colors[i]);
        }
        saveImage(image, banks);
        Template t = template(1, 0, 0, 0, 0);
        t.frames.add(frame(0, -w / 2, -h, w / 2, 0, -w / 2, -h, region(image, 0, 0, w, h)));
        t.scripts.add(script(4, 0, 0, 8, 0));
        return t;
    }

    static void sprites() throws IOException {
        int[] heroColors = {0xd04030, 0x3070d0, 0x30a050, 0xd0a020, 0x9040b0};
        character(0, 14, 44, 12, new int[]{12, 4, 0, 26, 4}, heroColors);           // 0 hero
        character(5, 18, 16, 12, new int[]{20, 4, 0, 24, 2}, 0x40c0c0);              // 1 flyer
        character(6, 14, 33, 8, new int[]{2, 2, 0, 18, 6}, 0x807060);                // 2 small
        character(7, 16, 35, 8, new int[]{3, 2, 0, 20, 5}, 0x608040);                // 3 medium
        character(8, 22, 38, 10, new int[]{5, 1, 0, 24, 7}, 0x705030);               // 4 big
        character(9, 14, 34, 8, new int[]{4, 3, 0, 18, 4}, 0xa05070);                // 5 life
        character(10, 16, 32, 8, new int[]{6, 3, 0, 22, 3}, 0x50a0a0);               // 6 rare
        character(11, 16, 36, 10, new int[]{6, 4, 0, 24, 0}, 0xc06020);              // 7 chaser
        character(12, 24, 46, 12, new int[]{10, 2, 0, 28, 0}, 0x604080);             // 8 big enemy
        thing(13, 10, 10, 0xf0d020);                                                 // 9 coin
        thing(14, 12, 8, 0xa0a0a0);                                                  // 10 spring
        thing(15, 16, 6, 0xc02020);                                                  // 11 trap
        thing(16, 10, 12, 0xff5050, 0x50a0ff, 0x50ff80);                             // 12 collectible
        Template door = thing(19, 20, 32, 0x6a4020);                                 // 13 door
        // Region 19 is added right after the door's first region of the same image, so both fall
        // into one group. The second frame draws only a 4-pixel-wide strip of the door.
        door.frames.add(frame(0, -10, -32, 10, 0, -10, -32, region(19, 0, 0, 4, 32)));
        door.scripts.add(script(4, 1, 0, 6, 1));
        door.scripts.add(script(4, 0, 0, 8, 1));

        BufferedImage bullet = image(10, 8, 0xffffa0);                               // 14 bullet
        saveImage(20, bullet);
        Template b = template(1, 0, 0, 0, 0);
        // Bullet frame 0 has a zero hitbox. Frames 1 to 3 grow to 6 by 4, 10 by 4 and 8 by 8, and
        // the six scripts use frames 1, 1, 2, 2, 3, 3 in that order.
        b.frames.add(frame(2, 0, 0, 0, 0, -3, -2, region(20, 0, 0, 6, 4)));
        b.frames.add(frame(2, -3, -2, 3, 2, -3, -2, region(20, 0, 0, 6, 4)));
        b.frames.add(frame(2, -5, -2, 5, 2, -5, -2, region(20, 0, 0, 10, 4)));
        b.frames.add(frame(2, -4, -4, 4, 4, -4, -4, region(20, 0, 0, 8, 8)));
        int[] bulletFrames = {1, 1, 2, 2, 3, 3};
        for (int f : bulletFrames) {
            b.scripts.add(script(4, 0, 0, 4, f));
        }
        Template impact = template(1, 0, 0, 0, 0);                                   // 15 impact
        saveImage(21, image(12, 12, 0xffe0a0));
        impact.frames.add(frame(0, 0, 0, 0, 0, -2, -2, region(21, 0, 0, 4, 4)));
        impact.frames.add(frame(0, 0, 0, 0, 0, -4, -4, region(21, 0, 0, 8, 8)));
        impact.frames.add(frame(0, 0, 0, 0, 0, -6, -6, region(21, 0, 0, 12, 12)));
        // Six identical impact scripts are added, each with end flags 2 and the frames 1 then 2.
        for (int i = 0; i < 6; i++) {
            impact.scripts.add(script(4, 1, 2, 1, 1, 2, 2));
        }
        Template freeze = template(1, 0, 0, 0, 0);                                   // 16 freeze effect
        saveImage(22, image(16, 4, 0x80e0ff));
        freeze.frames.add(frame(0, 0, 0, 0, 0, -8, -38, region(22, 0, 0, 16, 4)));
        freeze.frames.add(frame(0, 0, 0, 0, 0, -6, -40, region(22, 0, 0, 12, 4)));
        freeze.scripts.add(script(4, 0, 0, 2, 0, 2, 1));
        // The loop variable is both the image file index and the colour switch: 23 draws white, 24
        // draws pink. It yields templates 17 and 18.
        for (int image = 23; image <= 24; image++) {                                 // 17, 18 hit effects
            Template hit = template(1, 0, 0, 0, 0);
            saveImage(image, image(10, 10, image == 23 ? 0xffffff : 0xff80ff));
            hit.frames.add(frame(0, 0, 0, 0, 0, -3, -3, region(image, 0, 0, 6, 6)));
            hit.frames.add(frame(0, 0, 0, 0, 0, -5, -5, region(image, 0, 0, 10, 10)));
            hit.scripts.add(script(4, 1, 0, 1, 0, 2, 1));
            hit.scripts.add(script(4, 1, 0, 2, 1, 1, 0));
        }
        Template platform = template(1, 0, 0, 0, 0);                                 // 19 platform
        saveImage(25, image(32, 8, 0x8090a0));
        platform.frames.add(frame(0, -16, 0, 16, 8, -16, 0, region(25, 0, 0, 32, 8)));
        platform.scripts.add(script(4, 0, 0, 8, 0));
        thing(26, 14, 16, 0x505050);                                                 // 20 shooter
        Template deco = thing(27, 16, 24, 0x2f6f2f, 0x7a6a50, 0x404060);             // 21 decoration
        // The extra frame is a 6 by 3 piece of the decoration image, used by its second script.
        deco.frames.add(frame(0, -3, -2, 3, 0, -3, 0, region(27, 0, 0, 6, 3)));
        deco.scripts.add(script(4, 0, 0, 4, 1));

        Out o = new Out();
        // The sp header is the template count, IMAGE_SLOTS and the region count, followed by the
        // region groups.
        o.writeShort(templates.size());
        o.writeShort(IMAGE_SLOTS);
        o.writeShort(regions.size());
        List<int[]> groups = new ArrayList<>();
        for (int i = 0; i < regions.size(); i++) {
            // A group starts at region 0 and wherever the image differs from the previous region.
            // The count of the latest group is then incremented, so character 0 gives group {0, 4}
            // and character 5 gives {4, 4}.
            if (i == 0 || regions.get(i)[4] != regions.get(i - 1)[4]) {
                groups.add(new int[]{i, 0});
            }
            groups.get(groups.size() - 1)[1]++;
        }
        o.writeShort(groups.size());
        for (int[] group : groups) {
            o.writeShort(group[1]);
            o.writeByte(regions.get(group[0])[4]);
            for (int i = group[0]; i < group[0] + group[1]; i++) {
                int[] r = regions.get(i);
                // Region coordinates and sizes are written as single bytes, so each must stay
                // within 0 to 255.
                o.w(r[0], r[1], r[2], r[3]);
            }
        }
        for (Template t : templates) {
            for (int v : t.stats) {
                // Each of the five stats is one byte. Fixed zero fields follow: two shorts and a
                // long.
                o.writeByte(v);
            }
            o.writeShort(0);
            o.writeShort(0);
            o.writeLong(0);
            o.writeShort(t.frames.size());
            for (int[] f : t.frames) {
                // The part count is derived from the frame length. Each part is written as x and y
                // bytes (negative offsets as two's complement) and a short region index.
                o.writeShort((f.length - 5) / 3);
                o.w(f[0], f[1], f[2], f[3], f[4]);
                for (int p = 5; p < f.length; p += 3) {
                    o.w(f[p], f[p + 1]);
                    o.writeShort(f[p + 2]);
                }
            }
            o.writeShort(t.scripts.size());
            for (int[] s : t.scripts) {
                // The entry count divides the values after the header by 2 for type 4 and by 4
                // otherwise, while every value is still written as its own short.
                int per = s[0] == 4 ? 2 : 4;
                o.writeShort((s.length - 3) / per);
                o.w(s[0], s[1], s[2]);
                for (int i = 3; i < s.length; i++) {
                    o.writeShort(s[i]);
                }
            }
        }
        o.save("sp");
    }

    // ---------------------------------------------------------------- sounds

    /** A one-track MIDI file playing the notes, each for the given ticks. */
    static byte[] midi(int ticks, int... notes) throws IOException {
        Out track = new Out();
        // The track starts with a program change at delta 0 to program 80.
        track.w(0, 0xc0, 80);
        for (int note : notes) {
            // Each note is a note-on with velocity 90 at delta 0 and a note-off after `ticks`. The
            // delta is a single byte in MIDI's variable-length form, so ticks must stay below 128;
            // 48, 24 and 12 all fit.
            track.w(0, 0x90, note, 90, ticks, 0x80, note, 0);
        }
        // The end-of-track meta event closes the track, and its body length goes into the MTrk
        // header that follows.
        track.w(0, 0xff, 0x2f, 0);
        byte[] body = track.bytes();
        Out o = new Out();
        o.writeBytes("MThd");
        o.writeInt(6);
        // Format 0 with one track at 96 ticks per quarter note, so a 48-tick note lasts an eighth.
        o.writeShort(0);
        o.writeShort(1);
        o.writeShort(96);
        o.writeBytes("MTrk");
        o.writeInt(body.length);
        o.write(body);
        return o.bytes();
    }

    static void sounds() throws IOException {
        byte[][] clips = {
                midi(48, 60, 64, 67, 72, 67, 64),
                midi(48, 57, 60, 64, 60, 62, 65, 69, 65),
                midi(24, 72, 76, 79, 84),
                midi(48, 64, 60, 55, 48),
                midi(12, 76),
                midi(12, 84)
        };
        Out o = new Out();
        // Each clip record is a zero byte, the length as a short, the MIDI bytes, then the fixed
        // bytes 0, the short 1, the clip's own index as a byte and the short 0.
        o.writeShort(clips.length);
        for (int id = 0; id < clips.length; id++) {
            o.writeByte(0);
            o.writeShort(clips[id].length);
            o.write(clips[id]);
            o.writeByte(0);
            o.writeShort(1);
            o.writeByte(id);
            o.writeShort(0);
        }
        o.save("snd");
    }

    // ---------------------------------------------------------------- tile set

    /** Tiles: 1 sky, 2 hill, 3 ground, 4 brick, 5 ledge, 6 grass, 7 box, 8 dark. */
    static final String TILE_CHARS = " .^#B=\"X,";
    /**
     * Indexed like TILE_CHARS: '#', 'B' and 'X' have flag 1, '=' has flag 4, and the rest have 0.
     */
    static final int[] TILE_FLAGS = {0, 0, 0, 1, 1, 4, 0, 1, 0};
    static final int W = 64;
    static final int H = 14;

    /** Tile objects: x, y, width, height, script, type, visibility. */
    static final int[][] OBJECTS = {
            {26, 10, 2, 2, 20, 0, 1}, {30, 10, 2, 2, 21, 0, 2}, {35, 10, 2, 2, 22, 0, 0},
            {40, 10, 2, 2, 23, 2, 0}, {45, 10, 1, 2, 24, 3, 0}, {49, 10, 1, 2, 25, 6, 0},
            {52, 10, 2, 2, 26, 4, 0}, {56, 10, 2, 2, 27, 5, 0}, {59, 10, 2, 2, 28, 1, 0},
            {61, 9, 2, 3, 30, 0, 0}
    };

    static String[] mainLayer() {
        char[][] rows = new char[H][W];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Rows 12 and 13 and columns 0 and 63 are solid '#'; everything else starts as a
                // space.
                rows[y][x] = y >= 12 || x == 0 || x == W - 1 ? '#' : ' ';
            }
        }
        put(rows, 8, 9, "===");
        put(rows, 15, 8, "===");
        put(rows, 24, 10, "B");
        put(rows, 24, 11, "B");
        put(rows, 28, 8, "====");
        put(rows, 43, 8, "=====");
        put(rows, 54, 9, "=====");
        for (int x : new int[]{27, 31, 36, 41, 53, 57, 60}) {
            rows[11][x] = 'X';
        }
        // The single-tile objects at x 45 and 49 cover rows 10 and 11, so both rows get a box
        // there.
        rows[10][45] = rows[11][45] = rows[10][49] = rows[11][49] = 'X';
        String[] out = new String[H];
        for (int y = 0; y < H; y++) {
            out[y] = new String(rows[y]);
        }
        return out;
    }

    static void put(char[][] rows, int x, int y, String s) {
        // Overwrites the row from column x on; a string running past column 63 makes getChars
        // throw IndexOutOfBoundsException.
        s.getChars(0, s.length(), rows[y], x);
    }

    static void layer(Out o, String[] rows, boolean cached, int parallax, int[][] objects) throws IOException {
        o.w(0, 16, 0);
        o.writeShort(W);
        o.writeShort(H);
        // The cached flag and the parallax value are each written as a byte, and the parallax
        // appears twice.
        o.w(cached ? 1 : 0, parallax, parallax);
        o.writeShort(0);
        o.writeShort(0);
        // The offset table has H+1 shorts, which is 30 bytes. Each row after it is 4 prefix bytes
        // plus W tiles, 68 bytes, so row 2 starts at 30 + 136 = 166, and the last entry, 30 +
        // 14*68 = 982, marks the end.
        int header = (H + 1) * 2;
        for (int y = 0; y < H; y++) {
            o.writeShort(header + y * (W + 4));
        }
        o.writeShort(header + H * (W + 4));
        for (String row : rows) {
            o.w(0, 0, W, 0);
            for (int x = 0; x < W; x++) {
                // The tile number is the character's index in TILE_CHARS. A character missing from
                // it would give -1, written as 0xff.
                o.writeByte(TILE_CHARS.indexOf(row.charAt(x)));
            }
        }
        int tiles = TILE_CHARS.length();
        // With 9 tile characters, this writes 6 and 8, then the six pairs for tiles 3 to 8 as a
        // short and a byte.
        o.w(tiles - 3, tiles - 1);
        for (int t = 3; t < tiles; t++) {
            o.writeShort(t);
            o.writeByte(t);
        }
        o.writeByte(0);
        o.writeShort(tiles);
        for (int t = 0; t < tiles; t++) {
            o.w(t, TILE_FLAGS[t]);
        }
        o.writeShort(0);
        o.writeByte(0);
        o.writeShort(objects.length);
        for (int[] ob : objects) {
            // Packs x into bits 0 to 8 and y into bits 9 to 17, so each must stay below 512.
            // Script takes bits 18 to 25, type 26 to 28, visibility 29 to 31. For
            // {61,9,2,3,30,0,0}: 61 + 4608 + 7864320 = 7868989, and the size byte 2<<4|3 = 35.
            o.writeInt(ob[0] | ob[1] << 9 | ob[4] << 18 | ob[5] << 26 | ob[6] << 29);
            o.writeByte(ob[2] << 4 | ob[3]);
        }
    }

    static void tiles() throws IOException {
        String[] back = new String[H];
        String[] front = new String[H];
        for (int y = 0; y < H; y++) {
            StringBuilder b = new StringBuilder();
            StringBuilder f = new StringBuilder();
            for (int x = 0; x < W; x++) {
                // The back layer is '.' in rows 0 to 6, a mix of ',' and '^' chosen by (x/3 + y) %
                // 4 in rows 7 to 9, and ',' below.
                b.append(y < 7 ? '.' : y < 10 ? ((x / 3 + y) % 4 == 0 ? ',' : '^') : ',');
                // The front layer puts '"' only on row 11, at x 3, 10, 17, 24, 31 and 38.
                f.append(y == 11 && x % 7 == 3 && x < 40 ? '"' : ' ');
            }
            back[y] = b.toString();
            front[y] = f.toString();
        }
        Out o = new Out();
        // File b0 holds three layers: a cached back layer with parallax 5, then the main and front
        // layers with parallax 10. Only the main layer carries objects.
        o.writeByte(3);
        layer(o, back, true, 5, new int[0][]);
        layer(o, mainLayer(), false, 10, OBJECTS);
        layer(o, front, false, 10, new int[0][]);
        o.save("b0");

        int[][] palettes = {
                {0x88b8f0, 0x70a060, 0x8a5a30, 0xa05040, 0xc0a060, 0x40a040, 0xc08040, 0x4a6a3a},
                {0x303848, 0x404858, 0x6a6070, 0x7a5060, 0x9090a0, 0x508060, 0xa07050, 0x283040},
                {0xe0a070, 0xc08050, 0x906040, 0xa04030, 0xd0b070, 0x809040, 0xb07030, 0x805030}
        };
        BufferedImage[] sheets = new BufferedImage[palettes.length];
        for (int p = 0; p < palettes.length; p++) {
            // Each palette gives one 128 by 16 bank of eight 16-pixel cells, one cell per colour.
            // The Level palette number picks among these three banks.
            sheets[p] = image(16 * 8, 16, 0);
            for (int f = 0; f < 8; f++) {
                int c = palettes[p][f];
                // Cell 4 fills only its top 4 rows and cell 5 only its bottom 5 rows, leaving the
                // rest transparent.
                if (f == 4) {
                    fill(sheets[p], f * 16, 0, 16, 4, c);
                } else if (f == 5) {
                    fill(sheets[p], f * 16, 11, 16, 5, c);
                } else {
                    fill(sheets[p], f * 16, 0, 16, 16, c);
                    if (f == 2 || f == 3 || f == 6) {
                        // No channel of these palette entries exceeds 0xef, so adding 0x101010
                        // raises each channel by 16 without a carry into the next one.
                        fill(sheets[p], f * 16 + 1, 1, 14, 14, c + 0x101010);
                    }
                }
            }
        }
        o = new Out();
        imageFile(o, sheets);
        o.save("bg0");
    }

    // ---------------------------------------------------------------- levels

    static final int HERO = 0, FLYER = 1, SMALL = 2, MEDIUM = 3, BIG = 4, LIFE = 5, RARE = 6, CHASER = 7,
            BRUTE = 8, COIN = 9, SPRING = 10, TRAP = 11, GEM = 12, DOOR = 13, PLATFORM = 19, SHOOTER = 20,
            DECO = 21;
    /** Enemy attributes: jump, fly, drop, wake on screen, wake when level, reversed, shooter, boss. */
    static final int JUMP = 0x1, FLY = 0x2, DROP = 0x4, SEEN = 0x8, NEAR = 0x10, REVERSED = 0x20, SHOOTS = 0x40,
            BOSS = 0x80;
    /** Sprite properties (keys 5 to 11): bullet speed, guard, chase distance, chances A to D. */
    static final int[] AI = {5, 6, 6, 20, 7, 70, 8, 25, 9, 45, 10, 40, 11, 75};

    static class Level {
        int palette;
        Out front = new Out(), enemies = new Out(), items = new Out(), platforms = new Out(),
                triggers = new Out(), bg = new Out(), fg = new Out();
        /**
         * Indexed 0 front, 1 enemies, 2 items, 3 platforms, 4 triggers, 5 bg, 6 fg; save writes
         * each count in front of its list.
         */
        int[] counts = new int[7];
        byte[] player;
        /**
         * There are 31 script slots. The constructor fills 20 to 30, and a level may set others or
         * clear one.
         */
        int[][] scripts = new int[31][];

        Level(int palette) {
            this.palette = palette;
            // Negative command values go out as two's-complement shorts, so -3 is written as
            // 0xfffd.
            scripts[20] = cmds(55, 0, 1, 1, -3, 13, 0, 1, 4, 0, 0, 0, 0, 17, 120, 40);
            scripts[21] = cmds(55, 0, 1, 1, -3, 54, 0, 29, 0, 0, 2);
            scripts[22] = cmds(55, 0, 1, 1, -3, 18, 0);
            // cmds returns its varargs array, so slots 23, 27 and 28 share one array. This holds
            // up because save only reads it.
            scripts[23] = scripts[27] = scripts[28] = cmds(55, 0, 1, 1, -3);
            scripts[24] = scripts[25] = cmds(55, 0, 0, 0, -3, 55, 0, 0, 1, -3);
            scripts[26] = cmds(55, 0, 1, 1, -3, 20, 0, 6);
            scripts[29] = cmds(19, 0);
            scripts[30] = cmds(48, 0, 0);
        }

        void add(int list, Out out, byte[] record) throws IOException {
            // Every record must go through here, so that the count that save writes matches the
            // bytes in the list.
            out.write(record);
            counts[list]++;
        }

        void front(byte[] def) throws IOException {
            add(0, front, def);
        }

        void enemy(int type, int x, int y, int... props) throws IOException {
            add(1, enemies, sprite(type, x, y, props));
        }

        void item(int type, int x, int y, int... props) throws IOException {
            add(2, items, def(type, concat(new int[]{1, x, 2, y}, props)));
        }

        void platform(int top, boolean moving, int x, int y) throws IOException {
            // Each platform record is top as a short, the moving flag, the byte 1 and the short 0,
            // followed by its def record.
            platforms.writeShort(top);
            platforms.writeBoolean(moving);
            platforms.w(1);
            platforms.writeShort(0);
            add(3, platforms, def(PLATFORM, 1, x, 2, y));
        }

        void shooter(int speed, int interval, int x, int y) throws IOException {
            // Each shooter record is speed and interval bytes and the short 0, followed by its def
            // record at the given position.
            triggers.w(speed, interval);
            triggers.writeShort(0);
            add(4, triggers, def(SHOOTER, 1, x, 2, y));
        }

        void bg(int type, int x, int... props) throws IOException {
            // Background sprites all get y 192 through tag 2.
            add(5, bg, def(type, concat(new int[]{1, x, 2, 192}, props)));
        }

        void save(int index) throws IOException {
            Out o = new Out();
            // The level header is the bytes 0, palette and 1, the short 1 and two zero bytes, then
            // the front list and a zero short.
            o.w(0, palette, 1);
            o.writeShort(1);
            o.w(0, 0);
            o.writeShort(counts[0]);
            o.write(front.bytes());
            o.writeShort(0);
            // player must be set before save, since write(null) throws NullPointerException.
            o.write(player);
            Out[] lists = {enemies, items, platforms, triggers, bg};
            for (int i = 0; i < lists.length; i++) {
                o.writeShort(counts[i + 1]);
                o.write(lists[i].bytes());
            }
            o.writeShort(counts[6]);
            o.write(fg.bytes());
            o.writeShort(scripts.length);
            for (int[] script : scripts) {
                if (script == null) {
                    script = new int[0];
                }
                // The length field counts bytes: the script's shorts plus the two shorts 1 and 0.
                // Slot 29, {19, 0}, gives 8, and an empty or null slot gives 4.
                o.writeShort(2 * script.length + 4);
                o.writeShort(1);
                o.writeShort(0);
                for (int v : script) {
                    o.writeShort(v);
                }
            }
            o.save("l" + index);
        }
    }

    static int[] cmds(int... v) {
        return v;
    }

    static int[] concat(int[] a, int[] b) {
        int[] c = new int[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** A Sprite.readDefinition record: id and tag, value pairs. */
    static byte[] def(int id, int... props) throws IOException {
        Out o = new Out();
        o.writeByte(id);
        o.writeShort(props.length / 2);
        for (int i = 0; i < props.length; i += 2) {
            int tag = props[i];
            o.writeByte(tag);
            // Tags 0 to 2 take a short, so positions such as 984 or 192 fit; every other tag takes
            // a single byte.
            if (tag <= 2) {
                o.writeShort(props[i + 1]);
            } else {
                o.writeByte(props[i + 1]);
            }
        }
        return o.bytes();
    }

    /** A Game.readSprite record: type, tile x and y, and key, value pairs. */
    static byte[] sprite(int type, int x, int y, int... props) throws IOException {
        Out o = new Out();
        o.writeByte(type);
        o.writeShort(x);
        o.writeShort(y);
        o.writeShort(props.length / 2);
        for (int i = 0; i < props.length; i += 2) {
            int key = props[i];
            o.writeByte(key);
            // Only key 2, the attribute bits from attrs, is written as a short. Every other key,
            // including AI's, gets one byte.
            if (key == 2) {
                o.writeShort(props[i + 1]);
            } else {
                o.writeByte(props[i + 1]);
            }
        }
        return o.bytes();
    }

    static int[] attrs(int a, int... more) {
        // Prepends key 2 with the attribute bits to any further pairs; attrs(SEEN) is {2, 8}.
        return concat(new int[]{2, a}, more);
    }

    /** Message command: sprite group, index, table, entry, width, life. */
    static int[] say(int delay, int entry, int life) {
        // say(40, 3, 40) gives {4, 40, 0, 0, 0, 3, 130, 40}: delay 40, table 0, entry 3, width
        // 130, life 40.
        return new int[]{4, delay, 0, 0, 0, entry, 130, life};
    }

    static int[] join(int[]... parts) {
        int[] all = new int[0];
        for (int[] part : parts) {
            // Parts are joined in argument order, so a script runs its pieces in the order they
            // are listed.
            all = concat(all, part);
        }
        return all;
    }

    static void levels() throws IOException {
        // 0: the hero level: every enemy and item kind, platforms, a shooter, decorations
        Level l = new Level(0);
        l.front(def(DECO, 1, 360, 2, 192, 11, 2));
        l.front(def(DECO, 1, 720, 2, 192, 11, 2));
        // Enemy and player records give tile x and y, and the standing ones use row 11, just above
        // ground row 12.
        l.player = sprite(HERO, 3, 11);
        l.enemy(SMALL, 14, 11, concat(attrs(SEEN, 1, 1), AI));
        l.enemy(MEDIUM, 20, 11, attrs(NEAR | JUMP));
        l.enemy(BIG, 29, 7, attrs(SEEN | DROP));
        l.enemy(LIFE, 39, 11, attrs(SEEN | SHOOTS));
        l.enemy(RARE, 44, 7, attrs(SEEN | FLY));
        l.enemy(HERO, 47, 11, concat(attrs(SEEN | JUMP), new int[]{0, 1}));
        l.enemy(CHASER, 50, 11, attrs(SEEN));
        l.enemy(BRUTE, 58, 11, attrs(SEEN));
        l.item(COIN, 6, 12);
        l.item(GEM, 16, 8, 11, 0);
        l.item(GEM, 29, 8, 11, 1);
        l.item(GEM, 11, 12, 11, 2);
        l.item(SPRING, 13, 12, 14, 30);
        l.item(TRAP, 38, 12);
        l.item(COIN, 55, 9);
        l.platform(5, true, 19, 10);
        l.platform(8, false, 34, 9);
        l.shooter(4, 45, 23, 12);
        l.bg(DECO, 120);
        l.bg(DECO, 500);
        l.bg(DECO, 1000, 11, 1);
        // The fg list has no helper, so records go straight through add with list 6. This def has
        // only tag 13 and no position.
        l.add(6, l.fg, def(DECO, 13, 1));
        l.scripts[0] = join(cmds(2, 0, 53, 0, 24, 0, 30, 600, 110, 8), say(40, 3, 40),
                cmds(1, 0, 8, 53, 0, 0, 3, 0), say(0, 0, 80), cmds(14, 80));
        l.scripts[30] = join(say(20, 4, 30), cmds(48, 0, 0));
        l.save(0);

        // 1: the flying player; a door as the last bg sprite
        l = new Level(1);
        l.player = sprite(FLYER, 3, 9);
        l.enemy(SMALL, 12, 11, concat(attrs(SEEN), AI));
        l.enemy(RARE, 20, 6, attrs(SEEN | FLY));
        l.enemy(MEDIUM, 35, 11, attrs(NEAR));
        l.enemy(LIFE, 40, 11, attrs(SEEN | SHOOTS));
        l.enemy(HERO, 47, 11, concat(attrs(SEEN), new int[]{0, 3}));
        l.enemy(CHASER, 55, 11, attrs(SEEN));
        l.item(COIN, 5, 12);
        l.item(COIN, 16, 8);
        l.item(GEM, 29, 8, 11, 2);
        l.item(TRAP, 38, 12);
        l.shooter(4, 60, 23, 12);
        l.bg(DECO, 200);
        l.bg(DOOR, 984);
        l.scripts[0] = join(cmds(2, 0, 53, 0, 24, 0, 25, 500, 110, 8), say(30, 5, 40), cmds(1, 0, 8, 53, 0, 0, 3, 0));
        l.scripts[30] = join(cmds(56, 10, 3, 1, 1), say(20, 6, 30), cmds(48, 0, 0));
        l.save(1);

        // 2: a kill count behind view bounds opens the way; door
        l = new Level(0);
        l.player = sprite(HERO, 3, 11);
        l.enemy(SMALL, 10, 11, AI);
        l.enemy(MEDIUM, 16, 11, attrs(SEEN));
        l.enemy(SMALL, 22, 11, attrs(SEEN));
        l.enemy(LIFE, 34, 11, attrs(SEEN | SHOOTS));
        l.enemy(BIG, 44, 11, attrs(SEEN));
        l.enemy(CHASER, 54, 11, attrs(SEEN));
        l.item(GEM, 16, 8, 11, 0);
        l.item(COIN, 29, 8);
        l.item(SPRING, 20, 12);
        l.item(COIN, 40, 12);
        l.bg(DECO, 100);
        l.bg(DOOR, 984);
        l.scripts[0] = join(cmds(45, 0, 2, 25, 1, 7, 0, 0), say(0, 7, 60),
                cmds(8, 0, 3, 52, 1, 45, 0, -1, -1, 0, 17, 0, 3, 16, 0, 4), say(0, 18, 40));
        l.scripts[30] = join(cmds(56, 10, 3, 1, 1), say(20, 6, 30), cmds(48, 0, 0));
        l.save(2);

        // 3: the rival of variant 2 gives way to the last enemy; a clock run by gems
        l = new Level(2);
        l.player = sprite(HERO, 3, 11);
        l.enemy(SMALL, 12, 11, concat(attrs(SEEN), AI));
        l.enemy(MEDIUM, 20, 11, attrs(SEEN));
        l.enemy(HERO, 34, 11, concat(attrs(SEEN), new int[]{0, 2}));
        l.enemy(RARE, 44, 7, attrs(SEEN | FLY));
        l.enemy(BRUTE, 40, 11, concat(attrs(SEEN), new int[]{3, 0, 1, 1}));
        l.item(GEM, 16, 8, 11, 1);
        l.item(GEM, 29, 8, 11, 2);
        l.item(GEM, 45, 8, 11, 2);
        l.item(GEM, 56, 9, 11, 2);
        l.item(COIN, 8, 12);
        l.platform(6, true, 19, 10);
        l.bg(DECO, 140);
        l.bg(DECO, 620);
        // The slot 1, 2 and 10 scripts below are set in addition to the usual slot 0.
        l.scripts[0] = cmds(9, 0, 3, 10, 54, 0, 2, 0, 0, 0, 12, 1, 2, 54, 0, 1, 0, 0, 0);
        l.scripts[1] = join(cmds(49, 1, 2), say(20, 22, 40));
        l.scripts[2] = join(say(0, 23, 50), cmds(14, 50));
        l.scripts[10] = join(say(0, 12, 40), cmds(18, 0));
        l.scripts[30] = join(cmds(10, 0), say(20, 4, 30), cmds(48, 0, 0));
        l.save(3);

        // 4: a boss of variant 1 with boss and player health scripts
        l = new Level(1);
        l.player = sprite(HERO, 3, 11);
        l.enemy(SMALL, 14, 11, concat(attrs(SEEN), AI));
        l.enemy(LIFE, 20, 11, attrs(SEEN | SHOOTS));
        l.enemy(HERO, 40, 11, concat(attrs(SEEN | BOSS), new int[]{0, 1}));
        l.enemy(MEDIUM, 50, 11, attrs(SEEN));
        l.item(GEM, 16, 8, 11, 0);
        l.item(COIN, 29, 8);
        l.item(COIN, 45, 8);
        l.bg(DECO, 300);
        l.scripts[0] = join(cmds(15, 0, 5, 1, 21, 0, 6, 30), say(0, 13, 50));
        l.scripts[5] = join(cmds(5, 0, 1, 20, 0, 12), say(30, 14, 30), cmds(5, 0, 0, 48, 0, 0));
        l.scripts[6] = say(0, 15, 40);
        l.save(4);

        // 5: keys off and on, a walk, a resting platform woken, a shooter fired; door
        l = new Level(0);
        l.player = sprite(HERO, 3, 11);
        l.enemy(SMALL, 20, 11, concat(attrs(SEEN), AI));
        l.enemy(MEDIUM, 38, 11, attrs(NEAR));
        l.enemy(CHASER, 50, 11, attrs(SEEN));
        l.item(COIN, 8, 12);
        l.item(GEM, 29, 8, 11, 2);
        l.platform(5, false, 19, 10);
        l.shooter(4, 120, 23, 12);
        l.bg(DECO, 260);
        l.bg(DOOR, 984);
        l.scripts[0] = join(cmds(40, 0), say(0, 8, 60), cmds(41, 0, 6, 46, 1, 1, 41, 0, 0, 41, 0, 1, 41, 0, 2,
                41, 0, 3, 41, 0, 4, 41, 0, 5, 41, 0, 7, 41, 0, 8, 51, 1, 10), say(0, 18, 30), cmds(11, 0, 0, 47, 0, 0));
        l.scripts[30] = join(cmds(56, 10, 3, 1, 1), say(20, 6, 30), cmds(48, 0, 0));
        l.save(5);

        // 6: a boss of variant 3; sprites of every group shown, hidden, scripted and moved
        l = new Level(2);
        l.front(def(DECO, 1, 200, 2, 192, 11, 2));
        l.front(def(DECO, 1, 600, 2, 192, 11, 2));
        l.player = sprite(HERO, 3, 11);
        l.enemy(SMALL, 12, 11, concat(attrs(SEEN), AI));
        l.enemy(HERO, 40, 11, concat(attrs(SEEN | BOSS), new int[]{0, 3}));
        l.enemy(RARE, 44, 7, attrs(SEEN | FLY));
        l.item(GEM, 16, 8, 11, 1);
        l.item(COIN, 29, 8);
        l.bg(DECO, 300);
        l.bg(DECO, 700);
        l.add(6, l.fg, def(DECO, 13, 1));
        l.scripts[0] = join(cmds(43, 0, 2, 0, 15, 0, 5, 1, 21, 0, 6, 30, 54, 0, 7, 30, 11, 0), say(0, 13, 50));
        l.scripts[5] = join(cmds(42, 0, 2, 0, 50, 0, 3, 0, 1), say(30, 14, 30), cmds(48, 0, 0));
        l.scripts[6] = say(0, 15, 40);
        l.scripts[7] = cmds(57, 0, 3, 1, 8, 0);
        l.save(6);

        // 7: a bridge set tile by tile
        l = new Level(0);
        l.player = sprite(HERO, 3, 11);
        l.enemy(MEDIUM, 14, 11, concat(attrs(SEEN), AI));
        l.enemy(BIG, 29, 7, attrs(SEEN | DROP));
        l.enemy(LIFE, 39, 11, attrs(SEEN | SHOOTS));
        l.enemy(CHASER, 50, 11, attrs(SEEN));
        l.enemy(BRUTE, 56, 11, attrs(SEEN));
        l.item(COIN, 6, 12);
        l.item(SPRING, 20, 12);
        l.item(TRAP, 38, 12);
        l.bg(DECO, 160);
        l.scripts[0] = join(cmds(44, 0, 20, 9, 2, 44, 0, 21, 9, 2, 44, 0, 22, 9, 2), say(0, 25, 50));
        l.save(7);

        // 8: a boss of variant 4; door
        l = new Level(1);
        l.player = sprite(HERO, 3, 11);
        l.enemy(SMALL, 14, 11, concat(attrs(SEEN), AI));
        l.enemy(HERO, 40, 11, concat(attrs(SEEN | BOSS), new int[]{0, 4}));
        l.enemy(MEDIUM, 50, 11, attrs(SEEN));
        l.item(COIN, 8, 12);
        l.item(COIN, 29, 8);
        l.bg(DECO, 240);
        l.bg(DOOR, 984);
        l.scripts[0] = join(cmds(15, 0, 5, 1, 21, 0, 6, 30), say(0, 13, 50));
        l.scripts[5] = join(say(0, 14, 30), cmds(56, 30, 3, 1, 1, 48, 0, 0));
        l.scripts[6] = say(0, 15, 40);
        l.scripts[30] = join(cmds(56, 10, 3, 1, 1), say(20, 6, 30), cmds(48, 0, 0));
        l.save(8);

        // 9: every enemy again
        l = new Level(2);
        l.player = sprite(HERO, 3, 11);
        l.enemy(SMALL, 12, 11, concat(attrs(SEEN), AI));
        l.enemy(MEDIUM, 20, 11, attrs(NEAR | JUMP));
        l.enemy(BIG, 29, 7, attrs(SEEN | DROP));
        l.enemy(LIFE, 39, 11, attrs(SEEN | SHOOTS));
        l.enemy(RARE, 44, 7, attrs(SEEN | FLY | REVERSED));
        l.enemy(CHASER, 50, 11, attrs(SEEN));
        l.enemy(BRUTE, 56, 11, attrs(SEEN));
        l.item(GEM, 16, 8, 11, 0);
        l.item(COIN, 29, 8);
        l.item(GEM, 45, 8, 11, 2);
        l.bg(DECO, 400);
        l.scripts[0] = say(0, 19, 50);
        l.save(9);

        // 10: the boss level, a boss of variant 0; only its defeat wins
        l = new Level(1);
        l.player = sprite(HERO, 3, 11);
        l.enemy(SMALL, 14, 11, concat(attrs(SEEN), AI));
        l.enemy(HERO, 40, 11, concat(attrs(SEEN | BOSS), new int[]{0, 0}));
        l.enemy(LIFE, 50, 11, attrs(SEEN | SHOOTS));
        l.item(COIN, 8, 12);
        l.item(COIN, 29, 8);
        l.bg(DECO, 320);
        l.scripts[0] = join(cmds(2, 0, 53, 0, 24, 0, 30, 640, 110, 8), say(40, 10, 40),
                cmds(1, 0, 8, 53, 0, 0, 3, 0, 15, 0, 5, 1, 21, 0, 6, 30));
        l.scripts[5] = join(say(30, 14, 30), cmds(48, 0, 0));
        l.scripts[6] = say(0, 15, 40);
        // With slot 30 cleared, save writes it as an empty script whose length field is 4.
        l.scripts[30] = null;
        l.save(10);

        // 11: the way home
        l = new Level(0);
        l.player = sprite(HERO, 3, 11);
        l.enemy(MEDIUM, 14, 11, concat(attrs(SEEN), AI));
        l.enemy(BIG, 29, 7, attrs(SEEN | DROP));
        l.enemy(CHASER, 44, 11, attrs(SEEN));
        l.enemy(BRUTE, 56, 11, attrs(SEEN));
        l.item(COIN, 8, 12);
        l.bg(DECO, 200);
        l.scripts[0] = say(0, 26, 50);
        l.scripts[30] = join(say(20, 27, 30), cmds(48, 0, 0));
        l.save(11);
    }
}
