package mynotes;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Shows a text read-only, with Back and, when an editor is given, Edit.
 */
public class TextViewer implements CommandListener {

    private Form form;
    private String text;
    private MyDisplayable back;
    private TextEditor editor;

    /**
     * @param back component to activate on Back.
     * @param editor editor that Edit opens the text in, or null for no Edit.
     */
    public void start(String title, String text, MyDisplayable back, TextEditor editor) {
        this.text = text;
        this.back = back;
        this.editor = editor;
        form = new Form(title);
        form.append(text);
        form.addCommand(Commands.BACK);
        if (editor != null) {
            form.addCommand(Commands.EDIT);
        }
        form.setCommandListener(this);
        MyNotes.display.setCurrent(form);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == Commands.BACK) {
            back.activate();
        }
        if (c == Commands.EDIT) {
            editor.start(TextEditor.TYPE_TEXTBOX, form.getTitle(), text, back, this);
        }
    }
}
