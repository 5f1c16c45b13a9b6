package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image in the text, such as a smiley.
 */
public final class ImageSprite
 {
  private final Image image;
  
  public ImageSprite(Image image)
   {
    this.image = image;
   }
  
  /**
   * Also serves as the height: TextSpan treats the images as square.
   */
  public final int getWidth()
   {
    return image.getWidth();
   }
  
  /**
   * Draws the image inside the clip the Graphics already has.
   */
  public final void paintClipped(Graphics g, int x, int y)
   {
    // Anchored top-left, so (x, y) is the image's corner; no clip is set here.
    g.drawImage(image, x, y, Graphics.TOP|Graphics.LEFT);
   }
 }
