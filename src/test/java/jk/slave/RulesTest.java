/*
 * Unit tests with no bus or Redis. They check Jxkz maintenance plans at fixed times, SlaveSite
 * averages over areas of given types, and the per-unit records RunDat_tmp and SlaveSite_tmp built
 * from a site.
 */
package jk.slave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** jxjh plans, site averages, one unit's run record. */
public class RulesTest
{
  static long at(String time) throws Exception
  {
    // Times of day on the plans' day, parsed in the local zone.
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse("2021-01-26T" + time).getTime();
  }

  @Test
  public void jxjhPlanCoversItsUnitsInTheFinePartOfEachCycleUntilTheEnd() throws Exception
  {
    String plan = "1=2021-01-26T18:55/P5M/P15M/2021-01-26T19:30";
    // Unit 1's plan runs from 18:55 with P5M and P15M and ends at 19:30. 19:17 is covered and
    // 19:02 is not. Times before the start or after the end are not covered, and neither is unit
    // 2.
    assertTrue(Jxkz.isInJxsd(plan, 1, at("19:17")));
    assertFalse(Jxkz.isInJxsd(plan, 1, at("19:02")));
    assertFalse(Jxkz.isInJxsd(plan, 1, at("18:50")));
    assertFalse(Jxkz.isInJxsd(plan, 1, at("19:35")));
    assertFalse(Jxkz.isInJxsd(plan, 2, at("19:17")));
    // A bare start time covers nothing, and so does a start that is not a time.
    assertFalse(Jxkz.isInJxsd("1=2021-01-26T18:55", 1, at("19:17")));
    assertFalse(Jxkz.isInJxsd("1=yesterday/P5M", 1, at("19:17")));
  }

  @Test
  public void setJxjhKeepsTheTextAfterTheArrowAndIgnoresNull() throws Exception
  {
    String from = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(new Date(System.currentTimeMillis() - 60000));
    // Only the text after "=>" is used, here a plan for unit 9 that began a minute ago.
    Jxkz.setJxjh("old=>9=" + from + "/P600M");
    // null keeps the earlier plan, while an empty string clears it.
    Jxkz.setJxjh(null);
    assertTrue(Jxkz.isInJxsd(9));
    Jxkz.setJxjh("");
    assertFalse(Jxkz.isInJxsd(9));
  }

  @Test
  public void jxkzMainPrintsThePlanTable() throws Exception
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try
    {
      Jxkz.main(new String[0]);
    }
    finally
    {
      System.setOut(out);
    }
    String[] lines = buf.toString("UTF-8").split("\n");
    assertEquals(200, lines.length);
    assertEquals("0 2021-01-26T19:40\tfalse\t1=2021-01-26T18:55/P5M/P15M/2021-01-26T19:30", lines[0]);
  }

  static SlaveSite site(int[] types, int col, int... vals)
  {
    SlaveSite site = new SlaveSite();
    site.setAreaNames(new String[types.length]);
    site.areaType = types;
    for (int i = 0; i < vals.length; i++)
      site.zl[i][col] = vals[i];
    return site;
  }

  @Test
  public void siteAveragesFollowAreaTypesAndLeaveOutReadingsBelowTen()
  {
    int[] types = { 1, 2, 1 };
    // The area types are 1,2,1. Gw1 averages the type-1 areas, drops 5 as below ten and gives 50.
    // Hy1 gives the type-2 area's 60. Hw1 averages 30 and 40 to 35, and Gy1 averages 20 and 40 to
    // 30.
    assertEquals(50, site(types, 10, 50, 70, 5).calGw1());
    assertEquals(60, site(types, 7, 30, 60, 40).calHy1());
    assertEquals(35, site(types, 12, 30, 40, 5).calHw1());
    assertEquals(30, site(types, 8, 20, 9, 40).calGy1());
    // When a single area's reading is below ten, that reading itself comes back.
    assertEquals(7, site(new int[] { 2 }, 10, 7).calGw1());
    assertEquals(8, site(new int[] { 1 }, 7, 8).calHy1());
  }

  @Test
  public void runRecordHoldsOneUnitWithItsErrorBits()
  {
    SlaveSite site = site(new int[] { 1, 1 }, 1, 11, 22);
    site.code = "S";
    site.name = "N";
    site.areaNames = new String[] { "a", "b" };
    // -1 in column 0 of unit 2 sets the SxD bit in its error code.
    site.zl[1][0] = -1;
    site.zl[1][14] = 33;
    RunDat_tmp rd = new RunDat_tmp(2, site);
    assertEquals("S_2", rd.code);
    assertArrayEquals(new int[] { 22 }, rd.LlS2);
    assertEquals(33, rd.LlS1);
    assertTrue(RunDat_tmp.SxD.isSet(rd.ErrCodeS1));
    assertEquals(0, RunDat_tmp.Dmps.getValue(rd.ErrCodeS1));
    assertFalse(RunDat_tmp.SxD.isSet(new RunDat_tmp(1, site).ErrCodeS1));
    RunDat_tmp read = new RunDat_tmp();
    read.time = rd.time;
    // An empty record with the same time gives the same hash.
    assertEquals(rd.hashCode(), read.hashCode());
    // dmps is static, so finally resets it for the other tests.
    Rs485Server.dmps = true;
    try
    {
      assertEquals(2, RunDat_tmp.Dmps.getValue(new RunDat_tmp(1, site).ErrCodeS1));
    }
    finally
    {
      Rs485Server.dmps = false;
    }
    SlaveSite_tmp st = new SlaveSite_tmp(2, site);
    assertEquals("S_2", st.code);
    // The name joins the site name and the unit's area name with a colon.
    assertEquals("N:b", st.name);
  }
}
