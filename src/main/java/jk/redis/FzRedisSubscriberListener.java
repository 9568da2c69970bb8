package jk.redis;

import jk.JkSlaver;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/**
 * A message on fzkz:<code> is a hex frame for the bus; the reply (hex, empty when none) is
 * published on fzkzjg:<code>. Other stations' channels are ignored.
 */
public class FzRedisSubscriberListener<T> extends JedisPubSub
{
  @Override
  public void onPMessage(String pattern, String channel, String message)
  {
    // Channels use the lowercase code, so code T1 listens on fzkz:t1.
    final String code = JkSlaver.fzdm.toLowerCase();
    if (!channel.equals("fzkz:" + code))
      return;
    Updator.redisLog.info("控制指令:" + message);
    Jedis j = null;
    try
    {
      // Runs on the subscription thread, so later commands wait until this one returns.
      String res = JkSlaver.rs485Server.awaitRtCmd(message);
      // A second connection is needed because a subscribed connection cannot publish.
      j = Updator.getJedis();
      j.publish("fzkzjg:" + code, StringUtils.defaultString(res));
    }
    catch (Exception e)
    {
      Updator.redisLog.error("执行控制指令失败:" + message, e);
    }
    finally
    {
      // j is still null when the command failed; closeQuietly accepts that.
      IOUtils.closeQuietly(j);
    }
  }
}
