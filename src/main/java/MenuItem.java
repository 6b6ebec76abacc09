import javax.microedition.lcdui.Graphics;

/**
 * One row of a ListScreen, or one of its soft-key commands. Kinds: 0 command or choice, 1 text
 * row, 2 wrapped text (split by ListScreen), 3 opens the ListScreen in data, 4 icon command
 * whose data is an Image.
 */
public final class MenuItem {
    public int kind;
    public Object data;
    /**
     * Text ids of the choices; choice picks the one shown.
     */
    public int[] textIds;
    public int choice;
    public boolean disabled;
    /**
     * Space above the row; ListScreen sets 0 inside a paragraph.
     */
    public int spacing = 2;
    /**
     * The font index: 0 text, 1 normal, 2 greyed, 3 focused.
     */
    public int state;
    public int tag = -1;
    public int position;

    public MenuItem(int kind, int[] textIds, Object data) {
        this.kind = kind;
        this.textIds = textIds;
        this.data = data;
        if (kind == 0 || kind == 8) {
            this.state = 1;
        }
    }

    public MenuItem(int kind, int textId, Object data) {
        this(kind, new int[]{textId}, data);
    }

    public final int height() {
        return GMIDlet.fontHeight(this.state);
    }

    public final boolean isSelectable() {
        return (this.kind == 0 || this.kind == 8) && this.state != 2;
    }

    /**
     * Draws the label at the current translation, below the spacing, then moves g down past the
     * row.
     */
    public final void paint(Graphics g, int padding) {
        String label;
        if (this.data instanceof String) {
            label = (String) this.data;
        } else if (this.data instanceof Object[]) {
            label = (String) ((Object[]) this.data)[this.choice];
        } else {
            label = this.textIds == null ? null : GameCanvas.texts[this.textIds[this.choice]];
        }
        if (label != null) {
            GMIDlet.drawString(this.state, label, padding, this.spacing, Graphics.TOP | Graphics.LEFT);
        }
        g.translate(0, this.spacing + this.height());
    }
}
