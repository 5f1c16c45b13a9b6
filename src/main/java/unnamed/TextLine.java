package unnamed;

import java.util.Vector;

/**
 * One display row: its spans, the id of the append it came from and the separator that ended it
 * ('\n', ' ' or 0).
 */
public final class TextLine
 {
  public Vector items = new Vector();
  
  public int id;
  
  public int kind;
  
  public int alignment;
  
  public char separator;
  
  public final TextSpan itemAt(int i)
   {
    return (TextSpan)items.elementAt(i);
   }
  
  public final void addItem(TextSpan item)
   {
    items.addElement(item);
   }
  
  /**
   * The tallest span, or the font's height when the spans are lower.
   */
  public final int computeHeight(int font)
   {
    // Starts at the font's height, so a row of small images, or with no spans, is never lower than
    // the text.
    int h = ListWidget.fontFor(font).getHeight();
    
    for (int i = items.size()-1; i >= 0; i--)
     h = Math.max(h, itemAt(i).getHeight());
    
    return h;
   }
  
  public final int computeWidthFrom(int font)
   {
    int w = 0;
    
    // Text spans are measured in the font passed in, not in their own font id; images by their
    // width.
    for (int i = items.size()-1; i >= 0; i--)
     w += itemAt(i).advance(font);
    
    return w;
   }
  
  public final void appendText(StringBuffer sb)
   {
    // Images without text add nothing; an image with its text adds that text.
    for (int i = 0; i < items.size(); i++)
     if (itemAt(i).text != null)
      sb.append(itemAt(i).text);
   }
  
  /**
   * Width in the font last set for drawing.
   */
  public static int measureWidth(String text)
   {
    // Right only after ListWidget.selectFont was called with the font in question.
    return ListWidget.textWidth(text);
   }
 }
