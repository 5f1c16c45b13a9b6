/*
 * Checks how the main text view wraps, stores, paints and navigates its rows, working on the one
 * TextLayout taken from the started emulator. Before each test, clear switches option 132 off,
 * sets style 3, 3, sizes the view to 200 by 300 and empties it, so every wrapping width is known.
 * Text arrives as groups, each opened by newLine with an id and filled by setText or appendEntry.
 * Rows are read back through lines, altLines, separators and the text getters, and pixels come
 * from painting into an image of the view's size.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TextViewTest
 {
  private static TextLayout main;
  
  @BeforeClass
  public static void start() throws Exception
   {
    Emulator.start(false);
    main = Session.mainScreen();
   }
  
  @Before
  public void clear()
   {
    Config.setBool(132, false);
    main.setStyle(3, 3);
    main.sizeChanged(200, 300);
    main.reset();
   }
  
  private String row(int i)
   {
    StringBuffer sb = new StringBuffer();
    ((TextLine)main.lines.elementAt(i)).appendText(sb);
    return sb.toString();
   }
  
  private char separator(int i)
   {
    return ((TextLine)main.lines.elementAt(i)).separator;
   }
  
  /**
   * Grows s until one more copy would pass width pixels in font 0, so repeat("x", 450) is the
   * longest run of x within 450 pixels.
   */
  private static String repeat(String s, int width)
   {
    ListWidget.selectFont(0);
    String r = s;
    while (ListWidget.textWidth(r+s) <= width)
     r += s;
    return r;
   }
  
  private int[] pixels(int x, int y, int w, int h)
   {
    Image image = Image.createImage(200, 300);
    main.paint(image.getGraphics());
    int[] rgb = new int[w*h];
    image.getRGB(rgb, 0, w, x, y, w, h);
    return rgb;
   }
  
  /**
   * Returns the index of the first pixel row in the top 150×40 area holding a colour other than
   * white and 0xCCDDFF, the colour the selection test looks for, or -1.
   */
  private int firstInkRow()
   {
    int[] rgb = pixels(0, 0, 150, 40);
    for (int i = 0; i < rgb.length; i++)
     if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF && (rgb[i] & 0xFFFFFF) != 0xCCDDFF)
      return i/150;
    return -1;
   }
  
  @Test
  public void textWrapsAtSpacesForBothOrientations()
   {
    String text = "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore";
    main.setText(text, 0, 0, 1);
    
    int rows = main.getLineCount();
    assertTrue(rows > 2);
    for (int i = 0; i < rows; i++)
     {
      // Each row fits 200 less the margin and 2; every row but the last ends at a space, the last
      // with separator 0.
      assertTrue(ListWidget.textWidth(row(i)) <= 200-ListWidget.margin-2);
      assertEquals(i < rows-1 ? ' ' : 0, separator(i));
     }
    assertEquals(text, main.getTextFrom(0, true, -1));
    
    // At 300 by 200 rows are wider, so fewer are needed, and getLineCount then matches altLines.
    main.sizeChanged(300, 200);
    assertEquals(1, ListWidget.orientation());
    assertEquals(main.altLines.size(), main.getLineCount());
    assertTrue(main.getLineCount() < rows);
    assertEquals(text, main.getTextFrom(0, true, -1));
   }
  
  @Test
  public void lineBreaksLongWordsAndOption132()
   {
    // "\r\n" and a lone "\r" each end one row and read back as "\n".
    main.setText("a\r\nb\rc", 0, 0, 1);
    assertEquals(3, main.getLineCount());
    assertEquals("a\nb\nc", main.getTextFrom(0, true, -1));
    
    main.reset();
    String word = repeat("x", 450);
    main.setText(word, 0, 0, 1);
    // A word about 450 pixels wide is split over three rows with separator 0, so it reads back
    // whole.
    assertEquals(3, main.getLineCount());
    assertEquals(0, separator(0));
    assertEquals(word, main.getTextFrom(0, true, -1));
    
    String first = repeat("a", 120), second = repeat("b", 120);
    main.reset();
    main.setText(first+" "+second, 0, 0, 1);
    // Two words too wide to share a row: the first fills row 0 alone and the space between them is
    // its separator.
    assertEquals(first, row(0));
    assertEquals(' ', separator(0));
    
    Config.setBool(132, true);
    main.reset();
    // With option 132 on, row 0 fills past the space into the second word and ends with separator
    // 0, yet the text reads back unchanged.
    main.setText(first+" "+second, 0, 0, 1);
    assertTrue(row(0).startsWith(first+" bb"));
    assertEquals(0, separator(0));
    assertEquals(first+" "+second, main.getTextFrom(0, true, -1));
   }
  
  @Test
  public void appendEntryFillsTheRowAndOpensTheNext()
   {
    ImageSprite smiley = new ImageSprite(Image.createImage(20, 20));
    main.setText("hi", 0, 0, 1);
    main.appendEntry(smiley, ":)", 1);
    assertEquals(2, ((TextLine)main.lines.elementAt(0)).items.size());
    assertEquals(2, ((TextLine)main.altLines.elementAt(0)).items.size());
    assertEquals("hi:)", main.getTextFrom(0, true, -1));
    
    for (int i = 0; i < 12; i++)
     main.appendEntry(smiley, ":)", 1);
    // Thirteen 20-pixel smileys after "hi" pass the row width, so a second row opens while row 0
    // still fits.
    assertEquals(2, main.getLineCount());
    assertTrue(((TextLine)main.lines.elementAt(0)).computeWidthFrom(0) <= 200-ListWidget.margin-2);
    
    main.newLine(2);
    // The row before the new group ends with '\n' in lines at index 1 and in altLines second from
    // the end, while the count stays at 2.
    assertEquals('\n', ((TextLine)main.lines.elementAt(1)).separator);
    assertEquals('\n', ((TextLine)main.altLines.elementAt(main.altLines.size()-2)).separator);
    assertEquals(2, main.getLineCount());
   }
  
  @Test
  public void selectedRowIsHighlightedAndScrolledTo()
   {
    for (int i = 0; i < 40; i++)
     main.newLine(i).setText("row "+i, 0, 0, i);
    
    main.setSelectedIndex(35);
    int[] column = pixels(195, 0, 1, 300);
    boolean highlighted = false;
    for (int i = 0; i < column.length; i++)
     highlighted |= (column[i] & 0xFFFFFF) == 0xCCDDFF;
    assertTrue(highlighted);
   }
  
  @Test
  public void theTwoPaintersPlaceTextAsTheirBranchesSay()
   {
    main.setText("Hello world", 0, 0, 1);
    int top = firstInkRow();
    main.setStyle(3, 2);
    // Alignment 2 puts the first ink 5 pixels lower than alignment 3.
    assertEquals(top+5, firstInkRow());
    
    main.setStyle(3, 1);
    main.reset();
    main.setText("Hello world", 0, 0, 1);
    Image image = Image.createImage(200, 40);
    // "Hello world" painted into a width just over "Hel..." must give exactly the pixels of
    // "Hel..." painted at full width.
    main.paintLines(image.getGraphics(), 0, 1, 0, 1+ListWidget.textWidth("Hel..."), 100, 0);
    main.reset();
    main.setText("Hel...", 0, 0, 1);
    Image expected = Image.createImage(200, 40);
    main.paintLines(expected.getGraphics(), 0, 1, 0, 200, 100, 0);
    
    int[] a = new int[200*40], b = new int[200*40];
    image.getRGB(a, 0, 200, 0, 0, 200, 40);
    expected.getRGB(b, 0, 200, 0, 0, 200, 40);
    assertArrayEquals(b, a);
    
    // a tall and a short image on a row of alignment 3 share their bottom edge in both painters
    main.setStyle(3, 3);
    main.reset();
    main.newLine(1);
    main.appendEntry(new ImageSprite(square(30)), "", 1);
    main.appendEntry(new ImageSprite(square(10)), "", 1);
    for (int alignment = 3; alignment >= 2; alignment--)
     {
      main.setStyle(3, alignment);
      Image row = Image.createImage(200, 60);
      main.paintLines(row.getGraphics(), 0, 1, 0, 200, 100, 0);
      // The test takes x 10 for the tall square and x 37 for the short one; equal lowest ink means
      // a shared bottom edge.
      assertEquals(lowestInk(row, 10), lowestInk(row, 37));
     }
   }
  
  private static Image square(int size)
   {
    Image image = Image.createImage(size, size);
    image.getGraphics().fillRect(0, 0, size, size);
    return image;
   }
  
  private static int lowestInk(Image image, int x)
   {
    int[] rgb = new int[1];
    // Scans from the bottom row up to row 1 and returns the first non-white y.
    for (int y = image.getHeight()-1; y > 0; y--)
     {
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      if ((rgb[0] & 0xFFFFFF) != 0xFFFFFF)
       return y;
     }
    return -1;
   }
  
  @Test
  public void upAndDownMoveByGroups()
   {
    main.newLine(1).setText("one\ntwo\nthree", 0, 0, 1);
    main.newLine(2).setText("four\nfive", 0, 0, 2);
    main.newLine(3).setText("six", 0, 0, 3);
    
    int down = main.getKeyCode(Canvas.DOWN), up = main.getKeyCode(Canvas.UP);
    // From row 0, down stops at 2, 4 and 5, the last row of each group, then stays at 5; up from 5
    // goes to 3, the first row of the middle group.
    int[] stops = {2, 4, 5, 5};
    for (int i = 0; i < stops.length; i++)
     {
      main.keyPressed(down);
      assertEquals(stops[i], main.getSelectedIndex());
     }
    main.keyPressed(up);
    assertEquals(3, main.getSelectedIndex());
    
    // passive (empty) rows at the start of a move use up no step of the half page
    main.reset();
    StringBuffer text = new StringBuffer("a");
    for (int i = 0; i < 20; i++)
     text.append('\n');
    main.newLine(1).setText(text.append('b').toString(), 0, 0, 1);
    main.newLine(2).setText("c", 0, 0, 2);
    main.keyPressed(down);
    // Rows 1 to 19 are empty, so one press reaches 'b' at index 20.
    assertEquals(20, main.getSelectedIndex());
   }
  
  @Test
  public void textGettersFollowTheGroups()
   {
    assertNull(main.getTextFrom(0, true, -1));
    
    main.newLine(7).setText("first group", 0, 0, 7);
    main.newLine(9).setText("second\ngroup", 0, 0, 9);
    String all = "first group\nsecond\ngroup";
    assertEquals(all, main.getTextFrom(0, true, -1));
    // Offsets count characters over all groups joined by '\n': the end gives "" and one past it
    // null.
    assertEquals("group", main.getTextFrom(all.length()-5, true, -1));
    assertEquals("", main.getTextFrom(all.length(), true, -1));
    assertNull(main.getTextFrom(all.length()+1, true, -1));
    
    main.selectLine(9);
    // selectLine takes the group id 9 and selects its first row, index 1.
    assertEquals(1, main.getSelectedIndex());
    assertEquals(9, main.getLineId(2));
    assertEquals("second\ngroup", main.getSelectedText(0, false));
    // The offset skips characters of the selected group's text, so 2 drops "se".
    assertEquals("cond\ngroup", main.getSelectedText(2, false));
    assertEquals(3, main.getLineCount());
    
    main.reset();
    assertEquals(0, main.getLineCount());
    assertEquals(0, main.getSelectedIndex());
   }
 }
