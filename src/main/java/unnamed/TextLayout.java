/*
 * Lays out appended text and image entries into rows of spans, keeping two row lists in parallel:
 * each append wraps once to the screen width and once to the screen height, and getLine reads
 * lines when ListWidget.orientation() is 0 and altLines otherwise. Each row carries the window id
 * of its append. Selection movement, text extraction and selectLine treat rows with one id as a
 * group. Each span's style int packs its colour and font, which painting and applyStyle unpack.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TextLayout extends ListWidget
 {
  public Vector lines   = new Vector();
  
  public Vector altLines = new Vector();
  
  public Hashtable lineIndex = new Hashtable();
  
  public Hashtable widthCache = new Hashtable();
 
  public TextLayout(String id)
   {
    super(id);
   }
 
  /**
   * A trailing empty row is the open row left by a line break and is not counted, so a row "a"
   * followed by an empty row gives 1.
   */
  public final int getLineCount()
   {
    Vector lines = (ListWidget.orientation() == 0 ? this.lines : altLines);
    
    if (lines.isEmpty())
     return 0;
    
    int lineCount = lines.size();
    
    TextLine tl = (TextLine)lines.lastElement();
    if (tl.items.size() == 0)
     return lineCount-1; //last line is still empty
    else
     return lineCount;
   }
  
  /**
   * Negative indices read row 0.
   */
  protected final TextLine getLine(int i)
   {
    Vector lines = (ListWidget.orientation() == 0 ? this.lines : altLines);
    if (i < 0)
     return (TextLine)lines.elementAt(0);
    return (TextLine)lines.elementAt(i);
   }
  
  /**
   * Lines from the same append share an id, so an equal id means the same group as the selected
   * line.
   */
  protected final boolean isInCurrentParagraph(int idx)
   {
    Vector lines = (ListWidget.orientation() == 0 ? this.lines : altLines);
    int currLine = getSelectedIndex();
    
    int currentId = 0;
    // A selection past the last row gives id -1, which makes every row count as outside the group.
    if (currLine >= lines.size())
     currentId = -1;
    else
     currentId = getLine(currLine).id;
    
    if (currentId == -1)
     return false;
    
    int lineId = getLine(idx).id;
    
    if (lineId == currentId)
     return true;
    else
     return false;
   }
  
  /**
   * Only the first span sets the style. Its style int holds the colour in the low 24 bits and the
   * font index above them, so 0x02FF0000 gives colour 0xFF0000 and font 2. An empty row leaves
   * outStyle cleared.
   */
  protected void applyStyle(int index, TextStyle outStyle)
   {
    TextLine tr   = getLine(index);
    TextSpan span = null;
    
    outStyle.clear();
    
    if (tr.items.size() == 0)
     return;
    
    span = tr.itemAt(0);
    
    outStyle.text = span.text;
    outStyle.color = span.style & 0xFFFFFF;
   
    outStyle.fontIndex = span.style >> 24;
   }
 
  /**
   * Both row lists are emptied together so they stay in step, then the selection returns to row 0.
   */
  public final void reset() 
   {
    this.altLines   .removeAllElements();
    this.lines      .removeAllElements();
    
    lineIndex .clear();
    widthCache.clear();
    
    setSelectedIndex(0);
    refresh();
    
   }
 
  /**
   * With makeNewLine set, the current line gets lineSep and an empty line with the same id is
   * opened.
   */
  private void appendItem(Vector lines, String text, int color, int style, int windowId, boolean makeNewLine, char lineSep)
   {
    TextSpan item = new TextSpan();
    
    item.text = text;
    
    item.setColor(color);
    item.setFontId(style);
    
    if (lines.isEmpty()) 
     lines.addElement(new TextLine());
    
    // The open row takes the kind, alignment and id of the latest append, replacing those set by
    // earlier spans on it.
    TextLine tr1 = (TextLine)lines.lastElement();
 
    tr1.kind = ListWidget.currentLineKind();
    tr1.alignment = getAlignment();
    
    tr1.addItem(item);
    tr1.id = windowId;
 
    if (makeNewLine)
     {
      tr1.separator = lineSep;
      tr1 = new TextLine();
      tr1.id = windowId;
      
      tr1.kind = ListWidget.currentLineKind();
      tr1.alignment = getAlignment();
 
      lines.addElement(tr1);
     }
   }
  
  public final int getRowHeight(int lineId)
   {
    Vector lines = (ListWidget.orientation() == 0 ? this.lines : altLines);
    
    // Only style 3 with alignment 3 measures the row itself; an index past the end gives height 1.
    if (getStyle() == 3 && getAlignment() == 3) 
     {
      if (lineId >= lines.size()) return 1;
      
      TextLine tl  = this.getLine(lineId);
      return tl .computeHeight(getFontId());
     }
    else
     return super.getRowHeight(lineId);
   }
  
  protected final void paintLines(
   Graphics g, int idx,
   int startx, int starty, int maxright, int maxLeft, int grayAlpha)
   {
    // Nothing is drawn when maxLeft is negative or the row starts below the screen.
    if (maxLeft < 0 || starty > ListWidget.screenHeight())
     return;
    
    if (getStyle() != 3)
     {
      super.paintLines(g, idx, startx, starty, maxright, maxLeft, grayAlpha);
      return;
     }
    
    TextLine row = getLine(idx);
    
    // With alignment 2, spans start at x 1 and 5 pixels below starty, ignore startx and maxright,
    // and are never truncated.
    if (getStyle() == 3 && getAlignment() == 2)
     {
      int font = getFontId();
      
      int maxHeight = 0;
      
      int x = 1, y = starty + 5;
      
      int count = row.items.size();
      
      int lineHeight = row.computeHeight(font);
      
      // With alignment 3 every span is offset by the largest span height so that they share a
      // common bottom edge.
      if (row.alignment == 3) //align items to the tallest one
       for (int i = 0; i < count; i++)
        {
         int h = row.itemAt(i).getHeight();
         
         if (maxHeight < h)
          maxHeight = h;
        }
      
      for (int i = 0; i < count; i++)
       {
        TextSpan spn = row.itemAt(i);
       
        // Each span is centred vertically in the line height; with alignment 3 the tallest one is
        // centred and the others are set on its bottom edge.
        int ey = y + (lineHeight - (row.alignment == 3 ? maxHeight : spn.getHeight()))/2;
        
        if (spn.image != null)
         {
          x += 1;
          
          if (row.alignment == 3)
           spn.image.paintClipped(g, x, ey + maxHeight - spn.getHeight());
          else
           spn.image.paintClipped(g, x, ey);
          
         }
        else
        if (spn.text != null)
         {
          g.setFont(selectFont(spn.style >> 24));
          
          if (row.alignment == 3)
           ListWidget.drawString(g, spn.text, x, ey + maxHeight - spn.getHeight(), Graphics.TOP|Graphics.LEFT, 
               spn.style & 0xFFFFFF);
          else
           ListWidget.drawString(g, spn.text, x, ey, Graphics.TOP|Graphics.LEFT, 
               spn.style & 0xFFFFFF);
         }
 
        x += spn.advance(font);
       }
    } else
     {
      // The other layout starts at startx, shortens text that passes maxright, and stops once x
      // reaches maxright.
      int font = getFontId();
      
      int maxHeight = 0;
      
      int x = startx, y = starty;
      
      int count = row.items.size();
      
      int lineHeight = row.computeHeight(font);
      
      if (row.alignment == 3) //align items to the tallest one
       for (int i = 0; i < count; i++)
        {
         int h = row.itemAt(i).getHeight();
         
         if (maxHeight < h)
          maxHeight = h;
        }
      
      for (int i = 0; i < count; i++)
       {
        TextSpan spn = row.itemAt(i);
       
        // For a 20-pixel row and a 12-pixel span, ey is y+4. With alignment 3 and a 16-pixel
        // tallest span, ey is y+2 and the span is drawn at y+6, so its bottom meets the tallest
        // span's bottom at y+18.
        int ey = y + (lineHeight - (row.alignment == 3 ? maxHeight : spn.getHeight()))/2;
        
        if (spn.image != null)
         {
          x += 1;
          
          if (row.alignment == 3)
           spn.image.paintClipped(g, x, ey + maxHeight - spn.getHeight());
          else
           spn.image.paintClipped(g, x, ey);
          
         }
        else
        if (spn.text != null)
         {
          g.setFont(selectFont(spn.style >> 24));
 
          String text = spn.text;
          
          // One character is dropped at once, then more while the text plus "..." is wider than
          // the room and over one character remains: "Hello" with room for "Hel..." tries
          // "Hell...", then ends at "Hel...".
          if (row.alignment != 3 && TextLine.measureWidth(text) > maxright-x) //check if string is too large, and truncate/add ... if it is
           {
            for (text = text.substring(0, text.length()-1);
                TextLine.measureWidth(text+"...") > maxright-x && text.length() > 1;
                text = text.substring(0, text.length()-1))
                 ;
            
            text = text + "...";
           }
          
          if (row.alignment == 3)
           ListWidget.drawString(g, text, x, ey + maxHeight - spn.getHeight(), Graphics.TOP|Graphics.LEFT, 
               spn.style & 0xFFFFFF);
          else
           ListWidget.drawString(g, text, x, ey, Graphics.TOP|Graphics.LEFT, 
               spn.style & 0xFFFFFF);
         }
 
        x += spn.advance(font);
        
        if (x >= maxright)
         break;
       }
     }
   }
  
  /**
   * Up and down move by at most half the visible rows. Passive rows before any group change take
   * no step. Movement stops one row back at the second group change, or on entering a new group's
   * non-passive row after a counted step. Example: max 3, rows A,A,B, selection 0, dir 1: row 1
   * counts as a step, then row 2 changes group with i at 1, so the selection returns to 1.
   */
  protected final void moveSelection(int dir, boolean repeating)
   {
    int groupChanges = 0; // how often the line group changed while moving
    
    int max = getVisibleRows()/2;
    
    switch (dir)
     {
      case -1:
      case 1:
       int lastId = getSelectedId();
       int lineCount = getLineCount();

       beginMove();
       
       int i = 0;
       while (i < max)
        {
         selection += dir;

         if (selection >= 0 && selection < lineCount) 
          {
           TextLine lineData = getLine(selection);
          
           if (lastId != lineData.id)
            {
             lastId = lineData.id;
            
             if (++groupChanges == 2 || (!(isPassive(selection)) && i > 0))
              {
               selection -= dir;
               break;
              }
            }
           
           if (isPassive(selection) && groupChanges == 0)
            continue;
          
           i++;
           continue;
          } 
         
         // Leaving the list after a group change steps back onto the last valid row; without a
         // change, the out-of-range value is passed to endMove as it is.
         if (groupChanges != 0)
          selection -= dir;
         break;
        }
 
       endMove(dir);
       ensureSelectionVisible();
       invalidate();
       
       return;
     }
 
    super.moveSelection(dir, repeating);
   }
  
  /**
   * Joins rows with their separators, keeping only rows whose id is specialLineId unless
   * includeAltWin is true or the id is -1, then returns the suffix from index. Empty text, or an
   * index past its length, gives null; an index equal to the length gives "".
   */
  public final String getTextFrom(int index, boolean includeAltWin, int specialLineId)
   {
    Vector lines =
     (ListWidget.orientation() == 0 ? this.lines : altLines);
    
    StringBuffer sb = new StringBuffer();
 
    int tSize = lines.size();
    for (int i = 0; i < tSize; i++)
     {
      TextLine tl = getLine(i);
      
      if (includeAltWin == false && specialLineId != -1)
       {
        if (tl.id != specialLineId)
         continue;
       }
 
      tl.appendText(sb);
      
      if (tl.separator != 0)
       {
        if (tl.separator == '\n')
         sb.append("\n");
        else
         sb.append(tl.separator);
       }
     }
 
    if (sb.length() == 0)
      return null;
 
    String text = sb.toString();
    
    int len = text.length();
    
    if (index > len)
     return null;
    
    text = text.substring(index, len);
 
    return text;
   }

  /**
   * Selects the first row with this id; -1 or an unknown id leaves the selection unchanged.
   */
  public final void selectLine(int lineId)
   {
    Vector lines =
     (ListWidget.orientation() == 0 ? this.lines : altLines);
    
    if (lineId == -1)
     return;
    
    int lineCount = lines.size();
    for (int i = 0; i < lineCount; i++)
     {
      TextLine tl = getLine(i);
      
      if (tl.id == lineId)
       {
        setSelectedIndex(i);
        return;
       }
     }
   }
 
 
  /**
   * With nothing selected the id is -1, so the text of every row is used.
   */
  public final String getSelectedText(int index, boolean includeAltWin)
   {
    int lineId = getSelectedId();
    return getTextFrom(index, includeAltWin, lineId);
   }
 
  public final int getLineId(int i)
   {
    TextLine tl = getLine(i);
    
    return tl.id;
   }
  
  
  public final int getSelectedId()
   {
    Vector lines =
     (ListWidget.orientation() == 0 ? this.lines : altLines);
    
    int cIndex = getSelectedIndex();
    
    if (cIndex >= 0 && cIndex < lines.size())
     {
      TextLine tl = getLine(cIndex);
 
      return tl.id;
     }
 
    return -1;
   }

  public final void layoutAt(int startx, int starty, int w, int h)
   {
    super.layoutAt(startx, starty, w, h);
   }

  /**
   * Closes the last row of both lists with '\n' and opens a fresh row with windowId in each, so
   * both layouts break at the same point.
   */
  public final TextLayout newLine(int windowId)
   {
    if (lines.size() != 0)
     ((TextLine)lines.lastElement()).separator = '\n';
    
    if (altLines.size() != 0)
     ((TextLine)altLines.lastElement()).separator = '\n';
    
    TextLine tr1 = new TextLine();
    tr1.id = windowId;
    
    tr1.kind = ListWidget.currentLineKind();
    tr1.alignment = getAlignment();
    
    lines.addElement(tr1);
    
    tr1 = new TextLine();
    tr1.id = windowId;
    
    tr1.kind = ListWidget.currentLineKind();
    tr1.alignment = getAlignment();
    
    altLines.addElement(tr1);
    
    return this;
   }
  
  /**
   * Adds one image-and-text span to each list and starts a new row when the image would overflow
   * the current row; the text's width is not part of that check. newLine breaks both lists, so an
   * overflow in either one starts a new row in both.
   */
  public final TextLayout appendEntry(ImageSprite imageTag, String text, int windowId)
   {
    int altLinesWidth = 0, linesWidth = 0;
    
    if (ListWidget.orientation() == 0)
     {
      altLinesWidth = ListWidget.screenHeight();
      linesWidth = ListWidget.screenWidth();
     }
    else
     {
      altLinesWidth = ListWidget.screenWidth();
      linesWidth = ListWidget.screenHeight();
     }
    
    if (lines.isEmpty()) 
     lines.addElement(new TextLine());
    
    TextLine tr1 = (TextLine)lines.lastElement();
 
    tr1.id = windowId;
    
    if (
     tr1.computeWidthFrom(getFontId()) + imageTag.getWidth() > linesWidth-ListWidget.margin-2
       )
     {
      newLine(windowId);
      tr1 = (TextLine)lines.lastElement();
     }
  
    TextSpan item = new TextSpan();
  
    item.image = imageTag;
    
    item.text = text;
    
    tr1.addItem(item);
    
    if (altLines.isEmpty()) 
     altLines.addElement(new TextLine());
    
    tr1 = (TextLine)altLines.lastElement();
 
    tr1.id = windowId;
    
    if (
     tr1.computeWidthFrom(getFontId()) + imageTag.getWidth() > altLinesWidth-ListWidget.margin-2
       )
     {
      newLine(windowId);
      tr1 = (TextLine)altLines.lastElement();
     }
  
    item = new TextSpan();
  
    item.image = imageTag;
    item.text = text;
    
    tr1.addItem(item);
 
    
   return this;
   }
  
  /**
   * Replaces every occurrence, scanning again from the start each time: "a\r\nb" with "\r\n"
   * changed to "\n" gives "a\nb".
   */
  private static String replaceAll(String text, String old, String sub)
   {
    int index, oldLen = old.length();
    
    while ((index = text.indexOf(old)) != -1)
     {
      text = text.substring(0, index)+sub+text.substring(index+oldLen, text.length());
     }
    return text;
   }
  
  /**
   * Each list is wrapped to its own screen dimension, so getLine can switch lists when the
   * orientation changes.
   */
  protected final void layoutText(String text, int color, int fontFlags, int windowId)
   {
    if (ListWidget.orientation() == 0)
     {
      wrapInto(lines, text, color, fontFlags, windowId, ListWidget.screenWidth()-ListWidget.margin-2);
      wrapInto(altLines, text, color, fontFlags, windowId, ListWidget.screenHeight()-ListWidget.margin-2);
     }
    else
     {
      wrapInto(lines, text, color, fontFlags, windowId, ListWidget.screenHeight()-ListWidget.margin-2);
      wrapInto(altLines, text, color, fontFlags, windowId, ListWidget.screenWidth()-ListWidget.margin-2);
     }
   }
  
  /**
   * Emits a row only at a line break, at the end, or on a wrap, so a piece grows across spaces
   * while it fits. Example with 10-pixel characters, maxWidth 50 and an empty list, "ab cdef": the
   * space at 2 is remembered; at the end the 70-pixel piece is too wide, so "ab" is emitted with
   * separator ' ', and "cdef" (40) is then appended to the new row.
   */
  private void wrapInto(
   Vector lines,
   String string, int color, 
   int fontFlags, int windowId,
   int maxWidth)
   {
    int pieceWidth = 0;
    String last = null;
    
    if (string == null)
     return;
    
    // "\r\n" is replaced before a lone "\r", so such a pair becomes one "\n", not two.
    String substr = replaceAll(replaceAll(string, "\r\n", "\n"), "\r", "\n");
    
    selectFont(fontFlags);
    
    // room left on the current line
    int roomLeft = lines.isEmpty() ? maxWidth : maxWidth - ((TextLine)lines.lastElement()).computeWidthFrom(getFontId());
    
    // startIndex marks the start of the pending piece, and indexLastSeparator marks the last space
    // in it, or -1.
    int startIndex = 0;
    int indexLastSeparator = -1;
 
    int length = substr.length();
    
    int i = 0;
    while (i < length)
     {
      char ch = substr.charAt(i);
      boolean canWrap = (ch == ' ');
      boolean doNewParagraph = ( ch == '\n' );
      
      // At the last character, i is advanced so the piece includes it; a final '\n' is handled as
      // a paragraph break instead.
      boolean doNewLine = (i == length-1);
      boolean doWrap = false;
      
      if (doNewLine && !doNewParagraph)
       i++;
      
      // Width is measured only at a space, a break or the end, and excludes that character;
      // between those points pieceWidth keeps its last value.
      if (doNewParagraph || doNewLine || canWrap)
       pieceWidth = ListWidget.textWidth(last = substr.substring(startIndex, i));
      
      // Pieces that fit at a break or the end skip this block and are appended below.
      if (!doNewParagraph && !doNewLine || pieceWidth > roomLeft)
       {
        if ((doNewParagraph || doNewLine || canWrap) && pieceWidth > roomLeft)
         {
          // A piece narrower than a full row that has an earlier space is wrapped at that space.
          if (pieceWidth < maxWidth && indexLastSeparator != -1)
           {
            doWrap = true;
           }
          else
          if (maxWidth != roomLeft && indexLastSeparator == -1)
           {
            // start a fresh line and retry the current piece on it
            if (lines.size() != 0) ((TextLine)lines.lastElement()).separator = '\n';
            
            TextLine tr1 = new TextLine();
            tr1.id = windowId;
            
            tr1.kind = ListWidget.currentLineKind();
            tr1.alignment = getAlignment();
            
            lines.addElement(tr1);
            
            i = startIndex;
            roomLeft = maxWidth;
            indexLastSeparator = -1;
            continue;
           }
         }
        
        // A piece wider than a whole row that has no space is cut to what fits in roomLeft and
        // ended with '\0'; a piece with a space is wrapped there.
        if ((doNewParagraph || doNewLine || canWrap) && pieceWidth > maxWidth && !doWrap)
         {
          if (indexLastSeparator == -1)
           {
            //go back until it fits
            for (; i > 0 && ListWidget.textWidth(last = substr.substring(startIndex, i)) > roomLeft; i--)
             ;
            
            appendItem(lines, last, color, fontFlags, windowId, true, '\0');
            
            roomLeft = maxWidth;
            startIndex = i;
            indexLastSeparator = -1;
            continue;
           }
          
          doWrap = true; //wrap on last space
         }
        
        if (doWrap)
         {
          // With this option on, the row is cut mid-word where the text stops fitting, unless that
          // point is at most one character after the last space. In the example above, the cut
          // loop stops at 5 ("ab cd", 50), two characters past the space, so "ab cd" is emitted
          // with '\0' and "ef" follows.
          if (Config.getBool(132))
           {
            int cut;
            for (cut = i; cut > 0 && (pieceWidth = ListWidget.textWidth(last = substr.substring(startIndex, cut))) > roomLeft; cut--)
             ;
            
            if (cut - (indexLastSeparator+1) > 1) // cut somewhere in the word
             {
              appendItem(lines, substr.substring(startIndex, cut), color, fontFlags, windowId, true, '\0');
              i = cut;
             }
            else
             {
              appendItem(lines, substr.substring(startIndex, indexLastSeparator), color, fontFlags, windowId, true, ' ');
              i = indexLastSeparator+1;
             }
           }
          else
           {
            // Without the option, the row ends before the last space; that space is dropped and
            // stored as the row's separator ' '.
            appendItem(lines, substr.substring(startIndex, indexLastSeparator), color, fontFlags, windowId, true, ' ');
            i = indexLastSeparator+1;
           }
          
          startIndex = i;
          roomLeft = maxWidth;
          indexLastSeparator = -1;
          continue;
         }
        
        if (canWrap)
         indexLastSeparator = i;
        
        i++;
        continue;
       }
      
      // the piece fits: add it, ending the line on a line break
      appendItem(lines, last, color, fontFlags, windowId, doNewParagraph, doNewParagraph ? '\n' : ' ');
      
      // The separator ' ' passed without a line break is not stored, because appendItem sets the
      // separator only when it opens a new row.
      roomLeft = maxWidth;
      i++;
      startIndex = i;
      indexLastSeparator = -1;
     } 
   }

  /**
   * Wraps the text into both lists, then refreshes; returns this for chaining.
   */
  public final TextLayout setText(String s, int color, int flags, int windowId)
   {
    layoutText(s, color, flags, windowId);
  
    refresh();
    
    return this;
   }
  
 }
