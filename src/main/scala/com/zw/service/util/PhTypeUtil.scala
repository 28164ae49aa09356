package com.zw.service.util

import com.zw.service.entity.PhType
import org.apache.hadoop.hbase.util.Bytes

/**
 * Phoenix cell encodings: VARCHAR is UTF-8, BIGINT is 8 bytes big-endian with the sign bit flipped.
 */
object PhTypeUtil {
  def toBytes(value: Any, phType: PhType): Array[Byte] = phType match {
    case PhType.VARCHAR => Bytes.toBytes(value.toString)
    case PhType.BIGINT => Bytes.toBytes(value.asInstanceOf[Number].longValue() ^ Long.MinValue)
  }

  def toObject(bytes: Array[Byte], phType: PhType): Any = phType match {
    case PhType.VARCHAR => Bytes.toString(bytes)
    case PhType.BIGINT => Bytes.toLong(bytes) ^ Long.MinValue
  }
}
