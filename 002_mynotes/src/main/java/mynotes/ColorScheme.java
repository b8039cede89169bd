/*
 * Holds the active color palette as static ints that drawing code reads directly. A flat table
 * stores five schemes of 17 colors each; setColorScheme copies one 17-entry slice into the named
 * fields and records its index in current. The static initializer loads the index saved in
 * MyNotes.properties, so that property store must already exist when ColorScheme is first used.
 * saveSettings writes current back.
 */
package mynotes;

public class ColorScheme
{
  public static int CL_LISTBACKGROUND, CL_LISTFONT, CL_SCROLLBAR, CL_SCROLLBOX,
                    CL_MENUBARBACKGROUND, CL_MENUBARFONT,
                    CL_TITLEBARBACKGROUND, CL_TITLEBARFONT,
                    CL_MENUBACKGROUND, CL_MENUFONT, CL_MENUBORDER,
                    CL_SELECTEDBACKGROUND, CL_SELECTEDFONT,
                    CL_SELECTEDMENUBACKGROUND, CL_SELECTEDMENUFONT,
                    CL_TEXTBACKGROUND, CL_TEXTFONT;


  /**
   * Five consecutive blocks of 17 colors, in the same order as the fields above; the trailing //n
   * comments give each block's starting offset, which is schemeId*17.
   */
  public static final int colors[] ={
                    0x000000, 0xffffff, 0x000000, 0xeeeeee, //0
                    0x222222, 0xffffff, 0x222222, 0xffffff,
                    0x222222, 0xffffff, 0xffffff, 0x2222ff,
                    0xffffff, 0x2222ff, 0xffffff, 0x000000,
                    0xffffff,

                    0xffffff, 0x000000, 0xcccccc, 0x90100d, //17
                    0x90100d, 0xffffff, 0x90100d, 0xffffff,
                    0xe7e7e7, 0x000000, 0x000000, 0xcccccc,
                    0x000000, 0x90100d, 0xffffff, 0xffffff,
                    0x000000,

                    0xffffff, 0x000000, 0xcccccc, 0x828282, //34
                    0xd4d0c8, 0x000000, 0x6b8cbe, 0xffffff,
                    0xd4d0c8, 0x000000, 0x747068, 0x0a2464,
                    0xffffff, 0x0a2464, 0xffffff, 0xffffff,
                    0x000000,

                    0x000000, 0xc1ffc3, 0x000000, 0xc1ffc3, //51
                    0x024e06, 0xc1ffc3, 0x024e06, 0xc1ffc3,
                    0x176b13, 0xc1ffc3, 0xc1ffc3, 0x047838,
                    0xc1ffc3, 0xc1ffc3, 0x000000, 0x000000,
                    0xc1ffc3,

                    0xffffff, 0x000000, 0xe7e6e7, 0x4b4b4b, //68
                    0xc0d8fe, 0x000000, 0xc0d8fe, 0x000000,
                    0xffffff, 0x000000, 0x617693, 0x5592ef,
                    0xffffff, 0x5592ef, 0xffffff, 0xffffff,
                    0x000000};
  /**
   * Index of the scheme last applied, or 0 when none was saved; saveSettings persists this value.
   */
  private static int current;


  static
  {
    setColorScheme(getPreferred());
  }
  
  //Nastavi barvna schema
  //Parametri: int     : indeks sheme
  //Vrne: -
  public static void setColorScheme(int schemeId)
  {
    int scheme[] ={0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    
    // Out-of-range ids fall back to scheme 0 instead of reading past the 85-entry table; for
    // example, id 2 copies entries 34 to 50, while id 7 becomes 0.
    if (schemeId<0 || schemeId>4) schemeId=0;
    current=schemeId;
    System.arraycopy(colors,schemeId*17,scheme,0,17);
    CL_LISTBACKGROUND=scheme[0];
    CL_LISTFONT=scheme[1];
    CL_SCROLLBAR=scheme[2];
    CL_SCROLLBOX=scheme[3];
    CL_MENUBARBACKGROUND=scheme[4];
    CL_MENUBARFONT=scheme[5];
    CL_TITLEBARBACKGROUND=scheme[6];
    CL_TITLEBARFONT=scheme[7];
    CL_MENUBACKGROUND=scheme[8];
    CL_MENUFONT=scheme[9];
    CL_MENUBORDER=scheme[10];
    CL_SELECTEDBACKGROUND=scheme[11];
    CL_SELECTEDFONT=scheme[12];
    CL_SELECTEDMENUBACKGROUND=scheme[13];
    CL_SELECTEDMENUFONT=scheme[14];
    CL_TEXTBACKGROUND=scheme[15];
    CL_TEXTFONT=scheme[16];
  }


  //Preveri aktualno izbrano barvno shemo
  //Parametri: -
  //Vrne: int : indeks izbrane barvne sheme
  public static int getPreferred()
  {
    // Returns null when the key has never been stored; a first run then writes 0 so later calls
    // find it.
    Integer currentScheme=MyNotes.properties.getIntValue("color-scheme");
    if (currentScheme==null)
    {
      currentScheme=new Integer(0);
      // Must be set before saveSettings, because saveSettings stores current, not currentScheme.
      current=0;
      saveSettings();
    }
    return currentScheme.intValue();
  }
 
 
  //Shrani trenutno nastavitev barvne sheme
  //Parametri: -
  //Vrne: -
  public static void saveSettings()
  {
    MyNotes.properties.addPair("color-scheme",new Integer(current),3);
  }
}
