/*
 * Starts the station: loads etc/slave.json from the working directory into the static site, then
 * creates the bus server, starts the Redis service and starts the server. Other classes reach all
 * three through these static fields.
 */
package jk;

import java.io.File;

import jk.redis.Updator;
import jk.slave.Rs485Server;
import jk.slave.SlaveSite;

import org.apache.commons.lang.SystemUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class JkSlaver
{
  public static final ObjectMapper jsonMapperMini = new ObjectMapper();
  public static final ObjectMapper jsonMapperFmt = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
  public static SlaveSite site;
  /** 分站代码 */
  public static String fzdm;
  /** The running bus server; remote commands from Redis go through it. */
  public static Rs485Server rs485Server;

  public static void main(String[] args) throws Exception
  {
    site = jsonMapperFmt.readValue(new File(SystemUtils.USER_DIR, "etc/slave.json"), SlaveSite.class);
    fzdm = site.code;
    // Set before Redis starts, because the Redis listener calls JkSlaver.rs485Server for each
    // command.
    rs485Server = new Rs485Server(site, site.datDir);
    Updator.startRedisService();
    rs485Server.start();
  }
}
