/*
 * Links the site's in-memory state to Redis over a Jedis pool that getJedis creates on first use.
 * startRedisService must run first: it creates the pool, starts the 5-second loop in run(), and
 * subscribes to the "fzkz:*" pattern. Each loop pass does two things. updateFzsd_zl writes the
 * site JSON to the hash "fzsd:<code>" and passes its "jxjh" field to Jxkz. up_zl_dat_redis then
 * pipelines runtime values under "fzsj:<code>:", most with a liveSecs expiry. Set values are read
 * from and saved to the same "fzsd" hash, each under a field named by a sv_cd entry plus the
 * 1-based area number.
 */
package jk.redis;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jk.JkSlaver;
import jk.slave.Jxkz;
import jk.slave.Rs485Server;
import jk.sp.CommPortUtil;
import jk.utils.RedisUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;

public class Updator implements Runnable
{
  public final static Logger redisLog = LoggerFactory.getLogger("redis");
  /**
   * Expiry in seconds for most runtime keys. Keys written with plain set ("jzs", "hwkg", "time")
   * do not expire.
   */
  public static int liveSecs = 60;
  private static JedisPool jedisPool;
  public static String jedisPoolStatus()
  {
    // Used in error logs and stored in the "fzlive" hash on each upload.
    return String.format("JedisPool=[Active:%d,Idle:%d,Waiter:%d]", jedisPool.getNumActive(), jedisPool.getNumIdle(), jedisPool.getNumWaiters());
  }
  
  public static Jedis getJedis()
  {
    // The pool is built only on the first call. Later calls reuse it.
    if (jedisPool == null)
    {
      String rdsUrl = System.getProperty("redisUrl", "redis://REDIS_PASSWORD@redis.example:6379/2");
      // A missing or non-numeric property gives 1000. Values below 1000 are raised to 1000, so
      // "500" becomes 1000.
      int tos = NumberUtils.toInt(System.getProperty("redisTimeoutMills"), 1000);
      if (tos < 1000) tos = 1000;
      try
      {
        jedisPool = RedisUtil.CreateJedisPool(rdsUrl, tos, 10, 4);
        redisLog.info("连接redis成功:" + rdsUrl);
      }
      catch (Exception e)
      {
        redisLog.error("连接redis异常", e);
      }
    }
    // The caller owns the returned connection and must close it. Every method here does so with
    // closeQuietly in a finally block.
    return jedisPool.getResource();
  }
  
  // 从Redis读取slave.json设定内容并写入文件
  public static boolean downloadSlaveFromRedis(String fzdm, File out)
  {
    Jedis j = null;
    try
    {
      j = getJedis();
      // Field "slave.json" of a hash keyed by the lower-cased code, for example "SLXQ" becomes
      // "fzsd:slxq".
      String json = j.hget("fzsd:" + fzdm.toLowerCase(), "slave.json");
      // A missing or empty field returns false and leaves the file untouched.
      if (StringUtils.isNotEmpty(json))
      {
        // Parent directories are created so the write does not fail on a new path.
        out.getParentFile().mkdirs();
        FileUtils.writeStringToFile(out, json, "utf8");
        return true;
      }
      return false;
    }
    catch (IOException e)
    {
      redisLog.error("写入设定文件失败:" + out, e);
    }
    finally
    {
      IOUtils.closeQuietly(j);
    }
    return false;
  }
  
  // 将设定内容写回Redis
  public static boolean uploadSlaveToRedis(String fzdm, File slave)
  {
    try
    {
      // A read failure is printed to standard output and the method returns false.
      String json = FileUtils.readFileToString(slave, "utf8");
      return uploadSlaveToRedis(fzdm, json);
    }
    catch (IOException e)
    {
      e.printStackTrace(System.out);
    }
    return false;
  }
  
  public static boolean uploadSlaveToRedis(String fzdm, String json)
  {
    Jedis j = null;
    try
    {
      j = getJedis();
      // Overwrites the field. Any exception is logged and the method returns false.
      j.hset("fzsd:" + fzdm.toLowerCase(), "slave.json", json);
      return true;
    }
    catch (Exception e)
    {
      redisLog.error("上传设定失败", e);
    }
    finally
    {
      IOUtils.closeQuietly(j);
    }
    return false;
  }
  
