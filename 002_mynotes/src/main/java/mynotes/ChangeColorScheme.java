/*
 * Lets the user preview and keep a colour scheme. SELECT applies the highlighted scheme at once,
 * APPLY applies it and saves it, and BACK restores the saved preference and returns to the menu.
 * The list row index is the scheme number handed to ColorScheme.setColorScheme, so the rows must
 * stay in scheme order.
 */
package mynotes;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class ChangeColorScheme implements MyDisplayable,CommandListener {
    MyList list = new MyList(ResourceBundle.getString("mm-colors"));

    int startScheme;
    public ChangeColorScheme() {
        list.append("MyNotes black",null);
        list.append("Opera mini",null);
        list.append("Windows classic",null);
        list.append("Green on black",null);
        list.append("Gmail mobile",null);

        list.addCommand(Commands.SELECT,Command.ITEM);
        list.addCommand(Commands.BACK,Command.HELP);
        list.addCommand(Commands.APPLY,Command.BACK);
        list.setCommandListener(this);
        // Captured once here, so later activations preselect this scheme even after another one
        // has been saved.
        startScheme = ColorScheme.getPreferred();
    }

    public void activate(){
        list.setSelectedIndex(startScheme);
        list.activate();

    }

    public void commandAction(Command c, Displayable disp) {
        if (c == Commands.SELECT){
            int selected = list.getSelectedIndex();
            ColorScheme.setColorScheme(selected);
        }
        if ( c== Commands.BACK) {

            // Reselecting the saved preference and reusing the SELECT branch undoes any unsaved
            // preview.
            list.setSelectedIndex(ColorScheme.getPreferred());
            commandAction(Commands.SELECT,list);
            MyNotes.menu.activate();
        }
        if ( c == Commands.APPLY){
            commandAction(Commands.SELECT,list);
            ColorScheme.saveSettings();
        }
    }

}
