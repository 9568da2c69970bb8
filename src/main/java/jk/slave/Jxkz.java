/*
 * Holds the current fine-control schedule string and a per-area bit flag word. isInJxsd decides
 * whether an area is inside the "on" part of that schedule at a given time. setJxjh is fed from
 * Redis by Updator. main only prints test results for a sample schedule.
 */
package jk.slave;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jk.sp.CommPortUtil;

public class Jxkz
{
  public static void main(String[] args) throws ParseException
  {
    testIsInJxsd();
  }
  
  /**
   * Prints 100 one-minute steps from 19:40 for areas 0 and 1.
   */
  public static void testIsInJxsd() throws ParseException
  {
    SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.CHINA);
    String jxjh1="1=2021-01-26T18:55/P5M/P15M/2021-01-26T19:30";
        long n2=df1.parse("2021-01-26T19:40").getTime();
        for(int i=0;i<100;i++)
        {
          String ds=df1.format(new Date(n2+i*60*1000));
          boolean jx=isInJxsd(jxjh1, 0, n2+i*60*1000);
          System.out.printf("0 %s\t%s\t%s\n",ds,jx,jxjh1);
          System.out.printf("1 %s\t%s\t%s\n",ds,jx,isInJxsd(jxjh1, 1, n2+i*60*1000));
        }
  }

  static String dir=System.getProperty("user.dir");
  /**
   * Bit n holds the flag for area n.
   */
  static int jxtjbz=0;
  public static boolean isJxtj(int jzh)
  {
    // For example jxtjbz = 0b101 and jzh = 2 give bit 1, so the result is true.
    int bit=(jxtjbz>>>jzh)&0x01;
    return (bit==1);
  }
  public static String showJxtjbz()
  {
    // Only the low 8 bits are shown, as two hex digits.
    return String.format("%02x", (jxtjbz&0xff));
  }
  public static void clearJxtjbz(int jzh) {
    int m=~(1<<jzh);
    jxtjbz&=m;
  }
  public static void setJxtjbz(int jzh)
  {
    jxtjbz|=(1<<jzh);
  }
  private static String jxjh="";

  public static void setJxjh(String jxjhStr)
  {
    if(jxjhStr!=null)
    {
      // Text up to and including "=>" is dropped. For example "x=>1=..." becomes "1=...".
      int i=jxjhStr.indexOf("=>");
      String jxjh1=null;
      if(i>=0)
      {
        jxjh1=jxjhStr.substring(i+2);
      }else
      {
        jxjh1=jxjhStr;
      }
      // Stores and logs the value only when it changes.
      if(!jxjh1.equals(jxjh)) {
        jxjh=jxjh1;
        CommPortUtil.log.info("jxjh="+jxjh);
      }
    }
  }

        // 判定当前第jzh集装是否处在精细量化时段内.
  public static boolean isInJxsd(int jzh)
  {
    return isInJxsd(jxjh, jzh, System.currentTimeMillis());
  }
  public static boolean isInJxsd(int jzh,long nowts)
  {
    return isInJxsd(jxjh, jzh, nowts);
  }
  /* 
  jxjh 格式如: 1=2021-01-26T18:55/P5M/P15M/2021-01-26T19:30
  即 集装号=起始时间/精细量化时长/非精细时长/结束时间,后两节可省略
  */
  public static boolean isInJxsd(String jxjh,int jzh,long nowts)
  {
    if((jxjh==null)||("".equals(jxjh))) return false;
    // Splits into area list, start, on-minutes, optional off-minutes and optional end time.
    String[] parts=jxjh.split("=|/");long after,tzsc;
    try
    {
      SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm",Locale.CHINA);
      if(parts[0].indexOf(String.valueOf(jzh))<0) return false;//不包含当前集装
      after  =  nowts - df1.parse(parts[1]).getTime();//从起始点经过的毫秒数
      if(after<0) return false;//尚未开始
      if(parts.length>4)
      {//已过结束时间
      if(nowts>df1.parse(parts[4]).getTime())
        return false;}
      after   =after/60000;//换算为分钟
      // "P15M" becomes 15.
      tzsc=Integer.parseInt(parts[2].replaceAll("P([0-9]+)M", "$1"));
      if(parts.length>3)
      {
        long qdsc =Integer.parseInt(parts[3].replaceAll("P([0-9]+)M", "$1")); //运行非jx部分时长
        if(qdsc>0)
        {
          // The elapsed time is folded into the on-plus-off cycle. With start 18:55, P5M and P15M,
          // the time 19:15 gives 20 % 20 = 0, which is below 5, so the result is true.
          after  %=tzsc+qdsc;
        }//按整个周期取余
      }
    }catch(Exception e)
    {
      // Any parse error, including missing parts, yields false.
      CommPortUtil.log.warn("无效格式："+jxjh,e.getMessage());
      return false;
    }
    return after<tzsc;
  }

}
