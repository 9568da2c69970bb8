package jk.utils;

public class CRC16
{
  /**
   * Writes the Modbus CRC-16 (start 0xFFFF, reflected polynomial 0xA001) of all but the last two
   * bytes into those two, low byte first.
   */
  public static void pad_modbus_crc16(byte[] buf)
  {
    int crc = 0xffff;
    // Needs at least two bytes; with exactly two, the CRC of nothing, 0xFFFF, is written.
    for (int i = 0; i < buf.length - 2; i++)
    {
      // Masked because a byte widens with its sign.
      crc ^= buf[i] & 0xff;
      for (int b = 0; b < 8; b++)
        crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xa001 : crc >>> 1;
    }
    buf[buf.length - 2] = (byte) crc;
    buf[buf.length - 1] = (byte) (crc >>> 8);
  }
}
