/*
 * Converts between strings and bytes, in UTF-8 when asked or the platform's default otherwise;
 * Connection uses UTF-8 for every line it sends and reads.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Text to and from bytes: UTF-8, or the platform's own encoding.
 */
public final class TextCodec
 {
  public static byte[] encode(String text, boolean utf8)
   {
    try
     {
      return utf8 ? text.getBytes("UTF-8") : text.getBytes();
     }
    catch (UnsupportedEncodingException e)
     {
      // Without UTF-8 support, the default encoding is used instead of throwing.
      return text.getBytes();
     }
   }
  
  public static String decode(byte[] data, int offset, int length, boolean utf8)
   {
    try
     {
      return utf8 ? new String(data, offset, length, "UTF-8") : new String(data, offset, length);
     }
    catch (UnsupportedEncodingException e)
     {
      return new String(data, offset, length);
     }
   }
 }
