/*
 * Mutable bean with a platform's id, name and creation time.
 */
package com.zw.service.entity

import scala.beans.BeanProperty

/**
  * A platform from zw_m_809_setting.
  */
class PlatformInfo extends Serializable {
  @BeanProperty var id: String = _
  @BeanProperty var platformName: String = _
  @BeanProperty var createDataTime: java.util.Date = _

  /**
   * Sets all three properties; the Date reference is stored as given.
   */
  def this(id: String, platformName: String, createDataTime: java.util.Date) = {
    this()
    this.id = id
    this.platformName = platformName
    this.createDataTime = createDataTime
  }
}
