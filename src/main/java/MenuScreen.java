import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu and text-page widget behind every screen, the message box and the cards. A screen of
 * kind 0 is a list of selectable items, one of kind 1 a page of text and pictures. Slots that were
 * never set, or were cleared, are skipped.
 */
public class MenuScreen {
    /**
     * The gap in pixels between page items; the content keeps 4 more from the edges. A box with
     * spacing draws its own panel; the cards set 0, since the card sprite under them is theirs.
     */
    public int spacing;
    /**
     * The index of the selected item, on lists always one that is set.
     */
    public int selection;
    /**
     * The y where the content starts below the header and the title, from the screen's top.
     */
    public int contentTop;

    private static BitmapFont textFont;
    private static BitmapFont defaultTitleFont;
    private static BitmapFont defaultItemFont;
    /**
     * The result that update reports once: {0, command} or {1, action, item}. Only the screen that
     * took the input reads it, so a card updated in the same frame cannot swallow it.
     */
    private static int[] pending;
    private static MenuScreen pendingOwner;
    /**
     * The list item under the last pointer press; a release on the same item fires it.
     */
    private static int pressed = -1;

    private int kind;
    private int style;
    private int layout;
    private BitmapFont titleFont;
    private BitmapFont itemFont;
    private BitmapFont selectedFont;
    private String title;
    private AnimSprite header;
    private int[] commands = {-1, -1};
    // Per item: its kind (-1 for an empty slot), text, pictures, toggle choices and action.
    private int[] kinds;
    private String[] texts;
    private Image[] images;
    private AnimSprite[] sprites;
    private String[][] choices;
    private int[] choice;
    private int[] actions;
    // Per item, set by setSize: the wrapped lines, the top within the content and the height.
    private String[][] lines;
    private int[] itemY;
    private int[] itemHeight;
    private int width;
    private int height;
    private int contentHeight;
    private int scroll;
    private int paintX;
    private int paintY;

    /**
     * Drops a result not yet reported and a pointer press not yet released, e.g. when the app is
     * hidden.
     */
    public static void resetInput() {
        pending = null;
        pressed = -1;
    }

    /**
     * Nothing to load: the art is a placeholder, and boxes, bars and arrows are drawn by code.
     */
    public static void loadResources() {
    }

    public static void setDefaultFonts(BitmapFont text, BitmapFont title, BitmapFont item) {
        textFont = text;
        defaultTitleFont = title;
        defaultItemFont = item;
    }

    /**
     * The default image is a blank placeholder; the title bar is drawn by code instead.
     */
    public static void setDefaultImage(Image image) {
    }

    /**
     * Fills the rectangle with colours blended from top to bottom in direction 2, and from left
     * to right otherwise. Example: 0x000000 to 0x0000FE over 3 rows gives 0, 0x54 and 0xA9 blue.
     */
    public static void fillGradient(Graphics g, int x, int y, int width, int height, int top, int bottom, int direction) {
        int steps = direction == 2 ? height : width;
        for (int i = 0; i < steps; i++) {
            int color = 0;
            for (int shift = 0; shift < 24; shift += 8) {
                int a = top >> shift & 0xff;
                color |= a + ((bottom >> shift & 0xff) - a) * i / steps << shift;
            }
            g.setColor(color);
            if (direction == 2) {
                g.drawLine(x, y + i, x + width - 1, y + i);
            } else {
                g.drawLine(x + i, y, x + i, y + height - 1);
            }
        }
    }

