package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The scrolling, selectable list that shows rows on a Canvas. A subclass gives the row count and
 * the style of each row; paint draws the visible rows through paintLines, the selected one
 * highlighted.
 */
public abstract class ListWidget extends Canvas
 {
  // room kept at the right for the scroll bar
  public static int margin = 4;
  
  /**
   * Shared by all lists: the last size any instance saw, read by screenWidth, screenHeight and
   * orientation.
   */
  private static int width, height;
  
  // textWidth measures in the font that selectFont picked last
  private static Font font = fontFor(0);
  
  protected int selection;
  
  // the first row shown
  private int top;
  
  private int style, alignment;
  
  private int areaX, areaY, areaW, areaH;
  
  private final TextStyle rowStyle = new TextStyle();
  
  /**
   * The area starts as the whole canvas; layoutAt narrows it.
   */
  public ListWidget(String id)
   {
    setTitle(id);
    
    areaW = width = getWidth();
    areaH = height = getHeight();
   }
  
  /**
   * 0 while the screen is portrait, 1 in landscape.
   */
  public static int orientation()
   {
    // A square screen counts as portrait.
    return (width > height) ? 1 : 0;
   }
  
  public static int screenWidth()
   {
    return width;
   }
  
  public static int screenHeight()
   {
    return height;
   }
  
  /**
   * Every row is of one kind: plain chat text.
   */
  public static int currentLineKind()
   {
    return 0;
   }
  
  /**
   * The low three bits of a font id are the Font style, bits 3 and 4 its size.
   */
  static Font fontFor(int id)
   {
    // id 0 gives the plain medium font; id 9 (8|1) a bold small one.
    return Font.getFont(Font.FACE_PROPORTIONAL, id & 7, id & 24);
   }
  
  public static Font selectFont(int id)
   {
    // Also makes it the font textWidth measures in.
    return font = fontFor(id);
   }
  
  public static int textWidth(String text)
   {
    return font.stringWidth(text);
   }
  
  public static void drawString(Graphics g, String text, int x, int y, int anchor, int color)
   {
    g.setColor(color);
    g.drawString(text, x, y, anchor);
   }
  
  public abstract int getLineCount();
  
  protected abstract void applyStyle(int index, TextStyle outStyle);
  
  /**
   * Style 3 is the multi-span (chat) mode; with it, alignment 2 or 3 picks one of the two
   * painters of TextLayout.
   */
  final void setStyle(int style, int alignment)
   {
    this.style = style;
    this.alignment = alignment;
   }
  
  public final int getStyle()
   {
    return style;
   }
  
  public final int getAlignment()
   {
    return alignment;
   }
  
  /**
   * The rows use the plain medium font.
   */
  public final int getFontId()
   {
    return 0;
   }
  
  public final int getSelectedIndex()
   {
    return selection;
   }
  
  public final void setSelectedIndex(int index)
   {
    selection = index;
    refresh();
   }
  
  public final void refresh()
   {
    ensureSelectionVisible();
    invalidate();
   }
  
  public final void invalidate()
   {
    repaint();
   }
  
  public int getRowHeight(int index)
   {
    return fontFor(getFontId()).getHeight();
   }
  
  public final int getVisibleRows()
   {
    // Counts rows of the plain font's height; a subclass with taller rows shows fewer.
    return areaH / fontFor(getFontId()).getHeight();
   }
  
  /**
   * A row that shows no text is passive.
   */
  protected boolean isPassive(int index)
   {
    // Fills the shared rowStyle, which the next applyStyle call overwrites.
    applyStyle(index, rowStyle);
    
    return rowStyle.text == null || rowStyle.text.length() == 0;
   }
  
  /**
   * Draws the text that applyStyle gives for the row.
   */
  protected void paintLines(
   Graphics g, int idx,
   int startx, int starty, int maxright, int maxLeft, int grayAlpha)
   {
    applyStyle(idx, rowStyle);
    
    // A null text draws nothing, but the row still takes its height in paint.
    if (rowStyle.text != null)
     {
      g.setFont(selectFont(rowStyle.fontIndex));
      drawString(g, rowStyle.text, startx, starty, Graphics.TOP|Graphics.LEFT, rowStyle.color);
     }
   }
  
  protected void moveSelection(int dir, boolean repeating)
   {
    beginMove();
    // May run past either end; endMove brings it back.
    selection += dir;
    endMove(dir);
    ensureSelectionVisible();
    invalidate();
   }
  
  protected final void beginMove()
   {
    // nothing to prepare: endMove puts the selection back inside the list
   }
  
  protected final void endMove(int dir)
   {
    int count = getLineCount();
    
    // With no rows count-1 is -1, and the next check brings the selection back to 0.
    if (selection >= count)
     selection = count-1;
    
    if (selection < 0)
     selection = 0;
   }
  
  /**
   * Scrolls so that the selected row and the rows above it up to the area's height show.
   */
  protected final void ensureSelectionVisible()
   {
    // Scrolls up at once when the selection went above the first row shown.
    if (selection < top)
     top = selection;
    
    int h = 0;
    // Adds row heights from the selection upwards; the first row that overflows and all above it
    // leave the view. Area 60 high, rows 20, selection 5, top 0: rows 5, 4, 3 fill 60, row 2
    // overflows, top becomes 3.
    for (int i = selection; i >= top; i--)
     if ((h += getRowHeight(i)) > areaH)
      {
       top = i+1;
       break;
      }
    
    // A negative selection can pull top below 0; this keeps it at 0.
    if (top < 0)
     top = 0;
   }
  
  public void layoutAt(int x, int y, int w, int h)
   {
    areaX = x;
    areaY = y;
    areaW = w;
    areaH = h;
    
    refresh();
   }
  
  protected void sizeChanged(int w, int h)
   {
    // The statics come first, so orientation and screenWidth already see the new size during the
    // relayout.
    width = w;
    height = h;
    
    layoutAt(0, 0, w, h);
   }
  
  protected void paint(Graphics g)
   {
    int count = getLineCount();
    
    g.setColor(0xFFFFFF);
    g.fillRect(areaX, areaY, areaW, areaH);
    
    int i, y = areaY;
    // Stops at the area's bottom, so the last row may be cut off; i ends one past the last row
    // drawn, which the scroll bar uses.
    for (i = top; i < count && y < areaY+areaH; i++)
     {
      int h = getRowHeight(i);
      
      if (i == selection)
       {
        g.setColor(0xCCDDFF);
        // The highlight leaves the margin free for the scroll bar.
        g.fillRect(areaX, y, areaW-margin, h);
       }
      
      paintLines(g, i, areaX+1, y, areaX+areaW-margin, areaW-margin, 0);
      y += h;
     }
    
    // the scroll bar shows which part of the rows is in view
    if (count > 0)
     {
      g.setColor(0x808080);
      // Thumb position and length follow the share of rows: 20 rows, top 5, 10 drawn, height 200
      // gives y 50 and length 100; never shorter than 2 px.
      g.fillRect(areaX+areaW-margin+1, areaY+areaH*top/count, margin-1, Math.max(areaH*(i-top)/count, 2));
     }
   }
  
  protected void keyPressed(int keyCode)
   {
    moveByKey(keyCode, false);
   }
  
  protected void keyRepeated(int keyCode)
   {
    moveByKey(keyCode, true);
   }
  
  private void moveByKey(int keyCode, boolean repeating)
   {
    // Only UP and DOWN move the selection; other keys are ignored.
    int action = getGameAction(keyCode);
    
    if (action == UP)
     moveSelection(-1, repeating);
    
    if (action == DOWN)
     moveSelection(1, repeating);
   }
 }
