/*
 * Runs the emulated client against a server whose received lines are kept in Emulator.received, to
 * check logging in and the extended-status editor. start waits for the login lines, keeps them in
 * login and clears the record; later tests call received to wait for a line and drop everything up
 * to it. open walks from the main screen through the status list to the editor for one entry,
 * whose items 0 and 1 are the title and text fields and item 2 the option group. save fills both
 * fields and confirms with OK. All tests share one midlet and its session.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class XStatusTest
 {
  private static ClientMidlet midlet;
  
  // what the server received at the start
  private static String login;
  
  @BeforeClass
  public static void start() throws Exception
   {
    midlet = Emulator.start(true);
    // Waits up to 100 × 20 ms for the first three lines.
    for (int i = 0; i < 100 && Emulator.received.size() < 3; i++)
     Thread.sleep(20);
    login = Emulator.received.toString();
    Emulator.received.removeAllElements();
   }
  
  private SettingsEditor open(int index) throws Exception
   {
    ScreenManager.showMain();
    Emulator.waitFor(Session.mainScreen());
    Emulator.command(midlet.statusCommand);
    Emulator.waitFor(midlet.statusList);
    midlet.statusList.setSelectedIndex(index, true);
    Emulator.command(List.SELECT_COMMAND);
    
    // The editor may not be current at once, so this polls for up to about 2 seconds.
    for (int i = 0; i < 100 && !(Navigator.display.getCurrent() instanceof SettingsEditor); i++)
     Thread.sleep(20);
    return (SettingsEditor)Navigator.display.getCurrent();
   }
  
  private static TextField field(SettingsEditor editor, int i)
   {
    return (TextField)editor.get(i);
   }
  
  private static ChoiceGroup options(SettingsEditor editor)
   {
    return (ChoiceGroup)editor.get(2);
   }
  
  private void save(int index, String title, String text) throws Exception
   {
    SettingsEditor editor = open(index);
    field(editor, 0).setString(title);
    field(editor, 1).setString(text);
    Emulator.command(TextRenderer.okCommand);
    Emulator.waitFor(Session.mainScreen());
   }
  
  /**
   * Waits for the server to receive the line, and drops what came before it.
   */
  private static void received(String line) throws InterruptedException
   {
    for (int i = 0; i < 100 && !Emulator.received.contains(line); i++)
     Thread.sleep(20);
    
    assertTrue(line+" in "+Emulator.received, Emulator.received.contains(line));
    // Only the first match and what precedes it are removed, so a later identical line can still
    // be awaited.
    while (!Emulator.received.elementAt(0).equals(line))
     Emulator.received.removeElementAt(0);
    Emulator.received.removeElementAt(0);
   }
  
  @Test
  public void theStartLogsInAndShowsTheMainScreen() throws Exception
   {
    assertTrue(Session.mainScreen().getTitle().startsWith("Online"));
    assertEquals("[LOGIN, STATUS 0, XSTATUS -1\t\t]", login);
   }
  
  @Test
  public void theListOpensTheEditorFilledFromTheEntryAndTheOptions() throws Exception
   {
    Config.setBool(159, true);
    SettingsEditor editor = open(3);
    
    // The title starts as the catalog name and the text empty; option 0 is selected and option 1
    // follows option 171.
    assertEquals(StatusCatalog.name(3), field(editor, 0).getString());
    assertEquals("", field(editor, 1).getString());
    assertTrue(options(editor).isSelected(0));
    assertEquals(Config.getBool(171), options(editor).isSelected(1));
    
    // Back leads to the status list and back again to the main screen, so the next open starts
    // from there.
    Emulator.command(TextRenderer.backCommand);
    Emulator.waitFor(midlet.statusList);
    Emulator.command(TextRenderer.backCommand);
    Emulator.waitFor(Session.mainScreen());
   }
  
  @Test
  public void okSavesEachEntryAndSendsIt() throws Exception
   {
    save(4, "Лимонад", "на даче");
    // Sent as index, title and text separated by tabs; the main title then shows the new title.
    received("XSTATUS 4\tЛимонад\tна даче");
    assertEquals("Online: Лимонад", Session.mainScreen().getTitle());
    save(StatusCatalog.count()-1, "last", "one");
    
    // the options are read back from their record store
    Config.setString(32, "");
    Config.setInt(92, 0);
    Config.load();
    // Option 32 holds the last saved title and option 92 its index.
    assertEquals("last", Config.getString(32));
    assertEquals(StatusCatalog.count()-1, Config.getInt(92));
    
    // every entry comes back from the "xtraz" store, edited or not
    for (int i = 0; i < StatusCatalog.count(); i++)
     {
      SettingsEditor editor = open(i);
      // Only entry 4 and the last were edited; every other shows its catalog name.
      String title = (i == 4) ? "Лимонад" : (i == StatusCatalog.count()-1) ? "last" : StatusCatalog.name(i);
      assertEquals(title, field(editor, 0).getString());
     }
   }
  
  @Test
  public void theStatusIsSentAgainOnlyWhenOption171Changed() throws Exception
   {
    SettingsEditor editor = open(1);
    // Sets option 1 opposite to option 171, so OK must change 171.
    options(editor).setSelectedIndex(1, !Config.getBool(171));
    Emulator.command(TextRenderer.okCommand);
    received("XSTATUS 1\tBath\t");
    // Option 171 has already changed, so the STATUS word is 0x10000 when it is now on and 0 when
    // off.
    received("STATUS "+(Config.getBool(171) ? 0x10000 : 0));
    
    editor = open(1);
    Emulator.command(TextRenderer.okCommand);
    received("XSTATUS 1\tBath\t");
    Thread.sleep(200);
    assertFalse(Emulator.received.toString(), Emulator.received.toString().indexOf("STATUS ") == 0);
   }
  
  @Test
  public void backReturnsToTheListWithoutSaving() throws Exception
   {
    SettingsEditor editor = open(2);
    field(editor, 0).setString("not kept");
    Emulator.command(TextRenderer.backCommand);
    Emulator.waitFor(midlet.statusList);
    
    editor = open(2);
    assertEquals(StatusCatalog.name(2), field(editor, 0).getString());
   }
  
  @Test
  public void aLostServerIsReportedAndTheProgramGoesOnOffline() throws Exception
   {
    Emulator.client.close();
    SettingsEditor editor = open(5);
    Emulator.command(TextRenderer.okCommand);
    
    // The failed send shows an alert, the session drops and the title turns to Offline.
    assertTrue(Navigator.display.getCurrent() instanceof Alert);
    assertFalse(Session.isConnected());
    assertTrue(Session.mainScreen().getTitle().startsWith("Offline"));
    Navigator.display.setCurrent(Session.mainScreen());
    Emulator.waitFor(Session.mainScreen());
    
    // offline, OK sends nothing and goes back to the main screen
    Emulator.received.removeAllElements();
    save(6, StatusCatalog.name(6), "quiet");
    assertTrue(Emulator.received.isEmpty());
    
    midlet.run();
    assertTrue(Session.isReady());
    // After midlet.run() connects again, the status saved offline reaches the server.
    received("XSTATUS 6\t"+StatusCatalog.name(6)+"\tquiet");
   }
  
  @Test
  public void settingsAreActiveAsTheSessionAllows()
   {
    final boolean[] editable = {true};
    Setting readOnly = new Setting(false, true)
     {
      protected void onCommit() { }
      protected boolean handle(InputEvent e) { return false; }
      public boolean isEditable() { return editable[0]; }
      public boolean isAvailable() { return true; }
     };
    Setting writable = new Setting(true, false)
     {
      protected void onCommit() { }
      protected boolean handle(InputEvent e) { return false; }
      public boolean isEditable() { return false; }
      public boolean isAvailable() { return true; }
     };
    
    // The session flags are saved and restored below so later tests see the real state.
    boolean connected = Session.connected, ready = Session.ready;
    boolean[][] states = {{false, false}, {true, false}, {true, true}};
    for (int i = 0; i < states.length; i++)
     {
      Session.connected = states[i][0];
      Session.ready = states[i][1];
      // readOnly, built with (false, true), is active whenever connected; writable, built with
      // (true, false), only when ready.
      assertEquals(states[i][0], readOnly.isActive());
      assertEquals(states[i][1], writable.isActive());
     }
    Session.connected = connected;
    Session.ready = ready;
    
    // Priority is 100 while isEditable returns true and 0 once it returns false.
    assertEquals(100, readOnly.getPriority());
    editable[0] = false;
    assertEquals(0, readOnly.getPriority());
   }
 }
