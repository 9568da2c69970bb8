/*
 * Replacement for the Java Communications API (javax.comm), which no registry serves: only the
 * members jk.sp.CommPortUtil calls, handing on to com.fazecast:jSerialComm.
 */
package javax.comm;

import java.io.File;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class CommPortIdentifier
{
  public static final int PORT_SERIAL = 1;
  /** Names of the ports opened in this program and not yet closed. */
  static final Set<String> owned = new HashSet<>();
  private final String name;

  private CommPortIdentifier(String name)
  {
    this.name = name;
  }

  /** The serial ports jSerialComm lists, in its order. */
  public static Enumeration getPortIdentifiers()
  {
    Vector<CommPortIdentifier> ids = new Vector<>();
    for (com.fazecast.jSerialComm.SerialPort p : com.fazecast.jSerialComm.SerialPort.getCommPorts())
      ids.add(new CommPortIdentifier(p.getSystemPortPath()));
    return ids.elements();
  }

  public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException
  {
    if (name == null || !new File(name).exists())
      throw new NoSuchPortException(name);
    return new CommPortIdentifier(name);
  }

  public String getName()
  {
    return name;
  }

  public int getPortType()
  {
    return PORT_SERIAL;
  }

  public boolean isCurrentlyOwned()
  {
    synchronized (owned)
    {
      return owned.contains(name);
    }
  }

  /**
   * Ignores timeout and fails at once; javax.comm waits up to timeout ms for the port.
   */
  public SerialPort open(String appName, int timeout) throws PortInUseException
  {
    synchronized (owned)
    {
      com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
      if (owned.contains(name) || !port.openPort())
        throw new PortInUseException(name);
      owned.add(name);
      return new SerialPort(name, port);
    }
  }
}
