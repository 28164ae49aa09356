package com.zw.service.entity

/**
 * Phoenix column types of HBase cells.
 */
sealed abstract class PhType extends Serializable

object PhType {
  case object VARCHAR extends PhType
  case object BIGINT extends PhType
}
