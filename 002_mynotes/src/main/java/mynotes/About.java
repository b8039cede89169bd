/*
 * Shows a full-screen about page: it fills the background, paints a title bar and a bottom bar
 * holding the localized back label, then centres an image and several text lines below the title
 * bar. The Graphics object, size and font are captured on the first paint only, and every later
 * paint reuses them. activate switches the display to this canvas, and a fixed set of key codes
 * hands control back to the main menu.
 */
package mynotes;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class About extends Canvas {
      Graphics g;
      int x=0,y=0;
      /**
       * Read once at construction; initGraphics reads the size again at first paint, after
       * activate has switched to full-screen mode, which can change the canvas size.
       */
      int width=getWidth(),height=getHeight();
      Font font;
      int lineHeight;
      boolean isFirstRun;
      int totalHeight;
      int menuBarHeight,titleBarHeight;
      String title;
      
      public About(String aTitle) {
          updateFont();
          title = aTitle;
          isFirstRun=true;
          // Overrides the font-based value updateFont just set; the first paint calls updateFont
          // again, so drawing always uses font height plus two.
          lineHeight = 18;
          
          menuBarHeight = lineHeight;
          titleBarHeight = lineHeight;
      }

    public void initGraphics(Graphics g) {
        this.g = g;
        x=0;
        y=0;
        width = getWidth();
        height = getHeight();
        updateFont();
    }


    public void updateFont() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
        // Two pixels of padding leave room for the one-pixel text offset used in both bars.
        lineHeight = font.getHeight()+2;
        menuBarHeight = lineHeight;
        titleBarHeight = lineHeight;
    }

    void drawBars(){
        g.setFont(font);

        //draw text list background
        g.setColor(ColorScheme.CL_TEXTBACKGROUND);
        // Clearing the whole canvas first means each paint redraws everything from scratch.
        g.fillRect(x,y,width,height);

         //Draw Title Bar
        g.setColor(ColorScheme.CL_TITLEBARBACKGROUND);
        g.fillRect(x, y,  width, titleBarHeight);
        g.setColor(ColorScheme.CL_TITLEBARFONT);
        if ( title!= null ) {
            g.drawString(title, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }

        //Draw Menu bar
        g.setColor(ColorScheme.CL_MENUBARBACKGROUND);
        g.fillRect(x, height - menuBarHeight, width, menuBarHeight);
        g.setColor(ColorScheme.CL_MENUBARFONT);
        g.drawString(ResourceBundle.getString("cmd-back"), width - 3, height - menuBarHeight + 1, Graphics.TOP | Graphics.RIGHT);
    }
    
    void drawAboutInfo(){
        // ypos is a running cursor: with a 20-pixel title bar, lineHeight 20 and a 64-pixel image,
        // the image sits at 30, the first text line at 104, the next at 124, then two-line gaps
        // give 164, 184 and 224.
        int ypos = titleBarHeight+10;
        Image img = Utils.getResImage("/res/mynotes.png");
        g.drawImage(img,width/2,ypos, Graphics.TOP | Graphics.HCENTER);
        ypos+=img.getHeight()+10;

        g.setColor(ColorScheme.CL_TEXTFONT);
        g.drawString("MyNotes 1.2B",  width/2,ypos, Graphics.TOP | Graphics.HCENTER);
        ypos+=lineHeight;
        g.drawString("26.04.2009",  width/2,ypos, Graphics.TOP | Graphics.HCENTER);
        ypos+=lineHeight*2;
        g.drawString("http://app-home.example/",  width/2,ypos, Graphics.TOP | Graphics.HCENTER);
        ypos+=lineHeight;
        g.drawString("contact@app-home.example",  width/2,ypos, Graphics.TOP | Graphics.HCENTER);
        ypos+=lineHeight*2;
        
        String me = "Ivan " +
                    "Petrov";
        
        g.drawString(me,  width/2,ypos, Graphics.TOP|Graphics.HCENTER);
    }

    protected void paint(Graphics g) {
        // Later paints draw through the Graphics stored here, not the one passed in.
        if (isFirstRun) {
            initGraphics(g);
            isFirstRun = false;
        }

        drawBars();
        drawAboutInfo();
    }

    public void activate() {
        setFullScreenMode(true);
        MyNotes.display.setCurrent(this);
    }

    protected void keyPressed(int keyCode) {
       // Any of these key codes returns to the main menu; every other key is ignored.
       if ( keyCode == -7 || keyCode == -22 || keyCode==22 || keyCode==-203|| keyCode==35) {
           MyNotes.menu.activate();
       }
    }
}
