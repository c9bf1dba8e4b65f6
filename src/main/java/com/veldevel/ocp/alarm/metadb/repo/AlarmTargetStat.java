/*
 * Lombok data holder pairing an alarm type and target with a count; statCount is boxed, so it may
 * be null.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class AlarmTargetStat {
  private String alarmType;
  private String target;
  private Long statCount;
}
