package unnamed;

/**
 * The style of a row that applyStyle fills for the default painter.
 */
public final class TextStyle
 {
  public String text;
  
  public int color;
  
  public int fontIndex;
  
  public final void clear()
   {
    // No text makes the row passive and keeps paintLines from drawing it.
    text = null;
    color = 0;
    fontIndex = 0;
   }
 }
