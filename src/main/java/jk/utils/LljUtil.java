package jk.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.comm.SerialPort;

import jk.slave.Rs485Server;
import jk.sp.CommPortUtil;

/** 流量计读取; both meter types return the flow in tenths of m3/h. */
public class LljUtil
{
  /** MBmag meters send an IEEE-754 float in m3/h. */
  public static int tx485_read_SsLl_MBmag(SerialPort serialPort, byte addr) throws Exception
  {
    // Tenths, rounded: 12.5 m3/h gives 125.
    return Math.round(Float.intBitsToFloat(read_SsLl(serialPort, addr)) * 10);
  }

  /** P2 meters send a 32-bit integer in hundredths of m3/h. */
  public static int tx485_read_SsLl_P2(SerialPort serialPort, byte addr) throws Exception
  {
    // Integer division truncates: 1350 hundredths give 135.
    return read_SsLl(serialPort, addr) / 10;
  }

  // Reply: addr 04 04 d0 d1 d2 d3 crc crc
  static int read_SsLl(SerialPort serialPort, byte addr) throws Exception
  {
    final byte[] sBuf = Rs485Server.encSsLl(addr), rBuf = new byte[9];
    final int len = CommPortUtil.sendAndRecv(serialPort, sBuf, rBuf, 1000);
    // The copy gets the CRC computed over the first seven bytes, so it equals rBuf only when the
    // received CRC matches.
    final byte[] crc = Arrays.copyOf(rBuf, rBuf.length);
    CRC16.pad_modbus_crc16(crc);
    if (len < rBuf.length || rBuf[0] != addr || !Arrays.equals(crc, rBuf))
      throw new IOException(String.format("流量计读取异常:S[%s],R[%s]", HexUtil.hexEnc(sBuf),
          HexUtil.hexEnc(Arrays.copyOf(rBuf, len))));
    // Bytes 3 to 6, big-endian.
    return ByteBuffer.wrap(rBuf, 3, 4).getInt();
  }
}
