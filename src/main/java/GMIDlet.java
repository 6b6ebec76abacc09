import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet, and the drawing helpers shared by the screens and the level: images by slot, four
 * fonts with a colour each, and a digit strip. Everything draws on Game.g.
 */
public final class GMIDlet extends MIDlet {
    /**
     * UI image slots: 0 title, 3 arrows, 4 tile sheet, 12 digits, 13 HUD frame, 14 boss bar, 26
     * soft-key icon.
     */
    public static Image[] images = new Image[27];
    /**
     * Per slot: bank count in the low 7 bits and bit 8 + b for each bank read, as Sprite.imageRefs.
     */
    public static short[] imageInfo = new short[27];
    /**
     * Font 0 text, 1 normal, 2 greyed, 3 focused.
     */
    private static final Font[] fonts = new Font[]{
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)
    };
    private static final int[] fontColors = new int[]{0xffffff, 0xe0e0e0, 0x808080, 0xffd040};
    private GameCanvas canvas;

    /**
     * Builds the canvas once and shows it; a later call, after pauseApp, only shows it again.
     */
    protected void startApp() {
        Display display = Display.getDisplay(this);
        if (canvas == null) {
            canvas = new GameCanvas(this);
            display.setCurrent(canvas);
            canvas.serviceRepaints();
            canvas.start();
        } else {
            display.setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.pauseLevel();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.save();
        }
    }

    /**
     * Reads one image file: a bank count, then per bank a length and PNG bytes. Bank b, or every
     * bank when bank is negative, goes to slot index + b when consecutive, else to slot index; the
     * other banks are skipped. A bank past the count reads bank 0, the one Sprite.draw falls back
     * to.
     */
    public static final void loadImages(DataInputStream in, Image[] images, short[] info, int index, int bank, boolean consecutive) throws IOException {
        int count = in.readByte();
        if (bank >= count) {
            bank = 0;
        }
        int flags = info[index] & 0xff80;
        for (int b = 0; b < count; b++) {
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            if (bank < 0 || b == bank) {
                images[consecutive ? index + b : index] = Image.createImage(data, 0, data.length);
                flags |= 1 << (b + 8);
            }
        }
        info[index] = (short) (flags | count);
    }

    public static final int fontHeight(int font) {
        return fonts[font].getHeight();
    }

    public static final int stringWidth(int font, String s) {
        return fonts[font].stringWidth(s);
    }

    public static final void drawString(int font, String s, int x, int y, int anchor) {
        Game.g.setFont(fonts[font]);
        Game.g.setColor(fontColors[font]);
        Game.g.drawString(s, x, y, anchor);
    }

    public static final void drawImage(int id, int x, int y, int anchor) {
        if (images[id] != null) {
            Game.g.drawImage(images[id], x, y, anchor);
        }
    }

    public static final int imageWidth(int id) {
        return images[id] == null ? 0 : images[id].getWidth();
    }

    public static final int imageHeight(int id) {
        return images[id] == null ? 0 : images[id].getHeight();
    }

    /**
     * Draws frame (col, row) of an image cut into cols by rows equal frames, its top left at x, y.
     */
    public static final void drawImageFrame(Image image, int x, int y, int cols, int rows, int col, int row) {
        int w = image.getWidth() / cols;
        int h = image.getHeight() / rows;
        Game.g.drawRegion(image, col * w, row * h, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws value with frames 0 to 9 of image id, cut into frames columns, from right to left: the
     * last digit at x, each earlier one a frame width plus gap further left. At least digits
     * digits are drawn, their leading zeros only when zeroPad is set. A value below 0 is drawn as 0.
     */
    public static final void drawNumber(int id, int value, int digits, int x, int y, int gap, int frames, boolean zeroPad) {
        value = Math.max(value, 0);
        Image image = images[id];
        int step = image.getWidth() / frames + gap;
        for (int i = 0; i == 0 || value > 0 || i < digits && zeroPad; i++) {
            drawImageFrame(image, x - i * step, y, frames, 1, value % 10, 0);
            value /= 10;
        }
    }
}
