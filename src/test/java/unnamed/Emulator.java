package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the program headless, as MicroEmulator runs it, once a test JVM; with a server of the
 * test's own on this machine, or pointed at a closed port.
 */
final class Emulator
 {
  // the lines the test's server received
  static final Vector received = new Vector();
  
  static ServerSocket server;
  
  static Socket client;
  
  static ClientMidlet start(boolean withServer) throws Exception
   {
    // Port 0 lets the system pick a free port, bound to loopback; bound even offline so that a
    // closed, known port exists.
    ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    // Set before the MIDlet starts; the in-memory record store holds no saved option 1 to
    // overwrite it.
    Config.setString(1, "localhost:"+socket.getLocalPort());
    
    if (withServer)
     {
      server = socket;
      new Thread()
       {
        public void run()
         {
          serve();
         }
       }.start();
     }
    else
     socket.close();
    
    // The MIDlet runs on the emulator's own threads; the loops below poll for its state.
    Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "400", "unnamed.ClientMidlet"});
    
    // Up to 200 × 30 ms = 6 s for startApp to set the main screen.
    for (int i = 0; i < 200 && Session.mainScreen() == null; i++)
     Thread.sleep(30);
    // Then waits for the login's OK, or offline for the failure's Alert.
    for (int i = 0; i < 200 && (withServer ? !Session.isReady() : !(Navigator.display.getCurrent() instanceof Alert)); i++)
     Thread.sleep(30);
    
    // offline, the failure's Alert is up: dismiss it
    if (Navigator.display.getCurrent() instanceof Alert)
     Navigator.display.setCurrent(Session.mainScreen());
    waitFor(Session.mainScreen());
    
    return (ClientMidlet)MIDletBridge.getCurrentMIDlet();
   }
  
  private static void serve()
   {
    while (!server.isClosed())
     try
      {
       // One client at a time; after it disconnects, the loop accepts the next.
       client = server.accept();
       BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
       OutputStream out = client.getOutputStream();
       
       for (String line; (line = in.readLine()) != null; )
        {
         received.addElement(line);
         // Answers every line with OK, which Connection.send waits for.
         out.write("OK\n".getBytes());
         out.flush();
        }
      }
     catch (Exception e)
      {
      }
   }
  
  /**
   * Waits until the screen is current, or an Alert with it next.
   */
  static void waitFor(Displayable screen) throws InterruptedException
   {
    // Up to 100 × 20 ms = 2 s before the assertion below decides.
    for (int i = 0; i < 100 && Navigator.display.getCurrent() != screen; i++)
     Thread.sleep(20);
    
    org.junit.Assert.assertSame(screen, Navigator.display.getCurrent());
   }
   
  /**
   * Gives the command to the current screen's listener, as a soft key does.
   */
  static void command(javax.microedition.lcdui.Command command)
   {
    // Goes through the emulator's display access, so the listener gets the command as from a key.
    MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, Navigator.display.getCurrent());
   }
 }
