package mynotes;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 *
 * Textbox/field for editing text/filenames. Configured for filename input when it is invoked by NotesBrowser and 
 * creates note or rename it, configured for note content editing when created by TextViewer.
 */
public class TextEditor implements CommandListener {

    /**
     * Shows that editor is closed by BACK command. 
     * Note content is not changed. No other action needed.
     */
    public static final int BACK = 0,
            /** 
             * Shows that editor is closed by OK command. 
             * After that note title can be taken by getText() method. 
             * No other action needed.
             */
            OK = 1,
            /** 
             * Type of text editor that is TextField - one-line input,
             * new lines are removed from the result.
             */
            TYPE_TEXTFIELD = 1,
            /** 
             * Type of text editor that is TextBox - allows to type several lines.
             */
            TYPE_TEXTBOX = 2;
    /** 
     * Form holding the one-line editor with BACK/OK/insert date commands.
     */
    private Form tfForm;
    /** One-line editor.*/
    private TextField tf;
    
    /** Multi-line editor.*/
    private TextBox tb;

    private static Command okCommand = new Command(ResourceBundle.getString("cmd-ok"),
            Command.OK, 1),
            newLineCommand = new Command(ResourceBundle.getString("cmd-newline"),
            Command.SCREEN, 1),
            saveCommand = new Command(ResourceBundle.getString("cmd-save"),
            Command.SCREEN, 2),
            insertDateCommand = new Command(ResourceBundle.getString("cmd-insdate"),
            Command.SCREEN, 3);


    /** Text editor state - BACK or OK.*/
    private int status;

    /** Text saved from textfield - title for notes.*/
    private String text;

    /** Text before viewing note to compare with current and ask if should
     * save.
     */
    private String saveText;

    /** Current editor type.*/
    private int type;

    /** Component to activate after closing editor.*/
    private MyDisplayable back;

    
    /**
     * Null when started for a one-line name. The TYPE_TEXTBOX paths use it to return to the
     * viewer.
     */
    private TextViewer viewer = null;
    private Alert saveModified;

    /**
     * @return title for note if status is OK.
     */
    public String getText() {
        return text;
    }

    /**
     * When editing is finished, returns status BACK/OK showing 
     * action how to close this textbox and status 
     * automatically resets to BACK (to allow applying it only in activate()).
     * 
     * @return BACK/OK status at current time.
     */
    public int getStatus() {
        // Reading the status resets it to BACK, so an OK result is seen by one caller only.
        int saveStatus = status;
        status = BACK;
        return saveStatus;
    }

    public TextEditor() {
        tfForm = new Form("MyNotes");
        // Names are limited to 100 characters.
        tf = new TextField("", "", 100, TextField.INITIAL_CAPS_SENTENCE);
        tfForm.append(tf);
        tfForm.addCommand(Commands.BACK);
        tfForm.addCommand(okCommand);
        tfForm.addCommand(insertDateCommand);
        tfForm.setCommandListener(this);


        // Note text is limited to 5000 characters.
        tb = new TextBox("MyNotes", "", 5000, TextField.INITIAL_CAPS_SENTENCE);
        tb.addCommand(newLineCommand);
        tb.addCommand(saveCommand);
        tb.addCommand(Commands.BACK);
        tb.addCommand(insertDateCommand);
        tb.setCommandListener(this);

        status = BACK;

        // Waits for an answer (Alert.FOREVER) and never times out. YES, NO and CANCEL are handled
        // in commandAction.
        saveModified = new Alert("MyNotes", ResourceBundle.getString("nb-saveconfirm"),
                null, AlertType.CONFIRMATION);
        saveModified.addCommand(Commands.YES);
        saveModified.addCommand(Commands.NO);
        saveModified.addCommand(Commands.CANCEL);
        saveModified.setCommandListener(this);
        saveModified.setTimeout(Alert.FOREVER);
    }

    /**
     * Starts text editor and fills it with input string.
     * Note title for NotesBrowser and note text for TextViewer.
     * @param type type of editor - TYPE_TEXTFIELD or TYPE_TEXTBOX.
     * @param header textfield title.
     * @param init initial text.
     * @param back component where to return on OK/BACK.
     * @param viewer if opened from viewer, it is it. Only for TYPE_TEXTBOX.
     */
    public void start(int type, String header, String init, MyDisplayable back,
            TextViewer viewer) {
        this.back = back;
        this.type = type;
        // Stored for both editor types, so a later text-field start clears a viewer left from a
        // text-box session.
        this.viewer = viewer;


        switch (type) {
            case TYPE_TEXTFIELD:
                tf.setString(init);
                tf.setLabel(header);
                MyNotes.display.setCurrent(tfForm);
                break;

            case TYPE_TEXTBOX:
                tb.setString(init);
                tb.setTitle(header);
                // Baseline used by BACK to decide whether to ask about saving.
                saveText = init;
                MyNotes.display.setCurrent(tb);
                break;
        }
    }

    public static String removeChar(String s, char c) {
        // Builds the result one character at a time. For example, "a\nb" with '\n' gives "ab".
        String r = "";

        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != c) {
                r += s.charAt(i);
            }
        }

        return r;
    }

    public void commandAction(Command c, Displayable d) {

        if (d == saveModified) {
            if (c == Commands.CANCEL) {
                MyNotes.display.setCurrent(tb);
            }
            if (c == Commands.YES) {
                // YES goes through the same save path as the save command.
                commandAction(saveCommand, tb);
            }
            if (c == Commands.NO) {
                // NO returns to the viewer with the text from before this edit. A text saved
                // earlier keeps the status OK until the caller writes it.
                viewer.start(tb.getTitle(), saveText, back, this);
            }
            return;
        }
        if (c == Commands.BACK) {
            // The status is left as it is: BACK, or OK when an earlier save is not written yet.
            if (d == tb) {

                if (!tb.getString().equals(saveText)) {
                    MyNotes.display.setCurrent(saveModified);
                } else {
                    // If nothing changed, returns to the viewer with the original text.
                    viewer.start(tb.getTitle(), saveText, back, this);
                }

            } else { // from tf
                back.activate();
            }
        }

        if (c == newLineCommand) {
            String nl = "\n";
            tb.insert(nl, tb.getCaretPosition());
        }

        if (c == okCommand) {
            status = OK;
            // One-line input never keeps newlines, even if pasted in.
            text = removeChar(tf.getString(), '\n');
            back.activate();
        }
        if (c == saveCommand && d == tb) {
            // Only marks the result. NotesBrowser.activate writes the note when it next reads the
            // status.
            status = OK;
            text = tb.getString();

            viewer.start(tb.getTitle(), tb.getString(), back, this);
        }
        if (c == insertDateCommand) {
            // Inserted at the caret of whichever editor is currently active.
            long dt = System.currentTimeMillis();
            String date = Utils.dateAsString(dt);
            if (type == TYPE_TEXTFIELD) {
                tf.insert(date, tf.getCaretPosition());
            } else if (type == TYPE_TEXTBOX) {
                tb.insert(date, tb.getCaretPosition());
            }
        }
    }
}
