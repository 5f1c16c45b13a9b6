package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The editor form for one x-status: its title and text, split at the tab of its entry, and the
 * options 159 and 171. SettingsScreen listens to it.
 */
public final class SettingsEditor extends Form
 {
  SettingsEditor(int index)
   {
    super(StatusCatalog.name(index));
    
    // SettingsScreen, not the form, holds the fields and handles OK and Back.
    SettingsScreen screen = new SettingsScreen();
    screen.editor = this;
    
    String entry = screen.getEntry(index);
    // The entry must hold a tab: without one, tab is -1 and substring(0, -1) throws.
    int tab = entry.indexOf('\t');
    
    // 256 and 1024 are the fields' maximum lengths.
    screen.nameField = new TextField("Title", entry.substring(0, tab), 256, TextField.ANY);
    screen.valueField = new TextField("Text", entry.substring(tab+1), 1024, TextField.ANY);
    screen.optionsGroup = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {"Remember", "Status flag"}, null);
    screen.optionsGroup.setSelectedIndex(0, Config.getBool(159));
    screen.optionsGroup.setSelectedIndex(1, Config.getBool(171));
    
    screen.selectedIndex = index;
    // The flag's value on opening, kept beside the live choice in optionsGroup.
    screen.statusFlagOnOpen = Config.getBool(171);
    
    append(screen.nameField);
    append(screen.valueField);
    append(screen.optionsGroup);
    
    addCommand(TextRenderer.okCommand);
    addCommand(TextRenderer.backCommand);
    setCommandListener(screen);
   }
 }
