/*
 * Drives the shared on-screen keyboard of an emulated midlet with taps, drags and key codes, then
 * checks the text, caret, screen changes and painted pixels that result. Before each test, open()
 * switches a set of options off, opens the keyboard through the write command and calls layout,
 * which empties text and caret and computes the geometry fields. The helpers key, fiveColumnKey
 * and rowY turn a row group and column into keyboard coordinates from that geometry. press and
 * drag rotate those coordinates onto the screen when the keyboard is turned.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class KeyboardTest
 {
  private static ClientMidlet midlet;
  
  private static SmileyKeyboard kb;
  
  // the keyboard's buffer and key sizes, as initScreen works them out
  private boolean turned;
  /**
   * w and h are the keyboard's width and height, kw and kh one key's width and height, and m the
   * margin that centres eleven keys.
   */
  private int w, h, kw, kh, m;
  
  @BeforeClass
  public static void start() throws Exception
   {
    midlet = Emulator.start(false);
    kb = midlet.keyboard;
   }
  
  @Before
  public void open() throws Exception
   {
    // Switched off before every test so an option one test turns on does not leak into the next;
    // tests that need one set it after open() has run.
    int[] options = {188, 189, 192, 197, 198, 199, 201, 216, 223, 224, 225};
    for (int i = 0; i < options.length; i++)
     Config.setBool(options[i], false);
    
    Emulator.command(midlet.writeCommand);
    Emulator.waitFor(kb);
    layout(false, false);
   }
  
  private void layout(boolean unturned, boolean fiveColumns)
   {
    // Latin, then Cyrillic: lower-case Cyrillic whatever the state was
    kb.handleKeyCode(0x41);
    kb.handleKeyCode(0x40);
    kb.handleKeyCode(0x10);
    // Cleared so the first tap of a test starts a new symbol instead of being taken as a repeat on
    // a held key.
    kb.keyHeld = false;
    Config.setBool(192, unturned);
    // The five-column switch is option 223 for the unturned keyboard and 224 for the turned one,
    // so only the option for the chosen orientation changes.
    Config.setBool(unturned ? 223 : 224, fiveColumns);
    kb.initScreen();
    kb.text = "";
    kb.cursor = 0;
    kb.wrapLines();
    
    // The parameter is unturned, so the default layout(false, false) from open() gives the turned
    // keyboard.
    turned = !unturned;
    w = turned ? 400 : 240;
    h = turned ? 240 : 400;
    kw = w/11;
    // Turned: w 400, kw 400/11 = 36, kh 36, m (400-396)/2 = 2. Unturned: w 240, kw 21, which is
    // under 25, so kh doubles to 42 and m is (240-231)/2 = 4.
    kh = (kw < 25) ? 2*kw : kw;
    m = (w-11*kw)/2;
   }
  
  private void press(int x, int y)
   {
    // A turned keyboard point (x, y) reaches the pointer as (h-y, x), so with h 240 the keyboard
    // point (20, 204) becomes (36, 20).
    if (turned)
     kb.pointerPressed(h-y, x);
    else
     kb.pointerPressed(x, y);
   }
  
  private void drag(int x, int y)
   {
    if (turned)
     kb.pointerDragged(h-y, x);
    else
     kb.pointerDragged(x, y);
   }
  
  private void tap(int x, int y)
   {
    press(x, y);
    // The release is given at 0,0, so the symbol depends on where the press and any drag landed.
    kb.pointerReleased(0, 0);
   }
  
  private void key(int group, int key)
   {
    tap(m+key*kw+kw/2, rowY(group));
   }
  
  private void fiveColumnKey(int group, int key)
   {
    tap(key*(w/5)+w/10, rowY(group));
   }
  
  private int rowY(int group)
   {
    // Groups 1 to 4 are the bottom four rows, top to bottom; turned, rowY(1) = 240-36*4+18 = 114
    // and rowY(4) = 222.
    return h-kh*(5-group)+kh/2;
   }
  
  private int pixel(Image image, int x, int y)
   {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
   }
  
  /**
   * Types three letters, then taps layout keys in columns 0 to 3 of row 4, each followed by the
   * first key of row 1, so the expected text holds what that key types in each layout reached.
   */
  private void typesEveryLayout()
   {
    key(2, 4); key(2, 5); key(3, 4);
    key(4, 0); key(1, 0);
    key(4, 1); key(1, 0);
    key(4, 1); key(1, 0);
    key(4, 2); key(1, 0);
    key(4, 3); key(1, 0);
    key(4, 3); key(1, 0);
    key(4, 6); key(4, 9); key(4, 10);
    
    assertEquals("приЙqQ1:-)*KISSING* '\n", kb.text);
    assertEquals(kb.text.length(), kb.cursor);
   }
  
  @Test
  public void keysInsertTheirSymbolsTurnedAndUnturned()
   {
    typesEveryLayout();
    
    layout(true, false);
    typesEveryLayout();
   }
  
  @Test
  public void textWrapsInTheAreaAndTheCaretFollows()
   {
    for (int i = 0; i < 12; i++)
     {
      key(2, 4); key(2, 5); key(3, 4); key(4, 6);
     }
    
    assertTrue(kb.cursorLine > 0);
    assertTrue(TextRenderer.primary.width(kb.lines[0]) <= w-84);
    assertTrue(kb.text.startsWith(kb.lines[0]+" при"));
   }
  
  @Test
  public void fiveColumnTapsCycleAndAPauseStartsANewSymbol() throws Exception
   {
    layout(false, true);
    
    // Taps on one column within the pause replace the last symbol: the third leaves 'ё' and the
    // fourth is back at 'е'.
    fiveColumnKey(1, 2); fiveColumnKey(1, 2); fiveColumnKey(1, 2);
    assertEquals("ё", kb.text);
    fiveColumnKey(1, 2);
    assertEquals("е", kb.text);
    
    // After PAUSE plus a margin the held state has lapsed, so the same column appends instead of
    // cycling.
    Thread.sleep(KeyRepeatTimer.PAUSE+300);
    assertFalse(kb.keyHeld);
    fiveColumnKey(1, 2);
    assertEquals("ее", kb.text);
   }
  
  @Test
  public void fiveColumnSymbolKeysTypeWhatTheyShow()
   {
    layout(false, true);
    // Row 4 keeps the eleven-key geometry in the five-column layout; its column 2 reaches the
    // layout whose row 3 column 0 cycles through ':' and ';'.
    key(4, 2);
    
    fiveColumnKey(3, 0);
    fiveColumnKey(3, 0);
    assertEquals(":", kb.text);
    fiveColumnKey(3, 0);
    assertEquals(";", kb.text);
    
    key(4, 1); key(4, 2);
    fiveColumnKey(2, 4);
    assertEquals(";*", kb.text);
   }
  
  @Test
  public void fiveColumnTapsLandInTheColumnPaintShows()
   {
    layout(false, true);
    // Turned, x = 397 lies in the last 80-pixel column, so a tap at the right edge still lands in
    // column 4.
    tap(w-3, rowY(1));
    assertEquals("з", kb.text);
    
    layout(true, true);
    // Unturned, the columns are 48 pixels wide; each is tapped near both edges, with keyHeld
    // cleared between taps so every tap types.
    for (int i = 0; i < 5; i++)
     {
      tap(i*48+5, rowY(3));
      kb.keyHeld = false;
      tap(i*48+43, rowY(3));
      kb.keyHeld = false;
     }
    assertEquals("яяссииббаа", kb.text.replace('.', 'а'));
   }
  
  @Test
  public void rowBoundariesGoToTheUpperRow()
   {
    // Turned, y = h-kh = 204 is the line between rows 3 and 4, and it types row 3's 'я'; one pixel
    // lower is row 4.
    tap(m+kw/2, h-kh);
    assertEquals("я", kb.text);
    tap(m+kw*5, h-kh+1);
    assertEquals("я ", kb.text);
    tap(m+kw/2, h-kh*4);
    assertEquals("я й", kb.text);
    tap(m+kw/2, h-kh*4-1);
    assertEquals("я й", kb.text);
   }
  
  @Test
  public void backspaceDeletesBeforeTheCaretWherever()
   {
    String[] expected = {"abc", "bc", "ac", "ab"};
    for (int cursor = 0; cursor <= 3; cursor++)
     {
      kb.text = "abc";
      kb.cursor = cursor;
      // Key code 0x53 deletes the character before the caret: caret 2 in "abc" gives "ac" and
      // caret 1, while caret 0 changes nothing.
      kb.handleKeyCode(0x53);
      kb.pointerReleased(0, 0);
      assertEquals(expected[cursor], kb.text);
      assertEquals(Math.max(cursor-1, 0), kb.cursor);
     }
   }
  
  @Test
  public void heldBackspaceRepeatsUntilRelease() throws Exception
   {
    Config.setBool(201, true);
    kb.text = "abcdefghijklmnopqrstuvwxyz";
    kb.cursor = 26;
    
    // (w-20, 40) is the spot the highlight test below paints as the backspace button.
    press(w-20, 40);
    Thread.sleep(ActionWorker.DELAY*4);
    kb.pointerReleased(0, 0);
    int left = kb.text.length();
    assertTrue(left < 24);
    
    Thread.sleep(ActionWorker.DELAY*3);
    assertEquals(left, kb.text.length());
   }
  
  @Test
  public void backspaceHighlightStandsOnTheButton()
   {
    layout(true, false);
    kb.text = "ab";
    kb.cursor = 2;
    press(w-20, 40);
    
    Image image = Image.createImage(240, 400);
    kb.paint(image.getGraphics());
    kb.pointerReleased(0, 0);
    assertEquals(kb.highlightColor, pixel(image, w-34, 6));
   }
  
  @Test
  public void tapsMoveTheCaretAndDragsScroll()
   {
    kb.text = "hello world";
    kb.cursor = 11;
    kb.wrapLines();
    // Text rows start 40 pixels in and y 8 hits the first row, so a tap after "hel" puts the caret
    // at 3.
    tap(40+TextRenderer.primary.width("hel"), 8);
    assertEquals(3, kb.cursor);
    
    kb.text = "alpha beta gamma delta epsilon zeta eta theta iota kappa lambda mu nu xi omicron pi";
    kb.wrapLines();
    tap(40+TextRenderer.primary.width(kb.lines[1].substring(0, 1)), 8+TextRenderer.primary.height());
    assertTrue(kb.text.startsWith(kb.lines[1], kb.cursor-1));
    
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < 20; i++)
     text.append("line\n");
    kb.text = text.toString();
    kb.wrapLines();
    press(100, 80);
    drag(100, 50);
    drag(100, 20);
    kb.pointerReleased(0, 0);
    tap(60, 8);
    assertTrue(kb.cursorLine > 2);
   }
  
  @Test
  public void slidingMovesFromKeyToKey()
   {
    Config.setBool(225, true);
    press(m+kw/2, rowY(1));
    drag(m+kw+kw/2, rowY(1));
    kb.pointerReleased(0, 0);
    assertEquals("ц", kb.text);
   }
  
  @Test
  public void okHandsTheTextToTheMainViewAndXLeavesWithoutIt() throws Exception
   {
    TextLayout main = Session.mainScreen();
    
    key(2, 4); key(2, 5); key(3, 4); key(2, 2); key(1, 4); key(3, 5); key(4, 9); key(4, 6);
    key(3, 3); key(3, 4); key(2, 5); key(4, 6); key(4, 1); key(2, 5); key(1, 2); key(2, 8); key(2, 8); key(1, 8);
    // The tap at (20, 64) hands the text over: the main view gets it, the keyboard closes and its
    // text is emptied.
    tap(20, 64);
    Emulator.waitFor(main);
    assertFalse(TextRenderer.keyboardUp);
    assertEquals("", kb.text);
    assertEquals("привет, мир hello", main.getSelectedText(0, false));
    
    open();
    key(1, 0);
    kb.keyPressed(-10);
    Emulator.waitFor(main);
    assertEquals("й", main.getSelectedText(0, false));
    
    open();
    key(1, 1);
    // The tap at (20, 18) leaves without handing over, so the main view still shows 'й', not the
    // 'ц' just typed.
    tap(20, 18);
    Emulator.waitFor(main);
    assertEquals("й", main.getSelectedText(0, false));
    
    open();
    kb.keyPressed(-7);
    Emulator.waitFor(main);
   }
  
  @Test
  public void rightSoftKeyTogglesCaseWithOption197()
   {
    Config.setBool(197, true);
    key(1, 0);
    // With option 197 on, key code -7 changes the case of the next letter and the keyboard stays
    // current.
    kb.keyPressed(-7);
    key(1, 0);
    assertEquals("йЙ", kb.text);
    assertSame(kb, Navigator.display.getCurrent());
   }
  
  @Test
  public void smileyKeyOpensTheListAndTheChoiceLandsAtTheCaret() throws Exception
   {
    Config.setBool(216, true);
    key(1, 0); key(1, 1);
    kb.cursor = 1;
    key(4, 3);
    
    for (int i = 0; i < 100 && !(Navigator.display.getCurrent() instanceof List); i++)
     Thread.sleep(20);
    List list = (List)Navigator.display.getCurrent();
    list.setSelectedIndex(2, true);
    Emulator.command(List.SELECT_COMMAND);
    
    Emulator.waitFor(kb);
    assertEquals("й;-)ц", kb.text);
    assertEquals(0, kb.touchActive);
   }
  
  @Test
  public void alternateLettersAndThemedKeysFollowTheirOptions()
   {
    Config.setBool(189, true);
    layout(false, false);
    key(2, 1);
    assertEquals("i", kb.text);
    
    Image plain = Image.createImage(240, 400);
    kb.paint(plain.getGraphics());
    Config.setBool(198, true);
    Image themed = Image.createImage(240, 400);
    kb.paint(themed.getGraphics());
    
    // a point inside the face of the key in row 1, column 5, away from its label
    int x = h-1-(rowY(1)-12), y = m+5*kw+kw/2+12;
    // The point is a keyboard point 12 pixels up and right of the key's centre, rotated onto the
    // screen.
    assertEquals(0xFFFFFF, pixel(plain, x, y));
    assertNotEquals(0xFFFFFF, pixel(themed, x, y));
   }
 }
