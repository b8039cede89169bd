/*
 * A full-screen Canvas that draws a scrollable list of text rows with optional icons, a title bar,
 * a soft-key bar and a pop-up command menu, and turns key presses into Command callbacks to one
 * listener. Rows live in the parallel strings and images arrays, while commands live in a Vector
 * whose slots 0 and 1 hold the centre and right soft-key commands and whose later entries form the
 * pop-up menu. The first paint captures the Graphics and measures fonts; every paint then draws
 * the list, scroll bar, menu bar, title bar and, when open, the menu. keyPressed moves either
 * currentItem or currentCommand and always ends in setSelectedIndex, so topItem follows the
 * selection.
 */
package mynotes;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MyList extends Canvas {

    /**
     * Growth step for the row arrays, so capacity goes 5, 10, 15 and so on.
     */
    static final int SIZE_INC = 5;
    /**
     * Count of used slots in strings and images; slots at or above it are never read by the draw
     * or getter code.
     */
    int numOfItems;
    String[] strings;
    Image[] images;
    /**
     * Selected row index; it stays 0 while the list is empty.
     */
    int currentItem;
    /**
     * Graphics stored by initGraphics on the first paint and used by every draw method, so those
     * methods only work once paint has run.
     */
    Graphics g;
    int x, y;
    int width, height;
    Font font, menuFont;
    int lineHeight, menuLineHeight;
    /**
     * Index of the first row shown below the title bar.
     */
    int topItem;
    boolean isFirstRun;
    int scrollBarWidth = 5;
    int totalHeight;
    /**
     * listHeight is the screen height minus both bars, set in updateFont.
     */
    int menuBarHeight, titleBarHeight, listHeight;
    /**
     * Pixel width of the widest menu label in menuFont; the pop-up box is 11 pixels wider than
     * this.
     */
    int menuWidth;
    /**
     * While true, the arrow, fire and number keys act on the pop-up menu instead of the rows.
     */
    boolean inMenu;
    CommandListener listener;
    String title;
    Vector commands;
    /**
     * Index among menu entries only, so entry n is commands element n + 2.
     */
    int currentCommand;

    /**
     * Width and height here come from the canvas before it is shown; initGraphics reads them again
     * on the first paint.
     */
    public MyList(String aTitle) {
        strings = new String[SIZE_INC];
        images = new Image[SIZE_INC];
        numOfItems = 0;
        x = 0;
        y = 0;
        width = getWidth();
        height = getHeight();
        updateFont();
        title = aTitle;
        isFirstRun = true;
        topItem = 0;
        // These fixed 18-pixel heights replace the values updateFont just computed and hold until
        // updateFont runs again.
        lineHeight = 18;
        menuLineHeight = 18;
        menuBarHeight = 18;
        titleBarHeight = 18;
        commands = new Vector();
        // Seeds the two soft-key slots so that addCommand's setElementAt on index 0 or 1 has
        // elements to replace.
        deleteCommands();
        inMenu = false;
    }

    /**
     * Clears every command and puts back two empty soft-key slots; the draw and key code reads
     * slots 0 and 1 and treats entries from index 2 on as menu commands.
     */
    public void deleteCommands() {
        commands.removeAllElements();
        commands.addElement(null);
        commands.addElement(null);
    }

    /**
     * Runs on the first paint, after activate has switched to full-screen mode, so the size and
     * fonts are measured for the screen actually used; menuWidth is measured only here, from the
     * commands present at that moment.
     */
    public void initGraphics(Graphics g) {
        this.g = g;
        x = 0;
        y = 0;
        width = getWidth();
        height = getHeight();
        updateFont();
        updateMenuWidth();
    }

    public void updateMenuWidth() {
        int maxWidth = 0;
        // Starts at index 2 because the soft-key slots may be null; with no menu commands
        // menuWidth stays 0.
        for (int i = 2; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            int currWidth = menuFont.stringWidth(c.getLabel());
            if (currWidth > maxWidth) {
                maxWidth = currWidth;
            }
        }
        menuWidth = maxWidth;
    }

    public void updateFont() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM);
        // Each row and bar is the font height plus 2 pixels of padding, e.g. a 16-pixel font gives
        // 18-pixel rows and, on a 320-pixel screen, listHeight 320 - 18 - 18 = 284.
        lineHeight = font.getHeight() + 2;
        menuBarHeight = lineHeight;
        titleBarHeight = lineHeight;
        listHeight = height - menuBarHeight - titleBarHeight;
        menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        menuLineHeight = menuFont.getHeight() + 2;
    }

    // Добавляет строку и картинку и возвращает новое число строк
    public int append(String string, Image image) {
        // Both arrays grow together so they keep the same length; the 6th append, for example,
        // copies 5 entries into new 10-slot arrays.
        if (numOfItems == strings.length) {
            String[] newStrings = new String[numOfItems + SIZE_INC];
            Image[] newImages = new Image[numOfItems + SIZE_INC];
            System.arraycopy(strings, 0, newStrings, 0, numOfItems);
            System.arraycopy(images, 0, newImages, 0, numOfItems);
            strings = newStrings;
            images = newImages;
        }
        strings[numOfItems] = string;
        images[numOfItems] = image;
        numOfItems++;
        repaint();
        return numOfItems;
    }

    /**
     * Replaces a row's text and icon in place, or throws IndexOutOfBoundsException when itemNum
     * fails the range check.
     */
    public void set(int itemNum, String name, Image icon) {
        if (itemNum >= 0 && itemNum <= numOfItems) {
            strings[itemNum] = name;
            images[itemNum] = icon;
            repaint();
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    // Удаляет строку и картинку по индексу
    public void delete(int itemNum) {
        if (itemNum >= 0 && itemNum <= numOfItems) {
            // Removing the last row needs no shift; otherwise the rows after itemNum move up one
            // slot, e.g. with 4 rows deleting row 1 copies rows 2 and 3 into slots 1 and 2, a
            // count of 4 - 1 - 1 = 2.
            if (itemNum != numOfItems - 1) {
                System.arraycopy(strings, itemNum + 1, strings, itemNum, numOfItems - itemNum - 1);
                System.arraycopy(images, itemNum + 1, images, itemNum, numOfItems - itemNum - 1);
            }
            numOfItems--;
            // Keeps the selection on the same row when an earlier row is removed, then clamps it
            // to the new last row. An empty list leaves it at 0, as deleteAll does.
            if (currentItem > itemNum) {
                currentItem--;
            }
            if (currentItem >= numOfItems && currentItem > 0) {
                currentItem = numOfItems - 1;
            }
            repaint();
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Only resets the counters; the arrays keep their capacity and old entries, which later
     * appends overwrite.
     */
    public void deleteAll() {
        numOfItems = 0;
        // A refilled list starts again at its first row, not at a row it may no longer have.
        currentItem = 0;
        topItem = 0;
        repaint();
    }

    /**
     * Selects a row and shifts topItem so the selection is within the visible window.
     */
    public void setSelectedIndex(int itemNum) {
        if (itemNum >= 0 && itemNum <= numOfItems) {
            currentItem = itemNum;
            // Number of whole rows that fit, e.g. 284 / 18 = 15.
            int onScreenItems = listHeight / lineHeight;
            if (currentItem < topItem) {
                topItem = currentItem;
            }
            int bottomItem = topItem + onScreenItems - 1;
            // Short lists cap the window's last index at numOfItems.
            if (bottomItem > numOfItems) {
                bottomItem = numOfItems;
            }
            // Scrolls down just far enough to bring the selection onto the window's last line,
            // e.g. 15 visible rows, topItem 0, currentItem 20 of 30 gives bottomItem 14 and
            // topItem 0 + 6 = 6, showing rows 6 to 20.
            if (currentItem >= bottomItem) {
                topItem += currentItem - bottomItem;
            }
            repaint();
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    public int getSelectedIndex() {
        return currentItem;
    }

    public int size() {
        return numOfItems;
    }

    public void drawList() {
        g.setFont(font);
        g.setColor( ColorScheme.CL_LISTBACKGROUND );
        // Clears the whole screen, so the bars and menu must be drawn after the list or this fill
        // would hide them.
        g.fillRect(x, y, width, height);
        g.setColor(ColorScheme.CL_LISTFONT);
        // Starts one line above the first row because the loop adds lineHeight before drawing,
        // putting row topItem just under the title bar, e.g. at y 18.
        int baseY = y + titleBarHeight - lineHeight;
        for (int i = topItem; i < numOfItems; i++) {
            baseY += lineHeight;
            // Stops at the first row whose top y exceeds listHeight; rows after it are not drawn.
            if (baseY > listHeight) {
                break;
            }
            if (i == currentItem) {
                g.setColor(ColorScheme.CL_SELECTEDBACKGROUND);
                // The highlight stops short of the scroll bar strip on the right.
                g.fillRect(x, baseY, width - scrollBarWidth, lineHeight);
                g.setColor(ColorScheme.CL_SELECTEDFONT);
            } else {
                g.setColor(ColorScheme.CL_LISTFONT);
            }
            g.setFont(font);
            // Text starts 20 pixels in, leaving room for the icon drawn at x + 1 and centred
            // vertically in the row.
            g.drawString(strings[i], x + 20, baseY + 1,
                    Graphics.TOP | Graphics.LEFT);
            if (images[i] != null) {
                g.drawImage(images[i],
                        x + 1, baseY + lineHeight / 2,
                        Graphics.VCENTER | Graphics.LEFT);
            }
        }
    }

    void drawTitleBar() {
        g.setColor(ColorScheme.CL_TITLEBARBACKGROUND);
        g.fillRect(x, y, width, titleBarHeight);
        g.setColor(ColorScheme.CL_TITLEBARFONT);
        if (title != null) {
            g.setFont(font);
            g.drawString(title, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    void drawMenuBar() {
        g.setFont(font);
        g.setColor(ColorScheme.CL_MENUBARBACKGROUND);
        g.fillRect(x, height - menuBarHeight, width, menuBarHeight);
        g.setColor(ColorScheme.CL_MENUBARFONT);
        // The left label shows the only menu command's own label, the localized "menu" string when
        // there are several, and nothing when there are none, matching what the star key does.
        if (commands.size() > 2) {
            if (commands.size() == 3) {
                Command c = (Command) commands.elementAt(2);
                g.drawString(c.getLabel(), 3, height - menuBarHeight + 1, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(ResourceBundle.getString("menu"), 3, height - menuBarHeight + 1, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Right soft-key label from slot 1 and centre label from slot 0; an empty slot draws
        // nothing.
        Command c = (Command) commands.elementAt(1);
        if (c != null) {
            g.drawString(c.getLabel(), width - 3, height - menuBarHeight + 1, Graphics.TOP | Graphics.RIGHT);
        }
        c = (Command) commands.elementAt(0);
        if (c != null) {
            g.drawString(c.getLabel(), (width - scrollBarWidth) / 2, height - menuBarHeight + 1, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Sizes the thumb from the share of the list still on screen, e.g. 30 rows of 18 pixels,
     * listHeight 284 and topItem 6 give totalHeight 540, upInvis 108, midVis 284, scale 0.526,
     * sbHeight 149 and sbTop 284 * 108 / 540 = 56.
     */
    public void drawScrollBar() {
        totalHeight = numOfItems * lineHeight;
        int upInvis = topItem * lineHeight;
        int midAndDown = totalHeight - upInvis;
        int midVis;
        if (midAndDown > listHeight) {
            midVis = listHeight;
        } else {
            midVis = midAndDown;
        }
        int sbHeight = 0;
        int sbTop = 0;
        double scale = 1.0;
        // A list shorter than the viewing area gets a full-height thumb, which the check below
        // turns into no scroll bar at all.
        if (totalHeight < listHeight) {
            sbTop = 0;
            sbHeight = listHeight;
            scale = 1.0;
        } else {
            scale = (double) midVis / (double) totalHeight;
            // A floor of 0.1 keeps the thumb at least a tenth of the track for very long lists.
            if (scale < 0.1) {
                scale = 0.1;
            }
            sbHeight = (int) ((double) (listHeight) * scale);
            sbTop = (int) ((double) listHeight * (double) upInvis / (double) totalHeight);
        }
        if (sbHeight != listHeight) {
            g.setColor(ColorScheme.CL_SCROLLBAR);
            g.fillRect(width - scrollBarWidth, y + titleBarHeight, scrollBarWidth, listHeight);
            g.setColor(ColorScheme.CL_SCROLLBOX);
            g.fillRect(width - scrollBarWidth, y + titleBarHeight + sbTop, scrollBarWidth, sbHeight);
        }
    }

    /**
     * Stacks the menu entries upward from the menu bar: entry i of commands is drawn (menuSize - i
     * + 2) lines above it, so the first entry is at the top and the last sits on the bar, e.g. 3
     * entries, 14-pixel lines, height 320 and bar 18 put commands element 2 at y 260 and element 4
     * at y 288.
     */
    public void drawMenu() {
        g.setFont(menuFont);
        int menuSize = commands.size() - 2;
        g.setColor(ColorScheme.CL_MENUBACKGROUND);
        g.fillRect(0, height - menuBarHeight - menuSize * menuLineHeight - 1, menuWidth + 11, menuSize * menuLineHeight + 1);
        g.setColor(ColorScheme.CL_MENUBORDER);
        g.drawRect(0, height - menuBarHeight - menuSize * menuLineHeight - 1, menuWidth + 11, menuSize * menuLineHeight + 1);
        if (menuSize != 0) {
            for (int i = 2; i < commands.size(); i++) {
                Command c = (Command) commands.elementAt(i);
                if (i - 2 == currentCommand) {
                    g.setColor(ColorScheme.CL_SELECTEDMENUBACKGROUND);
                    g.fillRect(1, height - menuBarHeight - (menuSize - i + 2)*menuLineHeight, menuWidth + 10, menuLineHeight);
                    g.setColor(ColorScheme.CL_SELECTEDMENUFONT);
                } else {
                    g.setColor(ColorScheme.CL_MENUFONT);
                }
                g.drawString(c.getLabel(), 5, height - menuBarHeight - (menuSize - i + 2)*menuLineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    protected void paint(Graphics g) {
        if (isFirstRun) {
            initGraphics(g);
            isFirstRun = false;
        }
        drawList();
        drawScrollBar();
        drawMenuBar();
        drawTitleBar();
        // The pop-up is drawn last so it covers the list and bars, and only when at least one menu
        // command exists.
        if (inMenu && commands.size() > 2) {
            drawMenu();
        }
    }

    /**
     * Every activation closes any open menu; MyNotes.display must already be set, which startApp
     * does.
     */
    public void activate() {
        inMenu = false;
        setFullScreenMode(true);
        MyNotes.display.setCurrent(this);
    }

    public void setTitle(String aTitle) {
        title = aTitle;
        repaint();
    }

    public String getTitle() {
        return title;
    }

    /**
     * Unlike set and delete, an out-of-range index returns null here instead of throwing.
     */
    public String getString(int index) {
        if (index >= 0 && index < numOfItems) {
            return strings[index];
        }
        return null;
    }

    public void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }

    protected void keyRepeated(int keyCode) {
        if (hasRepeatEvents()) {
        }
    }

    protected void keyPressed(int keyCode) {
        int action = 2128506; // value that matches no game action
        // getGameAction throws for key codes that have no meaning on the device; the catch keeps
        // the sentinel so no game-action branch fires.
        try {
            action = getGameAction(keyCode);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        // Right soft key, recognised by the pound key or any of the listed device codes: it closes
        // an open menu, or otherwise sends the slot 1 command.
        if (keyCode == Canvas.KEY_POUND || keyCode == 22 || keyCode == -22 || keyCode == -7 || keyCode == -203) {
            if (inMenu) {
                inMenu = false;
            } else {
                if (listener != null) {
                    Command c = (Command) commands.elementAt(1);
                    listener.commandAction(c, this);
                }
            }
        }
        // Left soft key: a single menu command fires at once, several open the menu at its first
        // entry, and with the menu already open it closes it.
        if (keyCode == Canvas.KEY_STAR || keyCode == 21 || keyCode == -21 || keyCode == -6 || keyCode == -202) {
            if (!inMenu && commands.size() > 2) {
                if (commands.size() == 3) {
                    Command c = (Command) commands.elementAt(2);
                    listener.commandAction(c, this);
                } else {
                    inMenu = true;
                    currentCommand = 0;
                }
            } else {
                if (inMenu) {
                    inMenu = false;
                }
            }
        }
        // Fire or 5 sends the highlighted menu command, or the slot 0 command when no menu is
        // open, and closes the menu before the callback.
        if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            if (listener != null) {
                Command c;
                if (inMenu) {
                    c = (Command) commands.elementAt(currentCommand + 2);
                } else {
                    c = (Command) commands.elementAt(0);
                }
                inMenu = false;
                listener.commandAction(c, this);
            }
        }
        // Up and 2 wrap around; commands.size() - 3 is the index of the last menu entry, and
        // lineUp wraps the rows the same way.
        if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            if (inMenu) {
                if (currentCommand != 0) {
                    currentCommand--;
                } else {
                    currentCommand = commands.size() - 3;
                }
            } else {
                if (numOfItems != 0) {
                    lineUp();
                }
            }
        }
        if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            if (inMenu) {
                if (currentCommand != commands.size() - 3) {
                    currentCommand++;
                } else {
                    currentCommand = 0;
                }
            } else {
                if (numOfItems != 0) {
                    lineDown();
                }
            }
        }
        // Left and 3, or right and 9, move five rows at a time through pageUp and pageDown.
        if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM3) {
            if (!inMenu && numOfItems != 0) {
                pageUp();
            }
        }
        if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM9) {
            if (!inMenu && numOfItems != 0) {
                pageDown();
            }
        }
        // Key 1 jumps to the first row or menu entry and key 7 to the last.
        if (keyCode == Canvas.KEY_NUM1) {
            if (!inMenu) {
                if (numOfItems != 0) {
                    currentItem = 0;
                }
            } else {
                currentCommand = 0;
            }
        }
        if (keyCode == Canvas.KEY_NUM7) {
            if (!inMenu) {
                if (numOfItems != 0) {
                    currentItem = numOfItems - 1;
                }
            } else {
                currentCommand = commands.size() - 3;
            }
        }
        // Every key press ends here so topItem follows currentItem and the screen repaints; an
        // empty list still passes the range check with index 0.
        setSelectedIndex(currentItem);
    }

    public void addCommand(Command c, int keyType) {
        // ITEM fills slot 0, STOP or HELP (the screens' BACK) replaces slot 1, and BACK appends
        // to the menu. Other types are ignored.
        switch (keyType) {
            case Command.HELP:
            case Command.STOP:
                commands.setElementAt(c, 1);
                break;
            case Command.ITEM:
                commands.setElementAt(c, 0);
                break;
            case Command.BACK:
                commands.addElement(c);
                break;
        }
    }

    /**
     * Wraps from the last row to the first; callers skip it on an empty list.
     */
    public void lineDown() {
        if (currentItem != numOfItems - 1) {
            currentItem++;
        } else {
            currentItem = 0;
        }
    }

    /**
     * Wraps from the first row to the last.
     */
    public void lineUp() {
        if (currentItem != 0) {
            currentItem--;
        } else {
            currentItem = numOfItems - 1;
        }
    }

    /**
     * Moves five rows and clamps at either end, e.g. row 3 pages up to 0, and with 8 rows row 6
     * pages down to 7.
     */
    public void pageUp() {
        currentItem -= 5;
        if (currentItem < 0) {
            currentItem = 0;
        }
    }

    public void pageDown() {
        currentItem += 5;
        if (currentItem >= numOfItems) {
            currentItem = numOfItems - 1;
        }
    }
}
