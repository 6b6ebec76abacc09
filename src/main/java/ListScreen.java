/*
 * Shows a vertically scrolling menu of MenuItem rows on the shared GameCanvas, with an optional
 * title image and hint line above it, and soft-key labels and scroll arrows below it. Entries are
 * added through addItem, addEntry or addStyledEntry; the last two split and word-wrap text into
 * non-selectable rows. updateLayout must run after adding entries so the visible window and the
 * first focus are set. handleKey moves focus through moveFocus, which keeps firstVisible and
 * visibleCount in step with the focus, and hands chosen items or soft-key commands to the
 * listener. paint draws the window from firstVisible and can start one static thread that repaints
 * every 100 ms while animating is set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListScreen implements Runnable {
    public final int width;
    /**
     * Height left for rows once the constructor subtracts the title image, the hint line and
     * headerHeight; paint also uses it to place the soft-key labels and arrows.
     */
    public int contentHeight;
    /**
     * Shared by every screen: the gap above the title or hint, and extra space taken from
     * contentHeight when either is shown.
     */
    public static int headerHeight = 14;
    private String leftLabel;
    private String rightLabel;
    private Image leftIcon;
    public final Vector items = new Vector();
    public MenuItem focusedItem;
    /**
     * -1 means no focus; updateLayout leaves it at -1 for an empty list.
     */
    public int focusIndex = -1;
    public int firstVisible;
    /**
     * Number of rows from firstVisible that fit; -1 until computeVisibleCount first runs, which
     * canScrollDown treats as nothing to scroll.
     */
    public int visibleCount = -1;
    public MenuItem leftCommand;
    public MenuItem rightCommand;
    public GameCanvas listener;
    /**
     * Blocks up and down moves, the 5-key route to the left command and the right command, but not
     * the activation keys on a focused item.
     */
    public boolean inputLocked;
    /**
     * When positive, replaces the height derived from contentHeight in computeVisibleCount.
     */
    public int fixedHeight = -1;
    public static GameCanvas display;
    public boolean animating;
    /**
     * One thread for all screens; setting it to null in paint makes run return after its next
     * sleep.
     */
    public static Thread repaintThread;
    public int titleId = -1;
    public int hintId = -1;
    public int offsetX = 0;
    public int offsetY = 2;
    public int itemPadding = 20;
    /**
     * Bit 512 makes up and down cycle through the whole list; bit 256 stops the windowed mode from
     * jumping between the first and last item.
     */
    public int navFlags;
    public static Sprite itemMarker;
    public static int markerIndex;
    public static Sprite headerBar;
    public boolean hasLeftArrow;
    public boolean hasRightArrow;
    /**
     * When set, moveFocus does nothing.
     */
    public boolean frozen;

    public ListScreen(int width, int height, boolean hasTitleText, int hintTextId) {
        // A title always uses image 0; -1 means no title.
        int savedTitleId = hasTitleText ? 0 : -1;
        this.width = width;
        this.contentHeight = height;

        if (savedTitleId >= 0) {
            this.titleId = savedTitleId;
            this.contentHeight -= GMIDlet.imageHeight(savedTitleId);
        }
        if (hintTextId >= 0) {
            this.hintId = hintTextId;
            this.contentHeight -= GMIDlet.fontHeight(1);
        }
        // headerHeight is subtracted once when either header part is present, matching the single
        // extra translate in paint.
        if (hintTextId >= 0 || savedTitleId >= 0) {
            this.contentHeight -= headerHeight;
        }
        this.offsetX = 40;
    }

    /**
     * Sets the item's position field before appending; the item still goes to the end of items,
     * not to that index.
     */
    public final void addItemAt(MenuItem item, int index) {
        item.position = index;
        this.addItem(item);
    }

    public final void addItem(MenuItem item) {
        this.items.addElement(item);
    }

    /**
     * Type 2 turns text into non-selectable kind-1 rows and returns null; any other type adds one
     * item carrying data and returns it. A String is cut at each newline and every segment is
     * wrapped to width minus 10 with font 1, and these rows get zero spacing. A String[] is
     * handled one element at a time through recursion.
     */
    public final MenuItem addEntry(int type, Object data) {
        MenuItem item;
        if (type == 2 && data != null) {
            if (data instanceof String) {
                int lineStart = 0;
                int newlineIdx;
                if ((newlineIdx = ((String)data).indexOf("\n")) < 0) {
                    newlineIdx = ((String)data).length();
                }
                // Text starting with a newline is kept whole as a single row, without wrapping.
                if (newlineIdx == 0) {
                    this.items.addElement(new MenuItem(1, null, data));
                } else {
                    while (lineStart < newlineIdx) {
                        String[] wrapped = wrapText(((String)data).substring(lineStart, newlineIdx), this.width - 10, 1);

                        for (int j = 0; j < wrapped.length; ++j) {
                            item = new MenuItem(1, null, wrapped[j]);
                            item.spacing = 0;
                            this.items.addElement(item);
                        }

                        // Skip past the newline and find the end of the next segment, or the end
                        // of the text.
                        lineStart = newlineIdx + 1;
                        if ((newlineIdx = ((String)data).indexOf("\n", lineStart)) < 0) {
                            newlineIdx = ((String)data).length();
                        }
                    }
                }
            } else {
                String[] lines = (String[])data;
                int len = lines.length;

                for (int i = 0; i < len; ++i) {
                    this.addEntry(2, lines[i]);
                }
            }

            return null;
        } else {
            item = new MenuItem(type, null, data);
            this.items.addElement(item);
            return item;
        }
    }

    /**
     * Like addEntry, but type 2 wraps to the full width, keeps the default row spacing, and also
     * appends the wrapped text of GameCanvas.texts[textId] when textId is 0 or more. With type 2,
     * no data and no textId, a single Error! row is added. Other types pass textId to the MenuItem
     * unless it is -1.
     */
    public final MenuItem addStyledEntry(int type, int textId, Object data) {
        int lineStart;
        MenuItem item;
        if (type == 2) {
            if (data != null) {
                if (data instanceof String) {
                    lineStart = 0;
                    int newlineIdx;
                    if ((newlineIdx = ((String)data).indexOf("\n")) < 0) {
                        newlineIdx = ((String)data).length();
                    }

                    while (lineStart < newlineIdx) {
                        String[] wrapped = wrapText(((String)data).substring(lineStart, newlineIdx), this.width, 1);

                        for (int j = 0; j < wrapped.length; ++j) {
                            this.items.addElement(new MenuItem(1, null, wrapped[j]));
                        }

                        lineStart = newlineIdx + 1;
                        if ((newlineIdx = ((String)data).indexOf("\n", lineStart)) < 0) {
                            newlineIdx = ((String)data).length();
                        }
                    }
                } else {
                    String[] extraItems = (String[])data;

                    for (int i = 0; i < extraItems.length; ++i) {
                        this.addStyledEntry(2, -1, extraItems[i]);
                    }
                }
            }

            if (textId >= 0) {
                String text = GameCanvas.texts[textId];
                lineStart = 0;
                int newlineIdx;
                if ((newlineIdx = text.indexOf("\n")) < 0) {
                    newlineIdx = text.length();
                }

                while (lineStart < newlineIdx) {
                    String[] wrapped = wrapText(text.substring(lineStart, newlineIdx), this.width, 1);

                    for (int j = 0; j < wrapped.length; ++j) {
                        this.items.addElement(new MenuItem(1, null, wrapped[j]));
                    }

                    lineStart = newlineIdx + 1;
                    if ((newlineIdx = text.indexOf("\n", lineStart)) < 0) {
                        newlineIdx = text.length();
                    }
                }
            } else if (data == null) {
                this.addStyledEntry(2, -1, "Error!");
            }

            return null;
        } else {
            if (textId != -1) {
                item = new MenuItem(type, textId, data);
            } else {
                item = new MenuItem(type, null, data);
            }

            this.items.addElement(item);
            return item;
        }
    }

    /**
     * Scrolls back to the top, recounts the window and focuses the first selectable item within
     * it. If none is selectable, the focus falls on the last visible row. Example: with three
     * visible rows of which only the third is selectable, focusIndex becomes 2.
     */
    public final void updateLayout() {
        this.firstVisible = 0;
        this.focusIndex = -1;
        this.computeVisibleCount();
        int h = Math.min(this.visibleCount, this.items.size());

        // The loop leaves focusIndex at h when no visible row is selectable.
        while (++this.focusIndex < h && !((MenuItem)this.items.elementAt(this.focusIndex)).isSelectable()) {
        }

        // On an empty list h is 0, so this sets focusIndex back to -1 and focusedItem keeps its
        // old value.
        if (this.focusIndex == h) {
            this.focusIndex = h - 1;
        }

        if (this.focusIndex >= 0) {
            this.focusedItem = (MenuItem)this.items.elementAt(this.focusIndex);
        }

        this.updateLabels();
    }

    /**
     * Counts rows from firstVisible whose heights plus spacing fit in the area. Example: maxHeight
     * 100 and rows of height 18 with spacing 2 take 20 each. Five rows sum to exactly 100 and fit,
     * the sixth reaches 120, so visibleCount is 5.
     */
    private void computeVisibleCount() {
        int usedHeight = 0;
        int itemCount = this.items.size();
        int screenHeight = this.contentHeight - this.offsetY;
        screenHeight -= 10;
        if (this.fixedHeight > 0) {
            screenHeight = this.fixedHeight;
        }

        // A line of font 1 plus 2 pixels is kept free below the rows.
        int maxHeight = screenHeight - (GMIDlet.fontHeight(1) + 2);

        int j;
        MenuItem item;
        for (j = this.firstVisible; j < itemCount; ++j) {
            item = (MenuItem)this.items.elementAt(j);
            if ((usedHeight += item.height() + item.spacing) > maxHeight) {
                break;
            }
        }

        this.visibleCount = j - this.firstVisible;
    }

    /**
     * Moves focus one selectable step up or down and scrolls the window to follow it.
     */
    private void moveFocus(boolean up) {
        if (this.items.isEmpty() || this.frozen) {
            return;
        }

        MenuItem lastFocused;
        int originalIndex;
        int itemCount;
        MenuItem item;
        int boundary;
        // Cyclic mode steps through the whole list modulo its size, skipping rows that cannot be
        // selected, and gives up after a full lap. This path changes neither the window nor the
        // labels and plays no sound.
        if ((this.navFlags & 512) != 0) {
            // With no focus yet, the lap ends on the last item.
            originalIndex = this.focusIndex < 0 ? this.items.size() - 1 : this.focusIndex;

            do {
                itemCount = this.items.size();
                // Adding size minus 1 and taking the remainder steps back one; from index 0 of 5
                // items it gives 4.
                this.focusIndex += up ? itemCount - 1 : 1;
                this.focusIndex %= itemCount;
                this.focusedItem = (MenuItem)this.items.elementAt(this.focusIndex);
            } while(!this.focusedItem.isSelectable() && this.focusIndex != originalIndex);
        } else {
            lastFocused = this.focusedItem;
            int lastIndex;
            if (up) {
                // The search may go at most one row above the window, so non-selectable rows there
                // scroll into view one at a time.
                boundary = Math.max(0, this.firstVisible - 1);
                // Already at the top limit: unless bit 256 is set, jump to the last item and show
                // the final window. For 10 items with visibleCount 4, firstVisible becomes 6. This
                // return skips the label update and the sound.
                if (this.focusIndex == boundary && (this.navFlags & 256) == 0) {
                    this.focusIndex = this.items.size() - 1;
                    this.focusedItem = (MenuItem)this.items.elementAt(this.focusIndex);
                    this.firstVisible = this.items.size() - this.visibleCount;
                    this.computeVisibleCount();
                    return;
                }

                // Stops on the first selectable row, or on the boundary row even if it is not
                // selectable.
                while(this.focusIndex > boundary) {
                    --this.focusIndex;
                    item = (MenuItem)this.items.elementAt(this.focusIndex);
                    if (item.isSelectable()) {
                        break;
                    }
                }

                // Heights differ per row, so the window is recounted after each step.
                while(this.focusIndex < this.firstVisible) {
                    --this.firstVisible;
                    this.computeVisibleCount();
                }
            } else {
                // One row past the bottom of the window, capped at the last item.
                lastIndex = Math.min(this.items.size() - 1, this.firstVisible + this.visibleCount);
                // At the bottom limit, wrap to the first item and the top of the list unless bit
                // 256 is set.
                if (this.focusIndex == lastIndex && (this.navFlags & 256) == 0) {
                    this.focusIndex = 0;
                    this.focusedItem = (MenuItem)this.items.elementAt(this.focusIndex);
                    this.firstVisible = 0;
                    this.computeVisibleCount();
                    return;
                }

                while(this.focusIndex < lastIndex) {
                    ++this.focusIndex;
                    item = (MenuItem)this.items.elementAt(this.focusIndex);
                    if (item.isSelectable()) {
                        break;
                    }
                }

                // Scroll down one row at a time until the focused row lies inside the recounted
                // window.
                while(this.focusIndex >= this.firstVisible + this.visibleCount) {
                    ++this.firstVisible;
                    this.computeVisibleCount();
                }
            }

            this.focusedItem = (MenuItem)this.items.elementAt(this.focusIndex);
            this.updateLabels();
            // The move sound plays only when focus passes between two different selectable items.
            if (lastFocused != null && lastFocused.isSelectable() && this.focusedItem != lastFocused && this.focusedItem.isSelectable()) {
                SoundPlayer.playSound(4);
            }
        }

    }

    /**
     * Recomputes the soft-key texts from the focused item and the two commands. A left command of
     * kind 4 shows texts[0] with its Image data as an icon. Otherwise a focused kind-0 item picks
     * texts[16] or texts[15], and a kind-8 item picks texts[15]. Without such a match the
     * command's own label is used, and the right label is hidden while the focused item is
     * disabled.
     */
    public final void updateLabels() {
        this.leftLabel = null;
        this.rightLabel = null;
        this.leftIcon = null;
        if (this.focusedItem != null) {
            if (this.leftCommand != null && this.leftCommand.kind == 4) {
                this.leftLabel = GameCanvas.texts[0];
                this.leftIcon = (Image)this.leftCommand.data;
            } else if (this.focusedItem.kind == 0) {
                // texts[16] is chosen when the item has a tag other than -1, or when its data is
                // neither a String nor a MenuItem and it has no textIds.
                if (!(this.focusedItem.data instanceof String) && !(this.focusedItem.data instanceof MenuItem) && this.focusedItem.textIds == null || this.focusedItem.tag != -1) {
                    this.leftLabel = GameCanvas.texts[16];
                } else {
                    this.leftLabel = GameCanvas.texts[15];
                }
            } else if (this.focusedItem.kind == 8) {
                this.leftLabel = GameCanvas.texts[15];
            }
        }

        if (this.leftLabel == null) {
            this.leftLabel = labelOf(this.leftCommand);
        }

        if (this.rightLabel == null && (this.focusedItem == null || !this.focusedItem.disabled)) {
            this.rightLabel = labelOf(this.rightCommand);
        }

    }

    /**
     * Kind 0 commands use a String in data, else their first text id; kind 3 uses the first text
     * id. Every other kind, and null, gives no label.
     */
    private static String labelOf(MenuItem command) {
        if (command != null) {
            if (command.kind == 0) {
                return command.data instanceof String ? (String)command.data : GameCanvas.texts[command.textIds[0]];
            }

            if (command.kind == 3) {
                return GameCanvas.texts[command.textIds[0]];
            }
        }

        return null;
    }

    /**
     * Handles one key. Up and down keys move focus, activation keys on a focused kind 0 or 8 item
     * choose it, and otherwise the soft keys choose leftCommand or rightCommand. A chosen kind-3
     * item is reported to the listener and then replaces this screen with the ListScreen in its
     * data. Any other choice is reported and plays sound 5.
     */
    public final void handleKey(int keyCode) {
        MenuItem target = null;
        if ((keyCode == -2 || keyCode == Canvas.KEY_NUM8) && !this.inputLocked) {
            this.moveFocus(false);
            display.repaint();
        } else if ((keyCode == -1 || keyCode == Canvas.KEY_NUM2) && !this.inputLocked) {
            this.moveFocus(true);
            display.repaint();
        } else if (this.focusedItem != null && (this.focusedItem.kind == 0 || this.focusedItem.kind == 8)) {
            // For an item with several choices, -3 steps the choice back and the other listed keys
            // step it forward, wrapping at both ends; the item is chosen either way.
            if (keyCode == -3 || keyCode == -4 || keyCode == 0 || keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                target = this.focusedItem;
                if (this.focusedItem.data instanceof Object[] && this.focusedItem.kind == 0) {
                    if (keyCode == -3) {
                        if (--this.focusedItem.choice < 0) {
                            this.focusedItem.choice = ((Object[])this.focusedItem.data).length - 1;
                        }
                    } else if (++this.focusedItem.choice == ((Object[])this.focusedItem.data).length) {
                        this.focusedItem.choice = 0;
                    }
                } else if (this.focusedItem.textIds != null && this.focusedItem.textIds.length > 1 && this.focusedItem.kind == 0) {
                    if (keyCode == -3) {
                        if (--this.focusedItem.choice < 0) {
                            this.focusedItem.choice = this.focusedItem.textIds.length - 1;
                        }
                    } else if (++this.focusedItem.choice >= this.focusedItem.textIds.length) {
                        this.focusedItem.choice = 0;
                    }
                } else if (keyCode == -3 || keyCode == -4) {
                    target = null;
                }
            }

            display.repaint();
        }

        // -6, -5 and 0 reach the left command even while input is locked; the 5 key reaches it
        // only when unlocked.
        if (target == null && (keyCode == -6 || keyCode == -5 || keyCode == 0 || !this.inputLocked && keyCode == Canvas.KEY_NUM5) && this.leftCommand != null) {
            target = this.leftCommand;
        }

        if (target == null && keyCode == -7 && this.rightCommand != null && !this.inputLocked && (this.focusedItem == null || !this.focusedItem.disabled)) {
            target = this.rightCommand;
        }

        // For a screen switch, target is cleared so the next block neither reports it again nor
        // plays the sound.
        if (target != null && target.kind == 3) {
            if (this.listener != null) {
                this.listener.onItemSelected(target, this);
            }

            display.setScreen((ListScreen)target.data);
            target = null;
        }

        if (target != null) {
            if (this.listener != null) {
                this.listener.onItemSelected(target, this);
            }

            SoundPlayer.playSound(5);
        }

    }

    /**
     * Draws the header, the visible rows, the frame, the soft-key labels and the arrows, moving
     * the Graphics origin step by step and back to the screen origin before the footer.
     */
    public final void paint(Graphics g) {
        int halfScreen;
        // Starting the thread only when none exists keeps a single repaint loop; setting it to
        // null when not animating ends that loop.
        if (this.animating) {
            if (repaintThread == null) {
                repaintThread = new Thread(this);
                repaintThread.start();
            }
        } else {
            repaintThread = null;
        }

        if (itemMarker != null) {
            itemMarker.animate();
        }

        if (this.titleId >= 0) {
            // Subtracting the current x translation places the title at the screen centre.
            halfScreen = display.getWidth() >> 1;
            GMIDlet.drawImage(this.titleId, -g.getTranslateX() + halfScreen, headerHeight, Graphics.TOP | Graphics.HCENTER);
            if (headerBar != null) {
                headerBar.animate();
                headerBar.draw(halfScreen, headerHeight);
            }

            g.translate(0, GMIDlet.imageHeight(this.titleId));
        }

        if (this.hintId >= 0) {
            g.setColor(0xff5900);
            GMIDlet.drawString(1, GameCanvas.texts[this.hintId], this.width >> 1, headerHeight + 2, Graphics.TOP | Graphics.HCENTER);
            g.translate(0, GMIDlet.fontHeight(1));
        }

        if (this.titleId >= 0 || this.hintId >= 0) {
            g.translate(0, headerHeight);
        }

        MenuItem item;
        boolean focused;
        int shiftTexts = 0;
        g.translate(this.offsetX, this.offsetY);
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        int remaining = this.visibleCount;

        for(int i = this.firstVisible; i < this.items.size(); ++i) {
            item = (MenuItem)this.items.elementAt(i);
            focused = this.focusedItem != null && item == this.focusedItem && (this.focusedItem.kind == 0 || this.focusedItem.kind == 8);

            // The vertical offset comes from the focused item for every row: its spacing plus half
            // its height, so all rows shift by the same amount.
            shiftTexts = this.focusedItem == null ? 0 : this.focusedItem.spacing + (this.focusedItem.height() >> 1);
            if (itemMarker != null && focused) {
                // The marker is drawn with the x translation removed, so it sits at a fixed
                // horizontal position. An item with a tag moves it down by half of a font line
                // plus 2.
                int translateX = g.getTranslateX();
                g.translate(-translateX, 0);
                if (this.focusedItem.tag != -1) {
                    shiftTexts += GMIDlet.fontHeight(item.state) + 2 >> 1;
                }

                itemMarker.draw(markerIndex, shiftTexts);
                g.translate(translateX, 0);
            }

            g.translate(0, shiftTexts);
            GameCanvas.instance.paintItem(g, this.itemPadding, this, item, focused);
            g.translate(0, -shiftTexts);

            // Focusable rows not in state 2 are marked 3 when focused and 1 otherwise; the new
            // state is set after paintItem has drawn the row.
            if (item.kind == 0 || item.kind == 8) {
                if (item.state != 2) {
                    if (i == this.focusIndex) {
                        item.state = 3;
                    } else {
                        item.state = 1;
                    }
                }
            }

            // The clip covers the whole screen in the current translated coordinates.
            g.setClip(-g.getTranslateX(), -g.getTranslateY(), screenWidth, screenHeight);
            item.paint(g, this.itemPadding);

            // Stops once visibleCount rows have been drawn.
            if (--remaining == 0) {
                break;
            }
        }

        // Back to the screen origin for the frame, then down again by the same header total used
        // before the rows.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        GameCanvas.drawFrame();
        if (this.titleId >= 0 || this.hintId >= 0) {
            g.translate(0, headerHeight + (this.titleId >= 0 ? GMIDlet.imageHeight(this.titleId) : 0) + (this.hintId >= 0 ? GMIDlet.fontHeight(1) : 0));
        }

        if (this.leftLabel != null || this.rightLabel != null) {
            int leftX = -g.getTranslateX() + 2;
            int rightX = g.getTranslateX() + GameCanvas.screenWidth - 2;
            // An icon, when present, replaces the left text.
            if (this.leftIcon != null) {
                g.drawImage(this.leftIcon, leftX, this.contentHeight + 2 - this.leftIcon.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            } else if (this.leftLabel != null) {
                GMIDlet.drawString(1, this.leftLabel, leftX, this.contentHeight + 2, Graphics.BOTTOM | Graphics.LEFT);
            }

            if (this.rightLabel != null) {
                GMIDlet.drawString(1, this.rightLabel, rightX, this.contentHeight + 2, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

        halfScreen = GameCanvas.screenWidth >> 1;
        boolean canDown = this.canScrollDown();
        boolean canUp = this.canScrollUp();
        // Arrows come from image 3, centred on the screen middle. Example: arrow width 10 and half
        // screen 64 put the down arrow at 54 and the up arrow at 64 when both show, and either one
        // alone at 59. The left and right arrows sit at 44 and 79, raised by 4 pixels.
        if (canDown || canUp || this.hasLeftArrow || this.hasRightArrow) {
            int arrowWidth = GMIDlet.imageWidth(3);
            int arrowY = this.contentHeight - (GMIDlet.imageHeight(3) >> 1) - 2;
            Image arrowImg = GMIDlet.images[3];
            if (canDown) {
                GMIDlet.drawImageFrame(arrowImg, halfScreen + (canUp ? -arrowWidth : -(arrowWidth >> 1)), arrowY, 1, 2, 0, 1);
            }

            if (canUp) {
                GMIDlet.drawImageFrame(arrowImg, halfScreen + (canDown ? 0 : -(arrowWidth >> 1)), arrowY, 1, 2, 0, 0);
            }

            arrowY -= (arrowWidth >> 1) - 1;
            if (this.hasLeftArrow) {
                GMIDlet.drawImageFrame(arrowImg, halfScreen - (arrowWidth << 1), arrowY, 2, 1, 0, 0);
            }

            if (this.hasRightArrow) {
                GMIDlet.drawImageFrame(arrowImg, halfScreen + arrowWidth + (arrowWidth >> 1), arrowY, 2, 1, 1, 0);
            }
        }

    }

    /**
     * Returns the text as one element when it fits. Otherwise it breaks the text at spaces into
     * lines narrower than screenWidth. cur moves from space to space, and next holds the previous
     * break point. A single word wider than the limit can step next back below lineStart.
     */
    public static final String[] wrapText(String text, int screenWidth, int fontIndex) {
        String[] allItems = null;
        if (GMIDlet.stringWidth(fontIndex, text) > screenWidth) {
            Vector lines = new Vector();
            int lineStart = 0;
            int cur = 1;
            int next = 1;

            while (lineStart < cur) {
                // Example with one pixel per character and a limit of 5: aa bb cc gives the lines
                // aa, bb and cc, because aa bb is exactly 5 wide and a line must be narrower than
                // the limit.
                if (GMIDlet.stringWidth(fontIndex, text.substring(lineStart, cur)) >= screenWidth) {
                    // step back until the line fits
                    while (GMIDlet.stringWidth(fontIndex, text.substring(lineStart, next)) >= screenWidth) {
                        --next;
                    }

                    // A break on a space drops that space; otherwise the character at next stays
                    // on the line.
                    if (text.charAt(next) == ' ') {
                        lines.addElement(text.substring(lineStart, next));
                    } else {
                        lines.addElement(text.substring(lineStart, next + 1));
                    }

                    lineStart = next + 1;
                } else if (cur == text.length()) {
                    lines.addElement(text.substring(lineStart, cur));
                    break;
                }

                // Move to the following space, or to the end of the text when no space remains.
                next = cur;
                cur = text.indexOf(' ', cur + 1);
                if (cur == -1) {
                    cur = text.length();
                }
            }

            allItems = new String[lines.size()];
            lines.copyInto(allItems);
        } else {
            allItems = new String[]{text};
        }

        return allItems;
    }

    public final boolean canScrollUp() {
        return this.firstVisible > 0;
    }

    /**
     * False for an empty list and before visibleCount has been computed.
     */
    public final boolean canScrollDown() {
        return this.items.size() != 0 && this.visibleCount != -1 && this.firstVisible + this.visibleCount < this.items.size();
    }

    /**
     * Repaints the shared display every 100 ms while repaintThread is set. The second check skips
     * the repaint when paint clears the field during the sleep.
     */
    public final void run() {
        while(true) {
            if (repaintThread != null) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }

                if (repaintThread != null) {
                    display.repaint();
                    continue;
                }
            }

            return;
        }
    }
}
