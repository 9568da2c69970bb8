/*
 * End-to-end tests of the running program. Once per class, start() launches its own redis-server
 * and a socat-linked BusStandIn process with two units. It then writes etc/slave.json, clears dat
 * and runs JkSlaver.main. Each test polls the shared site, the Redis keys or the data files until
 * the expected state appears. All tests share one program, so each one leaves the units and stored
 * values as it found them.
 */
package jk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jk.redis.Updator;
import jk.slave.Jxkz;
import jk.slave.Rs485Server;
import jk.slave.SlaveSite;
import jk.sp.Formular;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/** The program as it starts: etc/slave.json in the working folder, a bus of 2 units, its own redis-server. */
public class JkSlaverTest
{
  /**
   * BusStandIn's output: one line per answered frame and one "clock N" line per broadcast.
   */
  static File busLog;
  static SlaveSite site;
  /** Unit 1's record as the stand-in's readings give it: status, 101..112 with 1.7 "A:2" and 1.9 in qszl, valve, no flow; set values. */
  static final int[] unit1 = { 0x1801, 101, 102, 103, 104, 105, 106, 26, 108, -2, 110, 111, 112, 41, 0, 10, 11, 12, 13, 14, 15, 16 };

  @BeforeClass
  public static void start() throws Exception
  {
    Rig.redis();
    String a = new File(Rig.tmp, "a").getPath();
    busLog = Rig.bus(a, 2, "");
    // com is the socat link, and the two area names match the two units on the bus.
    FileUtils.writeStringToFile(new File("etc/slave.json"), "{\"code\":\"T1\",\"name\":\"test\",\"com\":\"" + a
        + "\",\"areaNames\":[\"a\",\"b\"],\"areaType\":[1,2],\"rxm\":{\"1.7\":\"A:2\"},\"qszl\":[\"1.9\"],\"datDir\":\"dat\"}", "utf8");
    FileUtils.deleteDirectory(new File("dat"));
    JkSlaver.main(new String[0]);
    site = JkSlaver.site;
  }

  @Test
  public void mirrorsSettingsAndLiveDataInRedis() throws Exception
  {
    // Waits for the first upload. 207 is BusStandIn's seventh reading of unit 2, which is 2*100+7.
    Rig.await(15000, () -> "207".equals(Rig.redis(j -> j.get("fzsj:t1:hy10"))));
    String json = Rig.redis(j -> j.hget("fzsd:t1", "slave.json"));
    assertEquals("T1", JkSlaver.jsonMapperMini.readTree(json).get("code").asText());
    assertEquals("110", Rig.redis(j -> j.get("fzsj:t1:gw10")));
    assertEquals("-2", Rig.redis(j -> j.get("fzsj:t1:hy21")));
    assertTrue(Rig.redis(j -> j.hexists("fzlive", "t1")));
    // Redis stops for longer than an upload period; once it is back, live data is uploaded again
    // (the saved keys keep their expiry time, so a ttl over 55 s means a new upload)
    Rig.redis(j -> {
      // Redis runs with --save "", so only this explicit save keeps the keys, with their expiry,
      // across the restart.
      j.save();
      return j.shutdown();
    });
    Thread.sleep(6000);
    // It restarts on the same port and folder, so the pool's URL still works and the dump is
    // reloaded.
    Rig.startRedis();
    Rig.await(15000, () -> Rig.redis(j -> j.ttl("fzsj:t1:ll10")) > 55);
  }

  @Test
  public void fixedReadsFillTheSiteAndStoppedUnitsAreSwitchedOn() throws Exception
  {
    // BusStandIn starts with every software switch off, so this waits for the program to switch
    // both units on.
    Rig.await(20000, () -> site.sOn[0] && site.sOn[1]);
    assertTrue(site.hOn[0]);
    // Indexes 0..13 hold what the status reply carries: the status word, 12 readings and the byte
    // 41 (40+1). The set values after them come later.
    assertArrayEquals(Arrays.copyOf(unit1, 14), Arrays.copyOf(site.zl[0], 14));
    assertEquals(207, site.zl[1][7]);
  }

  @Test
  public void unitIsSwitchedOffInItsJxjhPeriodAndOnAfter() throws Exception
  {
    Rig.await(20000, () -> site.sOn[1]);
    final String from = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(new Date(System.currentTimeMillis() - 60000));
    // The plan starts a minute ago and lasts 600 minutes, longer than any wait here.
    Rig.redis(j -> j.hset("fzsd:t1", "jxjh", "2=" + from + "/P600M"));
    Rig.await(30000, () -> !site.sOn[1]);
    assertTrue(site.sOn[0]);
    Rig.redis(j -> j.hset("fzsd:t1", "jxjh", ""));
    Rig.await(30000, () -> site.sOn[1]);
  }

