package mynotes;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/** 
 *
 * Browser of files, allows to go around file system.
 */
public class NotesBrowser implements CommandListener, MyDisplayable {

    //---------------- GUI components ------------------
    /** List to show files.*/
    private static MyList list;
    /** Shared icon for notes.*/
    public static Image noteIcon;
    /** Shared icon for directories.*/
    public static Image dirIcon;
    /** Shared icon for checklists.*/
    public static Image checkListIcon;
    //-----------------------------------------------

    //--------- File system information ----------
    /** Holds file system's files at the current dir of list.*/
    public Vector files;
    /** Cursor positions upon entering directories.*/
    private Stack lastPos;
    /** Cursor position at directory, for restoring when returning from viewer.*/
    private int savePos;
    /** Lengths of added directory names, for restoring the previous title. */
    private Stack dirNameLengths;
    /** Current directory.*/
    private int currentDir;
    //-------------------------------------------

    //--------- Typed last action ------------
    /** Nothing to do.*/
    private final int ACTION_NOTHING = 0,
            /** Type directory name.*/
    ACTION_NEW_DIR = 1,
            /** Type note name, then create this note.*/
    ACTION_NEW_NOTE = 2,
            /** Type checklist name, then create this checklist.*/
    ACTION_NEW_CHECKLIST = 21,
            /** Type new name for directory or note.*/
    ACTION_RENAME = 3,
    /** Exit current directory.*/
    ACTION_BACK = 4,
    /** Delete current directory or note.*/
    ACTION_DELETE = 5,
    ACTION_EDIT = 6,
    ACTION_EDIT_CHECKLIST = 61,
    ACTION_PROPERTIES = 7;
    /** Type of last action user did to know what to do after text is edited.*/
    private int lastAction;
    //-----------------------------------------
    /** Object for editing notes. */
    public TextEditor textEditor;
    /** Object for viewing notes. */
    private TextViewer textViewer;
    /** Object for editing checklists. */
    private CheckListEditor checkListEditor;
    /** Confirm deletion. */
    private Confirmation alert;
    /** Current note to edit. */
    private Note note;
    /** Item properties screen. */
    private FileProperties properties;
    private final int NOTHING = -1;
    /** Item id to "paste" to current dir. */
    private int idToCopy;
    /** If should remove copied file. */
    private boolean cut;

    boolean isRealDirectory;

    public NotesBrowser() {
        try {
            noteIcon = Image.createImage("/res/note.png");
            dirIcon = Image.createImage("/res/folder.png");
            checkListIcon = Image.createImage("/res/checklist.png");
        } catch (Exception ex) {
            noteIcon = null;
            dirIcon = null;
            checkListIcon = null;
            ex.printStackTrace();
        }

        // The list is static, so every browser instance shares the same screen and its title.
        list = new MyList("/");

        isRealDirectory = false;
        // Sets isRealDirectory to true and installs the full editing menu, so the browser starts
        // in directory mode.
        setRealDirectoryMode(true);


        files = new Vector();

        currentDir = 0;

        textEditor = new TextEditor();
        textViewer = new TextViewer();
        checkListEditor = new CheckListEditor();
        alert = new Confirmation();
        properties = new FileProperties();

        idToCopy = NOTHING;
        cut = false;

        // Must run after the list exists, because it resets the list title to the root "/".
        initBackStack();
    }

    /** Clear stacks of last cursor positions and names. */
    public void initBackStack() {
        lastPos = new Stack();
        savePos = 0;
        dirNameLengths = new Stack();
        // Base entry for the root. Each entered directory pushes one more length, and each exit
        // pops one.
        dirNameLengths.push(new Integer(0));
        list.setTitle("/");
    }

