/*
 * MIDlet entry point that builds the screens once and shares them, the display and the common
 * services through static fields. startApp skips that setup when display is already set, so a
 * later start reuses the same objects. Settings loading, NotesFileSystem.encodeEverythingOnce and
 * ResourceBundle.init run before any screen is constructed, and each start then runs fs.init and
 * shows the login screen.
 */
package mynotes;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MyNotes extends MIDlet {

    public static final String SETTINGS_RSNAME = "settings";
    public static final String APPNAME = "MyNotes";
    public static final String VERSION = "1.2B";
    public static final String RELEASEDATE = "26.04.2009";
    public static final String WEBSITE = "http://app-homepage.example/";
    public static final String EMAIL = "contact@app-homepage.example";

    public static Display display;
    public static MyNotes mynotes;
    public static ServiceMenu serviceMenu;
    public static NotesBrowser notesBrowser;
    public static Login login;
    public static About about;
    public static NotesFileSystem fs;
    public static Properties properties;
    public static Find find;
    public static MainMenu menu;

    public MyNotes() {
    }

    public void startApp() {
        try {
            // Set first because other classes reach the MIDlet through it, e.g. MyMenu's EXIT
            // calls destroyApp on it.
            if(mynotes==null) mynotes = this;
            if (display == null) {
                properties = new Properties(SETTINGS_RSNAME);
                properties.loadTable();
                NotesFileSystem.encodeEverythingOnce();
                ResourceBundle.init();
                display = Display.getDisplay(this);
                menu = new MainMenu();
                notesBrowser = new NotesBrowser();
                serviceMenu = new ServiceMenu();
                find = new Find();
                about = new About(APPNAME);
                login = new Login();
            }
            if (fs == null) {
                fs = new NotesFileSystem();
            }
            // Runs on every start, including when fs already exists.
            fs.init();
            login.activate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void pauseApp() {
    }

    /**
     * Ends the MIDlet whatever the value of unconditional.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
