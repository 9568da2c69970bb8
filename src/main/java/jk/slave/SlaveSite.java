/*
 * Holds site configuration and per-area runtime arrays. Fields marked JsonIgnore are left out of
 * Jackson JSON. setAreaNames sets the area count and allocates every per-area array, so zl, sv,
 * zlTime and the flag arrays stay null until it is called. The calc methods average columns of zl
 * across areas, filtered by areaType.
 */
package jk.slave;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SlaveSite
{
  public String code="SLXQ";
  public String name="示例小区";
  @JsonIgnore
  public String myHost;
  public int httpPort=9999;
  public int udpPort=14001;
  public int wsktPort=14009;
  public String com;//串口
  @JsonIgnore
  public int areaCount=4;//分区数
  public String[] areaNames={"高区","中区","低区","哈动头"};//共4个区
  /**
   * Type 1 and type 2 select which areas calGw1/calGy1 and calHy1 average.
   */
  public int[] areaType= {2,2,1,1};
  @JsonIgnore
  public long[] zlTime;//各分区数据时间
  @JsonIgnore  
  public long cycle=6000L;
  public Map<String,String> rxm=new HashMap<>();
  public Set<String> qszl=new HashSet<>();
  @JsonIgnore
  public int[][] zl;//各分区运行数据
  @JsonIgnore
  public int[][] sv;
  public int calGw1()
  {
    // A single area returns its column 10 value directly. Otherwise only type-1 areas with a value
    // of at least 10 count. If none qualify, the last value read is returned, or 0.
    if(zl.length==1) return zl[0][10];
    int sum=0,val=0,cnt=0;
    for(int i=0;i<zl.length;i++)
      if(areaType[i]==1)
      {
        val=zl[i][10];
        if(val>=10){sum+=val;cnt++;}
      }
    
    if(cnt>0) val=sum/cnt;
    return val;
  }
  /**
   * Averages column 12 over all areas, skipping values below 10.
   */
  public int calHw1()
  {
    int sum=0,val=0,cnt=0;
    for(int i=0;i<zl.length;i++)
    {
      val=zl[i][12];
      if(val>=10){sum+=val;cnt++;}
    }
    
    if(cnt>0) val=sum/cnt;
    return val;
  }
  public int calHy1()
  {
    if(zl.length==1)return zl[0][7];
    int sum=0,val=0,cnt=0;
    for(int i=0;i<zl.length;i++)
      if(areaType[i]==2)
      {
        val=zl[i][7];
        if(val>=10){sum+=val;cnt++;}
      }
    
    if(cnt>0) val=sum/cnt;
    return val;
  }
  public int calGy1()
  {
    int sum=0,val=0,cnt=0;
    // Loops to areaCount rather than zl.length. After setAreaNames the two are equal.
    for(int i=0;i<areaCount;i++)
    {
      val=zl[i][8];
      if(val>=10){sum+=val;cnt++;}
    }
    if(cnt>0) val=sum/cnt;
    return val;
  }
  /**
   * meta gives the byte width of each saved value (15 zl columns, 7 set values, then 5 reserved
   * bytes) and lays out the data files; rdxs has 15 entries, one for each zl column.
   */
  public int[] meta=new int[]{2,2,2,2,2,2,2,2,2,2,2,2,2,1,2,2,2,2,2,2,2,2,-5};
  public int[] rdxs= {0,1,2,2,1,1,0,3,3,3,1,1,1,0,1};
  @JsonIgnore
  public boolean[] hOn,sOn,b1w,b2w;
  @JsonIgnore
  public boolean mcuOffline;
  public boolean hasQjLlj=true;
  public File webDir;
  public File datDir;
  
  public SlaveSite()
  {
    for(int m=1;m<=areaCount;m++)
      for(int i=7;i<=12;i++)
      {
        // Adds keys of the form "area.column" for columns 7 to 12, for example "1.8" maps to
        // "A:4".
        rxm.put(m+ "."+i,i==8?"A:4":"A:5");
      }
  }

  public String[] getAreaNames()
  {
    return areaNames;
  }

  public void setAreaNames(String[] areaNames)
  {
    this.areaNames = areaNames;
    this.areaCount=this.areaNames.length;
    // Resets every area type to 0 and replaces all data arrays with fresh zeroed ones.
    this.areaType=new int[areaCount];
    zl=new int[areaCount][15];
    zlTime=new long[areaCount];
    sv=new int[areaCount][7];
    hOn=new boolean[areaCount];
    sOn=new boolean[areaCount];
    b1w=new boolean[areaCount];
    b2w=new boolean[areaCount];
  }

 
  
}
