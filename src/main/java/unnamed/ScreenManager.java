package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * The screens opened over the main one, the last on top.
 */
public final class ScreenManager
 {
  private static Vector screens = new Vector();
  
  static void open(Displayable screen)
   {
    screens.addElement(screen);
    Navigator.show(screen);
   }
  
  /**
   * Closes the top screen and shows the one under it.
   */
  public static void back()
   {
    // Back with nothing open shows the main screen again.
    if (!screens.isEmpty())
     screens.removeElementAt(screens.size()-1);
    
    Navigator.show(screens.isEmpty() ? Session.mainScreen() : (Displayable)screens.lastElement());
   }
  
  /**
   * Drops every screen opened over the main one.
   */
  public static void restore()
   {
    // Leaves the display as it is; showMain changes it.
    screens.removeAllElements();
   }
  
  public static void showMain()
   {
    restore();
    Navigator.show(Session.mainScreen());
   }
 }
