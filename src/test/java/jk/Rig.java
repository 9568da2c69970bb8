package jk;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import jk.redis.Updator;
import jk.slave.SlaveSite;

import redis.clients.jedis.Jedis;

/** Test rig: its own redis-server, socat pty pairs and the bus stand-in, on loopback and temporary paths. */
public class Rig
{
  public static File tmp;
  private static final List<Process> procs = new ArrayList<>();
  private static String[] redisCmd;

  /** Starts redis-server once and points -DredisUrl at it, with a password and a db number. */
  public static synchronized void redis() throws Exception
  {
    // tmp also marks that the server runs; synchronized so all test classes share one server.
    if (tmp != null)
      return;
    tmp = Files.createTempDirectory("jk").toFile();
    Runtime.getRuntime().addShutdownHook(new Thread(() -> procs.forEach(Process::destroy)));
    int port;
    // Port 0 lets the OS pick a free port.
    try (ServerSocket s = new ServerSocket(0))
    {
      port = s.getLocalPort();
    }
    // --save "" turns off automatic snapshots; the restart test writes one with SAVE into --dir.
    redisCmd = new String[] { "redis-server", "--port", "" + port, "--bind", "127.0.0.1", "--save", "", "--dir",
        tmp.getPath(), "--requirepass", "pw" };
    // Password pw and database 3, in the form RedisUtil.CreateJedisPool reads.
    System.setProperty("redisUrl", "redis://pw@127.0.0.1:" + port + "/3");
    startRedis();
  }

  /** Starts redis-server, again after a stop on the same port and folder, and waits until it answers. */
  public static void startRedis() throws Exception
  {
    start(new File(tmp, "redis.log"), redisCmd);
    // Errors while the server is still coming up count as not ready.
    await(10000, () -> {
      try
      {
        return redis(j -> j.ping()) != null;
      }
      catch (Exception e)
      {
        return false;
      }
    });
  }

  /** A socat pty pair: the program's end at a, the stand-in with units and meters at the other; returns its output file. */
  public static File bus(String a, int units, String llj) throws Exception
  {
    final String name = new File(a).getName();
    final File b = new File(tmp, name + ".bus"), log = new File(tmp, name + ".log");
    // raw,echo=0 passes bytes unchanged and echoes nothing back to the sender.
    start(new File(tmp, name + ".socat"), "socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b);
    await(5000, () -> new File(a).exists() && b.exists());
    // A separate JVM on this classpath, so it uses this build's CRC16 and HexUtil.
    start(log, new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
        System.getProperty("java.class.path"), "device.BusStandIn", b.getPath(), "" + units, llj);
    return log;
  }

  private static void start(File log, String... cmd) throws Exception
  {
    // Output and errors go to one log file per process.
    procs.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start());
  }

  public static SlaveSite site(String json) throws Exception
  {
    return JkSlaver.jsonMapperFmt.readValue(json, SlaveSite.class);
  }

  public static <T> T redis(Function<Jedis, T> call)
  {
    try (Jedis j = Updator.getJedis())
    {
      return call.apply(j);
    }
  }

  public static void await(long ms, BooleanSupplier done) throws InterruptedException
  {
    // Checks every 200 ms; exceptions thrown by done are not caught.
    for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); Thread.sleep(200))
      assertTrue("timed out", System.currentTimeMillis() < end);
  }
}
