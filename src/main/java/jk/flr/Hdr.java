package jk.flr;

import java.util.Calendar;

import jk.slave.Rs485Server;

/**
 * Header of a monthly data file: a 0x40-byte header, then one record of rlen bytes per cycle from
 * the start of the month.
 */
public class Hdr
{
  public static final int SIZE = 0x40;
  public final int[] meta;
  public final String name;
  /** Record length: the sum of |meta|; a negative entry is that many reserved bytes. */
  public int rlen;
  public long btime;
  /**
   * In milliseconds, since calRecordId divides a millisecond span by it.
   */
  public int cycle = Rs485Server.CYCLE;

  public Hdr(int[] meta, String name)
  {
    this.meta = meta;
    this.name = name;
    for (int m : meta)
      rlen += Math.abs(m);
  }

  /** Cycles from the start of time's month, local time. */
  public static int calRecordId(long time, Hdr hdr)
  {
    // Uses the default time zone, so the same instant can get another id on a host in another
    // zone.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(time);
    cal.set(Calendar.DAY_OF_MONTH, 1);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    // With cycle 6000, one day into the month gives 86400000 / 6000 = 14400.
    return (int) ((time - cal.getTimeInMillis()) / hdr.cycle);
  }

  public static long calRecordAddr(int id, Hdr hdr)
  {
    // The long cast keeps id * rlen from overflowing int; id 14400 and rlen 48 give 64 + 691200 =
    // 691264.
    return SIZE + (long) id * hdr.rlen;
  }
}
