package mynotes;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.TextField;

public class Login extends Form implements MyDisplayable,CommandListener
{
  private static TextField passwordField;
  private static Spacer spacer;
  private static String pwdHash;

  
  //Konstruktor
  //Ustvari vmesnik, ki vsebuje geslo kot vrstico zvezdic (*) in ukaza OK in Exit
  public Login()
  {
    super("MyNotes");
    Password pwd=new Password();
    pwdHash=pwd.getPasswordHash();
    spacer=new Spacer(20,20);
    passwordField=new TextField(ResourceBundle.getString("lp-enter"),"",100,TextField.NUMERIC|TextField.PASSWORD);
    addCommand(Commands.OK);
    addCommand(Commands.EXIT);
    append(spacer);
    append(passwordField);
    setCommandListener(this);
  }


  //Funkcija, ki prikaze vmesnik
  //Ce je geslo prazno (MD5 praznega niza), uporabnik
  //neposredno odide v glavni meni. Drugace mu prikaze vmesnik
  //za vnos gesla.
  //Parametri: -
  //Vrne: -
  public void activate()
  {
    if (pwdHash.equals("d41d8cd98f00b204e9800998ecf8427e"))
    {
      MyNotes.menu.activate();
    }
    else
    {
      passwordField.setString("");
      MyNotes.display.setCurrent(this);
    }
  }

  
  //Metoda, ki obradi klike na vmesne in se odzove ustrezno vmesniku:
  //OK ukaz: iz vnesenega gesla se izracuna MD5 in primerja
  //         s shranjenim MD5 gesla.
  //EXIT ukaz: aplikacija se konca
  //Parametri: Command:   ukaz
  //           Displayable: na katerem je bil ukaz sprozen
  //Vrne: -
  public void commandAction(Command c,Displayable displayable)
  {
    if (c==Commands.OK)
    {
      String hashed=Utils.getMD5Hash(passwordField.getString().getBytes());
      if (hashed.equals(pwdHash))
      {
        MyNotes.menu.activate();
      }
      else
      {
        Alert alert=new Alert("MyNotes",ResourceBundle.getString("lp-wrong"),null,AlertType.ERROR);
        passwordField.setString("");
        MyNotes.display.setCurrent(alert,this);
      }
    }
    if (c==Commands.EXIT)
    {
      MyNotes.mynotes.destroyApp(false);
    }
  }
}
