/*
 * Turns a MyList into a menu screen whose rows map by position to MyMenuItem actions, with the
 * list sending its commands back to commandAction here. Rows and items are added and removed
 * together so their indices stay aligned, and savePos keeps the last acted-on row so activate can
 * restore the selection.
 */
package mynotes;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class MyMenu implements MyDisplayable, CommandListener {

    int savePos;
    private MyList list;
    private Vector items;
    private MyDisplayable back;

    /**
     * SELECT takes the fire-key slot; updateFont then recomputes the heights that the MyList
     * constructor fixed at 18 pixels.
     */
    public MyMenu(String name) {
        list = new MyList(name);
        list.addCommand(Commands.SELECT, Command.ITEM);
        list.setCommandListener(this);
        items = new Vector();
        savePos = 0;
        back = null;
        list.updateFont();
    }

    public MyList getList() {
        return list;
    }

    public void setTitle(String title) {
        list.setTitle(title);
    }

    /**
     * BACK takes the right soft-key slot; because EXIT uses the same slot, whichever of these two
     * methods runs last decides that key.
     */
    public void addBackCommand(MyDisplayable b) {
        back = b;
        list.addCommand(Commands.BACK, Command.STOP);
    }

    public void addExitCommand() {
        list.addCommand(Commands.EXIT, Command.STOP);
    }

    public void addItem(String name, Image icon, MyMenuItem item) {
        list.append(name, icon);
        items.addElement(item);
    }

    public void deleteItem(int index) {
        list.delete(index);
        items.removeElementAt(index);
    }

    public void commandAction(Command c, Displayable d) {
        int index = list.getSelectedIndex();
        // An empty menu, such as the service menu showing the import state, has no row to act on.
        if (c.equals(Commands.SELECT) && index < items.size()) {
            savePos = index;
            MyMenuItem item = (MyMenuItem) items.elementAt(index);
            if (item != null) {
                item.menuAction();
            }
        }
        if (c == Commands.BACK) {
            savePos = index;
            back.activate();
        }
        if (c == Commands.EXIT) {
            MyNotes.mynotes.destroyApp(false);
        }
    }

    public void activate() {
        list.setSelectedIndex(savePos);
        list.activate();
    }

    public Displayable getDisplayable() {
        return list;
    }
}
