package com.zw.util

object AlarmTypeUtil {
  /**
   * JT/T 808 device-fault alarm bits: GNSS module fault, antenna open, antenna short, main power low, main power off,
   * LCD fault, TTS fault, camera fault, IC card module fault.
   */
  val deviceException: Set[Int] = Set(4, 5, 6, 7, 8, 9, 10, 11, 12)
}
