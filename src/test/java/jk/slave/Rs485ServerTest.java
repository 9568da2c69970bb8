/*
 * Runs Rs485Server directly on sites built from JSON. Each site has its own BusStandIn process and
 * data folder, and the tests check what polling writes into site.zl. The server thread is
 * interrupted after each test.
 */
package jk.slave;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;

import jk.JkSlaver;
import jk.Rig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The bus server on sites of their own, started as JkSlaver starts it. */
public class Rs485ServerTest
{
  Rs485Server server;

  @Before
  public void redis() throws Exception
  {
    Rig.redis();
  }

  @After
  public void stop()
  {
    server.interrupt();
  }

  SlaveSite start(String json) throws Exception
  {
    SlaveSite site = Rig.site(json);
    JkSlaver.fzdm = site.code;
    server = new Rs485Server(site, new File(Rig.tmp, site.code));
    server.start();
    return site;
  }

  @Test
  public void flowMetersFillTheFlowColumnsAndSilentOnesLeaveMinusOne() throws Exception
  {
    String a = new File(Rig.tmp, "llj").getPath();
    // BusStandIn maps meter 12 to type 0 (float) and meter 13 to type 1 (hundredths).
    Rig.bus(a, 1, "1:12,0:13.1");
    System.setProperty("lljMeta", "1:12,0:13.1,2:14");
    System.setProperty("timeout", "300");
    final SlaveSite site = start("{\"code\":\"T2\",\"com\":\"" + a + "\",\"areaNames\":[\"a\",\"b\"]}");
    System.clearProperty("timeout");
    // unit 2 and meter 14 don't answer; polling goes on past them
    Rig.await(30000, () -> site.zl[1][0] == -1 && site.zl[1][1] == -1 && site.zl[1][14] == 135);
    final long t = site.zlTime[0];
    Rig.await(30000, () -> site.zlTime[0] > t);
    System.clearProperty("lljMeta");
    // Meter 12 sends the float 12.5, and ×10 gives 125. Meter 13 sends 1350 hundredths, and /10
    // gives 135.
    assertEquals(125, site.zl[0][1]);
    assertEquals(135, site.zl[0][14]);
  }

  @Test
  public void findsTheBusPortWhenNoneIsSet() throws Exception
  {
    int n = 90;
    // NOFOLLOW_LINKS makes an existing socat link count as taken.
    while (Files.exists(Paths.get("/dev/ttyUSB" + n), LinkOption.NOFOLLOW_LINKS))
      n++;
    String a = "/dev/ttyUSB" + n;
    Rig.bus(a, 1, "");
    final SlaveSite site = start("{\"code\":\"T3\",\"areaNames\":[\"a\"]}");
    Rig.await(60000, () -> site.zl[0][1] == 101);
    assertEquals(a, server.com);
  }
}
