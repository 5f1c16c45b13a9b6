package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in one font: primary for the keyboard's text and key labels, secondary for the
 * smaller labels. The static part joins the keyboard and the editor to the program.
 */
public final class TextRenderer
 {
  public static final Command okCommand = new Command("OK", Command.OK, 1);
  
  public static final Command backCommand = new Command("Back", Command.BACK, 1);
  
  public static final TextRenderer primary = new TextRenderer(Font.SIZE_MEDIUM);
  
  public static final TextRenderer secondary = new TextRenderer(Font.SIZE_SMALL);
  
  // whether the keyboard is up
  static boolean keyboardUp;
  
  /**
   * The id of the last saved group; it starts at 0, so the first group is 1.
   */
  private static int groups;
  
  private final Font font;
  
  private TextRenderer(int size)
   {
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
   }
  
  /**
   * Draws in this font and gives the Graphics its font back.
   */
  public final void draw(Graphics g, String s, int x, int y, int anchor)
   {
    // Restoring the font leaves callers that set their own font unaffected.
    Font previous = g.getFont();
    
    g.setFont(font);
    g.drawString(s, x, y, anchor);
    g.setFont(previous);
   }
  
  public final int width(String s)
   {
    return font.stringWidth(s);
   }
  
  public final int height()
   {
    return font.getHeight();
   }
  
  /**
   * The typed text goes into the main view as a new group, which is selected.
   */
  public static void saveText(String text)
   {
    TextLayout main = Session.mainScreen();
    
    // Incremented first, so the new line's id and the line selected match.
    groups++;
    // Drawn in the colour of option 103.
    main.newLine(groups).setText(text, Config.getInt(103), main.getFontId(), groups);
    main.selectLine(groups);
   }
  
  public static void setKeyboardUp(boolean up)
   {
    keyboardUp = up;
   }
  
  /**
   * Leaves the keyboard for the screen that opened it.
   */
  public static void closeKeyboard()
   {
    // Pops the keyboard off ScreenManager's stack; keyboardUp stays as it is.
    ScreenManager.back();
   }
 }
