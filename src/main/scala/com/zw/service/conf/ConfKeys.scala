package com.zw.service.conf

/**
 * Field names of the monitor profile hashes in Redis db 10.
 */
object ConfKeys {
  val REDIS_10_ORG_ID: String = "orgId"
}