    /** 
     * 
     * @param real true if it shows real directory (no search results).
     */
    public void setRealDirectoryMode(boolean real) {
        // Rebuilds the menu from scratch, so switching modes never leaves editing commands behind.
        // In search mode only SELECT and BACK remain.
        list.deleteCommands();
        list.addCommand(Commands.SELECT, Command.ITEM);
        list.addCommand(Commands.BACK, Command.HELP);
        if (real) {
            list.addCommand(Commands.NEWNOTE, Command.BACK);
            list.addCommand(Commands.NEWCHECKLIST, Command.BACK);
            list.addCommand(Commands.NEWDIR, Command.BACK);
            list.addCommand(Commands.CUT, Command.BACK);
            list.addCommand(Commands.COPY, Command.BACK);
            list.addCommand(Commands.PASTE, Command.BACK);
            list.addCommand(Commands.DELETE, Command.BACK);
            list.addCommand(Commands.RENAME, Command.BACK);
            list.addCommand(Commands.PROPERTIES, Command.BACK);
            isRealDirectory = true;
        }
        if (!real) {
            isRealDirectory = false;
        }

        list.updateMenuWidth();
        list.setCommandListener(this);
    }

    /**
     * Shows directory's files in "list".
     * @param dir directory id.
     * @param cursor position to place cursor.
     */
    public void showDir(int dir, int cursor) {
        setRealDirectoryMode(true);

        currentDir = dir;
        files.removeAllElements();
        // Replaces the vector instead of refilling it. Elements of files always line up with list
        // rows by index.
        files = MyNotes.fs.getDirectoryListing(dir, 0);


        list.deleteAll();


        //------------------ Create and apply item objects -------------------

        for (int i = 0; i < files.size(); i++) {
            FileDescriptor fd = (FileDescriptor) files.elementAt(i);
            if (fd.isDirectory) {
                list.append(fd.name, dirIcon);
            } else {
                // 0x100 marks a checklist
                if ((fd.type & 0x100) == 0) {
                    list.append(fd.name, noteIcon);
                } else {
                    list.append(fd.name, checkListIcon);
                }
            }
        }

        //-------------------------------------------------

        if (cursor < list.size() && cursor >= 0) {
            // A cursor outside 0..size-1 is ignored, and the list keeps its default selection.
            list.topItem = 0;
            list.setSelectedIndex(cursor);
        }
    }

    /**
     * Different look than showDir() - no real File System 'dir'.
     * @param text search text.
     * @param byContent  true if want to search in names and content,
     *                                   false - only by names.
     * @param caseSensitive true if search by case, false - ignore case.
     */
    public void showSearchResults(String text, boolean byContent, boolean caseSensitive) {
        //setting up menu
        setRealDirectoryMode(false);

        files.removeAllElements();

        if (byContent) {
            files = MyNotes.fs.getListingByContent(text, caseSensitive);
        } else {
            files = MyNotes.fs.getListingByName(text, caseSensitive);
        }

        list.setTitle(ResourceBundle.getString("nb-found") + " " + files.size());


        list.deleteAll();
        //----------------creating item objects ----------------------

        for (int i = 0; i < files.size(); i++) {
            FileDescriptor fd = (FileDescriptor) files.elementAt(i);

            // Results are never shown with the directory icon; only the 0x100 flag picks between
            // note and checklist icons.
            if ((fd.type & 0x100) == 0) {
                list.append(fd.name, noteIcon);
            } else {
                list.append(fd.name, checkListIcon);
            }
        }


        list.setSelectedIndex(0);
        activate();
    }

    /** Saves cursor position - selected item index. */
    public void savePos() {
        savePos = list.getSelectedIndex();
    }

