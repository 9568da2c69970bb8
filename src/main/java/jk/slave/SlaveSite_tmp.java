/*
 * Makes a one-area site description for a 1-based MCU address. Ports are copied from the site, the
 * code gets a "_addr" suffix, and the name gets the area's name appended.
 */
package jk.slave;

import java.util.HashSet;
import java.util.Set;

public class SlaveSite_tmp{
  public String code,name;
  public int httpPort,udpPort,wsktPort;
  public int areaCount=1;//分区数
  public String[] areaNames=new String[areaCount];
  public int[] dlMax;
  public int missLl;
  public int[] Psn_Dl;
  public int[] Fct_Dl;
  public Set<String> missRd=new HashSet<>();
 public SlaveSite_tmp(int mcuAddr,SlaveSite ss)
  {
    int  idx=mcuAddr-1;
    code=ss.code+"_"+mcuAddr;
    name=ss.name+":"+ss.areaNames[idx];
    httpPort=ss.httpPort;
    udpPort=ss.udpPort;
    wsktPort=ss.wsktPort;
    areaNames[0]=ss.areaNames[idx];
  }
}
