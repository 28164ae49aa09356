/*
 * Call initConf for a host name before poolInit or getResource. initConf also makes that name the
 * default, so getResource always uses the host configured last.
 */
package com.zw.service.util

import java.util.concurrent.ConcurrentHashMap

import redis.clients.jedis.{Jedis, JedisPool, JedisPoolConfig}

/**
 * Jedis pools, one per configured host name. hosts is "host:port".
 */
object RedisUtil {
  private val confs = new ConcurrentHashMap[String, (String, Int, String)]()
  private val pools = new ConcurrentHashMap[String, JedisPool]()
  @volatile private var defaultHost: String = _

  def initConf(hosts: String, password: String, host: String): Unit = {
    // Only the first comma-separated entry is used: "a:7000,b:7001" gives a and 7000, and a
    // missing port gives 6379.
    val address = hosts.split(",")(0).trim.split(":")
    val port = if (address.length > 1) address(1).toInt else 6379
    // An empty password is stored as null, so the pool connects without AUTH.
    confs.put(host, (address(0), port, if (password == null || password.isEmpty) null else password))
    defaultHost = host
  }

  def poolInit(host: String): Unit = {
    pools.computeIfAbsent(host, h => {
      val (address, port, password) = confs.get(h)
      new JedisPool(new JedisPoolConfig, address, port, 2000, password)
    })
  }

  def getResource(db: Int): Jedis = {
    poolInit(defaultHost)
    val jedis = pools.get(defaultHost).getResource
    // select switches the borrowed connection's db; callers close the Jedis to return it to the
    // pool.
    jedis.select(db)
    jedis
  }

  def getSet(key: String, db: Int): java.util.Set[String] = {
    val jedis = getResource(db)
    try jedis.smembers(key) finally jedis.close()
  }
}
