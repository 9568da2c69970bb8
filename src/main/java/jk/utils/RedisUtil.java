package jk.utils;

import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.Protocol;

public class RedisUtil
{
  private static final Logger log = LoggerFactory.getLogger(RedisUtil.class);

  /**
   * url: redis://[password@]host[:port][/db]; in a user-info part with ':' the password is the
   * part after it.
   */
  public static JedisPool CreateJedisPool(String url, int timeout, int maxTotal, int maxIdle)
  {
    URI uri = URI.create(url);
    String password = uri.getUserInfo();
    if (password != null)
      password = password.substring(password.indexOf(':') + 1);
    // A path of "/3" strips to "3", which selects database 3. An empty path uses the default
    // database.
    String db = StringUtils.strip(uri.getPath(), "/");
    JedisPoolConfig cfg = new JedisPoolConfig();
    cfg.setMaxTotal(maxTotal);
    cfg.setMaxIdle(maxIdle);
    return new JedisPool(cfg, uri.getHost(), uri.getPort() < 0 ? Protocol.DEFAULT_PORT : uri.getPort(), timeout,
        password, StringUtils.isEmpty(db) ? Protocol.DEFAULT_DATABASE : Integer.parseInt(db));
  }

  /** Pattern-subscribes the listener on its own thread, and again after a lost connection. */
  public static void startSubscriber(final JedisPool pool, final JedisPubSub listener, final String... patterns)
  {
    new Thread(() -> {
      while (true)
      {
        try (Jedis j = pool.getResource())
        {
          // Blocks until the listener unsubscribes or the connection fails.
          j.psubscribe(listener, patterns);
        }
        catch (Exception e)
        {
          log.error("redis订阅中断:" + e.getMessage());
        }
        try
        {
          Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
          // An interrupt during the pause ends the thread.
          return;
        }
      }
    }, "redis-subscriber").start();
  }
}
