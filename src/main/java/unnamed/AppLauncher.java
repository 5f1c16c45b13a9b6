package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The smiley list opened over the keyboard: the /msmiles pictures with their texts. A choice is
 * inserted at the keyboard's caret, and the keyboard comes back.
 */
public final class AppLauncher implements CommandListener
 {
  // the texts of /msmiles/N.png, by N; there are no pictures 32, 39 and 45
  private static final String[] texts =
   {
    ":-)", ":-(", ";-)", ":-P", "8-)", ":-D", ":-[", "O:-)", "=-0", ":-*", ":'(",
    ":-X", ">:0", ":-|", ":-\\", "*JOKINGLY*", "]:->", "[:-}", "@}->--", ":-!", "*TIRED*", "*STOP*",
    "*KISSING*", "*KISSED*", "*THUMBS UP*", "*DRINK*", "*IN LOVE*", "@=", "*HELP*", "\\m/", "%)", "*OK*",
    null, "*SORRY*", "*BRAVO*", "*ROFL*", "*PARDON*", "*NO*", "*CRAZY*", null, "*DANCE*", "*YAHOO*",
    "*HI*", "*BYE*", "*YES*", null, "*WALL*"
   };
  
  private final SmileyKeyboard kb;
  
  private AppLauncher(SmileyKeyboard kb)
   {
    this.kb = kb;
   }
  
  public static void launch(SmileyKeyboard kb)
   {
    List list = new List("Smileys", Choice.IMPLICIT);
    
    // Null entries are skipped, so a row's position no longer matches N past 31; the choice is
    // read back by its text, not by index.
    for (int i = 0; i < texts.length; i++)
     if (texts[i] != null)
      {
       Image image = null;
       // A missing or unreadable picture leaves the row with its text only.
       try
        {
         image = Image.createImage("/msmiles/"+i+".png");
        }
       catch (Exception e)
        {
        }
       list.append(texts[i], image);
      }
    
    list.addCommand(TextRenderer.backCommand);
    list.setCommandListener(new AppLauncher(kb));
    ScreenManager.open(list);
   }
  
  public final void commandAction(Command command, Displayable displayable)
   {
    // Any other command, Back included, only closes the list.
    if (command == List.SELECT_COMMAND)
     {
      List list = (List)displayable;
      kb.insertText(list.getString(list.getSelectedIndex()));
     }
    
    // Shows the screen under the list, the keyboard here, or the main screen when none is left.
    ScreenManager.back();
   }
 }
