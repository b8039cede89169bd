/*
 * Tests run in name order against a "file" record store in a temporary home folder, so each one
 * builds on the last. a_ sets the password 1234, which every later start must enter through logIn;
 * b_ stores a colour scheme; c_ picks the second language, so d_ finds About under its translated
 * name. c_ and d_ go on with the phone the previous test left running, and Phone.start clears the
 * app's statics, so only what was stored survives a restart.
 */
package mynotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Password, language, colour scheme and about, kept across restarts in file record stores. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    @BeforeClass
    public static void useThrowawayHome() throws Exception {
        // Gives each run an empty temporary home folder before any phone starts.
        System.setProperty("user.home", Files.createTempDirectory("mynotes").toString());
    }

    private static Alert alert(String text) throws Exception {
        return (Alert) Phone.waitFor(d -> d instanceof Alert && ((Alert) d).getString().equals(text));
    }

    private static void logIn() throws Exception {
        Phone.waitFor(d -> d instanceof Login);
        Phone.type("1234");
        Phone.act(Commands.OK);
        Phone.list("MyNotes");
    }

    /**
     * Fills the fields by position: old password, new password, and its repeat.
     */
    private static void password(String old, String new1, String new2) {
        Form form = (Form) Phone.current();
        ((TextField) form.get(0)).setString(old);
        ((TextField) form.get(1)).setString(new1);
        ((TextField) form.get(2)).setString(new2);
        Phone.act(Commands.OK);
    }

    @Test
    public void a_passwordChangeAndLogin() throws Exception {
        Phone.start("file");
        Phone.list("MyNotes");
        Phone.select("Change password");
        Phone.waitFor(d -> d instanceof ChangePassword);
        // No password is set yet, so "1" is rejected as the old one and an empty old password is
        // accepted.
        password("1", "1234", "1234");
        assertEquals(AlertType.ERROR, alert("Wrong old password").getType());
        Phone.waitFor(d -> d instanceof ChangePassword);
        password("", "1234", "999");
        alert("The new passwords do not match");
        Phone.waitFor(d -> d instanceof ChangePassword);
        password("", "1234", "1234");
        assertEquals(AlertType.INFO, alert("Password saved").getType());

        // The stored password now brings up Login at the start, and a wrong entry is refused until
        // the alert is dismissed.
        Phone.start("file");
        Phone.waitFor(d -> d instanceof Login);
        Phone.type("0000");
        Phone.act(Commands.OK);
        alert("Wrong password");
        Phone.act(Alert.DISMISS_COMMAND);
        logIn();
    }

    @Test
    public void b_colourSchemeIsKept() throws Exception {
        Phone.start("file");
        logIn();
        Phone.select("Colour scheme");
        Phone.list("Colour scheme").setSelectedIndex(2);
        Phone.act(Commands.SELECT);
        // Selecting a scheme already changes the live colours; Apply stores index 2, which
        // getPreferred returns after the restart without any login.
        assertEquals(ColorScheme.colors[34], ColorScheme.CL_LISTBACKGROUND);
        Phone.act(Commands.APPLY);
        Phone.act(Commands.BACK);
        Phone.list("MyNotes");

        Phone.start("file");
        assertEquals(2, ColorScheme.getPreferred());
    }

    @Test
    public void c_languageChangesAtTheNextStart() throws Exception {
        // Logs in on the Login screen left by b_'s restart.
        logIn();
        Phone.select("Language");
        Phone.list("Language").setSelectedIndex(1);
        // The menu stays in the old language until the restart below.
        Phone.act(Commands.APPLY);
        alert("The language changes at the next start");
        Phone.list("MyNotes");

        Phone.start("file");
        logIn();
        assertEquals("Zapiski,Iskanje,Sprememba gesla,Sprememba jezika,Barvna shema,Izvoz,Uvoz,O programu",
                Phone.rows());
    }

    @Test
    public void d_aboutOpensAndCloses() throws Exception {
        Phone.select("O programu");
        About about = (About) Phone.waitFor(d -> d instanceof About);
        // Paints About into an off-screen 176×220 image, then a key press with code -7 closes it
        // and shows the same main menu list object again.
        about.paint(Image.createImage(176, 220).getGraphics());
        about.keyPressed(-7);
        assertSame(MainMenu.menu.getList(), Phone.list("MyNotes"));
    }
}
