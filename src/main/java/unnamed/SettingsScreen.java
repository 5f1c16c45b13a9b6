/*
 * On OK, copies the form's name, value, two option checks and selectedIndex into Config, then
 * stores "name\tvalue" at selectedIndex in a list of entries kept as one encoded record, and
 * rewrites the store only when that entry changed. getEntry reloads the list before it is compared
 * and edited. Afterwards the status and connection are refreshed when connected; otherwise the
 * main screen is shown.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class SettingsScreen implements CommandListener
 {
  SettingsEditor editor;
  TextField nameField;
  TextField valueField;
  ChoiceGroup optionsGroup;

  private Vector entries = new Vector();
  
  int selectedIndex = -1;

  boolean statusFlagOnOpen;

  public final void commandAction(Command command, Displayable displayable)
   {
    if (command == TextRenderer.okCommand)
     {
      Config.setString(32, nameField.getString());
      Config.setString(33, valueField.getString());
      
      Config.setBool(159, optionsGroup.isSelected(0));
      Config.setBool(171, optionsGroup.isSelected(1));
      Config.setInt(92, selectedIndex);
      
      Config.save();

      String record = nameField.getString()+"\t"+valueField.getString();
      // getEntry reloads entries from the store first, so the setElementAt below changes the
      // freshly loaded list.
      if (!getEntry(selectedIndex).equals(record))
       {
        entries.setElementAt(record, selectedIndex);
        
        // rewrite the whole record store with the changed entries
        try
         {
          // The old store is deleted so that the reopened one holds only the new record, which
          // then gets record ID 1, the ID getEntry reads.
          RecordStore.deleteRecordStore("xtraz");
         }
        catch (Exception e)
         {
         }
        
        RecordStore store = null;
        try
         {
          store = RecordStore.openRecordStore("xtraz", true);
          byte[] data = TextCodec.encode(serialize(), true);
          store.addRecord(data, 0, data.length);
         }
        catch (Exception e)
         {
         }
        
        try
         {
          store.closeRecordStore();
         }
        catch (Exception e)
         {
         }
       }
      
      ScreenManager.restore();
   
      if (Session.isConnected())
       {
        StatusView.update();
       
        try
         {
          Connection.refresh(false);
         
          // The connection status is sent again only when the second option's saved value differs
          // from statusFlagOnOpen.
          if (statusFlagOnOpen != Config.getBool(171))
           Connection.setStatus(Session.getStatus() | (int) Config.loginFlags());
         }
        catch (ConnectionException e)
         {
          ConnectionException.report(e);
         }
       }
      else
       {                                   
        ScreenManager.showMain();
       }
  
      Navigator.show(Session.mainScreen());
      return;
     }
    
    if (command == TextRenderer.backCommand)
     {
      ScreenManager.back();
     }
   }

  final String getEntry(int index)
   {
    RecordStore store = null;
    
    entries.removeAllElements();
    
    try
     {
      if ((store = RecordStore.openRecordStore("xtraz", true)).getNumRecords() <= 0)
       {
        // nothing stored yet: one empty entry per status
        for (int i = 0; i < StatusCatalog.count(); i++)
         entries.addElement(StatusCatalog.name(i)+"\t");
       }
      else
       {
        deserialize(store.getRecord(1));
       }
     }
    catch (Exception e)
     {
     }
    
    try
     {
      store.closeRecordStore();
     }
    catch (Exception e)
     {
     }
    
    // index must lie within the list that was just reloaded.
    return (String)entries.elementAt(index);
   }
  
  /**
   * Writes the first StatusCatalog.count() entries, each followed by "\t\r": "A\tx" and an empty
   * "B\t" give "A\tx\t\rB\t\t\r".
   */
  private String serialize()
   {
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < StatusCatalog.count(); i++)
     sb.append(entries.elementAt(i)).append("\t\r");

    return sb.toString();
   }

  /**
   * For "A\tx\t\rB\t\t\r" the first end is 3, giving "A\tx", and start becomes 5. The next match
   * is at 7, because the tab at 6 is followed by another tab, giving "B\t". No match remains from
   * 9, so the loop stops.
   */
  private void deserialize(byte buffer[])
   {
    String text = TextCodec.decode(buffer, 0, buffer.length, true);
    int start = 0;

    do
     {
      int end = text.indexOf("\t\r", start);

      String entry = text.substring(start, end);

      entries.addElement(entry);

      start = end+2;
     } while (text.indexOf("\t\r", start) != -1);

   }
  
  
  SettingsScreen()
   {
   }
 }
