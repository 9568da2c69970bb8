/*
 * Turns bytes into lowercase hex text for the bus log lines.
 */
package jk.utils;

import org.apache.commons.codec.binary.Hex;

public class HexUtil
{
  // 日志用的十六进制文本
  public static String hexEnc(byte[] buf)
  {
    return Hex.encodeHexString(buf);
  }
}
