/*
 * Drives the notes screens of MyNotes through the Phone helpers, each test starting a fresh
 * in-memory phone without a password. name() runs a command that opens a naming form, types and
 * confirms, then waits for the form to close; viewed() waits for the note viewer and returns its
 * text; id() finds a file's id so that assertions can read stored notes straight from MyNotes.fs.
 * The tests cover the browser's create, edit, copy, cut, paste and delete, checklist editing, and
 * find by name or by content, comparing the rows on screen with what the file system holds.
 */
package mynotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** The notes browser, the checklist editor and find, worked from the main menu. */
public class NotesTest {
    /**
     * Naming forms are confirmed with TextEditor's private okCommand, fetched by reflection after
     * each start.
     */
    private Command ok;

    @Before
    public void startWithoutPassword() throws Exception {
        Phone.start("memory");
        Phone.list("MyNotes");
        ok = Phone.editorCommand("okCommand");
    }

    /**
     * Waiting for the form to go keeps the next step from acting on the naming form.
     */
    private void name(Command command, String name) throws Exception {
        Phone.act(command);
        Phone.waitFor(d -> d instanceof Form);
        Phone.type(name);
        Phone.act(ok);
        Phone.waitFor(d -> !(d instanceof Form));
    }

    private static String viewed() throws Exception {
        // The viewer is told apart from naming forms by its first item being a StringItem.
        Form viewer = (Form) Phone.waitFor(d -> d instanceof Form && ((Form) d).get(0) instanceof StringItem);
        return ((StringItem) viewer.get(0)).getText();
    }

    /**
     * Returns the first match, so with duplicate names, as after the paste below, it gives the
     * earliest file; no match is an AssertionError.
     */
    private static int id(String name) {
        for (int i = 0; i < MyNotes.fs.files.size(); i++) {
            FileDescriptor fd = (FileDescriptor) MyNotes.fs.files.elementAt(i);
            if (fd.name.equals(name)) {
                return fd.id;
            }
        }
        throw new AssertionError("No file " + name);
    }

    @Test
    public void browserMakesEditsMovesAndDeletes() throws Exception {
        Phone.select("Notes");
        Phone.list("/");
        name(Commands.NEWDIR, "Work");
        name(Commands.NEWNOTE, "Todo");
        Phone.list("/");
        assertEquals("Todo,Work", Phone.rows());

        Phone.select("Todo");
        TextBox editor = (TextBox) Phone.waitFor(d -> d instanceof TextBox);
        editor.setString("buy milk");
        Phone.act(Phone.editorCommand("saveCommand"));
        assertEquals("buy milk", viewed());
        // Edit then Back with no change returns straight to the viewer, without asking.
        Phone.act(Commands.EDIT);
        Phone.waitFor(d -> d instanceof TextBox);
        Phone.act(Commands.BACK);
        viewed();
        Phone.act(Commands.EDIT);
        Phone.waitFor(d -> d instanceof TextBox);
        Phone.type("buy bread");
        // Back after changing the text raises a confirmation Alert, and No discards the change,
        // both on screen and in the stored note.
        Phone.act(Commands.BACK);
        Phone.waitFor(d -> d instanceof Alert);
        Phone.act(Commands.NO);
        assertEquals("buy milk", viewed());
        Phone.act(Commands.BACK);
        Phone.list("/");
        assertEquals("buy milk", MyNotes.fs.getNote(id("Todo")).text);
        Phone.select("Todo");
        assertEquals("buy milk", viewed());
        Phone.act(Commands.EDIT);
        assertEquals("buy milk", ((TextBox) Phone.waitFor(d -> d instanceof TextBox)).getString());
        Phone.act(Commands.BACK);
        viewed();
        Phone.act(Commands.BACK);

        // The rows are sorted, so index 0 is the renamed note.
        Phone.list("/").setSelectedIndex(0);
        name(Commands.RENAME, "Shopping");
        Phone.list("/");
        assertEquals("Shopping,Work", Phone.rows());
        // Copy then Paste inside Work adds a note with the same text; Cut then Paste moves the
        // original, so Work holds two notes of one name and the root keeps only Work.
        Phone.act(Commands.COPY);
        Phone.select("Work");
        Phone.list("/Work/");
        Phone.act(Commands.PASTE);
        assertEquals("..,Shopping", Phone.rows());
        assertEquals("buy milk", MyNotes.fs.getNote(id("Shopping")).text);
        Phone.select("..");
        Phone.list("/").setSelectedIndex(0);
        Phone.act(Commands.CUT);
        Phone.select("Work");
        Phone.act(Commands.PASTE);
        assertEquals("..,Shopping,Shopping", Phone.rows());
        Phone.act(Commands.BACK);
        Phone.list("/");
        assertEquals("Work", Phone.rows());
        // A folder pasted into its own subfolder is copied as it was
        Phone.act(Commands.COPY);
        Phone.select("Work");
        name(Commands.NEWDIR, "Old");
        Phone.select("Old");
        Phone.act(Commands.PASTE);
        Phone.select("Work");
        assertEquals("..,Old,Shopping,Shopping", Phone.rows());
        // Three Backs climb from the pasted Work through Old and the original Work to the root.
        Phone.act(Commands.BACK);
        Phone.act(Commands.BACK);
        Phone.act(Commands.BACK);
        Phone.list("/");

        Phone.act(Commands.PROPERTIES);
        assertTrue(viewed().startsWith("Name: Work\nType: Folder\n"));
        Phone.act(Commands.BACK);
        Phone.list("/");
        // Deleting the folder removes everything inside it as well, so the file table ends empty.
        Phone.act(Commands.DELETE);
        Alert confirm = (Alert) Phone.waitFor(d -> d instanceof Alert);
        Phone.act(Commands.YES);
        Phone.waitFor(d -> d != confirm);
        assertEquals("", Phone.rows());
        assertEquals(0, MyNotes.fs.files.size());
    }

