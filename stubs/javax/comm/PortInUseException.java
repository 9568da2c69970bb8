/* Replacement for javax.comm's exception (see CommPortIdentifier): the port can't be opened. */
package javax.comm;

public class PortInUseException extends Exception
{
  public PortInUseException(String name)
  {
    super("port in use or not opened: " + name);
  }
}
