/*
 * Maps one row of the event_process_point table, which holds a counter per module. The unique
 * constraint on module allows at most one row per module, so the repository can fetch a row by
 * module alone.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Getter
@Setter
@Slf4j
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "event_process_point", uniqueConstraints = {
        @UniqueConstraint(columnNames = {"module"})
})
public class EventProcessPoint {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    // The database fills this column because JPA never writes it, so it stays null until the
    // entity is reloaded.
    @Column(name = "create_time", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime createTime;

    // Left out of inserts so the database sets the first value, but updates write whatever the
    // entity holds.
    @Column(name = "update_time", columnDefinition = "DATETIME", insertable = false, updatable = true)
    private OffsetDateTime updateTime;

    @Column(name = "module")
    private String module;

    // Must be set before saving because the column rejects null.
    @Column(name = "counter", nullable = false)
    private Long counter;

}