    @Test
    public void checklistKeepsItsItems() throws Exception {
        Phone.select("Notes");
        Phone.list("/");
        name(Commands.NEWCHECKLIST, "Groceries");
        Phone.list("/");
        Phone.select("Groceries");
        Phone.list("Groceries");
        // Items keep the order they were added in, unlike the sorted browser.
        name(Commands.NEWITEM, "eggs");
        name(Commands.NEWITEM, "milk");
        name(Commands.NEWITEM, "bread");
        name(Commands.NEWITEM, "tea");
        Phone.list("Groceries");
        assertEquals("eggs,milk,bread,tea", Phone.rows());
        // Selecting an item toggles its mark, stored below as the "@" prefix; unmarked items get
        // "#", one item per line.
        Phone.select("eggs");
        Phone.list("Groceries").setSelectedIndex(1);
        name(Commands.RENAME, "oat milk");
        // Deleting the last row moves the selection to the new last row: from index 3 to 2, then
        // from 2 to 1.
        Phone.list("Groceries").setSelectedIndex(3);
        Phone.act(Commands.DELETE);
        assertEquals("eggs,oat milk,bread", Phone.rows());
        assertEquals(2, Phone.list("Groceries").getSelectedIndex());
        Phone.act(Commands.DELETE);
        assertEquals("eggs,oat milk", Phone.rows());
        assertEquals(1, Phone.list("Groceries").getSelectedIndex());
        Phone.act(Commands.SAVE);
        Phone.list("/");

        Phone.select("Groceries");
        MyList list = Phone.list("Groceries");
        assertEquals("eggs,oat milk", Phone.rows());
        assertSame(CheckListEditor.checkedIcon, list.images[0]);
        assertSame(CheckListEditor.uncheckedIcon, list.images[1]);
        assertEquals("@eggs\n#oat milk\n", MyNotes.fs.getNote(id("Groceries")).text);
    }

    /**
     * Sets the form's items by position: item 0 chooses content (0) or name (1), the first entry
     * of item 2 is case sensitivity, and item 3 is the text.
     */
    private static String find(String text, boolean byContent, boolean caseSensitive) throws Exception {
        MyNotes.find.activate();
        Form find = (Form) Phone.waitFor(d -> d == MyNotes.find);
        ((ChoiceGroup) find.get(0)).setSelectedIndex(byContent ? 0 : 1, true);
        ((ChoiceGroup) find.get(2)).setSelectedIndex(0, caseSensitive);
        ((TextField) find.get(3)).setString(text);
        Phone.act(Commands.OK);
        Phone.list(ResourceBundle.getString("nb-found"));
        return Phone.rows();
    }

    @Test
    public void findByNameAndByContent() throws Exception {
        int dir = MyNotes.fs.makeDir("Letters", 0);
        Note note = new Note();
        note.text = "Dear Anna";
        MyNotes.fs.setNote(MyNotes.fs.makeNote("Anna", dir, 17), note);
        MyNotes.fs.makeNote("Joanna", 0, 273);
        Phone.select("Find");

        // "anna" ignoring case matches both names, but case-sensitively only "Joanna", since
        // "Anna" starts with a capital. "dear" matches no name, matches Anna's content "Dear Anna"
        // only when case is ignored, and Joanna has no note set.
        assertEquals("Anna,Joanna", find("anna", false, false));
        assertEquals("Joanna", find("anna", false, true));
        assertEquals("", find("dear", false, false));
        assertEquals("Anna", find("dear", true, false));
        assertEquals("", find("dear", true, true));
        Phone.act(Commands.BACK);
        assertSame(MyNotes.find, Phone.waitFor(d -> d instanceof Form));
    }
}