    /**
     * Finds position of file with given id in files vector.
     * @param id file id.
     * @return position in files array, 0 if not found.
     */
    public int locate(int id) {
        // Falls back to 0, so an id that is not found selects the first row rather than failing.
        int pos = 0;
        for (int i = 0; i < files.size(); i++) {
            FileDescriptor fd = (FileDescriptor) files.elementAt(i);
            if (fd.id == id) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    /** 
     * Act upon returning to this point if necessary.
     * Proceeds user changes done in subfields.
     */
    public void activate() {
        int selectedId = NOTHING;
        int cursor = 0;
        // With an empty list fd stays null. The steps below that read fd are reached only after an
        // action that needed a selected item.
        boolean emptyList = (files.size() == 0);

        int pos = 0;
        FileDescriptor fd = null;
        if (!emptyList) {
            pos = list.getSelectedIndex();
            fd = (FileDescriptor) files.elementAt(pos);
        }

        //--------------- text editing is just over, apply new text ----------------

        int status = textEditor.getStatus();
        if (status == TextEditor.BACK) {
            cursor = savePos;
        }
        if (status == TextEditor.OK) {
            String text = textEditor.getText();

            switch (lastAction) {
                case ACTION_NEW_DIR:
                    selectedId = MyNotes.fs.makeDir(text, currentDir);
                    break;
                case ACTION_NEW_NOTE:
                    selectedId = MyNotes.fs.makeNote(text, currentDir,
                            17);
                    break;
                case ACTION_NEW_CHECKLIST:
                    selectedId = MyNotes.fs.makeNote(text, currentDir,
                            273);
                    break;
                case ACTION_RENAME:
                    // Row 0 named ".." with a parent id other than -1 is the link to the parent
                    // directory and is never renamed.
                    if (!(pos == 0 && fd.name.equals("..") && fd.parentDirId != -1)) {
                        MyNotes.fs.rename(fd.id, text);
                        selectedId = fd.id;
                    }
                    break;
                case ACTION_EDIT:
                    note.text = text;
                    // Only the text is replaced; the rest of the Note loaded when it was opened is
                    // written back unchanged.
                    MyNotes.fs.setNote(note.id, note);
                    cursor = savePos;
                    break;
                case ACTION_EDIT_CHECKLIST:
                    cursor = savePos;
                    break;
            }
        }
        if (lastAction == ACTION_DELETE) {
            int astatus = alert.getStatus();
            if (astatus == 1) {
                MyNotes.fs.delete(fd.id);
                int newPos = pos;
                // Checked before showDir refreshes the list, so size still counts the deleted
                // item. For example, with 5 rows and row 4 deleted, the cursor moves to row 3.
                if (pos == list.size() - 1) {
                    newPos--;
                }
                cursor = newPos;
            } else if (astatus == 2) {
                cursor = savePos;
            }
        }

        if (lastAction == ACTION_BACK || lastAction == ACTION_PROPERTIES) {
            cursor = savePos;
        }

        // Cleared before any further command, so a later activate cannot repeat this action.
        lastAction = ACTION_NOTHING;

        if (isRealDirectory) {
            // Search results are not re-listed here, so their rows stay as found even after an
            // edit.
            showDir(currentDir, 0);
        }
        if (selectedId != NOTHING) {
            // Runs after showDir, so the id of a new or renamed item is looked up in the refreshed
            // listing.
            cursor = locate(selectedId);
        }
        if (list.size() != 0) {
            if (cursor < list.size() && cursor >= 0) {
                list.setSelectedIndex(cursor);
            } else {
                list.setSelectedIndex(0);
            }
        }
        list.activate();
    }

    public void commandAction(Command c, Displayable d) {

        // Every command reads the selection first. Commands that use fd return early when the list
        // is empty.
        boolean isListEmpty = (files.size() == 0);

        int pos = 0;
        FileDescriptor fd = null;
        if (!isListEmpty) {
            pos = list.getSelectedIndex();
            fd = (FileDescriptor) files.elementAt(pos);
        }


        if (c == Commands.SELECT) {
            if (isListEmpty) {
                return;
            }
            String dirName = list.getTitle();
            if (fd.isDirectory) {
                // ".." is the parent link only at row 0. A real item with that name elsewhere is
                // entered like any directory.
                if (fd.name.equals("..") && pos == 0) {

                    int prevDirNameLength = ((Integer) dirNameLengths.pop()).intValue();
                    // Strips the last name and its trailing slash. For example, "/docs/" with a
                    // popped length of 4 gives "/".
                    list.setTitle(dirName.substring(0, dirName.length() - prevDirNameLength - 1));

                    int lp = ((Integer) lastPos.pop()).intValue();
                    showDir(fd.parentDirId, lp);

                } else {
                    // Remembers the cursor so that leaving this directory returns to the same row.
                    lastPos.push(new Integer(pos));
                    list.setTitle(dirName.concat(fd.name).concat("/"));
                    dirNameLengths.push(new Integer(fd.name.length()));
                    showDir(fd.id, 0);
                }
            } else {
                if ((fd.type & 0x100) == 0) {
                    note = MyNotes.fs.getNote(fd.id);
                    if (note != null) {
                        savePos = pos;
                        lastAction = ACTION_EDIT;
                        // An empty note opens straight in the editor; otherwise it opens in the
                        // viewer, which can switch to the editor.
                        if (note.text.length() == 0) {
                            textEditor.start(TextEditor.TYPE_TEXTBOX,
                                    fd.name, note.text, this, textViewer);
                        } else {
                            textViewer.start(fd.name, note.text, this, textEditor);
                        }
                    }
                } else {
                    savePos = pos;
                    lastAction = ACTION_EDIT_CHECKLIST;
                    checkListEditor.start(fd, this);

                }
            }
        }

        if (c == Commands.NEWDIR) {
            lastAction = ACTION_NEW_DIR;
            textEditor.start(TextEditor.TYPE_TEXTFIELD, ResourceBundle.getString("nb-dirname"), "", this, null);
        }

        if (c == Commands.NEWNOTE) {
            lastAction = ACTION_NEW_NOTE;
            textEditor.start(TextEditor.TYPE_TEXTFIELD, ResourceBundle.getString("nb-notename"), "", this, null);
        }

        if (c == Commands.NEWCHECKLIST) {
            lastAction = ACTION_NEW_CHECKLIST;
            textEditor.start(TextEditor.TYPE_TEXTFIELD, ResourceBundle.getString("nb-checkname"), "", this, null);
        }
        if (c == Commands.RENAME) {
            if (isListEmpty) {
                return;
            }
            lastAction = ACTION_RENAME;
            textEditor.start(TextEditor.TYPE_TEXTFIELD, ResourceBundle.getString("nb-newname"), fd.name, this, null);
        }
        if (c == Commands.DELETE) {
            if (isListEmpty) {
                return;
            }
            // The ".." entry is excluded from delete, properties, copy and cut.
            if (!fd.name.equals("..")) {

                savePos = pos;
                lastAction = ACTION_DELETE;
                alert.startAlert("MyNotes", ResourceBundle.getString("nb-delconfirm"), null, AlertType.CONFIRMATION);
            }
        }
        if (c == Commands.PROPERTIES) {
            if (isListEmpty) {
                return;
            }
            if (!fd.name.equals("..")) {
                savePos = pos;
                lastAction = ACTION_PROPERTIES;
                properties.prepare(fd);
                properties.activate();
            }
        }
        if (c == Commands.COPY) {
            if (isListEmpty) {
                return;
            }
            if (!fd.name.equals("..")) {
                idToCopy = fd.id;
                cut = false;
            }
        }
        if (c == Commands.CUT) {
            if (isListEmpty) {
                return;
            }
            if (!fd.name.equals("..")) {
                idToCopy = fd.id;
                cut = true;
            }
        }
        if (c == Commands.PASTE) {
            if (idToCopy == NOTHING) {
                return;
            }
            FileDescriptor fdToCopy = MyNotes.fs.getDescriptorById(idToCopy);
            // Cutting into the directory the item already lives in does nothing except clear the
            // clipboard.
            if (fdToCopy.parentDirId == currentDir && cut) {
                idToCopy = NOTHING;
            } else {
                int id = MyNotes.fs.makeCopy(idToCopy, currentDir, cut);
                // Relists the directory so the new item exists in files before locate searches for
                // its id.
                showDir(currentDir, list.getSelectedIndex());
                list.setSelectedIndex(locate(id));
            }
            // A cut can be pasted once. A copy stays in the clipboard for repeated pastes.
            if (cut) {
                idToCopy = NOTHING;
                cut = false;
            }
        }
        if (c == Commands.BACK) {
            if (isRealDirectory) {
                // At the root there is no name or cursor left to pop, so BACK leaves to the main
                // menu.
                if (currentDir == 0) {
                    MyNotes.menu.activate();
                } else {
                    int prevDirNameLength = ((Integer) dirNameLengths.pop()).intValue();
                    String dirName = list.getTitle();
                    list.setTitle(dirName.substring(0, dirName.length() - prevDirNameLength - 1));
                    int lp = ((Integer) lastPos.pop()).intValue();
                    // The parent comes from the directory's own descriptor, since row 0 may not be
                    // a ".." entry.
                    FileDescriptor thisDir = MyNotes.fs.getDescriptorById(currentDir);
                    showDir(thisDir.parentDirId, lp);
                }
            } else { // search results
                MyNotes.find.activate();
            }
        }
    }
}
