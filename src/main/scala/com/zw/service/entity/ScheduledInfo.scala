package com.zw.service.entity

import scala.beans.BeanProperty

/**
  * A schedule with its monitors (comma list) and its items.
  */
class ScheduledInfo extends Serializable {
  @BeanProperty var id: String = _
  @BeanProperty var scheduledName: String = _
  @BeanProperty var peopleIds: String = _
  @BeanProperty var itemInfoList: java.util.List[ScheduledItemInfo] = _
}