  public static void startRedisService()
  {
    // Taking and closing a connection forces the pool to exist, which updateFzsd_zl and the
    // subscriber need because they use jedisPool directly.
    IOUtils.closeQuietly(getJedis());
    new Thread(new Updator()).start(); //定期重设定信息
    final String key = "fzkz:*";
    RedisUtil.startSubscriber(jedisPool, new FzRedisSubscriberListener<>(), key);//启动redis订阅服务
  }

//将机电装料设定的固件参数内容写入redis,并同步jxjh
 public static boolean updateFzsd_zl()
 {
   Jedis j = null;
   try
   {
   // Takes a connection from jedisPool directly, so the pool must already exist.
   j = jedisPool.getResource();
   String hkey = "fzsd:" + JkSlaver.site.code.toLowerCase(); //如: fzsd:slxq
   // The whole site is written back as JSON on every loop pass.
   j.hset(hkey, "slave.json",JkSlaver.jsonMapperMini.writeValueAsString(JkSlaver.site));//更新设定文件
   String jxjh = j.hget(hkey, "jxjh");
   // A missing "jxjh" field yields null, which setJxjh ignores, so the previous schedule stays in
   // force.
   Jxkz.setJxjh(jxjh); //设定精细量化
   return true;
    }
    catch (Exception e)
    {
      redisLog.error("更新设定失败:" + jedisPoolStatus(), e);
    }
    finally
    {
      IOUtils.closeQuietly(j);
    }
    return false;
  }

  @Override
  public void run()
  {
    // 每5秒同步一次设定并上传运行数据
    while (true)
    {
      try
      {
        // Sleeps before working, so the first sync happens 5 seconds after start. An interrupt
        // ends the thread.
        Thread.sleep(5000);
      }
      catch (InterruptedException e)
      {
        return;
      }
      // updateFzsd_zl handles its own errors. Upload errors are caught below so the loop keeps
      // running.
      updateFzsd_zl();
      try
      {
        up_zl_dat_redis();
      }
      catch (Exception e)
      {
        redisLog.error("上传运行数据失败:" + jedisPoolStatus(), e);
      }
    }
  }
  
  // 将各集装运行数据写入redis,多数键60秒后过期
  public static void up_zl_dat_redis()
  {
    // One row per area. Columns 0 to 14 are read below.
    int[][] dat = JkSlaver.site.zl;
    Jedis j = null;
    try
    {
      j = getJedis();
      if (j == null) return;
      Pipeline p = j.pipelined();
      String prekey = "fzsj:" + JkSlaver.fzdm.toLowerCase() + ":";
      p.set(prekey + "jzs", String.valueOf(dat.length)); //集装数
      p.setex(prekey + "ll10", liveSecs, String.valueOf(dat[0][14]));
      // Integer division drops the last digit, for example 1234 gives "123".
      p.setex(prekey + "pl10", liveSecs, String.valueOf(dat[0][2] / 10));
      p.setex(prekey + "dl10", liveSecs, String.valueOf(  dat[0][4]));
      p.setex(prekey + "gw10", liveSecs, String.valueOf(JkSlaver.site.calGw1()));
      p.setex(prekey + "hw10", liveSecs, String.valueOf(JkSlaver.site.calHw1()));
      p.setex(prekey + "gy10", liveSecs, String.valueOf(JkSlaver.site.calGy1()));
      p.setex(prekey + "hy10", liveSecs, String.valueOf(JkSlaver.site.calHy1()));
      p.setex(prekey + "dmps", liveSecs, Rs485Server.dmps ? "1":"0");
      for(int i= 0;i< dat.length;i++)
      {
        // Keys carry the 1-based area number, so row 0 writes "fzsj:slxq:zt21".
        p.setex(prekey + "zt2" + (i + 1), liveSecs, String.valueOf(dat[i][0]));
        p.setex(prekey + "ll2" + (i + 1), liveSecs, String.valueOf(dat[i][1]));
        p.setex(prekey + "pl2" + (i + 1), liveSecs, String.valueOf(dat[i][3] / 10));
        p.setex(prekey + "dl2" + (i + 1), liveSecs, String.valueOf(dat[i][5]));
        p.setex(prekey + "plF2" + (i + 1), liveSecs, String.valueOf(dat[i][2] / 10));
        p.setex(prekey + "dlF2" + (i + 1), liveSecs, String.valueOf(dat[i][4]));
        p.setex(prekey + "gy2" + (i + 1), liveSecs, String.valueOf(dat[i][8]));
        p.setex(prekey + "hy2" + (i + 1), liveSecs, String.valueOf(dat[i][9]));
        p.setex(prekey + "gw2" + (i + 1), liveSecs, String.valueOf(dat[i][11]));
        p.setex(prekey + "hw2" + (i + 1), liveSecs, String.valueOf(dat[i][12]));
        p.setex(prekey + "kd2" + (i + 1), liveSecs, String.valueOf(dat[i][13]));
      }
      // 各集装开关状态按位组合,第1集装对应bit1
      byte  skg = 0, hkg = 0, m = 1;
      // m is shifted before it is used, so area index 0 maps to bit 1. With hOn = {true, false,
      // true}, hkg = 2 | 8 = 10.
      for (int i= 0;i< dat.length;i++){m <<= 1;
      if (JkSlaver.site.hOn[i]) hkg |= m;
      if (JkSlaver.site.sOn[i]) skg |= m;
      }
      p.set(prekey +"hwkg", String.valueOf(hkg));
      p.setex(prekey +"kgzt", liveSecs, String.valueOf(skg));
      FastDateFormat df = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
      p.set(prekey + "time", df.format(System.currentTimeMillis()));
      p.hset("fzlive", JkSlaver.fzdm.toLowerCase(), jedisPoolStatus()); //checklive
      // Every queued command is sent here in one round trip. Nothing reaches Redis before this
      // line.
      p.sync();
    }
    finally{IOUtils.closeQuietly(j);}
  }

