package mynotes;

import javax.microedition.lcdui.Graphics;

//Razred, ki implementira glavni meni
public class MainMenu implements MyDisplayable
{
  public static MyMenu menu; //objekt, ki je glavni meni

  BluetoothDiscoverer btD;
  
 
  //Konstruktor
  //Dodaj postavke v meni in nastavi ustrezne action funkcije za posamezne elemente
  //Na koncu se zazene nit za izpisovanje trenutnega casa
  //Trenutni menu ima naslednje elemente:
  //  Zapiski,Iskanje,Sprememba gesla,Sprememba jezika,Barvna shema,Izvoz,Uvoz,O programu,Izhod
  public MainMenu()
  {
    menu=new MyMenu("MyNotes");

    menu.addItem(ResourceBundle.getString("mm-notes"),Utils.getResImage("/res/notes.png"),new MyMenuItem()
    {
      public void menuAction()
      {
        MyNotes.notesBrowser.setRealDirectoryMode(true);
        MyNotes.notesBrowser.initBackStack();
        MyNotes.notesBrowser.activate();
      }
    });

    menu.addItem(ResourceBundle.getString("mm-find"),Utils.getResImage("/res/find.png"),new MyMenuItem()
    {
      public void menuAction()
      {
        MyNotes.find.activate();
      }
    });
    
    menu.addItem(ResourceBundle.getString("mm-pwd"),Utils.getResImage("/res/password.png"),new MyMenuItem()
    {
      public void menuAction()
      {
        ChangePassword chPwd=new ChangePassword();
        if (chPwd!=null) chPwd.activate();
      }
    });
    
    menu.addItem(ResourceBundle.getString("mm-lang"),Utils.getResImage("/res/lang.png"),new MyMenuItem()
    {
      public void menuAction()
      {
        ChangeLanguage chLng=new ChangeLanguage();
        if (chLng!=null) chLng.activate();
      }
    });
    
    menu.addItem(ResourceBundle.getString("mm-colors"),Utils.getResImage("/res/colors.png"),new MyMenuItem()
    {
      public void menuAction()
      {
        ChangeColorScheme schemeChooser=new ChangeColorScheme();
        schemeChooser.activate();
      }
    });
    
    menu.addItem(ResourceBundle.getString("mm-export"),Utils.getResImage("/res/export.png"),new MyMenuItem()
    {
      public void menuAction()
      {
        //pokaze seznam naprav in zacne iskanje, writeAllDataToStream bere btD
        btD=new BluetoothDiscoverer();
        MyNotes.serviceMenu.btD=btD;
      }
    });
    
    menu.addItem(ResourceBundle.getString("mm-import"),Utils.getResImage("/res/import.png"),new MyMenuItem()
    {
      public void menuAction()
      {
        //sprejem v svoji niti, stanje v naslovu servisnega menija
        MyNotes.serviceMenu.activate();
        new Thread(new Runnable()
        {
          public void run()
          {
            MyNotes.serviceMenu.import_();
          }
        }).start();
      }
    });
    
    menu.addItem(ResourceBundle.getString("mm-about"),Utils.getResImage("/res/about.png"),new MyMenuItem()
    {
      public void menuAction()
      {
        MyNotes.about.activate();
      }
    });
          
    menu.addExitCommand();
    
    
    //nastavi uro v okno
    Runnable r=new Runnable()
    {
      public void run()
      {
        Graphics g=null;
        String time;

        try
        {
          //caka, da je vrisan graphics objekt
          while (g==null)
          {
            g=menu.getList().g;
            Thread.sleep(200);
          }

          while (true)
          {
            time=Utils.timeAsString(System.currentTimeMillis());
            if (g!=null)
            {
              String space=" ";
              int spaceWidth=g.getFont().stringWidth(space);
              int timeWidth=g.getFont().stringWidth(time);
              int nameWidth=g.getFont().stringWidth("MyNotes");
              int spaceNumber=(menu.getList().width-nameWidth-timeWidth)/spaceWidth;
              String spaces="";
              for (int i=0;i<spaceNumber;i++) spaces+=" ";
              String title="MyNotes"+spaces+time;
              menu.setTitle(title);
            }
            Thread.sleep(60000);
          }
        }
        catch (InterruptedException ex)
        {
          ex.printStackTrace();
        }
      }
    };
    new Thread(r).start();
  }


  //Funkcija, ki prikaze vmesnik
  //Parametri: -
  //Vrne: -
  public void activate()
  {
    menu.activate();
  }
}
