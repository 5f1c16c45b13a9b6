/*
 * Keeps the program's options in memory and in the first record of the "config" record store.
 * Defaults are set when the class loads, load reads the saved pairs over them, and save writes
 * every pair back. The record holds a count, then for each option its key, a type tag and the
 * value.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * The program's options, keyed by number, kept in the "config" record store. 1: the chat
 * server's address; 32/33: the x-status title and text; 92: the chosen x-status; 102, 103, 107,
 * 114: the keyboard's colours; the others are flags.
 */
public final class Config
 {
  private static Hashtable options = new Hashtable();
  
  /**
   * Keys missing from the saved record keep these values, and getInt relies on its keys being
   * present.
   */
  static
   {
    setString(1, "localhost:5190");
    setString(32, "");
    setString(33, "");
    setInt(92, -1);
    setInt(102, 0xFFFFFF);
    setInt(103, 0x000000);
    setInt(107, 0x3060C0);
    setInt(114, 0xCCCCCC);
   }
  
  public static void setString(int key, String value)
   {
    options.put(new Integer(key), value);
   }
  
  public static void setBool(int key, boolean value)
   {
    options.put(new Integer(key), new Boolean(value));
   }
  
  public static void setInt(int key, int value)
   {
    options.put(new Integer(key), new Integer(value));
   }
  
  public static String getString(int key)
   {
    return (String)options.get(new Integer(key));
   }
  
  public static boolean getBool(int key)
   {
    Object value = options.get(new Integer(key));
    
    // A key that was never set reads as false.
    return value != null && ((Boolean)value).booleanValue();
   }
  
  public static int getInt(int key)
   {
    // The cast needs an Integer stored under the key.
    return ((Integer)options.get(new Integer(key))).intValue();
   }
  
  /**
   * The status flag bits that options add to the status word (its high half).
   */
  public static long loginFlags()
   {
    // Bit 16 sits just above the status's low half: status 5 with option 171 set is sent as
    // 0x10005 (65541), and Connection keeps 5 after masking with 0xFFFF.
    return getBool(171) ? 0x10000L : 0;
   }
  
  /**
   * Reads the saved options over the defaults.
   */
  public static void load()
   {
    try
     {
      // With create set, the first run gets an empty store, so no record is read and the defaults
      // stay.
      RecordStore store = RecordStore.openRecordStore("config", true);
      
      if (store.getNumRecords() > 0)
       {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        
        for (int n = in.readInt(); n > 0; n--)
         {
          int key = in.readInt();
          
          switch (in.readByte())
           {
            case 's': setString(key, in.readUTF()); break;
            case 'b': setBool(key, in.readBoolean()); break;
            // Any tag other than 's' or 'b' reads a four-byte int, matching the 'i' that save
            // writes.
            default: setInt(key, in.readInt());
           }
         }
       }
      
      store.closeRecordStore();
     }
    catch (Exception e)
     {
     }
   }
  
  public static void save()
   {
    try
     {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      
      // Each entry is key, tag, value; option 92 at -1 becomes 00 00 00 5C, 'i', FF FF FF FF.
      out.writeInt(options.size());
      for (Enumeration keys = options.keys(); keys.hasMoreElements(); )
       {
        Integer key = (Integer)keys.nextElement();
        Object value = options.get(key);
        
        out.writeInt(key.intValue());
        if (value instanceof String)
         {
          out.writeByte('s');
          out.writeUTF((String)value);
         }
        else
        if (value instanceof Boolean)
         {
          out.writeByte('b');
          out.writeBoolean(((Boolean)value).booleanValue());
         }
        else
         {
          out.writeByte('i');
          out.writeInt(((Integer)value).intValue());
         }
       }
      
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore("config", true);
      
      // The first save adds the record; later saves replace it.
      if (store.getNumRecords() > 0)
       store.setRecord(1, data, 0, data.length);
      else
       store.addRecord(data, 0, data.length);
      
      store.closeRecordStore();
     }
    catch (Exception e)
     {
     }
   }
 }
