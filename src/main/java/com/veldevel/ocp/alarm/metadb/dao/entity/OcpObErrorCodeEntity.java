/*
 * Maps one row of the ocp_ob_error_code table: a numeric error code with a required definition and
 * a longer required description. Lombok generates accessors, equality, a builder and both
 * constructors.
 */
package com.veldevel.ocp.alarm.metadb.dao.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "ocp_ob_error_code")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpObErrorCodeEntity {

    /**
     * The database assigns this key on insert; as a primitive long it reads 0, not null, before
     * the row is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private long id;

    @Column(name = "error_code", nullable = false)
    private int errorCode;

    @Column(name = "error_code_definition", length = 512, nullable = false)
    private String errorCodeDefinition;

    /**
     * The length works out to 5 * 1024 = 5120 characters, ten times the 512 allowed for the
     * definition.
     */
    @Column(name = "error_code_description", length = 5 * 1024, nullable = false)
    private String errorCodeDescription;

}
