package com.zw.service.entity

import scala.beans.BeanProperty

/**
  * One platform link's daily connection statistics, written to PLAT_CONNECT_STATS_DAY_yyyyMM.
  */
class PlatConnectStatsInfo extends Serializable {
  // Epoch seconds of the day start
  @BeanProperty var day: Long = 0L
  @BeanProperty var platformId: String = _
  @BeanProperty var linkType: Int = 0
  @BeanProperty var platformName: String = _
  // Milliseconds
  @BeanProperty var createTime: Long = 0L
  // Epoch seconds; null while the link is offline
  @BeanProperty var onlineStartTime: java.lang.Long = _
  @BeanProperty var onlineDuration: Int = 0
  @BeanProperty var interruptNum: Int = 0
  @BeanProperty var interruptDuration: Int = 0
  @BeanProperty var onlineRate: Double = 0.0
}
