package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Makes a screen current on the MIDlet's Display.
 */
public final class Navigator
 {
  static Display display;
  
  /**
   * An Alert goes over the current screen; while an Alert is up, the screen shown follows it.
   */
  public static void show(Displayable screen)
   {
    Displayable current = display.getCurrent();
    
    // setCurrent with an Alert needs a next screen; with nothing current yet, the main screen
    // follows the Alert.
    if (screen instanceof Alert)
     display.setCurrent((Alert)screen, (current != null) ? current : Session.mainScreen());
    else
    if (current instanceof Alert)
     display.setCurrent((Alert)current, screen);
    else
     display.setCurrent(screen);
   }
 }
