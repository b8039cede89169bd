/*
 * Shared Command instances for all screens; listeners recognise a command by reference
 * (c==Commands.YES), so screens must add these exact objects rather than new ones with equal
 * labels. Labels are looked up in ResourceBundle once, when each Command is constructed at class
 * load, so the language must be set before this class is first used.
 */
package mynotes;

import javax.microedition.lcdui.Command;

/**
 *  Definicije osnovnih ukazov aplikacije
 */
public class Commands
{
  /**
   * The type argument is a placement hint for the device, and among commands of the same type a
   * lower priority number ranks as more important; SELECT has an empty label and the ITEM type.
   */
  public static Command
                        BACK=new Command(ResourceBundle.getString("cmd-back"),Command.BACK,0),
                        EDIT=new Command(ResourceBundle.getString("cmd-edit"),Command.SCREEN,1),
                        YES=new Command(ResourceBundle.getString("cmd-yes"),Command.OK,0),
                        NO=new Command(ResourceBundle.getString("cmd-no"),Command.BACK,1),
                        CANCEL=new Command(ResourceBundle.getString("cmd-cancel"),Command.SCREEN,2),
                        SELECT=new Command("",Command.ITEM,0),
                        EXIT=new Command(ResourceBundle.getString("cmd-exit"),Command.EXIT,0),
                        NEWNOTE=new Command(ResourceBundle.getString("cmd-newnote"),Command.SCREEN,2),
                        NEWITEM=new Command(ResourceBundle.getString("cmd-newitem"),Command.SCREEN,2),
                        SAVE=new Command(ResourceBundle.getString("cmd-save"),Command.SCREEN,2),
                        NEWCHECKLIST=new Command(ResourceBundle.getString("cmd-newcheck"),Command.SCREEN,2),
                        NEWDIR=new Command(ResourceBundle.getString("cmd-newdir"),Command.SCREEN,3),
                        CUT=new Command(ResourceBundle.getString("cmd-cut"),Command.SCREEN,4),
                        COPY=new Command(ResourceBundle.getString("cmd-copy"),Command.SCREEN,5),
                        PASTE=new Command(ResourceBundle.getString("cmd-paste"),Command.SCREEN,6),
                        DELETE=new Command(ResourceBundle.getString("cmd-delete"),Command.SCREEN,7),
                        RENAME=new Command(ResourceBundle.getString("cmd-rename"),Command.SCREEN,8),
                        PROPERTIES=new Command(ResourceBundle.getString("cmd-properties"),Command.SCREEN,9),
                        OK=new Command(ResourceBundle.getString("cmd-ok"),Command.OK,0),
                        APPLY=new Command(ResourceBundle.getString("cmd-apply"),Command.SCREEN,0);
}
