/*
 * Stand-in for the heating substation's RS485 bus (a device, not rebuilt): the controller units
 * 1..N and the flow meters that jk.JkSlaver polls, answering the bus frames from a small state of
 * its own. Frames with a bad CRC are ignored; one line is printed per frame answered and per clock.
 *
 * java device.BusStandIn SERIAL_PATH UNITS [LLJ_META]   (LLJ_META as -DlljMeta, e.g. 1:12,0:13.1)
 */
package device;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jk.utils.CRC16;
import jk.utils.HexUtil;

public class BusStandIn
{
  public static void main(String[] args) throws Exception
  {
    final int units = Integer.parseInt(args[1]);
    final Map<Integer, Integer> meterTypes = new HashMap<>();
    Matcher m = Pattern.compile("([0-9]+):([0-9]+)(\\.([0-9]+))?").matcher(args.length > 2 ? args[2] : "");
    while (m.find())
      meterTypes.put(Integer.parseInt(m.group(2)), m.group(4) == null ? 0 : Integer.parseInt(m.group(4)));
    final boolean[] softOn = new boolean[units + 1];
    try (RandomAccessFile bus = new RandomAccessFile(args[0], "rw"))
    {
      byte[] f = new byte[8];
      int n = 0;
      while (true)
      {
        while (n < 2)
          f[n++] = bus.readByte();
        final int addr = f[0] & 0xff, fc = f[1] & 0xff;
        final int len = addr == 0 || fc == 0x40 || fc == 0x41 ? 4 : fc == 0x50 ? 6 : fc == 0x04 ? 8 : 0;
        while (n < len)
          f[n++] = bus.readByte();
        final byte[] frame = Arrays.copyOf(f, len), crc = frame.clone();
        if (len > 0)
          CRC16.pad_modbus_crc16(crc);
        if (len == 0 || !Arrays.equals(frame, crc))
        {
          System.arraycopy(f, 1, f, 0, --n);
          continue;
        }
        n = 0;
        ByteBuffer r = ByteBuffer.allocate(28).put(f[0]);
        if (addr == 0)
        {
          System.out.println("clock " + fc);
          continue;
        }
        else if (fc == 0x04 && meterTypes.containsKey(addr))
        {
          // Flow: the meter's address + 0.5 m3/h, a float (type 0) or hundredths (type 1).
          final float flow = addr + 0.5f;
          r.put((byte) 4).put((byte) 4).putInt(meterTypes.get(addr) == 1 ? Math.round(flow * 100) : Float.floatToIntBits(flow));
          r.putShort((short) 0);
        }
        else if (addr > units)
          continue;
        else if (fc == 0x40)
        {
          // Status word: on/off switch (bit 12) on, software switch (bit 11); readings u*100+k.
          r.putShort((short) (0x1000 | (softOn[addr] ? 0x800 : 0)));
          for (int k = 1; k <= 12; k++)
            r.putShort((short) (addr * 100 + k));
          r.put((byte) (40 + addr));
        }
        else if (fc == 0x41)
        {
          softOn[addr] = !softOn[addr];
          r.put(f[1]).put((byte) (softOn[addr] ? 1 : 0));
        }
        else if (fc == 0x50)
          r.put(f[1]).putShort((short) (addr * 10 + ((f[2] & 0xff) - 0x40) / 2));
        else
          continue;
        final byte[] reply = Arrays.copyOf(r.array(), r.position());
        if (fc == 0x04)
          CRC16.pad_modbus_crc16(reply);
        bus.write(reply);
        System.out.println(HexUtil.hexEnc(frame) + " -> " + HexUtil.hexEnc(reply));
      }
    }
  }
}
