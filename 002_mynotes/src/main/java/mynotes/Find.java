package mynotes;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.TextField;

//Razred, ki implementira vmesnik za iskanje zapiskov
public class Find extends Form implements MyDisplayable,CommandListener
{
  private static TextField searchText;
  private static ChoiceGroup searchType, caseSensitive;
  private static Spacer spacer;

  
  //Konstruktor
  //Ustvari sklop radio gumbov, potrditveno polje in vnosno polje
  public Find()
  {
    super("MyNotes");
    searchType=new ChoiceGroup(ResourceBundle.getString("fd-type"),Choice.EXCLUSIVE);
    searchType.append(ResourceBundle.getString("fd-tcon"),null);
    searchType.append(ResourceBundle.getString("fd-tnam"),null);

    caseSensitive=new ChoiceGroup("",Choice.MULTIPLE);
    caseSensitive.append(ResourceBundle.getString("fd-case"),null);

    spacer=new Spacer(10,10);
    searchText=new TextField(ResourceBundle.getString("fd-text"),"",100,TextField.INITIAL_CAPS_SENTENCE);

    addCommand(Commands.BACK);
    addCommand(Commands.OK);
    append(searchType);
    append(spacer);
    append(caseSensitive);
    append(searchText);
    setCommandListener(this);
  }


  //Prikaz vmesnika
  //Parametri: -
  //Vrne: -
  public void activate()
  {
    MyNotes.display.setCurrent(this);
  }
  
  
  //Metoda, ki obradi klike na vmesne in se odzove ustrezno vmesniku:
  //Parametri: Command:   ukaz
  //           Displayable: na katerem je bil ukaz sprozen
  //Vrne: -
  public void commandAction(Command c,Displayable displayable)
  {
    if (c==Commands.OK)
    {
      String text=searchText.getString();
      if (text.length()!=0)
      {
        MyNotes.notesBrowser.showSearchResults(text,searchType.isSelected(0),caseSensitive.isSelected(0));
      }
    }
    if (c==Commands.BACK)
    {
      MyNotes.menu.activate();
    }
  }
}
