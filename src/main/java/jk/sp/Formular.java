package jk.sp;

import jk.utils.CRC16;

public class Formular
{
  /** 开关请求: addr 41 crc crc; the unit toggles its software switch. */
  public static byte[] encZlKgReq(byte addr)
  {
    // The two zero bytes are room for the CRC filled in below.
    final byte[] buf = { addr, 0x41, 0, 0 };
    CRC16.pad_modbus_crc16(buf);
    return buf;
  }
}
