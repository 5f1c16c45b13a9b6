/*
 * Builds the program's screens on start, shows the main one, then connects to the server on a
 * separate thread so the screen appears at once. startApp must keep its order: first the Display,
 * then the options, then the screens that read them. commandAction serves both the main screen and
 * the x-status list.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the main screen, the keyboard and the x-status list, shows the main screen
 * and connects to the chat server in the background.
 */
public final class ClientMidlet extends MIDlet implements CommandListener, Runnable
 {
  final Command writeCommand = new Command("Write", Command.SCREEN, 1);
  
  final Command statusCommand = new Command("X-status", Command.SCREEN, 2);
  
  final Command exitCommand = new Command("Exit", Command.EXIT, 3);
  
  SmileyKeyboard keyboard;
  
  List statusList;
  
  protected final void startApp()
   {
    // Navigator and ScreenManager show every screen through this Display, so it is set before
    // anything is shown.
    Navigator.display = Display.getDisplay(this);
    Config.load();
    
    TextLayout main = new TextLayout("Offline");
    main.setStyle(3, 3);
    main.addCommand(writeCommand);
    main.addCommand(statusCommand);
    main.addCommand(exitCommand);
    main.setCommandListener(this);
    // StatusView.update writes to this screen's title, so the screen is registered before that
    // update runs.
    Session.main = main;
    
    keyboard = new SmileyKeyboard();
    keyboard.loadResources(Navigator.display);
    
    statusList = new List("X-status", Choice.IMPLICIT);
    // Rows follow the catalog's order, so a list index is an x-status index.
    for (int i = 0; i < StatusCatalog.count(); i++)
     statusList.append(StatusCatalog.name(i), null);
    statusList.addCommand(TextRenderer.backCommand);
    statusList.setCommandListener(this);
    
    StatusView.update();
    Navigator.show(main);
    
    new Thread(this).start();
   }
  
  /**
   * Connects; a failure is reported and the program goes on offline.
   */
  public final void run()
   {
    try
     {
      Connection.connect();
     }
    catch (ConnectionException e)
     {
      ConnectionException.report(e);
     }
   }
  
  public final void commandAction(Command command, Displayable displayable)
   {
    if (command == writeCommand)
     {
      TextRenderer.setKeyboardUp(true);
      ScreenManager.open(keyboard);
     }
    
    if (command == statusCommand)
     ScreenManager.open(statusList);
    
    // Of the two screens this listener serves, only statusList is an implicit List, so its
    // selection opens the editor for that x-status.
    if (command == List.SELECT_COMMAND)
     ScreenManager.open(new SettingsEditor(statusList.getSelectedIndex()));
    
    if (command == TextRenderer.backCommand)
     ScreenManager.back();
    
    if (command == exitCommand)
     notifyDestroyed();
   }
  
  protected final void pauseApp()
   {
   }
  
  protected final void destroyApp(boolean unconditional)
   {
   }
 }
