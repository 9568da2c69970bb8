/* Replacement for javax.comm's exception (see CommPortIdentifier): no port of that name. */
package javax.comm;

public class NoSuchPortException extends Exception
{
  public NoSuchPortException(String name)
  {
    super("no such port: " + name);
  }
}
