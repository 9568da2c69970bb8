/*
 * Builds a one-area snapshot of runtime data from a SlaveSite. S2 arrays hold that area's row
 * values, and S1 fields hold either the row's other columns or averages across areas. ErrCodeS1
 * packs an offline flag and a status field into bit ranges through BitField constants. Equality
 * compares time only, and hashCode buckets time by cycle.
 */
package jk.slave;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import org.apache.commons.lang.BitField;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class RunDat_tmp implements Serializable
{

  public RunDat_tmp()
  {
    cycle=5000;
  }
  public int count;
  /** 数据所属代号,为 fzdm_MCU序号 形式.*/
  public String code;
  public int bpqKG=0;
  public long time;
  public long time_local;
  public long id;
  public long addr;
  public int cycle;
  public int CtrlPlS1;
  public int CtrlPlS2[];//依实际采集到的集装(分站)数量
  public int BsBpqFlag[]=new int[2];
  public int ErrCodeS1;
  public int ErrCodeS2[];//依实际采集到的集装(分站)数量
  public int Sw;
  public int GsWdS1;
  public int HsWdS1[];
  public int GsYlS1,HsYlS1,LlS1, SbDlS1;
  public int GsWdS2[],HsWdS2[],GsYlS2[],HsYlS2[],LlS2[],SbDlS2[];//依实际采集到的集装数量

  /**
   * A single area returns its value directly. Otherwise column 10 is averaged over type-1 areas
   * whose value is at least 10, so values 20, 5 and 30 give 25. If none qualify, the last value
   * read is returned, or 0.
   */
  public int calGw1(SlaveSite site){
    if(site.areaCount==1)
      return site.zl[0][10];
    int sum=0,val=0,cnt=0;
    for(int i=0;i<site.areaCount;i++)
    {
      if(site.areaType[i]==1)
      {
        val=site.zl[i][10];
        if(val>=10){sum+=val;cnt++;}
      }
    }
    if(cnt>0)
      val=sum/cnt;
    return val;
  }
  /**
   * Same rule as calGw1, using column 7 of type-2 areas.
   */
  public int calHy1(SlaveSite site)
  {
    if(site.areaCount==1)return site.zl[0][7];
    int sum=0,val=0,cnt=0;
    for(int i=0;i<site.areaCount;i++)
    {
      if(site.areaType[i]==2)
      {
        val=site.zl[i][7];
        if(val>=10)
        {sum+=val;cnt++;}
      }
    }
    if(cnt>0) val=sum/cnt;
    return val;
  }
  /**
   * Same rule as calGw1, using column 8 of type-1 areas.
   */
  public int calGy1(SlaveSite site)
  {
    if(site.areaCount==1)return site.zl[0][8];
    int sum=0,val=0,cnt=0;
    for(int i=0;i<site.areaCount;i++)
    {
      if(site.areaType[i]==1)
      {
        val=site.zl[i][8];
        if(val>=10)
        {sum+=val;cnt++;}
      }
    }
    if(cnt>0) val=sum/cnt;
    return val;
  }
  public RunDat_tmp(int mcu,SlaveSite site)
  {
    count=1;
    code=site.code+"_"+mcu;
    // mcu is 1-based, so mcu 1 reads row 0.
    int  idx=mcu-1;
    CtrlPlS2=new int[]{site.zl[idx][3]};
    SbDlS2=new int[]{site.zl[idx][5]};
    GsWdS2=new int[]{site.zl[idx][11]};
    HsWdS2=new int[]{site.zl[idx][12]};
    GsYlS2=new int[]{site.zl[idx][8]};
    HsYlS2=new int[]{site.zl[idx][9]};
    LlS2=new int[]{site.zl[idx][1]};
    // count is 1, so this holds a single zero code.
    ErrCodeS2=new int[count];
    
    CtrlPlS1=site.zl[idx][2];
    SbDlS1=site.zl[idx][4];
    GsWdS1=calGw1(site);
    HsWdS1=new int[]{HsWdS2[0]};
    GsYlS1=calGy1(site);
    HsYlS1=calHy1(site);
    LlS1=site.zl[idx][14];
    
    ErrCodeS1=0;
    // A row status of -1 sets bit 14.
    if(site.zl[idx][0]==-1)
      ErrCodeS1=SxD.set(ErrCodeS1);
    // Writes 2 or 0 into bits 16 and 17.
    if(Rs485Server.dmps)
    { ErrCodeS1=Dmps.setValue(ErrCodeS1, 2);}
    else{ ErrCodeS1=Dmps.setValue(ErrCodeS1, 0);}
    cycle=5000;
    time=site.zlTime[idx];
  }
  public void reset()
  {
  }
  /**
   * setValue shifts the value into bits 16 and 17, so 2 becomes 0x20000.
   */
  public static final BitField Dmps=new BitField(3<<16);
  public static final BitField SxD=new BitField(1 <<14);

  @JsonIgnore
  public boolean isValid()
  {
    return true;
  }
  public String toString()
  {
    ToStringBuilder ts=new ToStringBuilder(this);
    ts.append(time);
    // Shifting by 14 moves the SxD bit to bit 0, with the Dmps bits above it.
    ts.append(ErrCodeS1>>14);ts.append(Integer.toHexString(ErrCodeS1));
    return ts.toString();
  }
  @Override
  public int hashCode()
  {
    HashCodeBuilder hcb = new HashCodeBuilder(17, 37);
    // Equal times give equal hashes, which keeps this consistent with equals. cycle must be
    // non-zero.
    hcb.append(time/cycle);
    return hcb.toHashCode();
  }
  @Override
  public boolean equals(Object obj)
  {
    if (obj == null)
    {
      return false;
    }
    if (obj == this)
    {
      return true;
    }
    if (obj.getClass() != getClass())
    {
      return false;
    }
    RunDat_tmp tgtObj = (RunDat_tmp) obj;
    return new EqualsBuilder().append(time, tgtObj.time).isEquals();
  }
}
