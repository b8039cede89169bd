package mynotes;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts MyNotes in MicroEmulator inside this JVM and works its screens as a user does. */
final class Phone {
    interface Check {
        boolean matches(Displayable d);
    }

    /** Starts MyNotes as a fresh process would, its statics unset. */
    static void start(String rms) {
        MyNotes.display = null;
        MyNotes.mynotes = null;
        MyNotes.fs = null;
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, "mynotes.MyNotes"});
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static Displayable waitFor(Check check) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Displayable current = current();
            if (current != null && check.matches(current)) {
                return current;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Not shown; on the screen: " + current());
    }

    /** Waits for the list whose title starts with title. */
    static MyList list(final String title) throws InterruptedException {
        return (MyList) waitFor(d -> d instanceof MyList && ((MyList) d).getTitle().startsWith(title));
    }

    static void act(Command c) {
        Displayable d = current();
        if (d instanceof MyList) {
            ((MyList) d).listener.commandAction(c, d);
        } else {
            MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().commandAction(c, d);
        }
    }

    /** Picks the row of the current list named row. */
    static void select(String row) {
        MyList list = (MyList) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                list.setSelectedIndex(i);
                act(Commands.SELECT);
                return;
            }
        }
        throw new AssertionError("No row " + row);
    }

    /** Types text into the text box or the first text field on the screen. */
    static void type(String text) {
        Displayable d = current();
        if (d instanceof TextBox) {
            ((TextBox) d).setString(text);
        } else {
            for (int i = 0; ; i++) {
                if (((Form) d).get(i) instanceof TextField) {
                    ((TextField) ((Form) d).get(i)).setString(text);
                    return;
                }
            }
        }
    }

    /** @return TextEditor's own command named field, such as okCommand or saveCommand. */
    static Command editorCommand(String field) throws Exception {
        java.lang.reflect.Field f = TextEditor.class.getDeclaredField(field);
        f.setAccessible(true);
        return (Command) f.get(null);
    }

    /** @return the rows of the current list. */
    static String rows() {
        MyList list = (MyList) current();
        StringBuffer rows = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            rows.append(i == 0 ? "" : ",").append(list.getString(i));
        }
        return rows.toString();
    }
}
