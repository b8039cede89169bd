/*
 * Lists the language names from ResourceBundle and saves the chosen language's code. Rows follow
 * langNames order and the selected index is used directly in langCodes, so the two arrays must
 * stay aligned. Saving shows a timed alert that then returns to the main menu's displayable.
 */
package mynotes;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class ChangeLanguage implements MyDisplayable,CommandListener {
    private Alert alert;
    private static MyList list;
    public ChangeLanguage() {
        list = new MyList(ResourceBundle.getString("cl-title"));
        for ( int i=0; i<ResourceBundle.langNames.length; i++) {
            list.append(ResourceBundle.langNames[i],null);
        }
        list.addCommand(Commands.BACK,Command.HELP);
        list.addCommand(Commands.APPLY,Command.BACK);
        list.setCommandListener(this);
        alert = new Alert("MyNotes", "",null,AlertType.INFO);
        alert.setTimeout(2000);
    }

    public void activate() {
        String curr = ResourceBundle.getCurrLangName();
        // The current language is matched by display name; with no match the previous selection is
        // left as it is.
        for (int i=0; i<list.strings.length; i++) {
            if ( curr.equals(list.strings[i]) ) {
                list.setSelectedIndex(i);
                break;
            }
        }
        list.activate();
    }

    public void commandAction(Command c, Displayable d) {
        if ( c == Commands.APPLY ) {
            ResourceBundle.savePreferredLang(ResourceBundle.langCodes[list.getSelectedIndex()]);

            alert.setString(ResourceBundle.getString("cl-saved"));
            // The alert stays for two seconds, then the main menu's displayable is shown.
            MyNotes.display.setCurrent(alert,MyNotes.menu.menu.getDisplayable());
        }
        if (c==Commands.BACK) {
            MyNotes.menu.activate();
        }
    }
}
