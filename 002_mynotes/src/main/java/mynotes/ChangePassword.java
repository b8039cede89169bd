/*
 * Form with three numeric masked fields for changing the password. activate caches the stored hash
 * and clears the fields; OK hashes the old-password entry and compares it with that cache, then
 * requires both new entries to be equal before saving through Password. A single alert is reused:
 * its type and text are set per outcome, errors return to this form and success goes to the main
 * menu.
 */
package mynotes;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class ChangePassword extends Form implements CommandListener,MyDisplayable{
    /**
     * Static, so every instance shares these fields and each construction replaces them.
     */
    private static TextField oldPassword, newPassword1, newPassword2;

    private Alert alert;
    Password pwd = null;
    String pwdHash = null;

    public ChangePassword() {
        super(ResourceBundle.getString("cp-title"));

        pwd = new Password();
        alert = new Alert("MyNotes", "", null, AlertType.ERROR);
        alert.setTimeout(2000);

        oldPassword = new TextField(ResourceBundle.getString("cp-oldpwd"), "", 100, TextField.NUMERIC | TextField.PASSWORD);
        newPassword1 = new TextField(ResourceBundle.getString("cp-newpwd"), "", 100, TextField.NUMERIC | TextField.PASSWORD);
        newPassword2 = new TextField(ResourceBundle.getString("cp-newconf"), "", 100, TextField.NUMERIC | TextField.PASSWORD);

        addCommand(Commands.OK);
        addCommand(Commands.BACK);

        append(oldPassword);
        append(newPassword1);
        append(newPassword2);

        setCommandListener(this);
    }

    public void activate(){
        // The hash is read at activation, so a password saved elsewhere afterwards is only seen on
        // the next activate.
        pwdHash = pwd.getPasswordHash();
        oldPassword.setString("");
        newPassword1.setString("");
        newPassword2.setString("");
        MyNotes.display.setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        if ( c== Commands.OK ) {
            // The entry is hashed the same way as the stored hash so only the digests are
            // compared; an empty entry is hashed too and matches only if the stored hash is that
            // of an empty input.
            String oldPwdHash = Utils.getMD5Hash(oldPassword.getString().getBytes());
            if ( oldPwdHash.equals(pwdHash)) {
                if ( newPassword1.getString().equals(newPassword2.getString())) {
                    pwd.savePassword(newPassword1.getString());
                    alert.setType(AlertType.INFO);
                    alert.setString(ResourceBundle.getString("cp-pwdsaved"));
                    MyNotes.display.setCurrent(alert,MyNotes.menu.menu.getDisplayable());
                } else {
                    alert.setType(AlertType.ERROR);
                    alert.setString(ResourceBundle.getString("cp-nomatch"));
                    // On a mismatch the form comes back with the typed entries kept.
                    MyNotes.display.setCurrent(alert,this);
                }
            } else {
                alert.setType(AlertType.ERROR);
                alert.setString(ResourceBundle.getString("cp-wrongold"));
                MyNotes.display.setCurrent(alert,this);
            }
        }

        if ( c== Commands.BACK ) {
            MyNotes.menu.activate();
        }

    }
}
