/*
 * Maps each row of alarm_rule_collect_group to one alarm type and collect group type pair; Lombok
 * supplies accessors, equals/hashCode, both constructors and a builder, and the repository reads
 * these rows by alarm type.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/***
 * 该表属于alarmrule模块和collect模块的中间表
 * 一个alarm type 可以关联到多个collectgroup，每个关联在该表中占一行
 *
 */
@Entity
@Table(
    name = "alarm_rule_collect_group"
)
@Data
@Slf4j
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AlarmRuleCollectGroupEntity {
  /**
   * Leave null when building a new row; the database assigns the identity value on insert.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id", nullable = false)
  private Long id;

  @Column(name = "alarm_type")
  private String alarmType;

  @Column(name = "collect_group_type")
  private String collectGroupType;

  /**
   * JPA never writes this column or gmt_modified, so values set here are ignored on save, and only
   * a reload shows the stored ones.
   */
  @Column(
      name = "gmt_create",
      columnDefinition = "DATETIME",
      insertable = false,
      updatable = false
  )
  private OffsetDateTime gmtCreate;

  @Column(
      name = "gmt_modified",
      columnDefinition = "DATETIME",
      insertable = false,
      updatable = false
  )
  private OffsetDateTime gmtModified;
}
