/*
 * Holds the key names read from the params map that JobRunner builds, mostly grouped by a dotted
 * prefix. JobRunner uses the three Redis keys to configure Spark and RedisUtil.
 */
package com.zw.conf

/**
 * Names of the settings keys (and of one Redis key prefix).
 */
object GatherKeys {
  val SOURCE_ADVANCE_DAY: String = "source.advanceDay"
  val READ_VCID_FROM_MYSQL: String = "source.readVcidFromMysql"
  val HANDLING_EXCEPTION_RESULT: String = "handling.exceptionResult"
  val TAOS_NAMESPACE: String = "taos.nameSpace"
  val TAOS_DRIVER: String = "taos.driver"
  val HBASE_NAME_SPACE: String = "hbase.nameSpace"
  val REDIS_HOSTS: String = "redis.hosts"
  val REDIS_PWD: String = "redis.password"
  val REDIS_HOST: String = "redis.host"
  val GATHER_SCHEDULED_KEY: String = "gather_scheduled"
}
