/*
 * Maps one row of the sql_aggregate_data table to a JPA entity: a generated id, a required numeric
 * timestamp, and tags and fields text columns, with Lombok getters and setters.
 */
package com.veldevel.ocp.alarm.monitordb;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Entity @Slf4j
@Table(name="sql_aggregate_data")

@Getter
@Setter

public class SqlAggregateDataEntity {

    /**
     * IDENTITY leaves id assignment to the database on insert, so a new entity has a null id until
     * it is persisted.
     */
    @Id
    @GeneratedValue(strategy= GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "timestamp", nullable = false)
    private Long timestamp;
    @Column(name = "tags")
    private String tags;
    @Column(name = "fields")
    private String fields;

}
