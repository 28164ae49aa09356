package com.zw.service.entity

import scala.beans.BeanProperty

/**
  * One platform link record: linkTime in epoch seconds, linkType 1 = main, 2 = secondary,
  * linkStatus 0 = disconnect, anything else = connect.
  */
class PlatformConnectInfo extends Serializable {
  @BeanProperty var linkTime: Long = 0L
  @BeanProperty var platformId: String = _
  @BeanProperty var platformName: String = _
  @BeanProperty var linkType: Int = 0
  @BeanProperty var linkStatus: Int = 0
  @BeanProperty var sourceType: Int = 0

  def this(linkTime: Long, platformId: String, platformName: String, linkType: Int, linkStatus: Int, sourceType: Int) = {
    this()
    this.linkTime = linkTime
    this.platformId = platformId
    this.platformName = platformName
    this.linkType = linkType
    this.linkStatus = linkStatus
    this.sourceType = sourceType
  }
}
