/*
 * Holds a monitor's static profile as mutable bean properties. Equality is by value over all
 * twenty-two properties.
 */
package com.zw.platform.domain.basicinfo

import scala.beans.BeanProperty

/**
 * A monitor's (vehicle's) static info. Equal by value: it is part of a groupByKey key.
 */
class MonitorInfo extends Serializable {
  @BeanProperty var monitorId: String = _
  @BeanProperty var monitorName: String = _
  @BeanProperty var monitorType: Integer = _
  @BeanProperty var plateColor: Integer = _
  @BeanProperty var plateColorName: String = _
  @BeanProperty var vehicleType: String = _
  @BeanProperty var groupId: String = _
  @BeanProperty var groupName: String = _
  @BeanProperty var assignmentName: String = _
  @BeanProperty var professionalsName: String = _
  @BeanProperty var professionalsPhone: String = _
  @BeanProperty var provinceId: String = _
  @BeanProperty var cityId: String = _
  @BeanProperty var province: String = _
  @BeanProperty var city: String = _
  @BeanProperty var county: String = _
  @BeanProperty var accessNetwork: Integer = _
  @BeanProperty var isStart: Integer = _
  @BeanProperty var deviceNumber: String = _
  @BeanProperty var terminalManufacturer: String = _
  @BeanProperty var deviceType: String = _
  @BeanProperty var terminalType: String = _

  /**
   * Every property must appear in this list for equals and hashCode to see it. A property left out
   * is ignored, so two monitors that differ only there would merge in a grouping.
   */
  private def fields: Seq[Any] = Seq(monitorId, monitorName, monitorType, plateColor, plateColorName, vehicleType,
    groupId, groupName, assignmentName, professionalsName, professionalsPhone, provinceId, cityId, province, city,
    county, accessNetwork, isStart, deviceNumber, terminalManufacturer, deviceType, terminalType)

  override def equals(other: Any): Boolean = other match {
    // Compares the lists element by element, so a null field matches only another null.
    case that: MonitorInfo => fields == that.fields
    case _ => false
  }

  /**
   * Uses the same list as equals, so equal objects hash alike. The properties are vars, so
   * changing one after the object is used as a key changes its hash.
   */
  override def hashCode(): Int = fields.hashCode()
}
