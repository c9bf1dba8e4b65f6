package com.veldevel.ocp.core.tag.model;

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

/**
 * A key/value tag that users attach to managed resources. The value may be absent.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "tag")
public class Tag {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "tag_key", nullable = false)
    private String key;

    @Column(name = "tag_value")
    private String value;

    /**
     * The value, or "" when the tag has none.
     */
    public String getValueOrEmpty() {
        return value == null ? "" : value;
    }
}
