package com.zw

import com.zw.JobFixture._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * Jobs 1 to 12 (shared/jobs.md), each started as `main` starts it, on the fixture.
 */
class DetailJobsTest {

  @Test def gatherStatusMarksEveryMonitorWithPositions(): Unit = {
    run(positions, "com.zw.service.transform.newapi.gatherstatus.GatherStatusTransform")
    val rows = query(s"SELECT VEHICLE_ID, STATUS FROM GATHER_STATUS_$month WHERE DAY = ? ORDER BY VEHICLE_ID", daySec)
    assertEquals(Seq(V1 -> "1", V2 -> "1", V3 -> "1"),
      rows.filter(r => Seq(V1, V2, V3).contains(r("VEHICLE_ID"))).map(r => r("VEHICLE_ID") -> r("STATUS")))
  }
}
