/*
 * Stand-in for the chat server, which can't be had here: not the real server, only what the
 * client's own Connection needs. It accepts the client's socket on this machine, prints every line
 * the client sends (LOGIN, STATUS <word>, XSTATUS <index> TAB <title> TAB <text>) and answers each
 * with the line "OK".
 *
 * Start: java stubs/ChatServer.java [port]      (port 5190 by default, as the client's option 1)
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ChatServer
 {
  public static void main(String[] args) throws IOException
   {
    int port = (args.length > 0) ? Integer.parseInt(args[0]) : 5190;
    
    try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress()))
     {
      System.out.println("chat server stand-in listening on port "+port);
      
      while (true)
       {
        Socket client = server.accept();
        new Thread(() -> serve(client)).start();
       }
     }
   }
  
  private static void serve(Socket client)
   {
    System.out.println("client connected");
    
    try (client)
     {
      BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
      OutputStream out = client.getOutputStream();
      
      String line;
      while ((line = in.readLine()) != null)
       {
        System.out.println("received: "+line);
        out.write("OK\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
       }
     }
    catch (IOException e)
     {
     }
    
    System.out.println("client left");
   }
 }