    /**
     * Splits a text into lines no wider than width: at each \n (the two characters backslash
     * and n), and between words. A word wider than the width gets a line of its own. Example:
     * "a b\\nc" in a wide box gives "a b" and "c".
     */
    public static String[] wrapText(String text, BitmapFont font, int width) {
        Vector result = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf("\\n", start);
            String paragraph = text.substring(start, end < 0 ? text.length() : end);
            StringBuffer line = new StringBuffer();
            int p = 0;
            while (p <= paragraph.length()) {
                int q = paragraph.indexOf(' ', p);
                if (q < 0) {
                    q = paragraph.length();
                }
                String word = paragraph.substring(p, q);
                if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width) {
                    result.addElement(line.toString());
                    line.setLength(0);
                } else if (p > 0) {
                    line.append(' ');
                }
                line.append(word);
                p = q + 1;
            }
            result.addElement(line.toString());
            if (end < 0) {
                break;
            }
            start = end + 2;
        }
        String[] out = new String[result.size()];
        result.copyInto(out);
        return out;
    }

    /**
     * Style bit 1 centres the content across, bit 2 centres it down when it is shorter than the
     * screen (3 for the dialogs). Layout 1 draws dark text on a light panel.
     */
    public void init(int kind, int count, int style) {
        this.kind = kind;
        this.style = style;
        spacing = 4;
        titleFont = defaultTitleFont;
        itemFont = kind == 0 ? defaultItemFont : textFont;
        selectedFont = itemFont;
        kinds = new int[count];
        texts = new String[count];
        images = new Image[count];
        sprites = new AnimSprite[count];
        choices = new String[count][];
        choice = new int[count];
        actions = new int[count];
        lines = new String[count][];
        itemY = new int[count];
        itemHeight = new int[count];
        for (int i = 0; i < count; i++) {
            kinds[i] = -1;
        }
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    /**
     * A null font keeps the default.
     */
    public void setFonts(BitmapFont title, BitmapFont item, BitmapFont selected) {
        if (title != null) {
            titleFont = title;
        }
        if (item != null) {
            itemFont = item;
            selectedFont = item;
        }
        if (selected != null) {
            selectedFont = selected;
        }
    }

    /**
     * The sprite is drawn centred across the top; the callers pass no text and align 1.
     */
    public void setHeader(String text, AnimSprite sprite, int align) {
        header = sprite;
    }

    /**
     * The callers pass no image.
     */
    public void setTitle(String text, Image image) {
        title = text;
    }

    /**
     * Item kind 0 can be selected and fired, kind 1 is only shown. Only the first image is drawn.
     */
    public void setItem(int index, int kind, String text, Image[] images, int action) {
        clearItem(index);
        kinds[index] = kind;
        texts[index] = text;
        this.images[index] = images == null ? null : images[0];
        actions[index] = action;
    }

    public void setSpriteItem(int index, int kind, String text, AnimSprite sprite, int action) {
        setItem(index, kind, text, null, action);
        sprites[index] = sprite;
    }

    /**
     * A toggle shows its current choice on the right; fire, left and right change it.
     */
    public void setToggleItem(int index, String text, AnimSprite sprite, String[] choices, Image[] images, int action) {
        setSpriteItem(index, 0, text, sprite, action);
        this.choices[index] = choices;
    }

    public void setChoice(int index, int choice) {
        this.choice[index] = choice;
    }

    public int getChoice(int index) {
        return choice[index];
    }

    public void clearItem(int index) {
        kinds[index] = -1;
        texts[index] = null;
        images[index] = null;
        sprites[index] = null;
        choices[index] = null;
        choice[index] = 0;
    }

    /**
     * Side 0 is the left soft key, 1 the right; command -1 leaves the side empty.
     */
    public void setCommand(int commandId, int side) {
        commands[side] = commandId;
    }

    /**
     * Lays the items out for the size: wraps the texts and places each item below the last.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        contentTop = 0;
        if (header != null) {
            contentTop = header.getHeight() + spacing;
        }
        if (title != null) {
            contentTop += titleFont.getHeight() + 8;
        }
        int y = 0;
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] < 0) {
                continue;
            }
            int picture = pictureHeight(i);
            int textWidth = width - 2 * spacing - 8;
            if (kind == 0) {
                textWidth -= pictureWidth(i) + 4 + choiceWidth(i);
            }
            lines[i] = texts[i] == null ? new String[0] : wrapText(texts[i], itemFont, textWidth);
            int text = lines[i].length * itemFont.getLineHeight();
            if (kind == 0) {
                itemHeight[i] = Math.max(picture, text) + 4;
            } else {
                itemHeight[i] = picture + (picture > 0 && text > 0 ? spacing : 0) + text + spacing;
            }
            itemY[i] = y;
            y += itemHeight[i];
        }
        contentHeight = y;
        scroll = Math.min(scroll, maxScroll());
    }

    /**
     * Makes the screen current: the first item selected, the page at its top, and the screen's
     * soft commands on the soft keys.
     */
    public void reset() {
        scroll = 0;
        selection = 0;
        if (kind == 0) {
            select(next(-1, 1));
        }
        Platform.clearSoftKeys();
        for (int side = 0; side < 2; side++) {
            if (commands[side] != -1) {
                Platform.setSoftKey(commands[side], side);
            }
        }
    }

    /**
     * Screens open at once, so there is no transition to end.
     */
    public void finishTransition() {
    }

    /**
     * Type 0 is a key press, 3 a soft command. On a list up and down move the selection, fire
     * and the select command (0) fire it, left and right turn a toggle; on a page up and down
     * scroll. A soft command the screen shows is reported.
     */
    public void keyEvent(int keyCode, int type) {
        if (type == 3) {
            if (keyCode == 0 && kind == 0) {
                fire(selection, 1);
            } else if (keyCode == commands[0] || keyCode == commands[1]) {
                report(new int[]{0, keyCode});
            }
            return;
        }
        if (type != 0) {
            return;
        }
        int key = Platform.getGameKey(keyCode);
        int step = key == 50 ? -1 : key == 56 ? 1 : 0;
        if (kind == 1) {
            scrollBy(step * itemFont.getLineHeight());
        } else if (step != 0) {
            select(next(selection, step));
        } else if (key == 53) {
            fire(selection, 1);
        } else if ((key == 52 || key == 54) && choices[selection] != null) {
            fire(selection, key == 52 ? -1 : 1);
        }
    }

    /**
     * On a list a press selects the item under it and a release on the same item fires it. On a
     * page a press in the lower half scrolls down a screenful, in the upper half up.
     */
    public void pointerEvent(int x, int y, int type) {
        if (x < paintX || x >= paintX + width || y < paintY + contentTop || y >= paintY + height) {
            return;
        }
        int top = contentY();
        if (kind == 1) {
            if (type == 0) {
                scrollBy((y < paintY + (contentTop + height) / 2 ? -1 : 1) * (visibleHeight() - itemFont.getLineHeight()));
            }
            return;
        }
        int hit = -1;
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == 0 && y >= top + itemY[i] && y < top + itemY[i] + itemHeight[i]) {
                hit = i;
            }
        }
        if (type == 0) {
            pressed = hit;
            if (hit >= 0) {
                select(hit);
            }
        } else if (type == 1 && hit >= 0 && hit == pressed) {
            pressed = -1;
            fire(hit, 1);
        }
    }

    /**
     * Gives the input taken since the last call once: null, {0, command} for a soft command or
     * {1, action, item} for a fired item.
     */
    public int[] update(int delta) {
        if (header != null) {
            header.update(delta);
        }
        int[] result = null;
        if (pendingOwner == this) {
            result = pending;
            pending = null;
        }
        return result;
    }

    /**
     * Draws the screen with its top left at x, y: the background on full-screen screens, the
     * panel of a box, the header, the title bar and the items, clipped below the title.
     */
    public void paint(Graphics g, int x, int y) {
        paintX = x;
        paintY = y;
        if (isFullScreen()) {
            DCChips.drawBackground(g);
        }
        if (layout == 1 && spacing > 0) {
            g.setColor(0xfff4d8);
            g.fillRect(x, y, width, height);
            g.setColor(0x8c4a00);
            g.drawRect(x, y, width - 1, height - 1);
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
        }
        int centre = x + width / 2;
        if (header != null) {
            drawSprite(g, header, centre - header.getWidth() / 2, y);
        }
        if (title != null) {
            int bar = titleFont.getHeight() + 8;
            fillGradient(g, x, y + contentTop - bar, width, bar, 0, 0x6b1400, 2);
            titleFont.drawString(g, title, centre, y + contentTop - bar + 4, Graphics.TOP | Graphics.HCENTER);
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y + contentTop + spacing + 4, width, visibleHeight());
        int top = contentY();
        int lineHeight = itemFont.getLineHeight();
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] < 0) {
                continue;
            }
            int itemTop = top + itemY[i];
            int left = x + spacing + 4;
            int right = x + width - spacing - 4;
            BitmapFont font = itemFont;
            if (kind == 0 && i == selection) {
                font = selectedFont;
                g.setColor(layout == 1 ? 0xffc860 : 0xa02800);
                g.fillRect(x + spacing, itemTop, width - 2 * spacing, itemHeight[i]);
                g.setColor(0xffd040);
                g.drawRect(x + spacing, itemTop, width - 2 * spacing - 1, itemHeight[i] - 1);
            }
            if (layout == 1 && spacing == 0) {
                // A card has no panel of its own, so each item gets a light label for its dark
                // text, and what the card shows between the items stays visible.
                g.setColor(0xfff4d8);
                g.fillRect(x, itemTop, width, itemHeight[i]);
            }
            int pictureWidth = pictureWidth(i);
            int pictureTop = itemTop + (kind == 0 ? (itemHeight[i] - pictureHeight(i)) / 2 : 0);
            int pictureX = kind == 0 || (style & 1) == 0 ? left : centre - pictureWidth / 2;
            if (sprites[i] != null) {
                drawSprite(g, sprites[i], pictureX, pictureTop);
            }
            if (images[i] != null) {
                g.drawImage(images[i], pictureX, pictureTop, Graphics.TOP | Graphics.LEFT);
            }
            int textY = itemTop + (kind == 0 ? (itemHeight[i] - lines[i].length * lineHeight) / 2 : pictureHeight(i) > 0 ? pictureHeight(i) + spacing : 0);
            if (kind == 0 && pictureWidth > 0) {
                left += pictureWidth + 4;
            }
            for (int j = 0; j < lines[i].length; j++) {
                if ((style & 1) != 0) {
                    font.drawString(g, lines[i][j], (left + right - choiceWidth(i)) / 2, textY + j * lineHeight, Graphics.TOP | Graphics.HCENTER);
                } else {
                    font.drawString(g, lines[i][j], left, textY + j * lineHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (choices[i] != null) {
                font.drawString(g, "< " + choices[i][choice[i]] + " >", right, itemTop + (itemHeight[i] - lineHeight) / 2, Graphics.TOP | Graphics.RIGHT);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // Arrows at the right edge show that the page or list goes on above or below.
        g.setColor(layout == 1 ? 0 : 0xffffff);
        int arrowX = x + width - spacing - 6;
        if (scroll > 0) {
            g.fillTriangle(arrowX - 5, y + contentTop + 8, arrowX + 5, y + contentTop + 8, arrowX, y + contentTop + 2);
        }
        int bottom = y + contentTop + spacing + 4 + visibleHeight();
        if (scroll < maxScroll()) {
            g.fillTriangle(arrowX - 5, bottom - 6, arrowX + 5, bottom - 6, arrowX, bottom);
        }
    }

    private void report(int[] result) {
        pending = result;
        pendingOwner = this;
    }

    /**
     * Fires a set list item: a toggle first moves its choice by step, wrapping.
     */
    private void fire(int index, int step) {
        if (kinds[index] != 0) {
            return;
        }
        if (choices[index] != null) {
            choice[index] = (choice[index] + step + choices[index].length) % choices[index].length;
        }
        report(new int[]{1, actions[index], index});
    }

    /**
     * The next selectable item from index in direction step, wrapping; index itself when there is
     * none other. Example: with items 0 to 7 and 9 set, 7 steps forward to 9 and 9 to 0.
     */
    private int next(int index, int step) {
        int n = kinds.length;
        for (int i = 1; i <= n; i++) {
            int candidate = ((index + step * i) % n + n) % n;
            if (kinds[candidate] == 0) {
                return candidate;
            }
        }
        return Math.max(index, 0);
    }

    /**
     * Selects an item and scrolls the list so that the item is in view.
     */
    private void select(int index) {
        selection = index;
        scroll = Math.max(Math.min(scroll, itemY[index]), itemY[index] + itemHeight[index] - visibleHeight());
        scrollBy(0);
    }

    /**
     * Scrolls by delta pixels, positive down, within the page.
     */
    private void scrollBy(int delta) {
        scroll = Math.max(0, Math.min(maxScroll(), scroll + delta));
    }

    /**
     * The height below the title that the items may fill. A full-screen screen leaves the bottom
     * strip to the soft key labels that Platform draws there in the default font.
     */
    private int visibleHeight() {
        int margin = spacing + 4;
        return height - contentTop - margin - (isFullScreen() ? Math.max(margin, Font.getDefaultFont().getHeight() + 4) : margin);
    }

    private boolean isFullScreen() {
        return width >= Platform.getWidth() && height >= Platform.getHeight();
    }

    private int maxScroll() {
        return Math.max(0, contentHeight - visibleHeight());
    }

    /**
     * The screen y of the content's top: below the title, centred down by style bit 2 when it is
     * short, and moved up by the scroll.
     */
    private int contentY() {
        int top = paintY + contentTop + spacing + 4;
        if ((style & 2) != 0 && contentHeight < visibleHeight()) {
            top += (visibleHeight() - contentHeight) / 2;
        }
        return top - scroll;
    }

    /**
     * Draws the sprite's current frame with its top left at left, top, whatever its anchor.
     */
    private static void drawSprite(Graphics g, AnimSprite sprite, int left, int top) {
        short[] data = sprite.getFrameData();
        int offset = sprite.getFrameOffset();
        sprite.paint(g, left + data[offset] - data[offset + 2], top + data[offset + 1] - data[offset + 3]);
    }

    private int pictureWidth(int index) {
        return sprites[index] != null ? sprites[index].getWidth() : images[index] != null ? images[index].getWidth() : 0;
    }

    private int pictureHeight(int index) {
        return sprites[index] != null ? sprites[index].getHeight() : images[index] != null ? images[index].getHeight() : 0;
    }

    private int choiceWidth(int index) {
        if (choices[index] == null) {
            return 0;
        }
        int widest = 0;
        for (int i = 0; i < choices[index].length; i++) {
            widest = Math.max(widest, itemFont.stringWidth("< " + choices[index][i] + " >") + 4);
        }
        return widest;
    }
}
