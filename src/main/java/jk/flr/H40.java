package jk.flr;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Data file with a 0x40-byte header (see Hdr). */
public class H40
{
  /** Value i takes meta[i] bytes, big-endian; a negative entry is that many zero bytes. */
  public static byte[] encodeRecord(Hdr hdr, int[] vals)
  {
    // rlen is the sum of |meta|, so the puts below fill the buffer exactly; a fresh buffer is all
    // zeros.
    ByteBuffer buf = ByteBuffer.allocate(hdr.rlen);
    for (int i = 0; i < hdr.meta.length; i++)
    {
      if (hdr.meta[i] < 0)
        buf.position(buf.position() - hdr.meta[i]);
      for (int b = hdr.meta[i] - 1; b >= 0; b--)
        buf.put((byte) (vals[i] >> (8 * b)));
    }
    return buf.array();
  }

  /** btime(8) cycle(4) rlen(2) meta count(1) meta(1 each), then the name, cut or zero-padded. */
  public static void writeHeader(File file, Hdr hdr) throws IOException
  {
    ByteBuffer buf = ByteBuffer.allocate(Hdr.SIZE);
    buf.putLong(hdr.btime).putInt(hdr.cycle).putShort((short) hdr.rlen).put((byte) hdr.meta.length);
    for (int m : hdr.meta)
      buf.put((byte) m);
    byte[] name = hdr.name.getBytes(StandardCharsets.UTF_8);
    // A name longer than the space left is cut and unused bytes stay zero. More than 49 meta
    // entries overflow the header.
    buf.put(name, 0, Math.min(name.length, buf.remaining()));
    write(file, 0, buf.array());
  }

  public static void write(File file, long addr, byte[] buf) throws IOException
  {
    try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
    {
      // Mode rw creates the file when it is missing, and a write past its end extends it.
      raf.seek(addr);
      raf.write(buf);
    }
  }
}
