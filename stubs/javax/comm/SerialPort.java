/*
 * Replacement for javax.comm.SerialPort (see CommPortIdentifier): an open jSerialComm port. Reads
 * return what has arrived, or 0 bytes when the receive timeout passes first, as javax.comm's do.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort
{
  /* javax.comm's values, which jSerialComm's parameters share. */
  public static final int DATABITS_8 = 8, STOPBITS_1 = 1, PARITY_NONE = 0;
  private final String name;
  private final com.fazecast.jSerialComm.SerialPort port;

  SerialPort(String name, com.fazecast.jSerialComm.SerialPort port)
  {
    this.name = name;
    this.port = port;
  }

  public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity)
  {
    // Unlike javax.comm, whose setSerialPortParams throws UnsupportedCommOperationException when
    // the port rejects the parameters, this stub declares no exception and discards what
    // setComPortParameters returns.
    port.setComPortParameters(baudrate, dataBits, stopBits, parity);
  }

  public void enableReceiveTimeout(int timeout)
  {
    port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, timeout, 0);
  }

  public InputStream getInputStream()
  {
    return new InputStream()
    {
      @Override
      public int read() throws IOException
      {
        byte[] b = new byte[1];
        return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException
      {
        int n = port.readBytes(b, len, off);
        if (n < 0)
          throw new IOException("read failed: " + name);
        return n;
      }
    };
  }

  public OutputStream getOutputStream()
  {
    return new OutputStream()
    {
      @Override
      public void write(int b) throws IOException
      {
        write(new byte[] { (byte) b }, 0, 1);
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException
      {
        if (port.writeBytes(b, len, off) != len)
          throw new IOException("write failed: " + name);
      }
    };
  }

  public void close()
  {
    port.closePort();
    synchronized (CommPortIdentifier.owned)
    {
      CommPortIdentifier.owned.remove(name);
    }
  }
}