 //从redis读各集装设定值[集装][sv_cd序号]
  public static int[][] read_jz_sdz_redis(int jzs){
    // Field names are built area by area, each sv_cd name followed by the area number. The reading
    // loop below relies on this order.
    int[][] dat = new int[jzs][7]; List<String> keys = new ArrayList<>();
    for(int i = 1;i <= jzs;i++) { for(String k:Rs485Server.sv_cd)
      {keys.add(k + i);}
    }
    Jedis j = null;
    try{
      String prekey = "fzsd:" + JkSlaver.fzdm.toLowerCase();
      j = getJedis(); Pipeline p=j.pipelined();
      for(String key:keys){p.hget(prekey,key);} // 使用pipeline进行批量读取
      // Results come back in the same order as the hget calls.
      List<Object> r=p.syncAndReturnAll();//键不存在时返回null;取值均为String
      for(int i=0;i<dat.length;i++){
        for(int sjid =0; sjid< Rs485Server.sv_cd.length; sjid++){
          // Removing from the front consumes the results in key order. sv_cd may hold at most 7
          // names, because each row has 7 columns.
          String k=Rs485Server.sv_cd[sjid]; Object o=r.remove(0);
          // For example "35" gives 35, while null or "abc" gives 0.
          int v=NumberUtils.toInt((String) o, 0);//转换为数值,null或无效时为0
          dat[i][sjid]=v;
          CommPortUtil.log.info("sv[{}][{}]:{}{}={},{}",i,sjid,k,i+1,o,v);
        }
      }
      return dat;
    } finally{
      IOUtils.closeQuietly(j);
    }
  }

//将各集装设定值写入redis
  public static  void save_jz_sdz_redis(int[][] svs) {
    Jedis j = null;
    try {
      String prekey = "fzsd:" + JkSlaver.fzdm.toLowerCase();
      j = getJedis(); Pipeline p = j.pipelined();
      // Uses the same naming as read_jz_sdz_redis, so values saved here are read back into the
      // same cells.
      for (int i= 0;i< svs.length;i++)
        for(int jj=0;jj< Rs485Server.sv_cd.length;jj++)
      {String k = Rs485Server.sv_cd[jj] + (i+1);
      // Each svs row must hold at least sv_cd.length values.
      p.hset(prekey, k, String.valueOf(svs[i][jj]));}
      p.sync();
    }
    finally{IOUtils.closeQuietly(j);}
  }
  public static  void save_jz_sdz_redis(String key, int val) {
    Jedis j = null;
    try {
      String prekey = "fzsd:" + JkSlaver.fzdm.toLowerCase();
      j = getJedis();
      // The key is used as given, with no area number appended.
      j.hset(prekey, key, String.valueOf(val));
    }
    finally{IOUtils.closeQuietly(j);}
  }
}
