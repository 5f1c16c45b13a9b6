package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * The connection's failure.
 */
public final class ConnectionException extends Exception
 {
  public ConnectionException(String message)
   {
    super(message);
   }
  
  /**
   * Tells the user in an Alert over the current screen.
   */
  public static void report(ConnectionException e)
   {
    Alert alert = new Alert("Connection", "No connection to the server: "+e.getMessage(), null, AlertType.ERROR);
    // FOREVER keeps the Alert up until the user dismisses it.
    alert.setTimeout(Alert.FOREVER);
    
    // Navigator puts the Alert over whatever screen is current.
    Navigator.show(alert);
   }
 }
