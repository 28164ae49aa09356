/*
 * Mutable bean with a vehicle's id, brand, category id and start flag.
 */
package com.zw.platform.domain.basicinfo

import scala.beans.BeanProperty

class VehicleInfo extends Serializable {
  @BeanProperty var id: String = _
  @BeanProperty var brand: String = _
  @BeanProperty var vehicleCategoryId: String = _
  @BeanProperty var isStart: Int = 0
}
