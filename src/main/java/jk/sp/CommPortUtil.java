package jk.sp;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import jk.utils.HexUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommPortUtil
{
  public static final Logger log = LoggerFactory.getLogger(CommPortUtil.class);

  /** Every serial port, in the order listed, mapped to true when no one owns it. */
  public static Map<String, Boolean> checkSerialPortStatus()
  {
    Map<String, Boolean> ports = new LinkedHashMap<>();
    Enumeration<?> ids = CommPortIdentifier.getPortIdentifiers();
    while (ids.hasMoreElements())
    {
      CommPortIdentifier id = (CommPortIdentifier) ids.nextElement();
      if (id.getPortType() == CommPortIdentifier.PORT_SERIAL)
        ports.put(id.getName(), !id.isCurrentlyOwned());
    }
    return ports;
  }

  /** Opens the port at 9600 8N1 with a receive timeout of timeout ms. */
  public static SerialPort openSerialPort(String name, int timeout) throws Exception
  {
    // The same timeout, in ms, bounds the wait to open the port and each read.
    SerialPort sp = (SerialPort) CommPortIdentifier.getPortIdentifier(name).open(CommPortUtil.class.getName(), timeout);
    sp.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
    sp.enableReceiveTimeout(timeout);
    log.info("打开串口:" + name);
    return sp;
  }

  public static void send(SerialPort sp, byte[] frame) throws Exception
  {
    OutputStream os = sp.getOutputStream();
    os.write(frame);
    // Flushed so the whole frame is out before the reply is read.
    os.flush();
    log.debug("S:" + HexUtil.hexEnc(frame));
  }

  /** Sends the frame, then reads until rBuf is full or timeout ms have passed; returns the count read. */
  public static int sendAndRecv(SerialPort sp, byte[] frame, byte[] rBuf, int timeout) throws Exception
  {
    send(sp, frame);
    InputStream is = sp.getInputStream();
    final long end = System.currentTimeMillis() + timeout;
    int len = 0;
    // Each read gets only the time left, so the call waits about timeout ms in all, not timeout
    // per read. With 1000 ms and a first read ending after 400 ms, the next read gets about 600.
    for (long left = timeout; len < rBuf.length && left > 0; left = end - System.currentTimeMillis())
    {
      sp.enableReceiveTimeout((int) left);
      len += is.read(rBuf, len, rBuf.length - len);
    }
    // The count can be less than rBuf.length; the caller checks it.
    return len;
  }
}
