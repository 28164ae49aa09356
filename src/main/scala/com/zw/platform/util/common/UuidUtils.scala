/*
 * Converts UUIDs to and from 16-byte arrays. getBytesFromStr parses the text form first and throws
 * on malformed input.
 */
package com.zw.platform.util.common

import java.nio.ByteBuffer
import java.util.UUID

/**
 * UUID <-> 16 bytes (most significant 8 bytes first, big-endian).
 */
object UuidUtils {
  def getBytesFromUUID(uuid: UUID): Array[Byte] =
    ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits).putLong(uuid.getLeastSignificantBits).array()

  def getUUIDFromBytes(bytes: Array[Byte]): UUID = {
    val buffer = ByteBuffer.wrap(bytes)
    // Reads only the first 16 bytes; a shorter array throws BufferUnderflowException.
    new UUID(buffer.getLong, buffer.getLong)
  }

  def getBytesFromStr(uuid: String): Array[Byte] = getBytesFromUUID(UUID.fromString(uuid))
}
