package unnamed;

/**
 * One piece of a row: a text, or an image with the text it stands for. style holds the font id in
 * its top byte and the 24-bit colour below it.
 */
public final class TextSpan
 {
  public String text;
  
  public ImageSprite image;
  
  public int style;
  
  public final void setColor(int color)
   {
    // Keeps the font byte: style 0x09FFFFFF with colour 0x3060C0 becomes 0x093060C0.
    style = (style & 0xFF000000) | (color & 0xFFFFFF);
   }
  
  public final void setFontId(int fontId)
   {
    // Only ids 0-255 fit; higher bits are shifted out.
    style = (fontId << 24) | (style & 0xFFFFFF);
   }
  
  /**
   * The image's size (the smileys are square), or the height of the span's font.
   */
  public final int getHeight()
   {
    if (image != null)
     return image.getWidth();
    
    // With bit 31 set the shift carries the sign, but fontFor uses only bits 0-4.
    return ListWidget.fontFor(style >> 24).getHeight();
   }
  
  /**
   * The horizontal room the span takes in the given font.
   */
  public final int advance(int font)
   {
    if (image != null)
     return image.getWidth();
    
    return (text == null) ? 0 : ListWidget.fontFor(font).stringWidth(text);
   }
 }
