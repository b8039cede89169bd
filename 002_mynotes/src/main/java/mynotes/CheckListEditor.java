/*
 * Edits a note as a checklist. load parses the note text into two parallel vectors of checked
 * flags and item names and fills the list with icons; getString writes them back in the same line
 * format, and save stores that through MyNotes.fs. New and renamed items go through a shared
 * TextEditor, which reactivates this screen, and activate then reads the editor status together
 * with lastAction to apply the result. Leaving with text that differs from initialText asks Yes,
 * No or Cancel.
 */
package mynotes;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class CheckListEditor implements CommandListener,MyDisplayable {
    FileDescriptor startFd;
    private static MyList list;
    /**
     * Kept the same length as itemNames: index i of both vectors is row i of the list.
     */
    public Vector itemCheckedStatuses;
    public Vector itemNames;
    public MyDisplayable back;

    /**
     * Static and shared; if loading fails both stay null and rows are drawn without icons.
     */
    public static Image checkedIcon = null;
    public static Image uncheckedIcon = null;

    private TextEditor textEditor;
    /**
     * cursor is the row selected on the next activate; savePos is the row to return to when the
     * editor was cancelled or no result is pending.
     */
    int cursor;
    int savePos;

    private final int ACTION_NOTHING = 0;
    private final int ACTION_NEW_ITEM = 1;
    private final int ACTION_RENAME = 2;
    private final int ACTION_DELETE = 3;
    int lastAction;

    private Alert saveModified;

    /**
     * The note text at load time, compared with getString to detect changes; an empty note gives
     * "" on both sides, so leaving without changes skips the prompt.
     */
    String initialText;


    public CheckListEditor(){
        try {

            checkedIcon = Image.createImage("/res/checked.png");
            uncheckedIcon = Image.createImage("/res/unchecked.png");

        } catch (Exception ex) {
            checkedIcon = null;
            uncheckedIcon = null;
            ex.printStackTrace();
        }

        list = new MyList("");
        itemCheckedStatuses = new Vector();
        itemNames = new Vector();

        list.deleteCommands();
        list.addCommand(Commands.SELECT,Command.ITEM);
        list.addCommand(Commands.BACK,Command.HELP);
        list.addCommand(Commands.NEWITEM,Command.BACK);
        list.addCommand(Commands.SAVE,Command.BACK);
        list.addCommand(Commands.RENAME,Command.BACK);
        list.addCommand(Commands.DELETE,Command.BACK);
        list.setCommandListener(this);

        textEditor = new TextEditor();
        saveModified = new Alert("MyNotes", ResourceBundle.getString("nb-saveconfirm"), null, AlertType.CONFIRMATION);
        saveModified.addCommand(Commands.YES);
        saveModified.addCommand(Commands.NO);
        saveModified.addCommand(Commands.CANCEL);
        saveModified.setCommandListener(this);
        saveModified.setTimeout(Alert.FOREVER);


    }

    /* Load checklist note */
    public void load(FileDescriptor fd) {
        list.deleteAll();
        itemCheckedStatuses.removeAllElements();
        itemNames.removeAllElements();
        list.setTitle(fd.name);

        if ( fd.isDirectory) return;
        // only notes carry checklist text
        if ( (fd.type & 0x100) ==0 ) return;

        Note note = MyNotes.fs.getNote(fd.id);
        initialText = note.text;

        if ( note.text.length() == 0 ) return;

        // each line is '@' (checked) or '#' (unchecked) followed by the item name
        int nlPosition = 0;
        // Trace for "@milk\n#eggs\n": the first search finds 5, giving "@milk" (checked, name
        // "milk"); the next finds 11, giving "#eggs" (unchecked); the third returns -1 and ends
        // the loop. Text after the last newline becomes no item.
        int prevNlPosition = -1;
        String text = "";
        while (true) {
            nlPosition = note.text.indexOf('\n',prevNlPosition+1);

            if ( nlPosition == -1 ) {
                updateList();
                list.setSelectedIndex(0);
                return;
            }

            text = note.text.substring(prevNlPosition+1,nlPosition);
            itemCheckedStatuses.addElement(new Boolean(
                    text.substring(0,1).equals("@") ));
            itemNames.addElement(text.substring(1,text.length()));
            prevNlPosition = nlPosition;
        }
    }

    public String getString(){
        String text="";
        for(int i=0; i<itemNames.size();i++){
            boolean checked = (Boolean)itemCheckedStatuses.elementAt(i);
            // Every item ends with a newline, so load reads the output back in full.
            text+=(checked?"@":"#") + (String)itemNames.elementAt(i)+"\n";
        }
        return text;
    }

    public void save(FileDescriptor fd){
        if ( fd.isDirectory) return;
        if ( (fd.type & 0x100) ==0 ) return;
        // A fresh Note carries only the id and the serialized text.
        Note note = new Note();
        note.id = fd.id;
        note.text = getString();
        MyNotes.fs.setNote(note.id,note);
    }

    public void updateList() {
        list.deleteAll();
        for (int i=0;i< itemNames.size();i++){
            if ( ((Boolean)itemCheckedStatuses.elementAt(i)).booleanValue() )
                list.append((String)itemNames.elementAt(i),checkedIcon);
            else
                list.append((String)itemNames.elementAt(i),uncheckedIcon);
        }
    }

    public void activate() {
        int status = textEditor.getStatus();
        // editor cancelled
        if (  status == 0 ) {
            cursor = savePos;
        }

        // editor confirmed
        if ( status == 1) {
            if ( lastAction == ACTION_NEW_ITEM ) {
                itemCheckedStatuses.addElement(new Boolean(false));
                itemNames.addElement(textEditor.getText());
                list.append(textEditor.getText(),uncheckedIcon);
                // New items are always appended at the end, and the cursor moves to them.
                cursor = list.size()-1;
            }

            if ( lastAction == ACTION_RENAME ) {
                cursor = savePos;
                itemNames.setElementAt(textEditor.getText(),cursor);
                // The existing icon is reused so the check state survives a rename.
                list.set(cursor,textEditor.getText(),list.images[cursor]);
            }
        }
        // Resetting lastAction stops a later activate, while the editor still reports the same
        // status, from adding or renaming again.
        lastAction = 0;
        list.setSelectedIndex(cursor);
        list.activate();
    }

    public void start(FileDescriptor fd,MyDisplayable back) {
        this.back = back;
        savePos = 0;
        startFd = fd;
        load(fd);
        activate();
    }

    public void commandAction(Command c, Displayable d) {
        // Read before any branch; for the confirmation dialog they still describe the list, which
        // SAVE does not need.
        int selected = list.getSelectedIndex();
        boolean isListEmpty = list.size()==0;
        if ( d == saveModified ) {
            if ( c == Commands.CANCEL) list.activate();
            // YES runs the SAVE branch, which stores the note and leaves the editor.
            if ( c == Commands.YES) commandAction(Commands.SAVE,null);
            if ( c == Commands.NO) back.activate();
            return;
        }

        if (c == Commands.BACK) {
            if ( back == null ) return;
            if ( !getString().equals(initialText)) {
                MyNotes.display.setCurrent(saveModified);
            } else back.activate();
        }

        if ( c == Commands.SELECT ) {
            if ( isListEmpty ) return;
            boolean b = ((Boolean)itemCheckedStatuses.elementAt(selected)).booleanValue();
            // The flag and the row icon are toggled in place instead of rebuilding the whole list.
            itemCheckedStatuses.setElementAt(b?Boolean.FALSE:Boolean.TRUE,selected);
            list.images[selected] = b?uncheckedIcon:checkedIcon;
            list.repaint();
        }

        if ( c == Commands.NEWITEM) {
            // Remembering the row lets a cancelled editor bring the selection back there.
            savePos = selected;
            lastAction = ACTION_NEW_ITEM;
            textEditor.start(1,
                             ResourceBundle.getString("ce-itemname"),
                             "",this,null);
        }

        if ( c == Commands.RENAME ) {
            // Without rows elementAt would throw, so rename and delete do nothing on an empty
            // list.
            if ( isListEmpty ) return;
            savePos = selected;
            lastAction = ACTION_RENAME;
            textEditor.start(1,
                             ResourceBundle.getString("ce-itemname"),
                             (String)itemNames.elementAt(selected),
                             this,null);
        }

        if ( c == Commands.DELETE) {
            if ( isListEmpty ) return;
            itemNames.removeElementAt(selected);
            itemCheckedStatuses.removeElementAt(selected);
            updateList();
            // With three items, deleting index 2 leaves two rows and puts the cursor on 1;
            // deleting index 0 keeps it at 0; deleting the only item gives -1.
            if (selected >= list.size()) {
                cursor = list.size() -1;
            } else {
                cursor = selected;
            }
            // activate() restores savePos when no editor result is waiting.
            savePos = cursor;
            activate();
        }

        if ( c == Commands.SAVE) {
            // Saves without a confirmation prompt, then returns to the screen given to start.
            save(startFd);
            back.activate();
        }

    }
}
