package mynotes;

/**
 * The exporting phone of BluetoothTest, run in a JVM of its own: makes a folder, a note and a
 * checklist, then exports them through the main menu's Export row to the first device found.
 */
public class SendingPhone {
    /** A long note, near the editor's limit of 5000 characters. */
    static final String LETTER = "Dear Anna,\n" + new String(new char[4000]).replace((char) 0, 'x');

    public static void main(String[] args) throws Exception {
        Phone.start("memory");
        Phone.list("MyNotes");
        Note note = new Note();
        note.text = LETTER;
        MyNotes.fs.setNote(MyNotes.fs.makeNote("Anna", MyNotes.fs.makeDir("Letters", 0), 17), note);
        note.text = "@eggs\n#milk\n";
        MyNotes.fs.setNote(MyNotes.fs.makeNote("Groceries", 0, 273), note);

        Phone.select("Export");
        Phone.list("Completed.").setSelectedIndex(0);
        Phone.act(Commands.SELECT);
        Phone.list("Searching...");
        Phone.waitFor(d -> ((MyList) d).size() > 0);
        Phone.select("MyNotes");
        // The importing phone's test ends this JVM when the data has arrived
        Thread.sleep(60000);
        System.exit(1);
    }
}