  @Test
  public void remoteCommandReachesTheUnitAndItsReplyIsPublished() throws Exception
  {
    Rig.await(20000, () -> site.sOn[0]);
    final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    final JedisPubSub sub = new JedisPubSub()
    {
      @Override
      public void onMessage(String channel, String message)
      {
        replies.add(message);
      }
    };
    // subscribe blocks until unsubscribe, so it runs on its own thread.
    new Thread(() -> Rig.redis(j -> {
      j.subscribe(sub, "fzkzjg:t1");
      return null;
    })).start();
    // Pub/sub keeps no history, so a reply published before the subscription is live would be
    // lost.
    Rig.await(5000, sub::isSubscribed);
    // Unit 1's switch-toggle frame, hex-encoded as the listener expects.
    final String cmd = Hex.encodeHexString(Formular.encZlKgReq((byte) 1));
    // This goes to another station's channel and must bring no reply, so the next reply polled
    // belongs to the t1 command.
    Rig.redis(j -> j.publish("fzkz:other", cmd));
    Rig.redis(j -> j.publish("fzkz:t1", cmd));
    // BusStandIn answers with the address, the function and the switch state after toggling, with
    // no CRC. 01 41 00 means the switch is now off.
    assertEquals("014100", replies.poll(20, TimeUnit.SECONDS));
    assertFalse(JkSlaver.rs485Server.isKztStarted(1));
    Rig.await(20000, () -> !site.sOn[0]);
    Rig.redis(j -> j.publish("fzkz:t1", cmd));
    assertEquals("014101", replies.poll(20, TimeUnit.SECONDS));
    assertTrue(JkSlaver.rs485Server.isKztStarted(1));
    sub.unsubscribe();
    Rig.await(20000, () -> site.sOn[0]);
  }

  @Test
  public void setValuesOfTheUnitsReachRedis() throws Exception
  {
    for (int s = 0; s < 7; s++)
    {
      // The field is sv_cd[s] followed by unit number 1. BusStandIn answers unit 1's set-value
      // reads with 1*10 plus an offset from the request, giving 10..16.
      final String field = Rs485Server.sv_cd[s] + 1, value = "" + (10 + s);
      Rig.await(40000, () -> value.equals(Rig.redis(j -> j.hget("fzsd:t1", field))));
    }
  }

  @Test
  public void slaveJsonAndSetValuesRoundTripThroughRedis() throws Exception
  {
    File up = new File(Rig.tmp, "up.json"), down = new File(Rig.tmp, "down/slave.json");
    assertFalse(Updator.downloadSlaveFromRedis("NONE", down));
    FileUtils.writeStringToFile(up, "{\"code\":\"RT\"}", "utf8");
    assertTrue(Updator.uploadSlaveToRedis("RT", up));
    assertTrue(Updator.downloadSlaveFromRedis("rt", down));
    assertEquals("{\"code\":\"RT\"}", FileUtils.readFileToString(down, "utf8"));
    // the values the stand-in's units hold, so that the running program is not disturbed
    int[][] sv = { { 10, 11, 12, 13, 14, 15, 16 }, { 20, 21, 22, 23, 24, 25, 26 } };
    Updator.save_jz_sdz_redis(sv);
    assertArrayEquals(sv, Updator.read_jz_sdz_redis(2));
  }

  @Test
  public void clockIsBroadcastToTheBus() throws Exception
  {
    Assume.assumeTrue(Rs485Server.calClock(null) != 0);
    Rig.await(15000, () -> {
      try
      {
        return FileUtils.readFileToString(busLog, "utf8").contains("clock " + Rs485Server.calClock(null));
      }
      catch (Exception e)
      {
        return false;
      }
    });
  }

  @Test
  public void eachRoundIsSavedToTheUnitsMonthlyFile() throws Exception
  {
    Rig.await(40000, () -> site.sv[0][6] == 16 && site.sOn[0]);
    Rig.await(15000, () -> Arrays.equals(unit1, record(site.zlTime[0])));
    try (DataInputStream in = new DataInputStream(new FileInputStream(file(site.zlTime[0]))))
    {
      in.readLong();
      assertEquals(6000, in.readInt());
      // The record length is 48: 21 shorts, one single byte and 5 reserved bytes, so 42+1+5.
      assertEquals(48, in.readShort());
      // The fixed part is 15 bytes (8+4+2+1). With 23 meta entries, 64-15-23 leaves 26 name bytes.
      byte[] meta = new byte[in.readByte()], name = new byte[0x40 - 15 - meta.length];
      in.readFully(meta);
      in.readFully(name);
      assertEquals(-5, meta[22]);
      // trim drops the zero padding, because String.trim removes every char up to U+0020.
      assertEquals("T1:test", new String(name, StandardCharsets.UTF_8).trim());
    }
  }

  static File file(long t)
  {
    return new File("dat", String.format("T1-01-%1$tY%1$tm.r30", t));
  }

  /** The 22 values of unit 1's record for time t: (t - start of month) / 6000 records of 48 bytes after the header. */
  static int[] record(long t)
  {
    // Start of t's month in the system zone, computed the same way as Hdr.calRecordId.
    long month = Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS)
        .toInstant().toEpochMilli();
    int[] vals = new int[22];
    try (RandomAccessFile f = new RandomAccessFile(file(t), "r"))
    {
      // For example, 10 minutes into the month: 600000/6000 gives record 100, which sits at 64 +
      // 100*48 = 4864.
      f.seek(0x40 + (t - month) / 6000 * 48);
      for (int i = 0; i < vals.length; i++)
        vals[i] = i == 13 ? f.readUnsignedByte() : f.readShort();
    }
    catch (Exception e)
    {
      // A missing or short file gives null, so the await above simply polls again.
      return null;
    }
    return vals;
  }
}
