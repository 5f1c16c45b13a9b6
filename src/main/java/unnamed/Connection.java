package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The client of the chat server, over a socket to the address in option 1. Every message is one
 * UTF-8 line, and the server answers each with the line "OK".
 */
public final class Connection
 {
  private static StreamConnection socket;
  
  private static InputStream in;
  
  private static OutputStream out;
  
  /**
   * Opens the socket, logs in, and sends the status and the x-status.
   */
  static void connect() throws ConnectionException
   {
    try
     {
      // Option 1 holds host:port, as the default localhost:5190 shows.
      socket = (StreamConnection)Connector.open("socket://"+Config.getString(1));
      in = socket.openInputStream();
      out = socket.openOutputStream();
     }
    catch (IOException e)
     {
      throw fail(e);
     }
    
    // connected is true before the login, ready only once the server answered OK to it; a failing
    // send clears both through fail.
    Session.connected = true;
    send("LOGIN");
    Session.ready = true;
    
    refresh(true);
    StatusView.update();
   }
  
  /**
   * Sends the chosen x-status with its title and text; with withStatus, the status word first.
   */
  public static void refresh(boolean withStatus) throws ConnectionException
   {
    if (withStatus)
     setStatus(Session.getStatus() | (int)Config.loginFlags());
    
    // Tab-separated fields: the x-status number (-1 when none is chosen), its title and its text.
    send("XSTATUS "+Config.getInt(92)+"\t"+Config.getString(32)+"\t"+Config.getString(33));
   }
  
  /**
   * Sends the status word; Session keeps its low half, the status without the option flags.
   */
  public static void setStatus(int status) throws ConnectionException
   {
    send("STATUS "+status);
    // The server gets the flags, Session keeps only bits 0-15: 0x10001 is stored as 1.
    Session.status = status & 0xFFFF;
   }
  
  private static void send(String line) throws ConnectionException
   {
    try
     {
      // The answer is collected as bytes up to '\n', so a multi-byte UTF-8 character is decoded
      // only once the line is whole.
      out.write(TextCodec.encode(line+"\n", true));
      out.flush();
      
      ByteArrayOutputStream answer = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) != '\n')
       {
        // -1 before '\n' means the stream ended in the middle of an answer.
        if (b == -1)
         throw new IOException("the server closed the connection");
        answer.write(b);
       }
      
      byte[] data = answer.toByteArray();
      if (!"OK".equals(TextCodec.decode(data, 0, data.length, true)))
       throw new IOException("the server refused: "+line);
     }
    catch (Exception e)
     {
      // Every failure, a refusal included, closes the socket and becomes a ConnectionException.
      throw fail(e);
     }
   }
  
  /**
   * Closes the socket and leaves the session disconnected.
   */
  private static ConnectionException fail(Exception e)
   {
    try
     {
      socket.close();
     }
    catch (Exception ignored)
     {
     }
    
    Session.connected = false;
    Session.ready = false;
    StatusView.update();
    
    return new ConnectionException(e.getMessage());
   }
 }
