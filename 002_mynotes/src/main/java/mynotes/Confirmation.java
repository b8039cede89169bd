/*
 * Shows a yes/no Alert and records the answer for later polling. startAlert displays it without
 * blocking, commandAction stores YES or NO and always returns to the notes browser, and the caller
 * then reads the answer with getStatus.
 */
package mynotes;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

//Class namenjen prikazovanju alertov za potrjevanje nekega dejanja
//Potrjevanje pomeni, da uporabnik bodisi potrdi bodisi sprosti
public class Confirmation implements CommandListener
{
  /**
   * Static, so each new Confirmation replaces the single Alert and becomes its listener.
   */
  private static Alert alert;
  private int status;
  
  public static final int YES=1, NO=2;
  
  
  //Konstruktor
  public Confirmation()
  {
    alert=new Alert("");
    alert.addCommand(Commands.YES);
    alert.addCommand(Commands.NO);
    alert.setCommandListener(this);
  }
  
  
  /**
   * Read-and-clear: returns YES, NO, or 0 when no answer has arrived since the last call.
   */
  public int getStatus()
  {
    int saveStatus=status;
    status=0;
    return saveStatus;
  }

  
  public void activate()
  {
    MyNotes.display.setCurrent(alert);
  }

  
  public void startAlert(String title,String text,Image image,AlertType alertType)
  {
    alert.setTitle(title);
    alert.setString(text);
    alert.setImage(image);
    alert.setType(alertType);
    alert.setTimeout(Alert.FOREVER);
    activate();
  }
  
  
  public void commandAction(Command c,Displayable d)
  {
    if (c==Commands.YES) status=Confirmation.YES;
    if (c==Commands.NO) status=Confirmation.NO;
    MyNotes.notesBrowser.activate(); //naslednja scena
  }
}
